/*
 * Drives the group notification screens end to end against a FakeNoteServer that answers by URL
 * key. setUp logs in, registers JSON for the new, task and general notification lists and for
 * accepting applicant n7, then starts the server; tearDown stops it after each test. Each test
 * opens a screen and taps a tab. It then runs frames, so the ViewPager actually scrolls to that
 * tab's page, and settle, so the server's answers are handled. Only then does shownPage find the
 * list by scroll position, so the order tap, frames, settle matters.
 */
package com.youdao.note.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.activity2.group.GroupNotificationActivity;
import com.youdao.note.fragment.group.NotificationFragment;
import com.youdao.note.task.FakeNoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The user opens the group notifications, from the main screen's notification tab or the group
 * screen's message icon: under the three tabs, each page lists what the server sent. An application
 * to join the user's group is accepted from its row; a task notice is listed, naming the user who
 * finished the task as 我 when it is the user.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTabTest {

    /**
     * The applicant in the listNew reply; its name "Bob" is what the application row's action text
     * is checked to contain.
     */
    private static final String BOB = "{\"userId\":\"bob@example.com\",\"name\":\"Bob\"}";

    /**
     * One server per test: setUp registers its replies, a test may add one more, and afterwards
     * the test reads what the server recorded.
     */
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        StartJobsSupport.login();
        // the first key that a request holds picks its answer
        mServer.reply("personal=true", "[]")
                .reply("notification?method=listNew", "[{\"id\":\"n7\",\"type\":3,\"time\":1700000000000,"
                        + "\"groupId\":88,\"groupName\":\"Design team\",\"message\":\"let me in\",\"applier\":" + BOB + "}]")
                .reply("notification?method=listTask", "[{\"id\":\"t9\",\"type\":31,\"time\":1700000000000,"
                        + "\"groupId\":88,\"groupName\":\"Design team\",\"message\":\"\",\"applier\":"
                        + "{\"userId\":\"" + StartJobsSupport.USER + "\",\"name\":\"Alice\"},"
                        + "\"atSrcId\":-1,\"taskId\":5,\"taskName\":\"Write the plan\",\"taskType\":0}]")
                .reply("notification?method=list", "[]")
                .reply("applicant/n7?method=accept", "{\"userId\":\"bob@example.com\"}");
        // Key order matters under the first-match rule: a listNew or listTask URL also holds
        // "notification?method=list", so those two keys must come before the plain list key or
        // they would get the empty list.
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void applicationIsAcceptedFromTheNotificationTab() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        StartJobsSupport.tap(main.findViewById(R.id.tab_notification));
        StartJobsSupport.settle(500);
        Fragment shown = main.getCurrentFragment();
        assertTrue(shown instanceof NotificationFragment);
        TabHost host = (TabHost) shown.getView().findViewById(android.R.id.tabhost);
        // Three tabs are expected, and the third tab's view must carry the unread-count badge view
        // tab_new_info_num.
        assertEquals(3, host.getTabWidget().getTabCount());
        assertNotNull(host.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_new_info_num));

        // Tab 1 is the page that lists the listNew reply, so its first row is Bob's application
        // n7.
        StartJobsSupport.tap(host.getTabWidget().getChildTabViewAt(1));
        // frames comes before settle: the pager only slides to the tapped page while frames are
        // drawn, and shownPage picks the page by the pager's scroll position.
        frames(main, 500);
        StartJobsSupport.settle(1000);
        View application = shownPage(shown.getView()).getChildAt(0);
        // Tapping the row opens an options dialog; its first list item must be labelled as the
        // accept option before it is tapped.
        StartJobsSupport.tap(application);
        assertTrue(((TextView) application.findViewById(R.id.action_str)).getText().toString().contains("Bob"));
        StartJobsSupport.settle(200);
        Dialog options = ShadowDialog.getLatestDialog();
        View accept = ((ListView) options.findViewById(R.id.listview)).getChildAt(0);
        assertEquals(main.getString(R.string.group_notification_fragment_dialog_apply_options1),
                ((TextView) accept.findViewById(R.id.text1)).getText().toString());
        StartJobsSupport.tap(accept);
        StartJobsSupport.settle(1000);
        // The accept URL joins the notification's groupId 88 with its id n7; the reply registered
        // under "applicant/n7?method=accept" answers it, and the confirm toast is expected
        // afterwards.
        assertNotNull(mServer.find("group/88/applicant/n7?method=accept"));
        assertEquals(main.getString(R.string.group_notification_fragment_toast_apply_confirm_succeed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taskNoticeIsListedFromTheGroupScreen() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        // The group message menu item is expected to start GroupNotificationActivity; the test
        // checks the intent it started and then launches that activity itself.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_group_msg));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupNotificationActivity.class.getName(), open.getComponent().getClassName());
        Activity notifications = StartJobsSupport.start(GroupNotificationActivity.class, open).get();

        TabHost host = (TabHost) notifications.findViewById(android.R.id.tabhost);
        // Tab 2 here lists the listTask reply, which holds task notice t9.
        StartJobsSupport.tap(host.getTabWidget().getChildTabViewAt(2));
        frames(notifications, 500);
        StartJobsSupport.settle(1000);
        View notice = shownPage(notifications.getWindow().getDecorView()).getChildAt(0);
        assertNotNull("no task notice listed", notice);
        Rect seen = new Rect();
        // The row must really be in view, not merely laid out: its visible rectangle must cover
        // the row's whole height.
        assertTrue(notice.isShown() && notice.getGlobalVisibleRect(seen) && seen.height() == notice.getHeight());
        assertEquals("Write the plan", ((TextView) notice.findViewById(R.id.task_name)).getText().toString());
        // The task's finisher has the logged-in user's id, so the title is built with the
        // R.string.wo text in place of the name "Alice".
        assertEquals(app.getString(R.string.finish_gtask_notification, app.getString(R.string.wo)),
                ((TextView) notice.findViewById(R.id.title)).getText().toString());
    }

    /** A next page that the server fails is asked for once; the list then waits for the user. */
    @Test
    public void failedPageIsAskedForOnce() throws Exception {
        // From here on every request for the general list, including the next page, is answered
        // with HTTP 500.
        mServer.reply("notification?method=list", new MockResponse().setResponseCode(500));
        YNoteApplication app = YNoteApplication.getInstance();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        StartJobsSupport.tap(main.findViewById(R.id.tab_notification));
        StartJobsSupport.settle(500);
        TabHost host = (TabHost) main.getCurrentFragment().getView().findViewById(android.R.id.tabhost);
        StartJobsSupport.tap(host.getTabWidget().getChildTabViewAt(1));
        frames(main, 500);
        // A longer settle than in the other tests gives any repeated page request time to reach
        // the server before the count.
        StartJobsSupport.settle(3000);

        int pages = 0;
        // Holds the lock on the recorded list while iterating, as the server may add requests to
        // it from its own thread.
        synchronized (mServer.requests) {
            for (RecordedRequest request : mServer.requests) {
                // clone() reads a copy of the body buffer, so the recorded request stays unread;
                // "lastId=n7" marks a request for the page after the one ending in n7.
                if (request.getBody().clone().readUtf8().contains("lastId=n7")) {
                    pages++;
                }
            }
        }
        // Exactly one: the next page must be asked for, and the failed answer must not make the
        // list ask again on its own.
        assertEquals(1, pages);
    }

    /**
     * Lets the screen run for a while as a device's display does: each frame is drawn, which moves a
     * scrolling view on (the pager slides to the tapped tab's page).
     */
    private static void frames(Activity screen, long millis) {
        View decor = screen.getWindow().getDecorView();
        // An off-screen bitmap the size of the decor view gives draw() a canvas; the decor must
        // already be laid out, because createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 16 ms steps approximate a 60 Hz display; for 500 ms, t runs 0, 16, ..., 496, which is 32
        // frames.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** The list on the page that the tab pager shows. */
    private static ListView shownPage(View screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the pager's horizontal scroll is the page in view;
            // for example, a scrollX of 1080 picks the child laid out at left 1080.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ListView) pager.getChildAt(i).findViewById(R.id.group_notification_list);
            }
        }
        // Reached when no child lines up with the scroll, as while the pager is still mid-slide.
        throw new AssertionError("the pager shows no page");
    }
}
