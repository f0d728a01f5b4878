/*
 * Robolectric tests drive the sex and location edit screens against a MockWebServer, which setUp
 * starts and routes the app's http traffic to. Each test logs in through StartJobsSupport and
 * starts its screen with an intent that carries the profile built by me(). It then taps through
 * StartJobsSupport.tap and polls with settle until a request arrives or the screen finishes. The
 * location test builds its place tree with place(), and tearDown must undo the proxy settings
 * after every test.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.LocationData;
import com.youdao.note.data.group.GroupUserMeta;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The user changes the sex in the profile: the row tapped takes the check mark from the other,
 * saving sends only the sex, and the screen hands the server's profile back. A place picked after
 * backing out of a deeper level is saved too.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSexTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and its
     * own queue of answers.
     */
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Only one answer is queued, a profile with sex 1, and the save's request is the one that
        // takes it. It is queued before the server starts.
        mServer.enqueue(new MockResponse().setBody(
                "{\"userId\":\"" + StartJobsSupport.USER + "\",\"name\":\"Alice\",\"sex\":1}"));
        // This starts the server and sets the http proxy system properties to it, so the app's
        // http requests reach this server.
        StartJobsSupport.serveAsAppServers(mServer);
    }

    @After
    public void tearDown() throws Exception {
        // The proxy properties are cleared so later tests in the same JVM don't send traffic to a
        // closed port.
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void chosenSexIsSaved() throws Exception {
        // The app must be logged in before the screen starts.
        YNoteApplication app = StartJobsSupport.login();
        GroupUserMeta me = me();
        Activity screen = StartJobsSupport.start(ModifyMyInfoActivity.class,
                new Intent(app, ModifyMyInfoActivity.class).setAction("com.youdao.note.action.MODIFY_SEX")
                        .putExtra("group_user_meta", me)).get();
        // me() has sex 0, and the screen shows that as the male row checked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.male_check).getVisibility());

        StartJobsSupport.tap(screen.findViewById(R.id.female_area));
        // The two checks are exclusive: after the female row is tapped its check shows and the
        // male check does not.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.female_check).getVisibility());
        assertTrue(screen.findViewById(R.id.male_check).getVisibility() != View.VISIBLE);
        shadowOf(screen).clickMenuItem(R.id.menu_save);

        // The loop polls up to 200 rounds. Each round runs settle(100), which is one 20 ms sleep
        // plus 100 ms of looper time, then waits 10 ms for a request. That is roughly 6 s of real
        // time before request stays null and assertNotNull fails.
        RecordedRequest request = null;
        for (int i = 0; i < 200 && request == null; i++) {
            StartJobsSupport.settle(100);
            request = mServer.takeRequest(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        assertTrue(request.getRequestLine().contains("bulkChange"));
        String body = request.getBody().readUtf8();
        // The multipart part named sex must carry the value 1. The lazy pattern skips that part's
        // headers up to the blank line (CRLF CRLF), then expects "1" and a CRLF. The body is
        // passed as the message so a failure shows what was sent.
        assertTrue(body, Pattern.compile("name=\"sex\"[\\s\\S]*?\r\n\r\n1\r\n").matcher(body).find());
        // Only the changed field is sent, so there is no nickname part.
        assertTrue(body, !body.contains("name=\"nickname\""));
        // This waits up to 100 settle rounds for the screen to finish once the answer is in.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            StartJobsSupport.settle(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result uses the same extra key, "group_user_meta", that carried the profile in.
        GroupUserMeta back = (GroupUserMeta) shadowOf(screen).getResultIntent().getSerializableExtra("group_user_meta");
        assertEquals(1, back.getSex());
    }

    /**
     * This is the profile both tests start from: the logged-in user, with sex 0.
     */
    private static GroupUserMeta me() throws Exception {
        return GroupUserMeta.fromJsonObject(new JSONObject(
                "{\"userId\":\"" + StartJobsSupport.USER + "\",\"name\":\"Alice\",\"sex\":0}"));
    }

    /**
     * This builds one node of the place tree. children is always a new list, so a node built with
     * no children gets an empty list and not null.
     */
    private static LocationData place(String name, LocationData... children) {
        LocationData data = new LocationData();
        data.name = name;
        data.children = new ArrayList<LocationData>(Arrays.asList(children));
        return data;
    }

    @Test
    public void placeChosenAfterBackingOutOfADeeperLevelIsSaved() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        GroupUserMeta me = me();
        // The root has an empty name and two entries. The first, Guangdong, has one child
        // (Guangzhou); the second, Beijing, has none.
        Activity screen = StartJobsSupport.start(ModifyLocationActivity.class,
                new Intent(app, ModifyLocationActivity.class).setAction("com.youdao.note.action.MODIFY_LOCATION_TOP_LEVEL")
                        .putExtra("group_user_meta", me)
                        .putExtra("location_element", place("", place("Guangdong", place("Guangzhou")), place("Beijing")))).get();
        ListView list = (ListView) screen.findViewById(R.id.location_list);
        // Guangdong has children, so tapping it starts the deeper level for a result.
        StartJobsSupport.tap(list.getChildAt(0).findViewById(R.id.item_area));
        // back on the deeper level: a result comes back only to a request code of 0 or more
        ShadowActivity.IntentForResult deeper = shadowOf(screen).getNextStartedActivityForResult();
        if (deeper.requestCode >= 0) {
            // This answers as the user backing out would: RESULT_CANCELED with no data.
            shadowOf(screen).receiveResult(deeper.intent, Activity.RESULT_CANCELED, null);
        }

        // Beijing has no children, so picking it ends the choice and the screen saves and
        // finishes.
        StartJobsSupport.tap(list.getChildAt(1).findViewById(R.id.item_area));
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            StartJobsSupport.settle(100);
        }
        assertTrue(screen.isFinishing());
        // This reads the last dialog shown. If none was ever shown, getLatestDialog gives null and
        // this line throws, so the save must have shown one and closed it by the time the screen
        // finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
