/*
 * Fetches one group by ID, with the ID formatted into the URL path, and parses the JSON reply into
 * a Group; a malformed reply surfaces as JSONException from handleResponse.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupTask extends FormPostHttpRequest<Group> {

    public GetGroupTask(long groupId) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s", groupId), "get", null));
    }

    @Override
    protected Group handleResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Group group = Group.fromJsonObject(jsonObject);
        return group;
    }
}
