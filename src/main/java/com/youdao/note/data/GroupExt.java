/*
 * Holds, for one group, the notes' last update time and last update id, which fromCursor loads
 * from a database row or the setters set directly.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

public class GroupExt extends BaseData {
    private static final long serialVersionUID = -6774658820406406554L;
    
    private long groupId;
    private long notesLastUpdateTime;
    private long notesLastUpdateId;
    
    public long getGroupId() {
        return groupId;
    }
    
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
    
    public long getNotesLastUpdateTime() {
        return notesLastUpdateTime;
    }
    
    public void setNotesLastUpdateTime(long notesLastUpdateTime) {
        this.notesLastUpdateTime = notesLastUpdateTime;
    }
    
    public long getNotesLastUpdateId() {
        return notesLastUpdateId;
    }
    
    public void setNotesLastUpdateId(long notesLastUpdateId) {
        this.notesLastUpdateId = notesLastUpdateId;
    }
    
    /**
     * Reads the current row by column name: the row's _id column is the group id, and
     * last_update_time and last_update_id fill the two note fields.
     */
    public static GroupExt fromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        GroupExt groupExt = new GroupExt();
        groupExt.groupId = cursorHelper.getLong("_id");
        groupExt.notesLastUpdateTime = cursorHelper.getLong("last_update_time");
        groupExt.notesLastUpdateId = cursorHelper.getLong("last_update_id");        
        return groupExt;
    }
}
