/*
 * Asks the push service for a time value, sending no form fields, and returns the reply body as a
 * Long.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class PushTimeCheckTask extends FormPostHttpRequest<Long> {

    public PushTimeCheckTask() {
        super(NetworkUtils.getYNoteAPI("push", "time", null));
    }

    @Override
    protected Long handleResponse(String content) throws JSONException {
        // The body must be a bare decimal number: "12345" gives 12345, while extra text or JSON
        // makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(content);
    }
}
