/*
 * Performs a GET to a caller-built URL, logs that URL, and returns the body unparsed for
 * subclasses to handle.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.L;

public abstract  class GetWXTokenTask extends GetHttpRequest<String> {
    public GetWXTokenTask(String requestUrl) {
        super(requestUrl, false);
        L.d(this, "weixin requestUrl : " + requestUrl);
    }

    @Override
    protected String handleResponse(String response) throws Exception {
        return response;
    }
}
