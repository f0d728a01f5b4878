package com.youdao.note.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.TransparetMainEntryActivity;
import com.youdao.note.task.FakeNoteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push message arrives: the receiver hands it to the parser service, which stores it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushedGroupNotificationIsStoredAndCountedUnread() throws Exception {
        FakeNoteServer.logIn("push-user@example.com");
        YNoteApplication app = YNoteApplication.getInstance();
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"category\":1,\"id\":\"n1\",\"type\":6,\"time\":" + System.currentTimeMillis()
                + ",\"groupId\":5,\"groupName\":\"team\",\"message\":\"you were added\"}");

        new PushMsgReceiver().onReceivePassThroughMessage(app, message);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushMsgParserService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushMsgParserService.class).create().get().onHandleIntent(started);

        assertTrue(app.getDataSource().hasGroupNotification("n1"));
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

        new PushMsgReceiver().onNotificationMessageClicked(app, message);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushMsgParserService.class).create().get().onHandleIntent(started);

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparetMainEntryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("view_file", open.getAction());
        assertEquals("f1", open.getStringExtra("entry_id"));
        assertEquals("friend@example.com", open.getStringExtra("ownerId"));
    }
}
