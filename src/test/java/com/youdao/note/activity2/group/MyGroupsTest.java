/*
 * One Robolectric test stores a group and opens the group list screen. It checks that the group is
 * the only row after any header views, and that clicking that row starts the group chat screen
 * with the same group in its "param" extra.
 */
package com.youdao.note.activity2.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The group list job: stored groups are listed and a tap opens the group's chat. */
@RunWith(RobolectricTestRunner.class)
public class MyGroupsTest {

    @Test
    public void storedGroupIsListedAndTapOpensItsChat() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        app.getDataSource().insertOrUpdateGroup(GroupTestSupport.group(41L, "Design team"));

        MyGroupsActivity activity = GroupTestSupport.start(MyGroupsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyGroupsActivity.class));
        // Gives the screen a second of looper time to load the stored groups into the list.
        GroupTestSupport.settle(1000);

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Header views take adapter positions ahead of the groups. With no headers the group sits
        // at 0 and the count is 1.
        int headers = list.getHeaderViewsCount();
        assertEquals(headers + 1, list.getAdapter().getCount());
        Group shown = (Group) list.getAdapter().getItem(headers);
        assertEquals("Design team", shown.getGroupName());

        // No row view is passed. Position and id are both the group's position after the headers.
        list.performItemClick(null, headers, headers);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GroupActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(41L, ((Group) started.getSerializableExtra("param")).getGroupID());
    }
}
