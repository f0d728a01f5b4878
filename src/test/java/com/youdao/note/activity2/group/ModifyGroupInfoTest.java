/*
 * Robolectric tests drive the group rename screen against a local mock server. Each test logs in,
 * stores group 41, queues a reply under "changeBulk", passes the group in the launch intent, edits
 * the name field and clicks the save menu item. The test then checks the recorded request and the
 * stored group. The second test shows that after the server returns 500, a second save with the
 * same name still sends a request.
 */
package com.youdao.note.activity2.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.RecordedRequest;

/** The rename-group job of the group's management: the new name goes to the server and is kept. */
@RunWith(RobolectricTestRunner.class)
public class ModifyGroupInfoTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and its
     * own queued answers.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failing ones, so the server started inside the test is
        // always stopped.
        mServer.stop();
    }

    @Test
    public void renamedGroupIsSentAndStored() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        Group group = GroupTestSupport.group(41L, "Design team");
        app.getDataSource().insertOrUpdateGroup(group);
        // The reply is queued before the screen starts, so it is ready when save fires. It echoes
        // group 41 under the new name.
        mServer.start().answer("changeBulk", "{\"groupId\":41,\"ownerId\":\"" + GroupTestSupport.USER
                + "\",\"groupName\":\"Brand team\",\"description\":\"\",\"acl\":1,\"createTime\":5,"
                + "\"memberCount\":1}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyGroupInfoActivity.class);
        intent.setAction("com.youdao.note.action.MODIFY_GROUP_NAME");
        intent.putExtra("group", group);
        ModifyGroupInfoActivity activity = GroupTestSupport.start(ModifyGroupInfoActivity.class, intent);

        EditText edit = (EditText) activity.findViewById(R.id.edt);
        // The field is prefilled from the group passed in the intent.
        assertEquals("Design team", edit.getText().toString());
        edit.setText("Brand team");
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        // Reads the request recorded under the "changeBulk" key. The next line treats null as no
        // request having been sent.
        RecordedRequest request = mServer.take("changeBulk");
        assertNotNull(request);
        // The group id goes into the path, so group 41 gives a path ending in /group/41.
        assertTrue(GroupTestSupport.Server.url(request).encodedPath().endsWith("/group/41"));
        assertTrue(request.getBody().readUtf8().contains("Brand team"));
        // Polls at most 20 times with 100 ms of looper time each, about 2 s in all. The screen
        // finishes only after the reply has been handled, not within the click.
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
            GroupTestSupport.settle(100);
        }
        assertTrue(activity.isFinishing());
        // The stored row now carries the name sent to the server.
        assertEquals("Brand team", app.getDataSource().getGroupById(41L).getGroupName());
    }

    @Test
    public void renameIsSentAgainAfterTheServerFailed() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        Group group = GroupTestSupport.group(41L, "Design team");
        app.getDataSource().insertOrUpdateGroup(group);
        // The reply is put into the answers map directly because it needs a 500 status rather than
        // a body.
        mServer.start().answers.put("changeBulk", new okhttp3.mockwebserver.MockResponse().setResponseCode(500));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyGroupInfoActivity.class);
        intent.setAction("com.youdao.note.action.MODIFY_GROUP_NAME");
        intent.putExtra("group", group);
        ModifyGroupInfoActivity activity = GroupTestSupport.start(ModifyGroupInfoActivity.class, intent);
        ((EditText) activity.findViewById(R.id.edt)).setText("Brand team");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertNotNull(mServer.take("changeBulk"));
        // Lets the failed reply be handled before the user saves again.
        GroupTestSupport.settle(500);

        // the user taps save again with the same new name
        mServer.answer("changeBulk", "{\"groupId\":41,\"ownerId\":\"" + GroupTestSupport.USER
                + "\",\"groupName\":\"Brand team\",\"description\":\"\",\"acl\":1,\"createTime\":5,"
                + "\"memberCount\":1}");
        // The same name must still produce a new request after the failure.
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        // The first request was already taken above, so this is the one from the second click.
        RecordedRequest request = mServer.take("changeBulk");
        assertNotNull(request);
        assertTrue(request.getBody().readUtf8().contains("Brand team"));
    }
}
