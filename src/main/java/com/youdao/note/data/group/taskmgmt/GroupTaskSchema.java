/*
 * Collects the SQLite schema and key names for group tasks, task lists, their comments and
 * attachments. The nested table types hold table and column names with create and drop statements,
 * while the package-private Sync types hold the JSON field names of server payloads for the same
 * records, so reading code maps one set onto the other. GtaskStatus and GtaskPriority give integer
 * codes for task status and priority, and MyGtasksCategory builds a fixed three-row cursor of task
 * categories.
 */
package com.youdao.note.data.group.taskmgmt;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.youdao.corp.R;

public final class GroupTaskSchema {
    
    public static final long DEFAULT_FINISH_TIME = 0;
    public static final String DEFAULT_GTASK_EXECUTOR = "";
    /**
     * Matches the default of -1 declared for the tasklist id column of group_task, so a task with
     * no list reads the same whether the value came from this constant or from the column default.
     */
    public static final long DEFAULT_GTASKLIST_ID = -1;
    public static final long REFRESH_TIMER_DELAY = 3 * 1000;
    
    /**
     * Private, so no code outside this class can create an instance; only the constants and nested
     * types are used.
     */
    private GroupTaskSchema() {
    }
    
    public interface GROUP_TASK_COMMENT_SYNC_TABLE extends BaseColumns {
        /**
         * 群task的评论同步表 表示： group_id: 评论所属的群的id task_id: 评论所属的task的id
         * last_sync_comment_id:最后同步的评论id
         */
        public static final String TABLE_NAME = "group_task_comment_sync";

        public static final String GROUP_ID = "group_id";

        public static final String TASK_ID = "task_id";

        public static final String LAST_SYNC_COMMENT_ID = "last_sync_comment_id";

        /**
         * The composite primary key (task_id, group_id) allows one last-synced comment id per task
         * in a group; a second insert for the same pair conflicts with the first.
         */
        public static final String CREATE_GROUP_TASK_COMMENT_SYNC_TABLE_SQL = "create table if not exists "
                + TABLE_NAME
                + " ( "
                + GROUP_ID
                + " long, "
                + TASK_ID
                + " long, "
                + LAST_SYNC_COMMENT_ID
                + " long"
                + ", primary key("
                + TASK_ID
                + ", "
                + GROUP_ID
                + "));";

        /**
         * Dropping is conditional, so it runs without error whether or not the table was ever
         * created.
         */
        public static final String DROP_GROUP_TASK_COMMENT_SYNC_TABLE_SQL = "drop table if exists "
                + TABLE_NAME;
    }

    public interface GROUP_TASK_COMMENT_TABLE extends BaseColumns {
        /**
         * 群task的评论表 表示： task_id: 评论属于的task的id _id:评论的id commenter:评论用户 content
         * create_time parent_id:回复的id, 0表示直接评论
         */
        public static final String TABLE_NAME = "group_task_comment";

        /**
         * The comment id is the _id column inherited from BaseColumns, and it alone is the primary
         * key, so comment ids must be unique across every task and group in this table.
         */
        public static final String COMMENT_ID = "_id";

        public static final String GROUP_ID = "group_id";

        public static final String TASK_ID = "task_id";

        public static final String COMMENTER = "commenter";

        public static final String CONTENT = "content";

        public static final String CREATE_TIME = "create_time";

        public static final String PARENT_ID = "parent_id";

        /**
         * Deletion is kept as a flag that defaults to 0, so a deleted comment can stay as a row.
         */
        public static final String IS_DEL = "is_deleted";

        /**
         * task_id and group_id are plain columns here, not part of the key; commenter and content
         * are the only text columns and both are required.
         */
        public static final String CREATE_GROUP_TASK_COMMENT_TABLE_SQL = "create table if not exists "
                + TABLE_NAME
                + " ( "
                + COMMENT_ID
                + " long primary key, "
                + TASK_ID
                + " long, "
                + GROUP_ID
                + " long, "
                + COMMENTER
                + " verchar(128) not null, "
                + CONTENT
                + " verchar(256) not null, "
                + CREATE_TIME
                + " long, "
                + PARENT_ID
                + " long default 0, "
                + IS_DEL
                + " boolean not null default 0);";

        public static final String DROP_GROUP_TASK_COMMENT_TABLE_SQL = "drop table if exists "
                + TABLE_NAME;
    }

    public interface GROUP_TASK_ATTACHMENT_TABLE extends BaseColumns {
        public static final String TABLE_NAME = "group_task_attachment";

        public static final String TASK_ID = "task_id";

