package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The user changes the sex in the profile: the row tapped takes the check mark from the other,
 * saving sends only the sex, and the screen hands the server's profile back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSexTest {

    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.enqueue(new MockResponse().setBody(
                "{\"userId\":\"" + StartJobsSupport.USER + "\",\"name\":\"Alice\",\"sex\":1}"));
        StartJobsSupport.serveAsAppServers(mServer);
    }

    @After
    public void tearDown() throws Exception {
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void chosenSexIsSaved() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        GroupUserMeta me = GroupUserMeta.fromJsonObject(new JSONObject(
                "{\"userId\":\"" + StartJobsSupport.USER + "\",\"name\":\"Alice\",\"sex\":0}"));
        Activity screen = StartJobsSupport.start(ModifyMyInfoActivity.class,
                new Intent(app, ModifyMyInfoActivity.class).setAction("com.youdao.note.action.MODIFY_SEX")
                        .putExtra("group_user_meta", me)).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.male_check).getVisibility());

        StartJobsSupport.tap(screen.findViewById(R.id.female_area));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.female_check).getVisibility());
        assertTrue(screen.findViewById(R.id.male_check).getVisibility() != View.VISIBLE);
        shadowOf(screen).clickMenuItem(R.id.menu_save);

        RecordedRequest request = null;
        for (int i = 0; i < 200 && request == null; i++) {
            StartJobsSupport.settle(100);
            request = mServer.takeRequest(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        assertTrue(request.getRequestLine().contains("bulkChange"));
        String body = request.getBody().readUtf8();
        assertTrue(body, Pattern.compile("name=\"sex\"[\\s\\S]*?\r\n\r\n1\r\n").matcher(body).find());
        assertTrue(body, !body.contains("name=\"nickname\""));
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            StartJobsSupport.settle(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        GroupUserMeta back = (GroupUserMeta) shadowOf(screen).getResultIntent().getSerializableExtra("group_user_meta");
        assertEquals(1, back.getSex());
    }
}
