/*
 * Imports several notes into a group under a given parent folder and returns the raw reply as a
 * JSONObject.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertMultiNoteToGroupTask extends FormPostHttpRequest<JSONObject> {
  public ConvertMultiNoteToGroupTask(long groupId, long parentId, String noteIds) {
    // noteIds is sent unchanged as a single fileIdList field, so its format is up to the caller.
    super(NetworkUtils.getYNoteAPI(String.format("group/%s/import", groupId), "multi", null),
            "parentId", parentId,
            "fileIdList", noteIds);
  }

  @Override
  protected JSONObject handleResponse(String json) throws JSONException {
    return new JSONObject(json);
  }
}
