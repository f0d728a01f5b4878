// Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no registry serves. No Yixin service is reached.
// The API checks for the Yixin client, but sends nothing: every request reports not sent.
package im.yixin.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class YXAPIFactory {
    private static final String YX_PACKAGE = "im.yixin";

    public static IYXAPI createYXAPI(final Context context, final String appId) {
        return new IYXAPI() {
            @Override
            public boolean isYXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(YX_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendRequest(BaseReq req) {
                return false;
            }
        };
    }
}
