/*
 * Fetches another user's profile by user id and turns the JSON reply into a GroupUserMeta.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOtherUserInfoTask extends FormPostHttpRequest<GroupUserMeta> {

    public CheckOtherUserInfoTask(String userId) {
        // Form fields go as name/value pairs in one array, so "userId" is followed by its value as
        // the only field.
        super(NetworkUtils.getYNoteAPI("self/other", "get", null), new String[]{"userId", userId});
    }

    @Override
    protected GroupUserMeta handleResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return GroupUserMeta.fromJsonObject(jsonObject);
    }
}
