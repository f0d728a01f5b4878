/*
 * Sends a form POST that accepts one applicant into a group, then parses the JSON reply into a
 * Group.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptJoinGroupRequestTask extends FormPostHttpRequest<Group> {


	public AcceptJoinGroupRequestTask(long groupId, String applicantId) {
		// The path holds both ids. For example, group 42 and applicant "u1" give
		// "group/42/applicant/u1", with method "confirm" and no extra query.
		super(NetworkUtils.getYNoteAPI(String.format("group/%s/applicant/%s", groupId, applicantId),
                "confirm", null));
	}

    @Override
    protected Group handleResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return Group.fromJsonObject(object);
    }
}
