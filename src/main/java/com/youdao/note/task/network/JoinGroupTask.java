/*
 * Sends a request to join a group, with the applicant's message as the "message" form field. It
 * returns the reply text unparsed, leaving its meaning to the caller.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class JoinGroupTask extends FormPostHttpRequest<String> {

    private static final String REQ_MSG = "message";

    public JoinGroupTask(long groupId, String requestMsg) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/applicant", groupId), "request", null),
                new Object[]{REQ_MSG, requestMsg});
    }

    @Override
    protected String handleResponse(String str) throws JSONException {
        return str;
    }
}
