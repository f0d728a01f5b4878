package com.youdao.note.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.youdao.note.YNoteApplication;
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
}
