/*
 * Checks that GroupPreloadService, run through onHandleIntent after login, makes the stored groups
 * match the server's group list. A group found only on the server is added. A group found on both
 * keeps its local unread count. A group stored only locally is removed.
 */
package com.youdao.note.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.FakeNoteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Preloading the user's groups after login: the server's list replaces the local one, local unread counts stay. */
@RunWith(RobolectricTestRunner.class)
public class GroupPreloadServiceTest {
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        FakeNoteServer.logIn("group-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Only the id and name vary, so the same JSON text serves both the local inserts through
     * Group.fromJsonObject and the server's list reply.
     */
    private static String group(long id, String name) {
        return "{\"groupId\":" + id + ",\"ownerId\":\"o@example.com\",\"groupName\":\"" + name + "\",\"description\":\"\","
                + "\"acl\":0,\"createTime\":1500000000000,\"modifyTime\":1500000000000,\"memberCount\":2}";
    }

    @Test
    public void serverGroupListReplacesTheLocalOne() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Group kept = Group.fromJsonObject(new JSONObject(group(7, "kept")));
        // The unread count exists only locally, since the JSON built by group has no such field.
        // Reading 3 afterwards shows the count survived the replacement.
        kept.setUnReadMsg(3);
        ds.insertOrUpdateGroup(kept);
        ds.insertOrUpdateGroup(Group.fromJsonObject(new JSONObject(group(9, "left"))));
        // The list holds groups 5 and 7 but not 9, giving one group that is added, one that is
        // kept and one that is dropped.
        mServer.reply("group?method=list", "[" + group(5, "new") + "," + group(7, "kept") + "]");

        Robolectric.buildService(GroupPreloadService.class).create().get()
                .onHandleIntent(new Intent(YNoteApplication.getInstance(), GroupPreloadService.class));

        assertNotNull(ds.getGroupById(5));
        assertEquals(3, ds.getGroupById(7).getUnReadMsg());
        assertNull(ds.getGroupById(9));
    }
}
