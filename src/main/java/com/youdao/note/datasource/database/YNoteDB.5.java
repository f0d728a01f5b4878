package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Open helper holding the read and write helpers for the group and peer-to-peer chat, comment,
 * notification and group file tables. Table and column names are written as literals in each
 * method, so a renamed column has to be changed in every query that names it.
 */
public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Returns the newest message in the group that the given user did not send, or null when there
     * is none. The group id is a long and is formatted into the SQL as a quoted literal, so it
     * holds only digits and an optional minus sign.
     */
    public GroupChatMsg getLastGroupChatMsgNotFromCurrentUser(long groupId, String currentUserId) {
        // the user id is bound as an argument; a null id still compares against the text "null"
        String sql = String.format("select * from %s where %s = '%s' and %s != ? order by %s desc",
                "group_chat_msg",
                "group_id", groupId,
                "user_id",
                "msg_time");
        GroupChatMsg msg = null;
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(currentUserId)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                msg = GroupChatMsg.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return msg;
    }
    public boolean insertOrUpdateP2PChatMsg(P2PChatMsg msg) {
        ContentValues values = new ContentValues();
        // When the sender is null, user_id is left out of the values, so this write carries no
        // sender column.
        if (msg.getUser() != null) {
            values.put("user_id", msg.getUser().getUserID());
        }

        if (msg.getTargetUser() != null) {
            values.put("target_user_id", msg.getTargetUser().getUserID());
        }

        values.put("_id", msg.getMsgID());
        values.put("localId", msg.getLocalMsgID());
        values.put("p2p_session_key", msg.getSessionKey());
        values.put("type", msg.getType());
        values.put("msg_time", msg.getMsgTime());
        values.put("msg", msg.getMsg());
        // Booleans go in as 1 or 0. The paging query below matches on full = 1, so a message saved
        // with isFull() false never shows up there.
        values.put("is_dirty", msg.isDirty());
        values.put("full", msg.isFull());
        values.put("longInterval", msg.isShowTime());

        return DBUtils.replaceValues(getWritableDatabase(), "p2p_chat_msg", values);
    }
    /**
     * Pages backwards through a session. It returns only rows with _id strictly below lastMsgID
     * and full = 1, newest id first, and at most limit rows. For example, lastMsgID 100 with limit
     * 20 returns ids 99 downwards, up to 20 rows. The caller owns the returned cursor and must
     * close it.
     */
    public Cursor getRecentP2PChatMsgsCursorBySession(String sessionKey,
            long lastMsgID, int limit) {
        return getReadableDatabase().query("p2p_chat_msg", null,
                "p2p_session_key = ? and "
                + "_id < ? and "
                + "full = 1", new String[]{sessionKey,
                        String.valueOf(lastMsgID)}, null, null,
                "_id desc", String.valueOf(limit));
    }
    public Cursor getP2PChatMsgById(String sessionKey, long id) {
        return getReadableDatabase().query("p2p_chat_msg", null,
                "p2p_session_key = ? and "
                + "_id = ?", new String[]{sessionKey,
                        String.valueOf(id)}, null, null, null, null);
    }
    public int getP2PChatMsgCount() {
        final String countSql = "select count(*) from p2p_chat_msg";
        SQLiteStatement compiledStatement = getReadableDatabase().compileStatement(countSql);
        try {
            // count(*) is a long and is narrowed to int here.
            return (int) compiledStatement.simpleQueryForLong();
        } finally {
            compiledStatement.close();
        }
    }
    public boolean insertOrUpdateP2PSessionEntryItem(P2PSessionEntryItem item) {
        ContentValues values = new ContentValues();
        if (item.showedUser != null) {
            values.put("other_user_id", item.showedUser.getUserID());
        }
        values.put("p2p_session_id", item.sessionID);
        values.put("last_msg", item.message);
        values.put("last_msg_time", item.messageTime);
        values.put("msg_count", item.unReadCount);
        return DBUtils.replaceValues(getWritableDatabase(), "p2p_chat_session", values);
    }
    public P2PSessionEntryItem getP2PSessionEntryItem(String sessionKey) {
        Cursor sessionCursor = getReadableDatabase().query("p2p_chat_session", null,
                "p2p_session_id = ?", new String[]{sessionKey}, null, null, null, null);
        P2PSessionEntryItem item = null;
        if (sessionCursor != null && sessionCursor.moveToFirst()) {
            item = P2PSessionEntryItem.fromCursor(sessionCursor);
        }
        sessionCursor.close();
        return item;
    }

    /**
     * Reads the session row, sets its unread count to 0 and writes the whole item back. When no
     * row matches it returns null and writes nothing.
     */
    public P2PSessionEntryItem clearUnReadP2PMsg(String groupKey) {
        Cursor cursor = getReadableDatabase().query("p2p_chat_session", null,
                "p2p_session_id = ?", new String[]{groupKey}, null, null, null, null);
        P2PSessionEntryItem item = null;
        if (cursor != null && cursor.moveToFirst()) {
            item = P2PSessionEntryItem.fromCursor(cursor);
            item.unReadCount = 0;
            // This rewrites every session column from the item, not only msg_count. A null
            // showedUser leaves other_user_id out of the write.
            insertOrUpdateP2PSessionEntryItem(item);
        }
        cursor.close();
        return item;
    }
    public Cursor getAllP2PSessionsOrderByTime() {
        String sql = String.format("select * from %s order by %s desc",
                "p2p_chat_session", "last_msg_time");
        return getReadableDatabase().rawQuery(sql, null);
    }
    public P2PChatMsg getLastP2PChatMsgOrderByTime() {
        String sql = String.format("select * from %s order by %s desc limit 1",
                "p2p_chat_msg", "msg_time");
        P2PChatMsg msg = null;
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            msg = P2PChatMsg.fromCursor(cursor);
        }
        cursor.close();
        return msg;
    }
    public int getP2PChatSessionCount() {
        final String countSql = "select count(*) from p2p_chat_session";
        SQLiteStatement compiledStatement = getReadableDatabase().compileStatement(countSql);
        try {
            return (int) compiledStatement.simpleQueryForLong();
        } finally {
            compiledStatement.close();
        }
    }

    public int getAllUnReadP2PMsgCount() {
        // Only sessions with a positive msg_count are added up, so zero or negative counts never
        // reduce the total.
        final String sql = "select sum(msg_count) from p2p_chat_session where msg_count > 0";
        SQLiteStatement compiledStatement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) compiledStatement.simpleQueryForLong();
        } finally {
            compiledStatement.close();
        }
    }

    public int getAllUnReadP2PSessionCount() {
        // Uses the same msg_count > 0 test as the sum above, so the session count and the message
        // total agree on what counts as unread.
        final String sql = "select count(*) from p2p_chat_session where msg_count > 0";
        SQLiteStatement compiledStatement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) compiledStatement.simpleQueryForLong();
        } finally {
            compiledStatement.close();
        }
    }

    public boolean insertOrUpdateGroupFileComment(GroupFileComment comment) {
        ContentValues values = new ContentValues();

        if (comment.getCommenter() != null) {
            values.put("commenter", comment.getCommenter().getUserID());
        }
        values.put("group_id", comment.getGroupId());
        values.put("_id", comment.getId());
        values.put("content", comment.getContent());
        values.put("create_time", comment.getCreateTime());
        values.put("file_id", comment.getFileID());
        values.put("is_deleted", comment.isDeleted());
        values.put("parent_id", comment.getParentId());

        return DBUtils.replaceValues(getWritableDatabase(), "group_file_comment", values);
    }
    /**
     * Returns true even when no comment matched the file id.
     */
    public boolean deleteGroupFileCommentByFileID(long fileId) {
        getWritableDatabase().delete("group_file_comment",
                "file_id = ?", new String[]{String.valueOf(fileId)});
        return true;
    }
    public GroupFileComment getGroupFileCommentById(long commentId) {
        Cursor cursor = getReadableDatabase().query("group_file_comment", null,
                "_id = ?", new String[]{String.valueOf(commentId)},
                null, null, null, null);
        try {
            return getGroupFileCommentFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    public Cursor getAllGroupFileCommentsCursorByFileId(long fileId) {
        return getReadableDatabase().query("group_file_comment", null,
                "file_id = ? and is_deleted = 0 ",
                new String[]{String.valueOf(fileId)}, null, null,
                "create_time desc", null);
    }
    public int getGroupFileCommentCountByFileId(long fileId) {
        // The file id is concatenated into the SQL as a quoted literal. Only comments not marked
        // deleted are counted, the same filter as the cursor query above.
        String sql = "select count(*) from group_file_comment"
                    + " where file_id = \"" + fileId  + "\" and "
                    + "is_deleted = 0";
        SQLiteStatement compiledStatement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) compiledStatement.simpleQueryForLong();
        } finally {
            compiledStatement.close();
        }
    }
    /**
     * Reads only the first row and leaves closing the cursor to the caller.
     */
    private GroupFileComment getGroupFileCommentFromCursor(Cursor cursor) {
        GroupFileComment comment = null;
        if (cursor != null && cursor.moveToFirst()) {
            comment = GroupFileComment.fromCursor(cursor);
        }
        return comment;
    }
    public boolean insertOrUpdateGroupNotification(GroupNotification notification) {
        ContentValues values = new ContentValues();
        if (notification.getApplier() != null) {
            values.put("applier", notification.getApplier().getUserID());
        }

        if (notification.getConfirmer() != null) {
            values.put("confirmer", notification.getConfirmer().getUserID());
        }
        values.put("group_id", notification.getGroupID());
        values.put("groupName", notification.getGroupName());
        values.put("groupPhoto", notification.getGroupPhoto());
        values.put("_id", notification.getNotificationID());
        values.put("type", notification.getType());
        values.put("msg_time", notification.getMsgTime());
        values.put("msg", notification.getMsg());
        values.put("full", notification.isFull());
        values.put("org_id", notification.getOrgID());
        values.put("orgName", notification.getOrgName());
        return DBUtils.replaceValues(getWritableDatabase(), "group_notification", values);
    }
    public boolean deleteGroupNotification(GroupNotification notification) {
        getWritableDatabase().delete("group_notification",
                "_id = ?", new String[]{notification.getNotificationID()});
        return true;
    }
    public boolean clearGroupNotification() {
        getWritableDatabase().delete("group_notification", null, null);
        return true;
    }

    public GroupNotification getGroupNotificationById(String notificationId) {
        Cursor cursor = getReadableDatabase().query("group_notification", null,
                "_id = ?", new String[]{notificationId},
                null, null, null, null);
        try {
            return getGroupNotificationFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    public Cursor getAllGroupNotificationCursorByGroupId(long groupId) {
        return getReadableDatabase().query("group_notification", null,
                "group_id = ?", new String[]{String.valueOf(groupId)},
                null, null, null, null);
    }
    public List<GroupNotification> getGroupNotificationNewest(int number) {
        List<GroupNotification> ret = new ArrayList<GroupNotification>();
        if (number > 0) {
            // The limit "0, n" means offset 0 and at most n rows, newest msg_time first. For
            // example, number 5 gives "0, 5". A number of 0 or less returns an empty list without
            // querying.
            Cursor cursor = getReadableDatabase().query("group_notification",
                    null, null, null, null, null, "msg_time desc", "0, " + number);
            if (cursor.moveToFirst()) {
                do {
                    ret.add(GroupNotification.fromCursor(cursor));
                } while (cursor.moveToNext());

            }
        }
        return ret;
    }
    private GroupNotification getGroupNotificationFromCursor(Cursor cursor) {
        GroupNotification groupNotification = null;
        if (cursor != null && cursor.moveToFirst()) {
            groupNotification = GroupNotification.fromCursor(cursor);
        }
        return groupNotification;
    }
    public boolean insertOrUpdateGroupPersonalNotification(GroupPersonalNotification notification) {
        ContentValues values = new ContentValues();
        if (notification.getApplier() != null) {
            values.put("applier", notification.getApplier().getUserID());
        }

        if (notification.getConfirmer() != null) {
            values.put("confirmer", notification.getConfirmer().getUserID());
        }
        values.put("group_id", notification.getGroupID());
        values.put("groupName", notification.getGroupName());
        values.put("_id", notification.getNotificationID());
        values.put("type", notification.getType());
        values.put("msg_time", notification.getMsgTime());
        values.put("msg", notification.getMsg());
        values.put("full", notification.isFull());
        values.put("file_id", notification.getFileId());
        values.put("file_name", notification.getFileName());
        values.put("replied_id", notification.getRepliedId());
        values.put("replied_message", notification.getRepliedMessage());
        return DBUtils.replaceValues(getWritableDatabase(), "group_personal_notification", values);
    }
    public boolean clearGroupPersonalNotification() {
        getWritableDatabase().delete("group_personal_notification", null, null);
        return true;
    }
    public GroupPersonalNotification getGroupPersonalNotificationById(String notificationId) {
        Cursor cursor = getReadableDatabase().query("group_personal_notification", null,
                "_id = ?", new String[]{notificationId},
                null, null, null, null);
        // The cursor is handed to the helper, which closes it after reading a first row.
        return getGroupPersonalNotificationFromCursor(cursor);
    }
    public List<GroupPersonalNotification> getGroupPersonalNotificationNewest(int number) {
        List<GroupPersonalNotification> ret = new ArrayList<GroupPersonalNotification>();
        if (number > 0) {
            Cursor cursor = getReadableDatabase().query("group_personal_notification",
                    null, null, null, null, null, "msg_time desc", "0, " + number);
            if (cursor.moveToFirst()) {
                do {
                    ret.add(GroupPersonalNotification.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        }
        return ret;
    }
    /**
     * Unlike the comment and notification helpers, this helper closes the cursor itself, but only
     * inside the branch that found a row.
     */
    private GroupPersonalNotification getGroupPersonalNotificationFromCursor(Cursor cursor) {
        GroupPersonalNotification ret = null;
        if (cursor != null && cursor.moveToFirst()) {
            try {
                ret = GroupPersonalNotification.fromCursor(cursor);
            } finally {
                cursor.close();
            }
        }
        return ret;
    }
    public boolean insertOrUpdateGroupTaskNotification(GroupTaskNotification notification) {
        ContentValues values = new ContentValues();
        if (notification.getApplier() != null) {
            values.put("applier", notification.getApplier().getUserID());
        }
        if (notification.getConfirmer() != null) {
            values.put("confirmer", notification.getConfirmer().getUserID());
        }
        values.put("_id", notification.getNotificationId());
        values.put("type", notification.getType());
        // This table names its columns time, message, group_name and group_photo.
        // group_notification uses msg_time, msg, groupName and groupPhoto, so values cannot be
        // copied between the two by column name.
        values.put("time", notification.getMsgTime());
        values.put("group_id", notification.getGroupId());
        values.put("group_name", notification.getGroupName());
        values.put("group_photo", notification.getGroupPhoto());
        values.put("message", notification.getMsg());
        values.put("at_src_id", notification.getAtSrcId());
        values.put("task_id", notification.getTaskId());
        values.put("task_name", notification.getTaskName());
        return DBUtils.replaceValues(getWritableDatabase(), "group_task_notification", values);
    }
    public boolean clearGroupTaskNotification(){
        getWritableDatabase().delete("group_task_notification", null, null);
        return true;
    }
    public List<GroupTaskNotification> getGroupTaskNotificationNewest(int number) {
        List<GroupTaskNotification> ret = new ArrayList<GroupTaskNotification>();
        if (number > 0) {
            // Sorts on the time column written above, not on msg_time.
            Cursor cursor = getReadableDatabase().query("group_task_notification",
                    null, null, null, null, null, "time desc",
                    "0, " + number);
            if (cursor.moveToFirst()) {
                do {
                    ret.add(GroupTaskNotification.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        }
        return ret;
    }
    public GroupTaskNotification getGroupTaskNotificationById(String notificationId) {
        Cursor cursor = getReadableDatabase().query("group_task_notification", null,
                "_id = ?", new String[]{notificationId}, null, null, null, null);
        return getGroupTaskNotificationFromCursor(cursor);
    }
    private GroupTaskNotification getGroupTaskNotificationFromCursor(Cursor cursor) {
        GroupTaskNotification ret = null;
        if (cursor != null && cursor.moveToFirst()) {
            try {
                ret = GroupTaskNotification.fromCursor(cursor);
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    public boolean insertOrUpdateGroupFileMeta(GroupFileMeta fileMeta) {
        ContentValues values = new ContentValues();
        values.put("_id", fileMeta.getFileID());
        values.put("group_id", fileMeta.getGroupID());
        values.put("parent_id", fileMeta.getParentID());
        values.put("filename", fileMeta.getFileName());
        // The pinyin form is derived from the filename at write time. A filename change keeps the
        // two columns in step only if it goes through this method.
        values.put("filename_pinyin", StringUtils.hanziToPinyin(fileMeta.getFileName()));
        values.put("length", fileMeta.getLength());
        values.put("version", fileMeta.getVersion());
        if(fileMeta.getCreator() != null) {
            values.put("creator", fileMeta.getCreator().getUserID());
        }
        if(fileMeta.getModifier() != null) {
            values.put("modifier", fileMeta.getModifier().getUserID());
        }
        // Directory, dirty, deleted, downloaded, history and draft flags are stored as 1 or 0. The
        // root lookup below matches on directory = 1.
        values.put("directory", fileMeta.isDir());
        values.put("is_dirty", fileMeta.isDirty());
        values.put("is_deleted", fileMeta.isDeleted());
        values.put("childNum", fileMeta.getChildNum());
        values.put("downloaded", fileMeta.isDownloaded());
        values.put("create_time", fileMeta.getCreateTime());
        values.put("lastUpdateTime", fileMeta.getLastUpdateTime());
        values.put("historyVersion", fileMeta.isHistoryVersion());
        values.put("transmit_id", fileMeta.getTransmitId());

        values.put("domain", fileMeta.getDomain());
        values.put("draft", fileMeta.isDraft());
        values.put("draftId", fileMeta.getDraftId());

        values.put("title", fileMeta.getTitle());
        values.put("commentNum", fileMeta.getCommentNum());
        values.put("editorType", fileMeta.getEditorType());
        values.put("authCode", fileMeta.getAuthCode());
        values.put("dirty_note_index_num", fileMeta.getDirtyNoteIndexNum());
        values.put("accessCode", fileMeta.getAccessCode());
        return DBUtils.replaceValues(getWritableDatabase(), "group_file_meta", values);
    }
    /**
     * Deletes only the row with this file id and this version. Other versions stored under the
     * same id remain.
     */
    public boolean deleteGroupFile(GroupFileMeta fileMeta) {
        getWritableDatabase().delete("group_file_meta",
                "_id = ? and version = ?",
                new String[]{String.valueOf(fileMeta.getFileID()), String.valueOf(fileMeta.getVersion())});
        return true;
    }
    /**
     * The root is the row in the group with parent_id 0 and directory = 1. Only the first such row
     * is returned, or null if there is none.
     */
    public GroupFileMeta getRootGroupFileMetaByGroupId(long groupId) {
        Cursor cursor = getReadableDatabase().query("group_file_meta", null,
                "group_id = ? and parent_id = 0 and "
                + "directory = 1", new String[]{String.valueOf(groupId)},
                null, null, null, null);
        try {
            return getGroupFileMetaFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    public GroupFileMeta getGroupFileMetaById(long fileId, int version) {
        Cursor cursor = getReadableDatabase().query("group_file_meta", null,
                "_id = ? and version = ?",
                new String[]{String.valueOf(fileId), String.valueOf(version)},
                null, null, null, null);
        try {
            return getGroupFileMetaFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * With no version given, rows are sorted by version descending, so the first row read is the
     * highest version stored for the id.
     */
    public GroupFileMeta getGroupFileMetaById(long fileId) {
        Cursor cursor = getReadableDatabase().query("group_file_meta", null,
                "_id = ?", new String[]{String.valueOf(fileId)},
                null, null, "version desc", null);
        try {
            return getGroupFileMetaFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * Runs the same query as getGroupFileMetaById(long), so the highest stored version is the one
     * read.
     */
    public GroupNoteMeta getGroupNoteMetaById(long fileId) {
        Cursor cursor = getReadableDatabase().query("group_file_meta", null,
                "_id = ?", new String[]{String.valueOf(fileId)},
                null, null, "version desc", null);
        try {
            return getGroupNoteMeta(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * Any stored version of the id counts as present.
     */
    public boolean hasGroupFileMeta(long fileId) {
        Cursor cursor = getReadableDatabase().query("group_file_meta", null,
                "_id = ?", new String[]{String.valueOf(fileId)}, null, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
