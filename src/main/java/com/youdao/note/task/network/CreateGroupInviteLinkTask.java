/*
 * Asks the server to create an invite link for a group and returns the raw response body unparsed,
 * leaving its reading to the caller.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class CreateGroupInviteLinkTask extends FormPostHttpRequest<String> {
  public CreateGroupInviteLinkTask(long groupId) {
    super(NetworkUtils.getYNoteAPI(String.format("group/%s", groupId), "createLink", null));
  }

  @Override
  protected String handleResponse(String json) throws JSONException {
    return json;
  }
}
