/*
 * Asks the server for the current user's membership record in one group and returns it as a
 * GroupMember. The reply JSON is parsed, then stamped with the group id that the constructor kept.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupMember;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckMyStateInGroupTask extends FormPostHttpRequest<GroupMember> {
  /**
   * Kept only so handleResponse can set it on the parsed member.
   */
  private long mGroupId;

  public CheckMyStateInGroupTask(long groupId) {
    // The path is built as "group/<id>/self", so id 42 gives "group/42/self", with action "get"
    // and no form fields.
    super(NetworkUtils.getYNoteAPI(String.format("group/%s/self", groupId), "get", null));
    mGroupId = groupId;
  }

  @Override
  protected GroupMember handleResponse(String json) throws JSONException {
    JSONObject jsonObject = new JSONObject(json);
    GroupMember member = GroupMember.fromJsonObject(jsonObject);
    member.setGroupID(mGroupId);
    return member;
  }
}
