/*
 * Starts a group file upload by announcing its size in a File-Size header, and returns the upload
 * location from the reply's Location header instead of the body.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;
import okhttp3.Response;

public class GetGroupFileLocationTask extends FormPostHttpRequest<String> {

    private long mLength = 0;

    public GetGroupFileLocationTask(long groupId, long length) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file", groupId), "startUpload", null));
        this.mLength = length;
    }

    @Override
    protected String handleResponse(Response response) throws Exception {
        // OkHttp returns null here when the reply carries no Location header.
        return response.header("Location");
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        requestBuilder.header("File-Size", String.valueOf(mLength));
    }
}
