/*
 * Holds one TT note row and turns it into a TTConvertedSource. setFromCursor copies the book
 * columns into fields after letting the superclass read its own. innerConvert sets the title,
 * store path and notebook name, then labels and description. It then appends reminder and location
 * text built from localized format strings before deferring to the superclass. toString lists the
 * field values for debugging.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.StringUtils;

abstract class TTBaseNoteMeta extends TTConvertableNoteMeta {
    
    private long mNoteId = -1;
    private long mNotebookId = -1;
    private long mModifyTime;
    private String mSubject = null;
    private String mDescription = null;
    private String mStorePath = null;
    private long mRemindTime;
    private String mRemindPatter = null;
    private String mGPS = null;
    
    /**
     * The format strings are resolved when each object is constructed, so resource lookup must
     * already work at that point.
     */
    private final String mFmtRemindTime = getResourceString(R.string.tt_remind_time);
    private final String mFmtRemindPattern = getResourceString(R.string.tt_remind_pattern);
    private final String mFmtLocation = getResourceString(R.string.tt_location);
    
    public long getNotebookId() {
        return mNotebookId;
    }
    
    public String getTitle() {
        return mSubject;
    }
    
    public long getRemindTime() {
        return mRemindTime;
    }
    
    public long getModifyTime() {
        return mModifyTime;
    }
    
    public String getRemindPattern() {
        return mRemindPatter;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    public String getStorePath() {
        return mStorePath;
    }
    
    public String getGPS() {
        return mGPS;
    }
    
    public long getNoteId() {
        return mNoteId;
    }
    
    /**
     * Column names must match those selected by the detail query. The superclass reads from the
     * same cursor first.
     */
    public void setFromCursor(Cursor cursor) {
        super.setFromCursor(cursor);
        CursorHelper cursorHelper = new CursorHelper(cursor);
        
        mNoteId = cursorHelper.getLong("_id");
        mNotebookId = cursorHelper.getLong("folder_id");
        mSubject = cursorHelper.getString("subject");
        mModifyTime = cursorHelper.getLong("modify_time");
        mDescription = cursorHelper.getString("description");
        mStorePath = cursorHelper.getString("store_path");
        mRemindTime = cursorHelper.getLong("remind_time_long");
        mRemindPatter = cursorHelper.getString("remind_pattern");
        mGPS = cursorHelper.getString("address");
    }
    
    public String toString() {
        String baseInfo = "<" + "_id" + ", " + mNoteId + ">"
                + "<" + "folder_id" + ", " + mNotebookId + ">"
                + "<" + "subject" + ", " + mSubject + ">"
                + "<" + "modify_time" + ", " + mModifyTime + ">"
                + "<" + "store_path" + ", " + mStorePath + ">"
                + "<" + "remind_time_long" + ", " + mRemindTime + ">"
                + "<" + "remind_pattern" + ", " + mRemindPatter + ">"
                + "<" + "address" + ", " + mGPS + ">";
        return baseInfo;
    }
    
    /**
     * The notebook name comes from TTNotebookMap by folder id. Labels are looked up with this
     * note's id, and the superclass conversion runs last.
     */
    protected void innerConvert(TTConvertedSource cvtSrc) {
        cvtSrc.setTitle(getTitle());
        cvtSrc.setStorePath(getStorePath());
        
        long bookId = getNotebookId();
        TTNotebookMap notebookMap = TTNotebookMap.getInstance();
        String notebookName = notebookMap.getNotebookNameById(bookId);
        cvtSrc.setNotebookName(notebookName);
        
        // Labels are fetched by passing the note id to getAllLabelByBookId.
        cvtSrc.addLabelArray(TTLabelMap.getInstance().getAllLabelByBookId(getNoteId()));
        
        cvtSrc.setDescription(getDescription());
        
        setRemind(cvtSrc);
        setLocation(cvtSrc);
        
        super.innerConvert(cvtSrc);
    }
    
    /**
     * A reminder time of zero means no reminder, so its line is omitted. A null or empty pattern
     * is also omitted, and each present value adds one content line.
     */
    protected void setRemind(TTConvertedSource cvtSrc) {
        if (mRemindTime != 0) {
            String desStr = String.format(mFmtRemindTime,
                    StringUtils.getPrettyTime(mRemindTime));
            cvtSrc.addContent(desStr);
        }
        if (!TextUtils.isEmpty(mRemindPatter)) {
            String desStr = String.format(mFmtRemindPattern, mRemindPatter);
            cvtSrc.addContent(desStr);
        }
    }
    
    /**
     * Only a null address is skipped; an empty string still adds a location line with an empty
     * value.
     */
    protected void setLocation(TTConvertedSource cvtSrc) {
        if (mGPS != null) {
            String desStr = String.format(mFmtLocation, mGPS);
            cvtSrc.addContent(desStr);
        }
    }
}
