/*
 * Registers the app with the WeChat open SDK whenever it receives a broadcast. The same id is
 * passed to createWXAPI and to registerApp.
 */
package com.youdao.note.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youdao.note.utils.L;

public class WxAppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 将该app注册到微信
        L.d(this, "Regist to wx");
        final String app_id = "YOUR_WX_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(context, app_id, false);
        // Registration is skipped when the installed WeChat reports a support level that is not
        // positive.
        if (api.getWXAppSupportAPI() > 0) api.registerApp(app_id);
    }
}
