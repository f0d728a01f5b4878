/*
 * Pulls notices through NotificationUpdateService against a MockWebServer that answers one pull
 * with two notices, ids 7 and 3. The test then walks from the profile screen through settings to
 * the notification list, starting each screen the way the taps request it. setUp moves the default
 * time zone so that local time is around noon, and tearDown restores it and releases the server.
 * The test runs the service's intent directly, waits until the notification cache has data and
 * checks the pull request. It then checks each row's title and summary layout under native
 * graphics before opening the first notice.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.service.NotificationUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job: notices. The app pulls two as the main screen does; the user opens 设置 → 消息中心 → 消息中心, sees
 * both rows (newest first), each title and summary across the whole row and not cut, and opens the one with text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationCenterTest {

    /**
     * The title and summary are long, so a row that cuts or ellipsizes text fails the layout
     * checks.
     */
    private static final String TITLE = "New: shared folders for your whole team are here";
    private static final String SUMMARY = "Every member of your team can now keep notes in one shared folder";
    private static final String TEXT = "All notes of a team in one place.";

    private final MockWebServer mServer = new MockWebServer();
    /**
     * The default zone is saved when the test is built, so tearDown can put it back after setUp
     * changes it.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // the service pulls from 10:00 to 21:59 only: the phone's clock says midday
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that makes local time 12:xx: at 05:xx UTC the zone is GMT+7, and at
        // 20:xx UTC it is GMT-8; %+d always writes the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        // One reply is queued for the single pull; the second notice has empty text.
        mServer.enqueue(new MockResponse().setBody("[" + notice(7, TITLE, SUMMARY, TEXT)
                + "," + notice(3, "Maintenance tonight", "The service pauses at 2:00 for ten minutes", "") + "]"));
        StartJobsSupport.serveAsAppServers(mServer);
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(mZone);
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    /** A notice as the message service sends it (every key is read). */
    private static String notice(long id, String title, String summary, String text) {
        // Every notice gets the same post_time and zero start and end times; only the id, title,
        // summary and text vary, and content_url ends with the id.
        return "{\"id\":" + id + ",\"post_time\":1500000000000,\"start_time\":0,\"end_time\":0,\"title\":\"" + title
                + "\",\"summary\":\"" + summary + "\",\"content_text\":\"" + text + "\",\"content_url\":"
                + "\"http://note.example/notice/" + id + "\",\"redirect_url\":\"\",\"push\":false,\"redirect\":false}";
    }

    @Test
    public void pulledNoticesAreListedAndOpened() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        // The profile screen is started first, so the later tap on msg_center comes from it.
        MyProfileActivity profile = StartJobsSupport.start(MyProfileActivity.class,
                new Intent(app, MyProfileActivity.class)).get();
        // Under Robolectric, starting a service only records the intent. The next line builds the
        // IntentService from that intent and runs handleIntent on this thread.
        NotificationUpdateService.startServiceDirectly(app);
        Robolectric.buildIntentService(NotificationUpdateService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // Waits, for at most 100 rounds, until the cache returns non-null data.
        for (int i = 0; i < 100 && app.getDataSource().getNotificationCache().getAllData() == null; i++) {
            StartJobsSupport.settle(100);
        }
        // Waits up to one second for the recorded pull. The && chain makes a missing request fail
        // the assertion instead of throwing, and requires last=-1 as the first form field.
        RecordedRequest pull = mServer.takeRequest(1, TimeUnit.SECONDS);
        assertTrue(pull != null && pull.getRequestLine().contains("/yws/mapi/message?method=mobile")
                && pull.getBody().readUtf8().startsWith("last=-1&"));

        // Each tap starts the next screen, which opened then starts by hand: profile, then
        // settings, then the list.
        StartJobsSupport.tap(profile.findViewById(R.id.msg_center));
        StartJobsSupport.tap(opened(app, SettingActivity.class).findViewById(R.id.msg_center_setting));
        ListView rows = opened(app, NotificationListActivity.class).findViewById(android.R.id.list);
        StartJobsSupport.settle(200);
        String[] titles = {TITLE, "Maintenance tonight"};
        // The list must hold exactly the two notices as child views, in the order of titles.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View line = rows.getChildAt(i).findViewById(R.id.line);
            assertEquals(titles[i], ((TextView) line.findViewById(R.id.note_title)).getText().toString());
            for (int id : new int[] {R.id.note_title, R.id.summary}) {
                // as wide as the row inside its padding, every word laid out, nothing cut off or ellipsized
                TextView text = line.findViewById(id);
                Layout layout = text.getLayout();
                int last = layout.getLineCount() - 1;
                // The text's width must equal the line view's width less its left and right
                // padding, so the text spans the row.
                assertEquals(line.getWidth() - line.getPaddingLeft() - line.getPaddingRight(), text.getWidth());
                // The last line ends at the text's length only if every character was laid out.
                assertEquals(text.length(), layout.getLineEnd(last));
                // There must be no ellipsis on the last line, and the laid-out height must fit
                // inside the view, so no line is clipped.
                assertTrue(layout.getEllipsisCount(last) == 0 && layout.getHeight() <= text.getHeight());
            }
        }
        // endsWith rather than equals: the summary view may show something in front of the summary
        // text.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.summary)).getText().toString().endsWith(SUMMARY));

        // The tap goes to the row's line view, not the row itself.
        StartJobsSupport.tap(rows.getChildAt(0).findViewById(R.id.line));
        SingleNotificationActivity notice = opened(app, SingleNotificationActivity.class);
        assertEquals(TITLE, notice.getTitle().toString());
        assertEquals(TEXT, ((TextView) notice.findViewById(R.id.content_textview)).getText().toString());
    }

    /** The screen the last tap started, started as the system would. */
    private static <T extends Activity> T opened(YNoteApplication app, Class<T> screen) {
        // Takes the next intent the application recorded and checks its target class before
        // starting that screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return StartJobsSupport.start(screen, next).get();
    }
}