        public static final String FILE_ID = "file_id";

        public static final String FILE_NAME = "file_name";

        public static final String PARENT_ID = "parent_id";

        /**
         * The primary key (task_id, file_id) lets one file be attached to many tasks but only once
         * to each task.
         */
        public static final String CREATE_GROUP_TASK_ATTACHMENT_TABLE_SQL = "create table if not exists "
                + TABLE_NAME
                + " ( "
                + TASK_ID
                + " long, "
                + FILE_ID
                + " long, "
                + FILE_NAME
                + " varchar(256) not null, " + PARENT_ID + " long, primary key("
                + TASK_ID + ", " + FILE_ID + "));";

        public static final String DROP_GROUP_TASK_ATTACHMENT_TABLE_SQL = "drop table if exists "
                + TABLE_NAME;
    }

    public static final class DB_GROUP_TASKLIST {
        public static final String TABLE_NAME = "group_tasklist";

        /**
         * In group_tasklist an _id is unique only together with group_Id, per the composite
         * primary key, so a single list is found by both ids.
         */
        public static final String TASKLIST_ID = "_id";

        public static final String GROUP_ID = "group_Id";

        public static final String TITLE = "title";

        public static final String DELETED = "deleted";

        public static final String CREATE_TIME = "create_time";

        public static final String MODIFY_TIME = "modify_time";

        public static final String LAST_UPDATE_TIME = "last_update_time";

        public static final String LAST_UPDATER = "last_updater";

        public static final String VERSION = "version";

        public static final String STATUS = "status";

        public static final String TAGS = "tags";

        public static final String PRIORITY = "priority";

        public static final String CREATOR = "creator";

        public static final String MODIFIER = "modifier";

        public static final String ARCHIVER = "archiver";

        /**
         * task_num and comments_num are stored counts on the list row, plain int columns with no
         * default.
         */
        public static final String TASK_NUM = "task_num";

        public static final String COMMENTS_NUM = "comments_num";

        public static final String PROPS = "props";

        public static final String DESCRIPTION = "description";

        /**
         * Required columns are _id, group_Id, title, deleted, status and creator; an insert
         * without status or creator fails, while deleted falls back to 0.
         */
        public static final String CREATE_GROUP_TASKLIST_TABLE_SQL = "create table if not exists "
                + TABLE_NAME
                + " ( "
                + TASKLIST_ID
                + " long not null, "
                + GROUP_ID
                + " long not null, "
                + TITLE
                + " varchar(256) not null, "
                + DELETED
                + " boolean not null default 0, "
                + CREATE_TIME
                + " long, "
                + MODIFY_TIME
                + " long, "
                + LAST_UPDATE_TIME
                + " long, "
                + LAST_UPDATER
                + " varchar(64), "
                + VERSION
                + " int, "
                + STATUS
                + " int not null, "
                + TAGS
                + " varchar(512), "
                + PRIORITY
                + " int, "
                + CREATOR
                + " varchar(64) not null, "
                + MODIFIER
                + " varchar(64), "
                + ARCHIVER
                + " varchar(64), "
                + TASK_NUM
                + " int, "
                + COMMENTS_NUM
                + " int, "
                + PROPS
                + " varchar(512), "
                + DESCRIPTION
                + " varchar(512),"
                + " primary key(" + TASKLIST_ID + ", " + GROUP_ID + "));";

        public static final String DROP_GROUP_TASKLIST_TABLE_SQL = "drop table if exists "
                + TABLE_NAME;
        
        private DB_GROUP_TASKLIST() {
        }
    }

    public static final class DB_GROUP_TASK {
        public static final String TABLE_NAME = "group_task";

        /**
         * Tasks also use a composite key of _id and group_id, the same pair of values that
         * GroupTaskKey holds.
         */
        public static final String TASK_ID = "_id";

        public static final String GROUP_ID = "group_id";

        public static final String TITLE = "title";

        public static final String DELETED = "deleted";

        public static final String CREATE_TIME = "create_time";

        public static final String MODIFY_TIME = "modify_time";

        public static final String EXPECT_FINISH_TIME = "expect_finish_time";

        /**
         * Column names here are spelled excutor and taslist_id, unlike the JSON keys executor and
         * tasklistId in SyncTaskStruct, so code should refer to these constants instead of literal
         * names.
         */
        public static final String EXECUTOR = "excutor";

        public static final String FINISH_TIME = "finish_time";

        public static final String FINISHER = "finisher";

        public static final String LAST_UPDATE_TIME = "last_update_time";

