/*
 * A test pushes member event messages for group 41 through GroupEventMsgOfMember.handleEventMsg
 * and checks the group's stored update time. An event older than the stored time leaves it
 * unchanged; a newer one replaces it. The push helper parses the JSON into a GroupEventMsg and
 * passes the app's data source and task manager.
 */
package com.youdao.note.data.group.eventmsg;

import static org.junit.Assert.assertEquals;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupEventMsg;
import com.youdao.note.datasource.DataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member push (join, role, ...) stamps the group's update time, which orders the group list. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberEventTest {

    private static void push(String json) throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        GroupEventMsgOfMember.handleEventMsg(GroupEventMsg.fromJsonObject(new JSONObject(json)),
                app.getDataSource(), app.getTaskManager());
    }

    @Test
    public void lateMemberEventDoesNotMoveTheGroupBack() throws Exception {
        GroupTestSupport.login();
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Group group = GroupTestSupport.group(41L, "Design team");
        // The stored update time, 5000, is the baseline for both pushes.
        group.setUpdateTime(5000L);
        ds.insertOrUpdateGroup(group);
        String user = "{\"userId\":\"bob@example.com\",\"name\":\"Bob\"}";

        // A role event at time 1000 is older than 5000, so the stored time stays 5000.
        push("{\"groupId\":41,\"type\":1,\"time\":1000,\"action\":5,\"value\":\"ROLE_GROUP_READER\",\"user\":" + user + "}");
        assertEquals(5000L, ds.getGroupById(41L).getUpdateTime());

        // A join-type event at time 9000 is newer, so 9000 replaces 5000.
        push("{\"groupId\":41,\"type\":1,\"time\":9000,\"action\":0,\"user\":" + user + "}");
        assertEquals(9000L, ds.getGroupById(41L).getUpdateTime());
    }
}
