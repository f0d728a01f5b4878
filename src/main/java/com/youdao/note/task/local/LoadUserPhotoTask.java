/*
 * Ensures a group member's avatar is in the local user-info cache. When the file exists it is
 * decoded at the requested size; otherwise the photo is downloaded synchronously. innerRun returns
 * true on both branches.
 */
package com.youdao.note.task.local;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.DownloadUserPhotoTask;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

/**
 * 加载个人头像
 */
public class LoadUserPhotoTask extends AsyncTaskWithExecuteResult<Void, Void, Boolean> {
    private GroupUserMeta mUserMeta;
    /**
     * Requested decode size, used only when the cached file already exists.
     */
    private int mWidth;
    private int mHeight;

    public LoadUserPhotoTask(GroupUserMeta userMeta, int width, int height) {
        mUserMeta = userMeta;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Boolean innerRun(Void... params) throws Exception {
        YNoteApplication application = YNoteApplication.getInstance();
        DataSource dataSource = application.getDataSource();
        String path = dataSource.getUserInfoCache().getAbsolutePath(mUserMeta.genRelativePath());

        if (FileUtils.exist(path)) {
            ImageUtils.getBitmapFromUri(path, mWidth, mHeight, true);
            return true;
        } else {
            // The download runs inline on the current thread, and its outcome does not change the
            // returned value.
            DownloadUserPhotoTask task = new DownloadUserPhotoTask(mUserMeta);
            task.syncExecute();
            return true;
        }
    }

    @Override
    protected void onSucceed(Boolean result) {

    }

    @Override
    protected void onFailed(Exception e) {

    }

    @Override
    protected Boolean syncExecute() {
        return null;
    }
}
