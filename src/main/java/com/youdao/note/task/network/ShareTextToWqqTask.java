/*
 * Posts a text message to the QQ microblog "add" API as a form request. The constructor stores the
 * token, open ID and text, and getExtraParams turns them into form fields. It also adds the app
 * key, OAuth version "2.a", scope "all", JSON reply format and the device's local IP. The reply is
 * successful only when its "msg" is "ok".
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.social.WqqSsoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShareTextToWqqTask extends FormPostHttpRequest<Boolean> {
    
    private static final String REQUEST_URL = "https://open.t.qq.com/api/t/add";
    
    private String mAccessToken;
    private String mOpenId;
    private String mText;
    
    public ShareTextToWqqTask(String accessToken, String openId, String text) {
        super(REQUEST_URL, false);
        mAccessToken = accessToken;
        mOpenId = openId;
        mText = text;
    }
    
    @Override
    protected List<NameValuePair> getExtraParams() {
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("oauth_consumer_key", WqqSsoUtils.APP_KEY));
        formParams.add(new BasicNameValuePair("access_token", mAccessToken));
        formParams.add(new BasicNameValuePair("openid", mOpenId));
        formParams.add(new BasicNameValuePair("oauth_version", "2.a"));
        formParams.add(new BasicNameValuePair("scope", "all"));
        formParams.add(new BasicNameValuePair("format", "json"));
        formParams.add(new BasicNameValuePair("content", mText));
        // The client IP is looked up each time getExtraParams runs, not at construction.
        formParams.add(new BasicNameValuePair("clientip", NetworkUtils.getLocalIpAddress()));
        return formParams;
    }

    @Override
    public Boolean handleResponse(String noteContent) throws JSONException {
        try {
            // A missing "msg", any value other than "ok", or unparseable JSON all produce false.
            // Exceptions are caught, not rethrown.
            String msg = new JSONObject(noteContent).getString("msg");
            if("ok".equals(msg)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

}
