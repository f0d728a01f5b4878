/*
 * Moves a task to another list by posting the target listId with the moveTask action on task/<id>.
 * The updated task the server returns is then saved locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveGtaskTask extends GroupTasksApiRequestTask<GtaskMeta> {
    public MoveGtaskTask(long groupId, long gtaskId, long gtasklistId) {
        super(groupId, "task/" + gtaskId,
                "moveTask",
                new Object[]{"listId", gtasklistId});
    }

    @Override
    protected GtaskMeta handleResponse(String response) throws Exception {
        GtaskMeta gtaskMeta = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            gtaskMeta = GtaskMeta.fromJsonObject(jsonObject);
            YNoteApplication.getInstance().getDataSource().insertOrUpdateGtaskMeta(gtaskMeta);
        } catch (JSONException e) {
            // On malformed JSON, nothing is saved and null is returned.
            e.printStackTrace();
            gtaskMeta = null;
        }
        return gtaskMeta;
    }
}
