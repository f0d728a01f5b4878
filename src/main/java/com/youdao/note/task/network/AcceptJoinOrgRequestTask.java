/*
 * Posts acceptance of an applicant into an organization and turns the JSON reply into a
 * GroupNotification.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptJoinOrgRequestTask extends FormPostHttpRequest<GroupNotification> {

	public AcceptJoinOrgRequestTask(long orgId, String applicantId) {
		// The path starts with "org/" and the action is "accept". Only the URL goes to the
		// superclass, with no form-field array.
		super(NetworkUtils.getYNoteAPI(String.format("org/%s/applicant/%s", orgId, applicantId),
                "accept", null));
	}

	@Override
	protected GroupNotification handleResponse(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		GroupNotification reply = GroupNotification.fromJsonObject(object);
		return reply;
	}

}
