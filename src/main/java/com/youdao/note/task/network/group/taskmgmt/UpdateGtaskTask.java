/*
 * Changes a group task through one of several actions on task/<id>: finish or cancelFinish,
 * updateTime with a new expected finish time, or updateTask with title, executor, priority and
 * expected finish time. Each static factory picks the action and params, and the reply is parsed
 * into a GtaskMeta without a local save.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtaskMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGtaskTask extends GroupTasksApiRequestTask<GtaskMeta> {
    public static UpdateGtaskTask newUpdateFinishStatusTask(long groupId, long gtaskId, boolean finish) {
        // Five arguments select the single-pair constructor, so the params array becomes {null,
        // null} rather than null.
        return new UpdateGtaskTask(groupId, gtaskId, finish ? "finish" : "cancelFinish", null, null);
    }

    public static UpdateGtaskTask newUpdateTime(long groupId, long gtaskId, long expTime) {
        // Sends only expfinishTime, for example expfinishTime=expTime with the updateTime action.
        return new UpdateGtaskTask(groupId, gtaskId, "updateTime", "expfinishTime", expTime);
    }

    public static UpdateGtaskTask newUpdateGtask(GtaskMeta gtaskMeta) {
        return new UpdateGtaskTask(gtaskMeta.getGroupId(), gtaskMeta.getId(), "updateTask",
                new Object[]{
                        "title", gtaskMeta.getTitle(),
                        "executor", gtaskMeta.getExecutor(),
                        "priority", gtaskMeta.getPriority(),
                        "expfinishTime", gtaskMeta.getExpectFinishTime()
                });
    }

    /**
     * Takes a ready name-value array, while the constructor below wraps a single pair.
     */
    private UpdateGtaskTask(long groupId, long gtaskId, String action, Object[] params) {
        super(groupId,
                "task/" + gtaskId,
                action,
                params);
    }

    private UpdateGtaskTask(long groupId, long gtaskId, String action, String singleName, Object singleValue) {
        super(groupId,
                "task/" + gtaskId,
                action,
                new Object[]{singleName, singleValue});
    }

    @Override
    protected GtaskMeta handleResponse(String response) throws Exception {
        GtaskMeta gtaskMeta = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            gtaskMeta = GtaskMeta.fromJsonObject(jsonObject);
        } catch (JSONException e) {
            // Returns null if the reply is not valid JSON.
            e.printStackTrace();
        }
        return gtaskMeta;
    }
}
