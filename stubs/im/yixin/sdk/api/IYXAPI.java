// Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no registry serves. No Yixin service is reached.
package im.yixin.sdk.api;

public interface IYXAPI {
    /** Whether the Yixin client is installed on the device. */
    boolean isYXAppInstalled();

    /** Hands the request to the Yixin client; false when it was not sent. */
    boolean sendRequest(BaseReq req);
}
