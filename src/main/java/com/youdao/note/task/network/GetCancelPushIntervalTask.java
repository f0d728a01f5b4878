/*
 * Fetches the notification cancel interval from the server.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCancelPushIntervalTask extends FormPostHttpRequest<Long> {

    private static final String NAME_INTERVAL = "interval";

    public GetCancelPushIntervalTask() {
        super(NetworkUtils.getYNoteAPI("notification", "cancelInterval", null));
    }

    @Override
    protected Long handleResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // optLong returns 0 when the field is missing or cannot be read as a number, so a 0 result
        // cannot tell an absent interval from a real zero.
        return jsonObject.optLong(NAME_INTERVAL);
    }
}
