// Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no registry serves. No Yixin service is reached.
package im.yixin.sdk.api;

public abstract class BaseReq {
    public String transaction;
}
