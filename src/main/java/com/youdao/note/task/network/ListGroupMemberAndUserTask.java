/*
 * Loads a group's members. Each array element carries a "user" object, a "member" object and an
 * optional "alias", which are combined into one GroupMemberViewData per element, in server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGroupMemberAndUserTask extends FormPostHttpRequest<List<GroupMemberViewData>> {

    /**
     * Every parsed member is stamped with this id, overriding whatever GroupMember.fromJsonObject
     * produced.
     */
    private long mGroupId;

    public ListGroupMemberAndUserTask(long groupId) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/member", groupId), "listUsers", null));
        this.mGroupId = groupId;
    }

    @Override
    protected List<GroupMemberViewData> handleResponse(String str) throws JSONException {
        JSONArray jsonArray = new JSONArray(str);
        List<GroupMemberViewData> result = new ArrayList<>();
        JSONObject userObj;
        JSONObject memberObj;
        JSONObject jsonObject;

        for (int i = 0; i < jsonArray.length(); ++i) {
            jsonObject = jsonArray.getJSONObject(i);
            // Both "user" and "member" are required. getJSONObject throws if either is missing,
            // and the whole list fails.
            userObj = jsonObject.getJSONObject("user");
            memberObj = jsonObject.getJSONObject("member");
            String aliasName = jsonObject.optString("alias");
            // optString gives "" for a missing alias, but a JSON null can come back as the text
            // "null". That text is mapped to "" too, so {"alias":null} yields an empty alias.
            if ("null".equals(aliasName)) {
                aliasName = "";
            }
            GroupMemberViewData tmp = new GroupMemberViewData();
            tmp.user = GroupUserMeta.fromJsonObject(userObj);
            tmp.user.setAliasName(aliasName);
            tmp.member = GroupMember.fromJsonObject(memberObj);
            tmp.member.setGroupID(mGroupId);
            result.add(tmp);
        }
        return result;
    }
}
