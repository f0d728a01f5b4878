/*
 * Completes a group note resource upload. It posts the transmit id, file name, resource id and a
 * caller-chosen type to the group's "completeUpload" action, then hands the reply string to
 * GroupResourceUploadResult.fromJson.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupResourceUploadResult;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class CreateGroupNoteResourceMetaTask extends FormPostHttpRequest<GroupResourceUploadResult> {

  private static final String NAME_TRANSMITID = "transmitId";
  private static final String NAME_RESOURCE_NAME = "resourceName";
  private static final String NAME_RESOURCE_ID = "resourceId";
  private static final String NAME_RESOURCE_TYPE = "resourceType";

  /**
   * groupId is a parameter rather than read from the meta, so the caller must pass the group the
   * upload belongs to. type is sent as resourceType without checks here.
   */
  public CreateGroupNoteResourceMetaTask(BaseResourceMeta meta, long groupId, int type) {
    super(NetworkUtils.getYNoteAPI(String.format("group/%s/noteresource", groupId), "completeUpload", null),
            NAME_TRANSMITID, meta.getTransmitId(),
            NAME_RESOURCE_NAME, meta.getFileName(),
            NAME_RESOURCE_ID, meta.getResourceId(),
            NAME_RESOURCE_TYPE, type
    );
  }

  @Override
  protected GroupResourceUploadResult handleResponse(String json) throws JSONException {
    return GroupResourceUploadResult.fromJson(json);
  }
}
