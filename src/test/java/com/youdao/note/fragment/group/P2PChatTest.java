/*
 * Opens the one-to-one chat screen for another user, types a message and taps send. It checks the
 * form fields that the local server received, then looks the message up in the local store. The
 * lookup uses the session key built from both user ids and the message id returned by the server,
 * so the test shows that the reply, not only the typed text, is saved.
 */
package com.youdao.note.fragment.group;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.activity2.group.P2PActivity;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.RecordedRequest;

/** The person-to-person chat job: a typed message goes to the other user and is kept. */
@RunWith(RobolectricTestRunner.class)
public class P2PChatTest {

    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void sentTextReachesTheOtherUserAndIsStored() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        // The server assigns id 7001, and the store lookup below finds the message by that id.
        mServer.start().answer("sendText", "{\"id\":7001,\"time\":1700000000000}");
        GroupUserMeta bob = new GroupUserMeta();
        bob.setUserID("bob@example.com");
        bob.setName("Bob");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), P2PActivity.class);
        // The other user's meta goes in the "param" extra, which the chat screen reads to know who
        // it is talking to.
        intent.putExtra("param", bob);
        Activity activity = GroupTestSupport.start(P2PActivity.class, intent);
        // Lets the screen's startup work finish before typing.
        GroupTestSupport.settle(500);

        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("hi bob");
        StartJobsSupport.tap(activity.findViewById(R.id.btn_send));

        RecordedRequest request = mServer.take("sendText");
        assertNotNull(request);
        // Read into a string once, because reading the recorded body drains its buffer.
        String body = request.getBody().readUtf8();
        // In a form-encoded body '@' becomes %40.
        assertTrue(body, body.contains("other=bob%40example.com"));
        // A space may be form-encoded as '+' or as %20, so either is accepted.
        assertTrue(body, body.contains("content=hi+bob") || body.contains("content=hi%20bob"));
        GroupTestSupport.settle(1000);

        // The key combines the logged-in user and the other user, matching the key the app uses
        // when it stores the sent message.
        String key = P2PChatMsg.generateSessionKey(GroupTestSupport.USER, "bob@example.com");
        P2PChatMsg stored = app.getDataSource().getP2PChatMsgById(key, 7001L);
        assertNotNull(stored);
        assertEquals("hi bob", stored.getMsg());
    }
}
