/*
 * Holds per-account metadata (storage used and quota, default notebook, push, sync and login
 * times, tag and root versions, senior-account state, notification flags and a text-recognition
 * limit) and builds it either from a JSON string with short keys or from a database cursor row.
 * The two factories fill different subsets: fromJsonString leaves the sync time, senior deadline
 * and senior flag at their field defaults, while fromCursor leaves the login time, root version
 * and recover flag at theirs. Callers change the other values through the setters. The recover
 * flag and the text-recognition limit have no setter and come only from a factory.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMeta extends BaseData {
    /**
     * JSON key for mShareDataSyncTime; the other JSON keys are written inline in fromJsonString.
     */
    private static final String NAME_SHARE_DATA_SYNC_TIME = "MYSHARE_UPDATE_TIME";
    /**
     * Kept fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 4333050355411516305L;

    /**
     * Applied only when the JSON lacks "ocr_vmco"; fromCursor takes the column value as it is.
     */
    public static final int DEFAULT_OCR_LIMIT_NUM = 40; // 默认图片文字识别上限为 40
    private static final String NAME_NEED_RECOVER_DATA_TO_SERVER = "recover";

    private String mDefaultNotebook;
    private long mUsedSpace = 0L;
    private long mQuotaSpace = 0L;
    private long mLastPushTime = 0L;
    private long mLastSynceTime = 0L;
    private long lastLoginTime = 0;
    private String password;
    private int mTagVersion;
    private int mRootVersion;
    /**
     * Stays -1 unless fromCursor or the setter assigns it; fromJsonString never touches it.
     */
    private long mSeniorAccountDeadLine = -1;
    private boolean isSeniorAccount = false;
    private String mCellPhone;
    private boolean mIsWebNotify;
    private boolean mIsDeviceNotify;
    private long mShareDataSyncTime;
    /**
     * Set only by fromJsonString, and there is no setter, so objects from fromCursor report false.
     */
    private boolean mNeedRecoverDataToServer = false;
    private int mOcrLimitNum;

    public long getUsedSpace() {
        return mUsedSpace;
    }

    /**
     * Takes an int, which is widened to long, so this path cannot store values above
     * Integer.MAX_VALUE; fromJsonString reads the full long range.
     */
    public void setUsedSpace(int usedSpace) {
        this.mUsedSpace = usedSpace;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTagVersion() {
        return mTagVersion;
    }

    public int getRootVersion() {
        return mRootVersion;
    }

    public void setRootVersion(int mRootVersion) {
        this.mRootVersion = mRootVersion;
    }

    public void setTagVersion(int tagVersion) {
        this.mTagVersion = tagVersion;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getDefaultNoteBook() {
        return mDefaultNotebook;
    }

    public void setDefaultNoteBook(String defaultNotebook) {
        this.mDefaultNotebook = defaultNotebook;
    }

    public long getQuotaSpace() {
        return mQuotaSpace;
    }

    public void setQuotaSpace(long quotaSpace) {
        this.mQuotaSpace = quotaSpace;
    }

    public long getLastPushTime() {
        return mLastPushTime;
    }

    public void setLastPushTime(long lastPushTime) {
        this.mLastPushTime = lastPushTime;
    }

    /**
     * Invalid JSON text makes the constructor throw. Keys df, ll, lp, u and q are required:
     * getString and getLong throw JSONException if any is missing, so a partial payload yields no
     * object. The remaining keys are optional with defaults: empty string for password and cp, 0
     * for tv, false for dn, wn and recover, -1 for rv and the share sync time, and 40 for
     * ocr_vmco. Example: {"df":"a","ll":1,"lp":2,"u":3,"q":4} gives root version -1 and limit 40.
     */
    public static UserMeta fromJsonString(String userjson) throws JSONException {
        JSONObject jsonObject = new JSONObject(userjson);
        UserMeta userMeta = new UserMeta();
        userMeta.mDefaultNotebook = jsonObject.getString("df");
        userMeta.lastLoginTime = jsonObject.getLong("ll");
        userMeta.mLastPushTime = jsonObject.getLong("lp");
        userMeta.mUsedSpace = jsonObject.getLong("u");
        userMeta.mQuotaSpace = jsonObject.getLong("q");
        userMeta.password = jsonObject.optString("password");
        userMeta.mTagVersion = jsonObject.optInt("tv");
        userMeta.mCellPhone = jsonObject.optString("cp");
        userMeta.mIsDeviceNotify = jsonObject.optBoolean("dn");
        userMeta.mIsWebNotify = jsonObject.optBoolean("wn");
        userMeta.mRootVersion = jsonObject.optInt("rv", -1);
        userMeta.mShareDataSyncTime = jsonObject.optLong(NAME_SHARE_DATA_SYNC_TIME, -1);
        userMeta.mNeedRecoverDataToServer = jsonObject.optBoolean(NAME_NEED_RECOVER_DATA_TO_SERVER, false);
        userMeta.mOcrLimitNum = jsonObject.optInt("ocr_vmco", DEFAULT_OCR_LIMIT_NUM);
        return userMeta;
    }

    /**
     * Reads only the row the cursor currently points at, so the caller must position it first.
     * Columns are looked up by name through CursorHelper. Fields with no column here keep their
     * initializers: lastLoginTime 0, mRootVersion 0, mNeedRecoverDataToServer false.
     */
    public static UserMeta fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        UserMeta userMeta = new UserMeta();

        userMeta.mUsedSpace = helper.getLong("used_space");
        userMeta.mQuotaSpace = helper.getLong("quota_space");
        userMeta.mDefaultNotebook = helper.getString("default_notebook");
        userMeta.mLastPushTime = helper.getLong("last_push_time");
        userMeta.mLastSynceTime = helper.getLong("last_sync_time");
        userMeta.password = helper.getString("note_password");
        userMeta.mTagVersion = helper.getInt("tag_version");
        userMeta.mSeniorAccountDeadLine = helper.getLong("senior_deadline");
        userMeta.isSeniorAccount = helper.getBoolean("is_senior");
        userMeta.mIsDeviceNotify = helper.getBoolean("device_notify");
        userMeta.mIsWebNotify = helper.getBoolean("web_notify");
        userMeta.mCellPhone = helper.getString("cell_phone");
        userMeta.mShareDataSyncTime = helper.getLong("share_data_sync_time");
        userMeta.mOcrLimitNum = helper.getInt("ocr_limit_num");

        return userMeta;
    }

    public void setLastSynceTime(long lastSynceTime) {
        this.mLastSynceTime = lastSynceTime;
    }

    public long getLastSynceTime() {
        return mLastSynceTime;
    }

    public void setSeniorAccountDeadLine(long seniorAccountDeadLine) {
        this.mSeniorAccountDeadLine = seniorAccountDeadLine;
    }

    public long getSeniorAccountDeadLine() {
        return mSeniorAccountDeadLine;
    }

    public void setIsSeniorAccount(boolean isSeniorAccount) {
        this.isSeniorAccount = isSeniorAccount;
    }

    public boolean isSeniorAccount() {
        return isSeniorAccount;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.mCellPhone = cellPhone;
    }

    public boolean isWebNotify() {
        return mIsWebNotify;
    }

    public void setIsWebNotify(boolean isWebNotify) {
        this.mIsWebNotify = isWebNotify;
    }

    public boolean isDeviceNotify() {
        return mIsDeviceNotify;
    }

    public void setIsDeviceNotify(boolean isDeviceNotify) {
        this.mIsDeviceNotify = isDeviceNotify;
    }

    public long getShareDataSyncTime() {
        return mShareDataSyncTime;
    }

    public void setShareDataSyncTime(long shareDataSyncTime) {
        this.mShareDataSyncTime = shareDataSyncTime;
    }

    /**
     * True only when the parsed JSON carried a true value under "recover".
     */
    public boolean needRecoverDataToServer() {
        return mNeedRecoverDataToServer;
    }

    public int getOcrLimitNum() {
        return mOcrLimitNum;
    }

}
