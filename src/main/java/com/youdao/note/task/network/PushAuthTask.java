/*
 * Requests push authentication for the Android platform and parses the whole JSON object reply
 * into a GroupPushAuthMeta.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupPushAuthMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送认证请求
 */
public class PushAuthTask extends FormPostHttpRequest<GroupPushAuthMeta> {

    public PushAuthTask() {
        // The only form field here is the fixed pushplat value.
        super(NetworkUtils.getYNoteAPI("push", "auth", null), new Object[] {
                "pushplat", "android"
        });
    }

    @Override
    protected GroupPushAuthMeta handleResponse(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject(content);
        // The body must be a JSON object; any other body makes the JSONObject constructor throw
        // JSONException.
        return GroupPushAuthMeta.fromJsonObject(jsonObject);
    }
}
