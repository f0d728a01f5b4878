/*
 * Logs in, sets up a fake server answer for the create call, and fills the group name and
 * description on the create screen. It then taps the OK title inside the options menu item. The
 * request body must carry the typed name, and afterwards group 77 from the answer must be stored
 * and handed back as the finishing activity's RESULT_OK result.
 */
package com.youdao.note.fragment.group;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.CreateOrJoinGroupActivity;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.group.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.RecordedRequest;

/** The create-group job: the user names a group, presses OK; the server creates it, it is stored. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    /**
     * A mock server per test instance, answering by request name.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        // Stopped after each test, so the next test can start a fresh one.
        mServer.stop();
    }

    @Test
    public void createdGroupIsStoredAndHandedBack() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        // Canned answer for "create"; its groupId 77 is the id the stored group and the result are
        // checked against.
        mServer.start().answer("create", "{\"groupId\":77,\"ownerId\":\"" + GroupTestSupport.USER
                + "\",\"groupName\":\"Sales\",\"description\":\"q3\",\"acl\":1,\"createTime\":5,"
                + "\"memberCount\":1}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrJoinGroupActivity.class);
        intent.setAction(CreateOrJoinGroupActivity.ACTION_CREATE_GROUP);
        Activity activity = GroupTestSupport.start(CreateOrJoinGroupActivity.class, intent);

        ((EditText) activity.findViewById(R.id.group_name)).setText("Sales");
        ((EditText) activity.findViewById(R.id.group_desc)).setText("q3");
        // The OK control is the title view inside the action view of the menu_edit item, so it is
        // reached through the options menu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        StartJobsSupport.tap(menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.title));

        // Takes the recorded request, so the assertions read what the screen actually sent.
        RecordedRequest request = mServer.take("create");
        assertNotNull(request);
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("groupName=Sales"));
        // groupLimit=experience is sent though the user never typed it.
        assertTrue(body, body.contains("groupLimit=experience"));
        // Gives the handling of the server's answer time to store the group and finish the screen.
        GroupTestSupport.settle(1000);

        Group stored = app.getDataSource().getGroupById(77L);
        assertNotNull(stored);
        assertEquals("Sales", stored.getGroupName());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the created group as a serializable extra under "group", with
        // the server's id.
        assertEquals(77L, ((Group) shadowOf(activity).getResultIntent().getSerializableExtra("group")).getGroupID());
    }
}
