/*
 * Downloads a group member's photo from the app host into the user-info cache at a path derived
 * from that member, and after a successful download records the file's size against the member's
 * user ID in the cache manager.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;

import java.io.File;

public class DownloadUserPhotoTask extends DownloadFilePostTask implements Consts {

    private GroupUserMeta mUserMeta;

    public DownloadUserPhotoTask(GroupUserMeta userMeta) {
        super("http://" + YNoteApplication.getInstance().getHost() + userMeta.getPhoto(),
                null,
                YNoteApplication.getInstance().getDataSource().getUserInfoCache().getAbsolutePath(userMeta.genRelativePath()));
        mUserMeta = userMeta;
    }

    @Override
    protected void updateAfterDownloadSuccessfullIfNeed(File file) {
        // The parent's success handling runs first; the cache entry keyed by user ID is then
        // touched with the downloaded file's length in bytes.
        super.updateAfterDownloadSuccessfullIfNeed(file);
        // 7: cache item type of a user photo
        YNoteApplication.getInstance().getDataSource().getCacheManager().touchCacheItem(mUserMeta.getUserID(),
                7, file.length());
    }
}
