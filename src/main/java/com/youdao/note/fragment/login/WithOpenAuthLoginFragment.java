/*
 * Base login fragment that adds third-party sign-in. doOpenAuthLogin starts SsoLoginActivity with
 * a login mode and a request code. onActivityResult handles results whose code is in
 * sOpenAuthReqMode: it shows the login dialog and stores the returned LoginResult. When the login
 * user is switched, Sina and QQ Weibo auth info is saved, and a Sina login broadcast is sent.
 */
package com.youdao.note.fragment.login;

import android.app.Activity;
import android.content.Intent;

import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.SsoLoginActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.UserMeta;
import com.youdao.note.utils.social.SinaSsoUtils;
import com.youdao.note.utils.social.WqqSsoUtils;

public class WithOpenAuthLoginFragment extends BaseLoginFragment {
    // request codes used for open-auth logins
    private final int[] sOpenAuthReqMode = {ActivityConsts.REQUEST_CODE.SINA_AUTH,
            ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH, ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH,
            ActivityConsts.REQUEST_CODE.HUAWEI_AUTH, ActivityConsts.REQUEST_CODE.WX_AUTH,
            ActivityConsts.REQUEST_CODE.ENTERPRISE_EMAIL_AUTH, ActivityConsts.REQUEST_CODE.DINGDING_AUTH};

    protected void doOpenAuthLogin(int authMode, int requestCode) {
        YNoteActivity activity = getYNoteActivity();
        activity.checkIsDeletingData();
        Intent intent = new Intent(activity, SsoLoginActivity.class);
        intent.putExtra("bundle_login_mode", authMode);
        // Subclasses can clear mIsModifyLoginStatus, as SwitchAccountLoginFragment does, to sign
        // in without changing the current login.
        intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three conditions must hold; a cancel, a missing intent or an unlisted code goes to
        // super. The result is read from the "logininfo" extra.
        if (isReqCodeAvailable(requestCode) && data != null && Activity.RESULT_OK == resultCode) {
            showLoginDialog();
            storeLoginResult((LoginResult) data.getSerializableExtra("logininfo"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Linear scan over the seven listed codes; returns false for any code not among them.
     */
    private boolean isReqCodeAvailable(int requestCode) {
        boolean result = false;
        for (int req : sOpenAuthReqMode) {
            if (req == requestCode) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected void onSwitchLoginUser(UserMeta userMeta, LoginResult result) {
        // Auth info is saved only for MODE_SINA and MODE_QQ_WEIBO, and the broadcast is sent only
        // for MODE_SINA.
        checkAndUpdateAuthInfo(result);
        // Uses mYNote's current login mode, not the mode carried in result.
        if (mYNote.getLoginMode() == LoginResult.MODE_SINA) {
            sendLocalBroadcast(new BroadcastIntent("weibo_login_successed"));
        }
    }

    private void checkAndUpdateAuthInfo(LoginResult result) {
        if (result != null) {
            if (mYNote.getLoginMode() == LoginResult.MODE_SINA) {
                SinaSsoUtils.saveLoginResultToDB(result, mDataSource);
            } else if (mYNote.getLoginMode() == LoginResult.MODE_QQ_WEIBO) {
                WqqSsoUtils.saveLoginResultToDB(result, mDataSource);
            }
        }
    }
}
