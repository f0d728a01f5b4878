/*
 * Resolves a group's avatar bitmap in the background. A group with no photo value gets a bundled
 * asset image. Otherwise the cached file is decoded at 100 by 100, and it is first downloaded when
 * it is absent and a connection exists. An exception from loading, decoding or downloading yields
 * the default group drawable instead of propagating. syncExecute runs the same work on the
 * caller's thread, while executeTask starts it asynchronously.
 */
package com.youdao.note.task.local;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.DownloadGroupPhotoTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

/**
 * 加载群组图像
 */
public class LoadGroupPhotoTask extends AsyncTaskWithExecuteResult<Group, Long, Bitmap>
        implements Consts.DATA_TYPE, ILoadGroupIconTask {
    /**
     * Target decode size for the cached photo; the asset branch does not use it.
     */
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 100;
    private Group mGroup;

    public LoadGroupPhotoTask(Group group) {
        mGroup = group;
    }

    @Override
    protected Bitmap innerRun(Group... params) throws Exception {
        Bitmap bitmap;
        YNoteApplication application = YNoteApplication.getInstance();
        boolean fromAsset = false;
        String filePath = null;

        // An empty photo value means the asset path is used, so neither the cache lookup nor the
        // download happens.
        if (TextUtils.isEmpty(mGroup.getPhoto())) {
            filePath = mGroup.getDefaultAssetsFilePath();
            fromAsset = true;
        } else {
            filePath = application.getDataSource().getGroupInfoCache()
                    .getAbsolutePath(mGroup.genPhotoRelativePath());
        }

        try {
            if (fromAsset) {
                bitmap = ImageUtils.getBitmapFromAssets(filePath, true);
            } else {
                // The download happens only when the cache file is missing and the network is up.
                // Offline, decoding proceeds on the missing path, and any exception it raises is
                // caught below.
                if (!FileUtils.exist(filePath) && application.isNetworkAvailable()) {
                    DownloadGroupPhotoTask task = new DownloadGroupPhotoTask(mGroup);
                    task.syncExecute();
                }
                bitmap = ImageUtils.getBitmapFromUri(filePath, DEFAULT_WIDTH, DEFAULT_HEIGHT, true);
            }
        } catch (Exception e) {
            bitmap = ImageUtils.getBitmapFromRes(R.drawable.group_image_default);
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
     * Runs the background work and the post-execute step directly on the calling thread and
     * returns the bitmap, for callers that need the image without a callback.
     */
    @Override
    protected Bitmap syncExecute() {
        Bitmap result = doInBackground();
        onPostExecute(result);
        return result;
    }

    @Override
    public void executeTask() {
        execute();
    }
}
