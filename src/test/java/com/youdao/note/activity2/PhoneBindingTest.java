/*
 * Drives the phone-binding screen against a MockWebServer that StartJobsSupport routes the app's
 * server calls to. Before each tap the test queues one JSON reply, then waits for the request that
 * the tap caused and checks its request line and form body. The send step has to succeed before
 * the code field becomes usable, and the bind step before the screen finishes with its result.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The user binds a phone for login alerts: asks for a message code for the typed number, types the
 * code and finishes; the bind request carries both, and the screen hands back the number, masked.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindingTest {

    /**
     * The field is created fresh for each test, because JUnit builds a new instance per test
     * method, so queued replies never carry over between tests.
     */
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        StartJobsSupport.serveAsAppServers(mServer);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, so the app's server routing does not outlive this server.
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void typedNumberAndCodeAreBound() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        Activity screen = StartJobsSupport.start(PhoneNoSettingActivity.class,
                new Intent(app, PhoneNoSettingActivity.class).putExtra("extra_is_client_notify", true)).get();

        ((EditText) screen.findViewById(R.id.input_phone_no_text)).setText("13800138000");
        // The reply is queued before the tap because MockWebServer answers each request with the
        // next queued response, in order.
        mServer.enqueue(new MockResponse().setBody("{\"res\":0,\"wait\":60000}"));
        StartJobsSupport.tap(screen.findViewById(R.id.get_message_code));
        RecordedRequest send = nextRequest();
        assertTrue(send.getRequestLine().contains("/device?method=send"));
        assertTrue(send.getBody().readUtf8().contains("cp=13800138000"));
        EditText code = (EditText) screen.findViewById(R.id.input_message_code_text);
        // Polls up to 100 times, settling 100 ms each time, until handling the send reply makes
        // the code field usable.
        for (int i = 0; i < 100 && !code.isEnabled(); i++) {
            StartJobsSupport.settle(100);
        }
        assertTrue(code.isEnabled());

        code.setText("246810");
        mServer.enqueue(new MockResponse().setBody("{\"res\":0}"));
        // The view with id preview_rephoto is the finishing tap on this screen.
        StartJobsSupport.tap(screen.findViewById(R.id.preview_rephoto));
        RecordedRequest bind = nextRequest();
        assertTrue(bind.getRequestLine().contains("/device?method=bind"));
        String body = bind.getBody().readUtf8();
        assertTrue(body, body.contains("cp=13800138000") && body.contains("vc=246810")
                && body.contains("new_device_notify=true"));
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            StartJobsSupport.settle(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The masked number keeps the first three and the last four digits: 13800138000 becomes
        // 138 + **** + 8000.
        assertEquals("138****8000", shadowOf(screen).getResultIntent().getStringExtra("extra_phone_no"));
    }

    /**
     * Each round settles the main looper for 100 ms, so queued work can send the request, and then
     * waits 10 ms on the server, for up to 200 rounds. It fails the test if nothing arrives, and
     * each call takes exactly one request, so calls line up with requests in order.
     */
    private RecordedRequest nextRequest() throws InterruptedException {
        RecordedRequest request = null;
        for (int i = 0; i < 200 && request == null; i++) {
            StartJobsSupport.settle(100);
            request = mServer.takeRequest(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        return request;
    }
}
