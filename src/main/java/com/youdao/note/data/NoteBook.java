/*
 * Keeps the local record of a notebook (directory): timestamps, parent links, offline and download
 * state, and more sync fields set through inherited setters. A new instance starts dirty with
 * createTime set to now. mParentID is the local parent and mServerParentId the parent the server
 * knows; isMoved compares the two. setNotesAllDownloaded stores the current version as downloaded,
 * and needtoDownload reports when an offline notebook has a newer version. fromCursorHelper
 * rebuilds a notebook from a row and always sets its domain to DOMAIN_FILE_DIR.
 */
package com.youdao.note.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.note.YdocUtils;

public class NoteBook extends BaseMetaData implements EmptyInstance {
    private static final long serialVersionUID = -2776996429757575868L;
    private long createTime = 0;
    private long modifyTime = 0;
    /**
     * Starts at -1 until a sync time is set.
     */
    private long mLastSyncTime = -1;

    private String mNoteBookId;
    private String mTitle = "";
    private String mParentID;
    private int noteNumber = 0;

    private String mServerParentId;
    /**
     * 表示note是否是最新的
     */
    private boolean mNotesAllDownloaded = false;
    private boolean mIsOffline = false;
    private int mDownloadedVersion = 0;
    private boolean isEncrypted = false;
    private boolean mSearchEngineEnable = false; //默认值是false

    private String mOwnerId = null;

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.isEncrypted = encrypted;
    }

    /**
     * New notebooks start dirty; fromCursorHelper then overwrites the flag with the stored
     * is_dirty value.
     */
    public NoteBook() {
        setDirty(true);
        createTime = System.currentTimeMillis();
    }

    public NoteBook(String noteBookId, String title) {
        this();
        this.mNoteBookId = noteBookId;
        this.mTitle = title;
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

    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.mLastSyncTime = lastSyncTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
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

    public void setNoteBookId(String id) {
        this.mNoteBookId = id;
    }

    /**
     * When the flag is true, the current version is copied, so getVersion must already hold the
     * right value; with version 5 this stores 5, and needtoDownload stays false until the version
     * reaches 6.
     */
    public void setNotesAllDownloaded(boolean allDownloaded) {
        mNotesAllDownloaded = allDownloaded;
        if (allDownloaded) {
            mDownloadedVersion = getVersion();
        }
    }

    public void setDownloadedVersion(int version) {
        mDownloadedVersion = version;
    }

    public int getDownloadedVersion() {
        return mDownloadedVersion;
    }

    /**
     * True only when the notebook or one of its ancestors is offline and its version is above the
     * downloaded one; if mIsOffline is true, the ancestor lookup is skipped.
     */
    public boolean needtoDownload() {
        return (mIsOffline || YdocUtils.checkHasOfflineParent(YNoteApplication.getInstance().getDataSource(), this)) && getVersion() > mDownloadedVersion;
    }

    public boolean isNotesAllDownloaded() {
        return mNotesAllDownloaded;
    }

    public void setOffline(boolean offline) {
        mIsOffline = offline;
    }

    public boolean isOffline() {
        return mIsOffline;
    }

    /**
     * A null or empty id counts as the root.
     */
    public boolean isRoot() {
        return TextUtils.isEmpty(mNoteBookId);
    }

    /**
     * Requires mParentID to be non-null, since equals is called on it.
     */
    public boolean isMoved() {
        return !mParentID.equals(mServerParentId);
    }

    public String getParentID() {
        return mParentID;
    }

    /**
     * Sends "" instead of null.
     */
    public String getParentIDForServer() {
        return mParentID != null ? mParentID : "";
    }

    /**
     * The first parent set also becomes the server parent when none is known yet, so a new
     * notebook does not show as moved.
     */
    public void setParentID(String parentID) {
        mParentID = parentID;
        if (mServerParentId == null) {
            mServerParentId = parentID;
        }
    }

    public void setServerParentID(String serverParentID) {
        mServerParentId = serverParentID;
    }

    public String getServerParentID() {
        return mServerParentId;
    }

    public void setSearchEngineEnable(boolean enable) {
        this.mSearchEngineEnable = enable;
    }

    public boolean getSearchEngineEnable() {
        return this.mSearchEngineEnable;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    /**
     * Returns null when the cursor is empty.
     */
    public static NoteBook fromCursor(Cursor c) {
        NoteBook nbd = null;
        if (c.getCount() > 0) {
            CursorHelper p = new CursorHelper(c);
            nbd = fromCursorHelper(p);
        }

        return nbd;
    }

    public static NoteBook fromCursorHelper(CursorHelper p) {
        NoteBook nbd = new NoteBook();
        nbd.setCreateTime(p.getLong("create_time"));
        nbd.setModifyTime(p.getLong("modify_time"));
        nbd.setVersion(p.getInt("version"));
        nbd.setLastSyncTime(p.getLong("last_sync_time"));
        nbd.setTitle(p.getString("title"));
        nbd.setDirty(p.getBoolean("is_dirty"));
        nbd.setDeleted(p.getBoolean("is_deleted"));
        nbd.setNoteBookId(p.getString("_id"));
        nbd.setNoteNumber(p.getInt("note_number"));
        String parentId = p.getString("notebook_group");
        // Assigns the fields directly and skips setParentID, so a null parent column becomes the
        // root directory id and a null server parent becomes "".
        nbd.mParentID = parentId == null ? YdocUtils.getRootDirID() : parentId;

        String serverParentId = p.getString("server_parent");
        nbd.mServerParentId = serverParentId == null ? "": serverParentId;

        // Must come after setVersion above, so the downloaded version matches the stored version;
        // when the flag is false, mDownloadedVersion stays 0.
        nbd.setNotesAllDownloaded(p.getBoolean("isNotesAllDownloaded"));
        nbd.setOffline(p.getBoolean("offline"));
        nbd.isEncrypted = p.getBoolean("is_encrypted");
        nbd.setDomain(DOMAIN_FILE_DIR);

        nbd.setTransmitId(p.getString("transmitId"));
        nbd.setTransactionId(p.getString("transactionId"));
        nbd.setTransactionTime(p.getLong("transactionTime"));
        nbd.setPublicShared(p.getBoolean("public_shared"));
        nbd.setNamePath(p.getString("name_path"));
        nbd.setSearchEngineEnable(p.getBoolean("search_engine_enable"));
        nbd.setOwnerId(p.getString("ownerId"));
        return nbd;
    }

    /**
     * For example, id "abc" at version 3 gives "[abc(v3)]".
     */
    public String getIdentityString() {
        return "[" + getNoteBookId() + "(v" + getVersion() + ")]";
    }
}
