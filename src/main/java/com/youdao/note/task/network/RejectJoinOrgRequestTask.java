/*
 * Rejects one applicant's request to join an organization and returns the GroupNotification parsed
 * from the reply.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RejectJoinOrgRequestTask extends FormPostHttpRequest<GroupNotification> {

    private static final String NAME_NEVER = "never";

    public RejectJoinOrgRequestTask(long orgID, String userId, boolean never) {
        // Both ids go into the path, so org 7 and user "u1" give "org/7/applicant/u1". The never
        // flag is sent as form field "never".
        super(NetworkUtils.getYNoteAPI(String.format("org/%s/applicant/%s", orgID, userId), "reject", null), new Object[]{NAME_NEVER, never});
    }

    @Override
    protected GroupNotification handleResponse(String json) throws JSONException {
        return GroupNotification.fromJsonObject(new JSONObject(json));
    }

}
