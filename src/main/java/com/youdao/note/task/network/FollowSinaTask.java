/*
 * Asks the Weibo friendships API to make the authorized user follow one fixed account. The form
 * fields come from getExtraParams rather than the constructor: the app key, the caller's access
 * token, and the target account's uid and screen name. The class is abstract, so callers use a
 * subclass.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.social.SinaSsoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FollowSinaTask extends FormPostHttpRequest<Boolean> {

    private String mAccessToken;
    private static final String UID = "WEIBO_UID_PLACEHOLDER";
    private static final String SCREEN_NAME = "NoteApp";
    private static final String REQUEST_URL =
            "https://api.weibo.com/2/friendships/create.json";

    public FollowSinaTask(String accessToken) {
        super(REQUEST_URL, false);
        mAccessToken = accessToken;
    }

    @Override
    protected List<NameValuePair> getExtraParams() {
        List<NameValuePair> formParams = new ArrayList<>();
        formParams.add(new BasicNameValuePair("source", SinaSsoUtils.APP_KEY));
        formParams.add(new BasicNameValuePair("access_token", mAccessToken));
        formParams.add(new BasicNameValuePair("uid", UID));
        formParams.add(new BasicNameValuePair("screen_name", SCREEN_NAME));
        return formParams;
    }

    @Override
    public Boolean handleResponse(String response) throws JSONException {
        // if there is an id field, success or there is a error.
        try {
            // Any failure is caught, including unparseable JSON or a missing id, and yields false
            // instead of an exception; the id value itself is discarded.
            JSONObject object = new JSONObject(response);
            object.getString("id");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
