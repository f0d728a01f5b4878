/*
 * Fetches a group's task lists with the getLists action and turns the returned JSON array into
 * GtasklistMeta objects in array order. Nothing is stored locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGtasklistTask extends GroupTasksApiRequestTask<List<GtasklistMeta>> {
    public ListGtasklistTask(long groupId, boolean isArchived) {
        // isArchived is posted as a boolean, which selects archived or non-archived lists.
        super(groupId, "list", "getLists", new Object[]{"isArchived", isArchived});
    }

    public ListGtasklistTask(long groupId) {
        // Defaults to lists that are not archived.
        this(groupId, false);
    }

    @Override
    protected List<GtasklistMeta> handleResponse(String json) throws Exception {
        List<GtasklistMeta> gtasklistMetaList = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();
            // The list is presized to the array length, and an empty array gives an empty list,
            // not null.
            gtasklistMetaList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                JSONObject note = jsonArray.getJSONObject(i);
                GtasklistMeta gtasklistMeta = GtasklistMeta.fromJsonObject(note);
                gtasklistMetaList.add(gtasklistMeta);
            }

        } catch (JSONException e) {
            // A parse failure in any element discards the whole list and returns null.
            gtasklistMetaList = null;
            e.printStackTrace();
        }
        return gtasklistMetaList;
    }
}
