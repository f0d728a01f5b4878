/*
 * Wraps the MiPushClient SDK in a lazily created singleton that tracks a single registration
 * state. The constructor sends SDK logging to the app's debug log on debug packages and turns off
 * the SDK's file log otherwise. registerIfNeed refreshes the local notification type and starts
 * registration only from NOT_REGIST. setRegisterResult receives the asynchronous outcome and moves
 * the state to REGISTED or back to NOT_REGIST. unBindAccount also resets the state to NOT_REGIST,
 * so the next registerIfNeed registers again.
 */
package com.youdao.note.push;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;

public class XiaomiPushManager {

    /**
     * NOT_REGIST lets a new registration start; REGISTING and REGISTED block it.
     */
    private static enum XIAOMI_REGIST_STATUS {
        NOT_REGIST, REGISTING, REGISTED
    }

    /**
     * Read and written under this object's lock in registerIfNeed and setRegisterResult.
     */
    private XIAOMI_REGIST_STATUS mRegisterStatus;

    /**
     * Holder idiom: the JVM builds sInstance once, on the first getInstance call, with no explicit
     * locking.
     */
    private static class InstanceHolder {
        private static final XiaomiPushManager sInstance = new XiaomiPushManager();
    }

    private XiaomiPushManager() {
        mRegisterStatus = XIAOMI_REGIST_STATUS.NOT_REGIST;
        YNoteApplication app = YNoteApplication.getInstance();
        if (app.isDebugPackage()) {
            LoggerInterface newLogger = new LoggerInterface() {
                @Override
                public void setTag(String tag) {
                }

                @Override
                public void log(String content, Throwable t) {
                    if (t != null) {
                        // Appends the throwable's text, so single-argument debug logging keeps the
                        // error detail.
                        content += t.toString();
                    }
                    L.d(XiaomiPushManager.this, content);
                }

                @Override
                public void log(String content) {
                    L.d(XiaomiPushManager.this, content);
                }

            };
            Logger.setLogger(YNoteApplication.getInstance(), newLogger);
        } else {
            Logger.disablePushFileLog(YNoteApplication.getInstance());
        }
    }

    public static XiaomiPushManager getInstance() {
        return InstanceHolder.sInstance;
    }

    public void updatePushNotificationType(Context context) {
        YNoteApplication app = YNoteApplication.getInstance();
        // Bit flags built from the user's group notification settings. Sound on and vibration off
        // gives 1, and both on gives 3. With the master switch off the result is 0, whatever the
        // other two settings are.
        int type = 0;
        if (app.getGroupCorpNotification()) {
            if (app.getGroupCorpSoundNotification()) {
                type |= 1; // sound
            }
            if (app.getGroupCorpVibrationNotification()) {
                type |= 2; // vibrate
            }
        }
        MiPushClient.setLocalNotificationType(context, type);
    }

    public synchronized void registerIfNeed(Context context) {
        L.d(this, "registerIfNeed is called with status: " + mRegisterStatus.name());
        // Runs on every call, even when already registered, so changed settings still reach the
        // SDK.
        updatePushNotificationType(context);
        if (mRegisterStatus == XIAOMI_REGIST_STATUS.NOT_REGIST) {
            LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
            mRegisterStatus = XIAOMI_REGIST_STATUS.REGISTING;// 先置为注册中，再发起注册，异步结果不会被覆盖
            MiPushClient.registerPush(context, logRecorder.getKey(10), logRecorder.getKey(11));
        }
    }

    /**
     * 小米推送注册结果
     * 
     * @param isSucceep true for succeed, false for failed
     */
    public synchronized void setRegisterResult(boolean isSucceep) {
        L.d(XiaomiPushManager.class, "setReisterResult: " + isSucceep);
        // A failure goes back to NOT_REGIST so the next registerIfNeed retries.
        mRegisterStatus = isSucceep ? XIAOMI_REGIST_STATUS.REGISTED : XIAOMI_REGIST_STATUS.NOT_REGIST;
    }

    /**
     * bind xiaomi device with specified account(used user id)
     */
    public void bindAccount(Context context, String userId) {
        L.d(XiaomiPushManager.class, "bindAccount is called with userId: " + userId);
        MiPushClient.setUserAccount(context, userId, null);
    }

    /**
     * unbind the account
     */
    public void unBindAccount(Context context, String userId) {
        L.d(XiaomiPushManager.class, "unBindAccount is called with userId: " + userId);
        // Resetting here makes a later registerIfNeed register again for the next account.
        mRegisterStatus = XIAOMI_REGIST_STATUS.NOT_REGIST;
        MiPushClient.unsetUserAccount(context, userId, null);
    }

    public void clearAllNotification(Context context) {
        MiPushClient.clearNotification(context);
    }

}
