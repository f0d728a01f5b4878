/*
 * Downloads a group's or an organisation's photo from the application host and stores it in the
 * matching info cache. The save path depends on the icon's cache type. After success the file is
 * registered with the cache manager under the icon's file id, with the same cache type and its
 * size.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.IGroupIcon;
import com.youdao.note.task.network.base.DownloadFilePostTask;

import java.io.File;

public class DownloadGroupPhotoTask extends DownloadFilePostTask {
  private IGroupIcon mIcon;

  public DownloadGroupPhotoTask(IGroupIcon icon) {
    super("http://" + YNoteApplication.getInstance().getHost() + icon.getPhotoUrl(),
            null,
            getSavedPath(icon));
    mIcon = icon;
  }

  private static String getSavedPath(IGroupIcon icon) {
    String savedPath;
    // Cache type 8 picks the group info cache and 10 the organisation info cache. Any other type
    // throws IllegalArgumentException during construction.
    switch (icon.getCacheType()) {
      case 8:
        savedPath = YNoteApplication.getInstance().getDataSource()
                .getGroupInfoCache().getAbsolutePath(icon.genPhotoRelativePath());
        break;
      case 10:
        savedPath = YNoteApplication.getInstance().getDataSource()
                .getOrgInfoCache().getAbsolutePath(icon.genPhotoRelativePath());
        break;
      default:
        throw new IllegalArgumentException("Not support type");
    }
    return savedPath;
  }

  @Override
  protected void updateAfterDownloadSuccessfullIfNeed(final File file) {
    super.updateAfterDownloadSuccessfullIfNeed(file);
    YNoteApplication.getInstance().getDataSource().getCacheManager()
            .touchCacheItem(String.valueOf(mIcon.getFileID()), mIcon.getCacheType(), file.length());
  }
}
