/*
 * Drives push messages through the app's receiving path under Robolectric. A MiPushMessage with
 * JSON content goes to PushMsgReceiver, which is expected to start PushMsgParserService. Because
 * Robolectric only records started services, each test takes that recorded intent from the
 * application's shadow and runs the service's onHandleIntent by hand. The first two tests check
 * what the parser leaves behind: a stored group notification and its unread count, or a started
 * activity that opens a shared file. The last two send read marks from PushCancelManager through
 * PushCancelHandleService to a FakeNoteServer that fails the first cancel request with 500, and
 * check that the failed mark goes out again.
 */
package com.youdao.note.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.TransparetMainEntryActivity;
import com.youdao.note.service.PushCancelHandleService;
import com.youdao.note.task.FakeNoteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import okhttp3.mockwebserver.MockResponse;

/** A push message arrives: the receiver hands it to the parser service, which stores it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushedGroupNotificationIsStoredAndCountedUnread() throws Exception {
        // Robolectric gives each test a fresh application, so every test logs a user in first; the
        // data source and unread count then belong to that user.
        FakeNoteServer.logIn("push-user@example.com");
        YNoteApplication app = YNoteApplication.getInstance();
        MiPushMessage message = new MiPushMessage();
        // The data source is later queried by the id n1. The time comes from the clock rather than
        // being fixed.
        message.setContent("{\"category\":1,\"id\":\"n1\",\"type\":6,\"time\":" + System.currentTimeMillis()
                + ",\"groupId\":5,\"groupName\":\"team\",\"message\":\"you were added\"}");

        new PushMsgReceiver().onReceivePassThroughMessage(app, message);
        // The next recorded started service is the intent the receiver produced. Its class name
        // shows that the receiver handed the message to the parser service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushMsgParserService.class.getName(), started.getComponent().getClassName());
        // Calling onHandleIntent on a created service processes the intent on the test thread, so
        // the assertions below see the stored result without waiting.
        Robolectric.buildService(PushMsgParserService.class).create().get().onHandleIntent(started);

        assertTrue(app.getDataSource().hasGroupNotification("n1"));
        // The count is exactly one because the fresh user had no notifications before this one was
        // stored.
        assertEquals(1, app.getUnreadGroupNotificationCount());
    }

    @Test
    public void tappedShareNotificationOpensTheSharedFile() throws Exception {
        FakeNoteServer.logIn("push-user@example.com");
        YNoteApplication app = YNoteApplication.getInstance();
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"category\":4,\"id\":7,\"time\":1500000000000,\"notifyType\":5,"
                + "\"notifyUser\":\"friend@example.com\",\"owner\":\"friend@example.com\",\"fileId\":\"f1\","
                + "\"fileName\":\"plan.note\",\"subUser\":{\"userId\":\"friend@example.com\",\"name\":\"Friend\"}}");

        // A click arrives through onNotificationMessageClicked rather than the pass-through path,
        // yet the same parser service is expected to start.
        new PushMsgReceiver().onNotificationMessageClicked(app, message);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushMsgParserService.class).create().get().onHandleIntent(started);

        // The parser is expected to start an activity on the application. Its view_file action and
        // its entry_id and ownerId extras must carry fileId and owner from the message.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparetMainEntryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("view_file", open.getAction());
        assertEquals("f1", open.getStringExtra("entry_id"));
        assertEquals("friend@example.com", open.getStringExtra("ownerId"));
    }

    /** Two chats read in a row; the first send fails, so the second start sends the stored request again. */
    @Test
    public void readMarkThatFailedToSendIsSentAgain() throws Exception {
        final FakeNoteServer server = new FakeNoteServer();
        // Two answers are queued for requests matching method=cancel: a 500 for the first and an
        // empty JSON body for the second. The first send therefore fails and the next one
        // succeeds.
        server.replies("method=cancel", new MockResponse().setResponseCode(500), new MockResponse().setBody("{}"));
        server.start();
        try {
            FakeNoteServer.logIn("push-user@example.com");
            final YNoteApplication app = YNoteApplication.getInstance();
            // Each read queues a start of PushCancelHandleService. Both marks share one timestamp,
            // which the retried body must still contain.
            app.getPushCancelManager().notifyMsgRead(41L, 1700000000000L);
            app.getPushCancelManager().notifyMsgRead(42L, 1700000000000L);
            ServiceController<PushCancelHandleService> service = Robolectric.buildService(PushCancelHandleService.class).create();
            // The two recorded intents are taken in order and delivered with start ids 1 and 2, as
            // for two starts of one running service.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

            // Sending happens off the test thread. The test polls until the server has seen two
            // requests and the application's pending cancel requests are empty, so nothing is left
            // to resend.
            FakeNoteServer.waitFor(() -> server.requests.size() == 2 && app.getCancelPushPendingReq().isEmpty());
            // The second body still holds the timestamp, so the request stored after the 500 went
            // out again.
            assertTrue(server.requests.get(1).getBody().readUtf8().contains("1700000000000"));
        } finally {
            server.stop();
        }
    }

    /** A chat read whose send failed goes out again with the chat read after it, and both are kept. */
    @Test
    public void readMarkThatFailedToSendGoesWithTheNextOne() throws Exception {
        final FakeNoteServer server = new FakeNoteServer();
        server.replies("method=cancel", new MockResponse().setResponseCode(500), new MockResponse().setBody("{}"));
        server.start();
        try {
            FakeNoteServer.logIn("push-user@example.com");
            final YNoteApplication app = YNoteApplication.getInstance();
            // Here the service is created before the first read, so both starts reach the same
            // instance as the reads arrive one at a time.
            ServiceController<PushCancelHandleService> service = Robolectric.buildService(PushCancelHandleService.class).create();
            app.getPushCancelManager().notifyMsgRead(41L, 1700000000041L);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            // Waiting for the first request means it has already failed with 500 before the second
            // read is marked, so the second send must carry both marks.
            FakeNoteServer.waitFor(() -> server.requests.size() == 1);
            app.getPushCancelManager().notifyMsgRead(42L, 1700000000042L);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

            FakeNoteServer.waitFor(() -> server.requests.size() == 2 && app.getCancelPushPendingReq().isEmpty());
            String sent = server.requests.get(1).getBody().readUtf8();
            // Distinct timestamps ending 041 and 042 let one body show that both marks went out in
            // the same request.
            assertTrue(sent.contains("1700000000041") && sent.contains("1700000000042"));
        } finally {
            server.stop();
        }
    }
}
