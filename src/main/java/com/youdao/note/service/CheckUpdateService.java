/*
 * Sets up a repeating wake-up alarm that sends ACTION_CHECK_UPDATE to this service. Each time that
 * intent arrives, the service checks the auto-update URL, but only when Wi-Fi is available and the
 * SDK level is at least 9. If the reported version is new, it starts a background package
 * download. Control passes from initAlarmToStartService through the alarm to onHandleIntent, then
 * checkUpdateHandle, then updateResult from the task's onSucceed.
 */
package com.youdao.note.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.task.network.CheckUpdateTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.PkgDownloadUtils;

public class CheckUpdateService extends YNoteIntentService {
    /**
     * The alarm intent is built with this action and onHandleIntent filters on it, so intents
     * without it are ignored.
     */
    private static final String ACTION_CHECK_UPDATE = "ACTION_CHECK_UPDATE";
    /**
     * Below this SDK level checkUpdateHandle returns without checking anything.
     */
    private static final int DOWNLOAD_MANAGER_API_LEVEL = 9;

    public CheckUpdateService() {
        super();
    }

    public static void initAlarmToStartService(Context context) {
        L.d(context, "init alram to start CheckUpdateService");
        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        PendingIntent pendIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the equal PendingIntent first (same component, action and request code 0)
        // makes repeated calls replace the alarm rather than add another. The first run comes
        // 500000 ms after now, about 8 minutes 20 seconds, and then every 3600000 ms.
        alarms.cancel(pendIntent);
        // set intervel is 1 hour
        alarms.setRepeating(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 500000, 3600000, pendIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.d(this, "onHandleIntent, action = " + intent.getAction());

        if (ACTION_CHECK_UPDATE.equals(intent.getAction())) {
            checkUpdateHandle(intent);
        }
    }

    private void checkUpdateHandle(Intent intent) {
        L.d(this, "checkUpdateHandle");
        if (mYNote.isWifiAvailable()
                && Build.VERSION.SDK_INT >= DOWNLOAD_MANAGER_API_LEVEL) {
            try {
                CheckUpdateTask checkUpdateTask = new CheckUpdateTask(YNoteApplication
                        .getInstance().getAutoUpdateUrl()) {
                    @Override
                    public void onSucceed(UpdateCheckResult result) {
                        updateResult(result);
                    }
                };
                // The task runs with syncExecute on the service's worker thread rather than being
                // handed off with execute.
                checkUpdateTask.syncExecute();
            } catch (PackageManager.NameNotFoundException e) {
                L.e(this, "Faild to check version update.", e);
            }
        }
    }

    private void updateResult(UpdateCheckResult result) {
        L.d(this, "updateResult");
        // If isNewVersion says the version is not new, only a log line results; otherwise a
        // background download starts for that version name and update URL.
        if (!PkgDownloadUtils.isNewVersion(result.getNewVersionName())) {
            L.d(this, "already download : " + result.getNewVersionName());
        } else {
            L.d(this, "start download in background : " + result.getNewVersionName());
            PkgDownloadUtils.startYNoteDownload(result.getNewVersionName(),
                                                result.getUpdateUrl(), true, true);
        }
    }

}
