/*
 * Fetches group tasks with the getTasks action, either from one task list or from all lists in the
 * group. The JSON array reply is parsed into GtaskMeta objects in order, without a local save.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtaskMeta;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGtasksTask extends GroupTasksApiRequestTask<List<GtaskMeta>> {
    public static ListGtasksTask newListInGtasklistTask(long groupId, long gtasklistId) {
        return new ListGtasksTask(groupId, gtasklistId);
    }

    public static ListGtasksTask newListAllTask(long groupId) {
        // The list id is boxed to Long so that this factory can pass null.
        return new ListGtasksTask(groupId, null);
    }

    /**
     * The constructor is private, so callers must pick one of the two factories.
     */
    private ListGtasksTask(long groupId, Long listId) {
        super(groupId,
                "task",
                "getTasks",
                new Object[]{"listId", listId});

    }

    @Override
    protected List<GtaskMeta> handleResponse(String json) throws Exception {
        List<GtaskMeta> gtaskMetaList = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();
            gtaskMetaList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSONObject note = jsonArray.getJSONObject(i);
                GtaskMeta gtaskMeta = GtaskMeta.fromJsonObject(note);
                gtaskMetaList.add(gtaskMeta);
            }

        } catch (JSONException e) {
            // One bad element makes the whole result null, while an empty array gives an empty
            // list.
            e.printStackTrace();
            gtaskMetaList = null;
        }
        return gtaskMetaList;
    }
}
