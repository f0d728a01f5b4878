/*
 * Checks the feedback form's send path against a MockWebServer that the app's servers are routed
 * to. setUp queues one "ok" reply and routes the app there, and tearDown undoes the routing. The
 * test fills the comment and contact fields, picks the advice type and sends from the menu. It
 * then polls the server for the request, decodes its form body to check the fields, and waits for
 * the screen to finish.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The user writes feedback, marks it as advice and sends it: the feedback service gets the text,
 * the type and the contact, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Only one reply is queued, matching the single send request the test expects.
        mServer.enqueue(new MockResponse().setBody("ok"));
        StartJobsSupport.serveAsAppServers(mServer);
    }

    @After
    public void tearDown() throws Exception {
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void adviceIsSent() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        FeedbackActivity screen = StartJobsSupport.start(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class)).get();

        ((EditText) screen.findViewById(R.id.comment)).setText("dark mode please");
        ((EditText) screen.findViewById(R.id.contact)).setText("555-0100");
        StartJobsSupport.tap(screen.findViewById(R.id.type_advice));
        // assertTrue fails the test if clicking the send menu item is not handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_send));

        RecordedRequest request = null;
        // Alternates settling the app with a short poll of the server, for up to 200 rounds;
        // request stays null if nothing arrives, and the next assertion fails.
        for (int i = 0; i < 200 && request == null; i++) {
            StartJobsSupport.settle(100);
            request = mServer.takeRequest(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        assertTrue(request.getRequestLine().contains("/feedback/open/feedback/add"));
        // The form body is URL-decoded first, so values with spaces or "|" compare as typed.
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        // The advice choice is expected as type=2, and the contact goes in the email field as the
        // logged-in user, "|", then the typed contact; the body is the failure message.
        assertTrue(body, body.contains("content=dark mode please") && body.contains("type=2")
                && body.contains("email=" + StartJobsSupport.USER + "|555-0100"));
        // Finishing is polled separately, for up to 100 rounds, after the request has arrived.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            StartJobsSupport.settle(100);
        }
        assertTrue(screen.isFinishing());
    }
}
