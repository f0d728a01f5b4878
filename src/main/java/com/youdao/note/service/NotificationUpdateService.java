/*
 * Pulls message-center notifications from the server on an hourly alarm, caches them as files,
 * shows system notifications for push items and opens their content when tapped.
 * initAlarmToStartService and startServiceDirectly both send the pull action. A pull asks for
 * items after the highest numeric file name in the notification cache. On success it saves each
 * item as JSON under its id, broadcasts a new-notification event and shows the push items. Each
 * notification shown carries a PendingIntent back to this service with the browser or view action,
 * so a tap comes through onHandleIntent again. mNotificationCache is set in onCreate, before any
 * intent is handled.
 */
package com.youdao.note.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.SharedWebViewActivity;
import com.youdao.note.activity2.SingleNotificationActivity;
import com.youdao.note.data.ListNotificationDatas;
import com.youdao.note.data.NotificationData;
import com.youdao.note.datasource.localcache.NotificationCache;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.GetNotificationTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NotificationUpdateService extends YNoteIntentService implements ActivityConsts.INTENT_EXTRA {
    private static final String ACTION_PULL_NOTIFICATION = "ACTION_PULL_NOTIFICATION";
    private static final String ACTION_VIEW_NOTIFICATION = "VIEW_NOTIFICATION";
    private static final String ACTION_START_BROWSER = "ACTION_START_BROWSER";

    private NotificationCache mNotificationCache;

    public static void initAlarmToStartService(Context context) {
        L.d(context, "init alram to start NotificationUpdateService");

        Intent intent = new Intent(context, NotificationUpdateService.class);
        intent.setAction(ACTION_PULL_NOTIFICATION);
        // Request code 0 and flags 0 give the same PendingIntent on every call, which lets the
        // cancel below match the earlier alarm.
        PendingIntent pendIntent = PendingIntent.getService(context, 0, intent, 0);

        // Schedule the alarm, first alarm trigger after 10 minutes,
        // repeat interval is 1 hour
        AlarmManager alarms = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means repeated calls replace the schedule instead of adding more
        // alarms.
        alarms.cancel(pendIntent);
        // The first trigger is 10 * 60 * 1000 = 600000 ms from now, and the alarm then repeats
        // every 3600000 ms. RTC_WAKEUP wakes the device for it.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 60 * 1000,
                60 * 60 * 1000, pendIntent);
    }

    public static void startServiceDirectly(Context context) {
        L.d(context, "start NotificationUpdateService directly");

        Intent intent = new Intent(context, NotificationUpdateService.class);
        intent.setAction(ACTION_PULL_NOTIFICATION);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationCache = mDataSource.getNotificationCache();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.d(this, "onHandleIntent, action = " + intent.getAction());

        // Any exception from a branch is printed and goes no further than this method.
        try {
            if (ACTION_PULL_NOTIFICATION.equals(intent.getAction())) {
                // Pulls only when the notification-center flag is on, the local hour is between 10
                // and 21 inclusive, and the network is up. For example, an alarm at 21:40 pulls
                // and one at 22:05 does not.
                if (YNoteApplication.getInstance().getNotificationCenterArea() && getCurrentHour() >= 10
                        && getCurrentHour() <= 21 && mYNote.isNetworkAvailable()) {
                    // This is -1 when the cache holds no numeric ids.
                    long id = getLatestID();
                    pullNotification(id);
                }
            } else if (ACTION_START_BROWSER.equals(intent.getAction())) {
                mLogRecorder.addViewPushTimes();
                String redirectUrl = intent.getStringExtra("notification_redirect_url");
                startBrowserToShowUrl(redirectUrl);
            } else if (ACTION_VIEW_NOTIFICATION.equals(intent.getAction())) {
                mLogRecorder.addViewPushTimes();
                mLogRecorder.addTime("ViewMessageCenterPushTimes");
                mLogReporter.addLog(LogType.ACTION, "ViewMessageCenterPush");
                mYNote.setHasNewNotification(false);

                // This is the same broadcast that saveNotification sends, here telling local
                // receivers that the new-notification flag was cleared.
                Intent bcIntent = new Intent();
                bcIntent.setAction("com.youdao.note.action.NEW_NOTIFICATION");
                LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);

                String title = intent.getStringExtra("notification_title");
                // The id is -1 when the extra is absent. It is only passed on for text items.
                long id = intent.getLongExtra("notification_id", -1);
                String contentUrl = intent.getStringExtra("notification_url");
                String contentText = intent.getStringExtra("notification_text");
                startActivityToShowNotification(id, title, contentUrl, contentText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the redirect URL with whatever handles ACTION_VIEW. NEW_TASK is needed because a
     * service starts it.
     */
    private void startBrowserToShowUrl(String redirectUrl) {
        mYNote.setHasNewNotification(false);

        Uri uri = Uri.parse(redirectUrl);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }

    private void startActivityToShowNotification(long id, String title,
            String contentUrl, String contentText) {
        mYNote.setHasNewNotification(false);

        // Text content opens SingleNotificationActivity with the id, title and text. Without text,
        // the content URL opens in SharedWebViewActivity, which needs the network. Offline, it
        // shows a toast and launches nothing.
        Intent intent = new Intent(this,
                TextUtils.isEmpty(contentText) ? SharedWebViewActivity.class
                        : SingleNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!TextUtils.isEmpty(contentText)) {
            intent.putExtra("notification_id", id);
            intent.putExtra("notification_title", title);
            intent.putExtra("notification_text", contentText);
        } else if (mYNote.isNetworkAvailable()) {
            intent.putExtra("key_url", contentUrl);
        } else {
            UIUtilities.showToast(getBaseContext(), R.string.network_error);
            return;
        }
        
        startActivity(intent);
    }
    
    /**
     * Returns the local hour of the day, from 0 to 23, in the default time zone.
     */
    private int getCurrentHour() {
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns the largest all-digit file name in the cache. saveNotification names each file after
     * an item id. Non-numeric names are skipped, and a missing or empty cache gives -1. Any
     * exception resets the whole result to -1 instead of skipping one file. For example, a name
     * too long for a long makes parseLong throw.
     */
    private long getLatestID() {
        long id = -1;

        try {
            if (mNotificationCache.exist()) {
                File[] files = mNotificationCache.getAllFiles();
                if (files != null && files.length != 0) {
                    for (int i = 0; i < files.length; i++) {
                        if (TextUtils.isDigitsOnly(files[i].getName())) {
                            long tmpId = Long.parseLong(files[i].getName());
                            if (tmpId > id) {
                                id = tmpId;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            id = -1;
        }

        return id;
    }

    private void pullNotification(long id) {
        // onSucceed saves before showing, so the new-notification flag and red point are set
        // before any system notification appears.
        GetNotificationTask task = new GetNotificationTask(id) {
            @Override
            protected void onFailed(Exception e) {
                L.d(this, "pull notificaton fail");
            }

            @Override
            protected void onSucceed(ListNotificationDatas result) {
                L.d(this, "pull notificaton succeed");

                mLogRecorder.addTime("ReceiveMessageCenterPushTimes");
                mLogReporter.addLog(LogType.ACTION, "ReceiveMessageCenterPush");
                saveNotification(result);
                showNotification(result);
            }
        };
        task.execute();
    }

    private void saveNotification(ListNotificationDatas result) {
        try {
            NotificationData[] datas = result.getNotificationDatas();
            // An empty or null list returns without setting flags or broadcasting.
            if (datas == null || datas.length <= 0) {
                return;
            }

            mYNote.setHasNewNotification(true);
            mYNote.setMineTabRedPointIsShown(true);
            for (int i = 0; i < datas.length; ++i) {
                // The id as file name is what getLatestID reads back to choose where the next pull
                // starts.
                FileUtils.saveToFile(
                        mNotificationCache.getDataPath() + File.separatorChar + datas[i].getId(),
                        datas[i].toJsonObject().toString());

                mLogRecorder.addReceiveNoteMessageTimes();
            }
            Intent intent = new Intent();
            intent.setAction("com.youdao.note.action.NEW_NOTIFICATION");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (IOException e) {
            L.d(this, "save notification fail");
            e.printStackTrace();
        }
    }

    private void showNotification(ListNotificationDatas result) {
        try {
            NotificationData[] datas = result.getNotificationDatas();
            if (datas == null || datas.length <= 0) {
                return;
            }

            for (int i = 0; i < datas.length; ++i) {
                // Only push items get a system notification; the others are only cached.
                if (datas[i].isPush()) {
                    mLogRecorder.addReceivePushTimes();
                    showNotification(datas[i]);
                }
            }
        } catch (Exception e) {
            L.d(this, "show notification fail");
            e.printStackTrace();
        }
    }

    /**
     * Redirect items with a non-empty URL send the tap to the browser action. The others send it
     * to the view action with the text when present, otherwise the content URL, which matches the
     * split in startActivityToShowNotification.
     */
    private void showNotification(NotificationData data) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.launch_icon;
        notification.tickerText = data.getSummary();
        notification.defaults = Notification.DEFAULT_ALL;

        Intent intent;
        if (data.isRedirect() && !TextUtils.isEmpty(data.getRedirectUrl())) {
            intent = new Intent(this, NotificationUpdateService.class);
            intent.setAction(ACTION_START_BROWSER);
            intent.putExtra("notification_id", data.getId());
            intent.putExtra("notification_redirect_url", data.getRedirectUrl());
        } else {
            intent = new Intent(this, NotificationUpdateService.class);
            intent.setAction(ACTION_VIEW_NOTIFICATION);
            intent.putExtra("notification_id", data.getId());
            intent.putExtra("notification_title", data.getTitle());
            if (!TextUtils.isEmpty(data.getContentText())) {
                intent.putExtra("notification_text", data.getContentText());
            } else {
                intent.putExtra("notification_url", data.getContentUrl());
            }
        }

        // The id cast to int gives each item its own PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes the extras when an id is posted again. Ids that differ by a multiple of 2^32
        // share a code: 1 and 4294967297 both give 1.
        PendingIntent contentIntent = PendingIntent.getService(this, (int) data.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, data.getTitle(), data.getSummary(), contentIntent);
        notification.when = System.currentTimeMillis();
        // AUTO_CANCEL removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // this tag is constructed by notification cache path and id
        String tag = "tag" + mNotificationCache.getDataPath() + File.separatorChar + data.getId();
        int id = (int)data.getId();

        // The tag and id pair identifies the item, and any earlier post of it is cleared before
        // the new one is issued.
        manager.cancel(tag, id);
        manager.notify(tag, id, notification);
    }
}
