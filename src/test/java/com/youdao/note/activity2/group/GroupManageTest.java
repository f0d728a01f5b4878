/*
 * Tests GroupManageActivity and group-member storage against GroupTestSupport.Server, a
 * MockWebServer that answers by request key. open stores group 41 owned by another account, the
 * user's profile and an accepted membership with the given role, then starts the screen with the
 * group as an extra. The tests cover a manager changing who may join (the request body and the
 * stored value), the invitee refresh keeping the user's own accepted row, the add-member entry
 * working with no stored profile, and leaving the group. Leaving must send "quit", delete the
 * local group and start an intent with the refresh action and FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.youdao.note.activity2.group;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The group management screen: leaving the group, and who may join (the group's verification). */
@RunWith(RobolectricTestRunner.class)
public class GroupManageTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server; tearDown
     * stops it, which also clears the host proxy even after a failure.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private GroupManageActivity open(String role) throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Group group = GroupTestSupport.group(41L, "Design team");
        // The owner is an account other than USER, so the screen is tested for a non-owner member
        // with the given role.
        group.setOwnerID("bob@example.com");
        // The verification starts at 1; managerChangesWhoMayJoin expects it to be 2 after the
        // second choice is picked.
        group.setVerification(1);
        ds.insertOrUpdateGroup(group);
        GroupUserMeta user = new GroupUserMeta();
        user.setUserID(GroupTestSupport.USER);
        user.setName("Alice");
        ds.insertOrUpdateGroupUserMeta(user);
        GroupMember me = new GroupMember();
        me.setGroupID(41L);
        me.setUserID(GroupTestSupport.USER);
        me.setRole(role);
        me.setAccepted(true);
        ds.insertOrUpdateGroupMemberMeta(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupManageActivity.class);
        intent.putExtra("group", group);
        GroupManageActivity activity = GroupTestSupport.start(GroupManageActivity.class, intent);
        // 500 ms means ten rounds of a 20 ms sleep plus 50 ms of looper time.
        GroupTestSupport.settle(500);
        return activity;
    }

    @Test
    public void managerChangesWhoMayJoin() throws Exception {
        GroupTestSupport.login();
        // The reply carries "acl":2, the value later expected as the stored verification.
        mServer.start().answer("changeBulk", "{\"groupId\":41,\"ownerId\":\"bob@example.com\","
                + "\"groupName\":\"Design team\",\"description\":\"\",\"acl\":2,\"createTime\":5,"
                + "\"memberCount\":1}");
        GroupManageActivity activity = open("ROLE_GROUP_MANAGER");

        StartJobsSupport.tap(activity.findViewById(R.id.identity_area));
        GroupTestSupport.settle(200);
        android.widget.ListView choices = (android.widget.ListView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.listview);
        // Position 1 is the second entry of the choice dialog's list.
        choices.performItemClick(null, 1, 1);

        okhttp3.mockwebserver.RecordedRequest request = mServer.take("changeBulk");
        assertNotNull(request);
        String body = request.getBody().readUtf8();
        // The body is multipart: the part named "acl" has headers, a blank CRLF line, then the
        // value 2; "(?s)" lets "." match across those line breaks.
        org.junit.Assert.assertTrue(body, body.matches("(?s).*name=\"acl\".*?\r\n\r\n2\r\n.*"));
        // After the request, the response handling needs time to store the new verification.
        GroupTestSupport.settle(1000);
        assertEquals(2, YNoteApplication.getInstance().getDataSource().getGroupById(41L).getVerification());
    }

    /**
     * The settings' first open refreshes the user's own record and the invitees with no member
     * stored yet; the invitees' save replaces the group's not-accepted rows.
     */
    @Test
    public void ownRecordStaysListedAfterTheInviteesAreSaved() throws Exception {
        GroupTestSupport.login();
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Group group = GroupTestSupport.group(41L, "Design team");
        ds.insertOrUpdateGroup(group);
        GroupUserMeta user = new GroupUserMeta();
        user.setUserID(GroupTestSupport.USER);
        ds.insertOrUpdateGroupUserMeta(user);
        mServer.start().answer("get", "{\"userId\":\"" + GroupTestSupport.USER + "\",\"role\":\"ROLE_GROUP_EDITOR\"}")
                .answer("listInvitee", "[]");
        Object lock = new Object();
        com.youdao.note.task.TaskManager tasks = YNoteApplication.getInstance().getTaskManager();

        // Own state is refreshed before the invitees; the "get" reply gives the user an editor
        // role, and the empty "listInvitee" reply then replaces the group's not-accepted rows with
        // none.
        tasks.refreshMyStateInGroup(41L, lock, false);
        GroupTestSupport.settle(500);
        tasks.refreshInvitedGroupMember(group, lock, false);
        GroupTestSupport.settle(500);

        java.util.List<com.youdao.note.data.group.GroupMemberViewData> listed = ds.getGroupMemberViewDataById(41L);
        // Only the user's own accepted row may remain, since the empty invitee list adds nothing.
        assertEquals(1, listed.size());
        assertEquals(GroupTestSupport.USER, listed.get(0).member.getUserID());
        org.junit.Assert.assertTrue(listed.get(0).member.isAccepted());
    }

    /** The user's own profile is not stored yet: the members grid still offers adding a member. */
    @Test
    public void memberAddedBeforeTheOwnProfileIsStored() throws Exception {
        GroupTestSupport.login();
        mServer.start();
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Group group = GroupTestSupport.group(41L, "Design team");
        ds.insertOrUpdateGroup(group);
        // Unlike open, no GroupUserMeta is stored, so the user's profile is missing when the
        // screen starts.
        GroupMember me = new GroupMember();
        me.setGroupID(41L);
        me.setUserID(GroupTestSupport.USER);
        me.setRole("ROLE_GROUP_EDITOR");
        me.setAccepted(true);
        ds.insertOrUpdateGroupMemberMeta(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupManageActivity.class);
        intent.putExtra("group", group);
        GroupManageActivity activity = GroupTestSupport.start(GroupManageActivity.class, intent);
        GroupTestSupport.settle(500);

        StartJobsSupport.tap(activity.findViewById(R.id.add_member));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AddMemberActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void memberLeavesTheGroup() throws Exception {
        GroupTestSupport.login();
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // "quit" is answered with an empty body.
        mServer.start().answer("quit", "");
        GroupManageActivity activity = open("ROLE_GROUP_EDITOR");

        StartJobsSupport.tap(activity.findViewById(R.id.exit_group_btn));
        GroupTestSupport.settle(200);
        // OK on the confirmation dialog sends the quit request.
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));

        assertNotNull(mServer.take("quit"));
        GroupTestSupport.settle(1000);
        assertNull(ds.getGroupById(41L));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Several intents may have been started; the loop skips them until one has the refresh
        // action, and if none does it ends at null and assertNotNull fails.
        while (next != null && !"com.youdao.note.action.REFRESH_GROUP_FROM_LOCAL".equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        // The mask checks that CLEAR_TOP is set, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