        public static final String LAST_UPDATER = "last_updater";

        public static final String VERSION = "version";

        public static final String STATUS = "status";

        public static final String TAGS = "tags";

        public static final String PRIORITY = "priority";

        public static final String CREATOR = "creator";

        public static final String MODIFIER = "modifier";

        public static final String TASKLIST_ID = "taslist_id";

        public static final String COMMENTS_NUM = "comments_num";

        public static final String ENTRY_PROPS = "entry_props";

        public static final String STRUCTED_STORAGE_INFO = "structed_storage_info";

        public static final String ATTACHMENT_NUM = "attachment_num";

        /**
         * The tasklist id column defaults to -1, the same as DEFAULT_GTASKLIST_ID, and
         * attachment_num defaults to 0; status and creator must be supplied.
         */
        public static final String CREATE_GROUP_TASK_TABLE_SQL = "create table if not exists "
                + TABLE_NAME
                + " ( "
                + TASK_ID
                + " long not null, "
                + GROUP_ID
                + " long not null, "
                + TITLE
                + " varchar(256) not null, "
                + DELETED
                + " boolean not null default 0, "
                + CREATE_TIME
                + " long, "
                + MODIFY_TIME
                + " long, "
                + EXPECT_FINISH_TIME
                + " long,"
                + EXECUTOR
                + " varchar(64), "
                + FINISH_TIME
                + " long, "
                + FINISHER
                + " varchar(64), "
                + LAST_UPDATE_TIME
                + " long, "
                + LAST_UPDATER
                + " varchar(64), "
                + VERSION
                + " int, "
                + STATUS
                + " int not null, "
                + TAGS
                + " varchar(512), "
                + PRIORITY
                + " int, "
                + CREATOR
                + " varchar(64) not null, "
                + MODIFIER
                + " varchar(64), "
                + TASKLIST_ID
                + " long not null default -1, "
                + COMMENTS_NUM
                + " int, "
                + ENTRY_PROPS
                + " varchar(512), "
                + STRUCTED_STORAGE_INFO
                + " varchar(512), "
                + ATTACHMENT_NUM
                + " int default 0, "
                + "primary key(" + TASK_ID + ", " + GROUP_ID + "));";

        public static final String DROP_GROUP_TASK_TABLE_SQL = "drop table if exists "
                + TABLE_NAME;

        private DB_GROUP_TASK() {
        }
    }

    /*
     * 这部分定义了几个gtask状态码的值。
     */
    public static final class GtaskStatus {
        /**
         * Codes run from 0 to 3; DELETED is a status code kept apart from the deleted boolean
         * column of group_task.
         */
        public static final int NORMAL = 0; // UNDONE
        public static final int ACHIEVED = 1;
        public static final int FINISHED = 2;
        public static final int DELETED = 3;

        private GtaskStatus() {
        }
    }

    public static final class GtaskPriority {
        /**
         * Two priorities are defined: 0 for normal and 1 for high.
         */
        public static final int NORMAL = 0;
        public static final int HIGH = 1;

        private GtaskPriority() {
        }
    }

    public static final class CountCursorSchema {
        /**
         * Column names for cursors that carry counts instead of records; nothing here declares a
         * table.
         */
        public static final String PARAM_COUNT = "count";

        public static final String PARAM_COUNT_SUM = "count_sum";

        public static final String DUMMY_ROW_COUNT = "dummy_row_count";

        private CountCursorSchema() {
        }
    }

    /**
     * Package-private, so these JSON keys for a synced comment are visible only within taskmgmt.
     * The JSON names replyId and removed differ from the related parent_id and is_deleted columns.
     */
    final static class SyncTaskCommentStruct {
        public static final String NAME_GROUPID = "groupId";

        public static final String NAME_TASKID = "taskId";

        public static final String NAME_ID = "id";

        /**
         * The user name, id, photo and modify time describe the commenter and have no columns in
         * group_task_comment, which stores only commenter.
         */
        public static final String NAME_USER_NAME = "name";

        public static final String NAME_USER_ID = "userId";

        public static final String NAME_USER_PHOTO = "photo";

        public static final String NAME_USER_MODIFY_TIME = "userModifyTime";

        public static final String NAME_COMMENTER = "commenter";

        public static final String NAME_CONTENT = "content";

        public static final String NAME_CREATE_TIME = "createTime";

        public static final String NAME_PARENTID = "replyId";

        public static final String NAME_DELETED = "removed";

        private SyncTaskCommentStruct() {

        }
    }

