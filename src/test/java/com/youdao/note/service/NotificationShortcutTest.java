/*
 * Follows the notification-bar shortcut from switching it on to the note it opens. Tapping
 * bar_shortcut in SettingActivity's note settings sets the flag and posts one notification. The
 * notification's content intent targets NotificationEventEntry, which is run by hand and starts
 * ShortcutEntryActivity. Starting that activity in turn starts TextNoteActivity with the
 * create-in-notification action, and each hop reads the next intent from the application's
 * recorded started activities.
 */
package com.youdao.note.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.SettingActivity;
import com.youdao.note.activity2.ShortcutEntryActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.activity2.TextNoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The user turns on the "new note" entry in the notification bar (note settings); tapping it
 * collapses the bar through NotificationEventEntry and opens a new text note.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationShortcutTest {

    @Test
    public void notificationEntryOpensANewTextNote() {
        YNoteApplication app = YNoteApplication.getInstance();
        Intent open = new Intent(app, SettingActivity.class).setAction(SettingActivity.ACTION_NOTE_SETTING);
        SettingActivity settings = StartJobsSupport.start(SettingActivity.class, open).get();
        StartJobsSupport.tap(settings.findViewById(R.id.bar_shortcut));
        assertTrue(app.getNotificationShortCutChecked());

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is posted, so index 0 is the shortcut.
        assertEquals(1, posted.size());
        // The PendingIntent's saved intent shows where a tap would go without performing the tap.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationEventEntry.class.getName(), tap.getComponent().getClassName());

        // buildIntentService followed by handleIntent runs the entry's work with the tap intent on
        // the test thread.
        Robolectric.buildIntentService(NotificationEventEntry.class, tap).create().handleIntent();
        Intent entry = shadowOf(app).getNextStartedActivity();
        assertEquals(ShortcutEntryActivity.class.getName(), entry.getComponent().getClassName());

        // Starting the recorded intent lets the shortcut activity run and start the note screen.
        StartJobsSupport.start(ShortcutEntryActivity.class, entry);
        Intent note = shadowOf(app).getNextStartedActivity();
        assertEquals(TextNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("com.youdao.note.action.CREATE_TEXT_IN_NOTIFICATION", note.getAction());
    }
}
