/*
 * Builds two notifications from JSON, one with atSrcId and one without, and stores both through
 * the task manager. It then reads them back newest first from the data source. The test checks
 * that the mention id survives the round trip and that a missing id reads as -1. Login comes first
 * so the store has a current user.
 */
package com.youdao.note.fragment.group;

import static org.junit.Assert.assertEquals;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.group.GroupPersonalNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * An "@ in a chat message" notification that the push stores keeps the id of the message it points
 * at: the notification list opens the chat at that message (chat_msg_id), and -1 means none.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionNotificationTest {

    @Test
    public void storedMentionKeepsItsMessageId() throws Exception {
        GroupTestSupport.login();
        YNoteApplication app = YNoteApplication.getInstance();
        // Time 1000 is later than the 900 of the second notification, so this one must come back
        // first.
        GroupPersonalNotification pushed = GroupPersonalNotification.fromJsonObject(new JSONObject(
                "{\"id\":\"n1\",\"type\":11,\"time\":1000,\"groupId\":41,\"groupName\":\"Design team\","
                        + "\"message\":\"@alice look\",\"atSrcId\":9001}"));
        GroupPersonalNotification plain = GroupPersonalNotification.fromJsonObject(new JSONObject(
                "{\"id\":\"n2\",\"type\":11,\"time\":900,\"groupId\":41,\"groupName\":\"Design team\"}"));

        app.getTaskManager().persistGroupPersonalNotification(pushed, false);
        app.getTaskManager().persistGroupPersonalNotification(plain, false);

        // Sorted newest first, index 0 is n1 (time 1000) and index 1 is n2 (time 900, with no
        // atSrcId).
        List<GroupPersonalNotification> stored = app.getDataSource().getGroupPersonalNotificationNewest(10);
        assertEquals("n1", stored.get(0).getNotificationID());
        assertEquals(9001L, stored.get(0).getAtSrcId());
        assertEquals(-1L, stored.get(1).getAtSrcId());
    }
}
