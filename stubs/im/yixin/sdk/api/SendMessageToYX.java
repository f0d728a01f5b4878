// Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no registry serves. No Yixin service is reached.
package im.yixin.sdk.api;

public class SendMessageToYX {
    public static class Req extends BaseReq {
        public YXMessage message;
        /** 0: a chat, 1: the timeline */
        public int scene;
    }
}
