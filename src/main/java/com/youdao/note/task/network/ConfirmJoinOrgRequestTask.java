/*
 * Confirms an applicant's request to join an organisation and returns the reply parsed as a
 * GroupNotification; unlike the group variant it keeps no state.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmJoinOrgRequestTask extends FormPostHttpRequest<GroupNotification> {
  public ConfirmJoinOrgRequestTask(long orgId, String applicantId) {
    // The path is "org/<orgId>/applicant/<applicantId>" with action "confirm"; no form fields are
    // sent.
    super(NetworkUtils.getYNoteAPI(
            String.format("org/%s/applicant/%s", orgId, applicantId), "confirm", null));
  }

  @Override
  protected GroupNotification handleResponse(String json) throws JSONException {
    JSONObject jsonObject = new JSONObject(json);
    return GroupNotification.fromJsonObject(jsonObject);
  }
}
