/*
 * Fetches the current user's info with a form POST and parses the JSON reply into a GroupUserMeta.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckMyInfoTask extends FormPostHttpRequest<GroupUserMeta> {

	private static final String IS_NOT_EXIST_CREATE = "isNotExistCreate";

	public CheckMyInfoTask(boolean isNotExistCreate){
		// The flag is sent unchanged as the isNotExistCreate form field, with path "self" and
		// method "get".
		super(NetworkUtils.getYNoteAPI("self", "get", null),
				new Object[] {IS_NOT_EXIST_CREATE, isNotExistCreate});
	}

	@Override
	protected GroupUserMeta handleResponse(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		return GroupUserMeta.fromJsonObject(object);
	}
}
