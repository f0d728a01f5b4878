/*
 * Creates a task list in a group by posting its title and description. The server's reply is
 * parsed into a list record and saved locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGtasklistTask extends GroupTasksApiRequestTask<GtasklistMeta> {
    public CreateGtasklistTask(long groupId, String title, String desc) {
        super(groupId, "list",
                null,
                new Object[]{"title", title, "desc", desc});
    }

    @Override
    protected GtasklistMeta handleResponse(String json) throws Exception {
        GtasklistMeta gtasklistMeta = null;
        try {
            JSONObject responseJson = new JSONObject(json);
            gtasklistMeta = GtasklistMeta.fromJsonObject(responseJson);
            YNoteApplication.getInstance().getDataSource().insertOrUpdateGtasklistMeta(gtasklistMeta);

        } catch (JSONException e) {
            // When the reply is not valid JSON, the method returns null and skips the local save.
            e.printStackTrace();
            gtasklistMeta = null;
        }
        return gtasklistMeta;
    }
}
