/*
 * Queries the progress of a group import task by posting its task id, and returns the raw JSON
 * reply for the caller to read.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckImportNoteProgressTask extends FormPostHttpRequest<JSONObject> {


	public CheckImportNoteProgressTask(long groupId, String taskId) {
		// The group id goes into the path, so 7 gives "group/7/query" with method "multi".
		super(NetworkUtils.getYNoteAPI(String.format("group/%s/query", groupId), "multi", null), new Object[] {"taskId",
                taskId});
	}

	@Override
	protected JSONObject handleResponse(String json) throws JSONException {
		return new JSONObject(json);
	}

}
