package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import com.youdao.note.data.FileComment;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.GroupRoleAccess;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store queries for files, comments, note backgrounds, collections, groups and roles.
 * Methods that return a Cursor hand it to the caller, who must close it. Methods that return
 * objects or counts close their own cursor or statement in a finally block.
 */
public class YNoteDB extends SQLiteOpenHelper implements DataSchema {


    /**
     * Returns -1 when no row exists, since simpleQueryForLong throws when there is no row. Any
     * other exception also yields -1. A null id is bound as the text "null".
     */
    public long getDeptLut(String deptId) {
        String sql = String.format("select %s from %s where %s = ? ", "lut", "group_dept_ext", "user_id");
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.bindString(1, String.valueOf(deptId));
            return stmt.simpleQueryForLong();
        } catch (Exception e) {
            // no row for this user
        } finally {
            stmt.close();
        }
        return -1;
    }

    /**
     * The id is matched against dept_members.user_id. The inner joins drop departments with no
     * member row or no organization row.
     */
    public Cursor getOrgDeptCursorById(String id) {
        String sql = String.format("select %s.*, %s.* from %s join %s on %s.%s = %s.%s join %s on %s.%s = %s.%s where %s.%s = ? ",
                "group_dept", "organization", "group_dept",
                "dept_members", "group_dept", "dept_id",
                "dept_members", "dept_id",
                "organization", "group_dept", "org_id",
                "organization", "_id",
                "dept_members", "user_id");
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, new String[]{String.valueOf(id)});
    }

    /**
     * Returns -1 when no sync time is stored for the file.
     */
    public long getLastSyncTimeForFileComment(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("sync_file_comment_info", null, "file_id = ?",
                new String[]{id}, null, null, null, null);
        long lastSyncTime = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    lastSyncTime = cursor.getLong(cursor.getColumnIndex("last_sync_time"));
                }
            } finally {
                cursor.close();
            }
        }
        return lastSyncTime;
    }

    public boolean insertOrUpdateLastSyncTimeForFileComment(String fileId, long lastSyncTime) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        values.put("last_sync_time", lastSyncTime);
        SQLiteDatabase db = getWritableDatabase();
        return DBUtils.replaceValues(db, "sync_file_comment_info", values);
    }

    public boolean insertOrUpdateFileComment(FileComment fileComment) {
        ContentValues values = new ContentValues();
        // Without this check a comment with no commenter would throw on getUserID. In that case
        // commenter_id is left out of the values.
        if (fileComment.getCommenter() != null) {
            values.put("commenter_id", fileComment.getCommenter().getUserID());
        }
        values.put("_id", fileComment.getId());
        values.put("file_id", fileComment.getFileId());
        values.put("share_token", fileComment.getShareToken());
        values.put("parent_id", fileComment.getParentId());
        values.put("content", fileComment.getContent());
        values.put("create_time", fileComment.getCreateTime());
        values.put("modify_time", fileComment.getModidyTime());
        values.put("status", fileComment.getStatus());
        values.put("is_opened", fileComment.isOpened());
        return DBUtils.replaceValues(getWritableDatabase(), "file_comment", values);
    }

    /**
     * Reads only the first row. Returns null for a null or empty cursor.
     */
    private FileComment getFileCommentFromCursor(Cursor cursor) {
        FileComment fileComment = null;
        if (cursor != null && cursor.moveToFirst()) {
            fileComment = FileComment.fromCursor(cursor);
        }
        return fileComment;
    }

    public FileComment getFileCommentById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("file_comment", null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        // The FileComment is built before the finally block closes the cursor.
        try {
            return getFileCommentFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public Cursor getAllFileCommentsCursorByFileId(String noteId) {
        SQLiteDatabase db = getReadableDatabase();
        // status 1 marks a deleted comment
        Cursor cursor = db.query("file_comment", null, "file_id = ? and status != ?",
                new String[]{noteId, String.valueOf(1)}, null, null, "create_time desc", null);
        return cursor;
    }

    public int getFileCommentCountByFileId(String id) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select count(*) from file_comment where file_id = ? and status != 1";
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.bindString(1, String.valueOf(id));
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns null, not an empty list, when no undeleted background exists, so callers must check
     * for null. The list is ordered by _id ascending.
     */
    public List<NoteBackground> getAllNoteBackgrounds() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("ydoc_background", null, "is_deleted = 0", new String[]{}, null, null, "_id asc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    List<NoteBackground> noteBackgrounds = new ArrayList<NoteBackground>();
                    do {
                        noteBackgrounds.add(NoteBackground.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return noteBackgrounds;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same as getAllNoteBackgrounds but limited to permission_state 0. It also returns null when
     * there are none.
     */
    public List<NoteBackground> getNoteBackgroundsForFree() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("ydoc_background", null, "permission_state = ? and "
                + "is_deleted = 0", new String[]{String.valueOf(0)},
                null, null, "_id asc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    List<NoteBackground> noteBackgrounds = new ArrayList<NoteBackground>();
                    do {
                        noteBackgrounds.add(NoteBackground.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return noteBackgrounds;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same as getNoteBackgroundsForFree but for permission_state 1.
     */
    public List<NoteBackground> getNoteBackgroundsForVip() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("ydoc_background", null, "permission_state = ? and "
                + "is_deleted = 0", new String[]{String.valueOf(1)},
                null, null, "_id asc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    List<NoteBackground> noteBackgrounds = new ArrayList<NoteBackground>();
                    do {
                        noteBackgrounds.add(NoteBackground.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return noteBackgrounds;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public long getLastNoteBackgroundModifyTime() {
        SQLiteDatabase db = getReadableDatabase();
        // There is no is_deleted filter, so deleted backgrounds still count toward the latest
        // modify_time. Returns 0 when the table is empty.
        Cursor cursor = db.query("ydoc_background", null, null, null, null, null, "modify_time desc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    NoteBackground note = NoteBackground.fromCursor(cursor);
                    if (note != null) {
                        return note.getModifyTime();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return 0L;
    }


    public boolean insertOrUpdateNoteBackground(NoteBackground noteBackground) {
        ContentValues values = new ContentValues();
        values.put("_id", noteBackground.getId());
        values.put("tmb_url", noteBackground.getTmbUrl());
        values.put("permission_state", noteBackground.getPermissionState());
        values.put("is_deleted", noteBackground.isDeleted());
        values.put("is_download", noteBackground.isDownload());
        values.put("modify_time", noteBackground.getModifyTime());
        values.put("props", noteBackground.getProps());
        SQLiteDatabase db = getReadableDatabase();
        return DBUtils.replaceValues(db, "ydoc_background", values);
    }

    /**
     * A deleted background is treated as missing and returns null.
     */
    public NoteBackground getNoteBackgroundById(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("ydoc_background", null, "_id = ? and is_deleted = 0",
                new String[]{String.valueOf(id)}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return NoteBackground.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * entryId is escaped into literals for two conditions, one on notebook_group and one on
     * notebook. Both require ownerId to be NULL.
     */
    public Cursor getYdocCollectionEntries(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);

        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);

        // The prefix opens a parenthesis that the formatted tail closes. Directories whose name is
        // in the exclude list are dropped, but files are kept whatever their name. Directories
        // come first, then the newest modify_time, and limit caps the result.
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s desc limit %d", excludes.toString(), "is_directory", "modify_time", limit));
        String sql = createYDocQuerySql(notebookGroup, notebook, filter);

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public Cursor getYdocCollectionEntriesSortByTitle(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);

        String notebookGroup =  createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook =   createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);

        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s COLLATE LOCALIZED limit %d", excludes.toString(), "is_directory", "name", limit));
        String sql = createYDocQuerySql(notebookGroup, notebook, filter);

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public Cursor getYdocCollectionEntriesSortByCreateTime(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);

        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s desc limit %d", excludes.toString(), "is_directory", "create_time", limit));
        String sql = createYDocQuerySql(notebookGroup, notebook, filter);

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public Cursor getStickedYdocCollectionEntries(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);
        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s desc limit %d", excludes.toString(), "is_directory", "modify_time", limit));
        String groupEntries = createYDocQuerySql(notebookGroup, notebook, filter);

        // The inner query sorts and limits first. The outer left join then re-sorts by stick_time
        // desc. SQLite puts NULLs last in a descending sort, so stuck entries come first, latest
        // stick first. The SQL sets no order among unstuck rows.
        String sql = "select * from ( " + groupEntries + " ) t left join my_collection_dir_stick_info on "
                + "t._id = my_collection_dir_stick_info._id order by my_collection_dir_stick_info.stick_time desc";

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public Cursor getStickedYdocCollectionEntriesSortByTitle(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);

        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s COLLATE LOCALIZED limit %d", excludes.toString(), "is_directory", "name", limit));
        String groupEntries = createYDocQuerySql(notebookGroup, notebook, filter);

        String sql = "select * from ( " + groupEntries + " ) t left join my_collection_dir_stick_info on "
                + "t._id = my_collection_dir_stick_info._id order by my_collection_dir_stick_info.stick_time desc";

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public Cursor getStickedYdocCollectionEntriesSortByCreateTime(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);
        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s desc limit %d", excludes.toString(), "is_directory", "create_time", limit));
        String groupEntries = createYDocQuerySql(notebookGroup, notebook, filter);

        String sql = "select * from ( " + groupEntries + " ) t left join my_collection_dir_stick_info on "
                + "t._id = my_collection_dir_stick_info._id order by my_collection_dir_stick_info.stick_time desc";

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    /**
     * Only the notebook_group condition is passed, and the filter keeps just the named entries.
     * With no names the clause becomes "name in ('')".
     */
    public Cursor getMyCollectionConfigYdocs(String entryId, String ... includeYDocNames) {
        String includes = toSqlStringList(includeYDocNames);

        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name in %s)", includes.toString()));
        String sql = createYDocQuerySql(notebookGroup, null, filter);

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public String getMyCollectionDirId() {
        // Looks up the collection directory by a fixed title directly under the root directory.
        // Returns null when it is not found. The first row wins if several match.
        Cursor ydocEntryByTitle = getYDocEntryByTitle(YdocUtils.getRootDirID(), "\u6211\u7684\u8d44\u6e90");
        String dirId = null;
        if (ydocEntryByTitle != null) {
            try {
                if (ydocEntryByTitle.moveToFirst()) {
                    YDocEntryMeta entryMeta = YDocEntryMeta.fromCursor(ydocEntryByTitle);
                    if (entryMeta != null) {
                        dirId = entryMeta.getEntryId();
                    }
                }
            } finally {
                ydocEntryByTitle.close();
            }
        }
        return dirId;
    }


    /**
     * The recover data itself is stored as _id, so writing the same data again replaces its
     * retry_time.
     */
    public boolean insertOrUpdateRecoverData(String recoverData, int retryTime) {
        ContentValues values = new ContentValues();
        values.put("_id", recoverData);
        values.put("retry_time", retryTime);
        return DBUtils.replaceValues(getWritableDatabase(), "data_need_recover", values);
    }

    public Cursor listAllRecoverData() {
        return getReadableDatabase().query("data_need_recover", null, null,
                null, null, null, null);
    }

    public boolean deleteRecoverDataById(String id) {
        getWritableDatabase().delete("data_need_recover", "_id = ? ", new String[]{id});
        return true;
    }

    public void clearRecoverData() {
        getWritableDatabase().delete("data_need_recover", null, null);
    }

    /**
     * ownerId NULL marks personal notes. Deleted notes are skipped.
     */
    public Cursor getAllPersonalNoteMetasCursor() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("note_meta", null,
                "is_deleted = 0 and ownerId is NULL",
                null, null, null, null, null);
        return cursor;
    }

    /**
     * Only downloaded, non-group resources of the given note are returned.
     */
    public Cursor getAllPersonalDownloadedNoteResourcesByNoteId(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "noteid = ? and is_group = 0 and "
                 + "downloaded = 1", new String[]{id}, null, null, null, null);
        return cursor;
    }

    /**
     * _id is the entry id and stick_time sets its place in the stuck ordering.
     */
    public boolean insertOrUpdateMyCollectionStickEntry(String entryId, long stick_time) {
        ContentValues values = new ContentValues();
        values.put("_id", entryId);
        values.put("stick_time", stick_time);
        return DBUtils.replaceValues(getWritableDatabase(), "my_collection_dir_stick_info", values);
    }

    public Cursor getAllMyCollectionStickEntries() {
        return getReadableDatabase().query("my_collection_dir_stick_info", null, null,
                null, null, null, null);
    }

    public boolean deleteMyCollectionStickEntryById(String entryId) {
        getWritableDatabase().delete("my_collection_dir_stick_info", "_id = ?", new String[]{entryId});
        return true;
    }

    /**
     * The limit argument has no effect here; see the limit -1 below.
     */
    public boolean deleteStickEntriesNotInMyCollection(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);
        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        // limit -1: every entry of the collection is kept, whatever limit is passed
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s desc limit %d", excludes.toString(), "is_directory", "modify_time", -1));
        String groupEntries = createYDocQuerySql(notebookGroup, notebook, filter);

        // Removes every stick row whose _id is not among the collection's current entries.
        // Excluded directory names never appear there, so their stick rows are removed too.
        String sql = "_id not in (select t._id from (" + groupEntries + " ) t)";
        getWritableDatabase().delete("my_collection_dir_stick_info", sql, null);
        return true;
    }

    /**
     * True when at least one stick row exists for the entry.
     */
    public boolean isEntrySticked(String entryId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("my_collection_dir_stick_info", null, "_id = ? ",
                                                                    new String[]{entryId}, null, null, null, null);
        boolean isSticked = false;
        try {
            if (cursor != null) {
                isSticked = cursor.getCount() > 0;
            }
        } finally {
            cursor.close();
        }
        return isSticked;
    }

    public boolean insertOrUpdateRoleAccess(GroupRoleAccess groupRoleAccess) {
        ContentValues values = new ContentValues();
        values.put("role", groupRoleAccess.getRole());
        values.put("access_target", groupRoleAccess.getAccessTarget());
        values.put("access_operations", groupRoleAccess.getAccessOps());
        SQLiteDatabase db = getWritableDatabase();
        return DBUtils.replaceValues(db, "group_role_access", values);
    }


    /**
     * Returns the first match, or null when the role has no entry for that target.
     */
    public GroupRoleAccess getGroupRoleAccessByRoleAndAccessTarget(String role, String accessTarget) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("group_role_access", null, "role = ? and " +
                "access_target = ?", new String[]{role, accessTarget}, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return GroupRoleAccess.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * is_deleted is compared with the text '0'. COLLATE LOCALIZED is Android's locale-aware
     * collation, so titles sort in the user's language order.
     */
    public Cursor getGroupsByGroupTypeOrderByCollate(String groupType){
        String sql = String.format("select * from %s where %s = '0' and %s = ? order by %s COLLATE LOCALIZED",
                "groups", "is_deleted", "group_type", "title");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupType)});
        return cursor;
    }

    /**
     * Excludes four group types. In SQL, != never matches NULL, so groups with a NULL group_type
     * are excluded as well.
     */
    public Cursor getPersonalGroupListOrderByCollate(){
        String sql = String.format("select * from %s where %s = '0' and %s != '%s' and %s != '%s' and %s != '%s' and %s != '%s' order by %s COLLATE LOCALIZED",
                "groups", "is_deleted",
                "group_type", "inner_group",
                "group_type", "free_org_inner",
                "group_type", "team",
                "group_type", "experience", "title");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Only normal and free_org_inner groups owned by ownerId are listed. These are the types that
     * upgradeGroupType can turn into team.
     */
    public Cursor getCanUpgradeGroupList(String ownerId){
        String sql = String.format("select * from %s where %s = '0' and %s = ? and (%s = '%s' or %s = '%s') order by %s COLLATE LOCALIZED",
                "groups", "is_deleted",
                "ownerID",
                "group_type", "normal",
                "group_type", "free_org_inner",
                "title");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(ownerId)});
        return cursor;
    }

    public Cursor getGroupsByKeyword(String likeKey) {
        String sql = String.format("select * from %s where %s = '0' escape '!' order by %s asc",
                "groups", "is_deleted", likeKey, "title");
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    /**
     * The left join keeps users with no real-info row, and realName is NULL for them.
     */
    public Cursor getSearchMembers() {
        String sql = String.format("select gu.%s, gu.%s as nickName, gu.%s as aliasName, gr.%s as realName from %s as gu left join %s as gr on gu.%s = gr.%s order by gu.%s asc",
                "_id", "name", "aliasName", "name",
                "group_user", "group_user_real_info",
                "_id", "_id",
                "name");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    /**
     * count(*) always returns one row. The 0 fallback only covers a missing row or a null cursor.
     */
    public int getMyTeamGroupNumber(String currentUserId){
        String sql = String.format("select count(*) from %s where %s = '0' and %s = ? and %s = '%s'",
                "groups", "is_deleted", "ownerID",
                "group_type", "team");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(currentUserId)});
        int num = 0;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return num;
    }

    /**
     * Sets the type that getMyTeamGroupNumber counts. Nothing changes when no group has this _id.
     */
    public void upgradeGroupType(String groupId){
        String sql = String.format("update %s set %s='%s' where %s = ?",
                "groups", "group_type", "team", "_id");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, new Object[]{groupId});
    }

    /**
     * Doubles single quotes so the value can sit inside a '...' literal, e.g. a'b becomes a''b. A
     * null value becomes the text "null" rather than SQL NULL.
     */
    private static String escapeSqlString(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a parenthesised SQL list for "in"/"not in", with each value quoted and escaped by
     * DatabaseUtils.sqlEscapeString. For example {"a", "b'c"} gives ('a', 'b''c'). A null or empty
     * array gives ('') so the clause stays valid SQL. A null element becomes the text 'null'.
     */
    private static String toSqlStringList(String... values) {
        StringBuilder list = new StringBuilder("(");
        if (values == null || values.length == 0) {
            list.append("''");
        } else {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    list.append(", ");
                }
                list.append(DatabaseUtils.sqlEscapeString(String.valueOf(values[i])));
            }
        }
        list.append(")");
        return list.toString();
    }

}
