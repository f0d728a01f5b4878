/*
 * Posts the contents of a local file as the request body, optionally starting at an offset and
 * reporting upload progress through a MultipartUploadListener. Subclasses supply the file, MIME
 * type and start offset by overriding the protected hooks; getRequestBody turns them into a
 * FileRequestBody or cancels the request. The default onSucceed and onFailed do nothing.
 */
package com.youdao.note.task.network.base;

import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import okhttp3.RequestBody;

import org.apache.http.entity.mime.MultipartUploadListener;

public abstract class FilePostHttpRequest<T> extends PostHttpRequest<T> {
    protected MultipartUploadListener mListener = null;

    public FilePostHttpRequest(String requestUrl) {
        this(requestUrl, true);
    }

    public FilePostHttpRequest(String requestUrl, boolean needAuth) {
        super(requestUrl, needAuth);
    }

    public FilePostHttpRequest(String requestUrl, Object[] reqArgs, boolean needAuth) {
        this(requestUrl, needAuth);
        // mArgs is the inherited argument array used by the parent request class.
        mArgs = reqArgs;
    }

    public FilePostHttpRequest(String userHost, String basePath, String reqPath, Object[] reqArgs, boolean needAuth) {
        // The URL is built from the host plus base path and the request path, with null passed as
        // the third argument.
        this(NetworkUtils.constructRequestUrl(userHost + basePath, reqPath, null), reqArgs, needAuth);
    }

    public FilePostHttpRequest(NetRequestObject requestObj) {
        this(requestObj.url, requestObj.requestArgs, true);
    }


    @Override
    protected RequestBody getRequestBody() {
        RequestBody reqBody = null;
        File targetFile = getTargetFile();
        // A null target file cancels the request and a missing file calls onTargetFileNotExist;
        // either way the body is null, and because of cancellation executeHttp does not send the
        // request.
        if (targetFile != null) {
            if (!targetFile.exists()) {
                onTargetFileNotExist();
            } else {
                reqBody = new FileRequestBody(targetFile, getMimeType(), getStartPoint(), mListener);
            }
        } else {
            cancel();
        }

        return reqBody;
    }

    protected File getTargetFile() {
        // The default returns null, so a subclass that does not override this is cancelled before
        // sending.
        return null;
    }

    protected String getMimeType() {
        return "application/octet-stream";
    }

    protected long getStartPoint() {
        return 0;
    }

    protected void onTargetFileNotExist() {
        L.d(this, "Target File not exist.");
        // Cancels so executeHttp skips sending; a subclass can override this to handle the missing
        // file differently.
        cancel();
    }

    public void setListener(MultipartUploadListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSucceed(T result) {

    }

    @Override
    protected void onFailed(Exception exception) {

    }
}
