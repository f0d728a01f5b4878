/*
 * Tag models a label that notes can carry and stores it in SQLite. createTable builds three
 * tables: the label table, a note_label join table linking tag ids to note ids, and a per-note
 * smart tag cache. TagAccessor wraps one database handle and does all reads and writes on these
 * tables; calls that write the label table set a "dirty_tag" flag kept in Configs. TagResolver
 * merges a server tag list into the local rows. It first settles additions and deletions, then
 * settles id, name and parent conflicts only while the dirty flag is set, and finally rewrites the
 * whole label table and clears the flag.
 */
package com.youdao.note.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.database.DBUtils;
import com.youdao.note.datasource.database.DataSchema;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times are held in milliseconds; the JSON form sent to and read from the server uses whole
 * seconds.
 */
public class Tag extends BaseData implements DataSchema {

    private static final long serialVersionUID = 6575824076673740987L;

    private String mId;
    private String mName;
    private String mParentId;
    private long mCreateTime;
    private long mModifyTime;
    /**
     * False marks a tag not yet confirmed by the server; resolveAddDel keeps such local tags as
     * additions, and removeTag clears the flag again.
     */
    private boolean hasSync = false;
    /**
     * Soft deletion: removeTag sets this and keeps the row, so the resolver can later drop the tag
     * from the server list; most reads filter on is_deleted = 0.
     */
    private boolean isDeleted = false;
    private String mReserved;

    /**
     * Not written by getContentValues, so it lives only in memory during resolution, where it
     * decides which of two tags sharing an id or a name is kept.
     */
    private boolean isFromServer = false;

    /**
     * The "id" column name is shared: it is the primary key of label and the tag id column of
     * note_label.
     */
    private static final String sTableName = "label";
    private static final String sModifyTime = "dateupdated";
    private static final String sCreateTime = "datecreated";
    private static final String sId = "id";
    private static final String sHasSync = "has_sync";
    private static final String sIsDeleted = "is_deleted";
    private static final String sParent = "parentid";
    private static final String sName = "name";
    private static final String sReserved = "reserved";

    /**
     * Note id column, used by both note_label and smart_tag_cache.
     */
    private static final String sNoteId = "noteId";

    private static final String sNoteLableTable = "note_label";
    private static final String sSmartTagCacheTable = "smart_tag_cache";
    private static final String sSmartTag = "tag";

    /**
     * The id is the primary key, so DBUtils.replaceValues with an existing id overwrites that row
     * instead of adding one.
     */
    private static final String SCHEMA = "create table if not exists label (" +
                                        sId + " varchar(128) not null primary key, " +
                                        sName + " text not null default '', " +
                                        sParent + " varchar(128), " +
                                        sHasSync + " boolean not null, " +
                                        sIsDeleted + " boolean default false, " +
                                        sCreateTime + " bigint not null, " +
                                        sModifyTime + " bigint not null, " +
                                        sReserved + " text );";

    /**
     * The composite key (id, noteId) lets a note carry a given tag once; writing the same pair
     * again replaces the row.
     */
    private static final String NOTE_LABEL_TABLE = "create table if not exists note_label (" +
                                        sId + " varchar(128) not null, " +
                                        sNoteId + " varchar(128) not null , " +
                                        "primary key (" + sId + ","  + sNoteId + ") );";

    /**
     * Keyed by (noteId, tag), so each note keeps one copy of each cached smart tag string.
     */
    private static final String CACHED_SMART_TAG_TABLE = "create table if not exists smart_tag_cache(" +
            sNoteId + " varchar(128) not null," +
            sSmartTag + " text not null, " +
            "primary key (" + sNoteId + "," + sSmartTag + ") );";

    /**
     * Because each statement uses "if not exists", calling this on a database that already has the
     * tables leaves them and their rows untouched.
     */
    public static void createTable(SQLiteDatabase db){
        db.execSQL(SCHEMA);
        db.execSQL(NOTE_LABEL_TABLE);
        db.execSQL(CACHED_SMART_TAG_TABLE);
    }

    private Tag(){}

    /**
     * The id is the MD5 of the name plus the current millisecond time, so two calls with the same
     * name in the same millisecond give the same id. hasSync and isDeleted stay false, so the
     * resolver treats the tag as a local addition until it is synced.
     */
    public static Tag createNewTag(String name, String parent){
        Tag tag = new Tag();
        tag.mId = EncryptUtils.md5Digest(name + System.currentTimeMillis());
        tag.mName = name;
        tag.mParentId = parent;
        tag.mCreateTime = System.currentTimeMillis();
        tag.mModifyTime = System.currentTimeMillis();
        return tag;
    }

    public static class TagAccessor{

        /**
         * The caller owns this handle; only updateTags opens a transaction of its own.
         */
        private SQLiteDatabase db;

