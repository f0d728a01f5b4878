// Stand-in for the Huawei pay plugin's MobileSecurePayHelper, which no registry serves. No payment
// is made: every startPay answers unpaid (returnCode 30002, as a failed payment) through the
// caller's handler. Only a test's own call to setResultForTest may make it answer otherwise.
package com.android.huawei.pay.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

public class MobileSecurePayHelper {
    static final String UNPAID = "{\"returnCode\":\"30002\",\"errMsg\":\"payment is not available\"}";

    private static final MobileSecurePayHelper sInstance = new MobileSecurePayHelper();
    private static volatile String sResult = UNPAID;

    public static MobileSecurePayHelper getInstance() {
        return sInstance;
    }

    /** For tests only: the JSON that the next payments answer with; null restores unpaid. */
    public static void setResultForTest(String resultJson) {
        sResult = resultJson == null ? UNPAID : resultJson;
    }

    public void startPay(Activity activity, Map<String, Object> params, Handler handler, int msgCode) {
        if (handler != null) {
            Message msg = handler.obtainMessage(msgCode, sResult);
            handler.sendMessage(msg);
        }
    }
}
