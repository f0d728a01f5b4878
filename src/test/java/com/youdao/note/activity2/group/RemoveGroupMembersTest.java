/*
 * Robolectric test of removing a member from a group. It stores group 41 with two accepted
 * members, the logged-in user as founder and a second user as editor. It opens the remove screen
 * in selectable mode, selects the editor's row, taps the action bar button whose text counts one
 * picked member, and confirms the dialog. It then checks the "del" request body, that the
 * membership row is gone, and that the member count went from 2 to 1.
 */
package com.youdao.note.activity2.group;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.RecordedRequest;

/** The group owner picks a member on the remove-members screen and confirms; the member is removed. */
@RunWith(RobolectricTestRunner.class)
public class RemoveGroupMembersTest {

    /**
     * JUnit makes a new instance for each test, so each test uses its own server.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Stores a user meta and an accepted membership in group 41 with the given role. The display
     * name is the part of the id before '@', so the id must contain '@': otherwise indexOf returns
     * -1 and substring throws.
     */
    private static void member(DataSource ds, String id, String role) {
        GroupUserMeta user = new GroupUserMeta();
        user.setUserID(id);
        user.setName(id.substring(0, id.indexOf('@')));
        ds.insertOrUpdateGroupUserMeta(user);
        GroupMember member = new GroupMember();
        member.setGroupID(41L);
        member.setUserID(id);
        member.setRole(role);
        member.setAccepted(true);
        ds.insertOrUpdateGroupMemberMeta(member);
    }

    @Test
    public void pickedMemberIsRemoved() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        DataSource ds = app.getDataSource();
        Group group = GroupTestSupport.group(41L, "Design team");
        // 2 matches the two members stored below. The final check expects 1 after the removal.
        group.setMemberCount(2);
        ds.insertOrUpdateGroup(group);
        member(ds, GroupTestSupport.USER, "ROLE_GROUP_FOUNDER");
        member(ds, "bob@example.com", "ROLE_GROUP_EDITOR");
        // An empty body is the whole reply given to the removal request.
        mServer.start().answer("del", "");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoveGroupMemberActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("selectable", true);
        RemoveGroupMemberActivity activity = GroupTestSupport.start(RemoveGroupMemberActivity.class, intent);
        // Lets the screen load the members into the list.
        GroupTestSupport.settle(500);

        ListView list = (ListView) activity.findViewById(R.id.user_list);
        // Stays -1 when no row holds that user id.
        int bob = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("bob@example.com".equals(((GroupMemberViewData) list.getAdapter().getItem(i)).user.getUserID())) {
                bob = i;
            }
        }
        // Builds the row views so getChildAt can return the row that is clicked.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(bob), bob, bob);
        // The screen builds its menu without the framework's own onCreateOptionsMenu, so the test
        // takes the remove button that the action bar shows, by its word.
        java.util.ArrayList<android.view.View> remove = new java.util.ArrayList<>();
        // The button's text is the remove_group_member_number string filled with "1", the number
        // of picked members, so the button is found by that exact text.
        activity.getWindow().getDecorView().findViewsWithText(remove,
                activity.getString(R.string.remove_group_member_number, "1"), android.view.View.FIND_VIEWS_WITH_TEXT);
        // Passes null when no view carries that text.
        StartJobsSupport.tap(remove.isEmpty() ? null : remove.get(0));
        GroupTestSupport.settle(200);
        // Confirms the removal in the dialog the button opened.
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));

        RecordedRequest request = mServer.take("del");
        assertNotNull(request);
        // The body is form-encoded, so the '@' in the member id is sent as %40.
        assertTrue(request.getBody().readUtf8().contains("memberId=bob%40example.com"));
        // Gives the reply time to be applied to the local rows before they are checked.
        GroupTestSupport.settle(1000);
        assertNull(ds.getGroupMemberMetaById("bob@example.com", 41L));
        assertEquals(1L, ds.getGroupById(41L).getMemberCount());
    }
}
