/*
 * Renames a group task list by posting the new title with the rename action on list/<id>. The
 * reply is parsed into a GtasklistMeta without saving it locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGtasklistTask extends GroupTasksApiRequestTask<GtasklistMeta> {
    public static UpdateGtasklistTask newRenameGtasklistTask(long groupId, long gtasklistId, String newName) {
        // For example, a rename posts title=newName to list/<gtasklistId> with the rename action.
        return new UpdateGtasklistTask(groupId, gtasklistId, "rename", "title", newName);
    }

    /**
     * Accepts a full name-value array, while the five-argument form below wraps one pair, which is
     * what rename uses.
     */
    private UpdateGtasklistTask(long groupId, long gtasklistId, String action, Object[] params) {
        super(groupId,
                "list/" + gtasklistId,
                action,
                params);
    }

    private UpdateGtasklistTask(long groupId, long gtasklistId, String action, String singleName, Object singleValue) {
        super(groupId,
                "list/" + gtasklistId,
                action,
                new Object[]{singleName, singleValue});
    }

    @Override
    protected GtasklistMeta handleResponse(String response) throws Exception {
        GtasklistMeta gtasklistMeta = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            gtasklistMeta = GtasklistMeta.fromJsonObject(jsonObject);
        } catch (JSONException e) {
            // The result stays null if the reply is not valid JSON.
            e.printStackTrace();
        }
        return gtasklistMeta;
    }
}
