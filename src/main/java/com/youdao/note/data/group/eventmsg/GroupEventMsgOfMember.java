/*
 * Applies membership push events for a group: joins and adds, exits and removals, and role
 * changes. handleEventMsg picks the affected user from the message's "object" entry, or the sender
 * when that entry is absent, then dispatches on the action code to a handler that changes local
 * member data and reports through TaskManager.updateResult. Codes without a case, including
 * ACTION_ASSIGN, cause no member change.
 */
package com.youdao.note.data.group.eventmsg;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupEventMsg;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupUserData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.TaskManager;
import com.youdao.note.ui.config.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventMsgOfMember extends BaseData {


	private static final long serialVersionUID = -7848792712133010869L;
	public static void handleEventMsg(GroupEventMsg msg, DataSource ds,
			TaskManager tm) throws JSONException {
		JSONObject json = msg.json;
		
		int action = json.optInt("action");

		long groupID = msg.groupID;
		
		GroupUserMeta user = null;
		// isNull is true both for a missing key and for a JSON null, so in either case the subject
		// falls back to msg.user.
		if(!json.isNull("object")){
			user = GroupUserMeta.fromJsonObject(json.optJSONObject("object"));
		}else{
			user = msg.user;
		}
		
		String value = null;
		// value stays null unless the key holds a non-null value; only ACTION_ROLE uses it, as the
		// new role.
		if(!json.isNull("value")){
			value = json.optString("value");
		}
		

		// Runs before the action is checked, so every member message stamps the group. As in the
		// group handlers, the time only moves forward.
		updateGroupUpdateTime(ds, groupID, msg.msgTime);

		switch (action) {
		case ACTION.ACTION_JOIN:
		case ACTION.ACTION_ALLOW:
		case ACTION.ACTION_ADD:
		case ACTION.ACTION_ACCEPT_INVITE:
			handleGroupMemberAdd(ds, tm, groupID, user);
			break;
		case ACTION.ACTION_EXIT:
		case ACTION.ACTION_REMOVE:
			handleGroupMemberRemoved(ds, tm, groupID, user);
			break;
		case ACTION.ACTION_ROLE:
			handleGroupMemberRole(ds, tm, groupID, user, value);
			break;
		}
	}
	
	
	public interface ACTION {

		/**
		 * 加入
		 * */
		public static final int ACTION_JOIN = 0;
		/**
		 * 允许进入
		 * */
		public static final int ACTION_ALLOW = 1;
		/**
		 * 添加
		 * */
		public static final int ACTION_ADD = 2;
		
		/**
		 * 用户主动离开群
		 * */
		public static final int ACTION_EXIT = 3;

		/**
		 * 移除用户
		 * */
		public static final int ACTION_REMOVE = 4;

		/**
		 * 角色更改
		 * */
		public static final int ACTION_ROLE = 5;
		
		/**
		 * 分配群用户角色
		 * */
		public static final int ACTION_ASSIGN = 6;
		
		/**
		 * 用户被邀请后，接受邀请加入群
		 * */
		public static final int ACTION_ACCEPT_INVITE = 7;
		
	}
	
	/**
	 * 添加消息
	 * 
	 * @param ds
	 * @param tm
	 * @param groupID
	 * @param user
	 */
	public static void handleGroupMemberAdd(DataSource ds, TaskManager tm,
			long groupID, GroupUserMeta user) {
		// The member record and the refreshed user data are produced by GroupMember and
		// GroupUserMeta helpers; this method only bundles them into one view object and posts it
		// as MSG_MEMBER_ADD.
		GroupMemberViewData gmvData = new GroupMemberViewData();
		gmvData.member = GroupMember.addGroupMemberForPush(user, groupID);
		gmvData.user = GroupUserMeta.refreshGroupUserMeta(user);
		tm.updateResult(Consts.DATA_TYPE.MSG_MEMBER_ADD, gmvData, true);
	}

	/**
	 * 移除消息(离开群，踢除用户)
	 * 
	 * @param ds
	 * @param tm
	 * @param groupID
	 * @param user
	 */
	public static void handleGroupMemberRemoved(DataSource ds, TaskManager tm,
			long groupID, GroupUserMeta user) {
		// The result payload is built up front from the event's user, so listeners still receive
		// the removed user after the local rows are gone.
		final GroupUserData guData = new GroupUserData(groupID, user);
		String userID = YNoteApplication.getInstance().getUserId_2();
		Group g = ds.getGroupById(groupID);
		// When the removed user is the signed-in account, the whole local group is deleted instead
		// of one member row; nothing is posted if that group is not stored.
		if (userID.equals(user.getUserID())) {// 如果移除的是自己,主要是“离开群”事件。
			if (g != null) {
				ds.deleteGroup(g);
				tm.updateResult(Consts.DATA_TYPE.MSG_MEMBER_REMOVE, guData,
						true);
			}
		} else {
			GroupMember member = ds.getGroupMemberMetaById(user
					.getUserID(), groupID);
			if (member != null) {
				if (g != null) {
					// The group refresh is requested before the member row is deleted, and only
					// when both the group and that member are stored locally; otherwise the event
					// changes nothing.
					tm.refreshGroup(g, false);
					ds.deleteGroupMemberMeta(member);
					tm.updateResult(Consts.DATA_TYPE.MSG_MEMBER_REMOVE,
							guData, true);
				}
			}
		}
	}

	/**
	 * 成员角色变更
	 * 
	 * @param ds
	 * @param tm
	 * @param groupID
	 * @param user
	 * @param role
	 */
	public static void handleGroupMemberRole(DataSource ds, TaskManager tm,
			long groupID, GroupUserMeta user, String role) {
		final GroupUserData guData = new GroupUserData(groupID, user);
		GroupMember lm = ds.getGroupMemberMetaById(user.getUserID(),
				groupID);
		if (lm != null) {
			// The role is stored as the raw "value" string, which is null when the message carries
			// none.
			lm.setRole(role);
			ds.insertOrUpdateGroupMemberMeta(lm);
			tm.updateResult(Consts.DATA_TYPE.MSG_MEMBER_ROLE, guData, true);
		}
	}
	
	private static void updateGroupUpdateTime(DataSource ds, long groupID,
			long msgTime) {
		Group lg = ds.getGroupById(groupID);
		if (lg != null) {
			if (lg.getUpdateTime() < msgTime) {
				lg.setUpdateTime(msgTime);
			}
			// The group is written back even when its time did not change; an unknown group id is
			// skipped.
			ds.insertOrUpdateGroup(lg);
		}
	}
}
