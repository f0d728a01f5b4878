/*
 * Posts one local file as a raw octet-stream body to an OCR stream endpoint. It tells a registered
 * listener only whether the request succeeded. The constructor keeps the file only if it exists.
 * The headers carry the file's length and name, and gzip is turned off.
 */
package com.youdao.note.task.network.largeresource;

import com.youdao.note.task.network.base.FilePostHttpRequest;

import java.io.File;

import okhttp3.Request;

public class UploadOcrDataTask extends FilePostHttpRequest<String> {
    private onHandleResponseListener mHandleResponseListener;
    private File mFile;

    public UploadOcrDataTask(String fliePath){
        super("http://app.example/ocr/stream", false);
        File file = new File(fliePath);
        if (file.exists()) {
            mFile = file;
        }
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        super.appendRequestHeader(requestBuilder);
        requestBuilder.header("Content-Type", "application/octet-stream");
        requestBuilder.header("Content_Length", String.valueOf(mFile.length()));
        requestBuilder.header("File-Name", mFile.getName());
    }

    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected boolean needGzip() {
        return false;
    }

    /**
     * Holds a single listener, so a later call replaces an earlier one; registering none is
     * allowed because both callbacks check for null.
     */
    public void registerListener(onHandleResponseListener listener){
        mHandleResponseListener = listener;
    }

    @Override
    protected void onFailed(Exception exception){
        if(mHandleResponseListener != null){
            mHandleResponseListener.handleResponse(false);
        }
    }

    /**
     * The response string is not passed on; the listener only learns that the request succeeded.
     */
    @Override
    protected void onSucceed(String result){
        if(mHandleResponseListener != null){
            mHandleResponseListener.handleResponse(true);
        }
    }

    public interface onHandleResponseListener{
        void handleResponse(boolean isSuccess);
    }

    private static final String FILE_NAME = "File-Name";
}
