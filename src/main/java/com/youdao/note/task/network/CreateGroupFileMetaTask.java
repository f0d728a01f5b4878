/*
 * Creates a file or directory entry in a group's file tree from a GroupFileMeta and returns the
 * server's version of that entry. The form carries the directory flag, name, parent id and
 * transmit id from the meta, plus the overwrite and sendMsg flags. The second constructor also
 * sends a batch id. The reply is parsed into a new GroupFileMeta rather than into the meta passed
 * in.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupFileMetaTask extends FormPostHttpRequest<GroupFileMeta> {
  private static final String NAME_DIRECTORY = "directory";
  private static final String NAME_FILE_NAME = "name";
  private static final String NAME_PARENTID = "parentId";
  private static final String NAME_TRANSMITID = "transmitId";
  private static final String NAME_OVERWRITE = "overwrite";
  private static final String NAME_SEND_MSG = "sendMsg";
  /**
   * Sent only by the constructor that takes a batchId.
   */
  private static final String NAME_BATCH_ID = "batchId";

  public CreateGroupFileMetaTask(GroupFileMeta meta, boolean overwrite, boolean sendMsg) {
    // The group id comes from the meta itself, so group 3 gives the path "group/3/file" with
    // action "createFile".
    super(NetworkUtils.getYNoteAPI(
            String.format("group/%s/file", meta.getGroupID()), "createFile", null),
            NAME_DIRECTORY, meta.isDir(),
            NAME_FILE_NAME, meta.getFileName(),
            NAME_PARENTID, meta.getParentID(),
            NAME_TRANSMITID, meta.getTransmitId(),
            NAME_OVERWRITE, overwrite,
            NAME_SEND_MSG, sendMsg);
  }

  public CreateGroupFileMetaTask(GroupFileMeta meta, boolean overwrite, boolean sendMsg, long batchId) {
    super(NetworkUtils.getYNoteAPI(
            String.format("group/%s/file", meta.getGroupID()), "createFile", null),
            NAME_DIRECTORY, meta.isDir(),
            NAME_FILE_NAME, meta.getFileName(),
            NAME_PARENTID, meta.getParentID(),
            NAME_TRANSMITID, meta.getTransmitId(),
            NAME_OVERWRITE, overwrite,
            NAME_SEND_MSG, sendMsg,
            NAME_BATCH_ID, batchId);
  }

  @Override
  protected GroupFileMeta handleResponse(String json) throws JSONException {
    JSONObject object = new JSONObject(json);
    return GroupFileMeta.fromJsonObject(object);
  }
}
