/*
 * Receives callbacks from the WeChat SDK. The incoming intent is handed to the SDK, which calls
 * back onReq or onResp, and each callback finishes the activity after acting. A successful share
 * shows a toast and returns to the app. A successful login response stores the authorization code
 * in the shared WXGetCodeResult singleton. Page analytics are reported only when enabled.
 */
package com.youdao.corp.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;
import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.WXUtils;

public class WXEntryActivity extends YNoteActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    private WXUtils.WXGetCodeResult mWXGetCodeResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume and onPause read this to check whether analytics are on.
        mYNote = YNoteApplication.getInstance();
        api = WXUtils.getIWXAPI();
        WXUtils.getIWXAPI().handleIntent(getIntent(), this);
        // Zero animations keep this pass-through screen from showing a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mYNote.uMengLogEnabled()) {
            MobclickAgent.onPageStart(this.getClass().getName());
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mYNote.uMengLogEnabled()) {
            MobclickAgent.onPageEnd(this.getClass().getName());
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent keeps getIntent in step with the intent now given to the SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        L.d(this, "WXEntryActivity onReq type: " + req.getType());
        switch (req.getType()) {
            // Only a message request from WeChat launches the app, with startAnyWay true; other
            // request types just finish.
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                launchPreviousTask(true);
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        L.d(this, "WXEntryActivity onResp type: " + resp.getType());
        int result = resp.errCode;
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Error codes other than success and user cancel finish without returning to the app.
            switch (result) {
                case BaseResp.ErrCode.ERR_OK:
                    UIUtilities.showToast(this, R.string.share_succ);
                    launchPreviousTask(false);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    launchPreviousTask(false);
                    break;
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            L.d(this, "weixin login: onResp");
            switch (result) {
                case BaseResp.ErrCode.ERR_OK:
                    String code = ((SendAuth.Resp) resp).code;
                    // A null or empty code is not stored, but the app is still launched.
                    if (code != null && !code.isEmpty()) {
                        L.d(this, "weixin login code received");
                        mWXGetCodeResult = WXUtils.WXGetCodeResult.getInstance();
                        mWXGetCodeResult.setLoginCode(code);
                    }
                    launchPreviousTask(false);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    launchPreviousTask(false);
                    break;
            }
        }
        finish();
    }

    /**
     * Each return to the app through this path also counts one start-from-WeChat event in the log
     * recorder.
     */
    private void launchPreviousTask(boolean startAnyWay) {
        YNoteApplication.getInstance().getLogRecorder().addStartfromWeChatTimes();
        LaunchUtils.launchYoudaoNote(this, startAnyWay);
    }
}
