/*
 * Sends a JSON array to the group/wl pushWLAction endpoint as a JSON request body and treats any
 * response as success. The body is built when getRequestBody is called. A null array cancels the
 * request instead of sending it.
 */
package com.youdao.note.task.watchlist;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;

/**
 * 推送pushWLAction
 *
 */
public class PushWLActionTask extends FormPostHttpRequest<Boolean> {

    private static final String MIME_JSON = "application/json";

    private JSONArray mWLArray;

    public PushWLActionTask(JSONArray wlArray) {
        super(NetworkUtils.getYNoteAPI("group/wl", "pushWLAction", null));
        mWLArray = wlArray;
    }

    @Override
    protected RequestBody getRequestBody() {
        RequestBody body = null;
        if (mWLArray != null) {
           //去掉被当作字符串的嵌套数组两侧的引号
           String wlArrayStr = mWLArray.toString().replaceAll("\"\\[","[").replaceAll("\\]\"","]");
           // The replaceAll calls strip quotes from both sides of nested arrays that were stored
           // as strings, so they are sent as real JSON arrays.
           body = RequestBody.create(MediaType.parse(MIME_JSON), wlArrayStr);
        }
        // A null array leaves body null, so the request is cancelled and null is returned.
        if (body == null) {
            cancel();
        }
        return body;
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        return true;
    }
}
