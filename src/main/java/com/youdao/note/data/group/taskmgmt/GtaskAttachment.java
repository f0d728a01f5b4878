/*
 * Holds one file attached to a group task: the task id, the file id, a parent id and the file
 * name. Instances are built either from a server JSON object keyed by SyncTaskAttachment names or
 * from a row of group_task_attachment keyed by its column names. The two key sets differ; for
 * instance, the name arrives as "title" and is stored as file_name.
 */
package com.youdao.note.data.group.taskmgmt;

import android.database.Cursor;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GtaskAttachment extends BaseData {
    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = -1693609581311917946L;
    
    private long mTaskId;
    
    private long mFileId;
    
    private long mParentId;
    
    private String mFileName;
    
    public long getTaskId() {
        return mTaskId;
    }
    
    public void setTaskId(long taskId) {
        mTaskId = taskId;
    }
    
    public long getFileId() {
        return mFileId;
    }
    
    public void setFileId(long fileId) {
        mFileId = fileId;
    }
    
    public long getParentId() {
        return mParentId;
    }
    
    public void setParentId(long parentId) {
        mParentId = parentId;
    }
    
    public String getFileName() {
        return mFileName;
    }
    
    public void setFileName(String fileName) {
        mFileName = fileName;
    }
    
    /**
     * Each getLong or getString throws JSONException when its key is missing, so a partial object
     * yields no attachment at all.
     */
    public static GtaskAttachment fromJsonObject(JSONObject object)
            throws JSONException {
        GtaskAttachment ga = new GtaskAttachment();
        ga.mTaskId = object
                .getLong(GroupTaskSchema.SyncTaskAttachment.NAME_TASK_ID);
        ga.mFileId = object
                .getLong(GroupTaskSchema.SyncTaskAttachment.NAME_FILE_ID);
        ga.mFileName = object
                .getString(GroupTaskSchema.SyncTaskAttachment.NAME_FILE_NAME);
        ga.mParentId = object
                .getLong(GroupTaskSchema.SyncTaskAttachment.NAME_PARENT_ID);
        return ga;
    }

    /**
     * Reads by column name, so the query must select task_id, file_id, file_name and parent_id,
     * and the cursor must already sit on a row.
     */
    public static GtaskAttachment fromCursor(Cursor cursor) {
        GtaskAttachment gtaskAttachment = new GtaskAttachment();
        CursorHelper cursorHelper = new CursorHelper(cursor);
        gtaskAttachment.mTaskId = cursorHelper
                .getLong(GroupTaskSchema.GROUP_TASK_ATTACHMENT_TABLE.TASK_ID);
        gtaskAttachment.mFileId = cursorHelper
                .getLong(GroupTaskSchema.GROUP_TASK_ATTACHMENT_TABLE.FILE_ID);
        gtaskAttachment.mFileName = cursorHelper
                .getString(GroupTaskSchema.GROUP_TASK_ATTACHMENT_TABLE.FILE_NAME);
        gtaskAttachment.mParentId = cursorHelper
                .getLong(GroupTaskSchema.GROUP_TASK_ATTACHMENT_TABLE.PARENT_ID);
        return gtaskAttachment;
    }
}
