package com.youdao.note.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.youdao.note.YNoteApplication;

public class PushMsgReceiver extends PushMessageReceiver {

    private static final String TAG = "PushMsgReceiver";

    private XiaomiPushManager mXiaomiManager = XiaomiPushManager.getInstance();

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {

        Log.v(TAG, "onReceivePassThroughMessage is called. " + message.toString());
        Intent service = new Intent(context, PushMsgParserService.class);
        Bundle msgBundle = new Bundle();
        msgBundle.putString("message", message.getContent());
        service.putExtras(msgBundle);
        context.startService(service);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageClicked is called. " + message.toString());
        Intent service = new Intent(context, PushMsgParserService.class);
        service.setAction(PushMsgParserService.ACTION_NOTIFICATION_CLICK);
        Bundle msgBundle = new Bundle();
        msgBundle.putString("message", message.getContent());
        service.putExtras(msgBundle);
        context.startService(service);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.v(TAG, "onNotificationMessageArrived is called. " + message.toString());
        Intent service = new Intent(context, PushMsgParserService.class);
        Bundle msgBundle = new Bundle();
        msgBundle.putString("message", message.getContent());
        service.putExtras(msgBundle);
        context.startService(service);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        boolean flag;
        Log.v(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();

        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mXiaomiManager.bindAccount(context, YNoteApplication.getInstance().getUserId_2());
            } else {
                mXiaomiManager.setRegisterResult(false);
            }
        } else if ("set-account".equals(command)) {
            flag = message.getResultCode() == 0;
            mXiaomiManager.setRegisterResult(flag);
        } else if ("unset-account".equals(command)) {

        }
    }
}
