package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 获取已经上传到群组中的笔记资源的范围
 */
public class GetUploadedGroupNoteResourceRangeTask extends FormPostHttpRequest<String> {
    private static final String NAME_TRANSMIT_ID = "transmitId";

    public GetUploadedGroupNoteResourceRangeTask(long groupID, String transmitID) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/noteresource", groupID), "uploadProgress", null),
                new String[] {
                    NAME_TRANSMIT_ID, transmitID
        });
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        super.appendRequestHeader(requestBuilder);
        // header() overwrites any Content-Range the parent set rather than appending one.
        requestBuilder.header("Content-Range", "bytes */*");
    }

    @Override
    protected String handleResponse(Response response) throws Exception {
        // The header text is returned as is; parsing the range falls to the caller.
        return response.header("Range");
    }

}
