/*
 * Posts a notification cancel request, sending the caller's JSON text as the content field, and
 * returns true.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class CancelPushTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_CONTENT = "content";

    public CancelPushTask(String cancelReqJsonStr) {
        super(NetworkUtils.getYNoteAPI("notification", "cancel", null),
                new Object[] {NAME_CONTENT, cancelReqJsonStr}
        );
    }

    @Override
    protected Boolean handleResponse(String json) throws JSONException {
        // The reply text is ignored; true is returned whatever the body holds.
        return true;
    }
}
