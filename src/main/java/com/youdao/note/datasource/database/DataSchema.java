/*
 * Holds the SQLite schema for the local store as string constants: one nested interface per table,
 * each giving its column names, definition fragments, and the create and drop statements built
 * from them. Table create and drop statements are assembled by joining the shared CREATE_TABLE or
 * DROP_TABLE prefix with the table name and column constants, so renaming a column constant
 * changes both the generated DDL and any code that reads the constant. Interfaces that extend
 * BASE_NOTE_META_TABLE share its column names and fragments. YDOC_ENTRY_META_VIEW projects
 * note_books and note_meta rows into one common entry shape and unions them. Every value is a
 * compile-time constant, so code using one inlines its text when compiled.
 */
package com.youdao.note.datasource.database;

import android.provider.BaseColumns;

@SuppressWarnings("unused")
public interface DataSchema {
    /**
     * DATABASE_VERSION carries the same number as DATABASE_VERSION_1_2_0 (2), the higher of the
     * two labelled versions; the labels give the numbers 1 and 2 names that version comparisons
     * can use.
     */
    int DATABASE_VERSION = 2;
    int DATABASE_VERSION_1_0_0 = 1;
    int DATABASE_VERSION_1_2_0 = 2;

    /**
     * Both prefixes end in a space so a table name can be appended directly: DROP_TABLE +
     * "sync_info" gives "drop table if exists sync_info". The if-exists and if-not-exists clauses
     * make statements built on them do nothing, rather than fail, when the table is already absent
     * or already present.
     */
    String DROP_TABLE = "drop table if exists ";
    String CREATE_TABLE = "create table if not exists ";

    /**
     * One row per user: USER_ID reuses BaseColumns._ID, so the key column is named _id and holds
     * the user id next to the last shared-document sync time.
     */
    interface SYNC_INFO extends BaseColumns {
        String TABLE_NAME = "sync_info";
        String USER_ID = _ID;   // primary key
        String LAST_SHARED_DOC_SYNC_TIME = "last_share_doc_sync_time";

        /**
         * Builds "create table if not exists sync_info ( _id long primary key,
         * last_share_doc_sync_time long);". A key declared long rather than exactly integer is not
         * a rowid alias in SQLite, so the id is never assigned automatically and must be supplied
         * on insert.
         */
        String CREATE_SYNC_INFO_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + USER_ID
                + " long primary key, "
                + LAST_SHARED_DOC_SYNC_TIME + " long"
                + ");";

