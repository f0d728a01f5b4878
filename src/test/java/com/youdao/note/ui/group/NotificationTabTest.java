package com.youdao.note.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.widget.TabHost;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.fragment.group.NotificationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user taps the main screen's notification tab: its screen opens with its three tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTabTest {

    @Test
    public void notificationTabOpens() {
        YNoteApplication app = YNoteApplication.getInstance();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        StartJobsSupport.tap(main.findViewById(R.id.tab_notification));
        StartJobsSupport.settle(500);
        Fragment shown = main.getCurrentFragment();
        assertTrue(shown instanceof NotificationFragment);
        TabHost host = (TabHost) shown.getView().findViewById(android.R.id.tabhost);
        assertEquals(3, host.getTabWidget().getTabCount());
        assertNotNull(host.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_new_info_num));
    }
}
