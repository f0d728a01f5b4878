/*
 * Downloads the body of a form POST into a temporary file, publishes throttled progress, and
 * renames the finished file to the target path. The temp file name is fixed at construction;
 * appendRequestHeader adds a Range header when that file already exists, and handleResponse
 * appends the body to it. Gzip is turned off so the stored bytes are the raw body.
 */
package com.youdao.note.task.network.base;

import com.youdao.note.exceptions.DownloadResourceException;
import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadFilePostTask extends FormPostHttpRequest<File> implements Consts {
    private static final long DEFAULT_CONTENT_LENGTH = 1024L;
    private static final int PROGRES_UPSATE_THREAD = 5;
    private static final long UPDATE_TIME_THREAD = 1000L;

    /**
     * The negative starting values let the first chunk publish progress immediately.
     */
    protected int mLastProgress = -PROGRES_UPSATE_THREAD;
    protected int mNextProgress;
    /**
     * Size of the latest chunk read, not the total downloaded.
     */
    protected int mNewDownloadedByteSize = 0;
    private String mSavedPath;
    private File outFile;
    private long mLastUpdateTime = -UPDATE_TIME_THREAD;
    private long mLength = -1;

    public DownloadFilePostTask(NetRequestObject requestObj, String savedPath) {
        this(requestObj.url, requestObj.requestArgs, savedPath);
    }

    public DownloadFilePostTask(String requestUrl, Object[] reqArgs, String savedPath) {
        this(requestUrl, reqArgs, savedPath, true);
    }

    public DownloadFilePostTask(String requestUrl, Object[] reqArgs, String savedPath, boolean needAuth) {
        super(requestUrl, reqArgs, needAuth);
        mSavedPath = savedPath;
        newOutFile();
    }

    protected void newOutFile() {
        // The temp path is savedPath followed by the current milliseconds and ".tmp".
        outFile = new File(mSavedPath + System.currentTimeMillis() + ".tmp");
    }

    @Override
    protected void appendRequestHeader(okhttp3.Request.Builder request) {
        super.appendRequestHeader(request);
        if (outFile.exists()) {
            // Resumes from the bytes already in the temp file.
            request.header("Range", "bytes=" + (outFile.length()) + "-");
        }
    }

    @Override
    protected boolean needGzip() {
        return false;
    }

    @Override
    protected File handleResponse(Response response) throws DownloadResourceException {
        try {
            if (!outFile.exists()) {
                FileUtils.createNewFile(outFile);
            }
            ResponseBody entity = response.body();
            mLength = entity.contentLength();
            // When the server gives no length, 1024 is used so progress still has a divisor.
            if (mLength < 0) {
                mLength = DEFAULT_CONTENT_LENGTH;
            }
            long startLength = outFile.length();
            FileOutputStream writer = new FileOutputStream(outFile, true);
            InputStream is = entity.byteStream();
            byte[] buffer = new byte[1024 / 8];
            try {
                int count = 0;
                while (true) {
                    count = is.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    writer.write(buffer, 0, count);
                    mNewDownloadedByteSize = count;
                    // On cancel the copy stops and null is returned; the partial temp file is
                    // kept.
                    if (isCancelled()) {
                        return null;
                    }
                    // Progress is the whole file, including bytes from before a resume, over the
                    // resumed length plus this body's length. For example, with startLength 1000,
                    // mLength 3000 and the file at 2500 bytes: 2500 * 100 / 4000 = 62.
                    mNextProgress = (int) Math.min(100, outFile.length() * 100 / (startLength + mLength));
                    // Publishes after a rise of at least 5 points and one second, or immediately
                    // once progress reaches 100.
                    if ((mNextProgress >= mLastProgress + PROGRES_UPSATE_THREAD
                            && System.currentTimeMillis() >= mLastUpdateTime + UPDATE_TIME_THREAD) || mNextProgress >= 100) {
                        publishProgressWrap();
                        mLastProgress = mNextProgress;
                        mLastUpdateTime = System.currentTimeMillis();
                    }
                }
            } finally {
                writer.close();
                is.close();
            }
            File dstFile = new File(mSavedPath);
            outFile.renameTo(dstFile);
            updateAfterDownloadSuccessfullIfNeed(dstFile);
            return dstFile;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while writing or renaming is rethrown as DownloadResourceException
            // carrying the request URL.
            throw new DownloadResourceException(response.request().url().toString(), e);
        }
    }

    protected long getFileLength() {
        return mLength;
    }

    protected void publishProgressWrap() {
        publishProgress(mNextProgress);
    }

    protected int getNewDownloadeSize() {
        return mNewDownloadedByteSize;
    }

    /* 下载成功后可能需要执行一些操作*/
    protected void updateAfterDownloadSuccessfullIfNeed(File dstFile) {
    }
}
