/*
 * Lists a group's invitees via listInvitee. Unlike ListGroupMemberAndUserTask, each array element
 * is one flat object, parsed once as GroupUserMeta and once as GroupMember.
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

public class ListInviteGroupMemberAndUserTask extends FormPostHttpRequest<List<GroupMemberViewData>> {
    /**
     * Stamped onto every parsed member, overriding any group id the JSON carried.
     */
    private long mGroupId;

    public ListInviteGroupMemberAndUserTask(long groupId) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/applicant", groupId), "listInvitee", null));
        mGroupId = groupId;
    }

    @Override
    protected List<GroupMemberViewData> handleResponse(String str) throws JSONException {
        JSONObject item;
        JSONArray array = new JSONArray(str);
        int length = array.length();
        List<GroupMemberViewData> list = new ArrayList<GroupMemberViewData>(length);
        for (int i = 0; i < length; ++i) {
            item = array.getJSONObject(i);
            // The same object feeds both parsers, so the user and member fields must sit side by
            // side in each element. A body that is not an array, or an element that is not an
            // object, throws JSONException.
            GroupUserMeta user = GroupUserMeta.fromJsonObject(item);
            GroupMember member = GroupMember.fromJsonObject(item);
            member.setGroupID(mGroupId);
            GroupMemberViewData tmp = new GroupMemberViewData();
            tmp.user = user;
            tmp.member = member;
            list.add(tmp);
        }
        return list;
    }
}
