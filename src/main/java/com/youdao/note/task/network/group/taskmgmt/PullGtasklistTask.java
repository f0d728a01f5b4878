/*
 * Fetches one group task list with the getList action on list/<id>. The reply is parsed into a
 * GtasklistMeta, and the data source is left untouched.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class PullGtasklistTask extends GroupTasksApiRequestTask<GtasklistMeta> {
    public static PullGtasklistTask newPullGtasklistTask(long groupId, long gtasklistId) {
        return new PullGtasklistTask(groupId, gtasklistId);
    }

    /**
     * The constructor is private, so the static factory is the only way to build this task.
     */
    private PullGtasklistTask(long groupId, Long gtasklistId) {
        super(groupId, "list/" + gtasklistId,
                "getList",
                null);
    }

    @Override
    protected GtasklistMeta handleResponse(String json) throws Exception {
        GtasklistMeta gtasklistMeta = null;
        try {
            JSONObject object = new JSONObject(json);
            gtasklistMeta = GtasklistMeta.fromJsonObject(object);
        } catch (JSONException e) {
            // No reset is needed, because the variable stays null when parsing fails.
            e.printStackTrace();
        }
        return gtasklistMeta;
    }
}
