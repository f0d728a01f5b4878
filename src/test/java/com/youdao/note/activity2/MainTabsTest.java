package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.fragment.CorpMineEntryFragment;
import com.youdao.note.fragment.group.GroupEntryFragment;
import com.youdao.note.fragment.group.GroupFileEntryFragment;
import com.youdao.note.fragment.group.NotificationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The logged-in user moves between the main screen's four tabs: each tap shows that tab's screen
 * and hides the one before; coming back to a tab shows the same screen again. Entries that bring
 * the app forward with an action (notification bar, shortcuts) open the tab that the action names.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @Before
    public void setUp() throws Exception {
        StartJobsSupport.login();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void tabsSwitchTheirScreens() {
        YNoteApplication app = YNoteApplication.getInstance();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        Fragment corp = main.getCurrentFragment();
        assertTrue(corp instanceof GroupEntryFragment);

        Fragment doc = tap(main, R.id.tab_doc);
        assertTrue(doc instanceof GroupFileEntryFragment);
        assertTrue(corp.isHidden());
        Fragment notification = tap(main, R.id.tab_notification);
        assertTrue(notification instanceof NotificationFragment);
        Fragment mine = tap(main, R.id.tab_setting);
        assertTrue(doc.isHidden());
        assertTrue(mine instanceof CorpMineEntryFragment);
        assertEquals(corp, tap(main, R.id.tab_corp));
        assertFalse(corp.isHidden());
        assertTrue(mine.isHidden());
    }

    @Test
    public void entryActionsOpenTheirTab() {
        YNoteApplication app = YNoteApplication.getInstance();
        // e.g. the notification bar's settings entry, through the invisible entry screen
        StartJobsSupport.start(TransparetMainEntryActivity.class,
                new Intent(app, TransparetMainEntryActivity.class).setAction(MainActivity.ACTION_SETTING));
        Intent toMain = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = StartJobsSupport.start(MainActivity.class, toMain).get();
        assertTrue(main.getCurrentFragment() instanceof CorpMineEntryFragment);

        main.onNewIntent(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_VIEW_ALL_NOTE));
        StartJobsSupport.settle(100);
        assertTrue(main.getCurrentFragment() instanceof GroupFileEntryFragment);
    }

    private static Fragment tap(MainActivity main, int tab) {
        StartJobsSupport.tap(main.findViewById(tab));
        StartJobsSupport.settle(100);
        Fragment shown = main.getCurrentFragment();
        assertFalse(shown.isHidden());
        return shown;
    }
}
