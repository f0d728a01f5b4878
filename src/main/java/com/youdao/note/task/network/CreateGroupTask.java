/*
 * Creates a group from a Group object and returns the group parsed from the server's reply;
 * optional fields are given a null value when they are unset.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupTask extends FormPostHttpRequest<Group> {
  private static final String NAME_GROUP_NAME = "groupName";
  private static final String NAME_DESC = "description";
  private static final String NAME_ORG_ID = "orgId";
  private static final String NAME_GROUP_TYPE = "groupLimit";

  public CreateGroupTask(Group group) {
    // An orgId of -1 means no organisation and sends null, while orgId 5 sends 5. A group type of
    // "inner_group" also sends null; any other type goes as groupLimit.
    super(NetworkUtils.getYNoteAPI("group", "create", null),
            NAME_GROUP_NAME, group.getGroupName(),
            NAME_DESC, group.getGroupDesc(),
            NAME_ORG_ID, group.getOrgId() != -1 ? group.getOrgId() : null,
            NAME_GROUP_TYPE, !"inner_group".equals(group.getGroupType()) ? group.getGroupType() : null);
  }

  @Override
  protected Group handleResponse(String json) throws JSONException {
    JSONObject jsonObject = new JSONObject(json);
    return Group.fromJsonObject(jsonObject);
  }
}