        String DROP_SYNC_INFO_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface SYNC_FILE_COMMENT_INFO_TABLE extends BaseColumns {
        String TABLE_NAME = "sync_file_comment_info";
        String FILE_ID = "file_id";
        String LAST_SYNC_TIME = "last_sync_time";

        /**
         * file_id is the primary key, so each file holds one row with the time its comments were
         * last synced, and a second insert for the same file conflicts with the key.
         */
        String CREATE_SYNC_FILE_COMMENT_INFO_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + FILE_ID + " verchar(128) primary key, "
                + LAST_SYNC_TIME + " long"
                + ");";

        String DROP_SYNC_FILE_COMMENT_INFO_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * COMMENT_ID maps to _id, making the comment id the key column; like sync_info, the key is
     * declared long, so the caller supplies it.
     */
    interface FILE_COMMENT_TABLE extends BaseColumns {
        String TABLE_NAME = "file_comment";
        String COMMENT_ID = _ID;
        String FILE_ID = "file_id";
        String SHARE_TOKEN = "share_token";
        String COMMENTER_ID = "commenter_id";
        String CONTENT = "content";
        String CREATE_TIME = "create_time";
        String MODIFY_TIME = "modify_time";
        String PARENT_ID = "parent_id";
        String STATUS = "status";
        String IS_OPENED = "is_opened";

        /**
         * commenter_id and content are not null with no default, so every insert must supply both;
         * when omitted, parent_id and status take 0 and is_opened takes false, while file_id,
         * share_token and the two times stay null.
         */
        String CREATE_FILE_COMMENT_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + COMMENT_ID + " long primary key, "
                + FILE_ID + " varchar(128), "
                + SHARE_TOKEN + " varchar(128), "
                + COMMENTER_ID + " varchar(128) not null, "
                + CONTENT + " varchar(512) not null, "
                + CREATE_TIME + " long, "
                + MODIFY_TIME + " long, "
                + PARENT_ID + " long default 0, "
                + STATUS + " int default 0,"
                + IS_OPENED + " boolean default false"
                + ");";

        String DROP_FILE_COMMENT_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface USER_TABLE extends BaseColumns {
        String TABLE_NAME = "user";
        /**
         * USER_NAME is the _id column, so the user table is keyed by the name string, declared
         * varchar(128) not null primary key.
         */
        String USER_NAME = _ID;
        String USED_SPACE = "used_space";
        String QUOTA_SPACE = "quota_space";
        String LAST_PUSH_TIME = "last_push_time";
        String LAST_SYNC_TIME = "last_sync_time";
        String DEFAULT_NOTEBOOK = "default_notebook";
        String PROPS = "props";
        String PASSWORD = "note_password";
        /**
         * Each *_DEF constant joins a column name to its type and default, e.g. PASSWORD_DEF is
         * "note_password varchar(32)" and OCR_LIMIT_NUM_DEF is "ocr_limit_num int default 40";
         * CREATE_USER_TABLE_SQL splices these fragments in, so editing a fragment changes the
         * created table.
         */
        String PASSWORD_DEF = PASSWORD + " varchar(32)";
        String TAG_VERSION = "tag_version";
        String TAG_VERSION_DEF = TAG_VERSION + " int default -1";
        String IS_SENIOR = "is_senior";
        String IS_SENIOR_DEF = IS_SENIOR + " boolean default false";
        String SENIOR_DEADLINE = "senior_deadline";
        String SENIOR_DEADLINE_DEF = SENIOR_DEADLINE + " varchar(32) default -1";
        String WEB_NOTIFY = "web_notify";
        String WEB_NOTIFY_DEF = WEB_NOTIFY + " boolean default false";
        String DEVICE_NOTIFY = "device_notify";
        String DEVICE_NOTIFY_DEF = DEVICE_NOTIFY + " boolean default false";
        String CELL_PHONE = "cell_phone";
        String CELL_PHONE_DEF = CELL_PHONE + " text not null default ''";
        String NAME_SHAREDATA_SYNC_TIME = "share_data_sync_time";
        String NAME_SHAREDATA_SYNC_TIME_DEF = NAME_SHAREDATA_SYNC_TIME + " long default -1";
        String OCR_LIMIT_NUM = "ocr_limit_num";
        String OCR_LIMIT_NUM_DEF = OCR_LIMIT_NUM + " int default 40";

        String COLUMN_DEF_PROPS = PROPS + " text not null default ''";

        /**
         * last_push_time is text not null without a default, so an insert must give it; the
         * spliced columns mostly carry defaults, e.g. a row inserted without tag_version gets -1
         * and one without ocr_limit_num gets 40. The final fragment is followed by a space rather
         * than a comma, since a trailing comma before the closing parenthesis would not parse.
         */
        String CREATE_USER_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + USER_NAME + " varchar(128) not null primary key, "
                + USED_SPACE + " integer, "
                + QUOTA_SPACE + " integer, "
                + DEFAULT_NOTEBOOK + " varchar(128), "
                + LAST_PUSH_TIME + " text not null, "
                + LAST_SYNC_TIME + " text, "
                + COLUMN_DEF_PROPS + ", "
                + PASSWORD_DEF + ", "
                + TAG_VERSION_DEF + ", "
                + IS_SENIOR_DEF + ", "
                + SENIOR_DEADLINE_DEF + ", "
                + WEB_NOTIFY_DEF + ", "
                + DEVICE_NOTIFY_DEF + ", "
                + CELL_PHONE_DEF + ", "
                + NAME_SHAREDATA_SYNC_TIME_DEF + ", "
                + OCR_LIMIT_NUM_DEF + " "
                + ");";

        String DROP_USER_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * Column names and fragments shared by NOTE_META_TABLE and NOTE_BOOKS_TABLE, which inherit
     * them, so both tables spell these columns alike (transactionId, ownerId, transmitId); this
     * interface declares no table of its own.
     */
    interface BASE_NOTE_META_TABLE extends BaseColumns {
        String TITLE = "title";
        String VERSION = "version";
        String LAST_SYNC_TIME = "last_sync_time";
        String CREATE_TIME = "create_time";
        String MODIFY_TIME = "modify_time";
        String IS_DIRTY = "is_dirty";
        String IS_DELETED = "is_deleted";
        String NAME_PATH = "name_path";
        String TRANSACTION_ID = "transactionId";
        String TRANSACTION_TIME = "transactionTime";
        String OWNERID = "ownerId";
        String TRANSMIT_ID = "transmitId";
        String PUBLIC_SHARED = "public_shared";


        /**
         * Fragments reused by both child tables' create statements: NAME_PATH_DEF, OWNERID_DEF and
         * TRANSACTION_TIME_DEF give only a type, so those columns may be null, while
         * TRANSMIT_ID_DEF is not null with a default that fills an omitted value.
         */
        String NAME_PATH_DEF = NAME_PATH + " text ";
        String TRANSACTION_ID_DEF = TRANSACTION_ID + " varchar(128) default null";
        String OWNERID_DEF = OWNERID + " varchar(128) ";
        String TRANSACTION_TIME_DEF = TRANSACTION_TIME + " long";
        String TRANSMIT_ID_DEF = TRANSMIT_ID + " varchar(128) not null default ''";
        String PUBLIC_SHARED_DEF = PUBLIC_SHARED + " boolean note null default 0";
    }

    /**
     * Note metadata keyed by NOTEID; NOTEBOOK and SERVER_NOTEBOOK are the two parent references
     * that YDOC_ENTRY_META_VIEW exposes as parent_id and server_parent_id.
     */
    interface NOTE_META_TABLE extends BASE_NOTE_META_TABLE {
        String APP_KEY = "app_key";
        String IS_FAVORITE = "is_favorite";
        String IS_META_DIRTY = "meta_dirty";
        String SDK_KEY = "sdk_key";
        String CHECKSUM = "checksum";
        String POS_Y_PERCENT = "position_y_percent";
        /**
         * NOTEID is _id, so the note id is note_meta's primary key and passes unchanged into the
         * entry view's _id column.
         */
        String NOTEID = _ID;
        String SERVER_NOTEBOOK = "server_notebook";
        String NOTEBOOK = "notebook";
        String AUTHOR = "author";
        String PROPS = "props";
        String LENGTH = "length";
        String ENTRY_TYPE = "entry_type";
        String IS_ENCRYPTED = "is_encrypted";
        String SOURCE = "source";
        String IS_SNIPPET_HANDWRITE = "snippet_handwrite";
        String DOMAIN = "domain";
        String BACKGROUND_ID = "background_id";
        String SEARCH_ENGINE_ENABLE = "search_engine_enable";
        String NAME_EDITOR_TYPE = "editorType";

        String NOTEBOOK_INDEX_NAME = "notes_on_notebook";

        String TABLE_NAME = "note_meta";

        /**
         * Not every fragment here is what the create statement uses: app_key, meta_dirty and
         * position_y_percent are written inline there, and the inline meta_dirty and
         * position_y_percent omit the not null found in IS_META_DIRTY_DEF and POS_Y_PERCENT_DEF,
         * so a table built by CREATE_NOTE_META_TABLE_SQL accepts null in those two columns.
         */
        String APP_KEY_DEF = APP_KEY + "  text default 'YNote-Android' ";
        String IS_FAVORITE_DEF = IS_FAVORITE + " boolean not null default 0";
        String ENTRY_TYPE_DEF = ENTRY_TYPE + " integer ";
        String IS_META_DIRTY_DEF = IS_META_DIRTY + " boolean not null default 0";
        String SDK_KEY_DEF = SDK_KEY + " text ";
        String CHECKSUM_DEF = CHECKSUM + " text";
        String IS_ENCRYPTED_DEF = IS_ENCRYPTED + " boolean not null default 0";
        String POS_Y_PERCENT_DEF = POS_Y_PERCENT + " float not null default 0";
        String IS_SNIPPET_HANDWRITE_DEF = IS_SNIPPET_HANDWRITE + " boolean default 0";
        String DOMAIN_DEF = DOMAIN + " int default 0";
        String BACKGROUND_ID_DEF = BACKGROUND_ID + " varchar(128)";
        String SEARCH_ENGINE_ENABLE_DEF = SEARCH_ENGINE_ENABLE + " boolean default 0";
        String NAME_EDITOR_TYPE_DEF = NAME_EDITOR_TYPE + " int";

        /**
         * props, version, is_dirty, is_deleted and length are not null with no default, so every
         * insert must set them; columns added through fragments mostly default, e.g. is_favorite,
         * is_encrypted and domain to 0. Inherited fragments such as TRANSACTION_ID_DEF and
         * OWNERID_DEF come from BASE_NOTE_META_TABLE. The times are declared varchar(32), which
         * gives them text affinity in SQLite.
         */
        String CREATE_NOTE_META_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTEID + " varchar(128) primary key, "
                + SERVER_NOTEBOOK + " varchar(128), "
                + NOTEBOOK + " varchar(128), "
                + CREATE_TIME + " varchar(32), "
                + MODIFY_TIME + " varchar(32), "
                + AUTHOR + " varchar(64), "
                + PROPS + " text not null, "
                + TITLE + " varchar(512), "
                + VERSION + " integer not null, "
                + LAST_SYNC_TIME + " varchar(32), "
                + SOURCE + " varchar(128), "
                + IS_DIRTY + " boolean not null, "
                + IS_DELETED + " boolean not null, "
                + LENGTH + " integer not null , "
                + POS_Y_PERCENT + " float default 0, "
                + IS_FAVORITE_DEF + ","
                + ENTRY_TYPE_DEF + ","
                + APP_KEY + " text default 'YNote-Android',"
                + SDK_KEY_DEF + ", "
                + IS_META_DIRTY + " boolean default 0, "
                + CHECKSUM_DEF + ", "
                + IS_ENCRYPTED_DEF + ","
                + IS_SNIPPET_HANDWRITE_DEF + ","
                + DOMAIN_DEF + ", "
                + TRANSACTION_ID_DEF + ","
                + TRANSACTION_TIME_DEF + ","
                + TRANSMIT_ID_DEF + ", "
                + PUBLIC_SHARED_DEF + ", "
                + NAME_PATH_DEF + ", "
                + NAME_EDITOR_TYPE_DEF + ", "
                + SEARCH_ENGINE_ENABLE_DEF + ", "
                + OWNERID_DEF + ","
                + BACKGROUND_ID_DEF
                + ");";

         /**
          * The column list (title,notebook) is written literally rather than built from TITLE and
          * NOTEBOOK, so it has to be kept in step with those constants by hand. With no
          * if-not-exists clause, executing it where note_title_dir_index already exists raises an
          * error, so it runs only where the index is absent.
          */
         String CREATE_TITLE_DIR_INDEX_SQL = "CREATE INDEX note_title_dir_index ON note_meta (title,notebook);";
        /**
         * Produces "CREATE INDEX notes_on_notebook ON note_meta (notebook);", an index for finding
         * notes by notebook; like the statement above it has no existence guard.
         */
        String CREATE_NOTEBOOK_INDEX_SQL =
                "CREATE INDEX " + NOTEBOOK_INDEX_NAME
                        + " ON " + TABLE_NAME
                        + " (" + NOTEBOOK + ");";

        /**
         * Dropping a table in SQLite also drops its indexes, so both note_meta indexes disappear
         * with the table and must be created again after it is rebuilt.
         */
        String DROP_NOTE_META_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * Only the table name and its drop statement are given here, and the interface does not extend
     * BaseColumns.
     */
    interface RECEIVED_NOTE_META_TABLE {
        String TABLE_NAME = "received_note_meta";

        String DROP_RECEIVED_NOTE_META_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * Records cached items by id with a type code, a length and a last touch time; ITEM_ID is _id
     * and the key.
     */
    interface CACHE_TABLE extends BaseColumns {
        String TABLE_NAME = "cache";
        String ITEM_ID = _ID;   // primary key;
        String ITEM_TYPE = "item_type";  // not null
        String LENGTH = "length";
        String TOUCH_TIME = "touch_time";

        String TYPE_INDEX_NAME = "cache_type_index";

        /**
         * Codes stored in item_type, running 1 through 10 with no gaps; each kind needs its own
         * code, since two kinds sharing one would be merged by any query that filters on
         * item_type.
         */
        int TYPE_NOTE = 1;
        int TYPE_RESOURCE = 2;
        int TYPE_RECEIVED_NOTE = 3;
        int TYPE_GROUP_NOTE = 4;
        int TYPE_GROUP_FILE = 5;
        int TYPE_GROUP_CHAT_MSG = 6;
        int TYPE_USER_INFO = 7;
        int TYPE_GROUP_INFO = 8;
        int TYPE_P2P_CHAT_MSG = 9;
        int TYPE_ORG_INFO = 10;

        /**
         * touch_time and length are declared varchar(32), giving them text affinity, so their
         * values compare as text unless cast: the string 9 sorts after 10. item_type is not null
         * without default and must be supplied.
         */
        String CREATE_CACHE_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + ITEM_ID + " varchar(128) primary key not null, "
                + TOUCH_TIME + " varchar(32) not null, "
                + LENGTH + " varchar(32), "
                + ITEM_TYPE + " integer not null"
                + ");";

        /**
         * Builds "create index cache_type_index on cache ( item_type ) " for lookups by type code;
         * it has no existence guard, so it runs only where the index is absent.
         */
        String CREATE_CACHE_TYPE_INDEX_SQL =
                "create index " + TYPE_INDEX_NAME
                        + " on " + TABLE_NAME
                        + " ( " + ITEM_TYPE + " ) ";

        String DROP_CACHE_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * Notebook rows sharing BASE_NOTE_META_TABLE columns with notes; NOTEBOOK is the literal
     * "_id", the same text as BaseColumns._ID, and PARENT names the notebook_group column that the
     * entry view exposes as parent_id.
     */
    interface NOTE_BOOKS_TABLE extends BASE_NOTE_META_TABLE {
        String TABLE_NAME = "note_books";
        String NOTEBOOK = "_id";
        String TYPE = "type";
        String NOTE_NUMBER = "note_number";
        String PARENT = "notebook_group";
        String PROPS = "props";
        String IS_OFFLINE = "offline";
        String DOWNLOAD_SUCC_VERSION = "download_version";
        String IS_NOTES_ALL_DOWNLOADED = "isNotesAllDownloaded";
        String IS_ENCRYPTED = "is_encrypted";
        String SUB_DIR_NUMBER = "sub_dir_number";
        String SERVER_PARENT = "server_parent";
        String SEARCH_ENGINE_ENABLE = "search_engine_enable";

        String COLUMN_DEF_TYPE
                = TYPE + " integer not null default 0";
        String COLUMN_DEF_PROPS = PROPS + " text not null default ''";

        String IS_OFFLINE_DEF = IS_OFFLINE + " boolean not null default 0";
        String IS_NOTES_ALL_DOWNLOADED_DEF = IS_NOTES_ALL_DOWNLOADED + " boolean not null default 0";
        String SUB_DIR_NUMBER_DEF = SUB_DIR_NUMBER + " long";
        String SERVER_PARENT_DEF = SERVER_PARENT + " varchar(512)";
        /**
         * download_version is not null and defaults to 0 here, whereas ROOT_NOTEBOOK_TABLE gives
         * its column of the same name a default of -1.
         */
        String DOWNLOAD_SUCC_VERSION_DEF = DOWNLOAD_SUCC_VERSION + " integer not null default 0";
        String IS_ENCRYPTED_DEF
                = IS_ENCRYPTED + " boolean not null default 0";
        String PARENT_DEF = PARENT + " varchar(512)";
        String SEARCH_ENGINE_ENABLE_DEF = SEARCH_ENGINE_ENABLE + " boolean default 0";
        /**
         * version, note_number, is_dirty and is_deleted are not null without defaults and must be
         * supplied; the other columns default or allow null. transactionId, transmitId, ownerId,
         * public_shared and name_path come from inherited fragments, and
         * ENTRY_COLUMNS_FROM_NOTEBOOK relies on all of them existing in this table.
         */
        String CREATE_NOTEBOOK_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTEBOOK + " varchar(128) primary key, "
                + VERSION + " integer not null, "
                + CREATE_TIME + " varchar(32), "
                + MODIFY_TIME + " varchar(32), "
                + TITLE + " varchar(512), "
                + NOTE_NUMBER + " integer not null, "
                + IS_DIRTY + " boolean not null, "
                + IS_DELETED + " boolean not null, "
                + LAST_SYNC_TIME + " varchar(32), "
                + PARENT_DEF + ", "

                + COLUMN_DEF_TYPE + ","
                + COLUMN_DEF_PROPS + ","
                + IS_OFFLINE_DEF + ","
                + IS_NOTES_ALL_DOWNLOADED_DEF + ","
                + DOWNLOAD_SUCC_VERSION_DEF + ","
                + IS_ENCRYPTED_DEF + ", "
                + TRANSACTION_ID_DEF + ","
                + TRANSACTION_TIME_DEF + ","
                + TRANSMIT_ID_DEF + ", "
                + SUB_DIR_NUMBER_DEF + ", "
                + SERVER_PARENT_DEF + ", "
                + PUBLIC_SHARED_DEF + ", "
                + NAME_PATH_DEF + ", "
                + SEARCH_ENGINE_ENABLE_DEF + ","
                + OWNERID_DEF
                + ");";

        /**
         * The column list (title,notebook_group) is literal and corresponds to TITLE and PARENT;
         * like the note_meta index it has no existence guard, so a second execution raises an
         * error.
         */
        String CREATE_TITLE_DIR_INDEX_SQL = "CREATE INDEX notebook_title_dir_index ON note_books (title,notebook_group);";
        String DROP_NOTE_BOOKS_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * A separate table, root_note_books, whose create statement has fewer columns than note_books:
     * no transaction, transmit, owner, encryption or public-share columns appear in it, although
     * the names are inherited.
     */
    interface ROOT_NOTEBOOK_TABLE extends BASE_NOTE_META_TABLE {
        String TABLE_NAME = "root_note_books";
        String NOTEBOOK = _ID;
        String TYPE = "type";
        String NOTE_NUMBER = "note_number";
        String PROPS = "props";
        String IS_OFFLINE = "offline";
        String IS_NOTES_ALL_DOWNLOADED = "isNotesAllDownloaded";
        String DOWNLOAD_SUCC_VERSION = "download_version";

        String NOTEBOOK_GROUP = "notebook_group";


        String COLUMN_DEF_TYPE
                = TYPE + " integer not null default 0";
        String COLUMN_DEF_PROPS = PROPS + " text not null default ''";

        String IS_OFFLINE_DEF = IS_OFFLINE + " boolean not null default 0";
        String IS_NOTES_ALL_DOWNLOADED_DEF = IS_NOTES_ALL_DOWNLOADED + " boolean not null default 0";
        String NOTEBOOK_GROUP_DEF = NOTEBOOK_GROUP + " varchar(512)";
        /**
         * download_version is not null and takes -1 when an insert omits it.
         */
        String DOWNLOAD_SUCC_VERSION_DEF = DOWNLOAD_SUCC_VERSION + " integer not null default -1";

        String LOCAL_ROOT_ID = "";

        /**
         * version, note_number, is_dirty and is_deleted must be supplied on insert; type, props,
         * offline and isNotesAllDownloaded fall back to their fragment defaults.
         */
        String CREATE_ROOT_NOTEBOOK_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTEBOOK + " varchar(128) primary key, "
                + VERSION + " integer not null, "
                + CREATE_TIME + " varchar(32), "
                + MODIFY_TIME + " varchar(32), "
                + TITLE + " varchar(512), "
                + NOTE_NUMBER + " integer not null, "
                + NOTEBOOK_GROUP_DEF + ", "
                + IS_DIRTY + " boolean not null, "
                + IS_DELETED + " boolean not null, "
                + LAST_SYNC_TIME + " varchar(32), "

                + COLUMN_DEF_TYPE + ","
                + COLUMN_DEF_PROPS + ","
                + IS_OFFLINE_DEF + ","
                + IS_NOTES_ALL_DOWNLOADED_DEF + ","
                + DOWNLOAD_SUCC_VERSION_DEF + " "
                + ");";

        String DROP_ROOT_NOTE_BOOKS_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * Resource metadata; RESOURCE_ID is _id, and NOTEID ties each resource row to a note.
     */
    interface RESOURCE_META_TABLE extends BaseColumns {
        String TABLE_NAME = "resource_meta";
        String RESOURCE_ID = _ID;   // primary key
        String FILE_NAME = "filename";
        String FILE_LENGTH = "length";
        String VERSION = "version";
        String NOTEID = "noteid";
        String IS_DIRTY = "is_dirty";
        String TYPE = "type";
        String PROPS = "props";
        String IS_RECEIVED = "is_received";
        String DOWNLOADED = "downloaded";
        String MODIFY_TIME = "modify_time";
        String TRANSMIT_ID = "transmit_id";
        String LOCAL_TYPE = "lType";
        String IS_GROUP = "is_group";
        String USAGE = "usage";

        String RESOURCE_ID_INDEX_NAME = "resource_index";
        String RESOURCE_NOTE_ID_INDEX_NAME = "resource_noteid_index";

        String COLUMN_DEF_TYPE
                = TYPE + " integer not null default 0";
        String COLUMN_DEF_PROPS = PROPS + " text not null default ''";
        String IS_RECEIVED_DEF
                = IS_RECEIVED + " boolean not null default 0";
        String DOWNLOADED_DEF
                = DOWNLOADED + " boolean not null default 0";
        String MODIFY_TIME_DEF = MODIFY_TIME + " long";
        String TRANSMIT_ID_DEF
                = TRANSMIT_ID + " varchar(128) not null default ''";
        String LOCAL_TYPE_DEF = LOCAL_TYPE + " integer not null default -1";
        String IS_GROUP_DEF = IS_GROUP + " boolean not null default 0";
        String USAGE_DEF = USAGE + " integer not null default 0";

        /**
         * This statement and CREATE_RESOURCE_META_TABLE_SQL share the first nine columns and the
         * primary key; the latter adds is_group, downloaded, modify_time, transmit_id, lType and
         * usage. Both are guarded by if not exists, so running either over an existing
         * resource_meta leaves the table as it is and adds no columns.
         */
        String CREATE_RESOURCE_META_TABLE_SQL_VERSION6 = CREATE_TABLE + TABLE_NAME + " ( "
                + RESOURCE_ID + " varchar(128) not null, "
                + FILE_NAME + " varchar(256) not null, "
                + FILE_LENGTH + " integer not null, "
                + VERSION + " integer not null, "
                + IS_DIRTY + " boolean not null, "
                + NOTEID + " varchar(128) not null, "
                + COLUMN_DEF_TYPE + ","
                + COLUMN_DEF_PROPS + ","
                + IS_RECEIVED_DEF + ", "
                + " primary key("
                + RESOURCE_ID + ","
                + NOTEID
                + ")"
                + ");";

        /**
         * The key is the pair (_id, noteid), so one resource id may appear once per note: rows
         * (r1, n1) and (r1, n2) coexist, while a second (r1, n1) conflicts. lType defaults to -1;
         * is_group, downloaded and usage default to 0.
         */
        String CREATE_RESOURCE_META_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + RESOURCE_ID + " varchar(128) not null, "
                + FILE_NAME + " varchar(256) not null, "
                + FILE_LENGTH + " integer not null, "
                + VERSION + " integer not null, "
                + IS_DIRTY + " boolean not null, "
                + NOTEID + " varchar(128) not null, "
                + COLUMN_DEF_TYPE + ","
                + COLUMN_DEF_PROPS + ","
                + IS_RECEIVED_DEF + ", "
                + IS_GROUP_DEF + ", "
                + DOWNLOADED_DEF + ", "
                + MODIFY_TIME_DEF + ", "
                + TRANSMIT_ID_DEF + ", "
                + LOCAL_TYPE_DEF + ", "
                + USAGE_DEF + ", "
                + " primary key("
                + RESOURCE_ID + ","
                + NOTEID
                + ")"
                + ");";

        /**
         * Index on noteid, the second key column; the primary key's own index cannot serve lookups
         * by noteid alone, because it is ordered by _id first. Neither index statement has an
         * existence guard.
         */
        String CREATE_RESOURCE_NOTE_ID_INDEX_SQL =
                "create index " + RESOURCE_NOTE_ID_INDEX_NAME
                        + " on " + TABLE_NAME
                        + " ( " + NOTEID + ")";

        String CREATE_RESOURCE_INDEX_SQL =
                "create index " + RESOURCE_ID_INDEX_NAME
                        + " on " + TABLE_NAME
                        + " ( " + RESOURCE_ID + " ) ";

        String DROP_RESOURCE_META_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * One content version per note, keyed by note_id; content_version is not null without default
     * and must be given on insert.
     */
    interface NOTE_CONTENT_VERSION_TABLE extends BaseColumns {
        String TABLE_NAME = "content_version";
        String NOTEID = "note_id";
        String CONTENT_VERSION = "content_version";

        String CREATE_NOTES_CONTENT_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTEID + " varchar(128) primary key, "
                + CONTENT_VERSION + " integer not null"
                + ");";

        String DROP_NOTES_CONTENT_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface SEARCH_HISTORY_TABLE extends BaseColumns {
        String TABLE_NAME = "search_history";
        String QUERY = "query";
        String TIMESTAMP = "timestamp";

        /**
         * _id declared integer primary key autoincrement is the rowid alias: SQLite assigns it
         * when omitted and, with autoincrement, never reuses the id of a deleted row. query is
         * unique, so storing the same search text twice violates the constraint unless the insert
         * chooses a conflict action such as replace.
         */
        String CREATE_SEARCH_HISTORY_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + _ID + " integer primary key autoincrement, "
                + QUERY + " text not null unique, "
                + TIMESTAMP + " integer not null"
                + ");";

        String DROP_SEARCH_HISTORY_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * Same columns and constraints as SEARCH_HISTORY_TABLE but stored in group_search_history;
     * both interfaces name their statement CREATE_SEARCH_HISTORY_TABLE_SQL, so the interface
     * qualifier is what picks the table.
     */
    interface GROUP_SEARCH_HISTORY_TABLE extends BaseColumns {
        String TABLE_NAME = "group_search_history";
        String QUERY = "query";
        String TIMESTAMP = "timestamp";

        String CREATE_SEARCH_HISTORY_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + _ID + " integer primary key autoincrement, "
                + QUERY + " text not null unique, "
                + TIMESTAMP + " integer not null"
                + ");";

        String DROP_SEARCH_HISTORY_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface AUTH_TABLE extends BaseColumns {
        String TABLE_NAME = "auth";
        String TYPE = "type";
        String ACCESS_TOKEN = "access_token";
        String OPEN_ID = "open_id";
        String USER_NAME = "user_name";
        String USER_ID = "user_id";
        String EXPIRES_IN = "expires_in";

        /**
         * type is the primary key, so the table holds at most one row per type; access_token and
         * open_id are not null and must be supplied, while user_name, user_id and expires_in may
         * be null.
         */
        String CREATE_AUTH_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + TYPE + " text not null primary key, "
                + ACCESS_TOKEN + " text not null, "
                + OPEN_ID + " text not null, "
                + USER_NAME + " text, "
                + USER_ID + " text, "
                + EXPIRES_IN + " text"
                + ");";

        String DROP_AUTH_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface SIGN_IN_TABLE extends BaseColumns {
        String TABLE_NAME = "sign_in";
        String PRIMARY_KEY = "primary_key";
        String PRIMARY_KEY_VALUE = "primary_key_value";
        String SPACE = "space";
        String TIME = "time";
        String TOTAL = "total";

        /**
         * Keyed by the text column primary_key; space, time and total are all not null without
         * defaults, so each insert must provide them.
         */
        String CREATE_SIGN_IN_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + PRIMARY_KEY + " text not null primary key, "
                + SPACE + " integer not null, "
                + TIME + " long not null, "
                + TOTAL + " long not null"
                + ");";

        String DROP_SIGN_IN_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface NOTE_BACKGROUND extends BaseColumns {
        String ID = _ID;
        String TMB_URL = "tmb_url";
        String PERMISSION_STATE = "permission_state";
        String IS_DELETED = "is_deleted";
        String MODIFY_TIME = "modify_time";
        String IS_DOWNLOAD = "is_download";
        String PROPS = "props";

        String TABLE_NAME = "ydoc_background";
        /**
         * Stored in ydoc_background and keyed by _id; is_deleted and is_download are int flags
         * that take 0 when omitted, while tmb_url, permission_state, modify_time and props may be
         * null.
         */
        String CREATE_NOTE_BACKGROUND_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + _ID + " varchar(128) primary key, "
                + TMB_URL + " varchar(128), "
                + PERMISSION_STATE + " int, "
                + IS_DELETED + " int default 0, "
                + MODIFY_TIME + " long, "
                + IS_DOWNLOAD + " int default 0, "
                + PROPS + " text"
                + ");";

        String DROP_NOTE_BACKGROUND_TABLE_SQL = DROP_TABLE + TABLE_NAME;

    }

    interface GROUP_TASK_NOTIFICATION extends BaseColumns {
        String TABLE_NAME = "group_task_notification";
        String NOTIFICATION_ID = _ID;   // primary key
        String GROUP_ID = "group_id";
        String GROUP_NAME = "group_name";
        String GROUP_PHOTO = "group_photo";
        String MESSAGE = "message";
        String APPLIER = "applier";
        String CONFIRMER = "confirmer";
        String TYPE = "type";
        String TIME = "time";
        String AT_SRC_ID = "at_src_id";
        String TASK_ID = "task_id";
        String TASK_NAME = "task_name";
        String TASK_TYPE = "task_type";
        String IS_FULL = "full";

        /**
         * NOTIFICATION_ID is _id and the key; full is not null and defaults to 1, and every other
         * column may be null.
         */
        String CREATE_GROUP_TASK_NOTIFICATION_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTIFICATION_ID + " varchar(128) primary key, "
                + GROUP_ID + " long, "
                + GROUP_NAME + " varchar(512), "
                + GROUP_PHOTO + " varchar(512), "
                + MESSAGE + " text, "
                + APPLIER + " varchar(128), "
                + CONFIRMER + " varchar(128), "
                + TYPE + " int, "
                + TIME + " long, "
                + AT_SRC_ID + " long, "
                + TASK_ID + " long, "
                + TASK_NAME + " varchar(512), "
                + TASK_TYPE + " int, "
                + IS_FULL + " boolean not null default 1"
                + ");";
        String DROP_GROUP_TASK_NOTIFICATION_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_NOTIFICATION extends BaseColumns {
        String TABLE_NAME = "group_notification";
        String NOTIFICATIONID = _ID;
        String GROUPID = "group_id";
        String GROUPNAME = "groupName";
        String MSG = "msg";
        String APPLIER = "applier";
        String CONFIRMER = "confirmer";
        String TYPE = "type";
        String MSG_TIME = "msg_time";
        String IS_FULL = "full";
        String GROUPPHOTO = "groupPhoto";
        String ORGID = "org_id";
        String ORGNAME = "orgName";

        /**
         * These three fragments are the last columns of the create statement; org_id is declared
         * long with no default, so it stays null unless an insert sets it.
         */
        String GROUPPHOTO_DEF = GROUPPHOTO + " varchar(512)";
        String ORGID_DEF = ORGID + " long";
        String ORGNAME_DEF = ORGNAME + " varchar(512)";

        String CREATE_GROUP_NOTIFICATION_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTIFICATIONID + " varchar(128) primary key, "
                + GROUPID + " long, "
                + GROUPNAME + " varchar(512), "
                + APPLIER + " varchar(128), "
                + CONFIRMER + " varchar(128), "
                + MSG_TIME + " long, "
                + TYPE + " int, "
                + IS_FULL + " boolean not null default 1, "
                + MSG + " text, "
                + GROUPPHOTO_DEF + ", "
                + ORGID_DEF + ", "
                + ORGNAME_DEF
                + ");";
        String DROP_GROUP_NOTIFICATION_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_PERSONAL_NOTIFICATION extends BaseColumns {
        String TABLE_NAME = "group_personal_notification";
        String NOTIFICATIONID = _ID;
        String GROUPID = "group_id";
        String GROUPNAME = "groupName";
        String APPLIER = "applier";
        String CONFIRMER = "confirmer";
        String MSG_TIME = "msg_time";
        String TYPE = "type";
        String IS_FULL = "full";
        String MSG = "msg";
        String FILE_ID = "file_id";
        String FILE_NAME = "file_name";
        String REPLIED_ID = "replied_id";
        String REPLIED_MESSAGE = "replied_message";
        /**
         * This constant maps to the column group_message_id, while GROUP_TASK_NOTIFICATION's
         * AT_SRC_ID maps to at_src_id, so the same constant name reads different column names in
         * the two tables.
         */
        String AT_SRC_ID = "group_message_id";

        /**
         * Both limits match the varchar(256) declared for file_name and replied_message; SQLite
         * does not enforce a varchar length, so a longer string is stored whole unless code holds
         * it to these constants.
         */
        int FILE_NAME_MAX_LENGTH = 256;
        int REPLIED_MESSAGE_MAX_LENGTH = 256;
        /**
         * file_name and replied_message are not null with no default, so an insert must supply
         * both; full defaults to 1 and the remaining columns may be null.
         */
        String CREATE_GROUP_PERSONAL_NOTIFICATION_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTIFICATIONID + " varchar(128) primary key, "
                + GROUPID + " long, "
                + GROUPNAME + " varchar(512), "
                + APPLIER + " varchar(128), "
                + CONFIRMER + " varchar(128), "
                + MSG_TIME + " long, "
                + TYPE + " int, "
                + IS_FULL + " boolean not null default 1, "
                + MSG + " text, "
                + FILE_ID + " long, "
                + FILE_NAME + " varchar(256) not null, "
                + REPLIED_ID + " long, "
                + REPLIED_MESSAGE + " varchar(256) not null,"
                + AT_SRC_ID + " long"
                + ");";
        String DROP_GROUP_PERSONAL_NOTIFICATION_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface P2P_CHAT_SESSION extends BaseColumns {
        String TABLE_NAME = "p2p_chat_session";
        String P2P_SESSION_ID = "p2p_session_id";   // primary key
        String OTHER_USERID = "other_user_id";
        String LAST_MSG = "last_msg";
        String LAST_MSG_TIME = "last_msg_time";
        String COUNT = "msg_count";

        /**
         * Rows are keyed by p2p_session_id, declared varchar(256); the table has no _id column
         * even though the interface inherits _ID from BaseColumns.
         */
        String CREATE_P2P_CHAT_SESSION_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + P2P_SESSION_ID + " varchar(256) primary key, "
                + OTHER_USERID + " varchar(128), "
                + LAST_MSG + " text, "
                + LAST_MSG_TIME + " long, "
                + COUNT + " int"
                + ");";
        String DROP_P2P_CHAT_SESSION_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface P2P_CHAT_MSG extends BaseColumns {
        String TABLE_NAME = "p2p_chat_msg";
        String MSGID = _ID;
        String USERID = "user_id";
        String TARGET_USERID = "target_user_id";
        String MSG_TIME = "msg_time";
        String TYPE = "type";
        String MSG = "msg";
        String P2P_SESSION_KEY = "p2p_session_key";
        String IS_FULL = "full";
        String MSG_LOCALID = "localId";
        String SHOW_TIME = "longInterval";
        String IS_DIRTY = "is_dirty";

        /**
         * The key is (user_id, target_user_id, _id), so the same message id may recur for another
         * pair of users but not within one pair; localId is a separate text column outside the
         * key. full defaults to 1, longInterval and is_dirty to 0.
         */
        String CREATE_P2P_CHAT_MSG_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + USERID + " varchar(128), "
                + TARGET_USERID + " varchar(128), "
                + MSGID + " long, "
                + MSG_LOCALID + " varchar(128), "
                + MSG_TIME + " long, "
                + TYPE + " int, "
                + MSG + " text, "
                + P2P_SESSION_KEY + " varchar(256), "
                + IS_FULL + " boolean not null default 1,"
                + SHOW_TIME + " boolean not null default 0,"
                + IS_DIRTY + " boolean not null default 0, "
                + " primary key("
                + USERID + ","
                + TARGET_USERID + ","
                + MSGID
                + ")"
                + ");";
        String DROP_P2P_CHAT_MSG_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_CHAT_MSG extends BaseColumns {
        String TABLE_NAME = "group_chat_msg";
        String MSGID = _ID;
        String USERID = "user_id";
        String GROUPID = "group_id";
        String MSG_TIME = "msg_time";
        String TYPE = "type";
        String MSG = "msg";
        String IS_FULL = "full";
        String SHOW_TIME = "longInterval";
        String IS_DIRTY = "is_dirty";

        /**
         * The key is (_id, group_id), so a message id is unique only within its group; full
         * defaults to 1, longInterval and is_dirty to 0.
         */
        String CREATE_GROUP_CHAT_MSG_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + MSGID + " long, "
                + GROUPID + " long, "
                + USERID + " varchar(128), "
                + MSG_TIME + " long, "
                + TYPE + " int, "
                + MSG + " text, "
                + IS_FULL + " boolean not null default 1,"
                + SHOW_TIME + " boolean not null default 0,"
                + IS_DIRTY + " boolean not null default 0, "
                + " primary key("
                + MSGID + ","
                + GROUPID
                + ")"
                + ");";
        String DROP_GROUP_CHAT_MSG_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_MEMBERS extends BaseColumns {
        String TABLE_NAME = "group_members";
        String GROUPID = "group_id";
        String USERID = "user_id";
        String JOIN_TIME = "join_time";
        String ROLE = "group_role";
        String MSG_NOTIFICATION = "msg_notification";
        String MSG_NOTIFICATION_MODE = "msg_notification_mode";
        String ACCEPTED = "accepted";

        /**
         * One row per (group_id, user_id) pair; accepted is not null and defaults to false, while
         * join_time, group_role and the two notification ints may be null.
         */
        String CREATE_GROUP_MEMBERS_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + GROUPID + " long, "
                + USERID + " varchar(128), "
                + JOIN_TIME + " long, "
                + ROLE + " varchar(32), "
                + MSG_NOTIFICATION + " int, "
                + MSG_NOTIFICATION_MODE + " int, "
                + ACCEPTED + " boolean not null default false, "
                + " primary key("
                + GROUPID + ","
                + USERID
                + ")"
                + ");";
        String DROP_GROUP_MEMBERS_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface DEPT_MEMBERS extends BaseColumns {
        String TABLE_NAME = "dept_members";
        String DEPT_ID = "dept_id";
        String USER_ID = "user_id";
        String DEPT_MEMBER_ID = "member_id";

        /**
         * Keyed by member_id alone, so one user may appear under several departments through
         * separate member ids; user_id and dept_id carry no constraint.
         */
        String CREATE_DEPT_MEMBERS_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + DEPT_MEMBER_ID + " varchar(128) , "
                + USER_ID + " varchar(128) , "
                + DEPT_ID + " varchar(128), "
                + "primary key("
                + DEPT_MEMBER_ID
                + ")"
                + ");";
        String DROP_DEPT_MEMBERS_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_DEPT_EXT extends BaseColumns {
        String TABLE_NAME = "group_dept_ext";
        String USER_ID = "user_id";
        String LUT = "lut";

        /**
         * One row per user_id, holding a single long lut value.
         */
        String CREATE_GROUP_DEPT_EXT_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + USER_ID + " varchar(128) primary key , "
                + LUT + " long"
                + ");";
        String DROP_GROUP_DEPT_EXT_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_DEPT extends BaseColumns {
        String TABLE_NAME = "group_dept";
        String DEPT_ID = "dept_id";
        String ORG_ID = "org_id";
        String DEPT_NAME = "dept_name";
        String PARENT_ID = "parent_id";

        /**
         * Keyed by dept_id; parent_id is a plain text column with no foreign key, so the table
         * itself does not check it against any dept_id.
         */
        String CREATE_GROUP_DEPT_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + DEPT_ID + " varchar(128) , "
                + ORG_ID + " varchar(128),"
                + PARENT_ID + " varchar(128),"
                + DEPT_NAME + " varchar(512), "
                + "primary key("
                + DEPT_ID
                + ")"
                + ");";
        String DROP_GROUP_DEPT_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_ROLE_ACCESS extends BaseColumns {
        String TABLE_NAME = "group_role_access";
        String ROLE = "role";
        String ACCESS_TARGET = "access_target";
        String ACCESS_OPERATIONS = "access_operations";

        /**
         * The key is (role, access_target), so each role holds one access_operations string per
         * target.
         */
        String CREATE_GROUP_ROLE_ACCESS_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + ROLE + " varchar(32), "
                + ACCESS_TARGET + " varchar(32), "
                + ACCESS_OPERATIONS + " varchar(128), "
                + " primary key("
                + ROLE + ", "
                + ACCESS_TARGET
                + ")"
                + ");";
        String DROP_GROUP_ROLE_ACCESS_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_USER_REAL_INFO extends BaseColumns {
        String TABLE_NAME = "group_user_real_info";
        String USERID = _ID;
        String NAME = "name";
        String PHONE = "phone";
        String EMAIL = "email";
        String MODIFY_TIME = "motify_time";
        String IS_DELETED = "is_deleted";

        /**
         * Keyed by user id in _id; is_deleted defaults to 0. MODIFY_TIME holds the column name
         * motify_time as written, so queries must use the constant rather than a retyped name.
         */
        String CREATE_GROUP_USER_REAL_INFO_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + USERID + " varchar(128) primary key, "
                + NAME + " varchar(512), "
                + PHONE + " varchar(32), "
                + EMAIL + " varchar(512), "
                + MODIFY_TIME + " long, "
                + IS_DELETED + " boolean default 0"
                + ");";
        String DROP_GROUP_USER_REAL_INFO_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_USER extends BaseColumns {
        String TABLE_NAME = "group_user";
        String USERID = _ID;
        String NAME = "name";
        String SEX = "sex";
        String LOCATION = "location";
        String SIGNATURE = "signature";
        String PHONE = "phone";
        String MAILBOX = "mailbox";
        String PHOTO = "photo";
        String MODIFY_TIME = "modify_time";
        String ALIAS_NAME = "aliasName";
        String REAL_INFO_STATE = "real_info_state";

        /**
         * Keyed by user id in _id; real_info_state defaults to 2 and every other column may be
         * null.
         */
        String CREATE_GROUP_USER_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + USERID + " varchar(128) primary key, "
                + NAME + " varchar(512), "
                + SEX + " int, "
                + LOCATION + " varchar(512), "
                + SIGNATURE + " varchar(512), "
                + PHONE + " varchar(32), "
                + MAILBOX + " varchar(512), "
                + ALIAS_NAME + " varchar(512), "
                + PHOTO + " varchar(512), "
                + REAL_INFO_STATE + " int default 2, "
                + MODIFY_TIME + " long"
                + ");";
        String DROP_GROUP_USER_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_EXT extends BaseColumns {
        String TABLE_NAME = "groups_ext";
        String GROUPID = _ID;
        String LAST_NOTE_UPDATE_TIME = "last_update_time";
        String LAST_NOTE_UPDATE_ID = "last_update_id";

        /**
         * One row per group id, storing the long values last_update_time and last_update_id; the
         * key is declared long, so it is supplied by the caller.
         */
        String CREATE_GROUP_EXT_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + GROUPID + " long primary key, "
                + LAST_NOTE_UPDATE_TIME + " long, "
                + LAST_NOTE_UPDATE_ID + " long"
                + ");";
        String DROP_GROUP_EXT_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP extends BaseColumns {
        String TABLE_NAME = "groups";
        String GROUPID = _ID;
        String GROUP_NUMBER = "group_number";
        String PHOTO = "photo";
        String OWNER = "ownerID";
        String TITLE = "title";
        String VERIFICATION = "verification";
        String UPDATE_TIME = "update_time";
        String MEMBER_COUNT = "memberCount";
        String GROUP_DESC = "group_desc";
        String LATEST_SYNC_DRAFT_TIME = "latestSyncDraftTime";
        String CREATE_TIME = "create_time";
        String UNREAD_MSG = "unreadMsg";
        String IS_DELETED = "is_deleted";
        String IS_DIRTY = "is_dirty";
        String GROUP_TYPE = "group_type";
        String PROPS = "props";
        String ORG_ID = "orgId";
        String IS_ORG_EXPIRED = "isOrgExpired";
        String IS_GROUP_EXPIRED = "isGroupExpired";
        String GROUP_EXPIRE_TIME = "groupExpireTime";


        /**
         * GROUP_EXPIRE_TIME_DEF carries no default; CREATE_GROUP_TABLE_SQL appends " default 0"
         * after it, giving "groupExpireTime long default 0", so the default exists only in the
         * create statement and not in the fragment.
         */
        String IS_GROUP_EXPIRED_DEF = IS_GROUP_EXPIRED + " boolean not null default 0";
        String GROUP_EXPIRE_TIME_DEF = GROUP_EXPIRE_TIME + " long";


        /**
         * verification is integer not null without default and must be supplied; group_type
         * defaults to the text 'normal', orgId to -1, and is_dirty, is_deleted, isOrgExpired and
         * isGroupExpired to 0.
         */
        String CREATE_GROUP_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + GROUPID + " long primary key, "
                + GROUP_NUMBER + " varchar(512), "
                + TITLE + " varchar(512), "
                + OWNER + " varchar(64), "
                + GROUP_DESC + " varchar(512), "
                + PHOTO + " varchar(512), "
                + VERIFICATION + " integer not null, "
                + MEMBER_COUNT + " long, "
                + CREATE_TIME + " long, "
                + UPDATE_TIME + " long, "
                + UNREAD_MSG + " long, "
                + LATEST_SYNC_DRAFT_TIME + " long, "
                + IS_DIRTY + " boolean not null default 0, "
                + IS_DELETED + " boolean not null default 0, "
                + GROUP_TYPE + " varchar(32) default 'normal', "
                + PROPS + " text not null default '', "
                + ORG_ID + " long default -1, "
                + IS_ORG_EXPIRED + " boolean not null default 0, "
                + IS_GROUP_EXPIRED_DEF + ", "
                + GROUP_EXPIRE_TIME_DEF + " default 0"
                + ");";
        String DROP_GROUP_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_NOTE_BOOKS_TABLE extends BaseColumns {
        String TABLE_NAME = "group_note_books";
        String NOTEBOOKID = _ID;
        /**
         * Inside this interface the simple name GROUP resolves to this String field, not to the
         * DataSchema.GROUP interface, because Java prefers a variable over a type of the same
         * name; the create statement therefore inserts the column name _group.
         */
        String GROUP = "_group";
        String TITLE = "title";
        String NOTE_NUMBER = "note_number";
        String AUTHOR = "author";
        String NOTEBOOK_GROUP = "notebook_group";
        String CREATE_TIME = "create_time";
        String MODIFY_TIME = "modify_time";
        String IS_DIRTY = "is_dirty";
        String IS_DELETED = "is_deleted";

        /**
         * note_number is not null without default and must be given; is_dirty and is_deleted
         * default to 0.
         */
        String CREATE_GROUP_NOTEBOOK_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + NOTEBOOKID + " varchar(128) primary key, "
                + TITLE + " varchar(512), "
                + GROUP + " long, "
                + AUTHOR + " varchar(64), "
                + CREATE_TIME + " long, "
                + MODIFY_TIME + " long, "
                + NOTE_NUMBER + " integer not null, "
                + NOTEBOOK_GROUP + " varchar(512), "
                + IS_DIRTY + " boolean not null default 0, "
                + IS_DELETED + " boolean not null default 0"
                + ");";
        String DROP_GROUP_NOTEBOOK_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_FILE_META_TABLE extends BaseColumns {
        String TABLE_NAME = "group_file_meta";
        String FILE_ID = _ID;
        String GROUP_ID = "group_id";
        String PARENT_ID = "parent_id";
        String CREATOR = "creator";
        String MODIFIER = "modifier";
        String FILE_NAME = "filename";
        String FILE_NAME_PINYIN = "filename_pinyin";
        String FILE_LENGTH = "length";
        String VERSION = "version";
        String IS_DIRTY = "is_dirty";
        String IS_DEL = "is_deleted";
        String CHILD_NUM = "childNum";
        String DIRECTORY = "directory";
        String DOWNLOADED = "downloaded";
        String CREATE_TIME = "create_time";
        String LAST_UPDATE_TIME = "lastUpdateTime";
        String HISTORY_VERSION = "historyVersion";
        String NAME_DOMAIN = "domain";
        String NAME_DRAFT = "draft";
        String NAME_TITLE = "title";
        String NAME_DRAFT_ID = "draftId";
        String NAME_COMMENT_NUM = "commentNum";
        String TRANSMIT_ID = "transmit_id";
        String NAME_EDITOR_TYPE = "editorType";
        String NAME_AUTH_CODE = "authCode";
        String DIRTY_NOTE_INDEX_NUM = "dirty_note_index_num";
        String NAME_ACCESS_CODE = "accessCode";

        /**
         * When an insert omits them, authCode takes 255, dirty_note_index_num and accessCode take
         * 0, and editorType stays null.
         */
        String NAME_EDITOR_TYPE_DEF = NAME_EDITOR_TYPE + " int";
        String NAME_AUTH_CODE_DEF = NAME_AUTH_CODE + " int default 255";
        String DIRTY_NOTE_INDEX_NUM_DEF = DIRTY_NOTE_INDEX_NUM + " int default 0";
        String NAME_ACCESS_CODE_DEF = NAME_ACCESS_CODE + " int default 0";

        String FILE_NAME_PINYIN_DEF = FILE_NAME_PINYIN + " varchar(256) not null";
        /**
         * The key is (_id, version), so each version of a file is its own row: file 7 at versions
         * 1 and 2 gives two rows. creator, modifier, filename, filename_pinyin, length, directory,
         * downloaded and historyVersion are not null without defaults and must be supplied;
         * parent_id defaults to 0, domain to 1, draft to false and title to empty text.
         */
        String CREATE_GROUP_FILE_META_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + FILE_ID + " long, "
                + GROUP_ID + " long, "
                + PARENT_ID + " long default 0, "
                + CREATOR + " varchar(128) not null, "
                + MODIFIER + " varchar(128) not null, "
                + FILE_NAME + " varchar(256) not null, "
                + FILE_NAME_PINYIN_DEF + ", "
                + FILE_LENGTH + " integer not null, "
                + VERSION + " integer not null, "
                + IS_DIRTY + " boolean not null default 0, "
                + IS_DEL + " boolean not null default 0, "
                + CHILD_NUM + " long, "
                + DIRECTORY + " boolean not null, "
                + DOWNLOADED + " boolean not null, "
                + CREATE_TIME + " long, "
                + LAST_UPDATE_TIME + " long, "
                + HISTORY_VERSION + " boolean not null, "
                + NAME_DOMAIN + " int default 1, "
                + NAME_DRAFT + " boolean not null default false, "
                + NAME_TITLE + " varchar(256) default '', "
                + NAME_DRAFT_ID + " long, "
                + NAME_COMMENT_NUM + " int, "
                + TRANSMIT_ID + " varchar(128) not null default '', "
                + NAME_EDITOR_TYPE_DEF + ", "
                + NAME_AUTH_CODE_DEF + ", "
                + DIRTY_NOTE_INDEX_NUM_DEF + ", "
                + NAME_ACCESS_CODE_DEF + ", "
                + " primary key("
                + FILE_ID + ","
                + VERSION
                + ")"
                + ");";
        String DROP_GROUP_FILE_META_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_FILE_COMMENT_TABLE extends BaseColumns {
        String TABLE_NAME = "group_file_comment";
        String COMMENT_ID = _ID;
        String FILE_ID = "file_id";
        String GROUP_ID = "group_id";
        String COMMENTER = "commenter";
        String CONTENT = "content";
        String CREATE_TIME = "create_time";
        String PARENT_ID = "parent_id";
        String IS_DEL = "is_deleted";

        /**
         * Keyed by comment _id; commenter and content are required, parent_id and is_deleted
         * default to 0, and file_id, group_id and create_time may be null.
         */
        String CREATE_GROUP_FILE_COMMENT_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + COMMENT_ID + " long primary key, "
                + FILE_ID + " long, "
                + GROUP_ID + " long, "
                + COMMENTER + " varchar(128) not null, "
                + CONTENT + " varchar(256) not null, "
                + CREATE_TIME + " long, "
                + PARENT_ID + " long default 0, "
                + IS_DEL + " boolean not null default 0"
                + ");";
        String DROP_GROUP_FILE_COMMENT_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface GROUP_PUSH_CANCEL_ENTITY_TABLE extends BaseColumns {
        String TABLE_NAME = "group_push_cancel_entity";
        String GROUP_ID = "group_id";
        String TYPE = "type";
        String LRT = "lastReadTime";
        String DIRTY = "dirty";

        /**
         * group_id is the key, so each group holds one row with its type, lastReadTime and a dirty
         * flag that defaults to 0.
         */
        String CREATE_GROUP_PUSH_CANCEL_ENTITY_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + GROUP_ID + " long primary key, "
                + TYPE + " int, "
                + LRT + " long, "
                + DIRTY + " boolean not null default 0"
                + ");";
        String DROP_GROUP_PUSH_CANCEL_ENTITY_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface NOS_UPLOAD_INFO_TABLE extends BaseColumns {
        String TABLE_NAME = "nos_upload_info";
        String TARGET_ID = _ID;
        String VERSION = "version";
        String UPLOAD_CONTEXT = "upload_context";
        String CURRENT_PROGRESS = "current_progress";
        String TOKEN = "token";
        String OBJECT_NAME = "object_name";
        String BUCKET_NAME = "bucket_name";
        String TYPE = "type";
        String CREATE_TIME = "create_time";
        String UPDATE_TIME = "update_time";

        /**
         * Keyed by (_id, version), one row per target and version; upload_context, token,
         * object_name and bucket_name are not null without defaults, current_progress defaults to
         * 0 and type to 1.
         */
        String CREATE_NOS_UPLOAD_INFO_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + TARGET_ID + " text not null, "
                + VERSION + " integer not null, "
                + UPLOAD_CONTEXT + " text not null, "
                + CURRENT_PROGRESS + " long default 0, "
                + TOKEN + " text not null, "
                + OBJECT_NAME + " text not null, "
                + BUCKET_NAME + " text not null, "
                + TYPE + " int default 1, "
                + CREATE_TIME + " long, "
                + UPDATE_TIME + " long, "
                + " primary key("
                + TARGET_ID + ","
                + VERSION
                + ")"
                + ");";
        String DROP_NOS_UPLOAD_INFO_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface MY_COLLECTION_DIR_STICK_INFO extends BaseColumns {
        String TABLE_NAME = "my_collection_dir_stick_info";
        String ENTRY_ID = _ID;
        String STICK_TIME = "stick_time";

        /**
         * One stick_time per entry id; inserting the same id again conflicts with the key.
         */
        String CREATE_MY_COLLECTION_DIR_STICK_INFO_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + ENTRY_ID + " varchar(128) primary key, "
                + STICK_TIME + " long "
                + ");";
        String DROP_MY_COLLECTION_DIR_STICK_INFO_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface ORGANIZATION extends BaseColumns {
        String TABLE_NAME = "organization";
        String ORG_ID = _ID;
        String ORG_NAME = "org_name";
        String ORG_DESCRIPTION = "org_description";
        String ORG_CREATE_TIME = "org_create_time";
        String ORG_EXPIRE_TIME = "org_expire_time";
        String ORG_MEMBER_COUNT = "org_member_count";
        String ORG_GROUP_COUNT = "org_group_count";
        String ORG_SPACE_USED = "org_space_used";
        String ORG_PHOTO = "org_photo";
        String ORG_OWNER_ID = "org_owner_id";
        String EXPIRED = "expired";
        String ORG_PROPS = "org_props";
        String IS_DELETED = "is_deleted";
        String IS_EE_ORG = "is_ee_org";
        String IS_FREE_ORG = "is_free_org";
        String PAID_TYPE = "paid_type";


        /**
         * Values an insert gets when it omits these columns: is_free_org 1, paid_type -1,
         * is_ee_org 0.
         */
        String NAME_IS_FREE_ORG_DEF = IS_FREE_ORG + " boolean not null default 1";
        String NAME_PAID_TYPE_DEF = PAID_TYPE + " int default -1";
        String NAME_IS_EE_ORG_DEF = IS_EE_ORG + " boolean not null default 0";

        /**
         * org_member_count, org_group_count, is_deleted and org_props are not null without
         * defaults, so an insert must supply them; expired is not null but has its own default in
         * the statement.
         */
        String CREATE_ORGANIZATION_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + ORG_ID + " long primary key, "
                + ORG_NAME + " varchar(128), "
                + ORG_DESCRIPTION + " varchar(1000), "
                + ORG_CREATE_TIME + " long, "
                + ORG_EXPIRE_TIME + " long, "
                + ORG_MEMBER_COUNT + " integer not null, "
                + ORG_GROUP_COUNT + " integer not null, "
                + ORG_SPACE_USED + " long, "
                + ORG_PHOTO + " varchar(512), "
                + ORG_OWNER_ID + " varchar(128), "
                + EXPIRED + " boolean not null default -1, "
                + IS_DELETED + " boolean not null, "
                + ORG_PROPS + " text not null, "
                + NAME_IS_EE_ORG_DEF + ", "
                + NAME_IS_FREE_ORG_DEF + ", "
                + NAME_PAID_TYPE_DEF
                + ");";
        String DROP_ORGANIZATION_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface ORG_MEMBERS extends BaseColumns {
        String TABLE_NAME = "org_members";
        String ORGID = "org_id";
        String USERID = "user_id";
        String JOIN_TIME = "join_time";
        String ROLE = "org_role";
        String EXT_PROPS = "ext_props";

        /**
         * One row per (org_id, user_id) pair; ext_props is not null with no default and must be
         * provided.
         */
        String CREATE_ORG_MEMBERS_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + ORGID + " long, "
                + USERID + " varchar(128), "
                + JOIN_TIME + " long, "
                + ROLE + " varchar(32), "
                + EXT_PROPS + " text not null, "
                + " primary key("
                + ORGID + ","
                + USERID
                + ")"
                + ");";
        String DROP_ORG_MEMBERS_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    interface DATA_NEED_RECOVER extends BaseColumns {
        String TABLE_NAME = "data_need_recover";
        String ID = _ID;
        String RETRY_TIME = "retry_time";

        /**
         * One row per id, keyed by _id; retry_time is an int that stays null unless an insert
         * gives it.
         */
        String CREATE_DATA_NEED_RECOVER_TABLE_SQL = CREATE_TABLE + TABLE_NAME + " ( "
                + ID + " varchar(128) primary key, "
                + RETRY_TIME + " int"
                + ");";
        String DROP_DATA_NEED_RECOVER_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * Gives notebooks and notes one shared entry shape, so a single query can list both kinds
     * together.
     */
    interface YDOC_ENTRY_META_VIEW extends BaseColumns {
        /**
         * COLUMNS names the 26 result columns in the same order as the two SELECT lists below. Its
         * entries use the qualified form YDOC_ENTRY_META_VIEW.X, which Java accepts for constants
         * declared further down the interface where a bare simple name would be an illegal forward
         * reference. SUMMARY and ENTRY_ID are not listed.
         */
        String[] COLUMNS = {
                YDOC_ENTRY_META_VIEW._ID,
                YDOC_ENTRY_META_VIEW.OWNERID,
                YDOC_ENTRY_META_VIEW.VERSION,
                YDOC_ENTRY_META_VIEW.NAME,
                YDOC_ENTRY_META_VIEW.PARENT_ID,
                YDOC_ENTRY_META_VIEW.SERVER_PARENT_ID,
                YDOC_ENTRY_META_VIEW.CREATE_TIME,
                YDOC_ENTRY_META_VIEW.MODIFY_TIME,
                YDOC_ENTRY_META_VIEW.FILE_SIZE,
                YDOC_ENTRY_META_VIEW.IS_FAVORITED,
                YDOC_ENTRY_META_VIEW.IS_DELETED,
                YDOC_ENTRY_META_VIEW.IS_ENCRYPTED,
                YDOC_ENTRY_META_VIEW.ENTRY_TYPE,
                YDOC_ENTRY_META_VIEW.DOMAIN,
                YDOC_ENTRY_META_VIEW.IS_DIRECTORY,
                YDOC_ENTRY_META_VIEW.IS_DIRTY,
                YDOC_ENTRY_META_VIEW.META_DIRTY,
                YDOC_ENTRY_META_VIEW.IS_PUBLIC_SHARED,
                YDOC_ENTRY_META_VIEW.TRANSMIT_ID,
                YDOC_ENTRY_META_VIEW.TRANSACTION_ID,
                YDOC_ENTRY_META_VIEW.TRANSACTION_TIME,
                YDOC_ENTRY_META_VIEW.PROPERTIES,
                YDOC_ENTRY_META_VIEW.SEARCH_ENGINE_ENABLE,
                YDOC_ENTRY_META_VIEW.NOTE_BACKGROUND_ID,
                YDOC_ENTRY_META_VIEW.NOTE_EDITOR_TYPE,
                YDOC_ENTRY_META_VIEW.CHECKSUM,
        };

        /**
         * Result column names of the entry view; some differ from the table columns they come
         * from, e.g. transmit_id here against transmitId in both tables, and metaDirty against
         * meta_dirty in note_meta.
         */
        String VERSION = "version";
        String ENTRY_ID = "_id";
        String OWNERID = "ownerId";
        String NAME = "name";
        String PARENT_ID = "parent_id";
        String SERVER_PARENT_ID = "server_parent_id";
        String CREATE_TIME = "create_time";
        String MODIFY_TIME = "modify_time";
        String FILE_SIZE = "file_size";
        String IS_FAVORITED = "is_favorited";
        String IS_DELETED = "is_deleted";
        String IS_ENCRYPTED = "is_encrypted";
        String ENTRY_TYPE = "entry_type";
        String DOMAIN = "domain";
        String IS_DIRECTORY = "is_directory";
        String IS_DIRTY = "is_dirty";
        String META_DIRTY = "metaDirty";
        String IS_PUBLIC_SHARED = "is_public_shared";
        String TRANSMIT_ID = "transmit_id";
        String TRANSACTION_ID = "transaction_id";
        String TRANSACTION_TIME = "transaction_time";
        String PROPERTIES = "properties";
        String SEARCH_ENGINE_ENABLE = "search_engine_enable";
        String NOTE_BACKGROUND_ID = "note_background_id";
        String NOTE_EDITOR_TYPE = "note_editor_type";
        String SUMMARY = "summary";
        /**
         * Padded with spaces so that "title" + AS + "name" reads "title AS name".
         */
        String AS = " AS ";
        String CHECKSUM = "checksum";

        /**
         * Projects a note_books row: _id, ownerId, version, create_time and modify_time keep their
         * names; title becomes name, notebook_group becomes parent_id and server_parent becomes
         * server_parent_id. Fields a notebook lacks get fixed literals: file_size and is_favorited
         * 0, entry_type -1, domain 1, is_directory 1, note_editor_type 1, checksum null, and
         * note_background_id a fixed string. is_dirty feeds both is_dirty and metaDirty.
         */
        String ENTRY_COLUMNS_FROM_NOTEBOOK = YDOC_ENTRY_META_VIEW._ID + AS + YDOC_ENTRY_META_VIEW._ID + ", "
                + NOTE_BOOKS_TABLE.OWNERID + AS + NOTE_META_TABLE.OWNERID + ", "
                + NOTE_BOOKS_TABLE.VERSION + AS + VERSION + ", "
                + NOTE_BOOKS_TABLE.TITLE + AS + YDOC_ENTRY_META_VIEW.NAME + ", "
                + NOTE_BOOKS_TABLE.PARENT + AS + YDOC_ENTRY_META_VIEW.PARENT_ID + ", "
                + NOTE_BOOKS_TABLE.SERVER_PARENT + AS + YDOC_ENTRY_META_VIEW.SERVER_PARENT_ID + ", "
                + NOTE_BOOKS_TABLE.CREATE_TIME + AS + YDOC_ENTRY_META_VIEW.CREATE_TIME + ", "
                + NOTE_BOOKS_TABLE.MODIFY_TIME + AS + YDOC_ENTRY_META_VIEW.MODIFY_TIME + ", "
                + "0" + AS + YDOC_ENTRY_META_VIEW.FILE_SIZE + ", "
                + "0" + AS + YDOC_ENTRY_META_VIEW.IS_FAVORITED + ", "
                + NOTE_BOOKS_TABLE.IS_DELETED + AS + YDOC_ENTRY_META_VIEW.IS_DELETED + ", "
                + NOTE_BOOKS_TABLE.IS_ENCRYPTED + AS + YDOC_ENTRY_META_VIEW.IS_ENCRYPTED + ", "
                + "-1" + AS + YDOC_ENTRY_META_VIEW.ENTRY_TYPE + ", "
                + "1" + AS + YDOC_ENTRY_META_VIEW.DOMAIN + ", "
                + "1" + AS + YDOC_ENTRY_META_VIEW.IS_DIRECTORY + ", "
                + NOTE_BOOKS_TABLE.IS_DIRTY + AS + YDOC_ENTRY_META_VIEW.IS_DIRTY + ", "
                + NOTE_BOOKS_TABLE.IS_DIRTY + AS + META_DIRTY + ", "
                + NOTE_BOOKS_TABLE.PUBLIC_SHARED + AS + YDOC_ENTRY_META_VIEW.IS_PUBLIC_SHARED + ", "
                + NOTE_BOOKS_TABLE.TRANSMIT_ID + AS + YDOC_ENTRY_META_VIEW.TRANSMIT_ID + ", "
                + NOTE_BOOKS_TABLE.TRANSACTION_ID + AS + YDOC_ENTRY_META_VIEW.TRANSACTION_ID + ", "
                + NOTE_BOOKS_TABLE.TRANSACTION_TIME + AS + YDOC_ENTRY_META_VIEW.TRANSACTION_TIME + ", "
                + NOTE_BOOKS_TABLE.PROPS + AS + YDOC_ENTRY_META_VIEW.PROPERTIES + ", "
                + NOTE_BOOKS_TABLE.SEARCH_ENGINE_ENABLE + AS + NOTE_BOOKS_TABLE.SEARCH_ENGINE_ENABLE + ", "
                + "'d-00'" + AS + YDOC_ENTRY_META_VIEW.NOTE_BACKGROUND_ID + ", "
                + "1" + AS + YDOC_ENTRY_META_VIEW.NOTE_EDITOR_TYPE + ", "
                + "null" + AS + YDOC_ENTRY_META_VIEW.CHECKSUM;

        /**
         * Projects a note_meta row into the same 26 positions: length becomes file_size,
         * is_favorite becomes is_favorited, notebook becomes parent_id, server_notebook becomes
         * server_parent_id, meta_dirty becomes metaDirty, background_id becomes note_background_id
         * and editorType becomes note_editor_type. is_directory is fixed at 0 here against 1 for
         * notebooks, which is what separates the two kinds in the combined rows.
         */
        String ENTRY_COLUMNS_FROM_NOTE = YDOC_ENTRY_META_VIEW._ID + AS + YDOC_ENTRY_META_VIEW._ID + ", "
                + NOTE_META_TABLE.OWNERID + AS + NOTE_META_TABLE.OWNERID + ", "
                + NOTE_META_TABLE.VERSION + AS + VERSION + ", "
                + NOTE_META_TABLE.TITLE + AS + YDOC_ENTRY_META_VIEW.NAME + ", "
                + NOTE_META_TABLE.NOTEBOOK + AS + YDOC_ENTRY_META_VIEW.PARENT_ID + ", "
                + NOTE_META_TABLE.SERVER_NOTEBOOK + AS + YDOC_ENTRY_META_VIEW.SERVER_PARENT_ID + ", "
                + NOTE_META_TABLE.CREATE_TIME + AS + YDOC_ENTRY_META_VIEW.CREATE_TIME + ", "
                + NOTE_META_TABLE.MODIFY_TIME + AS + YDOC_ENTRY_META_VIEW.MODIFY_TIME + ", "
                + NOTE_META_TABLE.LENGTH + AS + YDOC_ENTRY_META_VIEW.FILE_SIZE + ", "
                + NOTE_META_TABLE.IS_FAVORITE + AS + YDOC_ENTRY_META_VIEW.IS_FAVORITED + ", "
                + NOTE_META_TABLE.IS_DELETED + AS + YDOC_ENTRY_META_VIEW.IS_DELETED + ", "
                + NOTE_META_TABLE.IS_ENCRYPTED + AS + YDOC_ENTRY_META_VIEW.IS_ENCRYPTED + ", "
                + NOTE_META_TABLE.ENTRY_TYPE + AS + YDOC_ENTRY_META_VIEW.ENTRY_TYPE + ", "
                + NOTE_META_TABLE.DOMAIN + AS + YDOC_ENTRY_META_VIEW.DOMAIN + ", "
                + "0" + AS + YDOC_ENTRY_META_VIEW.IS_DIRECTORY + ", "
                + NOTE_META_TABLE.IS_DIRTY + AS + YDOC_ENTRY_META_VIEW.IS_DIRTY + ", "
                + NOTE_META_TABLE.IS_META_DIRTY + AS + META_DIRTY + ", "
                + NOTE_META_TABLE.PUBLIC_SHARED + AS + YDOC_ENTRY_META_VIEW.IS_PUBLIC_SHARED + ", "
                + NOTE_META_TABLE.TRANSMIT_ID + AS + YDOC_ENTRY_META_VIEW.TRANSMIT_ID + ", "
                + NOTE_META_TABLE.TRANSACTION_ID + AS + YDOC_ENTRY_META_VIEW.TRANSACTION_ID + ", "
                + NOTE_META_TABLE.TRANSACTION_TIME + AS + YDOC_ENTRY_META_VIEW.TRANSACTION_TIME + ", "
                + NOTE_META_TABLE.PROPS + AS + YDOC_ENTRY_META_VIEW.PROPERTIES + ", "
                + NOTE_META_TABLE.SEARCH_ENGINE_ENABLE + AS + NOTE_META_TABLE.SEARCH_ENGINE_ENABLE + ", "
                + NOTE_META_TABLE.BACKGROUND_ID + AS + YDOC_ENTRY_META_VIEW.NOTE_BACKGROUND_ID + ", "
                + NOTE_META_TABLE.NAME_EDITOR_TYPE + AS + YDOC_ENTRY_META_VIEW.NOTE_EDITOR_TYPE + ","
                + NOTE_META_TABLE.CHECKSUM + AS + YDOC_ENTRY_META_VIEW.CHECKSUM;

        /**
         * Three %s slots: after FROM note_books, after FROM note_meta, and after the closing
         * parenthesis. String.format(CREATE_YDOC_ENTRY_QUERY_FORMAT, "WHERE is_deleted = 0",
         * "WHERE is_deleted = 0", "ORDER BY modify_time") filters each table, then orders the
         * merged rows. The first two slots apply before projection, so they use table column names
         * such as notebook_group; the third can use view names such as parent_id. All three
         * arguments are required, since String.format throws on a missing one. UNION matches
         * columns by position and drops duplicate rows.
         */
        String CREATE_YDOC_ENTRY_QUERY_FORMAT = "SELECT * FROM ("
                + "SELECT " + ENTRY_COLUMNS_FROM_NOTEBOOK + " FROM " + NOTE_BOOKS_TABLE.TABLE_NAME + " %s "
                + "UNION "
                + "SELECT " + ENTRY_COLUMNS_FROM_NOTE + " FROM " + NOTE_META_TABLE.TABLE_NAME + " %s"
                + ") %s";
    }
}
