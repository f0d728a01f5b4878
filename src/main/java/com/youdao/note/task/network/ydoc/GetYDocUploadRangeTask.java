package com.youdao.note.task.network.ydoc;

import android.text.TextUtils;

import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;
import okhttp3.Response;

public class GetYDocUploadRangeTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_ENTRY_ID = "entryId";

    /**
     * Stays 0 when the reply has no usable Range header, so 0 is what callers see in that case.
     */
    private long mRange = 0;

    public GetYDocUploadRangeTask(String transmitId, String shareKey, String entryId) {
        super(createRequestObject(transmitId, shareKey, entryId));
    }

    public GetYDocUploadRangeTask(String transmitId) {
        this(transmitId, null, null);
    }

    /**
     * Without a share key, the transmit id is appended to the personal sync upload path and no
     * form fields are sent. With a share key, the collab path embeds both the key and the transmit
     * id, and entryId is sent as a field.
     */
    private static NetRequestObject createRequestObject(String transmitId, String shareKey, String entryId) {
        NetRequestObject requestObj = new NetRequestObject();
        requestObj.requestArgs = null;
        if (TextUtils.isEmpty(shareKey)) {
            requestObj.url = NetworkUtils.getYNoteAPI(String.format("personal/sync/upload/%s", transmitId),
                    null, null);
        } else {
            requestObj.url = NetworkUtils.getYNoteAPI(String.format("personal/collab/upload/%s/%s", shareKey, transmitId),
                    null, null);
            requestObj.requestArgs = new Object[] {NAME_ENTRY_ID, entryId};
        }
        return requestObj;
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        super.appendRequestHeader(requestBuilder);
        requestBuilder.header("Content-Range", "bytes */*");
    }

    @Override
    protected Boolean handleResponse(Response response) throws Exception {
        String range = response.header("Range");
        if (!TextUtils.isEmpty(range)) {

            // Only the second piece of the split is parsed. For example, "bytes=0-1023" splits
            // into "bytes=0" and "1023", which gives mRange 1023. A piece that is not a number is
            // ignored, and mRange keeps its previous value.
            String[] vals = range.split("-");
            if (vals != null && vals.length > 1) {
                try {
                    mRange = Long.valueOf(vals[1]);
                } catch (Exception e) {
                }
            }

        }
        // Returns true whether or not a range was found, so callers must check getRange.
        return true;
    }

    public long getRange() {
        return mRange;
    }
}
