/*
 * Wraps the app's SQLite database. onCreate builds every table: personal notes, notebooks and
 * resources, the cache ledger, account data, groups with their members, chat, notifications,
 * files, tasks and comments, organizations and departments, and the ydoc entry views. onUpgrade
 * adds columns for older files, and innerResetDB drops the tables and runs onCreate again. Each
 * public method is one query or write on one table or join, built either with bound arguments or
 * with String.format text, and writes go through DBUtils.replaceValues with a ContentValues map.
 * getReadableDatabase is overridden to return the writable database, so every method shares one
 * handle. The ydoc readers funnel through createYDocQuerySql, createQueryCondition,
 * makePlaceholders and inArgs, which union notebook and note rows into one column layout whose
 * bound arguments must be supplied in placeholder order.
 */
package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.FileComment;
import com.youdao.note.data.GroupExt;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.SignInData;
import com.youdao.note.data.SyncInfo;
import com.youdao.note.data.Tag;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.DeptMemberMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupNoteBook;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.data.group.GroupRoleAccess;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.GroupUserRealInfo;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.data.group.taskmgmt.GtaskAttachment;
import com.youdao.note.data.group.taskmgmt.GtaskComment;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.datasource.IConnectDatabase;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.note.ResourceUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Opens the app database at schema version 2. Both constructors must pass the same version, and
 * onUpgrade must cover every step below it.
 *
 * Group, member, user and chat tables share these helpers. Reads exclude rows flagged is_deleted
 * unless a method notes otherwise, and methods that return a Cursor leave closing it to the
 * caller.
 *
 * Open helper holding the read and write helpers for the group and peer-to-peer chat, comment,
 * notification and group file tables. Table and column names are written as literals in each
 * method, so a renamed column has to be changed in every query that names it.
 *
 * Local store queries for files, comments, note backgrounds, collections, groups and roles.
 * Methods that return a Cursor hand it to the caller, who must close it. Methods that return
 * objects or counts close their own cursor or statement in a finally block.
 */
