/*
 * Describes a notebook inside a group: its ID, title, timestamps, note count, the group and author
 * IDs, and a notebook group label, with dirty and deleted flags kept by the base class. Instances
 * come from the constructors or from a database row read through CursorHelper.
 */
package com.youdao.note.data.group;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.data.BaseMetaData;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.IdUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoteBook extends BaseMetaData implements EmptyInstance{

    private static final long serialVersionUID = -2776996429757575868L;

    private long createTime = 0;
    private long modifyTime = 0;
    private String mTitle = "";
    private int noteNumber = 0;
    /**
     * Generated by the no-argument constructor; an empty or null value marks the root notebook.
     */
    private String mNoteBookId;
    private String mNoteBookGroup;
    private String mGroup;
    private String mAuthor;

    /**
     * Every constructor path runs this, so each new instance is dirty and timestamped until a
     * caller overrides those fields.
     */
    public GroupNoteBook() {
        setDirty(true);
        createTime = System.currentTimeMillis();
        mNoteBookId = IdUtils.genNoteId();
    }

    public GroupNoteBook(String noteBookId, String title) {
        // Only ID and title are replaced; the notebook still starts dirty with the current
        // creation time.
        this();
        mNoteBookId = noteBookId;
        mTitle = title;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(int noteNumber) {
        this.noteNumber = noteNumber;
    }

    public String getNoteBookId() {
        return mNoteBookId;
    }

    public void setNoteBookId(String notebookId) {
        mNoteBookId = notebookId;
    }

    public boolean isRoot() {
        return TextUtils.isEmpty(mNoteBookId);
    }

    /**
     * A root notebook with an empty ID gives just "/"; ID abc gives /abc.
     */
    public String getEntryPath() {
        return "/" + mNoteBookId;
    }

    public 	String getNoteBookGroup() {
        return mNoteBookGroup;
    }

    public String getNoteBookGroupForServer() {
        // Null becomes an empty string here, while getNoteBookGroup returns the raw value.
        return mNoteBookGroup != null ? mNoteBookGroup : "";
    }

    public void setNoteBookGroup(String noteBookGroup) {
        mNoteBookGroup = noteBookGroup;
    }

    public String getGroup() {
        return mGroup;
    }

    /**
     * Group and author are kept as strings here, unlike the long group ID used by group notes.
     */
    public void setGroup(String groupId) {
        mGroup = groupId;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String authorId) {
        mAuthor = authorId;
    }

    public static GroupNoteBook fromJsonObject(JSONObject groupNoteBookJson) throws JSONException{
        GroupNoteBook noteBook = new GroupNoteBook();
        return noteBook;
    }

    public static GroupNoteBook fromCursor(Cursor cursor) {
        // An empty result yields null; otherwise the cursor must already be on the row to read.
        if (cursor.getCount() <= 0) {
            return null;
        }
        CursorHelper cursorHelper = new CursorHelper(cursor);
        return fromCursorHelper(cursorHelper);
    }

    public static GroupNoteBook fromCursorHelper(CursorHelper cursorHelper) {
        // The constructor's generated ID, dirty flag and creation time are all overwritten by the
        // stored columns, so the row alone decides the result.
        GroupNoteBook noteMeta = new GroupNoteBook();
        noteMeta.setCreateTime(cursorHelper.getLong("create_time"));
        noteMeta.setModifyTime(cursorHelper.getLong("modify_time"));
        noteMeta.setTitle(cursorHelper.getString("title"));
        noteMeta.setDirty(cursorHelper.getBoolean("is_dirty"));
        noteMeta.setDeleted(cursorHelper.getBoolean("is_deleted"));
        noteMeta.setNoteBookId(cursorHelper.getString("_id"));
        noteMeta.setNoteNumber(cursorHelper.getInt("note_number"));
        noteMeta.setNoteBookGroup(cursorHelper.getString("notebook_group"));
        noteMeta.setGroup(cursorHelper.getString("_group"));
        noteMeta.setAuthor(cursorHelper.getString("author"));
        return noteMeta;
    }

    public String getIdentityString() {
        return "[" + getNoteBookId() + ")]";
    }
}
