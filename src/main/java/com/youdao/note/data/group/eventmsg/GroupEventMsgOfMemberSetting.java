/*
 * Applies a member's mobile message setting from a push event: the group id, user id and setting
 * are read from the JSON body itself, and the stored member is updated and returned, or null is
 * returned when no such member is stored.
 */
package com.youdao.note.data.group.eventmsg;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.GroupEventMsg;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.datasource.DataSource;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventMsgOfMemberSetting extends BaseData {


	private static final long serialVersionUID = -6342867761860164384L;
	
	public static GroupMember handleEventMsg(GroupEventMsg msg, DataSource ds) throws JSONException{
		JSONObject json = msg.json;
		long groupID = json.optLong("groupId");
		String userID = json.optString("userId");
		int msgSetting = json.optInt("mobileMsgSetting");
		GroupMember member = ds.getGroupMemberMetaById(userID, groupID);
		if(member != null){
			member.setMessageSetting(msgSetting);
			ds.insertOrUpdateGroupMemberMeta(member);
		}
		return member;
	}
	
	
}
