/*
 * Uploads the bytes of one local file for a transfer id, either to the personal sync endpoint or,
 * when a shared key is given, to the collaborative endpoint with the entry id in the query. A
 * start point lets the upload resume: it is kept as the next byte to send and appears both in the
 * Content-Range header and in getStartPoint. When the file is missing, no range header is sent and
 * the target file is null.
 */
package com.youdao.note.task.network.ydoc;

import android.text.TextUtils;

import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.task.network.base.FilePostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import okhttp3.Request;

import org.apache.http.entity.mime.MultipartUploadListener;

public class YDocUploadDataTask extends FilePostHttpRequest<String> {

    private static final int START_POINT_NO_VALUE_SET = 0;
    private File mFile;
    private String mPath;
    private long mStartPoint = START_POINT_NO_VALUE_SET;

    public YDocUploadDataTask(String path, String transmitId, long startPoint, MultipartUploadListener listener) {
        this(path, transmitId, null, null, startPoint, listener);
    }

    public YDocUploadDataTask(String path, String transmitId, MultipartUploadListener listener) {
        this(path, transmitId, null, null, START_POINT_NO_VALUE_SET, listener);
    }

    public YDocUploadDataTask(String path, String transmitId, String sharedKey, String entryId, MultipartUploadListener listener) {
        this(path, transmitId, sharedKey, entryId, START_POINT_NO_VALUE_SET, listener);
    }

    public YDocUploadDataTask(String path, String transmitId, String sharedKey, String entryId, long startPoint, MultipartUploadListener listener) {
        super(createRequestObject(transmitId, startPoint, sharedKey, entryId));
        // A positive start point is the last byte already sent, so it is moved on by one; 0 or a
        // negative value means starting from the beginning.
        mStartPoint = startPoint > 0 ? startPoint + 1 : START_POINT_NO_VALUE_SET;
        mListener = listener;
        File file = new File(path);
        if (file.exists()) {
            mFile = file;
        }
    }

    private static NetRequestObject createRequestObject(String transmitId, long startPoint, String sharedKey, String entryId) {
        NetRequestObject requestObj = new NetRequestObject();
        requestObj.requestArgs = null;

        if (TextUtils.isEmpty(sharedKey)) {//如果不是共享文件
            requestObj.url = NetworkUtils.getYNoteAPI(String.format("personal/sync/upload/%s", transmitId), null, null);
        } else {
            requestObj.url = NetworkUtils.getYNoteAPI(String.format("personal/collab/upload/%s/%s?entryId=%s", sharedKey, transmitId, entryId),
                    null, null);
        }
        return requestObj;
    }

    @Override
    protected void appendRequestHeader(Request.Builder builder) {
        super.appendRequestHeader(builder);
        // With a 1000-byte file and a start point of 499, this sends "bytes 500-999/1000"; without
        // a start point it sends "bytes 0-999/1000". The length is read now, when the header is
        // built.
        if (mFile != null) {
            long pos = mFile.length();
            if (mStartPoint != START_POINT_NO_VALUE_SET) {
                builder.header("Content-Range", new StringBuilder("bytes ")
                        .append(mStartPoint).append("-")
                        .append(pos - 1).append("/")
                        .append(pos).toString());
            } else {
                builder.header("Content-Range", new StringBuilder("bytes ")
                        .append(START_POINT_NO_VALUE_SET).append("-")
                        .append(pos - 1).append("/")
                        .append(pos).toString());
            }
        }
    }


    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected long getStartPoint() {
        // Returns the adjusted value, for example 500 for a start point of 499, or 0.
        return mStartPoint;
    }

}
