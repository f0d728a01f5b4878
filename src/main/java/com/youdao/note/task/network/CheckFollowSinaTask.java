/*
 * Asks a public social API whether the given account follows a fixed target account. It sends a
 * GET built from the app key, the token and both ids, and returns the "following" flag of the
 * "source" object.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.social.SinaSsoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckFollowSinaTask extends GetHttpRequest<Boolean> {

    private static final String REQUEST_URL = "https://api.weibo.com/2/friendships/show.json?source=%s&access_token=%s&source_id=%s&target_id=%s";

    private static final String TARGET_ID = "2154137571";

    public CheckFollowSinaTask(String token, String sinaId) {
        // The token and sinaId go into the query without encoding, in the order source,
        // access_token, source_id, target_id.
        super(String.format(REQUEST_URL, SinaSsoUtils.APP_KEY, token, sinaId, TARGET_ID), false);
    }

    @Override
    public Boolean handleResponse(String response) throws JSONException {
        Boolean followed = false;
        // A parse error, a missing or non-object "source", or a missing "following" is swallowed
        // and read as not followed.
        try {
            JSONObject result = new JSONObject(response);
            JSONObject sourceObject = (JSONObject) result.get("source");
            followed = sourceObject.getBoolean("following");
        } catch (Exception e) {
        }
        return followed;
    }

}
