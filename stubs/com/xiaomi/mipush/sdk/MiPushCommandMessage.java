// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves. No push service is reached.
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
    private String command;
    private long resultCode;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", resultCode=" + resultCode + "}";
    }
}
