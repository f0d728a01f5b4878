/*
 * Holds one user's membership in a group: role, join time, acceptance, a message setting and a
 * bitmask of sound and vibrate alerts, filled either from server JSON or from a local database
 * row. The static role helpers turn role codes into localized labels through the application's
 * string resources. addGroupMemberForPush ties these together, refreshing the group through the
 * task manager and then writing an accepted member back through the data source.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.TaskManager;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMember extends BaseData{

    private static final long serialVersionUID = 4333050355411516305L;

    private long groupID;

    public static final int SOUND_SETTING_MASK = 0x01;

    public static final int VIBRATE_SETTING_MASK = 0x02;

    public static final int NOTIFIACTION_MODE_AVAILABLE = 1;

    private String userID;

    private boolean accepted;

    private long joinTime;

    /**
     * One of the SETTING_* values below; independent of the sound and vibrate bits kept in
     * mNotificationMode.
     */
    private int messageSetting;

    private String role;

    /**
     * Bitmask where SOUND_SETTING_MASK is bit 0 and VIBRATE_SETTING_MASK is bit 1, so 3 means both
     * alerts are on and 0 means neither.
     */
    private int mNotificationMode = 0;

    private static final String NAME_USER_ID = "userId";
    private static final String NAME_JOIN_TIME = "joinTime";
    private static final String NAME_MSG_SETTING = "mobileMsgSetting";
    private static final String NAME_SOUND_SETTING = "soundSetting";
    private static final String NAME_VIBRATE_SETTING = "shakeSetting";
    private static final String NAME_ROLE = "role";
	private static final String NAME_PHOTO = "photo";
	private static final String NAME_NAME = "name";
	private static final String NAME_USER_MODIFY_TIME = "userModifyTime";
    private static final String NAME_GROUP_ID = "groupId";
	
    /**
     * Sentinel stored as join time when none is known, both for JSON without a join time and for
     * members created on push.
     */
    public static final long JOIN_TIME_NO_VALUE = -1;

    public static final int SETTING_NOTIFY_AND_UNREAD = 0;

    public static final int SETTING_UNREAD = 1;

    public static final int SETTING_SAVE_ONLY = 2;

    public static final int SETTING_NOTIFY_ABOUT_ME = 3;

    // role
    public static final String ROLE_NO_VALUE = "";

    public static final String ROLE_GROUP_FOUNDER = "ROLE_GROUP_FOUNDER";

    public static final String ROLE_GROUP_MANAGER = "ROLE_GROUP_MANAGER";

    public static final String ROLE_GROUP_EDITOR = "ROLE_GROUP_EDITOR";

    public static final String ROLE_GROUP_EDITOR_ND = "ROLE_GROUP_EDITOR_ND";

    public static final String ROLE_GROUP_READER = "ROLE_GROUP_READER";

    public static final String ROLE_GROUP_READER_ND = "ROLE_GROUP_READER_ND";

    /**
     * Returns SETTING_NOTIFY_ABOUT_ME (3), the same message setting addGroupMemberForPush gives
     * new members.
     */
    public static int getDeflautNotifactionMode() {
        return SETTING_NOTIFY_ABOUT_ME;
    }

    /**
     * Static form of the bit checks for a raw mode value; for example 2 has vibrate set but not
     * sound.
     */
    public static boolean isSoundModeSet(int messageNotification) {
        return (messageNotification & SOUND_SETTING_MASK) != 0;
    }

    public static boolean isVibrateModeSet(int messageNotification) {
        return (messageNotification & VIBRATE_SETTING_MASK) != 0;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public int getMessageSetting() {
        return messageSetting;
    }

    public void setMessageSetting(int messageSetting) {
        this.messageSetting = messageSetting;
    }

    public boolean isSoundModeSet() {
        return (mNotificationMode & SOUND_SETTING_MASK) != 0;
    }

    public boolean isVibrateModeSet() {
        return (mNotificationMode & VIBRATE_SETTING_MASK) != 0;
    }

    public void setSoundMode(boolean available) {
        // Clear the bit first so turning sound off works whatever the old value; for example mode
        // 3 becomes 2, and calling with true then restores 3.
        mNotificationMode &= ~SOUND_SETTING_MASK;
        if (available) {
            mNotificationMode |= SOUND_SETTING_MASK;
        }
    }

    public void setVibrateMode(boolean available) {
        // Same clear-then-set pattern on bit 1: mode 3 with false becomes 1.
        mNotificationMode &= ~VIBRATE_SETTING_MASK;
        if (available) {
            mNotificationMode |= VIBRATE_SETTING_MASK;
        }
    }

    public int getMessageNotificationMode() {
        return mNotificationMode;
    }

    public void setMessageNotifiactionMode(int messageNotification) {
        mNotificationMode = messageNotification;
    }

    public String getRole() {
        return role;
    }

    public String getRoleName() {
        return getRoleName(role);
    }

    public static String getRoleName(String role) {
        // Unknown, null and empty roles and both _ND roles keep this viewer label, since only four
        // role codes are matched; the application instance must exist when this runs.
        int id = R.string.role_group_viewer;
        if (ROLE_GROUP_FOUNDER.equals(role)) {
            id = R.string.role_group_founder;
        } else if (ROLE_GROUP_MANAGER.equals(role)) {
            id = R.string.role_group_manager;
        } else if (ROLE_GROUP_EDITOR.equals(role)) {
            id = R.string.role_group_editor;
        } else if (ROLE_GROUP_READER.equals(role)) {
            id = R.string.role_group_viewer;
        }
        return YNoteApplication.getInstance().getString(id);
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isFounder() {
        return ROLE_GROUP_FOUNDER.equals(role);
    }

    public boolean isManager() {
        return ROLE_GROUP_MANAGER.equals(role);
    }

    public boolean isEditor() {
        return ROLE_GROUP_EDITOR.equals(role);
    }

    public boolean isReader() {
        return ROLE_GROUP_READER.equals(role);
    }

    /**
     * True only for the _ND editor code, which isEditor does not match, so the two checks never
     * both hold.
     */
    public boolean isOnlyEditor() {
        return ROLE_GROUP_EDITOR_ND.equals(role);
    }

    public boolean isOnlyReader() {
        return ROLE_GROUP_READER_ND.equals(role);
    }

    public static GroupMember fromJsonObject(JSONObject groupMemberJson) throws JSONException{
        GroupMember userMeta = new GroupMember();
        // userId is required: getString throws JSONException if it is missing, so the whole parse
        // fails.
        userMeta.userID = groupMemberJson.getString(NAME_USER_ID);
        userMeta.joinTime = groupMemberJson.optLong(NAME_JOIN_TIME, JOIN_TIME_NO_VALUE);
        userMeta.messageSetting = groupMemberJson.optInt(NAME_MSG_SETTING, SETTING_NOTIFY_AND_UNREAD);
        // Absent sound and vibrate fields default to SETTING_UNREAD, which is 1, so both alerts
        // start on; any nonzero value sets the bit and only 0 clears it.
        int soundSetting = groupMemberJson.optInt(NAME_SOUND_SETTING,  SETTING_UNREAD);
        userMeta.setSoundMode(soundSetting == 0 ? false : true);
        int vibrateSetting = groupMemberJson.optInt(NAME_VIBRATE_SETTING,  SETTING_UNREAD);
        userMeta.setVibrateMode(vibrateSetting == 0 ? false : true);
        userMeta.role = groupMemberJson.optString(NAME_ROLE, ROLE_NO_VALUE);
		// All three profile fields must be present before the shared user record is updated as a
		// side effect; groupID is not read here and stays 0 on the returned object.
		if(groupMemberJson.has(NAME_PHOTO) && groupMemberJson.has(NAME_NAME) && groupMemberJson.has(NAME_USER_MODIFY_TIME)){
			String photo = groupMemberJson.optString(NAME_PHOTO);
			String name = groupMemberJson.optString(NAME_NAME);
			long userModifyTime = groupMemberJson.optLong(NAME_USER_MODIFY_TIME);
			GroupUserMeta.updateGroupUserMeta(userMeta.userID, name, photo , userModifyTime);
		}
        return userMeta;
    }

    /**
     * Reads the row the cursor is currently on; column names must match the member table, and
     * mNotificationMode is restored directly as the stored bitmask.
     */
    public static GroupMember fromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        GroupMember userMeta = new GroupMember();
        userMeta.userID = cursorHelper.getString("user_id");
        userMeta.groupID = cursorHelper.getLong("group_id");
        userMeta.joinTime = cursorHelper.getLong("join_time");
        userMeta.accepted = cursorHelper.getBoolean("accepted");
        userMeta.messageSetting = cursorHelper.getInt("msg_notification");
        userMeta.mNotificationMode = cursorHelper.getInt("msg_notification_mode");
        userMeta.role = cursorHelper.getString("group_role");
        return userMeta;
    }

    /**
     * Refreshes the group, then stores the user as an accepted member of it,
     * creating a record with default settings if none exists locally.
     *
     * @param groupMeta
     * @param groupId
     */
    public static GroupMember addGroupMemberForPush(GroupUserMeta groupMeta, long groupId) {
        DataSource mAdapter = YNoteApplication.getInstance().getDataSource();
        TaskManager mTaskManager = YNoteApplication.getInstance().getTaskManager();

        // The group is refreshed before the member is read and written.
        Group group = mAdapter.getGroupById(groupId);
        mTaskManager.refreshGroup(group, false);

        GroupMember member = mAdapter.getGroupMemberMetaById(groupMeta.getUserID(), groupId);
        // An existing record keeps its role, join time and settings; only acceptance changes.
        if (member != null) {
            member.setAccepted(true);
        } else {
            member = new GroupMember();
            member.setAccepted(true);
            member.setGroupID(groupId);
            member.setJoinTime(GroupMember.JOIN_TIME_NO_VALUE);
            member.setMessageSetting(SETTING_NOTIFY_ABOUT_ME);
            // New members get both alert bits set, so mode 3, along with the about-me message
            // setting and an empty role.
            member.setSoundMode(true);
            member.setVibrateMode(true);
            member.setRole(ROLE_NO_VALUE);
            member.setUserID(groupMeta.getUserID());
        }
        // Both branches end in the same upsert, so calling this twice for one user just re-saves
        // an accepted record.
        mAdapter.insertOrUpdateGroupMemberMeta(member);
        return member;
    }
}
