/*
 * Acts as the Yixin SDK callback screen: it builds the SDK API with an app id taken from the
 * application's log recorder, then closes itself on every request or response without reading it.
 */
package com.youdao.note.yxapi;

import com.youdao.note.YNoteApplication;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.BaseYXEntryActivity;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.YXAPIFactory;

/**
 * 易信回调Activity
 */
public class YXEntryActivity extends BaseYXEntryActivity {

    @Override
    protected IYXAPI getIYXAPI() {
        String appId = YNoteApplication.getInstance().getLogRecorder().getKey(5);
        return YXAPIFactory.createYXAPI(this, appId);
    }

    // 收到易信请求
    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    // 收到易信回调
    @Override
    public void onResp(BaseResp resp) {
        finish();
    }

}
