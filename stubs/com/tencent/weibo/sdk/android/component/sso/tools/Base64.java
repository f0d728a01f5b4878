// Stand-in for the Tencent Weibo SDK's Base64 helper, which no registry serves; hands on to
// android.util.Base64. Encoding has no line breaks, so the result fits in a JavaScript string.
package com.tencent.weibo.sdk.android.component.sso.tools;

public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
