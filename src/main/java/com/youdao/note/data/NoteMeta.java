/*
 * Describes one note's metadata for local storage and syncing: identity (note id, local and server
 * notebook, owner), times, flags and a free-form property map. fromCursor and fromCursorHelper
 * fill an instance from a database row, parsing the props column as JSON into extProp. Many
 * accessors (summary, snippet, type bits, share, collab and comment state) read and write keys of
 * that map rather than fields, and getPropsAsStr turns the map back into JSON text. needSync
 * combines the base-class dirty flag, the meta dirty flag and a notebook move, which is found by
 * comparing the local notebook with the server notebook.
 */
package com.youdao.note.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteMeta extends BaseMetaData implements Serializable, EmptyInstance, ISharedInfo, ICollabInfo {

    private static final long serialVersionUID = -3897572357774934849L;

    /**
     * Orders notes by modification time with the newest first; see NoteMetaTimeComparator.
     */
    public static final Comparator<NoteMeta> TIME_REVERSE_COMPARATOR = new NoteMetaTimeComparator();

    private static final String NAME_EDITOR_TYPE = "editorType";

    public static final String PROP_TP = "tp";
    public static final String PROP_HAS_COMMENT = "hasComment";
    public static final String PROP_OWNER_IS_VIP = "ownerIsVip";
    public static final String PROP_COMMENT_ENABLE = "commentEnable";
    public static final String PROP_SNIPPET = "thmurl";
    public static final String PROP_HANDWRITE_SNIPPET_URL = "hwthmurl";
    public static final String PROP_SUMMARY_NAME = "dg";
    public static final String PROP_CREATE_PRODUCT = "created_product";

    public static final int OWNER_UNVIP = 0;
    public static final int OWNER_VIP = 1;

    /**
     * Bit flags combined into the integer that is stored as a decimal string under PROP_TP: value
     * 2 marks an attachment and value 4 a thumbnail.
     */
    public static final int NOTE_TYPE_ATTACH = 1 << 1;
    public static final int NOTE_TYPE_THUMBNAIL = 1 << 2;

    /**
     * Integer codes held in mEntryType and in the entry_type column.
     */
    public static class EntryType {
        public static final int NOTE_NORMAL = 0;
        public static final int NOTE_TRANSIT = 1;
        public static final int NOTE_EMAIL = 2;
        public static final int NOTE_READONLY = 3;
        public static final int NOTE_SCAN = 4;
        public static final int NOTE_SHORTHAND = 5;

        /**
         * Lists every EntryType constant; isSupport scans it linearly, so any code outside 0 to 5
         * counts as unsupported.
         */
        private static final int[] SUPPORT_TYPES = { NOTE_NORMAL, NOTE_READONLY, NOTE_EMAIL, NOTE_TRANSIT, NOTE_SCAN, NOTE_SHORTHAND };

        public static boolean isReadOnly(final int noteType) {
            return noteType == NOTE_READONLY;
        }

        public static boolean isSupport(final int noteType) {
            boolean isSupport = false;
            for (int type : SUPPORT_TYPES) {
                if (type == noteType) {
                    isSupport = true;
                    break;
                }
            }
            return isSupport;
        }
    }

    /**
     * Starts empty; getTitle substitutes a fixed default title whenever this is empty or null.
     */
    private String mTitle = "";
    private int mEntryType = EntryType.NOTE_NORMAL;
    private long createTime = 0;
    private long modifyTime = 0;
    private String mAppKey;
    private String mSDKKey;
    /**
     * Stays -1 until a sync time is set or loaded from the database.
     */
    private long mLastSyncTime = -1;
    private String mBackgroundId;
    /**
     * Values may be Strings (from parsed props) or Booleans (from the setters), so the boolean
     * readers accept both forms. setExtProp and fromCursorHelper replace the whole map.
     */
    private Map<String, Object> extProp = new HashMap<String, Object>(1);
    private String[] tags = null;
    private int noteNumber = 0;
    private String author = "";
    private String sourceUrl = "";
    private boolean isFavorite = false;
    private boolean isMetaDirty = false;
    private float posYPercent = 0;
    private boolean isEncrypted = false;
    private boolean isSnippetHandwrite = false;
    private boolean searchEngineEnable = false;
    /**
     * Notebook the server side records for this note; when it differs from mNoteBook, isMoved
     * reports true.
     */
    private String mServerNoteBook = null;
    private String checksum;
    private int editorType;
    private String mOwnerId = null;
    private boolean isFromServer = false;
    private String mNoteBook = null;
    private String mNoteId = null;
    private List<String> mHitResourcesId;

    public NoteMeta() {

    }

    /**
     * Expects splitEntryPath to return at least two elements, with the notebook first and the note
     * id second; mServerNoteBook is left null here.
     */
    public NoteMeta(String entryPath) {
        String[] tmp = YdocUtils.splitEntryPath(entryPath);
        mNoteBook = tmp[0];
        mNoteId = tmp[1];
    }

    /**
     * Creates a new local note: it is marked dirty so needSync reports true, and it gets the
     * current time as creation time and a freshly generated id.
     */
    public NoteMeta(boolean isDir) {
        setDirty(true);
        this.createTime = System.currentTimeMillis();
        mNoteId = IdUtils.genNoteId();
    }

    public void setHitResourcesId(List<String> rids) {
        mHitResourcesId = rids;
    }

    public List<String> getHitResourcesId() {
        return mHitResourcesId;
    }

    public boolean isSnippetHandwrite() {
        return isSnippetHandwrite;
    }

    public void setIsSnippetHandwrite(boolean is) {
        isSnippetHandwrite = is;
    }

    public String getHandwriteSnippetUrl() {
        return (String) extProp.get(PROP_HANDWRITE_SNIPPET_URL);
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    /**
     * For the file-dir domain the note id is used twice, e.g. n1/n1; otherwise the path is
     * notebook then id, e.g. b1/n1. A non-empty owner id is put in front, giving o1/b1/n1.
     */
    public String genRelativePath() {
        String path;
        if (DOMAIN_FILE_DIR == getDomain()) {
            path = getNoteId() + File.separatorChar + getNoteId();
        } else {
            path = getNoteBook() + File.separatorChar + getNoteId();
        }
        if (!TextUtils.isEmpty(mOwnerId)) {
            path = mOwnerId + File.separatorChar + path;
        }
        return path;
    }

    /**
     * Produces text such as [n1(v3)] for note n1 at version 3.
     */
    public String getIdentityString() {
        return "[" + getNoteId() + "(v" + getVersion() + ")]";
    }

    public boolean hasSnippet() {
        return !TextUtils.isEmpty(getSnippetUrl());
    }

    public String getSummary() {
        return StringUtils.safeString((String) extProp.get(PROP_SUMMARY_NAME));
    }

    public void setSummary(String summary) {
        extProp.put(PROP_SUMMARY_NAME, summary);
    }

    /**
     * Uses mServerNoteBook rather than mNoteBook, so a note moved locally still gives its
     * server-side path, e.g. /b1/n1.
     */
    public String getEntryPath() {
        return "/" + mServerNoteBook + "/" + mNoteId;
    }

    /**
     * Never returns empty, while setTitle and fromCursorHelper store the raw value unchanged.
     */
    public String getTitle() {
        return TextUtils.isEmpty(mTitle) ? "无标题笔记" : mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setAppKey(String key) {
        mAppKey = key;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void setSDKKey(String key) {
        mSDKKey = key;
    }

    public String getSDKKey() {
        return mSDKKey;
    }

    public void setEntryType(final int entryType) {
        mEntryType = entryType;
    }

    public int getEntryType() {
        return mEntryType;
    }

    public boolean isReadOnly() {
        return EntryType.isReadOnly(mEntryType);
    }

    public boolean isSupport() {
        return EntryType.isSupport(mEntryType);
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

    public int getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(int noteNumber) {
        this.noteNumber = noteNumber;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setMetaDirty(boolean dirty) {
        this.isMetaDirty = dirty;
    }

    public boolean isMetaDirty() {
        return isMetaDirty;
    }

    public void setChecksum(String checkSum) {
        this.checksum = checkSum;
    }

    public String getChecksum() {
        return checksum;
    }

    public float getPosYPercent() {
        return posYPercent;
    }

    public void setPosYPercent(float posYPercent) {
        this.posYPercent = posYPercent;
    }

    /**
     * Needs mNoteBook to be set, since equals is called on it.
     */
    public boolean isMoved() {
        return !mNoteBook.equals(mServerNoteBook);
    }

    /**
     * True when the content is dirty (base-class flag), the note changed notebook, or its metadata
     * is dirty.
     */
    public boolean needSync() {
        return isDirty() || isMoved() || isMetaDirty();
    }

    public void setFromServer(boolean isFromServer) {
        this.isFromServer = isFromServer;
    }

    public boolean isFromServer() {
        return isFromServer;
    }

    public String getBackgroundId() {
        return mBackgroundId;
    }

    public void setBackgroundId(String id) {
        mBackgroundId = id;
    }

    public String getServerNoteBook() {
        return mServerNoteBook;
    }

    public String getNoteBook() {
        return mNoteBook;
    }

    /**
     * The first notebook assigned also becomes the server notebook, so a new note does not count
     * as moved. Later calls change only the local notebook until setServerNoteBook records a new
     * server value.
     */
    public void setNoteBook(String noteBook) {
        mNoteBook = noteBook;
        if (mServerNoteBook == null) {
            mServerNoteBook = noteBook;
        }
    }

    public String getNoteId() {
        return mNoteId;
    }

    public void setNoteId(String noteId) {
        mNoteId = noteId;
    }

    public boolean isSetTop() {
        return false;
    }

    /**
     * Tests the attachment bit of the PROP_TP value: a stored "6" (4 | 2) has it, "4" does not.
     */
    public boolean hasAttachment() {
        return (getNoteMetaType() & NOTE_TYPE_ATTACH) > 0;
    }

    /**
     * ORs the attachment bit into the current type and keeps the other bits, storing the result as
     * a decimal string, e.g. "4" becomes "6".
     */
    public void setHasAttachment() {
        extProp.put(PROP_TP, Integer.toString(getNoteMetaType() | NOTE_TYPE_ATTACH));
    }

    public void setExtProp(final Map<String, Object> prop) {
        extProp = prop;
    }

    public Map<String, Object> getExtProp() {
        return extProp;
    }

    /**
     * Writes "{}" when the map is null; fromCursorHelper reads this same JSON text back from the
     * props column.
     */
    public String getPropsAsStr() {
        String s;
        if (extProp == null) {
            s = "{}";
        } else {
            JSONObject jsonObject = new JSONObject(extProp);
            s = jsonObject.toString();
        }
        return s;
    }

    public void setmLastSyncTime(final long mLastSyncTime) {
        this.mLastSyncTime = mLastSyncTime;
    }

    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    public void setTags(final String[] tags) {
        this.tags = tags;
    }

    public String[] getTags() {
        return tags;
    }

    public String getSnippetUrl() {
        return StringUtils.safeString((String) extProp.get(PROP_SNIPPET));
    }

    /**
     * For FID abc the stored value is fid=abc&v=0.
     */
    public void setSnippetFID(final String FID) {
        extProp.put(PROP_SNIPPET, "fid=" + FID + "&v=0");
    }

    /**
     * A null URL is stored as "", so hasSnippet then reports false.
     */
    public void setSnippetUrl(final String snippetUrl) {
        if (null == snippetUrl) {
            extProp.put(PROP_SNIPPET, "");
        } else {
            extProp.put(PROP_SNIPPET, snippetUrl);
        }
    }

    /**
     * An absent PROP_TP means type 0 with no bits set; a present value is cast to String and
     * parsed as a decimal integer.
     */
    public int getNoteMetaType() {
        return null != extProp.get(PROP_TP) ? Integer.parseInt((String) extProp.get(PROP_TP)) : 0;
    }

    public void setNoteMetaType(String typeStr) {
        extProp.put(PROP_TP, typeStr);
    }

    /**
     * An absent key means OWNER_UNVIP; a present value is cast to String and parsed as an integer.
     */
    public int getOwnerVipState() {
        return null != extProp.get(PROP_OWNER_IS_VIP) ? Integer.parseInt((String) extProp.get(PROP_OWNER_IS_VIP)) : OWNER_UNVIP;
    }

    public int getEditorType() {
        return editorType;
    }

    public void setEditorType(final int type) {
        editorType = type;
    }

    public boolean isSearchEngineEnable() {
        return searchEngineEnable;
    }

    public void setSearchEngineEnable(boolean enable) {
        this.searchEngineEnable = enable;
    }

    public void setServerNoteBook(String noteBook) {
        mServerNoteBook = noteBook;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    @Override
    public String getPublicUrl() {
        // Returns null when public_link is absent; a present value is cast to String.
        return extProp.containsKey("public_link") ? (String) extProp.get("public_link") : null;
    }

    /**
     * Returns 0 when shareState is missing or its text is not a whole number.
     */
    @Override
    public int getSharedState() {
        int i = 0;
        if (extProp.containsKey("shareState")) {
            String stateValue = (String) extProp.get("shareState");
            try {
                i = Integer.valueOf(stateValue);
            } catch (NumberFormatException e) {
            }
        }
        return i;
    }

    @Override
    public String getSharedKey() {
        return extProp.containsKey("public_key") ? (String) extProp.get("public_key") : null;
    }

    /**
     * The flag may be a Boolean set through setCollabEnable or a String from parsed props.
     * Boolean.valueOf gives true for a String only when it is "true" in any letter case, so null
     * or other text yields false.
     */
    @Override
    public boolean isCollabEnabled() {
        boolean isEnable = false;
        if (extProp != null && extProp.containsKey("collabEnable")) {
            Object enableProp = extProp.get("collabEnable");
            if (enableProp instanceof Boolean) {
                isEnable = (Boolean) enableProp;
            } else {
                isEnable = Boolean.valueOf((String) enableProp);
            }
        }
        return isEnable;
    }

    /**
     * Creates the map if setExtProp left it null, then stores a Boolean that isCollabEnabled reads
     * directly.
     */
    public void setCollabEnable(boolean enable) {
        if (extProp == null) {
            extProp = new HashMap<String, Object>();
        }
        extProp.put("collabEnable", enable);
    }

    /**
     * A note counts as the user's own when it has no owner id; genRelativePath adds the owner id
     * as a prefix only for the other case.
     */
    public boolean isMyData() {
        return TextUtils.isEmpty(mOwnerId);
    }

    /**
     * Handles the value as a Boolean or a String in the same way as isCollabEnabled, and defaults
     * to false when the key is absent.
     */
    public boolean hasComment() {
        boolean hasComment = false;
        if (extProp != null && extProp.containsKey(PROP_HAS_COMMENT)) {
            Object hasCommentProp = extProp.get(PROP_HAS_COMMENT);
            if (hasCommentProp instanceof Boolean) {
                hasComment = (Boolean) hasCommentProp;
            } else {
                hasComment = Boolean.valueOf((String) hasCommentProp);
            }
        }
        return hasComment;
    }

    /**
     * Same handling as hasComment, keyed on PROP_COMMENT_ENABLE; setCommentEnable stores a
     * Boolean.
     */
    public boolean isCommentEnable() {
        boolean isCommentEnable = false;
        if (extProp != null && extProp.containsKey(PROP_COMMENT_ENABLE)) {
            Object isCommentEnableProp = extProp.get(PROP_COMMENT_ENABLE);
            if (isCommentEnableProp instanceof Boolean) {
                isCommentEnable = (Boolean) isCommentEnableProp;
            } else {
                isCommentEnable = Boolean.valueOf((String) isCommentEnableProp);
            }
        }
        return isCommentEnable;
    }

    public void setCommentEnable(boolean enable) {
        if (extProp == null) {
            extProp = new HashMap<String, Object>();
        }
        extProp.put(PROP_COMMENT_ENABLE, enable);
    }

    /**
     * Returns null for a cursor with no rows; otherwise the mapping is done by fromCursorHelper.
     */
    public static NoteMeta fromCursor(final Cursor cursor) {
        NoteMeta meta;
        if (cursor.getCount() <= 0) {
            meta = null;
        } else {
            CursorHelper helper = new CursorHelper(cursor);
            meta = fromCursorHelper(helper);
        }
        return meta;
    }

    /**
     * Maps database columns onto fields, using base-class setters for version, domain, transaction
     * data, shared, dirty and deleted flags, length and name path.
     */
    public static NoteMeta fromCursorHelper(final CursorHelper helper) {
        final NoteMeta noteMeta = new NoteMeta();

        noteMeta.createTime = helper.getLong("create_time");
        noteMeta.modifyTime = helper.getLong("modify_time");
        noteMeta.setVersion(helper.getInt("version"));
        noteMeta.mLastSyncTime = helper.getLong("last_sync_time");
        noteMeta.mTitle = helper.getString("title");
        noteMeta.mEntryType = helper.getInt("entry_type");
        noteMeta.mAppKey = helper.getString("app_key");
        noteMeta.mSDKKey = helper.getString("sdk_key");
        noteMeta.setDomain(helper.getInt("domain"));
        noteMeta.setTransmitId(helper.getString("transmitId"));
        noteMeta.setTransactionId(helper.getString("transactionId"));
        noteMeta.setTransactionTime(helper.getLong("transactionTime"));

        noteMeta.setPublicShared(helper.getBoolean("public_shared"));
        noteMeta.setDirty(helper.getBoolean("is_dirty"));
        noteMeta.setDeleted(helper.getBoolean("is_deleted"));

        noteMeta.isEncrypted = helper.getBoolean("is_encrypted");
        noteMeta.isSnippetHandwrite = helper.getBoolean("snippet_handwrite");

        // Local and server notebook each come from their own column, so after loading, isMoved
        // reflects the stored state and not setNoteBook's first-assignment rule.
        noteMeta.mNoteId = helper.getString("_id");
        noteMeta.mNoteBook = helper.getString("notebook");
        noteMeta.mServerNoteBook = helper.getString("server_notebook");

        noteMeta.author = helper.getString("author");
        noteMeta.sourceUrl = helper.getString("source");
        noteMeta.setLength(helper.getInt("length"));
        noteMeta.setPosYPercent(helper.getFloat("position_y_percent"));
        noteMeta.setIsFavorite(helper.getBoolean("is_favorite"));
        noteMeta.isMetaDirty = helper.getBoolean("meta_dirty");
        noteMeta.checksum = helper.getString("checksum");
        noteMeta.setNamePath(helper.getString("name_path"));

        // If the props text is not valid JSON, the note gets an empty map and a warning is logged,
        // so loading goes on without the extended properties.
        try {
            noteMeta.extProp = StringUtils.json2Map(new JSONObject(helper.getString("props")));
        } catch (JSONException e) {
            noteMeta.extProp = new HashMap<String, Object>(3);
            L.w(noteMeta, "Convert data from database error, just create a empty props.");
        }

        noteMeta.editorType = helper.getInt(NAME_EDITOR_TYPE);
        noteMeta.searchEngineEnable = helper.getBoolean("search_engine_enable");
        noteMeta.mBackgroundId = helper.getString("background_id");
        noteMeta.mOwnerId = helper.getString("ownerId");

        return noteMeta;
    }

    /**
     * Returns 0 when stateTime is missing or its text is not a whole number.
     */
    @Override
    public long getShareStateTime() {
        long l = 0L;
        if (extProp.containsKey("stateTime")) {
            String timeValue = (String) extProp.get("stateTime");
            try {
                l = Long.valueOf(timeValue);
            } catch (NumberFormatException e) {
            }
        }
        return l;
    }
}
