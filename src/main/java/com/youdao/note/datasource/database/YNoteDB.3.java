package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.group.GroupNoteBook;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.datasource.IConnectDatabase;
import com.youdao.note.utils.note.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Lists notes that are not deleted, not dirty and not encrypted, in notebooks that are not
     * encrypted. The comma join keeps only notes whose notebook row exists. The cast sorts
     * modify_time as a number, not as text: as text "900" would sort above "1000"; as numbers 1000
     * comes first.
     */
    public Cursor getAllPublicOnlineNoteMetasCursor() {
        Cursor cursor = this.getReadableDatabase().
                rawQuery(String.format("select %s.* from %s,%s " +
                        "where %s = %s and %s = '0' and %s = '0' and %s = '0' and %s = '0' " +
                        "order by cast(%s as Long) desc",
                        "note_meta", "note_meta", "note_books",
                        "note_meta.notebook", "note_books._id", "note_meta.is_deleted",
                        "note_meta.is_dirty", "note_meta.is_encrypted", "note_books.is_encrypted",
                        "note_meta.modify_time"), null);
        return cursor;
    }

    /**
     * Lists the notes not yet synced or locked: not deleted and either dirty, encrypted itself, or
     * in an encrypted notebook. Notes whose notebook row is missing are left out by the join. No
     * order is set.
     */
    public Cursor getAllDirtyOrPrivateNoteCursor() {
        Cursor cursor = this.getReadableDatabase().
                rawQuery(String.format("select %s.* from %s,%s " +
                        "where %s = %s and %s = '0' and (%s = '1' or %s = '1' or %s = '1')",
                        "note_meta", "note_meta", "note_books",
                        "note_meta.notebook", "note_books._id", "note_meta.is_deleted",
                        "note_meta.is_dirty", "note_meta.is_encrypted", "note_books.is_encrypted"),
                        null);
        return cursor;
    }

    /**
     * The name is put straight into the SQL text, so it goes through escape() first. It matches a
     * notebook whose id equals the name or whose notebook_group equals it, in unencrypted
     * notebooks, newest first.
     */
    public Cursor getNotesByNoteBookAndGroupName(String groupName) {
        // A null or empty name is not escaped. String.format writes a null as the text null inside
        // the quotes.
        if (!TextUtils.isEmpty(groupName)) {
            groupName = escape(groupName);
        }
        Cursor cursor = this.getReadableDatabase().
                rawQuery(String.format("select %s.* from %s,%s " +
                        "where %s = %s and %s = '0' and %s = '0' " +
                        "and (%s = '%s' or %s = '%s')" +
                        "order by cast(%s as Long) desc",
                        "note_meta", "note_meta", "note_books",
                        "note_meta.notebook", "note_books._id", "note_meta.is_deleted",
                        "note_books.is_encrypted", "note_books._id", groupName,
                        "note_books.notebook_group", groupName, "note_meta.modify_time"), null);
        return cursor;
    }

    public Cursor getAllNoteBookMetasCursor() {
        Cursor cursor = this.getReadableDatabase().query("note_books", null,
                "is_deleted = ?",
                new String[] { "0" }, null, null, null);
        return cursor;
    }

    public Cursor getEncryptedNoteBookCursor() {
        Cursor cursor = this.getReadableDatabase().query("note_books", null,
                "is_deleted = ? and is_encrypted = ?", new String[] {
                        "0", "1"
                }, null, null, null);
        return cursor;
    }

    public Cursor getAllOfflineNBMetasCursor() {
        Cursor cursor = this.getReadableDatabase().query(
                "note_books", null,
                "is_deleted = ? and offline = ?",
                new String[] { "0", "1" }, null, null, null);
        return cursor;
    }

    public Cursor getNoteByNoteBook(String noteBookId) {
        String orderBy = String.format("cast(%s as Long) desc", "modify_time");
        Cursor cursor = this.getReadableDatabase().query("note_meta", null,
                "notebook = ? and is_deleted = ?", new String[] {
                        noteBookId, "0"
                }, null, null, orderBy, null);
        return cursor;
    }

    // Escapes quotes and special characters before the value is put into a SQL literal
    private String escape(String s) {
        StringBuilder final_sb = new StringBuilder(s.length());
        for(char c : s.toCharArray()) {
            switch(c) {
                case '\'':
                    // A single quote is doubled so it stays inside the quoted literal, e.g. "it's"
                    // becomes "it''s".
                    final_sb.append("''");
                    break;
                case '%':
                case '_':
                case '[':
                case ']':
                case '&':
                case '(':
                case ')':
                case '/':
                case '!':
                    // Each of these characters gets a '!' in front of it, e.g. "a_b" becomes
                    // "a!_b".
                    final_sb.append('!').append(c);
                    break;
                default:
                    final_sb.append(c);
                    break;
            }
        }
        return final_sb.toString();
    }

    /**
     * Returns the first matching row, or null when the id is unknown. Deleted notebooks are
     * included.
     */
    public NoteBook getNoteBookById(String id) {
        Cursor c = getReadableDatabase().query("note_books", null, "_id = ?",
                new String[] { id }, null, null, null, null);
        try {
            return getNoteBookFromCursor(c);
        } finally {
            c.close();
        }
    }

    public NoteBook getNoteBookByTitle(String parentId, String title) {
        // Binding null as a selection argument throws, so a missing parent is matched as the empty
        // string.
        if (parentId == null) {
            parentId = "";
        }
        Cursor c = getReadableDatabase().query("note_books", null,
                "notebook_group = ? and  title = ? and  is_deleted = 0", new String[] { parentId,
                        title }, null, null, null);
        try {
            return getNoteBookFromCursor(c);
        } finally {
            c.close();
        }
    }

    public Cursor getNoteBooksByParentID(String parentID) {
        Cursor c = getReadableDatabase().query("note_books", null,
                "notebook_group = ? and  is_deleted = 0",
                new String[] { parentID }, null, null, null);
        return c;
    }

    /**
     * Picks notebooks under the parent that are dirty or whose server_parent differs from the
     * local notebook_group, meaning they were moved. Deleted rows are not filtered out.
     */
    public Cursor getDirtyAndMovedNoteBooksByParentID(String parentID) {
        Cursor c = getReadableDatabase().query("note_books", null,
                "notebook_group = ? and (is_dirty = 1 or server_parent != notebook_group)",
                new String[] { parentID }, null, null, null);
        return c;
    }

    /**
     * Returns true even when no row had this id.
     */
    public boolean deleteNoteBook(String id) {
        getWritableDatabase().delete("note_books", "_id = ?",
                new String[] { id });
        return true;
    }

    /**
     * Deleted notes give null here. Use getNoteMetaByIdWithDeleted to see them.
     */
    public NoteMeta getNoteMetaById(String noteId) {
        Cursor c = getReadableDatabase().query("note_meta", null,
                "_id = ? and is_deleted = 0",
                new String[] { noteId }, null, null, null, null);
        try {
            return getNoteMeta(c);
        } finally {
            c.close();
        }
    }

    /**
     * The limit "0, 1" means offset 0 and one row, so only the newest row is read. Returns 0 when
     * the group has no files.
     */
    public long getLatestUpdateTimeForGroupFiles(long groupId) {
        Cursor c = getReadableDatabase().query("group_file_meta", null,
                "group_id = ?",
                new String[] { String.valueOf(groupId) }, null, null, "lastUpdateTime desc",
                "0, 1");
        long timeStamp = 0;
        if (c != null && c.moveToFirst()) {
            timeStamp = c.getLong(c.getColumnIndex("lastUpdateTime"));
        }
        c.close();
        return timeStamp;
    }

    public long getLatestCreateTimeForGroupFileComments(long fileId) {
        Cursor c = getReadableDatabase().query("group_file_comment", null,
                "file_id = ?",
                new String[] { String.valueOf(fileId) }, null, null, "create_time desc",
                "0, 1");
        long timeStamp = 0;
        if (c != null && c.moveToFirst()) {
            timeStamp = c.getLong(c.getColumnIndex("create_time"));
        }
        c.close();
        return timeStamp;
    }

    public NoteMeta getNoteMetaByIdWithDeleted(String noteId) {
        Cursor c = getReadableDatabase().query("note_meta", null, "_id = ?",
                new String[] { noteId }, null, null, null, null);
        try {
            return getNoteMeta(c);
        } finally {
            c.close();
        }
    }

    /**
     * Fills each resource's owner from its note. Owners are cached per note id, so ten resources
     * of one note cost a single note lookup. A note that is missing or deleted is not cached: it
     * is looked up again for each of its resources, and those resources keep no owner. Rows that
     * ResourceUtils.fromCursor turns into null are dropped.
     */
    private ArrayList<BaseResourceMeta> getResourcesFromCursor(Cursor cursor) {
        ArrayList<BaseResourceMeta> ls = new ArrayList<BaseResourceMeta>(cursor.getCount());
        HashMap<String, String> noteOwnerCacheMap = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            BaseResourceMeta data = ResourceUtils.fromCursor(cursor);
            if (data != null) {
                String noteId = data.getNoteId();
                if (noteOwnerCacheMap.containsKey(noteId)) {
                    data.setOwnerId(noteOwnerCacheMap.get(noteId));
                } else {
                    NoteMeta noteMeta = getNoteMetaById(noteId);
                    if (noteMeta != null) {
                        String ownerId = noteMeta.getOwnerId();
                        noteOwnerCacheMap.put(noteId, ownerId);
                        data.setOwnerId(ownerId);
                    }
                }
                ls.add(data);
            }
        }
        return ls;
    }

    private NoteMeta getNoteMeta(Cursor cursor) {
        NoteMeta result = null;
        if (cursor.moveToFirst()) {
            result = NoteMeta.fromCursor(cursor);
        }
        return result;
    }

    private NoteBook getNoteBookFromCursor(Cursor cursor) {
        NoteBook nb = null;
        if (cursor.moveToFirst()) {
            nb = NoteBook.fromCursor(cursor);
        }
        return nb;
    }

    /**
     * Drops every table and then rebuilds the schema with onCreate, so all local data is lost. "if
     * exists" keeps a missing table from aborting the run. onCreate has to come last, after every
     * drop.
     */
    private void innerResetDB() {
        getWritableDatabase().execSQL("drop table if exists note_meta");
        getWritableDatabase().execSQL("drop table if exists received_note_meta");
        getWritableDatabase().execSQL("drop table if exists received_note_meta");
        getWritableDatabase().execSQL("drop table if exists note_books");
        getWritableDatabase().execSQL(
                "drop table if exists resource_meta");
        getWritableDatabase().execSQL("drop table if exists user");
        getWritableDatabase().execSQL("drop table if exists root_note_books");
        getWritableDatabase().execSQL("drop table if exists cache");
        getWritableDatabase().execSQL(
                "drop table if exists content_version");
        getWritableDatabase().execSQL(
                "drop table if exists group_note_books");
        getWritableDatabase().execSQL(
                "drop table if exists groups");
        getWritableDatabase().execSQL(
                "drop table if exists group_user");
        getWritableDatabase().execSQL(
                "drop table if exists group_user_real_info");
        getWritableDatabase().execSQL(
                "drop table if exists group_members");
        getWritableDatabase().execSQL(
                "drop table if exists group_chat_msg");
        getWritableDatabase().execSQL(
                "drop table if exists group_notification");
        getWritableDatabase().execSQL(
                "drop table if exists group_personal_notification");
        getWritableDatabase().execSQL(
                "drop table if exists group_file_meta");
        getWritableDatabase().execSQL(
                "drop table if exists group_search_history");
        getWritableDatabase().execSQL(
                "drop table if exists group_file_comment");
        getWritableDatabase().execSQL(
                "drop table if exists group_push_cancel_entity");
        getWritableDatabase().execSQL(
                "drop table if exists p2p_chat_msg");
        getWritableDatabase().execSQL(
                "drop table if exists p2p_chat_session");
        getWritableDatabase().execSQL(
                "drop table if exists group_dept");
        getWritableDatabase().execSQL(
                "drop table if exists group_dept_ext");
        getWritableDatabase().execSQL(
                "drop table if exists dept_members");
        getWritableDatabase().execSQL(
                "drop table if exists nos_upload_info");
        getWritableDatabase().execSQL(
                "drop table if exists organization");
        getWritableDatabase().execSQL(
                "drop table if exists org_members");
        getWritableDatabase().execSQL(
                "drop table if exists groups_ext");
        getWritableDatabase().execSQL(
                "drop table if exists sync_info");
        getWritableDatabase().execSQL(
                "drop table if exists group_task");
        getWritableDatabase().execSQL(
                "drop table if exists group_tasklist");
        getWritableDatabase().execSQL(
                "drop table if exists group_task_notification");
        getWritableDatabase().execSQL(
                "drop table if exists group_task_comment");
        getWritableDatabase().execSQL(
                "drop table if exists group_task_comment_sync");
        getWritableDatabase().execSQL(
                "drop table if exists group_task_attachment");
        getWritableDatabase().execSQL(
                "drop table if exists file_comment");
        getWritableDatabase().execSQL(
                "drop table if exists sync_file_comment_info");
        getWritableDatabase().execSQL(
                "drop table if exists ydoc_background");

        getWritableDatabase().execSQL(
                "drop table if exists data_need_recover");
        getWritableDatabase().execSQL(
                "drop table if exists my_collection_dir_stick_info");
        getWritableDatabase().execSQL(
                "drop table if exists group_role_access");
        onCreate(getWritableDatabase());
    }

    /**
     * Only resources that were neither received nor from a group are returned.
     */
    public ArrayList<BaseResourceMeta> getResourcesMeta() {
        Cursor cursor = getReadableDatabase().query("resource_meta", null,
                "is_received = ?" + " and " + "is_group = ?",
                new String[] { "0", "0" }, null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public List<String> getAllSDKKeys() {
        return getAllKeys("sdk_key");
    }

    public List<String> getAllAppKeys() {
        return getAllKeys("app_key");
    }

    /**
     * key is written into the SQL text as a column name, not bound, so it must be a fixed column
     * name. Null and empty values are skipped. On any error the keys read so far are returned.
     */
    private List<String> getAllKeys(String key) {
        List<String> keys = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String sql = String.format("select distinct %s from %s",
                    key, "note_meta");
            cursor = getReadableDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String k = cursor.getString(0);
                if (!TextUtils.isEmpty(k)) {
                    keys.add(k);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return keys;
    }

    /**
     * All updates run in one transaction. If any statement throws, setTransactionSuccessful is
     * skipped, so endTransaction rolls back every update. The exception is only printed. Entries
     * missing either key are skipped.
     */
    public void updateAppKey(List<AppKeyToPackage.PackageInfo> entries) {
        beginTransaction();
        try {
            for (AppKeyToPackage.PackageInfo pi : entries) {
                if (TextUtils.isEmpty(pi.mAppKey) || TextUtils.isEmpty(pi.mSDKKey)) {
                    continue;
                }
                String sql = String.format("update %s set %s=? where %s=?",
                        "note_meta",
                        "app_key",
                        "sdk_key");
                getWritableDatabase().execSQL(sql, new Object[] { pi.mAppKey, pi.mSDKKey });
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction();
        }
    }

    /**
     * doAdd and doRemove are synchronized on this helper, so writes made through them do not
     * interleave. doQuery is not synchronized.
     */
    public synchronized void doAdd(IConnectDatabase db) {
        if (db != null) {
            db.addOrUpdate(getWritableDatabase());
        }
    }

    public synchronized void doRemove(IConnectDatabase db) {
        if (db != null) {
            db.remove(getWritableDatabase());
        }
    }

    public boolean doQuery(IConnectDatabase db) {
        if (db == null) {
            return false;
        }
        return db.query(getReadableDatabase());
    }

    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * True only when the group has at least one non-deleted notebook and none of them is
     * unencrypted. A group with no notebooks gives false.
     */
    public boolean isNoteBookGroupEncrypted(String noteBookGroupName) {
        Cursor nologinNoteBooks = getReadableDatabase().query("note_books", null,
                "notebook_group = ? and  is_deleted = 0 ",
                new String[] { noteBookGroupName }, null, null, null);
        boolean ret = nologinNoteBooks != null && nologinNoteBooks.getCount() > 0;
        if (ret) {
            Cursor loginNoteBooks = getReadableDatabase().query("note_books",
                    null,
                    "notebook_group = ? and  is_deleted = 0 and is_encrypted = 0",
                    new String[] { noteBookGroupName }, null, null, null);
            ret = !(loginNoteBooks != null && loginNoteBooks.getCount() > 0);
        }
        return ret;
    }

    // group note metas, stored in group_file_meta
    public boolean insertOrUpdateGroupNoteMeta(GroupNoteMeta entry) {
        return insertOrUpdateGroupFileMeta(entry);
    }

    /**
     * Deletes every version of the id and always returns true.
     */
    public boolean deleteGroupNoteById(String id) {
        getWritableDatabase()
                .delete("group_file_meta",
                        "_id = ? ",
                        new String[]{ id });
        return true;
    }

    /**
     * Only the row with the same id and version is removed. Other versions stay.
     */
    public boolean deleteGroupNoteMeta(GroupNoteMeta entry) {
        getWritableDatabase()
                .delete("group_file_meta",
                        "_id = ? and version = ?",
                        new String[] { entry.getNoteId(), String.valueOf(entry.getVersion()) });
        return true;
    }

    /**
     * The first row is returned, or null when no row matches or the row is deleted.
     */
    public GroupNoteMeta getGroupNoteMetaById(String id, int version) {
        Cursor c = getReadableDatabase()
                .query("group_file_meta", null,
                        "_id = ? and version = ? and is_deleted = 0",
                        new String[]{ id, String.valueOf(version) }, null, null,
                        "version desc", null);
        try {
            return getGroupNoteMeta(c);
        } finally {
            c.close();
        }
    }

    public GroupNoteMeta getGroupNoteMetaById(long noteId, int version) {
        Cursor c = getReadableDatabase()
                .query("group_file_meta", null,
                        "_id = ? and version = ? and is_deleted = 0",
                        new String[]{ String.valueOf(noteId), String.valueOf(version) }, null, null,
                        "version desc", null);
        try {
            return getGroupNoteMeta(c);
        } finally {
            c.close();
        }
    }

    public GroupNoteMeta getGroupDraftNoteMetaById(String id) {
        Cursor c = getReadableDatabase().query("group_file_meta", null,
                "_id = ? and draft = 1 and is_deleted = 0",
                new String[] { id }, null, null, null, null);
        try {
            return getGroupNoteMeta(c);
        } finally {
            c.close();
        }
    }

    public GroupNoteMeta getGroupDirtyNoteMetaById(String id) {
        Cursor c = getReadableDatabase().query("group_file_meta", null,
                "_id = ? and is_dirty = 1 and is_deleted = 0",
                new String[] { id }, null, null, null, null);
        try {
            return getGroupNoteMeta(c);
        } finally {
            c.close();
        }
    }

    /**
     * Same lookup as getGroupNoteMetaById, but deleted rows are returned too.
     */
    public GroupNoteMeta getGroupNoteMetaByIdWithDeleted(String id, int version) {
        Cursor c = getReadableDatabase().query("group_file_meta", null,
                "_id = ? and version = ?",
                new String[] { id, String.valueOf(version) }, null, null, null, null);
        try {
            return getGroupNoteMeta(c);
        } finally {
            c.close();
        }
    }

    /**
     * Deleted rows count as well, so a deleted draft still gives true.
     */
    public boolean hasDirtyOrDraftGroupNote(String id) {
        Cursor cursor = getReadableDatabase().query("group_file_meta", null,
                "_id = ? and (is_dirty = 1 or draft = 1)",
                new String[]{ id }, null, null, null, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The newest rows by lastUpdateTime come first. The caller closes the cursor.
     */
    public Cursor getGroupNoteByNoteBook(String noteBookId) {
        Cursor c = getReadableDatabase().query("group_file_meta", null,
                "parent_id = ? and is_deleted = ?", new String[] { noteBookId, "0" }, null, null,
                "lastUpdateTime desc", null);
        return c;
    }

    public Cursor getAllDirtyGroupNoteMetasCursorByGroupId(long groupId) {
        Cursor c = getReadableDatabase().query("group_file_meta", null,
                "group_id = ? and is_deleted = 0 and is_dirty = 1 ",
                new String[] {
                        String.valueOf(groupId)
                }, null, null, "lastUpdateTime desc",
                null);
        return c;
    }

    private GroupNoteMeta getGroupNoteMeta(Cursor cursor) {
        GroupNoteMeta result = null;
        if (cursor.moveToFirst()) {
            result = GroupNoteMeta.fromCursor(cursor);
        }
        return result;
    }

    // group_note_books
    public boolean insertOrUpdateGroupNoteBookMeta(GroupNoteBook entry) {
        ContentValues values = new ContentValues();
        values.put("_id", entry.getNoteBookId());
        values.put("_group", entry.getGroup());
        values.put("note_number", entry.getNoteNumber());
        values.put("author", entry.getAuthor());
        values.put("title", entry.getTitle());
        values.put("create_time", entry.getCreateTime());
        values.put("modify_time", entry.getModifyTime());
        values.put("notebook_group", entry.getNoteBookGroup());
        values.put("is_dirty", entry.isDirty());
        values.put("is_deleted", entry.isDeleted());
        // Writes the row in "replace" form, so a notebook with the same _id takes the place of the
        // old row.
        return DBUtils.replaceValues(getWritableDatabase(), "group_note_books", values);
    }

    /**
     * Returns true even when nothing was deleted.
     */
    public boolean deleteGroupNoteBook(GroupNoteBook entry) {
        getWritableDatabase().delete("group_note_books",
                "_id = ?",
                new String[] { entry.getNoteBookId() });
        return true;
    }

    public GroupNoteBook getGroupNoteBookById(String noteBookId) {
        Cursor c = getReadableDatabase().query("group_note_books", null,
                "_id = ? and is_deleted = 0",
                new String[] {
                        noteBookId
                }, null, null, null, null);
        try {
            return getGroupNoteBookFromCursor(c);
        } finally {
            c.close();
        }
    }

    public Cursor getAllGroupNoteBooksCursorByGroupId(long groupId) {
        Cursor c = getReadableDatabase()
                .query("group_note_books", null,
                        "_group = ? and is_deleted = 0",
                        new String[] { String.valueOf(groupId) }, null, null,
                        "modify_time desc", null);
        return c;
    }

    /**
     * Unlike the other cursor helpers this one accepts a null cursor and returns null.
     */
    private GroupNoteBook getGroupNoteBookFromCursor(Cursor cursor) {
        GroupNoteBook nb = null;
        if (cursor != null && cursor.moveToFirst()) {
            nb = GroupNoteBook.fromCursor(cursor);
        }
        return nb;
    }
}
