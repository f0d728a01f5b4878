/*
 * Posts an "ignore" for one applicant's request to join a group and parses the reply into a
 * GroupNotification. For example, group 7 and requester "u1" give the path "group/7/applicant/u1".
 * A reply that is not a JSON object makes handleResponse throw JSONException.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IgnoreJoinGroupRequestTask extends FormPostHttpRequest<GroupNotification> {

    public IgnoreJoinGroupRequestTask(long groupId, String requesterId, boolean ignoreAllRequestMsg) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/applicant/%s", groupId, requesterId), "ignore", null));
    }

    @Override
    protected GroupNotification handleResponse(String str) throws JSONException {
        return GroupNotification.fromJsonObject(new JSONObject(str));
    }
}
