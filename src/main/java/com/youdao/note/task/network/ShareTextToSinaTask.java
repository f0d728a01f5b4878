/*
 * Posts a plain-text status to the Weibo update API as a form request. The constructor only stores
 * the token and text, and the form fields are supplied later through the getExtraParams override
 * instead of a constructor argument array. A reply carrying an "id" counts as success.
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

public abstract class ShareTextToSinaTask extends FormPostHttpRequest<Boolean> {
    
    private static final String REQUEST_URL = "https://api.weibo.com/2/statuses/update.json";
    
    private static final String UID = "YOUR_WEIBO_UID";
    
    private String mAccessToken;
    private String mText;
    
    public ShareTextToSinaTask(String accessToken, String text) {
        super(REQUEST_URL, false);
        mAccessToken = accessToken;
        mText = text;
    }
    
    @Override
    protected List<NameValuePair> getExtraParams() {
        // Each call builds a new list from the stored fields: app key as "source", access token,
        // uid and the status text.
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("source", SinaSsoUtils.APP_KEY));
        formParams.add(new BasicNameValuePair("access_token", mAccessToken));
        formParams.add(new BasicNameValuePair("uid", UID));
        formParams.add(new BasicNameValuePair("status", mText));
        return formParams;
    }

    @Override
    public Boolean handleResponse(String noteContent) throws JSONException {
        try {
            // Only a string "id" in the reply means success. Malformed JSON or a missing "id" is
            // caught and reported as false, so nothing is thrown.
            String id = new JSONObject(noteContent).getString("id");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
