package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.youdao.note.data.GroupExt;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.SyncInfo;
import com.youdao.note.data.group.DeptMemberMeta;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.group.taskmgmt.GtaskAttachment;
import com.youdao.note.data.group.taskmgmt.GtaskComment;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import java.util.ArrayList;
import java.util.List;

public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Reads only the first row and returns null on an empty cursor. The caller keeps ownership and
     * closes the cursor.
     */
    private GroupExt getGroupExtFromCursor(Cursor cursor) {
        GroupExt groupExt = null;
        if (cursor.moveToFirst()) {
            groupExt = GroupExt.fromCursor(cursor);
        }
        return groupExt;
    }

    public boolean insertOrUpdateGtasklistMeta(GtasklistMeta gtasklistMeta) {
        ContentValues values = new ContentValues();
        // This table's group column is spelled group_Id. SQLite matches column names
        // case-insensitively, so group_id in other statements reaches it too.
        values.put("_id", gtasklistMeta.getId());
        values.put("group_Id", gtasklistMeta.getGroupId());
        values.put("title", gtasklistMeta.getTitle());
        // The boolean is stored as 1 or 0, which the "deleted = 0" filters in the queries depend
        // on.
        values.put("deleted", gtasklistMeta.isDeleted());
        values.put("create_time", gtasklistMeta.getCreateTime());
        values.put("modify_time", gtasklistMeta.getModifyTime());
        values.put("last_update_time", gtasklistMeta.getLastUpdateTime());
        values.put("last_updater", gtasklistMeta.getLastUpdater());
        values.put("version", gtasklistMeta.getVersion());
        values.put("status", gtasklistMeta.getStatus());
        values.put("tags", gtasklistMeta.getTags());
        values.put("priority", gtasklistMeta.getPriority());
        values.put("creator", gtasklistMeta.getCreator());
        values.put("modifier", gtasklistMeta.getModifier());
        values.put("comments_num", gtasklistMeta.getCommentNum());
        values.put("props", gtasklistMeta.getProps());
        values.put("task_num", gtasklistMeta.getTaskNum());
        return DBUtils.replaceValues(getWritableDatabase(), "group_tasklist", values);
    }

    /**
     * The caller closes the returned cursor. Lists are ordered newest created first.
     */
    public Cursor listAllGtasklistInGroup(long groupId) {
        final String GROUP_TASKLIST_QUERY_STATEMENT = "select * from %s where %s = %s and %s = 0 order by %s desc";
        String sql = String.format(GROUP_TASKLIST_QUERY_STATEMENT, "group_tasklist", "group_Id", groupId, "deleted", "create_time");
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    /**
     * Removes every tasklist row in the group, deleted or not. The return value is always true,
     * whatever number of rows was removed.
     */
    public boolean clearGtasklistMetaInGroup(long groupId) {
        getWritableDatabase().delete("group_tasklist", "group_Id = ?", new String[] {groupId+""});
        return true;
    }
    public boolean insertOrUpdateGtaskMeta(GtaskMeta gtaskMeta) {
        ContentValues values = new ContentValues();
        values.put("_id", gtaskMeta.getId());
        values.put("group_id", gtaskMeta.getGroupId());
        values.put("title", gtaskMeta.getTitle());
        values.put("deleted", gtaskMeta.isDeleted());
        values.put("create_time", gtaskMeta.getCreateTime());
        values.put("modify_time", gtaskMeta.getModifyTime());
        values.put("expect_finish_time", gtaskMeta.getExpectFinishTime());
        values.put("excutor", gtaskMeta.getExecutor());
        values.put("finish_time", gtaskMeta.getFinishTime());
        values.put("last_update_time", gtaskMeta.getLastUpdateTime());
        values.put("last_updater", gtaskMeta.getLastUpdater());
        values.put("version", gtaskMeta.getVersion());
        values.put("status", gtaskMeta.getStatus());
        values.put("priority", gtaskMeta.getPriority());
        values.put("creator", gtaskMeta.getCreator());
        values.put("modifier", gtaskMeta.getModifier());
        // Column names such as taslist_id and excutor must stay spelled exactly as in the table.
        // The delete and query statements below use the same spellings.
        values.put("taslist_id", gtaskMeta.getTasklistId());
        values.put("comments_num", gtaskMeta.getCommentNum());
        values.put("entry_props", gtaskMeta.getEntryProps());
        values.put("structed_storage_info", gtaskMeta.getStructStorageInfo());
        values.put("attachment_num", gtaskMeta.getAttachmentNum());
        return DBUtils.replaceValues(getWritableDatabase(), "group_task", values);
    }

    /**
     * Always returns true, even when no row matched.
     */
    public boolean deleteGtaskMeta(long groupId, long gtaskId) {
        getWritableDatabase().delete("group_task", "group_id = ? and _id = ?", new String[] {groupId+"", gtaskId+""});
        return true;
    }

    /**
     * Removes the tasks of one list. Their comments and attachments are not touched here.
     */
    public boolean deleteGtaskMetaByList(long groupId, long tasklistId) {
        getWritableDatabase().delete("group_task", "group_id = ? and taslist_id = ?", new String[] {groupId+"", tasklistId+""});
        return true;
    }

    /**
     * The group, list and status values are longs and ints formatted into the SQL, so only numbers
     * enter the text. Status 0 is what this method lists as unfinished. Rows with deleted set are
     * skipped, and the newest are returned first.
     */
    public Cursor listAllUnFinishedGtaskInList(long groupId, long tasklistId) {
        final String GTASK_QUERY_STATEMENT = "select * from %s where %s = %s and %s = %s and %s = 0 " +
                "and %s = %s order by %s desc";
        String sql = String.format(GTASK_QUERY_STATEMENT, "group_task", "group_id", groupId, "taslist_id", tasklistId, "deleted", "status", 0, "create_time");
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    /**
     * Same query as the unfinished list, with status 2 as the finished state.
     */
    public Cursor listAllFinishedGtaskInList(long groupId, long tasklistId) {
        final String GTASK_QUERY_STATEMENT = "select * from %s where %s = %s and %s = %s and %s = 0 " +
                "and %s = %s order by %s desc";
        String sql = String.format(GTASK_QUERY_STATEMENT, "group_task", "group_id", groupId, "taslist_id", tasklistId, "deleted", "status", 2, "create_time");
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    /**
     * Removes every task row of the group, including logically deleted ones.
     */
    public boolean clearGtaskMetaInGroup(long groupId) {
        getWritableDatabase().delete("group_task", "group_id = ?", new String[] {groupId+""});
        return true;
    }

    /**
     * Deleted tasks are filtered out, so a logically deleted id yields an empty cursor. The caller
     * must close the cursor.
     */
    public Cursor getGtaskMetaById(long groupId, long gtaskId) {
        Cursor cursor = getReadableDatabase().query("group_task", null,
                String.format("%s = %s and %s = %s and %s = 0", "_id", gtaskId, "group_id", groupId, "deleted"),
                null, null, null, null);
        return cursor;
    }

    /**
     * Same as getGtaskMetaById, for tasklists. Note the group_Id spelling.
     */
    public Cursor getGtasklistMetaById(long groupId, long gtasklistId) {
        Cursor cursor = getReadableDatabase().query("group_tasklist", null,
                String.format("%s = %s and %s = %s and %s = 0", "_id", gtasklistId, "group_Id", groupId, "deleted"),
                null, null, null, null);
        return cursor;
    }

    /**
     * Removes exactly the rows that the per-user time queries select, whatever their status or
     * deleted flag.
     */
    public boolean deleteGtaskByUser(String username) {
        getWritableDatabase().delete("group_task", "excutor = ? or (creator = ? and "
                + "excutor = '')", new String[] {username, username});
        return true;
    }

    /**
     * Matches open tasks the user executes, plus tasks the user created that have no executor
     * (empty string only; a NULL executor does not match). Tasks are kept when their expected
     * finish time is at or after startTime, or is 0. With startTime 1000, times 1500 and 0 are
     * kept and 900 is dropped. The ascending sort puts the 0 rows first.
     */
    public Cursor listGtasksWithStartTimeForUser(String username, long startTime) {
        // quotes are doubled so the user id stays inside its SQL string literal
        String escapedUsername = username == null ? null : username.replace("'", "''");
        Cursor cursor = getReadableDatabase().query("group_task",
                null, String.format("(%s = '%s' or (%s = '%s' and %s = ''))"
                        + " and %s = %s and (%s >= %s or %s = 0) and %s = 0 "
                        + "order by %s asc, %s asc",
                        "excutor", escapedUsername, "creator", escapedUsername, "excutor",
                        "status", 0, "expect_finish_time",
                        startTime, "expect_finish_time", "deleted",
                        "expect_finish_time", "create_time"), null, null, null, null);

        return cursor;
    }

    /**
     * Uses the same user match as the start-time query, but keeps only expected finish times that
     * are nonzero and strictly below endTime. With endTime 1000, times 999 and 1 are kept, while
     * 1000 and 0 are dropped.
     */
    public Cursor listGtasksWithEndTimeForUser(String username, long endTime) {
        // quotes are doubled so the user id stays inside its SQL string literal
        String escapedUsername = username == null ? null : username.replace("'", "''");
        Cursor cursor = getReadableDatabase().query("group_task",
                null, String.format("(%s = '%s' or (%s = '%s' and %s = ''))"
                        + " and %s = %s and %s < %s and %s != 0 and %s = 0"
                        + " order by %s asc, %s asc",
                        "excutor", escapedUsername, "creator", escapedUsername, "excutor",
                        "status", 0, "expect_finish_time",
                        endTime, "expect_finish_time", "deleted",
                        "expect_finish_time", "create_time"), null, null, null, null);

        return cursor;
    }

    /**
     * The window is half-open. With start 100 and end 200, a task due at 100 is kept and one due
     * at 200 is not. A time of 0 falls inside only if startTime is 0 or less.
     */
    public Cursor listGtasksInRangeTimeForUser(String username, long startTime, long endTime) {
        // quotes are doubled so the user id stays inside its SQL string literal
        String escapedUsername = username == null ? null : username.replace("'", "''");
        Cursor cursor = getReadableDatabase().query("group_task",
                null, String.format("(%s = '%s' or (%s = '%s' and %s = '')) "
                        + "and %s = %s and %s >= %s and %s < %s and %s = 0 "
                        + "order by %s asc", "excutor",
                        escapedUsername, "creator", escapedUsername, "excutor", "status",
                        0,
                        "expect_finish_time", startTime, "expect_finish_time", endTime,
                        "deleted", "expect_finish_time"), null, null, null, null);
        return cursor;
    }

    /**
     * If the commenter is null, the commenter column is left out of the values rather than
     * written.
     */
    public boolean insertOrUpdateGtaskComment(GtaskComment gtaskComment) {
        ContentValues values = new ContentValues();

        // 允许存储匿名用户，即commenter为空。
        if (gtaskComment.getCommenter() != null)
            values.put("commenter", gtaskComment.getCommenter().getUserID());
        values.put("group_id", gtaskComment.getGroupId());
        values.put("_id", gtaskComment.getId());
        values.put("content", gtaskComment.getContent());
        values.put("create_time", gtaskComment.getCreateTime());
        values.put("task_id", gtaskComment.getTaskId());
        values.put("is_deleted", gtaskComment.isDeleted());
        values.put("parent_id", gtaskComment.getParentId());

        return DBUtils.replaceValues(getWritableDatabase(), "group_task_comment", values);
    }

    public boolean insertOrUpdateGtaskAttachment(GtaskAttachment gtaskAttachment) {
        ContentValues values = new ContentValues();
        values.put("task_id", gtaskAttachment.getTaskId());
        values.put("file_id", gtaskAttachment.getFileId());
        values.put("file_name", gtaskAttachment.getFileName());
        values.put("parent_id", gtaskAttachment.getParentId());
        return DBUtils.replaceValues(getWritableDatabase(), "group_task_attachment", values);
    }

    /**
     * Physically removes the task's comments, including those only marked is_deleted.
     */
    public boolean deleteGtaskCommentByTaskId(long groupId, long taskId) {
        getWritableDatabase().delete("group_task_comment", "group_id = ? and " +
                "task_id = ?", new String[] {String.valueOf(groupId), String.valueOf(taskId)});
        return true;
    }

    /**
     * Returns null when no comment has this id or the comment is logically deleted. The cursor is
     * closed on every path.
     */
    public GtaskComment getGtaskCommentById(long commentId) {
        // 逻辑删除的评论不再查询
        Cursor cursor = getReadableDatabase().query("group_task_comment", null,
                "_id = ? and is_deleted = 0",
                new String[] {String.valueOf(commentId)}, null, null, null, null);
        try {
            return getGtaskCommentFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * 直接获取Cursor
     */
    public Cursor getAllGtaskCommentsCursorByTaskId(long groupId, long taskId) {
        // 逻辑删除的评论不再查询
        Cursor cursor = getReadableDatabase().query("group_task_comment", null,
                "group_id = ? and task_id = ? and is_deleted = 0",
                new String[] {String.valueOf(groupId), String.valueOf(taskId)}, null, null, "create_time desc", null);
        return cursor;
    }

    public int getGtaskCommentCountByTaskId(long groupId, long taskId) {
        // 逻辑删除的评论不再查询
        final String statement = "select count(*) from group_task_comment"
                + " where group_id = " + "\"" +
                String.valueOf(groupId) + "\"" + " and task_id = " + "\"" +
                String.valueOf(taskId) + "\"" + " and is_deleted = 0";
        SQLiteStatement sqLiteStatement = getReadableDatabase().compileStatement(statement);
        // The compiled statement is closed even when the query throws.
        try {
            return (int) sqLiteStatement.simpleQueryForLong();
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * Unlike the other cursor helpers, this one accepts a null cursor and returns null for it.
     */
    private GtaskComment getGtaskCommentFromCursor(Cursor cursor) {
        GtaskComment gtaskComment = null;
        if (cursor != null && cursor.moveToFirst()) {
            gtaskComment = GtaskComment.fromCursor(cursor);
        }
        return gtaskComment;
    }

    /**
     * 获取同步时本地存储记录的最新的commentId
     * @return 当没有读取到数据时，返回值为0
     */
    public long getLatestCommentIdForSync(long groupId, long taskId) {
        Cursor cursor = getReadableDatabase().query("group_task_comment_sync", null,
                "group_id = ? and task_id = ?",
                new String[] {String.valueOf(groupId), String.valueOf(taskId)}, null, null, null);
        long latestCommentId = 0l;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // If the column were missing, getColumnIndex would return -1 and getLong would
                    // fail.
                    latestCommentId = cursor.getLong(cursor.getColumnIndex("last_sync_comment_id"));
                }
            } finally {
                cursor.close();
            }
        }

        return latestCommentId;
    }

    /**
     * Returns an empty list, never null, when the task has no attachments.
     */
    public List<GtaskAttachment> getGtaskAttachmentsByTaskId(long taskId) {
        Cursor cursor = getReadableDatabase().query("group_task_attachment", null,
                "task_id = ?",
                new String[] {String.valueOf(taskId)}, null, null, null);
        List<GtaskAttachment> attachments = new ArrayList<GtaskAttachment>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    attachments.add(GtaskAttachment.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return attachments;
    }

    /**
     * Always returns true, even when nothing was deleted.
     */
    public boolean deleteGtaskAttachmentByTaskId(long taskId) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("group_task_attachment",
                "task_id = ?",
                new String[] {String.valueOf(taskId)});
        return true;
    }

    /**
     * 同步后更新记录的最新的CommentId
     */
    public boolean updateOrInsertLatestCommentIdForSync(GtaskComment gtaskComment) {
        ContentValues values = new ContentValues();
        values.put("group_id", gtaskComment.getGroupId());
        values.put("task_id", gtaskComment.getTaskId());
        values.put("last_sync_comment_id", gtaskComment.getId());
        return DBUtils.replaceValues(getWritableDatabase(), "group_task_comment_sync", values);
    }

    /**
     * The user id is the row key, so each user has one sync_info row.
     */
    public boolean insertOrUpdateSyncInfo(SyncInfo syncInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", syncInfo.getUserId());
        contentValues.put("last_share_doc_sync_time", syncInfo.getSharedDocLastSyncTime());
        return DBUtils.replaceValues(getWritableDatabase(), "sync_info", contentValues);
    }

    /**
     * Returns null when no sync_info row exists for userId.
     */
    public SyncInfo getSyncInfoByUserId(String userId) {
        Cursor cursor = getReadableDatabase().query("sync_info", null,
                "_id = ?", new String[]{userId}, null, null, null, null);
        try {
            return getSyncInfoFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when the cursor is empty. The cursor is not closed here.
     */
    private SyncInfo getSyncInfoFromCursor(Cursor cursor) {
        SyncInfo syncInfo = null;
        if (cursor.moveToFirst()) {
            syncInfo = SyncInfo.fromCursor(cursor);
        }
        return syncInfo;
    }

    // Mycenter Note Meta Begin

    public Cursor getMySharedEntries(int limits) {
        // A row with a non-null ownerId and is_deleted 0 is listed as a shared entry. The aliases
        // rename note_meta columns to the names cursor readers expect. The constant 0 AS
        // is_directory marks every row as a non-directory.
        String statement = "select %s from %s where %s not null and %s = 0 order by %s desc limit %d;";
        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "modify_time", limits
        );
        return getReadableDatabase().rawQuery(sql, null);
    }


    public Cursor getMySharedEntriesSortByTitle(int limits) {
        // "name" is the select alias of title, so the rows sort by title under Android's LOCALIZED
        // collation.
        String statement = "select %s from %s where %s not null and %s = 0 order by %s COLLATE LOCALIZED limit %d;";
        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "name", limits
        );
        return getReadableDatabase().rawQuery(sql, null);
    }


    public Cursor getMySharedEntriesSortByCreateTime(int limits) {
        String statement = "select %s from %s where %s not null and %s = 0 order by %s desc limit %d;";
        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "create_time", limits
        );
        return getReadableDatabase().rawQuery(sql, null);
    }


    public Cursor getMySharedEntries(String keyword) {
        String searchString = DBUtils.escape(keyword);
        // %% in the format yields a literal %, so keyword "ab" becomes like '%ab%'. The escape
        // character is '!', so DBUtils.escape must mark wildcards with '!' for them to match
        // literally.
        String statement = "select %s from %s where %s not null and %s = 0 and %s like '%%%s%%' escape '!';";

        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "title", searchString);
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Rows that are dirty and have an owner are the shared notes still waiting to be synced. The
     * list is presized to the row count.
     */
    public ArrayList<NoteMeta> getDirtyMySharedNoteMetas() {
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("is_dirty = 1").append(" and ");
        selectionBuilder.append("ownerId not NULL");
        Cursor cursor = getReadableDatabase().query("note_meta",
                null, selectionBuilder.toString(), null, null, null, null);
        ArrayList<NoteMeta> result = new ArrayList<>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                result.add(NoteMeta.fromCursor(cursor));
            }
        }
        finally {
            cursor.close();
        }
        return result;
    }
    //Mycenter Note Meta End

    //Group department
    public boolean insertOrUpdateGroupDeptMeta(GroupDeptMeta groupDeptMeta) {
        ContentValues values = new ContentValues();
        values.put("dept_id", groupDeptMeta.getDeptId());
        values.put("parent_id", groupDeptMeta.getParentId());
        values.put("org_id", groupDeptMeta.getOrgId());
        values.put("dept_name", groupDeptMeta.getDeptName());
        return DBUtils.replaceValues(getWritableDatabase(), "group_dept", values);
    }

    public boolean insertOrUpdateGroupDeptLut(String userId, long lut) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("lut", lut);
        return DBUtils.replaceValues(getWritableDatabase(), "group_dept_ext", values);
    }

    public boolean insertOrUpdateDeptMemberMeta(DeptMemberMeta deptMemberMeta) {
        ContentValues values = new ContentValues();
        values.put("user_id", deptMemberMeta.getUserId());
        values.put("dept_id", deptMemberMeta.getDeptId());
        values.put("member_id", deptMemberMeta.getDeptMemberId());
        return DBUtils.replaceValues(getWritableDatabase(), "dept_members", values);
    }

    public boolean deleteGroupDeptMeta(String deptId) {
        getWritableDatabase().delete("group_dept", "dept_id = ?", new String[] {deptId});
        return true;
    }

    public boolean deleteDeptMemberMeta(String memberId) {
        getWritableDatabase().delete("dept_members", "member_id = ?", new String[] {memberId});
        return true;
    }

    public boolean deleteDeptMemberByUserId(String userId) {
        getWritableDatabase().delete("dept_members", "user_id = ?", new String[] {userId});
        return true;
    }

    /**
     * Returns the row whose dept_id equals the given id, or null if there is none.
     */
    public GroupDeptMeta getParentDeptMeta(String deptId) {
        Cursor cursor = getReadableDatabase().query("group_dept", null,
                "dept_id = ?", new String[]{deptId}, null, null, null, null);
        GroupDeptMeta groupDeptMeta = null;
        try {
            if (cursor.moveToFirst()) {
                groupDeptMeta = GroupDeptMeta.fromCursor(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return groupDeptMeta;
    }

}
