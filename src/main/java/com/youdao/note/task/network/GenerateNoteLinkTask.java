/*
 * Requests a share link key for a note path and returns that key string.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class GenerateNoteLinkTask extends FormPostHttpRequest<String> {

    private final static String GEN_URL_PATH_FORMAT = "personal/weibo/share?p=%s&method=syncgen";

    public GenerateNoteLinkTask(String path, boolean isMyDoc) {
        // For entries that are not the caller's own, myShare=true is appended to the query; the
        // path is inserted by String.format exactly as given.
        super(NetworkUtils.getYNoteAPI(String.format(GEN_URL_PATH_FORMAT, path) + (isMyDoc ? "" : "&myShare=true"), null, null));
    }

    @Override
    protected String handleResponse(String response) throws Exception {
        L.d(this, "generate note link task" + response);
        JSONObject object = new JSONObject(response);
        String url = null;
        // A false success flag yields null, and a missing success field makes getBoolean throw
        // JSONException.
        if (object.getBoolean("success")) {
            url = object.getString("key");
        }
        return url;
    }
}
