/*
 * Issues a GET, digs the short URL out of the JSON reply and returns it; the class is abstract, so
 * a subclass must supply the rest.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.GetHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取短链接
 */
public abstract class GetSinaShortUrlTask extends GetHttpRequest<String> {
    public GetSinaShortUrlTask(String requestUrl) {
        super(requestUrl, false);
    }

    @Override
    public String handleResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        String str = object.getString("urls");
        System.out.println("str = " + str);
        // The urls value is read as a string and its first and last characters are stripped, so
        // one-element array text like [{...}] becomes bare object text for the parse below.
        str = str.substring(1, str.length() - 1);
        System.out.println("str = " + str);
        object = new JSONObject(str);
        String urlShort = object.getString("url_short");
        int type = object.getInt("type");
        boolean result = object.getBoolean("result");
        return urlShort;
    }

    /**
     * Lets a caller receive the resulting short URL.
     */
    public static interface GetSinaShortUrlRequestCallback {
        public void onGetSinaShortUrlFinished(String urlShort);
    }
}
