package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.GroupUserRealInfo;

/**
 * Group, member, user and chat tables share these helpers. Reads exclude rows flagged is_deleted
 * unless a method notes otherwise, and methods that return a Cursor leave closing it to the
 * caller.
 */
public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Returns true if success.
     * 
     * @param data
     */
    public boolean insertOrUpdateGroup(Group data) {
        // Every column is rewritten from the Group object, so a field left unset on data replaces
        // the stored value.
        ContentValues values = new ContentValues();
        values.put("_id", data.getGroupID());
        values.put("group_number", data.getGroupNumber());
        values.put("title", data.getGroupName());
        values.put("group_desc", data.getGroupDesc());
        values.put("ownerID", data.getOwnerID());
        values.put("create_time", data.getCreateTime());
        values.put("update_time", data.getUpdateTime());
        values.put("verification", data.getVerification());
        values.put("photo", data.getPhoto());
        values.put("memberCount", data.getMemberCount());
        values.put("unreadMsg", data.getUnReadMsg());
        values.put("is_dirty", data.isDirty());
        values.put("is_deleted", data.isDeleted());
        values.put("latestSyncDraftTime", data.getLatestSyncDraftTime());
        values.put("group_type", data.getGroupType());
        values.put("props", data.getPropsAsStr());
        values.put("orgId", data.getOrgId());
        values.put("isOrgExpired", data.isOrgExpired());
        values.put("isGroupExpired", data.isGroupExpired());
        values.put("groupExpireTime", data.getExpireTime());

        return DBUtils.replaceValues(getWritableDatabase(), "groups", values);
    }

    /**
     * Always returns true.
     * 
     * @param data
     */
    public boolean deleteGroup(Group data) {
        // Removes the row outright instead of setting is_deleted, and returns true whether or not
        // a row existed.
        getWritableDatabase().delete("groups", "_id = ?",
                new String[] { String.valueOf(data.getGroupID()) });
        return true;
    }
    
    /**
     * Soft-deleted groups are treated as absent. Returns null when no row matches.
     */
    public Group getGroupById(long groupId) {
        Cursor cursor = getReadableDatabase().query(
                "groups", null,
                "_id = ? and is_deleted = 0",
                new String[] { String.valueOf(groupId) }, null, null, null, null);
        try {
            return getGroupFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Reads the row, increments the count in memory and writes the whole group back through
     * insertOrUpdateGroup. Returns null and writes nothing when the group is missing or
     * soft-deleted.
     */
    public Group increaseUnReadMsg(long groupId) {
        Group group = null;
        Cursor cursor = getReadableDatabase()
                .query("groups", null,
                        "_id = ? and is_deleted = 0",
                        new String[]{String.valueOf(groupId)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            group = Group.fromCursor(cursor);
            group.setUnReadMsg(group.getUnReadMsg() + 1L);
            insertOrUpdateGroup(group);
        }
        cursor.close();
        return group;
    }
    
    /**
     * Same read-and-replace path as increaseUnReadMsg, but sets the count to 0. Returns null when
     * the group is missing or soft-deleted.
     */
    public Group clearUnReadMsg(long groupId){
        Group group = null;
        Cursor cursor = getReadableDatabase()
                .query("groups", null,
                        "_id = ? and is_deleted = 0",
                        new String[]{String.valueOf(groupId)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            group = Group.fromCursor(cursor);
            group.setUnReadMsg(0L);
            insertOrUpdateGroup(group);
        }
        cursor.close();
        return group;
    }
    
    /**
     * Counts groups with unread messages rather than summing them. For example, groups holding 3
     * and 5 unread messages give 2 here and 8 in getAllUnReadMsgCountGroupMemberSettingNotify. The
     * long result is narrowed to int.
     */
    public int getAllUnReadMsgGroupCountGroupMemberSettingNotify(){
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select count(*) from groups, group_members where _id = group_id and user_id = \""
                        + YNoteApplication.getInstance().getUserId_2()
                        + "\" and msg_notification = 0 and unreadMsg > 0  and is_deleted = 0");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }
    
    /**
     * Sums unread counts over groups where the current user's membership row has msg_notification
     * other than 2. This is wider than the msg_notification = 0 filter used by the "SettingNotify"
     * methods, so the two totals can differ.
     */
    public int getAllNeedShowUnReadMsgCount()
    {
        String rawQurey = "select sum(a.%s) from %s a inner join %s b on b.%s = '%s' and a.%s = b.%s where a.%s > 0 and a.%s = 0 and b.%s != %d;";
        rawQurey = String.format(rawQurey, "unreadMsg", "groups", "group_members", "user_id", YNoteApplication.getInstance().getUserId_2(),
                "_id", "group_id", "unreadMsg", "is_deleted", "msg_notification", 2);

        Cursor cursor = getReadableDatabase().rawQuery(rawQurey, null);
        try
        {
            // An aggregate query returns one row even when nothing matches, so the result is read
            // from column 0 of the first row.
            if(cursor.moveToFirst()) {
                return cursor.getInt(0);
            }else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }
    
    public int getAllUnReadMsgCountGroupMemberSettingNotify(){
        
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select sum(unreadMsg) from groups, group_members where _id = group_id and user_id = \""
                        + YNoteApplication.getInstance().getUserId_2()
                        + "\" and msg_notification = 0 and unreadMsg > 0  and is_deleted = 0");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }
    
    public int getAllUnReadMsgCount(){
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select sum(unreadMsg) from groups where unreadMsg > 0  and is_deleted = 0");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }
    
    /**
     * simpleQueryForLong throws SQLiteDoneException when no row matches, so this throws for an
     * unknown or soft-deleted group instead of returning 0.
     */
    public int getAllUnReadMsgCountByGroup(long groupID){
        SQLiteStatement s = getReadableDatabase()
                .compileStatement("select unreadMsg from groups where _id = " + groupID + " and is_deleted = 0");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }

    /**
     * Excludes soft-deleted groups and orders them newest update first. The caller must close the
     * cursor.
     */
    public Cursor getAllGroupsCursor() {
        Cursor cursor = getReadableDatabase().query("groups", null,
                "is_deleted = ?", new String[] { "0" }, null, null,
                "update_time desc", null);
        return cursor;
    }

    /**
     * Org groups come first, from a join with organization that keeps only rows where both sides
     * are not deleted, sorted by org name and then newest update. Groups with orgId -1 follow,
     * newest first. A group whose organization row is missing or deleted appears in neither part.
     * The caller owns the merged cursor, and closing it closes both inner cursors.
     */
    public Cursor getAllGroupsOrderByOrg() {
        String nonOrgQuerySql = String.format(
                "select * from %s where %s = '0' and %s = '-1' order by %s desc",
                "groups", "is_deleted", "orgId", "update_time");
        String orgQuerySql = String.format(
                "select %s.* from %s inner join %s on %s.%s = %s.%s where %s.%s = '0' and %s.%s = '0' order by %s.%s asc, %s.%s desc",
                "groups", "groups", "organization", "groups", "orgId",
                "organization", "_id", "groups", "is_deleted", "organization",
                "is_deleted", "organization", "org_name", "groups",
                "update_time");
        Cursor orgCursor = getReadableDatabase().rawQuery(orgQuerySql, null);
        Cursor nonOrgCursor = getReadableDatabase().rawQuery(nonOrgQuerySql, null);
        MergeCursor cursor = new MergeCursor(new Cursor[] { orgCursor, nonOrgCursor});
        return cursor;
    }

    /**
     * Titles are sorted by the default binary collation. Use getGroupsByOrgIdOrderByCollate for
     * locale order.
     */
    public Cursor getGroupsByOrgId(long orgId) {
        String mainSql = String.format(
                "select * from %s where %s = '0' and %s = %s order by %s asc",
                "groups", "is_deleted", "orgId", String.valueOf(orgId),
                "title");
        return getReadableDatabase().rawQuery(mainSql, null);
    }

    /**
     * COLLATE LOCALIZED sorts titles with Android's locale-aware collation instead of plain byte
     * order.
     */
    public Cursor getGroupsByOrgIdOrderByCollate(long orgId) {
        String mainSql = String
                .format("select * from %s where %s = '0' and %s = %s order by %s COLLATE LOCALIZED",
                        "groups", "is_deleted", "orgId",
                        String.valueOf(orgId), "title");
        return getReadableDatabase().rawQuery(mainSql, null);
    }

    /**
     * Counts every row, including groups flagged is_deleted, unlike the other group queries.
     */
    public int getAllGroupCount() {
        int count = 0;
        String sql = "select count(*) from groups";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        cursor.close();
        return count;
    }

    /**
     * Reads only the first row. Returns null for a null or empty cursor. The caller closes the
     * cursor.
     */
    private Group getGroupFromCursor(Cursor cursor) {
        Group data = null;
        if (cursor != null && cursor.moveToFirst()) {
            data = Group.fromCursor(cursor);
        }
        return data;
    }

    public boolean insertOrUpdateGroupUserMeta(GroupUserMeta data) {
        ContentValues values = new ContentValues();
        values.put("_id", data.getUserID());
        values.put("name", data.getName());
        values.put("sex", data.getSex());
        values.put("location", data.getLocation());
        values.put("signature", data.getSignature());
        values.put("phone", data.getPhone());
        values.put("mailbox", data.getMailbox());
        values.put("photo", data.getPhoto());
        values.put("aliasName", data.getAliasName());
        values.put("modify_time", data.getModifyTime());
        // A real_info_state of 2 is never written by this method; the column is left out of the
        // values in that case.
        if (data.getRealInfoState() != 2) {
            values.put("real_info_state", data.getRealInfoState());
        }
        return DBUtils.replaceValues(getWritableDatabase(), "group_user", values);
    }

    public boolean insertOrUpdateGroupUserRealInfo(GroupUserRealInfo data) {

        ContentValues values = new ContentValues();
        values.put("_id", data.getUserID());
        values.put("name", data.getName());
        values.put("phone", data.getPhone());
        values.put("email", data.getEmail());
        values.put("motify_time", data.getModifyTime());
        values.put("is_deleted", data.isDeleted());

        return DBUtils.replaceValues(getWritableDatabase(), "group_user_real_info", values);
    }

    public boolean deleteGroupUserRealInfo(String userId) {
        getWritableDatabase().delete("group_user_real_info", "_id = ?" , new String[] { userId });
        return true;
    }

    public GroupUserMeta getGroupUserMetaById(String userId) {
        Cursor cursor = getReadableDatabase().query(
                "group_user", null, "_id = ?",
                new String[] { userId }, null, null, null, null);
        try {
            return getGroupUserMetaFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public GroupUserRealInfo getGroupUserRealInfoById(String userId) {
        Cursor cursor = getReadableDatabase().query(
                "group_user_real_info", null,
                "_id = ?",
                new String[] { userId }, null, null, null, null);
        try {
            return getGroupUserRealInfoFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    
    public String getGroupUserAliasName(String userId) {
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select aliasName from group_user where _id = ?");
        try {
            s.bindString(1, userId);
            return s.simpleQueryForString();
        } catch (Exception e) {
            // no such user or no alias: fall back to an empty name
        } finally {
            s.close();
        }
        return "";
    }

    public Cursor getAllGroupUserMetasCursor() {
        Cursor cursor = getReadableDatabase().query("group_user", null, null, null, null, null,
                null, null);
        return cursor;
    }

    private GroupUserMeta getGroupUserMetaFromCursor(Cursor cursor) {
        GroupUserMeta data = null;
        if (cursor != null && cursor.moveToFirst()) {
            data = GroupUserMeta.fromCursor(cursor);
        }
        return data;
    }

    private GroupUserRealInfo getGroupUserRealInfoFromCursor(Cursor cursor) {
        GroupUserRealInfo data = null;
        if (cursor != null && cursor.moveToFirst()) {
            data = GroupUserRealInfo.fromCursor(cursor);
        }
        return data;
    }

    /**
     * Joins user metadata to membership rows of one group, including both accepted and
     * non-accepted members. The caller must close the cursor.
     */
    public Cursor getGroupMemberViewDataById(long groupID) {
        String groupMemberViewIdColumn = DBUtils.getColumnName("group_user",
                "_id");
        String groupMembeViewrUserIdColumn = DBUtils.getColumnName("group_members",
                "user_id");
        String groupMembeViewrGroupIdColumn = DBUtils.getColumnName("group_members",
                "group_id");
        String viewStr = "select distinct *  from group_user, group_members where "
                + groupMemberViewIdColumn + " = " + groupMembeViewrUserIdColumn + " and "
                + groupMembeViewrGroupIdColumn + " = ?";
        Cursor cursor = getReadableDatabase().rawQuery(viewStr, new String[] { String.valueOf(groupID) });
        return cursor;
    }

    /**
     * The char '1' or '0' is formatted unquoted, so accepted is compared as a number, the same way
     * the bound "1"/"0" strings are used in the other accepted filters.
     */
    public Cursor getGroupMemberViewDataById(long groupID, boolean accepted) {
        String mainSql = String
                .format("select distinct * from %s inner join %s on %s.%s = %s.%s where %s.%s = %s and %s.%s = %s",
                        "group_user", "group_members", "group_user",
                        "_id", "group_members", "user_id",
                        "group_members", "group_id", groupID,
                        "group_members", "accepted", accepted ? '1' : '0');
        Cursor cursor = getReadableDatabase().rawQuery(mainSql, null);
        return cursor;
    }

    public boolean insertOrUpdateGroupMemberMeta(GroupMember data) {
        ContentValues values = new ContentValues();
        values.put("user_id", data.getUserID());
        values.put("group_id", data.getGroupID());
        values.put("join_time", data.getJoinTime());
        values.put("accepted", data.isAccepted());
        values.put("group_role", data.getRole());
        values.put("msg_notification", data.getMessageSetting());
        values.put("msg_notification_mode", data.getMessageNotificationMode());

        return DBUtils.replaceValues(getWritableDatabase(), "group_members", values);
    }

    public boolean deleteGroupMemberMeta(GroupMember data) {
        getWritableDatabase().delete("group_members",
                "user_id = ? and group_id = ? ",
                new String[] { data.getUserID(), String.valueOf(data.getGroupID()) });
        return true;
    }

    /**
     * Deletes only the members in the given accepted state. Members in the other state are kept.
     */
    public boolean deleteAllGroupMemberMetaByGroupId(long groupId,
            boolean accepted) {
        getWritableDatabase().delete("group_members",
                "group_id = ? and accepted = ? ",
                new String[] { String.valueOf(groupId), String.valueOf(accepted ? 1 : 0) });
        return true;
    }

    public Cursor getAllGroupMemberMeta() {
        Cursor cursor = getReadableDatabase().query("group_members", null, null, null, null,
                null, null, null);
        return cursor;
    }

    public GroupMember getGroupMemberMetaById(String userId, long groupID) {
        Cursor cursor = getReadableDatabase().query(
                "group_members",
                null,
                "user_id = ? and group_id = ?",
                new String[] { userId, String.valueOf(groupID) }, null, null, null, null);
        try {
            return getGroupMemberMetaFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public Cursor getAllGroupMemberMetasCursorByGroupId(long groupId) {
        Cursor cursor = getReadableDatabase().query(
                "group_members",
                null,
                "group_id = ?",
                new String[] { String.valueOf(groupId) }, null, null, null, null);
        return cursor;
    }

    public Cursor getAllGroupMemberMetasCursorByGroupId(long groupId, boolean accepted) {
        Cursor cursor = getReadableDatabase().query(
                "group_members",
                null,
                "group_id = ?  and accepted = ?",
                new String[] { String.valueOf(groupId), String.valueOf(accepted ? 1 : 0) },
                null, null, null, null);
        return cursor;
    }

    private GroupMember getGroupMemberMetaFromCursor(Cursor cursor) {
        GroupMember data = null;
        if (cursor != null && cursor.moveToFirst()) {
            data = GroupMember.fromCursor(cursor);
        }
        return data;
    }
    
    public boolean insertOrUpdateGroupChatMsg(GroupChatMsg data) {
        ContentValues values = new ContentValues();
        // user_id is only put when the message carries a user, so a message without one is stored
        // without that column in the values.
        if (data.getUser() != null) {
            values.put("user_id", data.getUser().getUserID());
        }
        values.put("group_id", data.getGroupID());
        values.put("_id", data.getMsgID());
        values.put("type", data.getType());
        values.put("msg_time", data.getMsgTime());
        values.put("msg", data.getMsg());
        values.put("is_dirty", data.isDirty());
        values.put("full", data.isFull());
        values.put("longInterval", data.isShowTime());

        return DBUtils.replaceValues(getWritableDatabase(), "group_chat_msg", values);
    }

    public boolean deleteGroupChatMsg(GroupChatMsg data) {
        getWritableDatabase().delete("group_chat_msg", "_id = ?",
                new String[] { String.valueOf(data.getMsgID()) });
        return true;
    }

    public GroupChatMsg getGroupChatMsgById(long groupId, long msgId) {
        Cursor cursor = getReadableDatabase().query(
                "group_chat_msg",
                null,
                "group_id = ? and _id = ?",
                new String[] { String.valueOf(groupId), String.valueOf(msgId) }, null, null, null,
                null);
        try {
            return getGroupChatMsgFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    
    public int getGroupChatMsgCountByGroupId(long groupId){
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select count(*) from group_chat_msg where group_id = \""
                        + groupId + "\"");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }
    
    public int getCachedGroupPersonalNotificationCount() {
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select count(*) from group_personal_notification");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }
    
    public int getCachedGroupNotificationCount() {
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select count(*) from group_notification");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }
    
    public int getCachedGroupTaskNotificationCount(){
        SQLiteStatement s = getReadableDatabase().compileStatement(
            "select count(*) from group_task_notification");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }

    public Cursor getAllGroupChatMsgsCursorByGroupId(long groupId) {
        Cursor cursor = getReadableDatabase()
                .query("group_chat_msg", null, "group_id = ?",
                        new String[] { String.valueOf(groupId) }, null, null,
                        "_id asc", null);
        return cursor;
    }
    
    /**
     * Returns only the messages with full = 0, oldest id first.
     */
    public Cursor getNotFullGroupChatMsgsCursorByGroupId(long groupId){
        Cursor cursor = getReadableDatabase()
                .query("group_chat_msg", null, "group_id = ? and full = 0",
                        new String[] { String.valueOf(groupId) }, null, null,
                        "_id asc", null);
        return cursor;
    }

    /**
     * Returns full messages with ids strictly below lastId, newest first, up to limit rows. With
     * lastId 100 and limit 20 it returns ids 99 downward. getLaterGroupChatMsgsCursorByGroupId
     * includes 100 itself and ascends, so the two pages meet without a gap or an overlap.
     */
    public Cursor getRecentGroupChatMsgsCursorByGroupId(long groupId, long lastId,
            int limit) {
        Cursor cursor = getReadableDatabase().query(
                "group_chat_msg",
                null,
                "group_id = ? and _id < ? and full = 1",
                new String[] { String.valueOf(groupId), String.valueOf(lastId) }, null,
                null, "_id desc", String.valueOf(limit));
        return cursor;
    }
    
    /**
     * lastId is inclusive here, unlike the exclusive bound in
     * getRecentGroupChatMsgsCursorByGroupId. Rows come in ascending id order.
     */
    public Cursor getLaterGroupChatMsgsCursorByGroupId(long groupId, long lastId, int limit) {
        Cursor cursor = getReadableDatabase().query(
                "group_chat_msg",
                null,
                "group_id = ? and _id >= ? and full = 1",
                new String[] { String.valueOf(groupId), String.valueOf(lastId) }, null,
                null, "_id asc", String.valueOf(limit));
        return cursor;
    }

    private GroupChatMsg getGroupChatMsgFromCursor(Cursor cursor) {
        GroupChatMsg data = null;
        if (cursor != null && cursor.moveToFirst()) {
            data = GroupChatMsg.fromCursor(cursor);
        }
        return data;
    }

    /**
     * Orders by msg_time, not _id, and reads only the first row. Returns null when the group has
     * no messages.
     */
    public GroupChatMsg getLastGroupChatMsg(long groupId) {
        GroupChatMsg chatMsg = null;
        String mainSql = String.format("select * from %s where %s = '%s' order by %s desc", 
                "group_chat_msg", "group_id", groupId,
                "msg_time");
        Cursor cursor = getReadableDatabase().rawQuery(mainSql, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    chatMsg = GroupChatMsg.fromCursor(cursor);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        cursor.close();
        return chatMsg;
    }
}
