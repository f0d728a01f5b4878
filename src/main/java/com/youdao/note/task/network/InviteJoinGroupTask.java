/*
 * Invites a user to a group, sending userId and message as form fields, and reduces the reply to a
 * success flag.
 */
package com.youdao.note.task.network;

import android.text.TextUtils;

import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteJoinGroupTask extends FormPostHttpRequest<Boolean> {

    private static final String USERID = "userId";
    private static final String REQ_MSG = "message";

    public InviteJoinGroupTask(long groupId, String userId, String reqMsg) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/applicant", groupId), "invite", null),
                new Object[]{USERID, userId, REQ_MSG, reqMsg});
    }

    @Override
    protected Boolean handleResponse(String str) throws JSONException {
        // An empty or null body counts as failure. Otherwise success means the body parses as a
        // JSON object that GroupNotification.fromJsonObject accepts. The parsed notification is
        // discarded, and any exception there yields false instead of propagating.
        if (TextUtils.isEmpty(str)) return false;
        try {
            JSONObject obj = new JSONObject(str);
            GroupNotification.fromJsonObject(obj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
