/*
 * Requests a short link with a GET and turns the JSON reply into a full URL. On errcode 0 the data
 * field is read as text, parsed again as JSON, and its short_url is appended to a fixed base; any
 * other code yields null.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取短链接
 */
public abstract class GetWqqShortUrlTask extends GetHttpRequest<String> {
    public GetWqqShortUrlTask(String requestUrl) {
        super(requestUrl, false);
    }
    private static final String URL_BASE = "http://url.cn/";
    @Override
    public String handleResponse(String response) throws JSONException {
        L.d(this, "get wqq short url, response = " + response);
        JSONObject object = new JSONObject(response);
        int errcode = object.getInt("errcode");
        if (errcode == 0) {
            // data is read with getString and parsed again, so it must hold JSON object text.
            String dataStr = object.getString("data");
            String urlShort = new JSONObject(dataStr).getString("short_url");
            return URL_BASE + urlShort;
        }
        // Callers must handle null, which signals a nonzero errcode; a missing errcode throws
        // instead.
        return null;
    }

    public static interface GetWqqShortUrlRequestCallback {
        public void onWqqShortUrlFinished(String urlShort);
    }
}
