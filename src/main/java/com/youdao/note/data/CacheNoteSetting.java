/*
 * Holds cache limits and a sync interval for cached notes. fromJsonObject reads them from a JSON
 * object, and plain getters and setters expose them. No check ties one value to another.
 */
package com.youdao.note.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheNoteSetting extends BaseData {
    private static final long serialVersionUID = -3730372168360771325L;
    
    private static final String NAME_TOTAL_SIZE_LIMIT = "totalSizeLimit";
    private static final String NAME_TOTAL_NOTES = "totalNotes";
    private static final String NAME_NOTE_SIZE_LIMIT = "noteSizeLimit";
    private static final String NAME_NOTE_RES_LIMIT = "noteResLimit";
    private static final String NAME_SYNC_INTERVAL = "syncInterval";
	
	private int totalSizeLimit;
	/**
	 * Starts at 0 for objects built directly, and fromJsonObject always overwrites it from the
	 * totalNotes key.
	 */
	private int totalNotes=0;
	private long noteSizeLimit;
	private int noteResLimit;
	private long syncInterval;
	
	public int getTotalSizeLimit() {
		return totalSizeLimit;
	}
	public void setTotalSizeLimit(int totalSizeLimit) {
		this.totalSizeLimit = totalSizeLimit;
	}
	public int getTotalNotes() {
		return totalNotes;
	}
	public void setTotalNotes(int totalNotes) {
		this.totalNotes = totalNotes;
	}
	public long getNoteSizeLimit() {
		return noteSizeLimit;
	}
	public void setNoteSizeLimit(long noteSizeLimit) {
		this.noteSizeLimit = noteSizeLimit;
	}
	public int getNoteResLimit() {
		return noteResLimit;
	}
	public void setNoteResLimit(int noteResLimit) {
		this.noteResLimit = noteResLimit;
	}
	
	public long getSyncInterval() {
		return syncInterval;
	}
	public void setSyncInterval(long syncInterval) {
		this.syncInterval = syncInterval;
	}
	
	/**
	 * All five keys are required: getInt and getLong throw JSONException when a key is missing or
	 * its value cannot be read as a number, so a partly filled setting is never returned.
	 */
	public static CacheNoteSetting fromJsonObject(JSONObject json) throws JSONException {
		CacheNoteSetting setting = new CacheNoteSetting();
		setting.setTotalSizeLimit(json.getInt(NAME_TOTAL_SIZE_LIMIT));
		setting.setTotalNotes(json.getInt(NAME_TOTAL_NOTES));
		setting.setNoteSizeLimit(json.getLong(NAME_NOTE_SIZE_LIMIT));
		setting.setNoteResLimit(json.getInt(NAME_NOTE_RES_LIMIT));
		setting.setSyncInterval(json.getLong(NAME_SYNC_INTERVAL));
		return setting;
	}
}
