package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.data.resource.BaseResourceMeta;

import java.util.ArrayList;
import java.util.List;

public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Returns every stored version of one file, oldest first. The caller closes the cursor.
     */
    public Cursor listGroupFileMetasById(long fileId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "_id = ?",
                new String[]{String.valueOf(fileId)}, null, null, "version asc", null);
    }

    /**
     * Only versions with is_dirty '0', newest first, so the first row is the latest published
     * version.
     */
    public Cursor listGroupPublishedFileMetasDSCById(long fileId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "_id = ? and is_dirty = '0'",
                new String[]{String.valueOf(fileId)}, null, null, "version desc", null);
    }

    public Cursor getAllGroupFileMetaCursorByGroupId(long groupId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "group_id = ?",
                new String[]{String.valueOf(groupId)}, null, null, null, null);
    }

    public Cursor getSubGroupFileMetaCursorByDirId(long groupId, long dirId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "group_id = ? and parent_id = ?",
                new String[]{String.valueOf(groupId), String.valueOf(dirId)}, null, null, null, null);
    }

    // 每个文件只取最新版本；有本地修改或草稿的文件取其本地记录
    public Cursor getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdAsc(long groupId, long dirId, String orderby) {
        SQLiteDatabase db = getReadableDatabase();
        // Keeps one row per file _id in this folder. A file with no dirty row and no undeleted
        // draft shows only its highest version. Otherwise only its dirty or draft rows show.
        // Example: _id 7 has versions 1, 2 and 3, all clean, so only version 3 is returned. If
        // version 4 of _id 7 is dirty, _id 7 is left out of the max(version) subquery and only the
        // dirty row 4 is returned. The trailing asc binds only to the orderby column; the others
        // sort ascending by default.
        String sql = String.format("select a.* from %s a where %s = %s and %s=%s and %s = '0' and (%s=" +
                        "(select max(%s) from %s b where b.%s=a.%s and b.%s not in " +
                        "(select c.%s from %s c where c.%s = '1' or (c.%s = '1' and c.%s='0'))) " +
                        "or a.%s = '1' or a.%s = '1') order by %s, %s, %s, %s asc",
                "group_file_meta", "group_id", groupId, "parent_id", dirId, "is_deleted",
                "version", "version", "group_file_meta", "_id", "_id", "_id",
                "_id", "group_file_meta", "is_dirty", "draft", "is_deleted",
                "is_dirty", "draft", "directory", "draft",
                "is_dirty", orderby);
        return db.rawQuery(sql, null);
    }

    public Cursor getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdAsc(long groupId, long dirId,
                                                                        String authLimition, String orderby, int limits) {
        SQLiteDatabase db = getReadableDatabase();
        // Same filter as the overload above. authLimition is pasted verbatim between the closing
        // parenthesis and order by, so it must be empty or begin with a connective such as "and".
        // Directories sort first, then drafts, then dirty rows, then orderby using Android's
        // LOCALIZED collation. At most limits rows are returned.
        String sql = String.format("select a.* from %s a where %s = %s and %s=%s and %s = '0' and (%s=" +
                        "(select max(%s) from %s b where b.%s=a.%s and b.%s not in " +
                        "(select c.%s from %s c where c.%s = '1' or (c.%s = '1' and c.%s='0'))) " +
                        "or a.%s = '1' or a.%s = '1') %s order by %s desc, %s desc, %s desc, %s COLLATE LOCALIZED asc limit %d",
                "group_file_meta", "group_id", groupId, "parent_id", dirId,
                "is_deleted", "version", "version",
                "group_file_meta", "_id", "_id", "_id",
                "_id", "group_file_meta", "is_dirty", "draft",
                "is_deleted", "is_dirty", "draft", authLimition,
                "directory", "draft", "is_dirty", orderby, limits);
        return db.rawQuery(sql, null);
    }

    public Cursor getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdDesc(long groupId, long dirId,
                                                                         String authLimition, String orderby, int limits) {
        SQLiteDatabase db = getReadableDatabase();
        // Same as the ascending variant, except the final key sorts descending with the default
        // collation instead of LOCALIZED.
        String sql = String.format("select a.* from %s a where %s = %s and %s=%s and %s = '0' and (%s=" +
                        "(select max(%s) from %s b where b.%s=a.%s and b.%s not in " +
                        "(select c.%s from %s c where c.%s = '1' or (c.%s = '1' and c.%s='0'))) " +
                        "or a.%s = '1' or a.%s = '1') %s order by %s desc, %s desc, %s desc, %s desc limit %d",
                "group_file_meta", "group_id", groupId, "parent_id", dirId,
                "is_deleted", "version", "version",
                "group_file_meta", "_id", "_id", "_id",
                "_id", "group_file_meta", "is_dirty", "draft",
                "is_deleted", "is_dirty", "draft", authLimition,
                "directory", "draft", "is_dirty", orderby, limits);
        return db.rawQuery(sql, null);
    }

    public Cursor getAllDistinctGroupDirMetaCursorByGroupIdAndDirIdAsc(long groupId, long dirId,
                                                                         String authLimition, String orderby, int limits) {
        SQLiteDatabase db = getReadableDatabase();
        // Only rows with directory = 1. Unlike the file queries, only is_dirty overrides the
        // latest-version rule here; draft is not consulted.
        String sql = String.format("select a.* from %s a where %s = %s and %s=%s and %s=%s and %s = '0' and (%s=" +
                        "(select max(%s) from %s b where b.%s=a.%s and b.%s not in " +
                        "(select c.%s from %s c where c.%s = '1')) " +
                        "or a.%s = '1') %s order by %s, %s asc limit %d",
                "group_file_meta", "group_id", groupId, "directory", 1,
                "parent_id", dirId,
                "is_deleted", "version", "version",
                "group_file_meta", "_id", "_id", "_id",
                "_id", "group_file_meta", "is_dirty",
                "is_dirty", authLimition,
                "directory", orderby, limits);
        return db.rawQuery(sql, null);
    }

    /**
     * Reads only the first row. Returns null for a null or empty cursor. The cursor is left open
     * for the caller.
     */
    private GroupFileMeta getGroupFileMetaFromCursor(Cursor c) {
        GroupFileMeta result = null;
        if (c != null && c.moveToFirst()) {
            result = GroupFileMeta.fromCursor(c);
        }
        return result;
    }

    public int getGroupFilesCountInDir(long groupId, long id) {
        SQLiteDatabase db = getReadableDatabase();
        // Counts rows, not distinct files. Every stored version of a file that is not deleted adds
        // one.
        String sql = "select count(*) from group_file_meta where group_id = \"" + groupId +
                "\" and parent_id = \"" + id + "\" and is_deleted = 0";
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    public int getGroupNotesCountInNotebook(String id) {
        SQLiteDatabase db = getReadableDatabase();
        // Matches parent_id in any group, because group_id is not part of the filter.
        String sql = "select count(*) from group_file_meta where parent_id = ? and is_deleted = 0";
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.bindString(1, String.valueOf(id));
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    public int getCachedGroupNoteCount() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select count(*) from cache where item_type = 4";
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    public int getCachedReceivedNoteCount() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select count(*) from cache where item_type = 3";
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    public Cursor getAllGroupSearchHistroy(){
        SQLiteDatabase db = getReadableDatabase();
        // Sorted by the stored query text, ascending.
        return db.query("group_search_history", null, null, null, null, null, "query asc");
    }

    /**
     * <p>删除数据库中所有群的信息</p>
     *
     * @param hasPChat 为 false 时保留 id 为 0 的群
     */
    public boolean deleteAllGroup(boolean hasPChat) {
        // Returns true whether or not any row was deleted.
        if (hasPChat) {
            getWritableDatabase().delete("groups", null, null);
        } else {
            // Every group except _id 0 is removed.
            getWritableDatabase().delete("groups",
                    "_id != ?",
                    new String[]{String.valueOf(0L)});
        }

        return true;
    }

    public boolean insertOrUpdateGroupPushCancelEntity(GroupPushCancelEntity groupPushCancelEntity) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupPushCancelEntity.getGroupId());
        values.put("type", groupPushCancelEntity.getType());
        values.put("lastReadTime", groupPushCancelEntity.getLastReadTime());
        // The boolean flag is stored directly; getAllGroupPushCancelEntityByDirty later filters
        // this column against 1 or 0.
        values.put("dirty", groupPushCancelEntity.isDirty());
        return DBUtils.replaceValues(getWritableDatabase(), "group_push_cancel_entity", values);
    }

    public void deleteGroupPushCancelEntity(long groupId){
        getWritableDatabase().delete("group_push_cancel_entity",
                "group_id = ? ",
                new String[]{String.valueOf(groupId)});
    }

    public void deleteGroupTaskInGroup(long groupId){
        getWritableDatabase().delete("group_task",
                "group_id = ? ",
                new String[]{String.valueOf(groupId)});
    }

    public Cursor getAllGroupPushCancelEntity() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_push_cancel_entity",
                null, null, null, null, null, null, null);
    }

    public Cursor getAllGroupPushCancelEntityByDirty(boolean dirty) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_push_cancel_entity",
                null,
                "dirty" + (dirty ? " = 1 " : " = 0 "),
                null, null, null, null, null);
    }

    public void clearAllDirtyGroupPushCancelEntity() {
        // Clears the flag on every row in the table. The char '0' is formatted into a quoted
        // literal.
        String sql = String.format("update %s set %s='%s' ", "group_push_cancel_entity",
                "dirty", '0');
        getWritableDatabase().execSQL(sql);
    }

    public GroupPushCancelEntity getGroupPushCancelEntityById(long groupId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("group_push_cancel_entity", null, "group_id = ?",
                new String[]{String.valueOf(groupId)}, null, null, null, null);
        try{
            // Returns the first matching row or null. The cursor is closed in all cases.
            return getGroupPushCancelEntityFromCursor(cursor);
        } finally{
            cursor.close();
        }
    }

    private GroupPushCancelEntity getGroupPushCancelEntityFromCursor(Cursor c) {
        GroupPushCancelEntity result = null;
        if (c != null && c.moveToFirst()) {
            result = GroupPushCancelEntity.fromCursor(c);
        }
        return result;
    }

    public void updateGroupUnReadMsg(String previousMe){
        // Sets unreadMsg for every group that has a group_push_cancel_entity row. The value is the
        // count of chat messages in that group sent by someone other than previousMe, with
        // msg_time after lastReadTime. If no message matches, the scalar subquery yields no row,
        // so unreadMsg becomes NULL rather than 0. Groups without a push-cancel row are not
        // touched.
        String sql = String.format("update %s set %s=(" +
                        "select a.counts from (" +
                        "select b.%s gid, count(*) counts from %s b " +
                        "inner join %s c on b.%s = c.%s " +
                        "where b.%s <> ? and b.%s > c.%s group by b.%s" +
                        ") a where %s=a.gid) " +
                        "where %s in (select %s from %s)",
                "groups", "unreadMsg",
                "group_id", "group_chat_msg", "group_push_cancel_entity",
                "group_id", "group_id",
                "user_id", "msg_time",
                "lastReadTime", "group_id",
                "_id", "_id", "group_id", "group_push_cancel_entity");

        getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(previousMe)});
    }


    /**
     * <p>判断当前一个消息是不是已读的消息</p>
     *
     * @param groupId         群id
     * @param messageCreateAt 具体的消息产生的时间
     */
    public boolean isReadMsgOrNotification(long groupId, long messageCreateAt) {
        SQLiteDatabase db = getReadableDatabase();
        // A message counts as read when lastReadTime is at or after its creation time. Example:
        // with lastReadTime 1000, a message at 1000 is read and one at 1001 is not.
        Cursor c = db.query("group_push_cancel_entity",
                null,
                "group_id = ? and lastReadTime >= ?",
                new String[]{String.valueOf(groupId), String.valueOf(messageCreateAt)},
                null, null, null, null);
        boolean res = false;

        try{
            if (c != null && c.getCount() > 0) {
                res = true;
            }
        } finally {
            c.close();
        }

        return res;
    }

    public int getGroupUnReadNotificationCount(long groupLastReadTime) {
        SQLiteDatabase db = getReadableDatabase();
        // Strict > here mirrors the >= in isReadMsgOrNotification, so a notification at exactly
        // the last read time is not counted.
        String sql = String.format("select count(*) from %s where %s > %s", "group_notification", "msg_time", groupLastReadTime);
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            return (int)stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    public int getGroupUnReadPersonalNotificationCount(long groupLastReadTime) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format("select count(*) from %s where %s > %s", "group_personal_notification", "msg_time", groupLastReadTime);
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            return (int)stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    // 取出既不属于未删除且（未同步或所在笔记本离线）的笔记、也不属于未同步群文件的资源
    public List<BaseResourceMeta> getResourcesNeedClean() {
        // Resources kept are those attached to a note that is not deleted and is either dirty or
        // in an offline notebook. sqlGroup keeps resources of dirty group files. noteid is
        // compared as text, so the group file _id is cast before the join. Every other
        // resource_meta row is returned.
        String sqlNote = String.format("SELECT a.%s FROM %s a JOIN %s b ON a.%s = b.%s JOIN %s c ON b.%s = c.%s WHERE b.%s = 0 AND ( b.%s = 1 OR c.%s = 1 )",
                "_id", "resource_meta", "note_meta", "noteid", "_id",
                "note_books", "notebook", "_id", "is_deleted", "is_dirty", "offline");
        String sqlGroup = String.format("SELECT d.%s FROM %s d JOIN %s e ON d.%s = CAST(e.%s AS varchar(128)) WHERE e.%s = 1",
                "_id", "resource_meta", "group_file_meta", "noteid", "_id", "is_dirty");
        String sqlReverse = String.format("SELECT * FROM %s WHERE %s NOT IN ( %s ) AND %s NOT IN ( %s )",
                "resource_meta", "_id", sqlNote, "_id", sqlGroup);
        Cursor c = getReadableDatabase().rawQuery(sqlReverse, null);
        List<BaseResourceMeta> res;

        try {
            res = getResourcesFromCursor(c);
        } finally {
            c.close();
        }
        return res;
    }

    public List<GroupChatMsg> getGroupChatCacheNeedClean() {
        // Only rows with is_dirty 0 whose type is 2 or 3.
        String sql = String.format("SELECT * FROM %s WHERE %s = 0 AND ( %s = %s OR %s = %s )",
                "group_chat_msg", "is_dirty", "type", 2 ,"type", 3);
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        List<GroupChatMsg> res = new ArrayList<>();

        if (c != null && c.moveToFirst()) {
            do {
                res.add(GroupChatMsg.fromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return res;
    }

    public List<GroupFileMeta> getGroupFileCacheNeedClean() {
        // Returns every clean row, including each older version of a file.
        String sql = String.format("SELECT * FROM %s WHERE %s = 0", "group_file_meta", "is_dirty");
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        List<GroupFileMeta> res = new ArrayList<>();

        if (c != null && c.moveToFirst()) {
            do {
                res.add(GroupFileMeta.fromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return res;
    }

    public NosUploadMeta getNosUploadMeta(String targetId, int version) {
        NosUploadMeta res = null;
        // targetId is bound as an argument; version is an int, so it is formatted straight into
        // the SQL.
        String sql = String.format("SELECT * FROM %s WHERE %s = ? AND %s = %s",
                "nos_upload_info", "_id", "version", version);
        Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(targetId)});

        if (c != null && c.moveToFirst()) {
            res = NosUploadMeta.fromCursor(c);
        }
        if (c != null) {
            c.close();
        }

        return res;
    }

    public List<NosUploadMeta> getAllNosUploadMeta() {
        List<NosUploadMeta> res = new ArrayList<>();
        Cursor c = getReadableDatabase().query("nos_upload_info", null, null, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                res.add(NosUploadMeta.fromCursor(c));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return res;
    }

    public boolean insertOrUpdateNosUploadMeta(NosUploadMeta nosUploadMeta) {
        ContentValues values = new ContentValues();
        values.put("_id", nosUploadMeta.getTargetId());
        values.put("version", nosUploadMeta.getVersion());
        values.put("upload_context", nosUploadMeta.getUploadContext());
        values.put("token", nosUploadMeta.getToken());
        values.put("bucket_name", nosUploadMeta.getBucketName());
        values.put("object_name", nosUploadMeta.getObjectName());
        values.put("type", nosUploadMeta.getType());
        values.put("current_progress", nosUploadMeta.getCurrentProgress());
        values.put("create_time", nosUploadMeta.getCreateTime());
        values.put("update_time", nosUploadMeta.getUpdateTime());
        return DBUtils.replaceValues(getWritableDatabase(), "nos_upload_info", values);
    }

    public boolean deleteNostUploadMeta(NosUploadMeta nosUploadMeta) {
        // The row key is targetId plus version, so other versions of the same target are kept.
        // Returns true regardless of how many rows were deleted.
        getWritableDatabase().delete("nos_upload_info",
                "_id = ? and version = ?",
                new String[]{String.valueOf(nosUploadMeta.getTargetId()), String.valueOf(nosUploadMeta.getVersion())});
        return true;
    }

    public boolean insertOrUpdateOrganization(Organization organization) {
        ContentValues values = new ContentValues();
        values.put("_id", organization.getId());
        values.put("org_name", organization.getOrgName());
        values.put("org_description", organization.getDescription());
        values.put("org_create_time", organization.getCreateTime());
        values.put("org_expire_time", organization.getExpireTime());
        values.put("org_space_used", organization.getSpaceUsed());
        values.put("org_member_count", organization.getMemberCount());
        values.put("org_group_count", organization.getGroupCount());
        values.put("org_photo", organization.getOrgPhoto());
        values.put("org_owner_id", organization.getOwnerId());
        values.put("expired", organization.isExpired());
        values.put("org_props", organization.getPropsAsStr());
        values.put("is_deleted", organization.isDeleted());
        values.put("is_ee_org", organization.isEeOrg());
        values.put("is_free_org", organization.isIsFreeOrg());
        values.put("paid_type", organization.getOrgPaidType());
        return DBUtils.replaceValues(getWritableDatabase(), "organization", values);
    }

    public boolean deleteOrganization(Organization organization) {
        getWritableDatabase().delete("organization",
                "_id = ?",
                new String[]{String.valueOf(organization.getId())});
        return true;
    }

    public Organization getOrgById(long id) {
        Cursor c = null;
        Organization org = null;
        try {
            // Soft-deleted organizations are treated as absent and yield null.
            c = getReadableDatabase().query("organization", null,
                    "_id = ? and is_deleted = 0",
                    new String[] {String.valueOf(id)}, null, null, null, null);
            if(null != c && c.moveToFirst()) {
                org = Organization.fromCursor(c);
            }
        } finally {
            if(null != c) c.close();
        }
        return org;
    }

    public List<Organization> getSortedEeOrgs(){
        // Stays null, not an empty list, when nothing matches. The same holds for
        // getSortedFreeOrgs and getSortedOrgs.
        List<Organization> orgList = null;
        Cursor c = null;
        try{
            c = getReadableDatabase().query("organization", null,
                    "is_deleted = 0 and is_ee_org = 1",
                    null, null, null, "is_ee_org desc");
            if(null != c && c.moveToFirst()){
                orgList = new ArrayList<>();
                do{
                    orgList.add(Organization.fromCursor(c));
                }while(c.moveToNext());
            }
        }finally{
            if(null != c) c.close();
        }
        return orgList;
    }

    public List<Organization> getSortedFreeOrgs() {
        List<Organization> orgList = null;
        Cursor c = null;
        try{
            c = getReadableDatabase().query("organization", null,
                    "is_deleted = 0 and is_free_org = 1",
                    null, null, null, "is_free_org asc");
            if(null != c && c.moveToFirst()){
                orgList = new ArrayList<>();
                do{
                    orgList.add(Organization.fromCursor(c));
                }while(c.moveToNext());
            }
        }finally{
            if(null != c) c.close();
        }
        return orgList;
    }

    public List<Organization> getSortedOrgs() {
        List<Organization> orgList = null;
        Cursor c = null;
        try{
            // Rows with is_ee_org set come first. Within each group, rows with is_free_org 0 come
            // before those with 1.
            c = getReadableDatabase().query("organization", null, "is_deleted = 0", null, null, null,
                    "is_ee_org desc, is_free_org asc");
            if (null != c && c.moveToFirst()){
                orgList = new ArrayList<>();
                do{
                    orgList.add(Organization.fromCursor(c));
                }while(c.moveToNext());
            }
        }finally{
            if(null != c) c.close();
        }
        return orgList;
    }

    public Cursor getAllOrgsCursor() {
        // Newest organizations first; soft-deleted rows are excluded. The caller closes the
        // cursor.
        return getReadableDatabase().query("organization", null, "is_deleted = ?",
                new String[]{String.valueOf(0)},
                null,
                null,
                "org_create_time desc",
                null);
    }

    public Cursor getAllOrgMember() {
        return getReadableDatabase().query("org_members", null, null, null, null, null, null, null);
    }
}
