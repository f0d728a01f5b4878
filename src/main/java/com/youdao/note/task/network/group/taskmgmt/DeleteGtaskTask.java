/*
 * Deletes a group task with the delete action on task/<id>. The task record the server returns is
 * parsed and written through the local data source.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGtaskTask extends GroupTasksApiRequestTask<GtaskMeta> {
    public DeleteGtaskTask(long groupId, long gtaskId) {
        super(groupId,
                "task/" + gtaskId,
                "delete",
                null);
    }

    @Override
    protected GtaskMeta handleResponse(String response) throws Exception {
        GtaskMeta gtaskMeta = null;
        try {
            JSONObject responseJson = new JSONObject(response);
            gtaskMeta = GtaskMeta.fromJsonObject(responseJson);
            // The returned record is stored with insert-or-update, so the server's copy replaces
            // the local one.
            YNoteApplication.getInstance().getDataSource().insertOrUpdateGtaskMeta(gtaskMeta);

        } catch (JSONException e) {
            // Invalid JSON gives null and no local write.
            e.printStackTrace();
            gtaskMeta = null;
        }
        return gtaskMeta;
    }
}
