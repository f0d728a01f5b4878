/*
 * Accepts an applicant's request to join a group and returns the resulting membership as a
 * GroupMember. The group id is kept from the constructor and written onto the member parsed from
 * the reply.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupMember;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmJoinGroupRequestTask extends FormPostHttpRequest<GroupMember> {
  private long mGroupId;

  public ConfirmJoinGroupRequestTask(long groupId, String applicantId) {
    // The path is "group/<groupId>/applicant/<applicantId>" with action "accept", so group 7 and
    // applicant "u1" give "group/7/applicant/u1".
    super(NetworkUtils.getYNoteAPI(
            String.format("group/%s/applicant/%s", groupId, applicantId), "accept", null));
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
