/*
 * Plain holder for one recording tied to a note: the note and record ids, text content, size,
 * duration, start time and version.
 */
package com.youdao.note.data;

public class ShorthandMeta extends BaseData {

    /**
     * A fixed serial id keeps serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -8113406869048224357L;
    private String noteID;
    private String recordID;
    private String recordTextContent;
    private long recordSize;
    private long recordDuration;
    private long recordStartTime;
    /**
     * Starts at -1 until set, so a caller can tell an unset version from any non-negative one.
     */
    private int recordVersion = -1;
    
    
    public int getRecordVersion() {
        return recordVersion;
    }
    public void setRecordVersion(int recordVersion) {
        this.recordVersion = recordVersion;
    }
    public String getNoteID() {
        return noteID;
    }
    public void setNoteID(String noteID) {
        this.noteID = noteID;
    }
    public long getRecordDuration() {
        return recordDuration;
    }
    public void setRecordDuration(long recordDuration) {
        this.recordDuration = recordDuration;
    }

    public long getRecordSize() {
        return recordSize;
    }
    public void setRecordSize(long recordSize) {
        this.recordSize = recordSize;
    }
    public String getRecordTextContent() {
        return recordTextContent;
    }
    public void setRecordTextContent(String recordTextContent) {
        this.recordTextContent = recordTextContent;
    }
    public String getRecordID() {
        return recordID;
    }
    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }
    public long getRecordStartTime() {
        return recordStartTime;
    }
    public void setRecordStartTime(long recordStartTime) {
        this.recordStartTime = recordStartTime;
    }


    
}
