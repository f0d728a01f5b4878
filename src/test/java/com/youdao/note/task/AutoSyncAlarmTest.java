/*
 * Checks that setting an auto-sync period through the sync manager schedules repeating alarms
 * aimed at SyncService, one for sync and one for the sync check. It also checks that a period of
 * -1 removes them. Alarms are read from the shadow AlarmManager and filtered to those whose saved
 * intent names SyncService.
 */
package com.youdao.note.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The auto-sync period from the settings: the sync service is woken for a sync and a sync check. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncAlarmTest {

    @Test
    public void periodSchedulesSyncAndCheckAndOffCancelsThem() {
        YNoteApplication app = YNoteApplication.getInstance();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // resetTime is called twice with the same period. The count of two below means the second
        // call replaces the first call's alarms instead of adding to them.
        app.getSyncManager().resetTime(15);
        app.getSyncManager().resetTime(15);

        Set<String> actions = new HashSet<String>();
        int ours = 0;
        // Other components may also have alarms, so only alarms whose intent names SyncService are
        // counted. Each of them must repeat every 15 * 60 * 1000 = 900000 ms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                ours++;
                actions.add(intent.getAction());
                assertEquals(15 * 60 * 1000L, alarm.interval);
            }
        }
        assertEquals(2, ours);
        assertTrue(actions.contains(SyncService.ACTION_SYNC) && actions.contains(SyncService.ACTION_SYNC_CHECK));

        // -1 turns auto-sync off. Afterwards no remaining alarm may target SyncService, while
        // alarms of other components may stay.
        app.getSyncManager().resetTime(-1);
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : left) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertTrue(intent.getComponent() == null
                    || !SyncService.class.getName().equals(intent.getComponent().getClassName()));
        }
    }
}