    /**
     * Read by GtaskAttachment.fromJsonObject, which requires every one of these keys.
     */
    static final class SyncTaskAttachment {
        public static final String NAME_TASK_ID = "taskId";

        public static final String NAME_FILE_ID = "fileId";

        public static final String NAME_FILE_NAME = "title";

        public static final String NAME_PARENT_ID = "parentId";

        private SyncTaskAttachment() {

        }
    }

    /**
     * JSON keys of a synced task list, in camelCase beside the DB_GROUP_TASKLIST columns; the JSON
     * carries entryProps where the table has props.
     */
    static final class SyncTasklistStruct {
        public static final String ID = "id";

        public static final String GROUP_ID = "groupId";

        public static final String TITLE = "title";

        public static final String DELETED = "deleted";

        public static final String CREATE_TIME = "createTime";

        public static final String MODIFY_TIME = "modifyTime";

        public static final String LAST_UPDATE_TIME = "lastUpdateTime";

        public static final String LAST_UPDATER = "lastUpdater";

        public static final String VERSION = "version";

        public static final String STATUS = "status";

        public static final String TAGS = "tags";

        public static final String PRIORITY = "priority";

        public static final String CREATOR = "creator";

        public static final String MODIFIER = "modifier";

        public static final String ARCHIVER = "archiver";

        public static final String TASK_NUM = "taskNum";

        public static final String COMMENTS_NUM = "commentsNum";

        public static final String ENTRY_PROPS = "entryProps";

        public static final String DESCRIPTION = "description";

        private SyncTasklistStruct() {

        }
    }

    /**
     * JSON keys of a synced task; attachments has no matching column in group_task, unlike the
     * other keys, which pair with DB_GROUP_TASK columns.
     */
    static final class SyncTaskStruct {
        public static final String ID = "id";

        public static final String GROUP_ID = "groupId";

        public static final String TITLE = "title";

        public static final String DELETED = "deleted";

        public static final String CREATE_TIME = "createTime";

        public static final String MODIFY_TIME = "modifyTime";

        public static final String EXPECT_FINISH_TIME = "expectFinishTime";

        public static final String EXECUTOR = "executor";

        public static final String FINISH_TIME = "finishTime";

        public static final String FINISHER = "finisher";

        public static final String LAST_UPDATE_TIME = "lastUpdateTime";

        public static final String LAST_UPDATER = "lastUpdater";

        public static final String VERSION = "version";

        public static final String STATUS = "status";

        public static final String TAGS = "tags";

        public static final String PRIORITY = "priority";

        public static final String CREATOR = "creator";

        public static final String MODIFIER = "modifier";

        public static final String TASKLIST_ID = "tasklistId";

        public static final String COMMENTS_NUM = "commentsNum";

        public static final String ENTRY_PROPS = "entryProps";

        public static final String STRUCTED_STORAGE_INFO = "structedStorageInfo";

        public static final String ATTACHMENT_NUM = "attachmentNum";

        public static final String ATTACHMENT = "attachments";

        private SyncTaskStruct() {

        }

    }

    public static class MyGtasksCategory {
        /**
         * COUNT is both the initial capacity given to the MatrixCursor and the number of rows it
         * receives.
         */
        public static final int COUNT = 3;
        /**
         * Naming the first column _id meets the requirement of Android's CursorAdapter, which
         * looks up that column.
         */
        private static final String PARAM_ID = BaseColumns._ID;
        private static final String PARAM_TITLE_RES = "title_id";

        private MyGtasksCategory() {

        }
        
        /**
         * Returns a new in-memory cursor on each call, one row per category: ids 0, 1 and 2, each
         * with the string resource id of the day, week or next title.
         */
        public static Cursor newCategoryCursor() {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    PARAM_ID, PARAM_TITLE_RES
            }, COUNT);
            cursor.addRow(new Object[] {
                    0, R.string.gtask_category_day
            });
            cursor.addRow(new Object[] {
                    1, R.string.gtask_category_week
            });
            cursor.addRow(new Object[] {
                    2, R.string.gtask_category_next
            });
            return cursor;
        }
        
        /**
         * Reads column 0 by position, so it depends on the column order set in newCategoryCursor,
         * and the cursor must already sit on a row; a new MatrixCursor starts before the first
         * row.
         */
        public static int getCategoryPos(Cursor cursor) {
            return cursor.getInt(0);
        }
        
        /**
         * Returns a string resource id, not text; it is resolved to text through the app's
         * Resources.
         */
        public static int getCategoryTitle(Cursor cursor) {
            return cursor.getInt(1);
        }
    }
}
