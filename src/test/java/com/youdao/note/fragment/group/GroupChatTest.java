/*
 * Covers both directions of a group's chat against a mock server. In the first test the user types
 * and sends a message, and the request must hit the group's message path with the text; the
 * server's answer then decides the id the message is stored under. In the second test, opening the
 * chat fetches the message list, and a message from another member must be stored and shown in the
 * list.
 */
package com.youdao.note.fragment.group;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupActivity;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.RecordedRequest;

/** The group chat job: the user types a message and sends it; the server's answer is stored. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * A mock server per test instance, answering by request name.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        // Stopped after each test, so each test starts its own server.
        mServer.stop();
    }

    @Test
    public void sentTextReachesServerAndIsStored() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        Group group = GroupTestSupport.group(41L, "Design team");
        // The group is stored before its screen opens, so the screen finds it in the data source.
        app.getDataSource().insertOrUpdateGroup(group);
        // The answer's id 9001 is the message id the stored message is looked up by afterwards.
        mServer.start().answer("sendText", "{\"id\":9001,\"time\":1700000000000}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        // The screen reads its group from the "param" extra.
        intent.putExtra("param", group);
        Activity activity = GroupTestSupport.start(GroupActivity.class, intent);
        // Lets start-up work finish before the user types.
        GroupTestSupport.settle(500);

        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("hello team");
        StartJobsSupport.tap(activity.findViewById(R.id.btn_send));

        RecordedRequest request = mServer.take("sendText");
        assertNotNull(request);
        // The path carries the group's id, 41.
        assertTrue(GroupTestSupport.Server.url(request).encodedPath().endsWith("/group/41/message"));
        String body = request.getBody().readUtf8();
        // Either form-encoding of the space is accepted, "+" or "%20".
        assertTrue(body, body.contains("content=hello+team") || body.contains("content=hello%20team"));
        GroupTestSupport.settle(1000);

        // Looked up by group 41 and the server-given id 9001, not any id chosen on the device.
        GroupChatMsg stored = app.getDataSource().getGroupChatMsgById(41L, 9001L);
        assertNotNull(stored);
        assertEquals("hello team", stored.getMsg());
        // The stored sender is the logged-in user.
        assertEquals(GroupTestSupport.USER, stored.getUser().getUserID());
    }

    @Test
    public void messageFromAnotherMemberIsFetchedAndShown() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        Group group = GroupTestSupport.group(41L, "Design team");
        app.getDataSource().insertOrUpdateGroup(group);
        // The list answer holds one message, id 500 in group 41, whose user differs from the
        // logged-in one.
        mServer.start().answer("list", "[{\"id\":500,\"groupId\":41,\"time\":1700000000000,\"type\":0,"
                + "\"message\":\"hello alice\",\"user\":{\"userId\":\"bob@example.com\",\"name\":\"Bob\"}}]");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        intent.putExtra("param", group);
        Activity activity = GroupTestSupport.start(GroupActivity.class, intent);
        // Opening the screen alone must send the list request; no user action comes first.
        assertNotNull(mServer.take("list"));
        // Gives the answer time to be stored and shown.
        GroupTestSupport.settle(1500);

        GroupChatMsg stored = app.getDataSource().getGroupChatMsgById(41L, 500L);
        assertNotNull(stored);
        assertEquals("hello alice", stored.getMsg());
        ListView list = (ListView) activity.findViewById(R.id.listview);
        boolean shown = false;
        // Walks every adapter item, since other row types may sit in the list; only a GroupChatMsg
        // with id 500 counts as shown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            shown |= item instanceof GroupChatMsg && ((GroupChatMsg) item).getMsgID() == 500L;
        }
        assertTrue(shown);
    }
}
