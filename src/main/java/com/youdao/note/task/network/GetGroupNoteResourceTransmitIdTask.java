/*
 * Starts a group note resource upload by sending its size in a File-Size header, and returns the
 * response body unchanged as the transmit ID.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;

public class GetGroupNoteResourceTransmitIdTask extends FormPostHttpRequest<String> {

    private long mLength = 0;

    public GetGroupNoteResourceTransmitIdTask(long groupId, long length) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/noteresource", groupId), "startUpload", null));
        this.mLength = length;
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        // The base headers are added first; File-Size is then set, and OkHttp's header() replaces
        // any earlier value with that name.
        super.appendRequestHeader(requestBuilder);
        requestBuilder.header("File-Size", String.valueOf(mLength));
    }

    @Override
    protected String handleResponse(String transmitId) throws Exception {
        return transmitId;
    }
}
