/*
 * Downloads a scaled image of a group file to a path the caller chooses. It sends the requested
 * width and height and the file's version to the "getImage" action. It adds no steps after the
 * download.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

public class DownloadGroupImageFileThumbnailTask extends DownloadFilePostTask implements Consts {
  private static final String NAME_WIDTH = "width";
  private static final String NAME_HEIGHT = "height";
  private static final String NAME_VERSION = "version";

  public DownloadGroupImageFileThumbnailTask(GroupFileMeta fileMeta, int width, int height,
                                             final String savedPath) {
    super(
            NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s",
                    fileMeta.getGroupID(), fileMeta.getFileID()), "getImage", null),
            new Object[]{
                    NAME_WIDTH, width,
                    NAME_HEIGHT, height,
                    NAME_VERSION, fileMeta.getVersion()
            },
            savedPath);
  }
}
