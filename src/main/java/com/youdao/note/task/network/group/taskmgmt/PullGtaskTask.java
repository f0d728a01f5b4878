/*
 * Fetches one group task with the getTask action and parses the reply with
 * fromJsonObjectWithAttachment. The result is not saved locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtaskMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class PullGtaskTask extends GroupTasksApiRequestTask<GtaskMeta> {
    public static PullGtaskTask newPullGtaskTask(long groupId, long gtaskId) {
        return new PullGtaskTask(groupId, gtaskId);
    }

    /**
     * The long id from the factory is autoboxed here, and it prints the same in the path.
     */
    private PullGtaskTask(long groupId, Long gtaskId) {
        super(groupId, "task/" + gtaskId,
                "getTask",
                null);
    }

    @Override
    protected GtaskMeta handleResponse(String json) throws Exception {
        GtaskMeta gtaskMeta = null;
        try {
            JSONObject object = new JSONObject(json);
            gtaskMeta = GtaskMeta.fromJsonObjectWithAttachment(object);
        } catch (JSONException e) {
            // If parsing fails, the variable is still null, so null is returned.
            e.printStackTrace();
        }
        return gtaskMeta;
    }
}
