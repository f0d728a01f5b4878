/*
 * Handles taps on status-bar notification actions. It first collapses the status-bar panel through
 * reflection, then maps one of three action strings to an activity launch and records a usage
 * count. The start-app and setting actions both open the transparent main entry activity, and the
 * setting launch also carries a setting action. The text action opens the shortcut entry with a
 * create-text type extra and also adds an action log. Any other action only collapses the panel.
 */
package com.youdao.note.service;

import android.content.Intent;
import android.os.Build;

import com.youdao.note.activity2.ShortcutEntryActivity;
import com.youdao.note.activity2.TransparetMainEntryActivity;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.utils.L;

public class NotificationEventEntry extends YNoteIntentService {

    public static final String ACTION_START_APP = "com.youdao.note.intent.broadcast.ACTION_START_APP";
    public static final String ACTION_START_SETTING = "com.youdao.note.intent.broadcast.ACTION_START_SETTING";
    public static final String ACTION_START_TEXT = "com.youdao.note.intent.broadcast.ACTION_START_TEXT";

    @Override
    protected void onHandleIntent(Intent intent) {
        // collapse the status bar through the hidden StatusBarManager API
        try{
            Object statusBarManager = getSystemService("statusbar");
            Class statusBarManagerClass = Class.forName("android.app.StatusBarManager");
            // API 16 and below name the method collapse; later versions name it collapsePanels.
            // Any reflection failure is only logged, so the launch below still happens.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                statusBarManagerClass.getMethod("collapse", new Class[0]).invoke(statusBarManager, new Object[0]);
            } else {
                statusBarManagerClass.getMethod("collapsePanels", new Class[0]).invoke(statusBarManager, new Object[0]);
            }
        }catch (Exception e){
            L.e(this, "Fail to collapsePanels: "+e.toString());
        }

        String action = intent.getAction();
        if (ACTION_START_APP.equals(action)) {
            Intent i = new Intent(this,
                    TransparetMainEntryActivity.class);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses
            // an existing instance in the task and drops the activities above it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);    
            mLogRecorder.addStatusBarLaunchNoteTimes();
        } else if (ACTION_START_SETTING.equals(action)) {
            Intent i = new Intent(this,
                    TransparetMainEntryActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This action string is the only thing that sets this launch apart from the start-app
            // launch.
            i.setAction("action_setting");
            startActivity(i);
            mLogRecorder.addStatusBarSettingTimes();
        } else if (ACTION_START_TEXT.equals(action)) {
            Intent i = new Intent(this,
                    ShortcutEntryActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("com.youdao.note.action.shortcut.type",
                    "com.youdao.note.action.CREATE_TEXT_IN_NOTIFICATION");
            startActivity(i);

            mLogRecorder.addStatusBarAddNoteTimes();
            // Only the create-text path also writes an action log entry, in addition to the
            // counter.
            LogReporter.getInstance().addLog(LogType.ACTION,
                    "StatusBarAddNote");
        }
    }
}
