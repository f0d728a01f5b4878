// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves. No push service is reached.
// Calls are only logged; no registration or command result ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush: no push service in this build");
    }

    public static void setLocalNotificationType(Context context, int notifyType) {
        Logger.log("setLocalNotificationType " + notifyType);
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        Logger.log("setUserAccount: no push service in this build");
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        Logger.log("unsetUserAccount: no push service in this build");
    }

    public static void clearNotification(Context context) {
    }
}
