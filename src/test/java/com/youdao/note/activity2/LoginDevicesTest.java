/*
 * Drives the device-management screen through one remote logout against a local MockWebServer.
 * setUp queues one canned reply and hands the server to StartJobsSupport, and tearDown takes it
 * back. The test builds a three-device list whose first entry carries this app's own device id and
 * opens the screen with it as an extra. It then taps logout on the Pad row, confirms, polls until
 * the server has recorded the POST and checks it. Last, it waits for the progress dialog to close
 * and rereads the row.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.ListDeviceStateData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The user looks at the devices the account is logged in on and logs one out remotely: this
 * device and deleted devices are not listed, the request names the device, and its row then shows
 * it logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDevicesTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server and queue.
     */
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Only one reply is queued, so the test expects a single request, the logout POST, to be
        // answered with this body.
        mServer.enqueue(new MockResponse().setBody("{\"status\":3}"));
        StartJobsSupport.serveAsAppServers(mServer);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes serveAsAppServers so the next test does not start with this server in place.
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void logOutAnotherDevice() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        // The first list entry reuses this id, so it stands for the device the app runs on.
        String self = app.getDeviceId_2();
        ListDeviceStateData devices = ListDeviceStateData.fromJsonString("["
                + "{\"deviceId\":\"" + self + "\",\"name\":\"this\",\"type\":\"android\",\"status\":2},"
                + "{\"deviceId\":\"pad-1\",\"name\":\"Pad\",\"type\":\"ios\",\"status\":2},"
                + "{\"deviceId\":\"old-1\",\"name\":\"Old\",\"type\":\"pc\",\"status\":1}]");
        Intent open = new Intent(app, LoginDeviceManageActivity.class)
                .putExtra(LoginDeviceManageActivity.EXTRA_DEVICE_STATE_DATA, devices);
        LoginDeviceManageActivity screen = StartJobsSupport.start(LoginDeviceManageActivity.class, open).get();

        ListView list = (ListView) screen.findViewById(R.id.device_list);
        // Robolectric does not run a real layout pass, so populateItems builds the ListView's
        // child rows and getChildAt can reach them.
        shadowOf(list).populateItems();
        // header, this device, then the other devices
        assertEquals(4, list.getChildCount());
        // Index 2 comes after the header at 0 and this device at 1.
        View pad = list.getChildAt(2);
        // The label joins name and type as name(type): Pad and ios give Pad(ios).
        assertEquals("Pad(ios)", ((TextView) pad.findViewById(R.id.device)).getText().toString());

        StartJobsSupport.tap(pad.findViewById(R.id.logout));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The OK button is looked up on the dialog itself, which is the latest AlertDialog built
        // after the logout tap.
        StartJobsSupport.tap(confirm.findViewById(R.id.btn_ok));
        RecordedRequest request = null;
        // At most 200 rounds of settling plus a 10 ms wait for a recorded request, stopping as
        // soon as one arrives; if none comes, request stays null and assertNotNull fails instead
        // of the test hanging.
        for (int i = 0; i < 200 && request == null; i++) {
            StartJobsSupport.settle(100);
            request = mServer.takeRequest(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        // The request line is compared whole, so the method, host, path, query and HTTP version
        // all have to match.
        assertEquals("POST http://api.example/yws/mapi/device?method=request HTTP/1.1", request.getRequestLine());
        String body = request.getBody().readUtf8();
        // The form body must name the Pad's id and the offline action; the order of the fields is
        // not checked.
        assertEquals(true, body.contains("req_device_id=pad-1") && body.contains("action=offline"));

        // The row changes only after the reply is handled, so the test waits, again for at most
        // 200 rounds, until the progress dialog is gone.
        for (int i = 0; i < 200 && !progressGone(); i++) {
            StartJobsSupport.settle(100);
        }
        // The rows are populated again and index 2 is fetched anew, because the adapter may have
        // rebuilt the row views after the reply.
        shadowOf(list).populateItems();
        pad = list.getChildAt(2);
        // The marker must be VISIBLE and the button exactly INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.already_logout).getVisibility());
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.logout).getVisibility());
    }

    /** The screen's "sending" progress dialog is closed once the server has answered. */
    private static boolean progressGone() {
        // Any dialog counts, not only an AlertDialog; when none has been shown yet, or the last
        // one is dismissed, the wait ends.
        android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return latest == null || !latest.isShowing();
    }
}
