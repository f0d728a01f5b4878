/*
 * Describes a note background: its id, thumbnail URL, permission level, deleted flag, modify time,
 * props string and a local download flag. fromJsonObject builds one from server JSON keys, and
 * fromCursor builds one from database columns. The download flag is read only from the cursor, so
 * an instance built from JSON reports false until setIsDownload is called.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteBackground extends BaseData {

    /**
     * The id used for the background with no image.
     */
    public static final String BLANK_BACKGROUND_ID = "d-00";

    /**
     * Values kept in mPermissionState; the JSON field "isVip" is read as an int into that field.
     */
    public static final int PERMISSION_NORMAL = 0;
    public static final int PERMISSION_FOR_VIP = 1;

    private static final long serialVersionUID = 5086394315211893273L;

    private static final String NAME_ID = "bgTmbId";
    private static final String NAME_TMB_URL = "bgTmbUrl";
    private static final String NAME_PERMISSION_STATE = "isVip";
    private static final String NAME_IS_DELETED = "isDeleted";
    private static final String NAME_MOTIDY_TIME = "modifyTime";
    private static final String NAME_TMB_PROPS = "tmbProps";

    private String mId;
    private String mTmbUrl;
    private String mProps;
    private int mPermissionState;
    private boolean mIsDeleted;
    private long mModifyTime;
    private boolean mIsDownload;

    public NoteBackground() {
    }

    public NoteBackground(String backgroundId) {
        mId = backgroundId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getTmbUrl() {
        return mTmbUrl;
    }

    public void setTmbUrl(String tmbUrl) {
        this.mTmbUrl = tmbUrl;
    }

    public int getPermissionState() {
        return mPermissionState;
    }

    public void setPermissionState(int permissionState) {
        this.mPermissionState = permissionState;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public long getModifyTime() {
        return mModifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.mModifyTime = modifyTime;
    }

    public String getProps() {
        return mProps;
    }

    public void setProps(String mProps) {
        this.mProps = mProps;
    }

    public boolean isDownload() {
        return mIsDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.mIsDownload = isDownload;
    }

    /**
     * getString, getInt, getBoolean and getLong throw JSONException when their key is missing or
     * the wrong type; only tmbProps is optional, and optString gives "" when it is absent.
     */
    public static NoteBackground fromJsonObject(JSONObject json) throws JSONException {
        NoteBackground noteBackground = new NoteBackground();
        noteBackground.mId = json.getString(NAME_ID);
        noteBackground.mTmbUrl = json.getString(NAME_TMB_URL);
        noteBackground.mPermissionState = json.getInt(NAME_PERMISSION_STATE);
        noteBackground.mIsDeleted = json.getBoolean(NAME_IS_DELETED);
        noteBackground.mModifyTime = json.getLong(NAME_MOTIDY_TIME);
        noteBackground.mProps = json.optString(NAME_TMB_PROPS);

        return noteBackground;
    }

    /**
     * Unlike the other fromCursor methods in this package, this does not check the row count, so
     * the caller must have the cursor on a valid row.
     */
    public static NoteBackground fromCursor(Cursor cursor) {
        NoteBackground noteBackground = new NoteBackground();
        CursorHelper cursorHelper = new CursorHelper(cursor);

        noteBackground.mId = cursorHelper.getString("_id");
        noteBackground.mTmbUrl = cursorHelper.getString("tmb_url");
        noteBackground.mPermissionState = cursorHelper.getInt("permission_state");
        noteBackground.mIsDeleted = cursorHelper.getBoolean("is_deleted");
        noteBackground.mModifyTime = cursorHelper.getLong("modify_time");
        noteBackground.mIsDownload = cursorHelper.getBoolean("is_download");
        noteBackground.mProps = cursorHelper.getString("props");

        return noteBackground;
    }

}
