/*
 * Downloads the thumbnail of a note shared in a group chat message. Both the thumbnail id and the
 * save path come from the message body through GroupChatMsg.GroupNoteMsg, and no form fields are
 * sent. After success the file is registered in the cache manager under a key built from the
 * thumbnail id and the message id, with cache type 6 and its size.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

public class DownloadGroupNoteThumbnailTask extends DownloadFilePostTask implements Consts {

  /**
   * Kept so the cache key can be built once the download ends.
   */
  private GroupChatMsg mMsg;

  public DownloadGroupNoteThumbnailTask(GroupChatMsg msg) {
    super(
            NetworkUtils.getYNoteAPI(String.format("group/%s/noteresource/%s",
                    msg.getGroupID(), GroupChatMsg.GroupNoteMsg.getThumbnailId(msg.getMsg())),
                    "get-thumnail", null),
            null,
            GroupChatMsg.GroupNoteMsg.getFile(msg.getMsg()).getAbsolutePath());
    mMsg = msg;
  }

  @Override
  protected void updateAfterDownloadSuccessfullIfNeed(final File file) {
    super.updateAfterDownloadSuccessfullIfNeed(file);
    YNoteApplication.getInstance().getDataSource().getCacheManager()
            .touchCacheItem(
                    GroupChatMsg.GroupNoteMsg.getThumbnailIdWithMsgId(mMsg.getMsg(), mMsg.getMsgID()),
                    6, file.length());
  }
}
