/*
 * Holds the progress of one operation under an id, along with a total size and a bar text. The
 * getters and setters are synchronized, so one thread can update progress while another reads it.
 */
package com.youdao.note.data;

public class ProgressData extends BaseData {
    private int mProgress;
    private long mTotalSize;
    private String mId;

    private String mBarText = "";
    private String mNoteBookTitle = "";

    public ProgressData(String id, int p, long totalSize) {
        mProgress = p;
        mId = id;
        mTotalSize = totalSize;
    }

    /**
     * The id becomes empty and the total size zero.
     */
    public ProgressData(int p) {
        this("", p, 0);
    }

    public synchronized String getId() {
        return mId;
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    public synchronized long getTotalSize() {
        return mTotalSize;
    }

    public synchronized void setProgress(int p) {
        mProgress = p;
    }

    public synchronized String getBarText() {
        return mBarText;
    }

    public synchronized void setBarText(String txt) {
        mBarText = txt;
    }
}
