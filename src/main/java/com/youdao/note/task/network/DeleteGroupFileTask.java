/*
 * Deletes a file from a group, sending the file's last update time; the second constructor also
 * sends a batch id. Any reply that reaches handleResponse counts as success, and its body is not
 * read.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class DeleteGroupFileTask extends FormPostHttpRequest<Boolean> {
  private static final String NAME_LAST_UPDATE_TIME = "lastUpdateTime";
  private static final String NAME_BATCH_ID = "batchId";

  public DeleteGroupFileTask(GroupFileMeta meta) {
    // The path is "group/<groupId>/file/<fileId>" with action "deleteFile"; the last update time
    // is the one held in the local meta.
    super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s",
            meta.getGroupID(), meta.getFileID()), "deleteFile", null),
            NAME_LAST_UPDATE_TIME, meta.getLastUpdateTime());
  }

  public DeleteGroupFileTask(GroupFileMeta meta, long batchId) {
    super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s",
            meta.getGroupID(), meta.getFileID()), "deleteFile", null),
            NAME_LAST_UPDATE_TIME, meta.getLastUpdateTime(),
            NAME_BATCH_ID, batchId);
  }

  @Override
  protected Boolean handleResponse(String noteContent) throws Exception {
    return true;
  }
}
