package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 获取已经上传到群组中的文件的范围
 */
public class GetUploadedGroupFileRangeTask extends FormPostHttpRequest<String> {
    private static final String NAME_TRANSMIT_ID = "transmitId";

    public GetUploadedGroupFileRangeTask(long groupID, String transmitID) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file", groupID), "upload", null),
                new Object[] {
                    NAME_TRANSMIT_ID, transmitID
        });
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        super.appendRequestHeader(requestBuilder);
        // header() replaces any Content-Range the parent set instead of adding a second one.
        requestBuilder.header("Content-Range", "bytes */*");
    }

    @Override
    protected String handleResponse(Response response) throws Exception {
        // The raw header text is returned unparsed; the caller must read the range from it.
        return response.header("Range");
    }

}
