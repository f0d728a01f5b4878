/*
 * Stores a task list and a task that share id 5 in group 1, with the task belonging to list 9.
 * Deleting list (1, 5) must remove the list and leave the task, so the delete may only touch task
 * list rows.
 */
package com.youdao.note.datasource;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A group's task list was removed on the server: the local list goes, and a task of another list
 * that happens to have the same id stays.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteTaskListTest {

    /**
     * Builds one JSON record that both GtasklistMeta.fromJsonObject and GtaskMeta.fromJsonObject
     * read, with groupId fixed at 1. Only the id and title vary, so a list and a task can be given
     * the same id.
     */
    private static JSONObject entry(long id, String title) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("groupId", 1);
        json.put("title", title);
        json.put("createTime", 1);
        json.put("modifyTime", 1);
        json.put("lastUpdateTime", 1);
        json.put("lastUpdater", "u1");
        json.put("version", 1);
        json.put("status", 0);
        json.put("tags", "");
        json.put("priority", 0);
        json.put("creator", "u1");
        json.put("modifier", "u1");
        json.put("commentsNum", 0);
        json.put("taskNum", 0);
        return json;
    }

    @Test
    public void removedListGoesAndOtherTasksStay() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        ds.insertOrUpdateGtasklistMeta(GtasklistMeta.fromJsonObject(entry(5, "list five")));
        // tasklistId 9 ties the task to another list, so only the shared id 5 links it to the list
        // that is deleted.
        JSONObject task = entry(5, "task five").put("tasklistId", 9);
        ds.insertOrUpdateGtaskMeta(GtaskMeta.fromJsonObject(task));
        assertNotNull(ds.getGtasklistMeta(1, 5));

        ds.deleteGtasklistMeta(1, 5);

        assertNull(ds.getGtasklistMeta(1, 5));
        // The task with id 5 in group 1 must survive.
        assertNotNull(ds.getGtaskMetaById(1, 5));
    }
}
