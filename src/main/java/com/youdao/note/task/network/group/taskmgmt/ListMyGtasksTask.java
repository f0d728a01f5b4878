/*
 * Fetches tasks with a GET to tasks/self rather than to a group path, so no group id is needed.
 * The JSON array reply is parsed into GtaskMeta objects in order and is not saved locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListMyGtasksTask extends GetHttpRequest<List<GtaskMeta>> {
    public ListMyGtasksTask() {
        // Only the path is passed; there is no action and there are no params.
        super(NetworkUtils.getYNoteAPI("tasks/self",null,null));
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
            // Malformed JSON, whether in the array or in any element, returns null, while an empty
            // array returns an empty list.
            e.printStackTrace();
            gtaskMetaList = null;
        }
        return gtaskMetaList;
    }
}