public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Takes the file name from the application object and passes the DataSchema version.
     * SQLiteOpenHelper only opens the file when a database is first requested, and only then does
     * it run onCreate, onUpgrade or onDowngrade.
     */
    public YNoteDB(Context context) {
        super(context, YNoteApplication.getInstance().getYNoteDBName(), null, DATABASE_VERSION);
    }

    /**
     * Same helper bound to a file name the caller chooses, at the same version. onUpgrade and
     * onDowngrade therefore treat that file exactly as they treat the default one.
     */
    public YNoteDB(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }


    /**
     * Runs on a file that has no schema yet, and again from innerResetDB after the tables are
     * dropped. The tables use create table if not exists, but the five indexes do not. It can only
     * succeed when those index names are free, so running it over existing note_meta, note_books,
     * resource_meta or cache tables fails on CREATE INDEX.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Personal notes keyed by note id. notebook is the local parent and server_notebook the
        // parent last known to the server; getDirtyAndMovedNoteMetas reads a difference between
        // them as a move. create_time and modify_time are text columns, so the readers cast
        // modify_time before ordering. A NULL ownerId marks rows the personal queries read; a
        // non-NULL one marks rows the shared-entry readers read.
        db.execSQL("create table if not exists note_meta ( _id varchar(128) primary key, server_notebook varchar(128), notebook varchar(128), create_time varchar(32), modify_time varchar(32), author varchar(64), props text not null, title varchar(512), version integer not null, last_sync_time varchar(32), source varchar(128), is_dirty boolean not null, is_deleted boolean not null, length integer not null , position_y_percent float default 0, is_favorite boolean not null default 0,entry_type integer ,app_key text default 'YNote-Android',sdk_key text , meta_dirty boolean default 0, checksum text, is_encrypted boolean not null default 0,snippet_handwrite boolean default 0,domain int default 0, transactionId varchar(128) default null,transactionTime long,transmitId varchar(128) not null default '', public_shared boolean note null default 0, name_path text , editorType int, search_engine_enable boolean default 0, ownerId varchar(128) ,background_id varchar(128));");
        // Serves the per-notebook note lookups. Like every index in this method, it has no
        // if-not-exists guard.
        db.execSQL("CREATE INDEX notes_on_notebook ON note_meta (notebook);");
        db.execSQL("CREATE INDEX note_title_dir_index ON note_meta (title,notebook);");
        // Notebooks. notebook_group holds the local parent id and server_parent the parent on the
        // server. getDirtyAndMovedNoteBooksByParentID compares the two, and the level walks follow
        // notebook_group downward from the root ids.
        db.execSQL("create table if not exists note_books ( _id varchar(128) primary key, version integer not null, create_time varchar(32), modify_time varchar(32), title varchar(512), note_number integer not null, is_dirty boolean not null, is_deleted boolean not null, last_sync_time varchar(32), notebook_group varchar(512), type integer not null default 0,props text not null default '',offline boolean not null default 0,isNotesAllDownloaded boolean not null default 0,download_version integer not null default 0,is_encrypted boolean not null default 0, transactionId varchar(128) default null,transactionTime long,transmitId varchar(128) not null default '', sub_dir_number long, server_parent varchar(512), public_shared boolean note null default 0, name_path text , search_engine_enable boolean default 0,ownerId varchar(128) );");
        db.execSQL("CREATE INDEX notebook_title_dir_index ON note_books (title,notebook_group);");
        // The primary key is the pair of resource id and note id, so one resource id can appear
        // once for each note that embeds it. Single-row deletes and lookups therefore pass both
        // ids. lType defaults to -1, the value getAllNoneLocalTypeResources selects.
        db.execSQL("create table if not exists resource_meta ( _id varchar(128) not null, filename varchar(256) not null, length integer not null, version integer not null, is_dirty boolean not null, noteid varchar(128) not null, type integer not null default 0,props text not null default '',is_received boolean not null default 0, is_group boolean not null default 0, downloaded boolean not null default 0, modify_time long, transmit_id varchar(128) not null default '', lType integer not null default -1, usage integer not null default 0,  primary key(_id,noteid));");
        db.execSQL("create index resource_noteid_index on resource_meta ( noteid)");
        db.execSQL("create index resource_index on resource_meta ( _id ) ");
        // One row per account id. last_push_time is required text; tag_version and
        // share_data_sync_time default to -1 until written.
        db.execSQL("create table if not exists user ( _id varchar(128) not null primary key, used_space integer, quota_space integer, default_notebook varchar(128), last_push_time text not null, last_sync_time text, props text not null default '', note_password varchar(32), tag_version int default -1, is_senior boolean default false, senior_deadline varchar(32) default -1, web_notify boolean default false, device_notify boolean default false, cell_phone text not null default '', share_data_sync_time long default -1, ocr_limit_num int default 40 );");
        // Holds the root notebook. updateRootNoteBookMeta always writes it under the empty id, and
        // _id is the primary key, so the table keeps a single row.
        db.execSQL("create table if not exists root_note_books ( _id varchar(128) primary key, version integer not null, create_time varchar(32), modify_time varchar(32), title varchar(512), note_number integer not null, notebook_group varchar(512), is_dirty boolean not null, is_deleted boolean not null, last_sync_time varchar(32), type integer not null default 0,props text not null default '',offline boolean not null default 0,isNotesAllDownloaded boolean not null default 0,download_version integer not null default -1 );");
        // Ledger of locally cached items keyed by item id. touch_time drives the oldest-first
        // order of getCacheItem, and item_type groups rows for the count and size queries. length
        // is declared varchar, yet it is the value those queries sum.
        db.execSQL("create table if not exists cache ( _id varchar(128) primary key not null, touch_time varchar(32) not null, length varchar(32), item_type integer not null);");
        db.execSQL("create index cache_type_index on cache ( item_type ) ");
        // Content version of each note. getNoteContentVersion reads it back as -1 when a note has
        // no row.
        db.execSQL("create table if not exists content_version ( note_id varchar(128) primary key, content_version integer not null);");
        // Login credentials per provider type. access_token and open_id hold the values
        // insertOrUpdateAuthMeta passes through EncryptUtils, not the raw ones.
        db.execSQL("create table if not exists auth ( type text not null primary key, access_token text not null, open_id text not null, user_name text, user_id text, expires_in text);");
        // Sign-in data, kept as a single row by insertOrUpdateSignInData writing a fixed key.
        db.execSQL("create table if not exists sign_in ( primary_key text not null primary key, space integer not null, time long not null, total long not null);");
        db.execSQL("create table if not exists group_note_books ( _id varchar(128) primary key, title varchar(512), _group long, author varchar(64), create_time long, modify_time long, note_number integer not null, notebook_group varchar(512), is_dirty boolean not null default 0, is_deleted boolean not null default 0);");
        // Groups keyed by group id. isGroupExpired and groupExpireTime are also added by
        // onUpgrade, with the same defaults, for files created before they existed.
        // getAllGroupsOrderByOrg reads orgId -1 as a group outside any organization. group_type
        // defaults to normal, one of the types the group-type queries below test.
        db.execSQL("create table if not exists groups ( _id long primary key, group_number varchar(512), title varchar(512), ownerID varchar(64), group_desc varchar(512), photo varchar(512), verification integer not null, memberCount long, create_time long, update_time long, unreadMsg long, latestSyncDraftTime long, is_dirty boolean not null default 0, is_deleted boolean not null default 0, group_type varchar(32) default 'normal', props text not null default '', orgId long default -1, isOrgExpired boolean not null default 0, isGroupExpired boolean not null default 0, groupExpireTime long default 0);");
        // Profiles of users met through groups. real_info_state defaults to 2, and
        // insertOrUpdateGroupUserMeta leaves it out of the write when the meta carries
        // REAL_INFO_NOT_SETTING.
        db.execSQL("create table if not exists group_user ( _id varchar(128) primary key, name varchar(512), sex int, location varchar(512), signature varchar(512), phone varchar(32), mailbox varchar(512), aliasName varchar(512), photo varchar(512), real_info_state int default 2, modify_time long);");
        // Separate store for users' real-name details, left-joined to group_user in
        // getSearchMembers.
        db.execSQL("create table if not exists group_user_real_info ( _id varchar(128) primary key, name varchar(512), phone varchar(32), email varchar(512), motify_time long, is_deleted boolean default 0);");
        // One membership row per group and user pair. accepted splits joined members from pending
        // ones in the member queries, and msg_notification feeds the unread-count filters.
        db.execSQL("create table if not exists group_members ( group_id long, user_id varchar(128), join_time long, group_role varchar(32), msg_notification int, msg_notification_mode int, accepted boolean not null default false,  primary key(group_id,user_id));");
        // Chat messages keyed by message id and group id. full defaults to 1 and the paging
        // queries only return rows where it is 1. longInterval stores the message's show-time
        // flag.
        db.execSQL("create table if not exists group_chat_msg ( _id long, group_id long, user_id varchar(128), msg_time long, type int, msg text, full boolean not null default 1,longInterval boolean not null default 0,is_dirty boolean not null default 0,  primary key(_id,group_id));");
        // Group notifications keyed by a text id. getGroupUnReadNotificationCount compares
        // msg_time against a last-read time.
        db.execSQL("create table if not exists group_notification ( _id varchar(128) primary key, group_id long, groupName varchar(512), applier varchar(128), confirmer varchar(128), msg_time long, type int, full boolean not null default 1, msg text, groupPhoto varchar(512), org_id long, orgName varchar(512));");
        // Personal notifications. file_name and replied_message are declared not null, so a row
        // written without them is rejected by SQLite.
        db.execSQL("create table if not exists group_personal_notification ( _id varchar(128) primary key, group_id long, groupName varchar(512), applier varchar(128), confirmer varchar(128), msg_time long, type int, full boolean not null default 1, msg text, file_id long, file_name varchar(256) not null, replied_id long, replied_message varchar(256) not null,group_message_id long);");
        // Group files and group notes share this table. The key is file id plus version, so every
        // version is its own row. Readers ask for one version, take the highest, or collapse
        // versions with the max(version) subqueries in the distinct-listing queries.
        db.execSQL("create table if not exists group_file_meta ( _id long, group_id long, parent_id long default 0, creator varchar(128) not null, modifier varchar(128) not null, filename varchar(256) not null, filename_pinyin varchar(256) not null, length integer not null, version integer not null, is_dirty boolean not null default 0, is_deleted boolean not null default 0, childNum long, directory boolean not null, downloaded boolean not null, create_time long, lastUpdateTime long, historyVersion boolean not null, domain int default 1, draft boolean not null default false, title varchar(256) default '', draftId long, commentNum int, transmit_id varchar(128) not null default '', editorType int, authCode int default 255, dirty_note_index_num int default 0, accessCode int default 0,  primary key(_id,version));");
        // query is unique, so storing the same search text twice cannot produce a second row.
        db.execSQL("create table if not exists group_search_history ( _id integer primary key autoincrement, query text not null unique, timestamp integer not null);");
        // Comments on group files. is_deleted hides a comment from the list and count queries, but
        // not from the by-id lookup.
        db.execSQL("create table if not exists group_file_comment ( _id long primary key, file_id long, group_id long, commenter varchar(128) not null, content varchar(256) not null, create_time long, parent_id long default 0, is_deleted boolean not null default 0);");
        // One row per group holding lastReadTime, which updateGroupUnReadMsg and
        // isReadMsgOrNotification compare with message times. dirty is what
        // getAllGroupPushCancelEntityByDirty filters on and clearAllDirtyGroupPushCancelEntity
        // resets.
        db.execSQL("create table if not exists group_push_cancel_entity ( group_id long primary key, type int, lastReadTime long, dirty boolean not null default 0);");
        // One-to-one messages keyed by sender, target and message id. p2p_session_key ties each
        // message to a row of p2p_chat_session, which the session paging queries filter on.
        db.execSQL("create table if not exists p2p_chat_msg ( user_id varchar(128), target_user_id varchar(128), _id long, localId varchar(128), msg_time long, type int, msg text, p2p_session_key varchar(256), full boolean not null default 1,longInterval boolean not null default 0,is_dirty boolean not null default 0,  primary key(user_id,target_user_id,_id));");
        // One row per conversation. msg_count is the unread count that the unread totals sum and
        // clearUnReadP2PMsg sets to 0.
        db.execSQL("create table if not exists p2p_chat_session ( p2p_session_id varchar(256) primary key, other_user_id varchar(128), last_msg text, last_msg_time long, msg_count int);");
        // Departments of an organization, each with its parent department id; getOrgDeptCursorById
        // joins org_id to organization.
        db.execSQL("create table if not exists group_dept ( dept_id varchar(128) , org_id varchar(128),parent_id varchar(128),dept_name varchar(512), primary key(dept_id));");
        // A last-update value per user id, read back by getDeptLut.
        db.execSQL("create table if not exists group_dept_ext ( user_id varchar(128) primary key , lut long);");
        // Links users to departments, keyed by member id so one user may sit in several
        // departments.
        db.execSQL("create table if not exists dept_members ( member_id varchar(128) , user_id varchar(128) , dept_id varchar(128), primary key(member_id));");
        // Upload state per target id and version, so separate versions of one target keep separate
        // rows.
        db.execSQL("create table if not exists nos_upload_info ( _id text not null, version integer not null, upload_context text not null, current_progress long default 0, token text not null, object_name text not null, bucket_name text not null, type int default 1, create_time long, update_time long,  primary key(_id,version));");
        // expired, is_ee_org and is_free_org carry the values the org sort orders use. is_deleted
        // and org_props have no default, so every insert must supply them.
        db.execSQL("create table if not exists organization ( _id long primary key, org_name varchar(128), org_description varchar(1000), org_create_time long, org_expire_time long, org_member_count integer not null, org_group_count integer not null, org_space_used long, org_photo varchar(512), org_owner_id varchar(128), expired boolean not null default -1, is_deleted boolean not null, org_props text not null, is_ee_org boolean not null default 0, is_free_org boolean not null default 1, paid_type int default -1);");

        // Per group, the last update time and last update id recorded for its notes.
        db.execSQL("create table if not exists groups_ext ( _id long primary key, last_update_time long, last_update_id long);");
        // Group tasks keyed by task id and group id. The executor column is spelled excutor and
        // the tasklist link taslist_id, and every reader and writer here uses those exact names.
        // taslist_id defaults to -1.
        db.execSQL("create table if not exists group_task ( _id long not null, group_id long not null, title varchar(256) not null, deleted boolean not null default 0, create_time long, modify_time long, expect_finish_time long,excutor varchar(64), finish_time long, finisher varchar(64), last_update_time long, last_updater varchar(64), version int, status int not null, tags varchar(512), priority int, creator varchar(64) not null, modifier varchar(64), taslist_id long not null default -1, comments_num int, entry_props varchar(512), structed_storage_info varchar(512), attachment_num int default 0, primary key(_id, group_id));");
        // Task lists keyed by list id and group id; deleted hides a list from the list queries.
        db.execSQL("create table if not exists group_tasklist ( _id long not null, group_Id long not null, title varchar(256) not null, deleted boolean not null default 0, create_time long, modify_time long, last_update_time long, last_updater varchar(64), version int, status int not null, tags varchar(512), priority int, creator varchar(64) not null, modifier varchar(64), archiver varchar(64), task_num int, comments_num int, props varchar(512), description varchar(512), primary key(_id, group_Id));");
        // Task notifications. getGroupTaskNotificationNewest orders them by the time column.
        db.execSQL("create table if not exists group_task_notification ( _id varchar(128) primary key, group_id long, group_name varchar(512), group_photo varchar(512), message text, applier varchar(128), confirmer varchar(128), type int, time long, at_src_id long, task_id long, task_name varchar(512), task_type int, full boolean not null default 1);");

        // Task comments. is_deleted hides a comment from every comment reader here.
        db.execSQL("create table if not exists group_task_comment ( _id long primary key, task_id long, group_id long, commenter verchar(128) not null, content verchar(256) not null, create_time long, parent_id long default 0, is_deleted boolean not null default 0);");
        // Highest comment id synced per task and group. getLatestCommentIdForSync reads it back as
        // 0 when absent.
        db.execSQL("create table if not exists group_task_comment_sync ( group_id long, task_id long, last_sync_comment_id long, primary key(task_id, group_id));");
        // Attachments per task, keyed by task id and file id.
        db.execSQL("create table if not exists group_task_attachment ( task_id long, file_id long, file_name varchar(256) not null, parent_id long, primary key(task_id, file_id));");

        // Comments on personal files. The readers exclude rows with status 1.
        db.execSQL("create table if not exists file_comment ( _id long primary key, file_id varchar(128), share_token varchar(128), commenter_id varchar(128) not null, content varchar(512) not null, create_time long, modify_time long, parent_id long default 0, status int default 0,is_opened boolean default false);");
        // Last comment sync time per file id. getLastSyncTimeForFileComment reads it back as -1
        // when absent.
        db.execSQL("create table if not exists sync_file_comment_info ( file_id verchar(128) primary key, last_sync_time long);");

        // Note backgrounds. permission_state 0 and 1 split the two background lists. is_deleted
        // hides rows from every reader except getLastNoteBackgroundModifyTime.
        db.execSQL("create table if not exists ydoc_background ( _id varchar(128) primary key, tmb_url varchar(128), permission_state int, is_deleted int default 0, modify_time long, is_download int default 0, props text);");

        // Last shared-document sync time per user id.
        db.execSQL("create table if not exists sync_info ( _id long primary key, last_share_doc_sync_time long);");

        // These tables are created by their own classes' createTable methods on the same handle.
        TodoResource.sEmptyInstence.createTable(db);
        AppKeyToPackage.createTable(db);
        Tag.createTable(db);
        // Data items waiting to be recovered, each with its retry count.
        db.execSQL("create table if not exists data_need_recover ( _id varchar(128) primary key, retry_time int);");
        // Stick times of pinned entries, left-joined by the sticked collection queries.
        db.execSQL("create table if not exists my_collection_dir_stick_info ( _id varchar(128) primary key, stick_time long );");
        // Operations each role may perform on each target, keyed by role and target.
        db.execSQL("create table if not exists group_role_access ( role varchar(32), access_target varchar(32), access_operations varchar(128),  primary key(role, access_target));");

    }

    /**
     * Every read in this class goes through this override and so uses the writable database. That
     * is why methods that write, such as insertOrUpdateNoteBackground, still work when they fetch
     * the handle here. It also means that a database which cannot be opened for writing fails
     * reads too, with no read-only fallback.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //仅考虑升级操作，不考虑降级操作
        if (newVersion > oldVersion && oldVersion < DATABASE_VERSION_1_2_0) {
            // Runs for any file older than DATABASE_VERSION_1_2_0. A file already at or past that
            // version skips both alters, because adding a column that exists fails. Any later
            // schema step needs its own version check here.
            db.execSQL("alter table groups add isGroupExpired boolean not null default 0");
            // Same default as onCreate, so rows that already exist read 0 here as on a fresh
            // install.
            db.execSQL("alter table groups add groupExpireTime long default 0");
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //不支持降级。
        YNoteApplication.getInstance().dbDownGradeToastExit();
        // The application is told to show its message and exit first; the exception then aborts
        // the open, so a file written by a newer schema is never opened by this code.
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Drops the known tables and rebuilds them empty through onCreate, on the shared writable
     * handle.
     */
    public void resetDataBase() {
        innerResetDB();
    }

    // Cache

    public boolean touchCacheItem(String id, int type, long length) {
        // Writes the whole row, with touch_time in milliseconds since the epoch. getCacheItem
        // later returns it after any item touched earlier.
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("item_type", type);
        values.put("length", length);
        values.put("touch_time", System.currentTimeMillis());
        return DBUtils.replaceValues(getWritableDatabase(), "cache", values);
    }

    /**
     * Same as the overload above, but no length is supplied: a row already recorded keeps its
     * length and only gets the new touch time.
     */
    public boolean touchCacheItem(String id, int type) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("item_type", type);
        values.put("touch_time", System.currentTimeMillis());
        if (getWritableDatabase().update("cache", values, "_id = ?", new String[] { id }) > 0) {
            return true;
        }
        return DBUtils.replaceValues(getWritableDatabase(), "cache", values);
    }

    /**
     * Removes only the ledger row; the cached data itself is not touched here.
     */
    public void deleteCacheItem(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("cache", "_id = ?", new String[]{id});
    }

    /**
     * Rows of one type, oldest touch first, so a caller trimming the cache can remove items from
     * the front until it is under its limit.
     */
    public Cursor getCacheItem(int type) {
        return getReadableDatabase().query("cache", null, "item_type = ?", new String[]{Integer.toString(type)}, null, null, "touch_time"
                + " asc", null);
    }

    /**
     * count(*) always yields exactly one row, so simpleQueryForLong returns 0 for an empty cache
     * rather than throwing.
     */
    public int getCachedNoteCount() {
        String sql = "select count(*) from cache where item_type = 1";
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * sum over no matching rows yields NULL, which simpleQueryForLong reads as 0, so a type with
     * nothing cached reports 0 bytes. The same holds for every size sum below. length is stored as
     * text but summed as a number.
     */
    public long getCachedGroupFileSize() {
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

    /**
     * Counts every note that is not soft-deleted, in any notebook, personal or owned.
     */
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
        // Offline notebooks whose version has moved past download_version. For example, version 12
        // with download_version 10 is counted, while both at 12 is not. Deleted notebooks are left
        // out.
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
     * Writes the meta under its own resource id and note id pair, so the same resource attached to
     * two notes is stored as two rows. is_received and usage are not among the values written.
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

    /**
     * Deletes by the meta's resource id and note id pair, touching only that one attachment.
     */
    public boolean deleteResource(IResourceMeta resourceMeta) {
        return deleteResourceById(resourceMeta.getResourceId(), resourceMeta.getNoteId());
    }

    /**
     * Returns true whether or not a row existed.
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
     * Returns the stored version, or -1 when the note has no row.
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
     * Written through replaceValues, with note_id, the table's primary key, included in the
     * values.
     */
    public void updateNoteContentVersion(String noteId, int version) {
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("note_id", noteId);
        values.put("content_version", version);
        DBUtils.replaceValues(database, "content_version", values);
    }

    /**
     * Returns true whether or not a row existed.
     */
    public boolean removeNoteContentVersion(String noteId) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("content_version",
                "note_id = ?",
                new String[] { noteId });
        return true;
    }

    /**
     * Every resource row of the note, including group and received ones, unlike getAllResources.
     */
    public ArrayList<BaseResourceMeta> getResourcesByNoteId(String noteId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("resource_meta", null, "noteid = ?", new String[] { noteId }, null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Flags only the note's personal resources, those with is_group 0. The flag and filter values
     * are formatted into the text; the note id is bound.
     */
    public void markAllNoteResourcesDirtyByNoteId(String noteId) {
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

    /**
     * Only personal resources that were not received. getRealAllResources returns every row, and
     * getResourcesMeta applies the same filter as this method.
     */
    public ArrayList<BaseResourceMeta> getAllResources() {
        Cursor cursor = getReadableDatabase().query("resource_meta", null, "is_received" + " = ? and " + "is_group" + " = ?", new String[] {"0", "0"} , null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    /**
     * Same filter plus lType -1, the schema default, which selects rows never given a local type.
     */
    public ArrayList<BaseResourceMeta> getAllNoneLocalTypeResources() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "is_received" + " = ? and " + "is_group" + " = ? and lType = -1", new String[] {"0", "0"} , null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * Every resource row with no filter, including group and received ones.
     */
    public ArrayList<BaseResourceMeta> getRealAllResources() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, null, null, null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    /**
     * The types are joined into the IN list as text; for example, types 1 and 3 give type IN
     * (1,3). The note id is bound.
     */
    public ArrayList<BaseResourceMeta> getResourceMetasByNoteIdAndType(String noteId, Integer... type) {
        String str = TextUtils.join(",", type);
        String sql = "SELECT * FROM " + "resource_meta" + " WHERE " + "noteid" + " = ?" + " AND " + "type" + " IN " + "(" + str + ")" + ";";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(noteId)});
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }

    public ArrayList<BaseResourceMeta> getResourceMetasByNoteIdAndTypeWithFileLength(String noteId, int limit, int minFileLength, Integer... type) {
        String str = TextUtils.join(",", type);
        // minFileLength and limit are written into the text. For example, limit 5, minimum 1024
        // and type 2 select at most five type-2 rows of the note whose length is at least 1024.
        String sql = "SELECT * FROM " + "resource_meta" + " WHERE " + "noteid" + " = ?" + " AND length >= " + "\"" + minFileLength + "\"" + " AND " + "type" + " IN " + "(" + str + ")" + " limit " + limit + ";";

        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(noteId)});
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    /**
     * Rows of one type, personal and not received; all three values are bound.
     */
    public ArrayList<BaseResourceMeta> getResourceMetasByType(int type) {
        Cursor cursor = getReadableDatabase().query("resource_meta", null, "type = ?" + " and " + "is_received" + " = ? and " + "is_group" + " = ?", new String[] {String.valueOf(type), "0", "0"} , null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    /**
     * Personal notes (ownerId NULL) that are dirty or whose local notebook differs from
     * server_notebook. A NULL server_notebook makes the inequality NULL, so such a note is
     * returned only when it is dirty.
     */
    public ArrayList<NoteMeta> getDirtyAndMovedNoteMetas() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("is_dirty");
        sb.append(" = 1 or ");
        sb.append("server_notebook");
        sb.append(" != ");
        sb.append("notebook");
        sb.append(") and ");
        sb.append("ownerId");
        sb.append(" is NULL");
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("note_meta", null, sb.toString(), null, null, null, null);

        // The list is presized from the row count; the cursor is closed in the finally block even
        // if NoteMeta.fromCursor throws.
        ArrayList<NoteMeta> metas = new ArrayList<NoteMeta>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                NoteMeta meta = NoteMeta.fromCursor(cursor);
                metas.add(meta);
            }
        } finally {
            cursor.close();
        }
        return metas;
    }

    /**
     * Notes with metadata-only changes: meta_dirty is set while is_dirty is not, so a note already
     * dirty is not reported again here. Only personal notes are read.
     */
    public List<NoteMeta> getMetaDirtyNoteMetas() {
        StringBuilder sb = new StringBuilder();
        sb.append("meta_dirty");
        sb.append(" = 1 and ");

        sb.append("is_dirty");
        sb.append(" != 1 and ");
        sb.append("ownerId");
        sb.append(" is NULL");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("note_meta", null, sb.toString(), null, null, null, null);
        ArrayList<NoteMeta> metas = new ArrayList<NoteMeta>(cursor.getCount());
        try{
            while(cursor.moveToNext()){
                NoteMeta meta = NoteMeta.fromCursor(cursor);
                metas.add(meta);
            }
        }finally{
            cursor.close();
        }
        return metas;
    }
    /**
     * isGroup becomes "1" or "0" to match the stored boolean. Only dirty rows of that one note and
     * kind come back.
     */
    public ArrayList<BaseResourceMeta> getDirtyResourcesOf(String noteId, boolean isGroup) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "is_dirty" + " = 1 and " + "noteid" + " = ? and " + "is_group" + " = ?", new String[] {noteId, isGroup ? "1" : "0"}, null, null, null, null);
        try{
            return getResourcesFromCursor(cursor);
        } finally{
            cursor.close();
        }

    }
    /**
     * Reads the resource row, then looks up its note to copy the owner id. The note lookup skips
     * deleted notes, so a resource of a deleted note comes back without an owner.
     */
    public BaseResourceMeta getResourceById(String resourceId, String noteId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "_id" + " = ? and " + "noteid" + " = ?", new String[] {resourceId, noteId}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                BaseResourceMeta brm = ResourceUtils.fromCursor(cursor);
                if (brm != null) {
                    NoteMeta note = getNoteMetaById(noteId);
                    if (note != null) {
                    	brm.setOwnerId(note.getOwnerId());
                    }
                }
                return brm;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * Every row with this resource id across all notes, each tagged with the owner of its own
     * note. Rows ResourceUtils cannot build are left out of the list.
     */
    public List<BaseResourceMeta> getResourceById(String resourceId){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "_id" + " = ?", new String[] {resourceId}, null, null, null, null);
        List<BaseResourceMeta> list=new ArrayList<BaseResourceMeta>();
        try {
            if (cursor.moveToFirst()) {
               do{
                   BaseResourceMeta brm = ResourceUtils.fromCursor(cursor);
                   if (brm != null) {
                       NoteMeta note = getNoteMetaById(brm.getNoteId());
                       if (note != null) {
                           brm.setOwnerId(note.getOwnerId());
                       }
                       list.add(brm);
                   }
               }while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns null when the account has no row.
     */
    public UserMeta getUserMeta(String userId) {
        SQLiteDatabase db = getReadableDatabase();
        UserMeta userMeta = null;

        Cursor cursor = db.query("user", null, "_id" + " = ?", new String[] { userId }, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                userMeta = UserMeta.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        return userMeta;
    }

    /**
     * Returns true regardless of what replaceValues reports.
     */
    public boolean insertOrUpdateUserMeta(String userid, UserMeta meta) {
        ContentValues cv = new ContentValues();
        cv.put("_id", userid);
        cv.put("used_space", meta.getUsedSpace());
        cv.put("quota_space", meta.getQuotaSpace());
        cv.put("default_notebook", meta.getDefaultNoteBook());
        cv.put("last_push_time", meta.getLastPushTime());
        cv.put("note_password", meta.getPassword());
        cv.put("tag_version", meta.getTagVersion());
        // last_sync_time is included only when positive, so a meta holding 0 never writes that
        // column.
        if(meta.getLastSynceTime()>0) {
            cv.put("last_sync_time", meta.getLastSynceTime());
        }
        cv.put("senior_deadline", meta.getSeniorAccountDeadLine());
        cv.put("is_senior", meta.isSeniorAccount());
        cv.put("device_notify", meta.isDeviceNotify());
        cv.put("web_notify", meta.isWebNotify());
        cv.put("cell_phone", meta.getCellPhone());
        cv.put("share_data_sync_time", meta.getShareDataSyncTime());
        cv.put("ocr_limit_num", meta.getOcrLimitNum());
        DBUtils.replaceValues(getWritableDatabase(), "user", cv);
        return true;
    }


    /**
     * AuthMeta.fromCursor receives the columns as stored, so the token and open id reach it in the
     * form EncryptUtils produced. Returns null when the type has no row.
     */
    public AuthMeta getAuthMetaByType(String type) {
        AuthMeta authMeta = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("auth", null, "type" + " = ?", new String[] { type }, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                authMeta = AuthMeta.fromCursor(cursor);
            }
            return authMeta;
        } finally {
            cursor.close();
        }
    }

    public boolean insertOrUpdateAuthMeta(AuthMeta meta) {
        ContentValues cv = new ContentValues();
        cv.put("type", meta.getType());
        // An empty open id is stored as an empty string and is not passed through encryption. The
        // access token is always encrypted.
        if(TextUtils.isEmpty(meta.getOpenId())) {
            cv.put("open_id", "");
        } else {
            cv.put("open_id", EncryptUtils.aesEncryptInfo(meta.getOpenId()));
        }
        cv.put("access_token", EncryptUtils.aesEncryptInfo(meta.getAccessToken()));
        cv.put("user_name", meta.getUserName());
        cv.put("user_id", meta.getUserId());
        cv.put("expires_in", meta.getExpiresIn());

        return DBUtils.replaceValues(getWritableDatabase(), "auth", cv);
    }

    /**
     * Returns true whether or not a row existed.
     */
    public boolean deleteAuthMetaByType(String type) {
        getWritableDatabase().delete("auth", "type" + " = ?", new String[] { type });
        return true;
    }


    /**
     * The table holds one row, so the first row is the whole result; returns null when the table
     * is empty.
     */
    public SignInData getSignInData() {
        Cursor cursor = getReadableDatabase().query("sign_in", null, null, null, null, null, null, null);
        SignInData signInData = null;
        try {
            if (cursor.moveToFirst()) {
                signInData = SignInData.fromCursor(cursor);
                return signInData;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
    public boolean insertOrUpdateSignInData(SignInData data) {
        ContentValues cv = new ContentValues();
        // A fixed key means every call targets the same single row.
        cv.put("primary_key", "primary_key_value");
        cv.put("space", data.getSpace());
        cv.put("time", data.getTime());
        cv.put("total", data.getTotal());
        return DBUtils.replaceValues(getWritableDatabase(), "sign_in", cv);
    }

    /**
     * Maps every NoteMeta field to its column and writes through replaceValues. The note id is the
     * key, so a second write with the same id updates that note.
     */
    public boolean insertOrUpdateNoteMeta(final NoteMeta noteMeta) {
        ContentValues cv = new ContentValues();

        cv.put("notebook", noteMeta.getNoteBook());
        cv.put("_id", noteMeta.getNoteId());
        cv.put("author", noteMeta.getAuthor());
        cv.put("title", noteMeta.getTitle());
        cv.put("create_time", noteMeta.getCreateTime());
        cv.put("modify_time", noteMeta.getModifyTime());
        cv.put("server_notebook", noteMeta.getServerNoteBook());
        cv.put("version", noteMeta.getVersion());
        cv.put("length", noteMeta.getLength());
        cv.put("last_sync_time", noteMeta.getLastSyncTime());
        cv.put("props", noteMeta.getPropsAsStr());
        cv.put("is_dirty", noteMeta.isDirty());
        cv.put("is_deleted", noteMeta.isDeleted());
        cv.put("source", noteMeta.getSourceUrl());
        cv.put("position_y_percent", noteMeta.getPosYPercent());
        cv.put("is_favorite", noteMeta.getIsFavorite());
        cv.put("app_key", noteMeta.getAppKey());
        cv.put("sdk_key", noteMeta.getSDKKey());
        cv.put("entry_type", noteMeta.getEntryType());
        cv.put("meta_dirty", noteMeta.isMetaDirty());
        cv.put("checksum", noteMeta.getChecksum());
        cv.put("domain", noteMeta.getDomain());
        cv.put("snippet_handwrite", noteMeta.isSnippetHandwrite());

        // Transaction fields are included only when an id is present, so a meta with an empty
        // transactionId carries no transactionTime either.
        String transactionId = noteMeta.getTransactionId();
        if (!TextUtils.isEmpty(transactionId)) {
            cv.put("transactionId", transactionId);
            cv.put("transactionTime", noteMeta.getTransactionTime());
        }
        // An empty transmitId is left out of the values; on a fresh insert the column then takes
        // the schema default, the empty string.
        String transmitId = noteMeta.getTransmitId();
        if (!TextUtils.isEmpty(transmitId)) {
            cv.put("transmitId", noteMeta.getTransmitId());
        }

        cv.put("public_shared", noteMeta.isPublicShared());
        cv.put("domain", noteMeta.getDomain());
        // Tags are synced only for metas that came from the server, and that happens before the
        // note row itself is written.
        if (noteMeta.isFromServer()) {
            Tag.TagAccessor tagAccessor = new Tag.TagAccessor(getWritableDatabase());
            tagAccessor.updateNoteTags(noteMeta.getNoteId(), noteMeta.getTags());
        }
        cv.put("is_encrypted", noteMeta.isEncrypted());
        cv.put("name_path", noteMeta.getNamePath());
        cv.put("editorType", noteMeta.getEditorType());
        cv.put("search_engine_enable", noteMeta.isSearchEngineEnable());
        cv.put("background_id", noteMeta.getBackgroundId());
        cv.put("ownerId", noteMeta.getOwnerId());
        return DBUtils.replaceValues(getWritableDatabase(), "note_meta", cv);
    }

    /**
     * Returns true only if a row with this note id was updated. String.valueOf turns a null into
     * the text "null" instead of binding NULL.
     */
    public boolean setNoteMetaTransmitId(String noteId, String transmitId) {
        String sql = "update %s set %s=? where %s=?";
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(String.format(sql,
                "note_meta", "transmitId", "_id"));
        try {
            sqLiteStatement.bindString(1, String.valueOf(transmitId));
            sqLiteStatement.bindString(2, String.valueOf(noteId));
            if (sqLiteStatement.executeUpdateDelete() > 0) {
                return true;
            }
            return false;
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * 将笔记标记为已删除，同时可以更新笔记的路径
     */
    public boolean markDeleteNote(NoteMeta noteMeta, String namePath) {
        // Soft delete: the row stays, flagged deleted and dirty, and is written back through
        // insertOrUpdateNoteMeta. With a non-empty namePath, the note also moves under the
        // notebook id "1" and takes that path; without one, its notebook is left as it was.
        noteMeta.setDeleted(true);
        noteMeta.setDirty(true);
        if (!TextUtils.isEmpty(namePath)) {
            noteMeta.setNoteBook("1");
            noteMeta.setNamePath(namePath);
        }
        return insertOrUpdateNoteMeta(noteMeta);
    }

    /**
     * Mutates the passed meta and writes the whole row back, so every other field in it is written
     * too.
     */
    public boolean markFavoriteNote(NoteMeta noteMeta, boolean isFavorite) {
        noteMeta.setIsFavorite(isFavorite);
        return insertOrUpdateNoteMeta(noteMeta);
    }
    /**
     * Flags every live note of the notebook deleted and dirty in one statement. Notes already
     * deleted fail the is_deleted = 0 test and keep their dirty flag. The notebook id is bound.
     */
    public void markDeleteNotesInNotebook(String noteBookId) {
        String sql = "update %s set %s=%s, %s=%s where %s = ? and %s = %s";
        String command = String.format(sql,
                "note_meta", "is_deleted", 1, "is_dirty", 1, "notebook", "is_deleted", 0);
        getWritableDatabase().execSQL(command, new Object[] { String.valueOf(noteBookId) });
    }

    /**
     * 将笔记本标记为已删除，同时可以更新笔记本的路径
     */
    public boolean markDeleteNoteBook(NoteBook noteBook, String namePath) {
        // Same soft delete for a notebook: it is flagged deleted and dirty, and a non-empty path
        // also moves it under parent "1". Its notes are not touched here.
        noteBook.setDeleted(true);
        noteBook.setDirty(true);
        if (!TextUtils.isEmpty(namePath)) {
            noteBook.setParentID("1");
            noteBook.setNamePath(namePath);
        }
        return insertOrUpdateNoteBookMeta(noteBook);
    }

    /**
     * Hard delete, unlike markDeleteNote: the row and its tag links are both removed. Returns true
     * regardless.
     */
    public boolean deleteNoteMeta(final NoteMeta noteMeta) {
        SQLiteDatabase db = getWritableDatabase();
        String[] whereArgs = new String[] { noteMeta.getNoteId() };
        db.delete("note_meta", "_id" + " = ?", whereArgs);
        Tag.TagAccessor tagAccessor = new Tag.TagAccessor(getWritableDatabase());
        tagAccessor.removeNote(noteMeta.getNoteId());
        return true;
    }

    /**
     * Reads the first row of root_note_books into a NoteBook field by field; returns null when the
     * table is empty.
     */
    public NoteBook getRootMeta() {
        NoteBook root = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("root_note_books", null, null, null, null, null, null);
        try {
            if (c.getCount() > 0 && c.moveToFirst()) {
                root = new NoteBook();
                CursorHelper hp = new CursorHelper(c);
                root.setCreateTime(hp.getLong("create_time"));
                root.setModifyTime(hp.getLong("modify_time"));
                root.setVersion(hp.getInt("version"));
                root.setLastSyncTime(hp.getLong("last_sync_time"));
                root.setTitle(hp.getString("title"));
                root.setDirty(hp.getBoolean("is_dirty"));
                root.setDeleted(hp.getBoolean("is_deleted"));
                root.setNoteBookId(hp.getString("_id"));
                root.setNoteNumber(hp.getInt("note_number"));
                root.setParentID(hp.getString("notebook_group"));
                root.setNotesAllDownloaded(hp.getBoolean("isNotesAllDownloaded"));
                root.setOffline(hp.getBoolean("offline"));
            }
        } finally {
            c.close();
        }

        return root;
    }

    public boolean updateRootNoteBookMeta(NoteBook meta) {
        ContentValues cv = new ContentValues();
        // The root is always written under the empty id, whatever the meta's own id is.
        cv.put("_id", "");
        cv.put("create_time", meta.getCreateTime());
        cv.put("modify_time", meta.getModifyTime());
        cv.put("version", meta.getVersion());
        cv.put("last_sync_time", meta.getLastSyncTime());
        cv.put("title", meta.getTitle());
        cv.put("is_dirty", meta.isDirty());
        cv.put("note_number", meta.getNoteNumber());
        cv.put("is_deleted", meta.isDeleted());
        // Child notebooks are re-parented only after a successful write, from meta.getNoteBookId()
        // to the empty id. A failed write leaves them as they were and returns false.
        if (DBUtils.replaceValues(getWritableDatabase(), "root_note_books", cv)) {
            // Re-parent notebooks from the server root id to the local root id
            updateNoteBookWhenRootMetaUpdated(meta.getNoteBookId(), "");
            return true;
        }

        return false;
    }

    /**
     * Rewrites every notebook whose parent is svrRootID to localRootID, with both values bound as
     * text.
     */
    private void updateNoteBookWhenRootMetaUpdated(String svrRootID, String localRootID) {
        String sql = "update %s set %s=? where %s=?";
        String command = String.format(sql, "note_books", "notebook_group", "notebook_group");
        getWritableDatabase().execSQL(command, new Object[] { String.valueOf(localRootID), String.valueOf(svrRootID) });
    }

    /**
     * Maps every NoteBook field and writes through replaceValues, keyed by the notebook id.
     */
    public boolean insertOrUpdateNoteBookMeta(NoteBook noteBook) {
        ContentValues cv = new ContentValues();
        cv.put("_id", noteBook.getNoteBookId());
        cv.put("create_time", noteBook.getCreateTime());
        cv.put("modify_time", noteBook.getModifyTime());
        cv.put("version", noteBook.getVersion());
        cv.put("last_sync_time", noteBook.getLastSyncTime());
        cv.put("title", noteBook.getTitle());
        cv.put("is_dirty", noteBook.isDirty());
        cv.put("is_deleted", noteBook.isDeleted());
        cv.put("note_number", noteBook.getNoteNumber());
        cv.put("notebook_group", noteBook.getParentID());
        cv.put("server_parent", noteBook.getServerParentID());
        cv.put("offline", noteBook.isOffline());
        cv.put("isNotesAllDownloaded", noteBook.isNotesAllDownloaded());
        cv.put("is_encrypted", noteBook.isEncrypted());

        // Transaction fields skip both an empty id and the literal text "null".
        String transactionId = noteBook.getTransactionId();
        if (!TextUtils.isEmpty(transactionId) && !transactionId.equals("null")) {
            cv.put("transactionId", transactionId);
            cv.put("transactionTime", noteBook.getTransactionTime());
        }

        String transmitId = noteBook.getTransmitId();
        if (!TextUtils.isEmpty(transmitId)) {
            cv.put("transmitId", transmitId);
        }
        cv.put("public_shared", noteBook.isPublicShared());
        cv.put("server_parent", noteBook.getServerParentID());
        cv.put("name_path", noteBook.getNamePath());
        cv.put("search_engine_enable", noteBook.getSearchEngineEnable());
        cv.put("ownerId", noteBook.getOwnerId());
        return DBUtils.replaceValues(getWritableDatabase(), "note_books", cv);
    }

    public Cursor getAllNoteMetasCursor() {
        // modify_time is text, so it is cast before sorting. As text, "900" sorts above "1000" in
        // descending order; cast to Long, which has numeric affinity, 1000 comes first.
        String order = String.format("cast(%s as Long) desc", "modify_time");
        Cursor cursor = getReadableDatabase().query("note_meta", null, "is_deleted" + " = ?", new String[] { "0" }, null, null, order, null);
        return cursor;
    }

    /**
     * Same newest-first order, restricted to live notes that are encrypted themselves.
     */
    public Cursor getAllEncryptedNoteMetasCursor() {
        String order = String.format("cast(%s as Long) desc", "modify_time");
        Cursor cursor = getReadableDatabase().query("note_meta", null, "is_deleted" + " = ? and " + "is_encrypted" + " = ?", new String[] { "0", "1" }, null, null, order, null);
        return cursor;
    }

    /**
     * Joins each note to its notebook, so a note whose notebook row is missing is not returned.
     * Keeps live notes in notebooks that are not encrypted; the note's own is_encrypted is not
     * checked here.
     */
    public Cursor getAllPublicNoteMetasCursor() {
        String rawSql =
                String.format("select %s.* from %s,%s where %s = %s and %s = '0' and %s = '0' order by cast(%s as Long) desc",
                        "note_meta",
                        "note_meta",
                        "note_books",
                        "note_meta" + "." + "notebook",
                        "note_books" + "." + "_id",
                        "note_meta" + "." + "is_deleted",
                        "note_books" + "." + "is_encrypted",
                        "note_meta" + "." + "modify_time");
        Cursor cursor = getReadableDatabase().rawQuery(rawSql, null);
        return cursor;
    }

    /**
     * Adds two filters to the previous query: the note must be neither dirty nor encrypted itself.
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
     * Live notes that are dirty, encrypted, or in an encrypted notebook, with no ordering applied.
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
     * The name is put straight into the SQL text, so its single quotes are doubled first. It matches a
     * notebook whose id equals the name or whose notebook_group equals it, in unencrypted
     * notebooks, newest first.
     */
    public Cursor getNotesByNoteBookAndGroupName(String groupName) {
        if (!TextUtils.isEmpty(groupName)) {
            groupName = escapeSqlString(groupName);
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

    /**
     * Live notebooks, unordered.
     */
    public Cursor getAllNoteBookMetasCursor() {
        Cursor cursor = this.getReadableDatabase().query("note_books", null,
                "is_deleted = ?",
                new String[] { "0" }, null, null, null);
        return cursor;
    }

    /**
     * Live notebooks flagged encrypted.
     */
    public Cursor getEncryptedNoteBookCursor() {
        Cursor cursor = this.getReadableDatabase().query("note_books", null,
                "is_deleted = ? and is_encrypted = ?", new String[] {
                        "0", "1"
                }, null, null, null);
        return cursor;
    }

    /**
     * Live notebooks flagged offline.
     */
    public Cursor getAllOfflineNBMetasCursor() {
        Cursor cursor = this.getReadableDatabase().query(
                "note_books", null,
                "is_deleted = ? and offline = ?",
                new String[] { "0", "1" }, null, null, null);
        return cursor;
    }

    /**
     * Live notes of one notebook, newest first by numeric modify_time.
     */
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
        // Meant for LIKE patterns written with escape '!'. Each wildcard, bracket or listed
        // symbol, and '!' itself, gets a '!' in front, and a single quote is doubled. For example,
        // 50%_a'b becomes 50!%!_a''b.
        StringBuilder final_sb = new StringBuilder(s.length());
        for(char c : s.toCharArray()) {
            switch(c) {
                case '\'':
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
     * Returns null when no row exists; deleted notebooks are returned too.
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
        // A null parent is looked up as the empty id, which updateRootNoteBookMeta uses for the
        // local root.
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

    /**
     * Live children of one parent, unordered.
     */
    public Cursor getNoteBooksByParentID(String parentID) {
        Cursor c = getReadableDatabase().query("note_books", null,
                "notebook_group = ? and  is_deleted = 0",
                new String[] { parentID }, null, null, null);
        return c;
    }

    /**
     * Children, deleted ones included, that are dirty or whose local parent differs from
     * server_parent. A NULL server_parent makes the comparison NULL, so such a notebook counts
     * only if dirty.
     */
    public Cursor getDirtyAndMovedNoteBooksByParentID(String parentID) {
        Cursor c = getReadableDatabase().query("note_books", null,
                "notebook_group = ? and (is_dirty = 1 or server_parent != notebook_group)",
                new String[] { parentID }, null, null, null);
        return c;
    }

    /**
     * Hard delete of the notebook row only; its notes stay. Returns true regardless.
     */
    public boolean deleteNoteBook(String id) {
        getWritableDatabase().delete("note_books", "_id = ?",
                new String[] { id });
        return true;
    }

    /**
     * Live notes only. getNoteMetaByIdWithDeleted also finds soft-deleted ones.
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
     * Newest lastUpdateTime among all rows of the group, deleted rows and every version included;
     * 0 when the group has none. The limit "0, 1" means offset 0, one row.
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

    /**
     * Newest create_time among the file's comments, deleted ones included; 0 when there are none.
     */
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
     * Builds a meta for every row and skips rows ResourceUtils cannot build. Owner ids are looked
     * up once per note id and kept in the map, so ten resources of one note cost one note lookup.
     * A missing or deleted note is not cached: it is queried again for each of its resources, and
     * they get no owner.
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

    /**
     * Takes only the first row; returns null on an empty cursor. The caller closes the cursor.
     */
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

    private void innerResetDB() {
        // Drops each known table before onCreate recreates it. Dropping note_meta, note_books,
        // resource_meta and cache also drops their indexes, which onCreate needs because it
        // creates them without a guard.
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
        // Recreates the schema on the same handle, leaving every table empty.
        onCreate(getWritableDatabase());
    }

    /**
     * Same filter as getAllResources: personal rows that were not received.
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
     * Returns the distinct non-empty values of one note_meta column, whose name is formatted into
     * the text. Any exception is printed, and the keys gathered so far are returned.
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

    public void updateAppKey(List<AppKeyToPackage.PackageInfo> entries) {
        // All updates run in one transaction. Entries missing either key are skipped, and an
        // exception before setTransactionSuccessful rolls every update back. Each remaining entry
        // sets app_key on all notes with that sdk_key.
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
     * Synchronized on this helper, so writes through doAdd and doRemove never interleave with each
     * other. doQuery is not synchronized.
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

    /**
     * Returns false for a null accessor; otherwise returns whatever its query reports.
     */
    public boolean doQuery(IConnectDatabase db) {
        if (db == null) {
            return false;
        }
        return db.query(getReadableDatabase());
    }

    /**
     * These three wrap the writable database's transaction calls. The order is begin, mark
     * successful, then end; reaching end unmarked rolls the work back.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public boolean isNoteBookGroupEncrypted(String noteBookGroupName) {
        Cursor nologinNoteBooks = getReadableDatabase().query("note_books", null,
                "notebook_group = ? and  is_deleted = 0 ",
                new String[] { noteBookGroupName }, null, null, null);
        // True only if the group has at least one live notebook and none of its live notebooks is
        // unencrypted. For example, three live notebooks all encrypted give true, one unencrypted
        // among them gives false, and an empty group gives false.
        boolean ret = nologinNoteBooks != null && nologinNoteBooks.getCount() > 0;
        if (nologinNoteBooks != null) {
            nologinNoteBooks.close();
        }
        if (ret) {
            Cursor loginNoteBooks = getReadableDatabase().query("note_books",
                    null,
                    "notebook_group = ? and  is_deleted = 0 and is_encrypted = 0",
                    new String[] { noteBookGroupName }, null, null, null);
            ret = !(loginNoteBooks != null && loginNoteBooks.getCount() > 0);
            if (loginNoteBooks != null) {
                loginNoteBooks.close();
            }
        }
        return ret;
    }

    // group note metas, stored in group_file_meta
    public boolean insertOrUpdateGroupNoteMeta(GroupNoteMeta entry) {
        // Group notes are stored as group file rows, so this is the same write as
        // insertOrUpdateGroupFileMeta.
        return insertOrUpdateGroupFileMeta(entry);
    }

    /**
     * Removes every version of the note, because only the id is matched.
     */
    public boolean deleteGroupNoteById(String id) {
        getWritableDatabase()
                .delete("group_file_meta",
                        "_id = ? ",
                        new String[]{ id });
        return true;
    }

    /**
     * Removes only the version the entry carries.
     */
    public boolean deleteGroupNoteMeta(GroupNoteMeta entry) {
        getWritableDatabase()
                .delete("group_file_meta",
                        "_id = ? and version = ?",
                        new String[] { entry.getNoteId(), String.valueOf(entry.getVersion()) });
        return true;
    }

    /**
     * Exact id and version, live rows only; null when nothing matches.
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

    /**
     * The live draft row of the note, or null.
     */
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

    /**
     * The live dirty row of the note, or null.
     */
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
     * Exact version with deleted rows included.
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
     * True if any version, deleted ones included, is dirty or a draft.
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
     * Live rows whose parent is the notebook, most recently updated first.
     */
    public Cursor getGroupNoteByNoteBook(String noteBookId) {
        Cursor c = getReadableDatabase().query("group_file_meta", null,
                "parent_id = ? and is_deleted = ?", new String[] { noteBookId, "0" }, null, null,
                "lastUpdateTime desc", null);
        return c;
    }

    /**
     * Live dirty rows of one group, most recently updated first.
     */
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
        // One row per group notebook id; _group holds the group id that
        // getAllGroupNoteBooksCursorByGroupId filters on.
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
        return DBUtils.replaceValues(getWritableDatabase(), "group_note_books", values);
    }

    public boolean deleteGroupNoteBook(GroupNoteBook entry) {
        getWritableDatabase().delete("group_note_books",
                "_id = ?",
                new String[] { entry.getNoteBookId() });
        return true;
    }

    /**
     * Returns null when the notebook is missing or soft-deleted.
     */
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

    /**
     * Live notebooks of a group, most recently modified first.
     */
    public Cursor getAllGroupNoteBooksCursorByGroupId(long groupId) {
        Cursor c = getReadableDatabase()
                .query("group_note_books", null,
                        "_group = ? and is_deleted = 0",
                        new String[] { String.valueOf(groupId) }, null, null,
                        "modify_time desc", null);
        return c;
    }

    private GroupNoteBook getGroupNoteBookFromCursor(Cursor cursor) {
        GroupNoteBook nb = null;
        if (cursor != null && cursor.moveToFirst()) {
            nb = GroupNoteBook.fromCursor(cursor);
        }
        return nb;
    }

    /**
     * Returns true if success.
     * 
     * @param data
     */
    public boolean insertOrUpdateGroup(Group data) {
        // The group id is the key; the expiry and organization fields are written alongside the
        // rest.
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
        // Hard delete; returns true regardless.
        getWritableDatabase().delete("groups", "_id = ?",
                new String[] { String.valueOf(data.getGroupID()) });
        return true;
    }
    
    /**
     * Returns null when the group is missing or soft-deleted.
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
     * Reads the live group, adds one to its unread count and writes the whole row back. Returns
     * the updated group, or null when the group is missing or deleted.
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
     * Same read and write-back, with the count set to 0.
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
    
    public int getAllUnReadMsgGroupCountGroupMemberSettingNotify(){
        // Counts live groups with unread messages where the current user's membership has
        // msg_notification 0. The user id is written into the text inside double quotes. _id and
        // is_deleted resolve to groups, the only joined table with those columns.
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
    
    public int getAllNeedShowUnReadMsgCount()
    {
        // Sums unread counts of live groups where the current user's msg_notification is anything
        // but 2. For example, groups with 3 and 4 unread under settings 0 and 1 give 7, while a
        // group with setting 2 adds nothing.
        String rawQurey = "select sum(a.%s) from %s a inner join %s b on b.%s = '%s' and a.%s = b.%s where a.%s > 0 and a.%s = 0 and b.%s != %d;";
        rawQurey = String.format(rawQurey, "unreadMsg", "groups", "group_members", "user_id", YNoteApplication.getInstance().getUserId_2(),
                "_id", "group_id", "unreadMsg", "is_deleted", "msg_notification", 2);

        Cursor cursor = getReadableDatabase().rawQuery(rawQurey, null);
        try
        {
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
        
        // Same join and filter as the group count above, but sums the unread messages instead of
        // counting groups.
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
        // Sums unread counts over all live groups, with no regard to membership settings.
        SQLiteStatement s = getReadableDatabase().compileStatement(
                "select sum(unreadMsg) from groups where unreadMsg > 0  and is_deleted = 0");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }
    
    public int getAllUnReadMsgCountByGroup(long groupID){
        // A missing or deleted group leaves no row, and simpleQueryForLong then throws
        // SQLiteDoneException to the caller.
        SQLiteStatement s = getReadableDatabase()
                .compileStatement("select unreadMsg from groups where _id = " + groupID + " and is_deleted = 0");
        try {
            return (int) s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }

    /**
     * Live groups, most recently updated first.
     */
    public Cursor getAllGroupsCursor() {
        Cursor cursor = getReadableDatabase().query("groups", null,
                "is_deleted = ?", new String[] { "0" }, null, null,
                "update_time desc", null);
        return cursor;
    }

    public Cursor getAllGroupsOrderByOrg() {
        // Second part: live groups with orgId -1, newest first.
        String nonOrgQuerySql = String.format(
                "select * from %s where %s = '0' and %s = '-1' order by %s desc",
                "groups", "is_deleted", "orgId", "update_time");
        // First part: live groups whose organization row exists and is live, ordered by
        // organization name and then newest group first. A group pointing at a missing or deleted
        // organization appears in neither part.
        String orgQuerySql = String.format(
                "select %s.* from %s inner join %s on %s.%s = %s.%s where %s.%s = '0' and %s.%s = '0' order by %s.%s asc, %s.%s desc",
                "groups", "groups", "organization", "groups", "orgId",
                "organization", "_id", "groups", "is_deleted", "organization",
                "is_deleted", "organization", "org_name", "groups",
                "update_time");
        Cursor orgCursor = getReadableDatabase().rawQuery(orgQuerySql, null);
        Cursor nonOrgCursor = getReadableDatabase().rawQuery(nonOrgQuerySql, null);
        // The MergeCursor serves all organization groups first and then the rest; closing it
        // closes both underlying cursors.
        MergeCursor cursor = new MergeCursor(new Cursor[] { orgCursor, nonOrgCursor});
        return cursor;
    }

    /**
     * orgId is written into the text, and titles sort in the default binary order.
     */
    public Cursor getGroupsByOrgId(long orgId) {
        String mainSql = String.format(
                "select * from %s where %s = '0' and %s = %s order by %s asc",
                "groups", "is_deleted", "orgId", String.valueOf(orgId),
                "title");
        return getReadableDatabase().rawQuery(mainSql, null);
    }

    /**
     * Same rows, ordered with the device locale's LOCALIZED collation.
     */
    public Cursor getGroupsByOrgIdOrderByCollate(long orgId) {
        String mainSql = String
                .format("select * from %s where %s = '0' and %s = %s order by %s COLLATE LOCALIZED",
                        "groups", "is_deleted", "orgId",
                        String.valueOf(orgId), "title");
        return getReadableDatabase().rawQuery(mainSql, null);
    }

    /**
     * Counts all groups, deleted ones included. An exception closes the cursor before it is
     * rethrown.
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
        // A meta carrying REAL_INFO_NOT_SETTING leaves real_info_state out of the values, so the
        // stored state is not taken from it.
        if (data.getRealInfoState() != GroupUserMeta.REAL_INFO_NOT_SETTING) {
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
        // is_deleted is stored as given; deleteGroupUserRealInfo removes the row outright instead.
        values.put("is_deleted", data.isDeleted());

        return DBUtils.replaceValues(getWritableDatabase(), "group_user_real_info", values);
    }

    public boolean deleteGroupUserRealInfo(String userId) {
        getWritableDatabase().delete("group_user_real_info", "_id = ?" , new String[] { userId });
        return true;
    }

    /**
     * Returns null when the user has no row.
     */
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
        // A row whose aliasName is NULL returns null rather than the empty string.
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

    public Cursor getGroupMemberViewDataById(long groupID) {
        // Joins users to the membership rows of one group through the qualified column names
        // DBUtils.getColumnName builds; the group id is bound. Pending and accepted members both
        // come back.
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

    public Cursor getGroupMemberViewDataById(long groupID, boolean accepted) {
        // Same join, restricted by accepted, which is formatted into the text as '1' or '0'
        // together with the group id.
        String mainSql = String
                .format("select distinct * from %s inner join %s on %s.%s = %s.%s where %s.%s = %s and %s.%s = %s",
                        "group_user", "group_members", "group_user",
                        "_id", "group_members", "user_id",
                        "group_members", "group_id", groupID,
                        "group_members", "accepted", accepted ? '1' : '0');
        Cursor cursor = getReadableDatabase().rawQuery(mainSql, null);
        return cursor;
    }

    /**
     * Keyed by the group and user pair.
     */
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
     * Removes either all accepted or all pending members of the group; returns true regardless.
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

    /**
     * Returns null when no membership row exists.
     */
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

    /**
     * accepted is passed as "1" or "0" to match the stored boolean.
     */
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
        // A message with no user is written without user_id.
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

    /**
     * Matches both key columns; returns null when no row matches.
     */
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
        // Counts every row of the group, including rows that are not full.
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
     * Rows with full 0, oldest id first.
     */
    public Cursor getNotFullGroupChatMsgsCursorByGroupId(long groupId){
        Cursor cursor = getReadableDatabase()
                .query("group_chat_msg", null, "group_id = ? and full = 0",
                        new String[] { String.valueOf(groupId) }, null, null,
                        "_id asc", null);
        return cursor;
    }

    /**
     * One page of older messages: ids strictly below lastId, newest first. For example, lastId 100
     * with limit 20 returns up to twenty full messages with ids under 100, highest first.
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
     * The page from lastId forward, lastId itself included, oldest first.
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

    public GroupChatMsg getLastGroupChatMsg(long groupId) {
        GroupChatMsg chatMsg = null;
        // Picks the latest message by msg_time, not by id; returns null when the group has none.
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
    /**
     * A missing user or target is written without that id.
     */
    public boolean insertOrUpdateP2PChatMsg(P2PChatMsg msg) {
        ContentValues values = new ContentValues();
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
        values.put("is_dirty", msg.isDirty());
        values.put("full", msg.isFull());
        values.put("longInterval", msg.isShowTime());

        return DBUtils.replaceValues(getWritableDatabase(), "p2p_chat_msg", values);
    }
    /**
     * Same paging as the group version, within one session key.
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
    /**
     * Matches the session key and message id.
     */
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
            return (int) compiledStatement.simpleQueryForLong();
        } finally {
            compiledStatement.close();
        }
    }
    /**
     * Session row keyed by session id; unReadCount is stored in msg_count.
     */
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
    /**
     * Returns null when the session has no row.
     */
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
     * Sets one session's unread count to 0 and writes the row back; returns null when the session
     * has no row.
     */
    public P2PSessionEntryItem clearUnReadP2PMsg(String groupKey) {
        Cursor cursor = getReadableDatabase().query("p2p_chat_session", null,
                "p2p_session_id = ?", new String[]{groupKey}, null, null, null, null);
        P2PSessionEntryItem item = null;
        if (cursor != null && cursor.moveToFirst()) {
            item = P2PSessionEntryItem.fromCursor(cursor);
            item.unReadCount = 0;
            insertOrUpdateP2PSessionEntryItem(item);
        }
        cursor.close();
        return item;
    }
    /**
     * Conversations, most recent message first.
     */
    public Cursor getAllP2PSessionsOrderByTime() {
        String sql = String.format("select * from %s order by %s desc",
                "p2p_chat_session", "last_msg_time");
        return getReadableDatabase().rawQuery(sql, null);
    }
    /**
     * Latest message across all conversations, or null when there are none.
     */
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
        // Total unread across conversations; no session with unread messages reads as 0.
        final String sql = "select sum(msg_count) from p2p_chat_session where msg_count > 0";
        SQLiteStatement compiledStatement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) compiledStatement.simpleQueryForLong();
        } finally {
            compiledStatement.close();
        }
    }

    public int getAllUnReadP2PSessionCount() {
        // Number of conversations with anything unread.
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

        // A comment with no commenter is written without one.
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
     * Removes every comment of the file, deleted or not; returns true regardless.
     */
    public boolean deleteGroupFileCommentByFileID(long fileId) {
        getWritableDatabase().delete("group_file_comment",
                "file_id = ?", new String[]{String.valueOf(fileId)});
        return true;
    }
    /**
     * Any comment, deleted ones included; null when none.
     */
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
    /**
     * Live comments of the file, newest first.
     */
    public Cursor getAllGroupFileCommentsCursorByFileId(long fileId) {
        return getReadableDatabase().query("group_file_comment", null,
                "file_id = ? and is_deleted = 0 ",
                new String[]{String.valueOf(fileId)}, null, null,
                "create_time desc", null);
    }
    public int getGroupFileCommentCountByFileId(long fileId) {
        // Counts only live comments of the file.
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
    private GroupFileComment getGroupFileCommentFromCursor(Cursor cursor) {
        GroupFileComment comment = null;
        if (cursor != null && cursor.moveToFirst()) {
            comment = GroupFileComment.fromCursor(cursor);
        }
        return comment;
    }
    /**
     * Notifications are keyed by notification id; a missing applier or confirmer is written
     * without that id.
     */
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
    /**
     * Removes all group notifications; returns true regardless.
     */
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
    /**
     * Every notification of one group, unordered.
     */
    public Cursor getAllGroupNotificationCursorByGroupId(long groupId) {
        return getReadableDatabase().query("group_notification", null,
                "group_id = ?", new String[]{String.valueOf(groupId)},
                null, null, null, null);
    }
    public List<GroupNotification> getGroupNotificationNewest(int number) {
        List<GroupNotification> ret = new ArrayList<GroupNotification>();
        // A non-positive number returns an empty list without querying. Otherwise the newest rows
        // by msg_time are returned; the limit "0, n" means offset 0 and n rows.
        if (number > 0) {
            Cursor cursor = getReadableDatabase().query("group_notification",
                    null, null, null, null, null, "msg_time desc", "0, " + number);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ret.add(GroupNotification.fromCursor(cursor));
                    } while (cursor.moveToNext());

                }
            } finally {
                cursor.close();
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
    /**
     * Same shape as the group notification write, with file and reply fields added.
     */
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
        values.put("group_message_id", notification.getAtSrcId());
        return DBUtils.replaceValues(getWritableDatabase(), "group_personal_notification", values);
    }
    /**
     * Removes all personal notifications; returns true regardless.
     */
    public boolean clearGroupPersonalNotification() {
        getWritableDatabase().delete("group_personal_notification", null, null);
        return true;
    }
    public GroupPersonalNotification getGroupPersonalNotificationById(String notificationId) {
        Cursor cursor = getReadableDatabase().query("group_personal_notification", null,
                "_id = ?", new String[]{notificationId},
                null, null, null, null);
        // The cursor is handed to the helper, and closed here whether or not a row was found.
        try {
            return getGroupPersonalNotificationFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * Same rules as getGroupNotificationNewest: a non-positive number gives an empty list,
     * otherwise the newest by msg_time.
     */
    public List<GroupPersonalNotification> getGroupPersonalNotificationNewest(int number) {
        List<GroupPersonalNotification> ret = new ArrayList<GroupPersonalNotification>();
        if (number > 0) {
            Cursor cursor = getReadableDatabase().query("group_personal_notification",
                    null, null, null, null, null, "msg_time desc", "0, " + number);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ret.add(GroupPersonalNotification.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }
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
    /**
     * Keyed by notification id. The full and task_type columns are not among the values written.
     */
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
    /**
     * Removes all task notifications; returns true regardless.
     */
    public boolean clearGroupTaskNotification(){
        getWritableDatabase().delete("group_task_notification", null, null);
        return true;
    }
    /**
     * Newest first by the time column, with the same empty-list rule for a non-positive count.
     */
    public List<GroupTaskNotification> getGroupTaskNotificationNewest(int number) {
        List<GroupTaskNotification> ret = new ArrayList<GroupTaskNotification>();
        if (number > 0) {
            Cursor cursor = getReadableDatabase().query("group_task_notification",
                    null, null, null, null, null, "time desc",
                    "0, " + number);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ret.add(GroupTaskNotification.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }
    /**
     * Returns null when no row matches.
     */
    public GroupTaskNotification getGroupTaskNotificationById(String notificationId) {
        Cursor cursor = getReadableDatabase().query("group_task_notification", null,
                "_id = ?", new String[]{notificationId}, null, null, null, null);
        try {
            return getGroupTaskNotificationFromCursor(cursor);
        } finally {
            cursor.close();
        }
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
        // Derived from the file name with StringUtils.hanziToPinyin on every write, so it follows
        // renames.
        values.put("filename_pinyin", StringUtils.hanziToPinyin(fileMeta.getFileName()));
        values.put("length", fileMeta.getLength());
        values.put("version", fileMeta.getVersion());
        // creator and modifier are written only when set.
        if(fileMeta.getCreator() != null) {
            values.put("creator", fileMeta.getCreator().getUserID());
        }
        if(fileMeta.getModifier() != null) {
            values.put("modifier", fileMeta.getModifier().getUserID());
        }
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
     * Removes one version only; returns true regardless.
     */
    public boolean deleteGroupFile(GroupFileMeta fileMeta) {
        getWritableDatabase().delete("group_file_meta",
                "_id = ? and version = ?",
                new String[]{String.valueOf(fileMeta.getFileID()), String.valueOf(fileMeta.getVersion())});
        return true;
    }
    /**
     * The group's root directory, the directory row with parent 0, of any version.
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
    /**
     * Exact id and version, deleted rows included.
     */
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
     * Highest version of the file, deleted or dirty versions included.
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
     * The same highest-version row, read as a GroupNoteMeta.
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
     * True if any version exists, deleted ones included.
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

    /**
     * Every version, oldest first.
     */
    public Cursor listGroupFileMetasById(long fileId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "_id = ?",
                new String[]{String.valueOf(fileId)}, null, null, "version asc", null);
    }

    /**
     * Only versions that are not dirty, newest first.
     */
    public Cursor listGroupPublishedFileMetasDSCById(long fileId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "_id = ? and is_dirty = '0'",
                new String[]{String.valueOf(fileId)}, null, null, "version desc", null);
    }

    /**
     * Every row of the group, every version and deleted rows included.
     */
    public Cursor getAllGroupFileMetaCursorByGroupId(long groupId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "group_id = ?",
                new String[]{String.valueOf(groupId)}, null, null, null, null);
    }

    /**
     * Direct children of one directory, every version and deleted rows included.
     */
    public Cursor getSubGroupFileMetaCursorByDirId(long groupId, long dirId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_file_meta", null, "group_id = ? and parent_id = ?",
                new String[]{String.valueOf(groupId), String.valueOf(dirId)}, null, null, null, null);
    }

    // 每个文件只取最新版本；有本地修改或草稿的文件取其本地记录
    public Cursor getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdAsc(long groupId, long dirId, String orderby) {
        SQLiteDatabase db = getReadableDatabase();
        // Returns one row per file of a directory. For an id with no dirty row and no live draft
        // row, the subquery yields its highest version, so only that version passes. For an id
        // that has such a row, the subquery finds nothing, and only its dirty or draft rows pass.
        // For example, file 7 with clean versions 1 and 2 shows version 2; once a version 3 is
        // dirty, only version 3 shows. Sorted ascending by directory, draft and is_dirty, then by
        // the caller's orderby text spliced in as SQL.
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
        // Same selection. authLimition is spliced in as SQL right after the closing parenthesis,
        // so it must be empty or begin with and. Directories, drafts and dirty rows come first,
        // then the caller's orderby column in LOCALIZED order, cut at limits.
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
        // Same selection and filter as above, but the caller's orderby column sorts descending,
        // without a collation.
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
        // Directories only. Here only a dirty row stops an id from showing its highest version,
        // dirty rows are always shown, and drafts play no part. Sorted by directory, then by the
        // caller's orderby ascending, cut at limits.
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

    private GroupFileMeta getGroupFileMetaFromCursor(Cursor c) {
        GroupFileMeta result = null;
        if (c != null && c.moveToFirst()) {
            result = GroupFileMeta.fromCursor(c);
        }
        return result;
    }

    public int getGroupFilesCountInDir(long groupId, long id) {
        SQLiteDatabase db = getReadableDatabase();
        // Counts live rows of the directory, one per stored version.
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
        // The parent id is bound as text.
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

    /**
     * All past searches in text order of the query.
     */
    public Cursor getAllGroupSearchHistroy(){
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_search_history", null, null, null, null, null, "query asc");
    }

    /**
     * <p>删除数据库中所有群的信息</p>
     *
     * @param hasPChat 为 false 时保留 id 为 0 的群
     */
    public boolean deleteAllGroup(boolean hasPChat) {
        if (hasPChat) {
            getWritableDatabase().delete("groups", null, null);
        } else {
            getWritableDatabase().delete("groups",
                    "_id != ?",
                    new String[]{String.valueOf(0L)});
        }

        return true;
    }

    /**
     * One row per group, with the dirty flag stored as given.
     */
    public boolean insertOrUpdateGroupPushCancelEntity(GroupPushCancelEntity groupPushCancelEntity) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupPushCancelEntity.getGroupId());
        values.put("type", groupPushCancelEntity.getType());
        values.put("lastReadTime", groupPushCancelEntity.getLastReadTime());
        values.put("dirty", groupPushCancelEntity.isDirty());
        return DBUtils.replaceValues(getWritableDatabase(), "group_push_cancel_entity", values);
    }

    /**
     * Removes the group's row, after which isReadMsgOrNotification treats every message of that
     * group as unread.
     */
    public void deleteGroupPushCancelEntity(long groupId){
        getWritableDatabase().delete("group_push_cancel_entity",
                "group_id = ? ",
                new String[]{String.valueOf(groupId)});
    }

    /**
     * Removes every task of the group, deleted or not.
     */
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

    /**
     * The flag is written into the selection as 1 or 0, with no arguments.
     */
    public Cursor getAllGroupPushCancelEntityByDirty(boolean dirty) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("group_push_cancel_entity",
                null,
                "dirty" + (dirty ? " = 1 " : " = 0 "),
                null, null, null, null, null);
    }

    public void clearAllDirtyGroupPushCancelEntity() {
        // Clears the dirty flag on every row at once.
        String sql = String.format("update %s set %s='%s' ", "group_push_cancel_entity",
                "dirty", '0');
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Returns null when the group has no row.
     */
    public GroupPushCancelEntity getGroupPushCancelEntityById(long groupId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("group_push_cancel_entity", null, "group_id = ?",
                new String[]{String.valueOf(groupId)}, null, null, null, null);
        try{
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
        // For each group that has a push-cancel row, unreadMsg becomes the number of its messages
        // not sent by previousMe whose msg_time is later than that row's lastReadTime. For
        // example, lastReadTime 500 with messages from others at 400, 600 and 700, plus one from
        // previousMe at 800, gives 2. Groups without a push-cancel row are not changed.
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

        // previousMe is bound; a null becomes the text "null".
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
        // A message counts as read when the group's lastReadTime is at or after its time. For
        // example, lastReadTime 1000 makes a message at 1000 read and one at 1001 unread. A group
        // with no row reads as unread.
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
        // Counts notifications strictly newer than the given time, across all groups.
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
        // Same strict comparison over personal notifications.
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
        // Resource ids belonging to live personal notes that are dirty or sit in an offline
        // notebook. Notes whose notebook row is missing drop out of the join.
        String sqlNote = String.format("SELECT a.%s FROM %s a JOIN %s b ON a.%s = b.%s JOIN %s c ON b.%s = c.%s WHERE b.%s = 0 AND ( b.%s = 1 OR c.%s = 1 )",
                "_id", "resource_meta", "note_meta", "noteid", "_id",
                "note_books", "notebook", "_id", "is_deleted", "is_dirty", "offline");
        // Resource ids tied to dirty group file rows. The long file id is cast to text so it can
        // be compared with the text noteid.
        String sqlGroup = String.format("SELECT d.%s FROM %s d JOIN %s e ON d.%s = CAST(e.%s AS varchar(128)) WHERE e.%s = 1",
                "_id", "resource_meta", "group_file_meta", "noteid", "_id", "is_dirty");
        // Every resource not in either list is returned. For example, a resource of a clean note
        // in an online notebook is returned, while one of a dirty note is held back.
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
        // Messages that are not dirty and have type 2 or 3.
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
        // Every version row that is not dirty, deleted ones included.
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
        // version is formatted into the text, while the target id is bound; returns null when
        // nothing matches.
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
        // Every stored upload row, unordered.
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

    /**
     * Keyed by target id and version.
     */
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

    /**
     * Removes one target and version pair; returns true regardless.
     */
    public boolean deleteNostUploadMeta(NosUploadMeta nosUploadMeta) {
        getWritableDatabase().delete("nos_upload_info",
                "_id = ? and version = ?",
                new String[]{String.valueOf(nosUploadMeta.getTargetId()), String.valueOf(nosUploadMeta.getVersion())});
        return true;
    }

    /**
     * Keyed by organization id.
     */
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

    /**
     * Returns null when the organization is missing or deleted.
     */
    public Organization getOrgById(long id) {
        Cursor c = null;
        Organization org = null;
        try {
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

    /**
     * Returns null, not an empty list, when no organization matches; the same holds for the two
     * lists below.
     */
    public List<Organization> getSortedEeOrgs(){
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

    /**
     * Live organizations, those with is_ee_org set first, then those with is_free_org 0 before
     * those with 1.
     */
    public List<Organization> getSortedOrgs() {
        List<Organization> orgList = null;
        Cursor c = null;
        try{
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

    /**
     * Live organizations, most recently created first.
     */
    public Cursor getAllOrgsCursor() {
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

    /**
     * Counts every organization row, deleted ones included.
     */
    public int getAllOrgCount() {
        int result = 0;

        String sql = "select count(*) from organization";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Throwable exp) {
            cursor.close();
            throw exp;
        }
        cursor.close();

        return result;
    }

    public Cursor getYdocEntriesByParentId(String parentId, int limits, String... excludeIds) {
        // inArgs never returns an empty list, so with no exclusions the clause is _id not in (?)
        // bound to the empty string, which excludes no real id.
        List<String> excluded = inArgs(excludeIds);

        // The first two conditions fill the where clauses of the notebook and note halves. The
        // third applies to the union, so is_directory and modify_time there are the union's
        // aliases. Directories come first, then the newest modified, cut at limits.
        String sql = createYDocQuerySql(
                // 所有目录
                createQueryCondition("notebook_group= ? and ownerId is NULL", null, null),
                // 所有Note
                createQueryCondition("notebook= ? and ownerId is NULL", null, null),
                // 按照修改时间排序
                createQueryCondition("is_deleted= 0 and ", null, String.format("_id not in (%s) order by %s desc, %s desc limit %d", makePlaceholders(excluded.size()), "is_directory", "modify_time", limits))
        );
        // Arguments go in placeholder order: the notebook half's parent, the note half's parent,
        // then the exclusions.
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(parentId));
        args.add(String.valueOf(parentId));
        args.addAll(excluded);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    public Cursor getYdocEntriesByParentIdSortByTitle(String parentId, int limits, String... excludeIds) {
        // Directories first, then names in LOCALIZED order. This variant has no exclusion
        // placeholders, so only the two parent ids are bound.
        String sql = createYDocQuerySql(
                // 所有目录
                createQueryCondition("notebook_group= ? and ownerId is NULL", null, null),
                // 所有Note
                createQueryCondition("notebook= ? and ownerId is NULL", null, null),
                // 按照标题排序
                createQueryCondition("is_deleted= %s", new Object[]{0}, String.format("order by %s desc, %s COLLATE LOCALIZED limit %d", "is_directory", "name", limits))
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYdocEntriesByParentIdSortByCreateTime(String parentId, int limits, String... excludeIds) {
        // Directories first, then the newest created, with the two parent ids bound.
        String sql = createYDocQuerySql(
                // 所有目录
                createQueryCondition("notebook_group= ? and ownerId is NULL", null, null),
                // 所有Note
                createQueryCondition("notebook= ? and ownerId is NULL", null, null),
                // 按照创建时间排序
                createQueryCondition("is_deleted= %s", new Object[]{0}, String.format("order by %s desc, %s desc limit %d", "is_directory", "create_time", limits))
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYdocNonDirtyEntriesByParentId(String parentId, int limits) {
        // No ownerId filter here, so owned entries are included too. Directories always pass the
        // outer filter; notes pass only when they are not dirty.
        String sql = createYDocQuerySql(
                createQueryCondition("notebook_group= ? ", null, null),
                createQueryCondition("notebook= ? ", null, null),
                createQueryCondition("is_deleted= %s and (is_directory = %s or is_dirty = %s)", new Object[]{0, 1, 0},
                        String.format("order by %s desc, %s desc limit %d", "is_directory", "modify_time", limits))
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYdocFolderEntriesByParentId(String parentId, int limits, String... excludeIds) {
        List<String> excluded = inArgs(excludeIds);

        // Reads live notebooks of one parent as directory entries, in the same columns as
        // createYDocQuerySql's notebook half, skipping the excluded ids. parent_id in the where
        // clause is the projection's alias of notebook_group, which SQLite resolves. Arguments are
        // the parent, then the exclusions.
        String sql = String.format("select %s from %s where %s = ? and %s = %s and %s not in (%s) order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum"
                , "note_books"
                , "parent_id"
                , "is_deleted"
                , 0
                , "_id"
                , makePlaceholders(excluded.size())
                , "modify_time"
                , limits);

        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(parentId));
        args.addAll(excluded);
        Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        return cursor;
    }

    public Cursor getYdocSpecialFolderEntriesByParentId(String parentId, int limits, String... includeIds) {
        List<String> included = inArgs(includeIds);

        // Same shape as the folder query above, but keeps only the listed ids instead of excluding
        // them.
        String sql = String.format("select %s from %s where %s = ? and %s = %s and %s in (%s) order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum"
                , "note_books"
                , "parent_id"
                , "is_deleted"
                , 0
                , "_id"
                , makePlaceholders(included.size())
                , "modify_time"
                , limits);

        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(parentId));
        args.addAll(included);
        Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        return cursor;
    }

    public Cursor getYDocFolderEntriesByParentId(String... parentIds) {
        List<String> parentIdList = inArgs(parentIds);

        // Live notebook entries under any of the parents. With no parents, inArgs supplies one
        // empty string, the local root id, so the root's children come back.
        String sql = "select " + "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum" + " from note_books where parent_id"
                + " in (" + makePlaceholders(parentIdList.size()) + ") and is_deleted = 0";

        Cursor cursor = getReadableDatabase().rawQuery(sql, parentIdList.toArray(new String[0]));
        return cursor;
    }

    public Cursor getYDocEntryById(String ydocId) {
        // Both halves test the same id, with the id bound once for each half.
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and _id= ? ", null, null),
                createQueryCondition("is_deleted= 0 and _id= ? ", null, null),
                null
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(ydocId), String.valueOf(ydocId)});
    }

    public Cursor getYDocEntryByIdSet(String[] ydocIds) {
        List<String> ydocIdList = inArgs(ydocIds);
        String placeholders = makePlaceholders(ydocIdList.size());
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and _id in (" + placeholders + ")", null, null),
                createQueryCondition("is_deleted= 0 and _id in (" + placeholders + ")", null, null),
                null
        );
        // Each half has its own placeholder list, so the ids are bound twice in a row; for
        // example, ids a and b bind a, b, a, b.
        List<String> args = new ArrayList<String>(ydocIdList);
        args.addAll(ydocIdList);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    public Cursor getYDocEntryByTitle(String groupId, String title) {
        // The %s slots are filled with ? so that title and parent are bound, in the order title,
        // parent, title, parent.
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and title= %s and notebook_group=%s", new Object[]{"?", "?"}, null),
                createQueryCondition("is_deleted= 0 and title= %s and notebook=%s", new Object[]{"?", "?"}, null),
                null
        );
        return getReadableDatabase().rawQuery(sql, new String[]{title, groupId, title, groupId});
    }

    public Cursor getYDocLastestEntryByTitle(String title) {
        // Entries from either table that have a transactionId and this exact title.
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and transactionId not null and title= %s", new Object[]{"?"}, null),
                createQueryCondition("is_deleted= 0 and transactionId not null and title= %s", new Object[]{"?"}, null),
                null
        );
        return getReadableDatabase().rawQuery(sql, new String[]{title, title});
    }

    public Cursor getYDocLastestEntries(int limit) {
        // Newest transaction_time first across both tables; the limit is written into the text.
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and transactionId not null", null, null),
                createQueryCondition("is_deleted= 0 and transactionId not null", null, null),
                createQueryCondition(null, null, "order by transaction_time desc limit " + limit)
        );
        return getReadableDatabase().rawQuery(sql, null);
    }

    public Cursor getEncryptedEntries(String parentId) {
        // Encrypted live entries of one parent from both tables, newest modified first.
        String sql = createYDocQuerySql(
                createQueryCondition("notebook_group =? and is_deleted= 0 and is_encrypted = 1", null, null),
                createQueryCondition("notebook =? and is_deleted= 0 and is_encrypted = 1", null, null),
                createQueryCondition(null, null, "order by modify_time desc")
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYDocFavoriteEntries(int limit) {
        // Favorite live notes only, since only note_meta is read. is_favorited in the where clause
        // is the projection's alias of is_favorite.
        String sql = String.format("select %s from %s where %s = 1 and %s = 0 order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "modify_time"
                , limit);

        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public Cursor getYDocFavoriteEntriesSortByTitle(int limit) {
        // Same rows, ordered by the name alias in LOCALIZED order.
        String sql = String.format("select %s from %s where %s = 1 and %s = 0 order by %s COLLATE LOCALIZED limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "name"
                , limit);

        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public Cursor getYDocFavoriteEntriesSortByCreateTime(int limit) {
        // Same rows, newest created first.
        String sql = String.format("select %s from %s where %s = 1 and %s = 0 order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "create_time"
                , limit);

        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public int getYDocFavoriteCount() {
        // Uses the real column is_favorite; the count ignores the limit the list readers apply.
        String sql =
                String.format("select count(*) from %s where %s = 1 and %s = 0;",
                        "note_meta",
                        "is_favorite",
                        "is_deleted");
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public Cursor getYDocSearchFavoriteEntries(String keyword) {
        // bound as an argument, so a quote stays single
        String entryId = DBUtils.escape(keyword).replace("''", "'");

        String sql = String.format("select %s from %s where %s = 1 and %s = 0 and %s like ? escape '!';"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "title");

        // The keyword is bound wrapped in % on both sides, so it matches anywhere in the title.
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{"%" + entryId + "%"});
        return cursor;
    }

    public Cursor getYDocSearchEntriesByParentId(String keyword, String... parentIds) {
        List<String> parentIdList = inArgs(parentIds);
        String placeholders = makePlaceholders(parentIdList.size());
        // bound as an argument, so a quote stays single
        String entryId = DBUtils.escape(keyword).replace("''", "'");
        String pattern = "%" + entryId + "%";

        String sql = createYDocQuerySql(
                createQueryCondition("notebook_group in(" + placeholders + ") and is_deleted= 0 and title like ? escape '!'",
                        null, null),
                createQueryCondition("notebook in(" + placeholders + ") and is_deleted= 0 and title like ? escape '!'",
                        null, null),
                createQueryCondition(null, null, "order by modify_time desc")
        );
        // Argument order matches the placeholders: the parents, the pattern, then the parents and
        // the pattern again. For parents p and q, that is p, q, pattern, p, q, pattern.
        List<String> args = new ArrayList<String>(parentIdList);
        args.add(pattern);
        args.addAll(parentIdList);
        args.add(pattern);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    // 将有脏数据的笔记本按照level从小到大排列
    public List<NoteBook> listDirtyNoteBookOrderByLevel() {
        // The walk starts from the parent ids "" and "1".
        String[] parentIds = new String[]{"", "1"};
        List<String> parentIdList = inArgs(parentIds);
        List<String> ids = new LinkedList<String>();
        String sql = "select * from %s where %s in (%s) and %s is NULL";
        List<NoteBook> dirtyNoteBooks = new LinkedList<NoteBook>();
        int dirtyNoteBookCount = 0;

        // The whole walk holds one transaction on the writable database. Nothing is written, so
        // ending it without marking success discards nothing.
        beginTransaction();
        try {
            // Each pass reads the personal notebooks under the current parent list, records those
            // that are dirty or moved, and makes all of them, clean ones too, the next parent
            // list. For example, pass one finds A and B under the roots and pass two their
            // children. The loop stops at the first pass that finds none, so parents are always
            // listed before their children.
            do {
                Cursor cursor = getReadableDatabase().rawQuery(
                    String.format(sql, "note_books", "notebook_group", makePlaceholders(parentIdList.size()), "ownerId"),
                    parentIdList.toArray(new String[0]));
                if (cursor != null) {
                    try {
                        dirtyNoteBookCount = cursor.getCount();
                        if (cursor.moveToFirst() && dirtyNoteBookCount > 0) {
                            do {
                                NoteBook nb = NoteBook.fromCursor(cursor);
                                if (nb.isDirty() || nb.isMoved()) {
                                    dirtyNoteBooks.add(nb);
                                }
                                ids.add(nb.getNoteBookId());
                            } while (cursor.moveToNext());

                            parentIdList = inArgs(ids.toArray(new String[0]));
                            ids.clear();
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } while (dirtyNoteBookCount > 0);
        } finally {
            endTransaction();
        }

        return dirtyNoteBooks;
    }

    // Unions note books (as directories) and note metas into one ydoc entry projection.
    private String createYDocQuerySql(String notebookSql, String noteMetaSql, String ydocKeyword) {
        // Null or empty pieces become empty strings, so a missing condition leaves that half
        // unfiltered.
        if (TextUtils.isEmpty(notebookSql)) {
            notebookSql = "";
        }

        if (TextUtils.isEmpty(noteMetaSql)) {
            noteMetaSql = "";
        }

        if (TextUtils.isEmpty(ydocKeyword)) {
            ydocKeyword = "";
        }

        // Notebooks and notes are projected to the same aliased columns, with notebooks shown as
        // directories: file size 0, entry_type -1, is_directory 1 and the fixed background 'd-00'.
        // Each half's text follows its table name, so it must be empty or start with where; the
        // last piece follows the whole union. UNION also drops rows that are identical in every
        // column.
        String result = String.format("SELECT * FROM (SELECT %s FROM %s %s UNION SELECT %s FROM %s %s) %s"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum"
                , "note_books"
                , notebookSql
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , noteMetaSql
                , ydocKeyword);

        return result;
    }

    /**
     * Builds " where <sql> <order>". With an array, sql is a format pattern: ("is_deleted= %s",
     * {0}, "order by name") gives " where is_deleted= 0 order by name". With no sql, only the
     * order text is returned, which is how an unfiltered suffix is made.
     */
    private String createQueryCondition(String sql, Object[] array, String order) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(sql)) {
            builder.append(" where ");
            if (array != null) {
                builder.append(String.format(sql, array));
            } else {
                builder.append(sql);
            }
            builder.append(" ");
        }

        if (!TextUtils.isEmpty(order)) {
            builder.append(order);
        }

        return builder.toString();
    }

    /**
     * For example, 3 gives "?, ?, ?" and 0 gives an empty string.
     */
    private static String makePlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Each value goes through String.valueOf, so a null element becomes "null". An empty or null
     * input becomes a single empty string, so the IN lists built from it always have one
     * placeholder.
     */
    private static List<String> inArgs(String... values) {
        List<String> args = new ArrayList<String>();
        if (values != null) {
            for (String value : values) {
                args.add(String.valueOf(value));
            }
        }
        if (args.isEmpty()) {
            args.add("");
        }
        return args;
    }

    public List<NoteBook> listOfflineNoteBookOrderByLevel() {
        // No arguments are given, so the walk starts from the empty root id alone.
        List<String> parentIdList = inArgs();
        List<String> ids = new LinkedList<String>();
        String sql = "select * from %s where %s in (%s)";
        List<NoteBook> offlineNoteBooks = new LinkedList<NoteBook>();
        int offlineNoteBooksCount = 0;

        beginTransaction();
        try {
            // Same level walk as listDirtyNoteBookOrderByLevel, but with no ownerId filter, and
            // deleted notebooks still pass their ids down. Only live offline notebooks are
            // collected.
            do {
                Cursor cursor = getReadableDatabase().rawQuery(
                        String.format(sql, "note_books", "notebook_group", makePlaceholders(parentIdList.size())),
                        parentIdList.toArray(new String[0]));
                if (cursor != null) {
                    try {
                        offlineNoteBooksCount = cursor.getCount();
                        if (cursor.moveToFirst() && offlineNoteBooksCount > 0) {
                            do {
                                NoteBook nb = NoteBook.fromCursor(cursor);
                                if (!nb.isDeleted() && nb.isOffline()) {
                                    offlineNoteBooks.add(nb);
                                }
                                ids.add(nb.getNoteBookId());
                            } while (cursor.moveToNext());

                            parentIdList = inArgs(ids.toArray(new String[0]));
                            ids.clear();
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } while (offlineNoteBooksCount > 0);
        } finally {
            endTransaction();
        }

        return offlineNoteBooks;
    }

    /**
     * Each distinct parent id used by notebooks, deleted ones included.
     */
    public Cursor listNoteBookGroupName() {
        String sql = "select distinct %s from %s";

        return getReadableDatabase().rawQuery(String.format(sql, "notebook_group", "note_books"), null);
    }

    /**
     * Re-parents every notebook from the old group id to the new one, with both values bound.
     */
    public void updateNoteBookGroupWithNewFolderId(String noteBookNewGroupId, String noteBookOldGroupId) {
        String sql = "update %s set %s=? where %s = ?";
        getWritableDatabase().execSQL(
                String.format(sql, "note_books", "notebook_group", "notebook_group"),
                new String[] { noteBookNewGroupId, noteBookOldGroupId });
    }

    /**
     * Keyed by group id.
     */
    public boolean insertOrUpdateGroupExt(GroupExt groupExt) {
        ContentValues values = new ContentValues();
        values.put("_id", groupExt.getGroupId());
        values.put("last_update_time", groupExt.getNotesLastUpdateTime());
        values.put("last_update_id", groupExt.getNotesLastUpdateId());
        return DBUtils.replaceValues(getWritableDatabase(), "groups_ext", values);
    }

    /**
     * Returns null when the group has no row.
     */
    public GroupExt getGroupExtByGroupId(long groupId) {
        Cursor cursor = getReadableDatabase().query("groups_ext",
                null,
                "_id = ?",
                new String[]{String.valueOf(groupId)},
                null,
                null,
                null,
                null);
        try {
            return getGroupExtFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    private GroupExt getGroupExtFromCursor(Cursor cursor) {
        GroupExt groupExt = null;
        if (cursor.moveToFirst()) {
            groupExt = GroupExt.fromCursor(cursor);
        }
        return groupExt;
    }

    /**
     * Keyed by list id and group id.
     */
    public boolean insertOrUpdateGtasklistMeta(GtasklistMeta gtasklistMeta) {
        ContentValues values = new ContentValues();
        values.put("_id", gtasklistMeta.getId());
        values.put("group_Id", gtasklistMeta.getGroupId());
        values.put("title", gtasklistMeta.getTitle());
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

    public Cursor listAllGtasklistInGroup(long groupId) {
        // The group id is formatted into the text; live lists come back newest created first.
        final String GROUP_TASKLIST_QUERY_STATEMENT = "select * from %s where %s = %s and %s = 0 order by %s desc";
        String sql = String.format(GROUP_TASKLIST_QUERY_STATEMENT, "group_tasklist", "group_Id", groupId, "deleted", "create_time");
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    /**
     * Removes every list of the group; returns true regardless.
     */
    public boolean clearGtasklistMetaInGroup(long groupId) {
        getWritableDatabase().delete("group_tasklist", "group_Id = ?", new String[] {groupId+""});
        return true;
    }
    /**
     * Removes one tasklist row. Its tasks are removed by deleteGtaskMetaByList. Always returns
     * true.
     */
    public boolean deleteGtasklistMeta(long groupId, long gtasklistId) {
        getWritableDatabase().delete("group_tasklist", "group_Id = ? and _id = ?", new String[] {groupId+"", gtasklistId+""});
        return true;
    }
    /**
     * Keyed by task id and group id; the task's list id goes into taslist_id.
     */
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
        values.put("taslist_id", gtaskMeta.getTasklistId());
        values.put("comments_num", gtaskMeta.getCommentNum());
        values.put("entry_props", gtaskMeta.getEntryProps());
        values.put("structed_storage_info", gtaskMeta.getStructStorageInfo());
        values.put("attachment_num", gtaskMeta.getAttachmentNum());
        return DBUtils.replaceValues(getWritableDatabase(), "group_task", values);
    }

    /**
     * Removes one task; returns true regardless.
     */
    public boolean deleteGtaskMeta(long groupId, long gtaskId) {
        getWritableDatabase().delete("group_task", "group_id = ? and _id = ?", new String[] {groupId+"", gtaskId+""});
        return true;
    }

    /**
     * Removes the tasks of one list in one group, the companion of deleteGtasklistMeta.
     */
    public boolean deleteGtaskMetaByList(long groupId, long tasklistId) {
        getWritableDatabase().delete("group_task", "group_id = ? and taslist_id = ?", new String[] {groupId+"", tasklistId+""});
        return true;
    }

    public Cursor listAllUnFinishedGtaskInList(long groupId, long tasklistId) {
        // Live tasks of the list with status 0, newest created first; the ids are formatted into
        // the text.
        final String GTASK_QUERY_STATEMENT = "select * from %s where %s = %s and %s = %s and %s = 0 " +
                "and %s = %s order by %s desc";
        String sql = String.format(GTASK_QUERY_STATEMENT, "group_task", "group_id", groupId, "taslist_id", tasklistId, "deleted", "status", 0, "create_time");
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public Cursor listAllFinishedGtaskInList(long groupId, long tasklistId) {
        // Same query with status 2.
        final String GTASK_QUERY_STATEMENT = "select * from %s where %s = %s and %s = %s and %s = 0 " +
                "and %s = %s order by %s desc";
        String sql = String.format(GTASK_QUERY_STATEMENT, "group_task", "group_id", groupId, "taslist_id", tasklistId, "deleted", "status", 2, "create_time");
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    /**
     * Removes every task of the group; returns true regardless.
     */
    public boolean clearGtaskMetaInGroup(long groupId) {
        getWritableDatabase().delete("group_task", "group_id = ?", new String[] {groupId+""});
        return true;
    }

    public Cursor getGtaskMetaById(long groupId, long gtaskId) {
        // Both ids are formatted into the selection, and only live rows match.
        Cursor cursor = getReadableDatabase().query("group_task", null,
                String.format("%s = %s and %s = %s and %s = 0", "_id", gtaskId, "group_id", groupId, "deleted"),
                null, null, null, null);
        return cursor;
    }

    public Cursor getGtasklistMetaById(long groupId, long gtasklistId) {
        // Same lookup for a list, using the group_Id column.
        Cursor cursor = getReadableDatabase().query("group_tasklist", null,
                String.format("%s = %s and %s = %s and %s = 0", "_id", gtasklistId, "group_Id", groupId, "deleted"),
                null, null, null, null);
        return cursor;
    }

    public boolean deleteGtaskByUser(String username) {
        // Removes tasks the user executes, and tasks the user created that have an empty executor,
        // across every group.
        getWritableDatabase().delete("group_task", "excutor = ? or (creator = ? and "
                + "excutor = '')", new String[] {username, username});
        return true;
    }

    /**
     * Tasks of the user (as executor, or as creator of an unassigned task) with status 0, not
     * deleted, due at or after startTime or with no due time (0). Ordered by due time, then
     * creation. For example, with startTime 1000, due 999 is excluded, while due 1000 and due 0
     * are included.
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
     * Overdue tasks: due before endTime and not 0. For example, with endTime 1000, due 999 is
     * included, while due 0 and due 1000 are excluded.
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
     * Due within startTime inclusive to endTime exclusive. Undated tasks at 0 match only when
     * startTime is at most 0 and endTime above 0.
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
     * Keyed by comment id; task and group ids are stored alongside.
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

    /**
     * Keyed by task id and file id.
     */
    public boolean insertOrUpdateGtaskAttachment(GtaskAttachment gtaskAttachment) {
        ContentValues values = new ContentValues();
        values.put("task_id", gtaskAttachment.getTaskId());
        values.put("file_id", gtaskAttachment.getFileId());
        values.put("file_name", gtaskAttachment.getFileName());
        values.put("parent_id", gtaskAttachment.getParentId());
        return DBUtils.replaceValues(getWritableDatabase(), "group_task_attachment", values);
    }

    /**
     * Removes every comment of one task, deleted or not; returns true regardless.
     */
    public boolean deleteGtaskCommentByTaskId(long groupId, long taskId) {
        getWritableDatabase().delete("group_task_comment", "group_id = ? and " +
                "task_id = ?", new String[] {String.valueOf(groupId), String.valueOf(taskId)});
        return true;
    }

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
        // Live comments of the task, newest first.
        return cursor;
    }

    /**
     * Counts live comments of the task; both ids are written into the text in double quotes.
     */
    public int getGtaskCommentCountByTaskId(long groupId, long taskId) {
        // 逻辑删除的评论不再查询
        final String statement = "select count(*) from group_task_comment"
                + " where group_id = " + "\"" +
                String.valueOf(groupId) + "\"" + " and task_id = " + "\"" +
                String.valueOf(taskId) + "\"" + " and is_deleted = 0";
        SQLiteStatement sqLiteStatement = getReadableDatabase().compileStatement(statement);
        try {
            return (int) sqLiteStatement.simpleQueryForLong();
        } finally {
            sqLiteStatement.close();
        }
    }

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
        // Returns 0 when the task has no sync row, matching the default documented above.
        Cursor cursor = getReadableDatabase().query("group_task_comment_sync", null,
                "group_id = ? and task_id = ?",
                new String[] {String.valueOf(groupId), String.valueOf(taskId)}, null, null, null);
        long latestCommentId = 0l;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    latestCommentId = cursor.getLong(cursor.getColumnIndex("last_sync_comment_id"));
                }
            } finally {
                cursor.close();
            }
        }

        return latestCommentId;
    }

    /**
     * Every attachment of the task; an empty list when there are none.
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

    public boolean deleteGtaskAttachmentByTaskId(long taskId) {
        // Removes every attachment of the task; returns true regardless.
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
        // Stores the given comment's id as the last synced id, keyed by task and group.
        ContentValues values = new ContentValues();
        values.put("group_id", gtaskComment.getGroupId());
        values.put("task_id", gtaskComment.getTaskId());
        values.put("last_sync_comment_id", gtaskComment.getId());
        return DBUtils.replaceValues(getWritableDatabase(), "group_task_comment_sync", values);
    }

    /**
     * Keyed by user id.
     */
    public boolean insertOrUpdateSyncInfo(SyncInfo syncInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", syncInfo.getUserId());
        contentValues.put("last_share_doc_sync_time", syncInfo.getSharedDocLastSyncTime());
        return DBUtils.replaceValues(getWritableDatabase(), "sync_info", contentValues);
    }

    public SyncInfo getSyncInfoByUserId(String userId) {
        // Returns null when the user has no row.
        Cursor cursor = getReadableDatabase().query("sync_info", null,
                "_id = ?", new String[]{userId}, null, null, null, null);
        try {
            return getSyncInfoFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    private SyncInfo getSyncInfoFromCursor(Cursor cursor) {
        SyncInfo syncInfo = null;
        if (cursor.moveToFirst()) {
            syncInfo = SyncInfo.fromCursor(cursor);
        }
        return syncInfo;
    }

    // Mycenter Note Meta Begin

    public Cursor getMySharedEntries(int limits) {
        // Live notes with an owner id, newest modified first.
        String statement = "select %s from %s where %s not null and %s = 0 order by %s desc limit %d;";
        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "modify_time", limits
        );
        return getReadableDatabase().rawQuery(sql, null);
    }


    public Cursor getMySharedEntriesSortByTitle(int limits) {
        // name is the projection's alias of title, sorted in LOCALIZED order.
        String statement = "select %s from %s where %s not null and %s = 0 order by %s COLLATE LOCALIZED limit %d;";
        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "name", limits
        );
        return getReadableDatabase().rawQuery(sql, null);
    }


    public Cursor getMySharedEntriesSortByCreateTime(int limits) {
        // Same rows, newest created first.
        String statement = "select %s from %s where %s not null and %s = 0 order by %s desc limit %d;";
        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "create_time", limits
        );
        return getReadableDatabase().rawQuery(sql, null);
    }


    public Cursor getMySharedEntries(String keyword) {
        // The escaped keyword goes into the text inside a quoted LIKE pattern. It is written as
        // '%%%s%%' so that String.format leaves a literal % on each side; escape '!' applies to
        // it.
        String searchString = DBUtils.escape(keyword);
        String statement = "select %s from %s where %s not null and %s = 0 and %s like '%%%s%%' escape '!';";

        String sql = String.format(statement,
                "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum",
                "note_meta", "ownerId", "is_deleted", "title", searchString);
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Dirty notes with an owner id, the counterpart of getDirtyAndMovedNoteMetas for owned notes.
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
        // Keyed by department id.
        ContentValues values = new ContentValues();
        values.put("dept_id", groupDeptMeta.getDeptId());
        values.put("parent_id", groupDeptMeta.getParentId());
        values.put("org_id", groupDeptMeta.getOrgId());
        values.put("dept_name", groupDeptMeta.getDeptName());
        return DBUtils.replaceValues(getWritableDatabase(), "group_dept", values);
    }

    /**
     * One row per user id.
     */
    public boolean insertOrUpdateGroupDeptLut(String userId, long lut) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("lut", lut);
        return DBUtils.replaceValues(getWritableDatabase(), "group_dept_ext", values);
    }

    /**
     * Keyed by member id.
     */
    public boolean insertOrUpdateDeptMemberMeta(DeptMemberMeta deptMemberMeta) {
        ContentValues values = new ContentValues();
        values.put("user_id", deptMemberMeta.getUserId());
        values.put("dept_id", deptMemberMeta.getDeptId());
        values.put("member_id", deptMemberMeta.getDeptMemberId());
        return DBUtils.replaceValues(getWritableDatabase(), "dept_members", values);
    }

    /**
     * Removes the department row only; its member links stay.
     */
    public boolean deleteGroupDeptMeta(String deptId) {
        getWritableDatabase().delete("group_dept", "dept_id = ?", new String[] {deptId});
        return true;
    }

    /**
     * Removes one member link.
     */
    public boolean deleteDeptMemberMeta(String memberId) {
        getWritableDatabase().delete("dept_members", "member_id = ?", new String[] {memberId});
        return true;
    }

    /**
     * Removes every department link of the user.
     */
    public boolean deleteDeptMemberByUserId(String userId) {
        getWritableDatabase().delete("dept_members", "user_id = ?", new String[] {userId});
        return true;
    }

    public GroupDeptMeta getParentDeptMeta(String deptId) {
        // Reads the department row whose dept_id equals the argument; returns null when there is
        // none.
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

    public long getDeptLut(String deptId) {
        // The argument is matched against user_id, the key insertOrUpdateGroupDeptLut writes. With
        // no row, simpleQueryForLong throws, and the catch turns that into -1.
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

    public Cursor getOrgDeptCursorById(String id) {
        // Joins each department to its member links and its organization, keeping rows where the
        // member's user_id equals the bound id. Returns all department columns followed by all
        // organization columns.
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
     * Returns -1 when the file has no row.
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

    /**
     * Keyed by file id.
     */
    public boolean insertOrUpdateLastSyncTimeForFileComment(String fileId, long lastSyncTime) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        values.put("last_sync_time", lastSyncTime);
        SQLiteDatabase db = getWritableDatabase();
        return DBUtils.replaceValues(db, "sync_file_comment_info", values);
    }

    /**
     * A comment without a commenter is written without commenter_id.
     */
    public boolean insertOrUpdateFileComment(FileComment fileComment) {
        ContentValues values = new ContentValues();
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

    private FileComment getFileCommentFromCursor(Cursor cursor) {
        FileComment fileComment = null;
        if (cursor != null && cursor.moveToFirst()) {
            fileComment = FileComment.fromCursor(cursor);
        }
        return fileComment;
    }

    /**
     * Any status, deleted ones included; null when missing.
     */
    public FileComment getFileCommentById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("file_comment", null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null, null);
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

    /**
     * Leaves out status 1 rows, matching getAllFileCommentsCursorByFileId.
     */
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

    public List<NoteBackground> getAllNoteBackgrounds() {
        SQLiteDatabase db = getReadableDatabase();
        // Returns null rather than an empty list when nothing matches, as do the two filtered
        // readers below. An empty argument array is passed because the selection has no
        // placeholders.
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

    public List<NoteBackground> getNoteBackgroundsForFree() {
        SQLiteDatabase db = getReadableDatabase();
        // permission_state 0, live rows, ordered by id.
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

    public List<NoteBackground> getNoteBackgroundsForVip() {
        SQLiteDatabase db = getReadableDatabase();
        // permission_state 1, live rows, ordered by id.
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

    /**
     * Deleted backgrounds count too; returns 0 when the table is empty.
     */
    public long getLastNoteBackgroundModifyTime() {
        SQLiteDatabase db = getReadableDatabase();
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
        // The write goes through getReadableDatabase, which this class overrides to return the
        // writable database, so the replace can run.
        SQLiteDatabase db = getReadableDatabase();
        return DBUtils.replaceValues(db, "ydoc_background", values);
    }

    /**
     * Returns null when the background is missing or deleted.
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

    public Cursor getYdocCollectionEntries(String entryId, int limit, String ... excludeYDocNames) {
        // Excluded names become a quoted list, for example ('a', 'b''c'). With none, the list is
        // (''), so the IN clause stays valid.
        String excludes = toSqlStringList(excludeYDocNames);

        // The entry id is quoted into the text with its single quotes doubled; only personal rows
        // are read.
        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);

        // The outer filter drops directories whose name is in the list and keeps notes whatever
        // their name. Directories come first, then the newest modified, cut at limit.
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

        // Same filter, with directories first and names in LOCALIZED order.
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
        // Same filter, with directories first and the newest created after them.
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

        // Pinned entries come first, latest pin first. Unpinned rows have a NULL stick_time, which
        // sorts last in descending order. The limit applies inside, before the join.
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

        // Same pinning order over the title-sorted entry list.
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

        // Same pinning order over the creation-sorted entry list.
        String sql = "select * from ( " + groupEntries + " ) t left join my_collection_dir_stick_info on "
                + "t._id = my_collection_dir_stick_info._id order by my_collection_dir_stick_info.stick_time desc";

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public Cursor getMyCollectionConfigYdocs(String entryId, String ... includeYDocNames) {
        String includes = toSqlStringList(includeYDocNames);

        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        // Keeps only entries whose name is in the given list.
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name in %s)", includes.toString()));
        String sql = createYDocQuerySql(notebookGroup, null, filter);

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public String getMyCollectionDirId() {
        // Looks up the entry with a fixed title under the root directory id and returns its id, or
        // null when there is none.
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
     * Keyed by the data string itself.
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

    /**
     * Returns true whether or not a row existed.
     */
    public boolean deleteRecoverDataById(String id) {
        getWritableDatabase().delete("data_need_recover", "_id = ? ", new String[]{id});
        return true;
    }

    public void clearRecoverData() {
        getWritableDatabase().delete("data_need_recover", null, null);
    }

    /**
     * Live personal notes, unordered.
     */
    public Cursor getAllPersonalNoteMetasCursor() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("note_meta", null,
                "is_deleted = 0 and ownerId is NULL",
                null, null, null, null, null);
        return cursor;
    }

    /**
     * Downloaded personal resources of one note.
     */
    public Cursor getAllPersonalDownloadedNoteResourcesByNoteId(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "noteid = ? and is_group = 0 and "
                 + "downloaded = 1", new String[]{id}, null, null, null, null);
        return cursor;
    }

    /**
     * Keyed by entry id.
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
     * Builds the same entry query as getStickedYdocCollectionEntries and deletes every stick row
     * whose id is not among its results.
     */
    public boolean deleteStickEntriesNotInMyCollection(String entryId, int limit, String ... excludeYDocNames) {
        String excludes = toSqlStringList(excludeYDocNames);
        String notebookGroup = createQueryCondition("notebook_group= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        String notebook = createQueryCondition("notebook= '%s' and ownerId is NULL", new Object[]{escapeSqlString(entryId)}, null);
        // limit -1: every entry of the collection is kept, whatever limit is passed
        String filter = createQueryCondition("is_deleted= 0 and (", null,
                String.format("name not in %s or is_directory = 0) order by %s desc, %s desc limit %d", excludes.toString(), "is_directory", "modify_time", -1));
        String groupEntries = createYDocQuerySql(notebookGroup, notebook, filter);

        // The where clause is passed with no arguments, because every value is already quoted into
        // the text.
        String sql = "_id not in (select t._id from (" + groupEntries + " ) t)";
        getWritableDatabase().delete("my_collection_dir_stick_info", sql, null);
        return true;
    }

    /**
     * True when the entry has a stick row.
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

    /**
     * Keyed by role and target.
     */
    public boolean insertOrUpdateRoleAccess(GroupRoleAccess groupRoleAccess) {
        ContentValues values = new ContentValues();
        values.put("role", groupRoleAccess.getRole());
        values.put("access_target", groupRoleAccess.getAccessTarget());
        values.put("access_operations", groupRoleAccess.getAccessOps());
        SQLiteDatabase db = getWritableDatabase();
        return DBUtils.replaceValues(db, "group_role_access", values);
    }


    /**
     * Returns null when the pair has no row.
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

    public Cursor getGroupsByGroupTypeOrderByCollate(String groupType){
        // Live groups of one type, with the type bound, in LOCALIZED title order.
        String sql = String.format("select * from %s where %s = '0' and %s = ? order by %s COLLATE LOCALIZED",
                "groups", "is_deleted", "group_type", "title");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupType)});
        return cursor;
    }

    public Cursor getPersonalGroupListOrderByCollate(){
        // Live groups whose type is none of the four listed, in LOCALIZED title order.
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

    public Cursor getCanUpgradeGroupList(String ownerId){
        // Live groups owned by the given user whose type is normal or free_org_inner.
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
        // The pattern is bound wrapped in %, so it matches anywhere in the title. The caller's
        // text is used as given, and escape '!' applies to any '!' it contains.
        String sql = String.format("select * from %s where %s = '0' and %s like ? escape '!' order by %s asc",
                "groups", "is_deleted", "title", "title");
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, new String[]{"%" + likeKey + "%"});
    }

    public Cursor getSearchMembers() {
        // Every group user with nickname and alias, plus a real name through the left join, which
        // is NULL when no real-info row exists. Ordered by nickname.
        String sql = String.format("select gu.%s, gu.%s as nickName, gu.%s as aliasName, gr.%s as realName from %s as gu left join %s as gr on gu.%s = gr.%s order by gu.%s asc",
                "_id", "name", "aliasName", "name",
                "group_user", "group_user_real_info",
                "_id", "_id",
                "name");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    public int getMyTeamGroupNumber(String currentUserId){
        // Counts live team groups owned by the user; returns 0 when the cursor has no row.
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

    public void upgradeGroupType(String groupId){
        // Sets the group's type to team, with the id bound.
        String sql = String.format("update %s set %s='%s' where %s = ?",
                "groups", "group_type", "team", "_id");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, new Object[]{groupId});
    }

    /**
     * Doubles single quotes for use inside a '...' literal; a null becomes the text "null".
     */
    private static String escapeSqlString(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static String toSqlStringList(String... values) {
        StringBuilder list = new StringBuilder("(");
        if (values == null || values.length == 0) {
            list.append("''");
        } else {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    list.append(", ");
                }
                // sqlEscapeString wraps each value in single quotes and doubles any inner ones; a
                // null element becomes 'null'.
                list.append(DatabaseUtils.sqlEscapeString(String.valueOf(values[i])));
            }
        }
        list.append(")");
        return list.toString();
    }

}
