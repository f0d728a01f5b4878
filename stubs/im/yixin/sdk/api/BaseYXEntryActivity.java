// Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no registry serves. No Yixin service is reached.
// The entry activity that the Yixin client would open; since no client talks to this stand-in,
// there is nothing to handle and the activity closes at once.
package im.yixin.sdk.api;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseYXEntryActivity extends Activity {
    protected abstract IYXAPI getIYXAPI();

    public abstract void onReq(BaseReq req);

    public abstract void onResp(BaseResp resp);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
