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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The user taps the main screen's notification tab: its screen opens with its three tabs.
 * Robolectric's own TabHost shadow puts tab indicators beside the TabWidget instead of in it;
 * the shadow below leaves TabHost to the framework's real code, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NotificationTabTest.FrameworkTabHost.class, NotificationTabTest.FrameworkTabSpec.class})
public class NotificationTabTest {

    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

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