        public TagAccessor(SQLiteDatabase db){
            this.db = db;
        }

        /**
         * Counts only rows with is_deleted = 0; the compiled statement is closed in finally even
         * if the query throws.
         */
        public int getTagCount(){
            int tagCount;
            String sql = "select count(*) from " + sTableName + " where " + sIsDeleted + " = 0";

            SQLiteStatement stmt = db.compileStatement(sql);
            try{
                tagCount = (int) stmt.simpleQueryForLong();
            }finally {
                stmt.close();
            }

            return tagCount;
        }

        public boolean isExistTagName(String name) {
            Cursor c = null;
            boolean existed;
            // Single quotes are doubled so the name can sit inside a SQL string literal, e.g. it's
            // becomes it''s.
            String tagName = name.contains("'") ? name.replaceAll("'", "''") : name;

            try {
                // Only undeleted rows count, so a soft-deleted tag with the same name does not
                // block reuse of the name; any exception yields false.
                c = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '0'", sTableName, sName, tagName, sIsDeleted), null);
                existed = c.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
                existed = false;
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return existed;
        }

        /**
         * Unlike isExistTagName this does not filter on is_deleted, so it can return a
         * soft-deleted tag; only the first matching row is read, and null means no match or a
         * failed query.
         */
        public Tag getTagByName(String name) {
            String tagName = name.contains("'") ? name.replaceAll("'", "''") : name;
            Cursor c = null;
            Tag tag = null;
            try {
                c = db.rawQuery(String.format("select * from %s where %s = '%s' ", sTableName,
                        sName, tagName), null);
                if (c.moveToFirst()) {
                    tag = new Tag();
                    CursorHelper cursorHelper = new CursorHelper(c);
                    tag.mId = cursorHelper.getString(sId);
                    tag.mName = cursorHelper.getString(sName);
                    tag.mParentId = cursorHelper.getString(sParent);
                    tag.mCreateTime = cursorHelper.getLong(sCreateTime);
                    tag.mModifyTime = cursorHelper.getLong(sModifyTime);
                    tag.hasSync = cursorHelper.getBoolean(sHasSync);
                    tag.isDeleted = cursorHelper.getBoolean(sIsDeleted);
                    tag.mReserved = cursorHelper.getString(sReserved);
                }
            } catch (Exception e) {
                e.printStackTrace();
                tag = null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return tag;
        }

        /**
         * Replaces the whole tag set of one note: every join row for the note is deleted first,
         * then one row per non-empty tag id is written. Passing null leaves the note with no tags;
         * the first parameter holds the note id.
         */
        public void updateNoteTags(String nodeId, String[] tagsId) {
            db.execSQL(String.format("delete from %s where %s=?", sNoteLableTable, sNoteId), new Object[]{nodeId});
            if (tagsId == null) {
                return;
            }

            for (String tagId : tagsId) {
                if (TextUtils.isEmpty(tagId)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(sNoteId, nodeId);
                values.put(sId, tagId);
                DBUtils.replaceValues(db, sNoteLableTable, values);
            }
        }

        /**
         * Adds links from one tag to each listed note without removing links the tag already has;
         * a null tag id does nothing, while the list itself must be non-null.
         */
        public void updateTagNotes(String id, List<String> tagsId) {
            if (id == null) {
                return;
            }
            for (String noteId : tagsId) {
                if (TextUtils.isEmpty(noteId)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(sNoteId, noteId);
                values.put(sId, id);
                DBUtils.replaceValues(db, sNoteLableTable, values);
            }
        }

        /**
         * Joins note_label, note_meta and note_books to return notes that carry the tag, are not
         * deleted and sit in a notebook that is not encrypted. Returns null when the query throws;
         * the caller must close the cursor.
         */
        public Cursor getNotesCursorByTagId(String id) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(String.format("select %s.* from %s,%s,%s where %s = ? and %s = %s and %s = %s and %s and %s",
                                                        "note_meta", sNoteLableTable, "note_meta", "note_books",
                                                        sNoteLableTable + ".id",
                                                        sNoteLableTable + ".noteId", "note_meta._id",
                                                        "note_meta.notebook", "note_books._id",
                                                        "note_meta.is_deleted = '0'",
                                                        "note_books.is_encrypted = '0'"), new String[]{id});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cursor;
        }

        public Cursor getNotesCursorByTagIdLaterThan(String id, long modifyTime) {
            // The same join with a modify_time lower bound; the cast makes the comparison and the
            // newest-first order numeric. The bound is written into the SQL text, only the tag id
            // is bound.
            String sqlQuery = String.format("select %s.* from %s,%s,%s where %s = ? and %s = %s and %s = %s  and cast(%s.%s as Long) >= %s and %s and %s order by cast(%s as Long) desc",
                    "note_meta", sNoteLableTable, "note_meta", "note_books",
                    sNoteLableTable + ".id",
                    sNoteLableTable + ".noteId", "note_meta._id",
                    "note_meta.notebook", "note_books._id",
                    "note_meta", "modify_time", modifyTime,
                    "note_meta.is_deleted = '0'",
                    "note_books.is_encrypted = '0'",
                    "note_meta.modify_time");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sqlQuery, new String[]{id});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cursor;
        }


        /**
         * Paging query: flag true gives <= so the boundary time is included, false gives <. For
         * example, with modifyTime 1000 and flag false, a note modified at 1000 is left out, and
         * at most perPage notes come back, newest first.
         */
        public Cursor getNotesCursorByTagIdEarlierThan(String id, long modifyTime, int perPage, boolean flag) {
            String check = (flag) ? "<=" : "<";
            String sqlQuery = String.format("select %s.* from %s,%s,%s where %s = ? and %s = %s and %s = %s and cast(%s.%s as Long) " + check
                            + " %s and %s and %s order by cast(%s as Long) desc limit %s",
                    "note_meta", sNoteLableTable, "note_meta", "note_books",
                    sNoteLableTable + ".id",
                    sNoteLableTable + ".noteId", "note_meta._id",
                    "note_meta.notebook", "note_books._id",
                    "note_meta", "modify_time", modifyTime,
                    "note_meta.is_deleted = '0'",
                    "note_books.is_encrypted = '0'",
                    "note_meta.modify_time", perPage);
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sqlQuery, new String[]{id});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cursor;
        }

        /**
         * Duplicate note ids are skipped with a contains check, so the list keeps first-seen order
         * with each id once; an error leaves whatever was read so far.
         */
        public List<String> getNoteIdsByTagId(String id){
            List<String> result = new ArrayList<String>();
            Cursor c = null;
            try {
                c = db.query(sNoteLableTable, new String[]{sNoteId},
                        " " + sId + " = ?",
                        new String[]{id}, null, null, null);
                while (c.moveToNext()){
                    String noteId = c.getString(0);
                    if (!result.contains(noteId)) {
                        result.add(noteId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return result;
        }

        /**
         * There is no is_deleted filter here, so a soft-deleted tag would appear if join rows
         * remained; removeTag deletes those rows to avoid that.
         */
        public List<Tag> getTagsByNoteId(String noteId) {
            List<Tag> tags = new ArrayList<Tag>();
            Cursor c = null;
            try {
                c = db.rawQuery(String.format("select * from %s,%s where %s = %s and %s = ?",
                        sTableName, sNoteLableTable,
                        sTableName + "." + sId, sNoteLableTable + "." +sId, sNoteId), new String[]{noteId});

                while (c.moveToNext()) {
                    Tag tag = Tag.fromCursor(c);
                    tags.add(tag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return tags;
        }

        /**
         * Builds a set-like map of the note's tag ids, each mapped to true. Selecting label.id
         * yields a column named "id", which is what cursorHelper.getString(sId) looks up.
         */
        public HashMap<String, Boolean> getTagsHashMapByNoteId(String noteId){
            HashMap<String, Boolean> checkedTags = new HashMap<String, Boolean>();
            Cursor c = null;
            try {
                c = db.rawQuery(String.format("select %s from %s,%s where %s = %s and %s = ?",
                        sTableName + "." + sId, sTableName, sNoteLableTable,
                        sTableName + "." + sId, sNoteLableTable + "." + sId,
                        sNoteLableTable + "." + sNoteId), new String[]{noteId});
                CursorHelper cursorHelper = new CursorHelper(c);
                while (c.moveToNext()) {
                    checkedTags.put(cursorHelper.getString(sId), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return checkedTags;
        }

        /**
         * Matches soft-deleted rows too; returns null when no row exists or the query fails, and
         * the cursor is closed in finally even on the early return.
         */
        public Tag getTag(String id) {
            Cursor c = null;
            try {
                c = db.query(sTableName, null, sId + " = ? ", new String[]{id}, null, null, null);
                if (c.moveToFirst()) {
                    return Tag.fromCursor(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Counts undeleted notes whose _id appears in note_label for this tag. Unlike the cursor
         * queries above, notes in encrypted notebooks are counted as well; tag must be non-null.
         */
        public int getNoteCount(Tag tag) {
            int count = 0;
            String mNoteMetaTable = "note_meta";
            String mNoteMetaTableIsDeleted = "note_meta.is_deleted";
            String mNoteMetaTableNoteId = "note_meta._id";
            String mNoteLableTableNoteId = sNoteLableTable + "." + sNoteId;
            String mNoteLableTableTagId = sNoteLableTable + "." + sId;
            Cursor c = null;
            try {
                c = db.rawQuery(String.format("select count(*) from %s where %s = 0 and %s IN (select %s from %s where %s = ?)",
                                                mNoteMetaTable,
                                                mNoteMetaTableIsDeleted,
                                                mNoteMetaTableNoteId,
                                                mNoteLableTableNoteId,
                                                sNoteLableTable,
                                                mNoteLableTableTagId), new String[]{tag.mId});
                if (c != null && c.moveToFirst()) {
                    count = c.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return count;
        }

        public Cursor getYDocEntriesByTagId(String tagId){
            // Renames note_meta columns to the field names of an entry and adds a constant
            // is_directory of 0, then orders newest-modified first; encrypted notes are not
            // filtered out here.
            String sql = String.format("select %s from %s where %s = 0 and %s in (select %s from %s where %s = ?) order by %s desc",
                    "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                    "note_meta", "is_deleted", "_id", sNoteId, sNoteLableTable, sId, "modify_time");
            return  db.rawQuery(sql, new String[]{tagId});
        }

        public Cursor getYDocEntriesByTagIdSortByTitle(String tagId){
            // Orders ascending by the name alias, which holds the title, using Android's LOCALIZED
            // collation so titles sort by the device locale.
            String sql = String.format("select %s from %s where %s = 0 and %s in (select %s from %s where %s = ?) order by %s COLLATE LOCALIZED",
                    "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                    "note_meta", "is_deleted", "_id", sNoteId, sNoteLableTable, sId, "name");
            return  db.rawQuery(sql, new String[]{tagId});
        }

        public Cursor getYDocEntriesByTagIdSortByCreateTime(String tagId){
            // Same projection, ordered by creation time with the newest first.
            String sql = String.format("select %s from %s where %s = 0 and %s in (select %s from %s where %s = ?) order by %s desc",
                    "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                    "note_meta", "is_deleted", "_id", sNoteId, sNoteLableTable, sId, "create_time");
            return  db.rawQuery(sql, new String[]{tagId});
        }

        /**
         * The dirty flag is set before the checks, so it is raised even when the save is rejected.
         * A save fails when a non-empty parent id has no row, or when an undeleted tag already has
         * the name, e.g. saving a new "Work" while an active "Work" exists returns false.
         */
        public boolean saveTag(Tag tag){
            dirtyTag();
            if (!TextUtils.isEmpty(tag.getParentId())
                    && getTag(tag.getParentId()) == null) {
                L.e(Tag.class, "label parent unexist : " + tag.getParentId());
                return false;
            }

            if (isExistTagName(tag.getName())) {
                L.e(TagAccessor.this, "saveTag label has existed : " + tag.getName());
                return false;
            }

            return DBUtils.replaceValues(db, sTableName, tag.getContentValues());
        }

        /**
         * Writes the row as given, with no parent or name checks, overwriting any row with the
         * same id.
         */
        public boolean updateTag(Tag tag){
            dirtyTag();
            return DBUtils.replaceValues(db, sTableName, tag.getContentValues());
        }

        /**
         * The first parameter is the tag id; the tag row must exist, soft-deleted rows included,
         * before the link is written.
         */
        public boolean AddTagToNote(String nodeId, String noteId) {
            Tag tag = getTag(nodeId);
            if (tag == null) {
                L.e(Tag.class, "AddTagToNote un exist label : " + nodeId);
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(sId, nodeId);
            values.put(sNoteId, noteId);
            DBUtils.replaceValues(db, sNoteLableTable, values);
            return true;
        }

        /**
         * Same existence check as AddTagToNote, then deletes only the single (tag, note) link.
         */
        public boolean RemoveTagOnNote(String nodeId, String noteId){
            Tag tag = getTag(nodeId);
            if (tag == null) {
                L.e(Tag.class, "RemoveTagOnNote un exist label : " + nodeId);
                return false;
            }
            db.delete(sNoteLableTable,
                    sId + "=?" + " and " + sNoteId + "=?",
                    new String[]{nodeId, noteId});
            return true;
        }

        /**
         * Soft-deletes the tag: it is marked deleted, unsynced and freshly modified, then written.
         * Its children move up to the removed tag's parent and are marked unsynced, and finally
         * its note links are deleted. For example, with A above B above C, removing B leaves C
         * under A.
         */
        public void removeTag(Tag tag){
            dirtyTag();
            String tagId = tag.getId();
            String parentId = tag.getParentId();
            tag.setDeleted(true);
            tag.setHasSync(false);
            tag.setModifyTime(System.currentTimeMillis());
            updateTag(tag);
            // Runs after updateTag, using the parent id read before the changes; every row whose
            // parent was this tag gets that parent.
            db.execSQL(String.format("update %s set %s = ?, %s = 0 where %s = ?",
                    sTableName, sParent, sHasSync, sParent), new Object[]{parentId, tagId});
            removeNoteWithTag(tag.getId());
        }

        private void removeNoteWithTag(String id){
            db.execSQL(String.format("delete from %s where %s = ? ;", sNoteLableTable, sId), new Object[]{id});
        }

        /**
         * Hard-deletes every row that was soft-deleted.
         */
        private void clearDeleteTags(){
            db.execSQL(String.format("delete from %s where %s = '%s' ;", sTableName, sIsDeleted, "1"));
        }

        /**
         * Drops a note from every tag by deleting all its join rows; the tags themselves stay.
         */
        public void removeNote(String noteId) {
            db.execSQL(String.format("delete from %s where %s = ? ;", sNoteLableTable, sNoteId), new Object[]{noteId});
        }

        //Safely to return a non-null list.
        public List<Tag> getTags(boolean isExcludeDeleted){
            List<Tag> tags = new ArrayList<Tag>();
            Cursor c = null;
            try {
                c = db.query(sTableName, null, null, null, null, null, null);
                while (c.moveToNext()) {
                    Tag tag = Tag.fromCursor(c);
                    if (!isExcludeDeleted || !tag.isDeleted()) {
                        tags.add(tag);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return tags;
        }
        public List<Tag> getTags() {
            return getTags(true);
        }
        /**
         * Children are matched on parentid only, so soft-deleted children are included.
         */
        public List<Tag> getTagsByParentId(String parentId){
            List<Tag> tags = new ArrayList<Tag>();
            Cursor c = null;
            try {
                c = db.query(sTableName, null, sParent + " = ? ", new String[]{parentId}, null, null, null);
                while (c.moveToNext()) {
                    Tag tag = Tag.fromCursor(c);
                    tags.add(tag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return tags;
        }

        public List<Tag> getSearchTags(String keyword){
            List<Tag> result = new ArrayList<Tag>();

            // The like clause declares '!' as its escape character, and the escaped keyword is
            // wrapped in % wildcards (written %% in the format string) for a substring match on
            // undeleted names.
            keyword = DBUtils.escape(keyword);
            // This query runs outside the try, so an exception from rawQuery reaches the caller
            // instead of yielding an empty list.
            Cursor cursor = db.rawQuery(String.format("select * from %s where %s = 0 and %s like '%%%s%%' escape '!';",
                    sTableName, sIsDeleted, sName, keyword), null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Tag tag = Tag.fromCursor(cursor);
                        result.add(tag);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Replaces the whole label table inside one transaction. If any write throws,
         * setTransactionSuccessful is never reached, so endTransaction rolls back the delete and
         * the method returns false; an empty list clears all tags.
         */
        public boolean updateTags(List<Tag> tags){
            dirtyTag();
            db.beginTransaction();
            try {
                db.execSQL(String.format("delete from %s ;", sTableName));
                for (Tag tag : tags) {
                    DBUtils.replaceValues(db, sTableName, tag.getContentValues());
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
            return true;
        }

        /**
         * Marks every row synced, deleted ones included.
         */
        public void updateAllTagsSynced(){
            db.execSQL(String.format("update %s set %s = 1", sTableName, sHasSync));
        }

        /**
         * Moves all note links from the old tag id to the new one, then marks each of those notes'
         * metadata dirty through dirtyTagNote.
         */
        private void updateTagIdToNote(String oldTagId, String newTagId){
            db.execSQL(String.format("update %s set %s = ? where %s = ?",
                    sNoteLableTable, sId, sId), new Object[]{newTagId, oldTagId});

            dirtyTagNote(newTagId);
        }

        /**
         * Writes the note meta only when it exists and is not already meta dirty, so notes that
         * are already dirty are not written again.
         */
        private void dirtyNote(String noteId){
            DataSource ds = YNoteApplication.getInstance().getDataSource();
            NoteMeta noteMeta = ds.getNoteMetaById(noteId);

            if (noteMeta != null && !noteMeta.isMetaDirty()){
                noteMeta.setMetaDirty(true);
                ds.insertOrUpdateNoteMeta(noteMeta);
            }
        }

        private void dirtyTagNote(String tagId){
            List<String> noteIds = getNoteIdsByTagId(tagId);
            for (String noteId : noteIds) {
                dirtyNote(noteId);
            }
        }

        private void dirtyTag(){
            // The flag lives in Configs, not in the database, so it survives independently of the
            // label table.
            Configs.getInstance().set("dirty_tag", true);
        }

        private void clearDirtyTag(){
            Configs.getInstance().set("dirty_tag", false);
        }

        private boolean isTagDirty(){
            // An unset flag counts as dirty, so the first resolve runs the full conflict
            // resolution.
            return Configs.getInstance().getBoolean("dirty_tag", true); //  default dirty
        }

        /**
         * Replaces the cache for one note: old rows are deleted, then one row per non-empty tag is
         * written. The same ContentValues is reused and only its tag value changes per write;
         * smartTags must be non-null.
         */
        public void updateSmartTagCache(String noteId, List<String> smartTags) {
            if (TextUtils.isEmpty(noteId)){
                return;
            }
            db.execSQL(String.format("delete from %s where %s=?", sSmartTagCacheTable, sNoteId), new Object[]{noteId});

            ContentValues values = new ContentValues();
            values.put(sNoteId, noteId);
            for (String tag : smartTags) {
                if (TextUtils.isEmpty(tag)){
                    continue;
                }
                values.put(sSmartTag, tag);
                DBUtils.replaceValues(db, sSmartTagCacheTable, values);
            }
        }

        public List<String> getCachedSmartTag(String noteId) {
            // An empty note id returns an empty list without querying; a failed query returns what
            // was read before the failure.
            List<String> smartTags = new LinkedList<String>();
            if (TextUtils.isEmpty(noteId)){
                return smartTags;
            }

            Cursor c = null;
            try{
                c = db.query(sSmartTagCacheTable, new String[]{sSmartTag}, sNoteId + "=?", new String[]{noteId}, null, null, null);
                while (c.moveToNext()){
                    String tag = c.getString(0);
                    smartTags.add(tag);
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (c != null){
                    c.close();
                }
            }
            return  smartTags;
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String tagName){
        this.mName = tagName;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String pId){
        this.mParentId = pId;
    }

    public long getCreateTime(){
        return mCreateTime;
    }

    public long getModifyTime() {
        return mModifyTime;
    }

    public boolean hasSync() {
        return hasSync;
    }

    public void setHasSync(boolean hasSync) {
        this.hasSync = hasSync;
    }

    public void setModifyTime(long time) {
        mModifyTime = time;
    }

    public void setDeleted(boolean delete){
        this.isDeleted = delete;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Booleans are bound as 1 or 0, which the queries comparing is_deleted with 0 rely on;
     * isFromServer is left out.
     */
    private ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put(sId, mId);
        values.put(sParent, mParentId);
        values.put(sName, mName);
        values.put(sHasSync, hasSync);
        values.put(sIsDeleted, isDeleted);
        values.put(sCreateTime, mCreateTime);
        values.put(sModifyTime, mModifyTime);
        values.put(sReserved, mReserved);
        return values;
    }

    /**
     * Reads the current row only and does not move the cursor, so callers do the positioning.
     */
    private static Tag fromCursor(Cursor cursor){
        Tag tag = new Tag();
        CursorHelper cursorHelper = new CursorHelper(cursor);
        tag.mId = cursorHelper.getString(sId);
        tag.mName = cursorHelper.getString(sName);
        tag.mParentId = cursorHelper.getString(sParent);
        tag.mCreateTime = cursorHelper.getLong(sCreateTime);
        tag.mModifyTime = cursorHelper.getLong(sModifyTime);
        tag.hasSync = cursorHelper.getBoolean(sHasSync);
        tag.isDeleted = cursorHelper.getBoolean(sIsDeleted);
        tag.mReserved = cursorHelper.getString(sReserved);
        return tag;
    }

    @SuppressWarnings("unused")
    public static Tag fromJson(JSONObject obj) throws JSONException {
        Tag tag = new Tag();
        tag.mId = obj.getString(sId);
        tag.mName = obj.getString(sName);
        tag.mParentId = obj.optString(sParent);
        tag.mCreateTime = obj.getLong(sCreateTime) * 1000;
        tag.mModifyTime = obj.getLong(sModifyTime) * 1000;
        tag.hasSync = true;
        tag.mReserved = obj.optString(sReserved);
        return tag;
    }

    @SuppressWarnings("unused")
	public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(sId, mId);
        json.put(sName, mName);
        json.put(sCreateTime, String.valueOf(mCreateTime / 1000));
        json.put(sModifyTime, String.valueOf(mModifyTime / 1000));
        json.put(sParent, mParentId);
        json.put(sReserved, mReserved);
        return json.toString();
    }

    @Override
    //use to remove
    public boolean equals(Object o){
        return TextUtils.equals(((Tag)o).mId, mId);
    }

    /**
     * Works on lists of Tag objects in memory and touches the database only through the given
     * accessor, when it moves note links and when it saves the final list.
     */
    public static class TagResolver{

        private TagAccessor tagAccessor;

        public TagResolver(TagAccessor tagAccessor){
            this.tagAccessor = tagAccessor;
        }

        /**
         * Order matters: resolveAddDel trims serverTags down to ids that also exist locally, which
         * resolveIdConflict then walks. The later steps run only while the dirty flag is set. The
         * result always replaces the label table, and the method always returns true.
         */
        public boolean resolve(List<Tag> serverTags){
            boolean log = false;
            // Deleted rows are included so that local deletions can be matched against the server
            // list.
            List<Tag> localTags = tagAccessor.getTags(false);
            if (log) {
                logTags("server tags : ", serverTags);
                logTags("local tags : ", localTags);
            }

            List<Tag> tags = resolveAddDel(serverTags, localTags);
            if (log) {
                logTags("server tags after add and del : ", serverTags);
                logTags("local tags after add and del : ", localTags);
            }

            if (tagAccessor.isTagDirty()) {
                tags = resolveIdConflict(tags, serverTags);
                if (log) {
                    logTags("server tags after resolveIdConflict : ", serverTags);
                    logTags("local tags after resolveIdConflict : ", localTags);
                }

                tags = resolveNameCoflict(tags);
                if (log) {
                    logTags("server tags after resolveNameCoflict : ", serverTags);
                    logTags("local tags after resolveNameCoflict : ", localTags);
                }

                tags = resolveParentUnexist(tags);
            }
            saveResult(tags);
            if (log) {
                logTags("local tags : ", tagAccessor.getTags(false));
            }
            return true;
        }

        /**
         * Locally deleted tags are dropped from both server collections and from the result.
         * Unsynced local tags are kept as they are. A synced tag still on the server always takes
         * the server parent, and takes the server name and time only if the server copy is newer
         * and the flag is not dirty. A synced tag missing on the server loses its note links and
         * is dropped. For example, when not dirty, local id1 "A" at 100 against server id1 "B" at
         * 200 becomes "B" at 200.
         */
        private List<Tag> resolveAddDel(List<Tag> serverTags, List<Tag> localTags){
            List<Tag> tags = new ArrayList<Tag>();
            Map<String, Tag> serverIdMap = toIdMapReserveServer(serverTags);
            for (Tag lTag : localTags) {
                //deleted locally, drop it from the server list
                if (lTag.isDeleted) {
                    serverTags.remove(lTag);
                    serverIdMap.remove(lTag.mId);
                }  else if (!lTag.hasSync) {
                    tags.add(lTag); //created locally
                } else {
                    Tag sTag = serverIdMap.get(lTag.mId);
                    if (sTag != null) {
                        lTag.mParentId = sTag.mParentId;
                        //resovle modify
                        if (sTag.mModifyTime > lTag.mModifyTime && !tagAccessor.isTagDirty()) { // if dirty ,only dirty in local
                            lTag.mName = sTag.mName;
                            lTag.mModifyTime = sTag.mModifyTime;
                        }
                        tags.add(lTag);
                    } else {
                        // local exist the tag but server not , delete it localy
                        tagAccessor.removeNoteWithTag(lTag.mId);
                    }
                }
            }

            //add server only it into local
            Map<String, Tag> localIdMap = toIdMapReserveServer(localTags);
            for (Tag sTag : serverIdMap.values()) {
                Tag lTag = localIdMap.get(sTag.mId);
                if (lTag == null) {
                    sTag.isFromServer = true;
                    tags.add(sTag);
                    serverTags.remove(sTag);
                }
            }
            return tags;
        }

        /**
         * For each server tag that is newer than its local match, the server name is taken and the
         * tag is marked isFromServer. The server parent is taken unless checkParent shows it would
         * create a cycle, in which case the local parent stays.
         */
        private List<Tag> resolveIdConflict(List<Tag> tags, List<Tag> serverTags){
            Map<String, Tag> idTagMap = toIdMapReserveServer(tags);
            for (Tag sTag : serverTags) {
                Tag lTag = idTagMap.get(sTag.mId);
                // Ids without a local match were already handled by resolveAddDel, so they are
                // only logged here.
                if (lTag == null){ // first process add ,del
                    L.e(this, "check process create and delete " + sTag.getName());
                    continue;
                }
                if (sTag.mModifyTime > lTag.mModifyTime) {
                    if (!TextUtils.equals(sTag.mName, lTag.mName)) {
                        lTag.mName = sTag.mName;
                        lTag.mModifyTime = sTag.mModifyTime;
                        lTag.isFromServer = true;
                    }
                    if (!TextUtils.equals(sTag.mParentId, lTag.mParentId)) {
                        if(!checkParent(lTag.mId, sTag.mParentId, idTagMap)) {
                            //change parent , check circle parent
                            lTag.mParentId = sTag.mParentId;
                            lTag.mModifyTime = sTag.mModifyTime;
                        }
                    }
                }
            }
            return tags;
        }

        /**
         * Keeps one tag per name. When a later tag with a taken name came from the server, it
         * replaces the earlier one: it inherits that tag's parent unless doing so forms a cycle,
         * and the earlier id's note links and child references move to it. A later local tag is
         * folded into the earlier one instead. For example, local "Work" L1 followed by server
         * "Work" S1 leaves only S1, holding L1's notes and children. The result comes from HashMap
         * values, so its order is unspecified.
         */
        private List<Tag> resolveNameCoflict(List<Tag> tags){
            Map<String, Tag> nameTagMap = new HashMap<String, Tag>();
            Map<String, Tag> idTagMap = new HashMap<String, Tag>();
            for (Tag lTag : tags) {
                Tag tag = nameTagMap.get(lTag.mName);
                if (tag == null) { // first tag with this name
                    nameTagMap.put(lTag.mName, lTag);
                    idTagMap.put(lTag.mId, lTag);
                } else {
                    // tag != null means the name is in conflict
                    if (lTag.isFromServer) {
                        // the server tag replaces the local one of the same name
                        if (!checkParent(lTag.mId, tag.mParentId, idTagMap)) {
                            lTag.mParentId = tag.mParentId;
                        } else if (checkParent(lTag.mId, lTag.mParentId, idTagMap)) {
                            // Reached when the inherited parent would form a cycle and the tag's
                            // own parent does too; clearing it makes the tag top-level.
                            lTag.mParentId = null; // avoid a parent cycle
                        }
                        nameTagMap.put(lTag.mName, lTag);
                        idTagMap.remove(tag.mId);
                        idTagMap.put(lTag.mId, lTag);
                        updateTagId(tags, tag.mId, lTag.mId);
                    } else {
                        updateTagId(tags, lTag.mId, tag.mId);
                        // If the kept tag's parent was the dropped id, updateTagId just rewrote it
                        // to the kept tag's own id, so it is cleared here.
                        if (TextUtils.equals(tag.mParentId, tag.mId)) {
                            tag.mParentId = null; // avoid a self parent
                        }
                    }
                }
            }
            return new ArrayList<Tag>(nameTagMap.values());
        }

        /**
         * Any parent id not present among the kept tags, including the empty string from fromJson,
         * becomes null, so every saved tag points to a kept parent or none.
         */
        private List<Tag> resolveParentUnexist(List<Tag> tags){
            Map<String, Tag> map = toIdMapReserveServer(tags);
            for (Tag tag : tags) {
                if (!map.containsKey(tag.mParentId)) {
                    tag.mParentId = null;
                }
            }
            return tags;
        }

        /**
         * updateTags rewrites the label table from this list, then the dirty flag is cleared so
         * the next resolve skips the conflict steps until a local change sets it again.
         */
        private void saveResult(List<Tag> tags){
            tagAccessor.updateTags(tags);
            tagAccessor.clearDirtyTag();
        }

        /**
         * Walks up from parentId and returns true if some tag on that chain has tagId as its
         * parent, meaning tagId is already an ancestor of parentId. For example, with Y under X,
         * checkParent(X, Y) finds Y's parent is X and returns true. The walk stops at an empty id
         * or at an id missing from idMap.
         */
        private boolean checkParent(String tagId, String parentId, Map<String, Tag> idMap){
            String check = parentId;
            boolean resided = false;
            while (!TextUtils.isEmpty(check)) {
                Tag tag = idMap.get(check);
                if (tag == null) {
                    break;
                }
                if (TextUtils.equals(tagId, tag.mParentId)) {
                    resided = true;
                    break;
                }
                check = tag.mParentId;
            }
            return resided;
        }

        /**
         * Moves the note links in the database and rewrites parent references in the in-memory
         * list, so children of the old id follow it to the new one.
         */
        private void updateTagId(List<Tag> tags, String oldTagId, String newTagId){
            tagAccessor.updateTagIdToNote(oldTagId, newTagId);
            for (Tag tag : tags) {
                if (TextUtils.equals(tag.mParentId, oldTagId)) {
                    tag.mParentId = newTagId;
                }
            }
        }

        /**
         * On duplicate ids the first tag is kept unless a later one is from the server, which then
         * wins; for example, a local id1 followed by a server id1 maps id1 to the server tag.
         */
        private Map<String, Tag> toIdMapReserveServer(List<Tag> tags){
            Map<String, Tag> map = new HashMap<String, Tag>();
            for (Tag tag : tags) {
                Tag t = map.get(tag.mId);
                if (t == null || tag.isFromServer) {
                    map.put(tag.getId(), tag);
                }
            }
            return map;
        }

        @SuppressWarnings("unused")
        private void logTags(String str, List<Tag> tags){
            L.e(this, str);
            for (Tag tag : tags) {
                L.i(TagResolver.this, tag.mName + ":" + tag.mId + ":" + tag.mParentId + ":" + tag.isDeleted + ":" + StringUtils.getPrettyTimeDetail(tag.mModifyTime));
            }
        }
    }
}
