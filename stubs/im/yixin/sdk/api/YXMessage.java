// Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no registry serves. No Yixin service is reached.
package im.yixin.sdk.api;

public class YXMessage {
    public interface YXMessageData {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public YXMessageData messageData;

    public YXMessage(YXMessageData messageData) {
        this.messageData = messageData;
    }
}
