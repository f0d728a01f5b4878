/*
 * Opens an upload on the server and returns the transmit id the server assigns. The file size is
 * sent in a File-Size header, and the id is taken from the last path segment of the Location
 * response header.
 */
package com.youdao.note.task.network.ydoc;

import android.text.TextUtils;

import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;
import okhttp3.Response;

public class GetYDocUploadTransmitTask extends FormPostHttpRequest<String>{

    /**
     * Assigned after super returns and read when appendRequestHeader builds the headers.
     */
    private long mFileSize;
    private static final String NAME_ENTRY_ID = "entryId";

    public GetYDocUploadTransmitTask(long fileSize) {
        this(fileSize, null, null);
    }

    public GetYDocUploadTransmitTask(long fileSize, String shareKey, String entryId) {
        super(createRequestObject(shareKey, entryId));
        mFileSize = fileSize;
    }

    /**
     * Without a share key this uses the personal sync upload path with no form fields. With a
     * share key it uses the collab startupload path for that key and sends entryId as a field.
     */
    private static NetRequestObject createRequestObject(String shareKey, String entryId) {
        NetRequestObject requestObj = new NetRequestObject();
        requestObj.requestArgs = null;
        if (TextUtils.isEmpty(shareKey)) {
            requestObj.url = NetworkUtils.getYNoteAPI("personal/sync/upload", null, null);
        } else {
            requestObj.url = NetworkUtils.getYNoteAPI(String.format("personal/collab/startupload/%s", shareKey),
                    null, null);
            requestObj.requestArgs = new Object[] {NAME_ENTRY_ID, entryId};
        }
        return requestObj;
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        super.appendRequestHeader(requestBuilder);
        requestBuilder.header("File-Size", String.valueOf(mFileSize));
    }

    @Override
    protected String handleResponse(Response response) throws Exception {
        // Example: a Location of ".../upload/ab12" splits on "/" and yields "ab12". A trailing
        // slash does not produce an empty id, because String.split drops trailing empty strings.
        // With no Location header the result is the empty string.
        String loc = response.header("Location");
        String id = "";
        if (!TextUtils.isEmpty(loc)) {
            String[] vals = loc.split("/");
            id = vals[vals.length - 1];
        }
        return id;
    }

}
