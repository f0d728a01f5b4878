/*
 * Deletes a group task list with the delete action on list/<id>. The list record in the server's
 * reply is parsed and written through the local data source with insert-or-update.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGtasklistTask extends GroupTasksApiRequestTask<GtasklistMeta> {
    public DeleteGtasklistTask(long groupId, long listId) {
        super(groupId,
                "list/" + listId,
                "delete",
                null);
    }

    @Override
    protected GtasklistMeta handleResponse(String response) throws Exception {
        GtasklistMeta gtasklistMeta = null;
        try {
            JSONObject responseJson = new JSONObject(response);
            gtasklistMeta = GtasklistMeta.fromJsonObject(responseJson);
            // The store is reached through the application singleton, so the application must be
            // initialized first.
            YNoteApplication.getInstance().getDataSource().insertOrUpdateGtasklistMeta(gtasklistMeta);

        } catch (JSONException e) {
            // Invalid JSON returns null and leaves the local data untouched.
            e.printStackTrace();
            gtasklistMeta = null;
        }
        return gtasklistMeta;
    }
}
