package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Tag;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.utils.CursorHelper;

import java.util.ArrayList;

/**
 * Opens the app database at schema version 2. Both constructors must pass the same version, and
 * onUpgrade must cover every step below it.
 */
public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    public YNoteDB(Context context) {
        // The file name comes from the application, so each name gets its own database with this
        // schema.
        super(context, YNoteApplication.getInstance().getYNoteDBName(), null, 2);
    }

    public YNoteDB(Context context, String name) {
        super(context, name, null, 2);
    }


    /**
     * Runs only when the database file has no schema version yet. It must build the full current
     * schema, including columns that onUpgrade adds to older databases, such as the two expiry
     * columns on groups.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table if not exists note_meta ( _id varchar(128) primary key, server_notebook varchar(128), notebook varchar(128), create_time varchar(32), modify_time varchar(32), author varchar(64), props text not null, title varchar(512), version integer not null, last_sync_time varchar(32), source varchar(128), is_dirty boolean not null, is_deleted boolean not null, length integer not null , position_y_percent float default 0, is_favorite boolean not null default 0,entry_type integer ,app_key text default 'YNote-Android',sdk_key text , meta_dirty boolean default 0, checksum text, is_encrypted boolean not null default 0,snippet_handwrite boolean default 0,domain int default 0, transactionId varchar(128) default null,transactionTime long,transmitId varchar(128) not null default '', public_shared boolean note null default 0, name_path text , editorType int, search_engine_enable boolean default 0, ownerId varchar(128) ,background_id varchar(128));");
        db.execSQL("CREATE INDEX notes_on_notebook ON note_meta (notebook);");
        db.execSQL("CREATE INDEX note_title_dir_index ON note_meta (title,notebook);");
        db.execSQL("create table if not exists note_books ( _id varchar(128) primary key, version integer not null, create_time varchar(32), modify_time varchar(32), title varchar(512), note_number integer not null, is_dirty boolean not null, is_deleted boolean not null, last_sync_time varchar(32), notebook_group varchar(512), type integer not null default 0,props text not null default '',offline boolean not null default 0,isNotesAllDownloaded boolean not null default 0,download_version integer not null default 0,is_encrypted boolean not null default 0, transactionId varchar(128) default null,transactionTime long,transmitId varchar(128) not null default '', sub_dir_number long, server_parent varchar(512), public_shared boolean note null default 0, name_path text , search_engine_enable boolean default 0,ownerId varchar(128) );");
        db.execSQL("CREATE INDEX notebook_title_dir_index ON note_books (title,notebook_group);");
        db.execSQL("create table if not exists resource_meta ( _id varchar(128) not null, filename varchar(256) not null, length integer not null, version integer not null, is_dirty boolean not null, noteid varchar(128) not null, type integer not null default 0,props text not null default '',is_received boolean not null default 0, is_group boolean not null default 0, downloaded boolean not null default 0, modify_time long, transmit_id varchar(128) not null default '', lType integer not null default -1, usage integer not null default 0,  primary key(_id,noteid));");
        db.execSQL("create index resource_noteid_index on resource_meta ( noteid)");
        db.execSQL("create index resource_index on resource_meta ( _id ) ");
        db.execSQL("create table if not exists user ( _id varchar(128) not null primary key, used_space integer, quota_space integer, default_notebook varchar(128), last_push_time text not null, last_sync_time text, props text not null default '', note_password varchar(32), tag_version int default -1, is_senior boolean default false, senior_deadline varchar(32) default -1, web_notify boolean default false, device_notify boolean default false, cell_phone text not null default '', share_data_sync_time long default -1, ocr_limit_num int default 40 );");
        db.execSQL("create table if not exists root_note_books ( _id varchar(128) primary key, version integer not null, create_time varchar(32), modify_time varchar(32), title varchar(512), note_number integer not null, notebook_group varchar(512), is_dirty boolean not null, is_deleted boolean not null, last_sync_time varchar(32), type integer not null default 0,props text not null default '',offline boolean not null default 0,isNotesAllDownloaded boolean not null default 0,download_version integer not null default -1 );");
        // touch_time and length are declared varchar, so SQLite's text affinity stores the numbers
        // written to them as text.
        db.execSQL("create table if not exists cache ( _id varchar(128) primary key not null, touch_time varchar(32) not null, length varchar(32), item_type integer not null);");
        db.execSQL("create index cache_type_index on cache ( item_type ) ");
        db.execSQL("create table if not exists content_version ( note_id varchar(128) primary key, content_version integer not null);");
        db.execSQL("create table if not exists auth ( type text not null primary key, access_token text not null, open_id text not null, user_name text, user_id text, expires_in text);");
        db.execSQL("create table if not exists sign_in ( primary_key text not null primary key, space integer not null, time long not null, total long not null);");
        db.execSQL("create table if not exists group_note_books ( _id varchar(128) primary key, title varchar(512), _group long, author varchar(64), create_time long, modify_time long, note_number integer not null, notebook_group varchar(512), is_dirty boolean not null default 0, is_deleted boolean not null default 0);");
        db.execSQL("create table if not exists groups ( _id long primary key, group_number varchar(512), title varchar(512), ownerID varchar(64), group_desc varchar(512), photo varchar(512), verification integer not null, memberCount long, create_time long, update_time long, unreadMsg long, latestSyncDraftTime long, is_dirty boolean not null default 0, is_deleted boolean not null default 0, group_type varchar(32) default 'normal', props text not null default '', orgId long default -1, isOrgExpired boolean not null default 0, isGroupExpired boolean not null default 0, groupExpireTime long default 0);");
        db.execSQL("create table if not exists group_user ( _id varchar(128) primary key, name varchar(512), sex int, location varchar(512), signature varchar(512), phone varchar(32), mailbox varchar(512), aliasName varchar(512), photo varchar(512), real_info_state int default 2, modify_time long);");
        db.execSQL("create table if not exists group_user_real_info ( _id varchar(128) primary key, name varchar(512), phone varchar(32), email varchar(512), motify_time long, is_deleted boolean default 0);");
        db.execSQL("create table if not exists group_members ( group_id long, user_id varchar(128), join_time long, group_role varchar(32), msg_notification int, msg_notification_mode int, accepted boolean not null default false,  primary key(group_id,user_id));");
        db.execSQL("create table if not exists group_chat_msg ( _id long, group_id long, user_id varchar(128), msg_time long, type int, msg text, full boolean not null default 1,longInterval boolean not null default 0,is_dirty boolean not null default 0,  primary key(_id,group_id));");
        db.execSQL("create table if not exists group_notification ( _id varchar(128) primary key, group_id long, groupName varchar(512), applier varchar(128), confirmer varchar(128), msg_time long, type int, full boolean not null default 1, msg text, groupPhoto varchar(512), org_id long, orgName varchar(512));");
        db.execSQL("create table if not exists group_personal_notification ( _id varchar(128) primary key, group_id long, groupName varchar(512), applier varchar(128), confirmer varchar(128), msg_time long, type int, full boolean not null default 1, msg text, file_id long, file_name varchar(256) not null, replied_id long, replied_message varchar(256) not null,group_message_id long);");
        db.execSQL("create table if not exists group_file_meta ( _id long, group_id long, parent_id long default 0, creator varchar(128) not null, modifier varchar(128) not null, filename varchar(256) not null, filename_pinyin varchar(256) not null, length integer not null, version integer not null, is_dirty boolean not null default 0, is_deleted boolean not null default 0, childNum long, directory boolean not null, downloaded boolean not null, create_time long, lastUpdateTime long, historyVersion boolean not null, domain int default 1, draft boolean not null default false, title varchar(256) default '', draftId long, commentNum int, transmit_id varchar(128) not null default '', editorType int, authCode int default 255, dirty_note_index_num int default 0, accessCode int default 0,  primary key(_id,version));");
        db.execSQL("create table if not exists group_search_history ( _id integer primary key autoincrement, query text not null unique, timestamp integer not null);");
        db.execSQL("create table if not exists group_file_comment ( _id long primary key, file_id long, group_id long, commenter varchar(128) not null, content varchar(256) not null, create_time long, parent_id long default 0, is_deleted boolean not null default 0);");
        db.execSQL("create table if not exists group_push_cancel_entity ( group_id long primary key, type int, lastReadTime long, dirty boolean not null default 0);");
        db.execSQL("create table if not exists p2p_chat_msg ( user_id varchar(128), target_user_id varchar(128), _id long, localId varchar(128), msg_time long, type int, msg text, p2p_session_key varchar(256), full boolean not null default 1,longInterval boolean not null default 0,is_dirty boolean not null default 0,  primary key(user_id,target_user_id,_id));");
        db.execSQL("create table if not exists p2p_chat_session ( p2p_session_id varchar(256) primary key, other_user_id varchar(128), last_msg text, last_msg_time long, msg_count int);");
        db.execSQL("create table if not exists group_dept ( dept_id varchar(128) , org_id varchar(128),parent_id varchar(128),dept_name varchar(512), primary key(dept_id));");
        db.execSQL("create table if not exists group_dept_ext ( user_id varchar(128) primary key , lut long);");
        db.execSQL("create table if not exists dept_members ( member_id varchar(128) , user_id varchar(128) , dept_id varchar(128), primary key(member_id));");
        db.execSQL("create table if not exists nos_upload_info ( _id text not null, version integer not null, upload_context text not null, current_progress long default 0, token text not null, object_name text not null, bucket_name text not null, type int default 1, create_time long, update_time long,  primary key(_id,version));");
        db.execSQL("create table if not exists organization ( _id long primary key, org_name varchar(128), org_description varchar(1000), org_create_time long, org_expire_time long, org_member_count integer not null, org_group_count integer not null, org_space_used long, org_photo varchar(512), org_owner_id varchar(128), expired boolean not null default -1, is_deleted boolean not null, org_props text not null, is_ee_org boolean not null default 0, is_free_org boolean not null default 1, paid_type int default -1);");

        db.execSQL("create table if not exists groups_ext ( _id long primary key, last_update_time long, last_update_id long);");
        db.execSQL("create table if not exists group_task ( _id long not null, group_id long not null, title varchar(256) not null, deleted boolean not null default 0, create_time long, modify_time long, expect_finish_time long,excutor varchar(64), finish_time long, finisher varchar(64), last_update_time long, last_updater varchar(64), version int, status int not null, tags varchar(512), priority int, creator varchar(64) not null, modifier varchar(64), taslist_id long not null default -1, comments_num int, entry_props varchar(512), structed_storage_info varchar(512), attachment_num int default 0, primary key(_id, group_id));");
        db.execSQL("create table if not exists group_tasklist ( _id long not null, group_Id long not null, title varchar(256) not null, deleted boolean not null default 0, create_time long, modify_time long, last_update_time long, last_updater varchar(64), version int, status int not null, tags varchar(512), priority int, creator varchar(64) not null, modifier varchar(64), archiver varchar(64), task_num int, comments_num int, props varchar(512), description varchar(512), primary key(_id, group_Id));");
        db.execSQL("create table if not exists group_task_notification ( _id varchar(128) primary key, group_id long, group_name varchar(512), group_photo varchar(512), message text, applier varchar(128), confirmer varchar(128), type int, time long, at_src_id long, task_id long, task_name varchar(512), task_type int, full boolean not null default 1);");

        db.execSQL("create table if not exists group_task_comment ( _id long primary key, task_id long, group_id long, commenter verchar(128) not null, content verchar(256) not null, create_time long, parent_id long default 0, is_deleted boolean not null default 0);");
        db.execSQL("create table if not exists group_task_comment_sync ( group_id long, task_id long, last_sync_comment_id long, primary key(task_id, group_id));");
        db.execSQL("create table if not exists group_task_attachment ( task_id long, file_id long, file_name varchar(256) not null, parent_id long, primary key(task_id, file_id));");

        db.execSQL("create table if not exists file_comment ( _id long primary key, file_id varchar(128), share_token varchar(128), commenter_id varchar(128) not null, content varchar(512) not null, create_time long, modify_time long, parent_id long default 0, status int default 0,is_opened boolean default false);");
        db.execSQL("create table if not exists sync_file_comment_info ( file_id verchar(128) primary key, last_sync_time long);");

        db.execSQL("create table if not exists ydoc_background ( _id varchar(128) primary key, tmb_url varchar(128), permission_state int, is_deleted int default 0, modify_time long, is_download int default 0, props text);");

        db.execSQL("create table if not exists sync_info ( _id long primary key, last_share_doc_sync_time long);");

        // These tables are defined by other classes. They are created on the same handle, so they
        // exist before onCreate returns.
        TodoResource.sEmptyInstence.createTable(db);
        AppKeyToPackage.createTable(db);
        Tag.createTable(db);
        db.execSQL("create table if not exists data_need_recover ( _id varchar(128) primary key, retry_time int);");
        db.execSQL("create table if not exists my_collection_dir_stick_info ( _id varchar(128) primary key, stick_time long );");
        db.execSQL("create table if not exists group_role_access ( role varchar(32), access_target varchar(32), access_operations varchar(128),  primary key(role, access_target));");

    }

    /**
     * Every read in this class goes through this override, so reads and writes share one writable
     * connection. If the database cannot be opened for writing, reads fail as well instead of
     * falling back to a read-only handle.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Only upgrades are handled here; onDowngrade rejects downgrades. Each branch must add exactly
     * what onCreate already builds for a fresh install, or upgraded and fresh databases end up
     * with different schemas.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //仅考虑升级操作，不考虑降级操作
        if (newVersion > oldVersion && oldVersion < 2) {
            // SQLite only allows adding a NOT NULL column when a non-null default is given, so the
            // default 0 is required. Rows that already exist take that default.
            db.execSQL("alter table groups add isGroupExpired boolean not null default 0");
            // This column is added without a default, so upgraded rows hold NULL here. onCreate
            // gives fresh databases a default of 0, so readers must handle both values.
            db.execSQL("alter table groups add groupExpireTime long");
        }

    }

    /**
     * The app-level exit notice runs first. The exception then makes the open fail, so a database
     * with a newer version is never touched by this code.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //不支持降级。
        YNoteApplication.getInstance().dbDownGradeToastExit();
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void resetDataBase() {
        innerResetDB();
    }

    // Cache

    public boolean touchCacheItem(String id, int type, long length) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("item_type", type);
        values.put("length", length);
        // Millisecond timestamps of the same digit count sort the same as text and as numbers. For
        // example, '1600000000000' < '1700000000000' in both orders, which getCacheItem relies on.
        values.put("touch_time", System.currentTimeMillis());
        return DBUtils.replaceValues(getWritableDatabase(), "cache", values);
    }

    /**
     * Same as the overload above, but no length is supplied.
     */
    public boolean touchCacheItem(String id, int type) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("item_type", type);
        values.put("touch_time", System.currentTimeMillis());
        return DBUtils.replaceValues(getWritableDatabase(), "cache", values);
    }

    public void deleteCacheItem(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("cache", "_id = ?", new String[]{id});
    }

    /**
     * Oldest-touched entries come first. The caller owns the returned cursor and must close it.
     */
    public Cursor getCacheItem(int type) {
        return getReadableDatabase().query("cache", null, "item_type = ?", new String[]{Integer.toString(type)}, null, null, "touch_time"
                + " asc", null);
    }

    public int getCachedNoteCount() {
        // The literal type codes in these queries must stay in step with the type values passed to
        // touchCacheItem.
        String sql = "select count(*) from cache where item_type = 1";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getCachedGroupFileSize() {
        // With no matching rows, sum() yields NULL, which simpleQueryForLong reads back as 0.
        String sql = "select sum(length ) from cache where item_type = 5";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getCachedGroupChatMsgFileSize() {
        String sql = "select sum(length ) from cache where item_type = 6";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getCachedP2PChatMsgFileSize() {
        String sql = "select sum(length ) from cache where item_type = 9";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }


    public long getCachedUserInfoSize() {
        String sql = "select sum(length ) from cache where item_type = 7";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getCachedGroupInfoSize() {
        String sql = "select sum(length ) from cache where item_type = 8";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getCachedOrgInfoSize() {
        String sql = "select sum(length ) from cache where item_type = 10";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getCachedResourceSize() {
        String sql = "select sum(length ) from cache where item_type = 2";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    // Note

    public int getNotesCountInNotebook(String nbId) {
        // Rows with is_deleted set are kept as soft deletes, so they are excluded from the count.
        String sql = "select count(*) from note_meta where notebook = ? and is_deleted = 0";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            // An unbound parameter stays NULL, so a null id matches nothing
            if (nbId != null) {
                statement.bindString(1, nbId);
            }
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public int getTotalNotesCount() {
        String sql = "select count(*) from note_meta where is_deleted = 0";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    // Notebook

    public int getOldOfflineNoteBookCount() {
        // Counts offline notebooks whose version has moved past the version last downloaded. For
        // example, version 7 with download_version 5 is counted, and 5 with 5 is not.
        String sql = "select count(*) from note_books where is_deleted = 0 and offline = 1 and version"
                + " > download_version";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * resource_meta is keyed on (_id, noteid), so the same resource id used in two notes keeps two
     * separate rows. Columns not set here, such as is_received and usage, take their declared
     * defaults when a row is inserted.
     */
    public boolean insertOrUpdateResource(BaseResourceMeta meta) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", meta.getResourceId());
        contentValues.put("transmit_id", meta.getTransmitId());
        contentValues.put("is_group", meta.isGroup());
        contentValues.put("filename", meta.getFileName());
        contentValues.put("noteid", meta.getNoteId());
        contentValues.put("version", meta.getVersion());
        contentValues.put("length", meta.getLength());
        contentValues.put("is_dirty", meta.isDirty());
        contentValues.put("type", meta.getType());
        contentValues.put("props", meta.getPropsAsStr());
        contentValues.put("downloaded", meta.isDownloaded());
        contentValues.put("modify_time", meta.getModifyTime());
        contentValues.put("lType", meta.getLocalType());
        return DBUtils.replaceValues(getWritableDatabase(), "resource_meta", contentValues);
    }

    public boolean deleteResource(IResourceMeta resourceMeta) {
        return deleteResourceById(resourceMeta.getResourceId(), resourceMeta.getNoteId());
    }

    /**
     * Returns true whether or not a row matched.
     */
    public boolean deleteResourceById(String resourceId, String noteId) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(
                "resource_meta",
                "_id = ? and noteid = ?",
                new String[] { resourceId, noteId });
        return true;
    }

    /**
     * Returns -1 when the note has no stored content version.
     */
    public int getNoteContentVersion(String noteId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database
                .query("content_version", null, "note_id = ?", new String[] { noteId }, null, null, null, null);
        CursorHelper helper = new CursorHelper(cursor);
        try {
            if (cursor.moveToFirst()) {
                return helper.getInt("content_version");
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * note_id is the primary key, so each note keeps at most one version row.
     */
    public void updateNoteContentVersion(String noteId, int version) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("note_id", noteId);
        values.put("content_version", version);
        DBUtils.replaceValues(database, "content_version", values);
    }

    /**
     * Returns true even when no row existed.
     */
    public boolean removeNoteContentVersion(String noteId) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("content_version",
                "note_id = ?",
                new String[] { noteId });
        return true;
    }

    public ArrayList<BaseResourceMeta> getResourcesByNoteId(String noteId) {
        SQLiteDatabase database = getReadableDatabase();
        // getResourcesFromCursor must read every row before returning, because the cursor is
        // closed in the finally block.
        Cursor cursor = database.query("resource_meta", null, "noteid = ?", new String[] { noteId }, null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public void markAllNoteResourcesDirtyByNoteId(String noteId) {
        // Only table and column names are formatted in, and the note id stays a bound parameter.
        // The result is "update resource_meta set is_dirty=1 where noteid = ? and is_group = 0".
        // Group resources are left unchanged.
        String sql = String.format("update %s set %s=%s where %s = ? and %s = %s",
                "resource_meta",
                "is_dirty",
                Integer.valueOf(1),
                "noteid",
                "is_group",
                Integer.valueOf(0));
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL(sql, new Object[] { noteId });
    }

}
