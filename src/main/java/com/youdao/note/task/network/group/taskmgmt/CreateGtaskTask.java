/*
 * Creates a task in a group task list by form-posting its fields to the group's task resource. The
 * task the server returns is then parsed and saved to the local data source.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGtaskTask extends GroupTasksApiRequestTask<GtaskMeta> {
    public CreateGtaskTask(GtaskMeta.GtaskBuilder builder) {
        // The array alternates names and values, and the action is null for a create.
        super(builder.getGroupId(), "task",
                null,
                new Object[]{"listId", builder.getGtasklistId(),
                        "title", builder.getTitle(),
                        "priority", builder.getPriority(),
                        "executor", builder.getExecutor(),
                        "expfinishTime", builder.getExpFinishTime()});
    }

    @Override
    protected GtaskMeta handleResponse(String response) throws Exception {
        GtaskMeta gtaskMeta = null;
        try {
            JSONObject responseJson = new JSONObject(response);
            gtaskMeta = GtaskMeta.fromJsonObject(responseJson);
            YNoteApplication.getInstance().getDataSource().insertOrUpdateGtaskMeta(gtaskMeta);

        } catch (JSONException e) {
            // Malformed JSON yields null instead of an exception, and nothing is stored. Other
            // exceptions, such as those from the data source, still propagate.
            e.printStackTrace();
            gtaskMeta = null;
        }
        return gtaskMeta;
    }
}
