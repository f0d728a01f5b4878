/*
 * Downloads one version of a group file to the local path derived from its meta. After a
 * successful download it marks the meta as downloaded, saves it through the data source, and
 * records the file in the cache manager under its id-with-version key, with its size. The nested
 * listener interface defines progress, success, failure and cancel callbacks, each keyed by file
 * id and version.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFile;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

public class DownloadGroupFileTask extends DownloadFilePostTask implements Consts {
  private static final String NAME_VERSION = "version";

  private GroupFileMeta mMeta;

  public DownloadGroupFileTask(GroupFileMeta fileMeta) {
    // The version goes as a form field so that exactly that version is fetched; the target path
    // comes from GroupFile.getAbslutePath.
    super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s",
            fileMeta.getGroupID(), fileMeta.getFileID()), "download", null),
            new Object[]{NAME_VERSION, fileMeta.getVersion()}, new GroupFile(fileMeta).getAbslutePath());
    mMeta = fileMeta;
  }

  @Override
  protected void updateAfterDownloadSuccessfullIfNeed(final File file) {
    // The parent's work runs first, then the meta is updated and the cache entry is touched with
    // type code 5.
    super.updateAfterDownloadSuccessfullIfNeed(file);
    mMeta.setDownloaded(true);
    YNoteApplication.getInstance().getDataSource().insertOrUpdateGroupFileMeta(mMeta);
    YNoteApplication.getInstance().getDataSource().getCacheManager()
            .touchCacheItem(mMeta.getFileIDWithVersion(), 5, file.length());
  }

  public interface PullGroupFileListener {

    void onPullGroupFileProgressUpdate(long fileId, int version, int progress);

    void onPullGroupFileSucceed(long fileId, int version);

    void onPullGroupFileFailed(long fileId, int version);

    void onPullGroupFileCancel(long fileId, int version);
  }
}
