/*
 * Produces a bitmap for an image file, preferring local copies and falling back to a download.
 * innerRun checks the saved path first, then the cached original file, then downloads into the
 * saved path when the network is up, and finally decodes at the requested size. The success and
 * failure callbacks here are empty; the managers' anonymous subclasses supply them.
 */
package com.youdao.note.task.network.ydoc;

import android.graphics.Bitmap;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;

public class LoadYDocImageFileThumbnailTask extends AsyncTaskWithExecuteResult<NoteMeta, Long, Bitmap> implements Consts.DATA_TYPE {

    private NoteMeta mMeta;
    private int mWidth;
    private int mHeight;
    private String mSavedPath;

    public LoadYDocImageFileThumbnailTask(NoteMeta meta, int width, int height, String savedPath) {
        mMeta = meta;
        mWidth = width;
        mHeight = height;
        mSavedPath = savedPath;
    }

    @Override
    protected Bitmap innerRun(NoteMeta... noteMetas) throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();

        String filePath = null;
        // The saved copy wins over the original file, and the original is used only when no saved
        // copy exists.
        File thumbnailFile = new File(mSavedPath);
        if(thumbnailFile.exists()){
            filePath = mSavedPath;
        } else {
            File realFile = new File(app.getDataSource().getNoteCache(mMeta.getDomain()).getAbsolutePath(mMeta.genRelativePath()));
            if(realFile.exists()){
                filePath = realFile.getAbsolutePath();
            }
        }

        // The download runs synchronously on the current thread. filePath is set to mSavedPath
        // whether or not a file was written. With no local file and no network, filePath stays
        // null.
        if(filePath == null && app.isNetworkAvailable()){
            DownloadYDocImageFileThumbnailTask task = new DownloadYDocImageFileThumbnailTask(mMeta, mWidth, mHeight, mSavedPath);
            task.syncExecute();
            filePath = mSavedPath;
        }


        Bitmap bitmap;
        // Any exception from decoding is replaced with the default bitmap, so this step returns a
        // bitmap instead of failing.
        try {
            bitmap = ImageUtils.getBitmapFromUri(filePath, mWidth, mHeight, true);
        } catch (Exception e) {
            bitmap = ImageUtils.getDefaultBitmap();
        }
        return bitmap;
    }

    @Override
    protected void onSucceed(Bitmap result) {

    }

    @Override
    protected void onFailed(Exception e) {

    }

    /**
     * Runs the background step and onPostExecute on the calling thread and returns the bitmap, so
     * the managers' onPostExecute overrides run on that thread too.
     */
    @Override
    protected Bitmap syncExecute() {
        Bitmap ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }
}
