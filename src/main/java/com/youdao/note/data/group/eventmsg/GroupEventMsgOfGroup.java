/*
 * Applies group-level push events to the local store and then reports each change through
 * TaskManager.updateResult. handleEventMsg reads the action code, group name and photo from the
 * message JSON and dispatches to one handler per action. Each handler loads the group by id from
 * DataSource, changes it, then writes it back or deletes it, and passes that same Group object on
 * as the result. Only a create event makes a group that is not stored yet; edit, photo and remove
 * events for an unknown group are dropped without a notification.
 */
package com.youdao.note.data.group.eventmsg;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupEventMsg;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.TaskManager;
import com.youdao.note.ui.config.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventMsgOfGroup extends BaseData {

	
	private static final long serialVersionUID = 7551197094245187697L;


	public static void handleEventMsg(GroupEventMsg msg, DataSource ds, TaskManager tm) throws JSONException{
		JSONObject json = msg.json;
		
		// optInt yields 0 when "action" is missing or not numeric, and 0 is ACTION.CREATE, so such
		// a message takes the create path.
		int action = json.optInt("action");
		
		long groupID = msg.groupID;
		
		// optString yields an empty string for a missing key, so a create or rename without
		// groupName stores an empty name.
		String groupName = json.optString("groupName");
		
		String groupPhoto = json.optString("groupPhoto");
		
		switch (action) {
			case ACTION.CREATE:
				handleGroupMsgCreate(ds, tm, groupID, groupName,
						msg.msgTime);
				break;
			case ACTION.EDIT_NAME:
				handleGroupMsgEdit(ds, tm, groupID, groupName,
						msg.msgTime);
				break;
			case ACTION.PHOTO:
				handleGroupMsgPhoto(ds, tm, groupID, groupPhoto,
						msg.msgTime);
				break;
			case ACTION.REMOVE:
				handleGroupMsgRemove(ds, tm, groupID);
				break;
			default:
				break;
		}
		
	}
	
	public interface ACTION {

		/**
		 * 创建
		 * */
		public static final int CREATE = 0;

		/**
		 * 改名
		 * */
		public static final int EDIT_NAME = 1;

		/**
		 * 删除
		 * */
		public static final int REMOVE = 2;
		
		/**
		 * 更换头像
		 * */
		public static final int PHOTO = 3;

	}
	
	
	
	public static void handleGroupMsgCreate(DataSource ds, TaskManager tm,
			long groupID, String groupName, long msgTime) {
		Group lg = ds.getGroupById(groupID);
		if(lg == null){
			// A group first seen through its create event starts with a member count of 1 and
			// takes the message time as its update time.
			lg = new Group();
			lg.setGroupID(groupID);
			lg.setGroupName(groupName);
			lg.setMemberCount(1L);
			lg.setUpdateTime(msgTime);
		}else{
			lg.setGroupName(groupName);
			// The update time only moves forward: an older message, say time 100 against a stored
			// 200, still renames the group but leaves 200 in place.
			if(lg.getUpdateTime() < msgTime){
				lg.setUpdateTime(msgTime);
			}
		}
		ds.insertOrUpdateGroup(lg);
		tm.updateResult(Consts.DATA_TYPE.MSG_GROUP_CREATED, lg, true);
	}
	
	
	public static void handleGroupMsgEdit(DataSource ds, TaskManager tm,
			long groupID, String groupName, long msgTime) {
		Group lg = ds.getGroupById(groupID); 
		if(lg != null){
			lg.setGroupName(groupName);
			if(lg.getUpdateTime() < msgTime){
				lg.setUpdateTime(msgTime);
			}
			ds.insertOrUpdateGroup(lg);
			tm.updateResult(Consts.DATA_TYPE.MSG_GROUP_EDIT_NAME, lg, true);
		}
	}
	
	
	public static void handleGroupMsgRemove(DataSource ds, TaskManager tm,
			long groupID) {
		Group lg = ds.getGroupById(groupID); 
		if(lg != null){
			ds.deleteGroup(lg);
			tm.updateResult(Consts.DATA_TYPE.MSG_GROUP_REMOVED, lg, true);
		}
	}

	public static void handleGroupMsgPhoto(DataSource ds, TaskManager tm,
			long groupID, String photo, long msgTime) {
		Group lg = ds.getGroupById(groupID);
		if(lg != null){
			lg.setPhoto(photo);
			if(lg.getUpdateTime() < msgTime){
				lg.setUpdateTime(msgTime);
			}
			ds.insertOrUpdateGroup(lg);
			tm.updateResult(Consts.DATA_TYPE.MSG_GROUP_EDIT_PHOTO, lg, true);
		}
	}
	
	
}
