/*
 * Holds one entry of the note tree (a note, a file or a directory), built either from a server
 * JSON object or from a local database cursor, and converts it into a NoteBook or a NoteMeta. Both
 * factories fill the private fields directly and then parse the free-form properties text into the
 * extProp map. The sharing, collaboration, comment, owner-name and link getters read that map each
 * time they are called. Search, background, editor type and encryption are parsed from the map
 * once by fromJsonObject and kept in fields. needSync combines the two dirty flags with a check
 * for a changed parent. dealDuplicateTitle asks the DataSource about sibling titles to build a
 * unique name.
 */
package com.youdao.note.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only through the static factories, because the constructor is private.
 */
public class YDocEntryMeta extends BaseData implements YDocEntrySchema, ISharedInfo, ICollabInfo{

    private static final long serialVersionUID = -3801113917802576268L;
    /**
     * Keys read from the server entry JSON by fromJsonObject. The exceptions are PENTRY_ENCRYPTED,
     * PENTRY_SEARCH_ENGINE_ENABLE, PENTRY_BACKGROUND_ID, PENTRY_EDITOR_TYPE and
     * PENTRY_PUBLIC_LINK, which are looked up in the parsed properties map instead.
     */
    private static final String PENTRY_ID = "id";
    private static final String PENTRY_VERSION = "version";
    private static final String PENTRY_PARENT_ID = "parentId";
    private static final String PENTRY_PROPERTIES = "entryProps";
    private static final String PENTRY_SUMMARY = "summary";
    private static final String PENTRY_NAME = "name";
    private static final String PENTRY_CREATE_TIME_FOR_SORT = "createTimeForSort";
    private static final String PENTRY_MODIFY_TIME_FOR_SORT = "modifyTimeForSort";
    private static final String PENTRY_FILE_NUM = "fileNum";
    private static final String PENTRY_DIR_NUM = "dirNum";
    private static final String PENTRY_SUBTREE_FILE_NUM = "subTreeFileNum";
    private static final String PENTRY_SUBTREE_DIR_NUM = "subTreeDirNum";
    private static final String PENTRY_FILE_SIZE = "fileSize";
    private static final String PENTRY_FAVORITED = "favorited";
    private static final String PENTRY_DELETED = "deleted";
    private static final String PENTRY_ERASED = "erased";
    private static final String PENTRY_PUBLIC_SHARED = "publicShared";
    private static final String PENTRY_TAGS = "tags";
    private static final String PENTRY_DOMAIN= "domain";
    private static final String PENTRY_TYPE= "entryType";
    private static final String PENTRY_CREATE_PRODUCT = "createProduct";
    private static final String PENTRY_NAME_PATH = "namePath";
    private static final String PENTRY_DIR= "dir";
    private static final String PENTRY_ENCRYPTED = "encrypted";
    private static final String PENTRY_TRANSACTION_ID = "transactionId";
    private static final String PENTRY_TRANSACTION_TIME = "transactionTime";
    private static final String PENTRY_CHECK_SUME = "checksum";
    private static final String PENTRY_NOTE_TYPE = "notetype";
    private static final String PENTRY_SEARCH_ENGINE_ENABLE = "searchEngineEnable";
    private static final String PENTRY_BACKGROUND_ID = "bgImageId";
    private static final String PENTRY_EDITOR_TYPE = "orgEditorType";
    private static final String PENTRY_PUBLIC_LINK = "public_link";

    /**
     * Public key that isCommentEnable looks up in extProp.
     */
    public static final String PROP_COMMENT_ENABLE = "commentEnable";

    private String mEntryId;
    private int mVersion;
    private String mName;
    private String mParentId;
    /**
     * Parent id as last known to the server. fromJsonObject copies parentId into it, and
     * fromCursor reads it from its own column. needSync compares it with mParentId to detect a
     * move.
     */
    private String mServerParentId;
    private long mCreateTime;
    private long mModifyTime;
    private long  mFileNum;
    private long  mDirNum;
    private int  mSubTreeFileNum;
    private int  mSubTreeDirNum;
    private long mFileSize;
    private boolean mIsFavorited;
    private boolean mIsDeleted;
    private boolean mIsErased;
    private boolean mIsPublicShared;
    private String mTags;
    private int mDomain;
    private int mEntryType;
    private String mCreateProduct;
    private String mNamePath;
    private boolean mIsDirectory;
    private String mTransactionId = null;
    private long mTransactionTime;
    private String mTransmitId = null;
    /**
     * mIsDirty and mIsMetaDiry are set only by fromCursor and setDirty, so an entry parsed from
     * JSON starts clean.
     */
    private boolean mIsDirty = false;
    private boolean mIsMetaDiry = false;
    private boolean mIsEncrypted = false;
    private int mEditorType;
    private String mCheckSum;
    /**
     * Raw properties JSON text, taken from "entryProps" on the server or the "properties" column
     * locally.
     */
    private String mProperties;
    /**
     * Map parsed from mProperties. It stays null when that text is not valid JSON, so every reader
     * checks for null first.
     */
    private Map<String, Object> extProp;
    private boolean mSearchEngineEnable = false;
    /**
     * Null or empty for the user's own entries, which is what isMyData tests.
     */
    private String mOwnerId;
    private String mNoteBackgroundId;
    //summary的东西
    private String mSummary;
    /**
     * Trimmed copy of mSummary. It is set only by fromCursor.
     */
    private String mFormatterSummary;
    private String mNoteType;

    /**
     * Keys looked up in extProp for entries shared by another owner.
     */
    private static final String SHARE_ENTRY_OWNERID = "ownerId";
    private static final String SHARE_ENTRY_TYPE = "shareType";
    private static final String SHARE_ENTRY_OWNER_PHOTO = "ownerFigure";
    private static final String SHARE_ENTRY_OWNER_NAME = "ownerName";

    /**
     * Builds base, index and suffix into a title. For example, "a", 1 and ".note" give
     * "a(1).note".
     */
    private static final String ADVISE_TITLE_FORMAT = "%s(%s)%s";

    /**
     * Reads "shareState" from the properties map as a decimal string. Returns 0 when the map or
     * the key is missing, or when the text is not a number: "2" gives 2 and "x" gives 0.
     */
    @Override
    public int getSharedState(){
        if (extProp != null && extProp.containsKey("shareState")){
            String value = (String)extProp.get("shareState");
            try{
                return Integer.valueOf(value);
            }catch(NumberFormatException e){
                return 0;
            }
        }
        return 0;
    }

    @Override
    public String getSharedKey() {
        if (extProp != null && extProp.containsKey("public_key")){
            return (String)extProp.get("public_key");
        }
        return null;
    }

    /**
     * Same rule for "stateTime". Unlike the sort times in fromJsonObject, the value is returned
     * without scaling.
     */
    @Override
    public long getShareStateTime(){
        if(extProp != null && extProp.containsKey("stateTime")){
            String value = (String)extProp.get("stateTime");
            try{
                return Long.valueOf(value);
            } catch(NumberFormatException e){
                return 0;
            }
        }
        return 0;
    }

    /**
     * Accepts either a Boolean or a string value. Boolean.valueOf is true only for "true" in any
     * letter case, so "yes" or a null value give false.
     */
    @Override
    public boolean isCollabEnabled() {
        boolean isChecked = false;
        if(extProp != null && extProp.containsKey("collabEnable")) {
            Object o = extProp.get("collabEnable");
            if(o instanceof Boolean){
                isChecked = (Boolean)o;
            } else {
                isChecked = Boolean.valueOf((String)o);
            }
        }
        return isChecked;
    }

    /**
     * Same Boolean-or-string rule as isCollabEnabled, applied to PROP_COMMENT_ENABLE.
     */
    public boolean isCommentEnable() {
        boolean isChecked = false;
        if(extProp != null && extProp.containsKey(PROP_COMMENT_ENABLE)) {
            Object o = extProp.get(PROP_COMMENT_ENABLE);
            if(o instanceof Boolean){
                isChecked = (Boolean)o;
            } else {
                isChecked = Boolean.valueOf((String)o);
            }
        }
        return isChecked;
    }

    private YDocEntryMeta(){
    }

    public String getEntryId() {
        return mEntryId;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String mParentId) {
        this.mParentId = mParentId;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public long getModifyTime() {
        return mModifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.mModifyTime = modifyTime;
    }

    public long getTransactionTime() {
        return mTransactionTime;
    }

    public long getFileNum() {
        return mFileNum;
    }

    public long getDirNum() {
        return mDirNum;
    }

    public long getSubTreeFileNum() {
        return mSubTreeFileNum;
    }

    public long getSubTreeDirNum() {
        return mSubTreeDirNum;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getServerParentId() {
        return mServerParentId;
    }

    public boolean isMetaDirty() {
        return mIsMetaDiry;
    }

    public boolean isFavorited() {
        return mIsFavorited;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public boolean isErased() {
        return mIsErased;
    }

    public boolean isPublicShared() {
        return mIsPublicShared;
    }

    public String getTags() {
        return mTags;
    }

    public int getDomain() {
        return mDomain;
    }

    public int getEntryType() {
        return mEntryType;
    }

    public String getCreateProduct() {
        return mCreateProduct;
    }

    public String getNamePath() {
        return mNamePath;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public String getProperties() {
        return mProperties;
    }

    public String getTransmitId() {
        return mTransmitId;
    }

    public void setTransmitId(String transmitId) {
        this.mTransmitId = transmitId;
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    public void setDirty(boolean isDirty) {
        this.mIsDirty = isDirty;
    }

    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    public void setEncrypt(boolean isEncrypted){
        this.mIsEncrypted = isEncrypted;
    }

    public String getSummary(){
        return mSummary;
    }

    public String getFormattedSummary(){
        return mFormatterSummary;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String mTransactionId) {
        this.mTransactionId = mTransactionId;
    }

    public void setTransactionTime(long mTransactionTime) {
        this.mTransactionTime = mTransactionTime;
    }

    public String getCheckSum(){
        return mCheckSum;
    }
    public boolean isSearchEngineEnable(){
        return mSearchEngineEnable;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        this.mOwnerId = ownerId;
    }

    /**
     * Read from extProp on each call, and null when the key is absent.
     */
    public String getOwnerName() {
        if(extProp != null && extProp.containsKey(SHARE_ENTRY_OWNER_NAME)) {
            return (String)extProp.get(SHARE_ENTRY_OWNER_NAME);
        } else {
            return null;
        }
    }

    /**
     * Like getOwnerName, this reads the link from the properties map on each call.
     */
    @Override
    public String getPublicUrl() {
        if(extProp != null && extProp.containsKey(PENTRY_PUBLIC_LINK))
        {
            return (String) extProp.get(PENTRY_PUBLIC_LINK);
        } else {
            return null;
        }
    }

    public String getNoteBackGroundId() {
        return mNoteBackgroundId;
    }

    /**
     * True when no owner id is set. Entries built by fromShareEntryJsonObject whose properties
     * carry an ownerId give false.
     */
    public boolean isMyData() {
        return TextUtils.isEmpty(mOwnerId);
    }

    public int getEditorType(){
        return mEditorType;
    }


    /**
     * Parses the entry as a regular one, then copies ownerId out of the properties. Plain
     * fromJsonObject leaves mOwnerId null.
     */
    public static YDocEntryMeta fromShareEntryJsonObject(JSONObject jsonObject) throws JSONException{
        YDocEntryMeta yDocEntry = fromJsonObject(jsonObject);
        if(yDocEntry.extProp != null && yDocEntry.extProp.containsKey(SHARE_ENTRY_OWNERID)){
            yDocEntry.mOwnerId = (String) yDocEntry.extProp.get(SHARE_ENTRY_OWNERID);
        }
        return yDocEntry;
    }
    /**
     * getString, getInt and getLong throw JSONException when id, version, name, domain or any of
     * the four counters is missing. Every other field falls back to an opt default.
     */
    public static YDocEntryMeta fromJsonObject(JSONObject entryJsonObject) throws JSONException{
        YDocEntryMeta yDocEntry = new YDocEntryMeta();
        yDocEntry.mEntryId = entryJsonObject.getString(PENTRY_ID);
        yDocEntry.mVersion = entryJsonObject.getInt(PENTRY_VERSION);
        yDocEntry.mName = entryJsonObject.getString(PENTRY_NAME);
        yDocEntry.mParentId = entryJsonObject.optString(PENTRY_PARENT_ID,null);
        // Setting the server parent equal to the parent means a freshly parsed entry does not
        // count as moved in needSync.
        yDocEntry.mServerParentId = yDocEntry.mParentId;
        // The server gives seconds and the fields hold milliseconds, so 12 becomes 12000. A
        // missing key gives 0.
        yDocEntry.mCreateTime = entryJsonObject.optLong(PENTRY_CREATE_TIME_FOR_SORT) * 1000;
        yDocEntry.mModifyTime = entryJsonObject.optLong(PENTRY_MODIFY_TIME_FOR_SORT) * 1000;
        yDocEntry.mTransactionId = entryJsonObject.optString(PENTRY_TRANSACTION_ID);
        // An empty transaction id becomes null with time 0, so a transaction time is kept only
        // alongside an id.
        if(TextUtils.isEmpty(yDocEntry.mTransactionId)){
            yDocEntry.mTransactionId = null;
            yDocEntry.mTransactionTime = 0;
        } else {
            yDocEntry.mTransactionTime = entryJsonObject.optLong(PENTRY_TRANSACTION_TIME) * 1000;
        }
        yDocEntry.mCheckSum = entryJsonObject.optString(PENTRY_CHECK_SUME);
        yDocEntry.mFileNum = entryJsonObject.getLong(PENTRY_FILE_NUM);
        yDocEntry.mDirNum = entryJsonObject.getLong(PENTRY_DIR_NUM);
        yDocEntry.mSubTreeFileNum = entryJsonObject.getInt(PENTRY_SUBTREE_FILE_NUM);
        yDocEntry.mSubTreeDirNum = entryJsonObject.getInt(PENTRY_SUBTREE_DIR_NUM);
        yDocEntry.mFileSize = entryJsonObject.optLong(PENTRY_FILE_SIZE,0);
        yDocEntry.mIsFavorited = toBool(entryJsonObject,PENTRY_FAVORITED);
        yDocEntry.mIsDeleted = toBool(entryJsonObject,PENTRY_DELETED);
        yDocEntry.mIsErased = toBool(entryJsonObject,PENTRY_ERASED);
        yDocEntry.mIsPublicShared = toBool(entryJsonObject,PENTRY_PUBLIC_SHARED);
        yDocEntry.mTags = entryJsonObject.optString(PENTRY_TAGS);
        yDocEntry.mDomain = entryJsonObject.getInt(PENTRY_DOMAIN);
        // A missing entryType gives -1, which equals EntryType.UNDEFINED.
        yDocEntry.mEntryType = entryJsonObject.optInt(PENTRY_TYPE,-1);
        yDocEntry.mCreateProduct = entryJsonObject.optString(PENTRY_CREATE_PRODUCT);
        yDocEntry.mNamePath = entryJsonObject.optString(PENTRY_NAME_PATH);
        yDocEntry.mIsDirectory = toBool(entryJsonObject ,PENTRY_DIR);
        yDocEntry.mProperties = entryJsonObject.optString(PENTRY_PROPERTIES);
        yDocEntry.mSummary = entryJsonObject.optString(PENTRY_SUMMARY);
        if(null==yDocEntry.mSummary){
            yDocEntry.mSummary = "";
        }
        yDocEntry.mNoteType = entryJsonObject.optString(PENTRY_NOTE_TYPE);
        // Must run before the four parse calls below, because they all read extProp and return
        // their defaults while it is null.
        try {
            yDocEntry.extProp = StringUtils.json2Map(new JSONObject(yDocEntry.mProperties));
        } catch (JSONException e) {
            /*properties are not valid JSON, leave extProp null.*/
        }

        // These values are stored once here; toNoteBook and toNoteMeta copy them.
        yDocEntry.mSearchEngineEnable = yDocEntry.parseSearchEngineEnableProp();
        yDocEntry.mNoteBackgroundId = yDocEntry.parseBackgroundIdProp();
        yDocEntry.mEditorType = yDocEntry.parseEditorType();
        yDocEntry.mIsEncrypted = yDocEntry.parseEncryptedProp();
        return yDocEntry;
    }

    /**
     * Reads by local column name. Times are taken as stored, without the scaling that
     * fromJsonObject applies.
     */
    public static YDocEntryMeta fromCursor(Cursor cursor){
        CursorHelper helper = new CursorHelper(cursor);
        YDocEntryMeta yDocEntry = new YDocEntryMeta();
        yDocEntry.mEntryId = helper.getString("_id");
        yDocEntry.mOwnerId = helper.getString("ownerId");
        yDocEntry.mVersion = helper.getInt("version");
        yDocEntry.mName = helper.getString("name");
        yDocEntry.mParentId = helper.getString("parent_id");
        yDocEntry.mServerParentId = helper.getString("server_parent_id");
        yDocEntry.mCreateTime = helper.getLong("create_time");
        yDocEntry.mModifyTime = helper.getLong("modify_time");
        yDocEntry.mTransactionId = helper.getString("transaction_id");
        yDocEntry.mTransactionTime = helper.getLong("transaction_time");
        yDocEntry.mFileSize = helper.getLong("file_size");
        yDocEntry.mIsFavorited = helper.getBoolean("is_favorited");
        yDocEntry.mIsDeleted = helper.getBoolean("is_deleted");
        yDocEntry.mIsPublicShared = helper.getBoolean("is_public_shared");
        yDocEntry.mDomain = helper.getInt("domain");
        yDocEntry.mEntryType = helper.getInt("entry_type");
        yDocEntry.mIsDirectory = helper.getBoolean("is_directory");
        yDocEntry.mProperties = helper.getString("properties");
        // The summary comes from the "dg" property, and only for non-directories. If the
        // properties are not valid JSON, the empty catch leaves both summaries unset.
        try{
            yDocEntry.extProp = StringUtils.json2Map(new JSONObject(yDocEntry.mProperties));
            if (!yDocEntry.isDirectory()) {
                if (yDocEntry.extProp.containsKey("dg")) {
                    yDocEntry.mSummary = StringUtils.safeString((String) yDocEntry.extProp.get("dg"));
                    yDocEntry.mFormatterSummary = StringUtils.trim(yDocEntry.mSummary);
                }
            }

        }catch (JSONException e){}
        // Encryption, search, background and editor type are read from their own columns here
        // rather than re-parsed from the properties.
        yDocEntry.mIsEncrypted = helper.getBoolean("is_encrypted");
        yDocEntry.mTransmitId = helper.getString("transmit_id");
        yDocEntry.mIsDirty = helper.getBoolean("is_dirty");
        yDocEntry.mIsMetaDiry = helper.getBoolean("metaDirty");
        yDocEntry.mSearchEngineEnable = helper.getBoolean("search_engine_enable");
        yDocEntry.mNoteBackgroundId = helper.getString("note_background_id");
        yDocEntry.mEditorType = helper.getInt("note_editor_type");
        yDocEntry.mCheckSum = helper.getString("checksum");

        return yDocEntry;
    }

    /**
     * Appends one entry per row to dest and returns that same list. The cursor is closed in
     * finally even when a row throws, so callers must not use it afterwards.
     */
    public static List<YDocEntryMeta> fillListFromCursor(Cursor cursor, List<YDocEntryMeta> dest) {
        try{
            if(cursor.moveToFirst()){
                do{
                    dest.add(fromCursor(cursor));

                }while(cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return dest;
    }

    /**
     * True when the content or the metadata is dirty, or when the local parent differs from the
     * server parent. For example, a setParentId("b") on an entry whose server parent is "a"
     * requests a sync.
     */
    public boolean needSync(){
        return mIsDirty || mIsMetaDiry || !mParentId.equals(mServerParentId);
    }


    /**
     * Convenience for raw text. Malformed JSON throws JSONException before any field is read.
     */
    public static YDocEntryMeta fromJsonObject(String jsonStr) throws JSONException{
        JSONObject jsonObject = new JSONObject(jsonStr);
        return fromJsonObject(jsonObject);
    }
    /**
     * Same Boolean-or-string rule as isCollabEnabled, applied to the "encrypted" property.
     */
    private boolean parseEncryptedProp(){
        boolean isEncrypted = false;
        if(extProp != null && extProp.containsKey(PENTRY_ENCRYPTED)){
            Object value = extProp.get(PENTRY_ENCRYPTED);
            if(value instanceof Boolean){
                isEncrypted = (Boolean)value;
            }else{
                isEncrypted = Boolean.valueOf((String)value);
            }
        }
        return isEncrypted;
    }

    /**
     * Expects a decimal string. Any failure, including a non-string value, leaves the type at 0.
     */
    private int parseEditorType(){
        int type = 0;
        if(extProp != null && extProp.containsKey(PENTRY_EDITOR_TYPE)){
            Object value = extProp.get(PENTRY_EDITOR_TYPE);
            try{
                type = Integer.parseInt((String)value);
            }catch (Exception e){}
        }
        return type;
    }

    private boolean parseSearchEngineEnableProp(){
        boolean enable = false;
        if(extProp != null && extProp.containsKey(PENTRY_SEARCH_ENGINE_ENABLE)){
            Object obj = extProp.get(PENTRY_SEARCH_ENGINE_ENABLE);
            if(obj instanceof Boolean){
                enable = (Boolean)obj;
            }else {
                enable = Boolean.valueOf((String)obj);
            }
        }
        return enable;
    }

    /**
     * When the key is absent, the id falls back to the literal "d-00". Non-string values are
     * converted with String.valueOf, so 3 becomes "3".
     */
    private String parseBackgroundIdProp(){
        String id = "d-00";
        if(extProp != null && extProp.containsKey(PENTRY_BACKGROUND_ID)){
            Object obj = extProp.get(PENTRY_BACKGROUND_ID);
            if(obj instanceof String){
                id = (String)obj;
            } else {
                id = String.valueOf(obj);
            }
        }
        return id;
    }

    /**
     * An erased entry counts as deleted. The note number is the sum of subtree files and subtree
     * directories, for example 3 + 2 = 5. The download and offline flags always start false.
     */
    public NoteBook toNoteBook(){
        NoteBook notebook = new NoteBook(mEntryId,mName);
        notebook.setCreateTime(mCreateTime);
        notebook.setModifyTime(mModifyTime);
        notebook.setDeleted(mIsDeleted || mIsErased);
        notebook.setDirty(mIsDirty);
        notebook.setVersion(mVersion);
        notebook.setParentID(mParentId);
        notebook.setLength(mFileSize);
        notebook.setNoteNumber(mSubTreeFileNum + mSubTreeDirNum);
        notebook.setNotesAllDownloaded(false);
        notebook.setOffline(false);
        notebook.setEncrypted(mIsEncrypted);
        notebook.setTransactionId(mTransactionId);
        notebook.setTransactionTime(mTransactionTime);
        notebook.setNamePath(mNamePath);
        notebook.setSearchEngineEnable(mSearchEngineEnable);
        notebook.setOwnerId(mOwnerId);
        notebook.setPublicShared(mIsPublicShared);
        return notebook;
    }

    /**
     * Copies the common fields, then adds the property-based fields only when extProp was parsed.
     */
    public NoteMeta toNoteMeta(){
        NoteMeta noteMeta = new NoteMeta();
        noteMeta.setNoteId(mEntryId);
        noteMeta.setVersion(mVersion);
        noteMeta.setTitle(mName);
        // Erased entries are reported as deleted, the same as in toNoteBook.
        noteMeta.setDeleted(mIsDeleted || mIsErased);
        noteMeta.setCreateTime(mCreateTime);
        noteMeta.setModifyTime(mModifyTime);
        noteMeta.setAppKey(mCreateProduct);
        noteMeta.setEntryType(mEntryType);
        // Tags are stored comma-separated, so "a,b" becomes {"a", "b"}.
        noteMeta.setTags(null != mTags ? mTags.split(",") : null);
        noteMeta.setLength(mFileSize);
        noteMeta.setNoteBook(mParentId);
        noteMeta.setChecksum(mCheckSum);
        noteMeta.setTransactionId(mTransactionId);
        noteMeta.setTransactionTime(mTransactionTime);
        noteMeta.setTransmitId(mTransmitId);
        noteMeta.setDomain(mDomain);
        noteMeta.setNamePath(mNamePath);
        noteMeta.setEncrypted(mIsEncrypted);
        noteMeta.setEditorType(mEditorType);
        noteMeta.setSearchEngineEnable(mSearchEngineEnable);
        noteMeta.setBackgroundId(mNoteBackgroundId);
        noteMeta.setPublicShared(mIsPublicShared);
        if(null != extProp){
            noteMeta.setExtProp(extProp);
            noteMeta.setSummary(mSummary);
            if (!TextUtils.isEmpty(mNoteType)){
                noteMeta.setNoteMetaType(mNoteType);
            }
            // The entry is marked as a handwriting snippet when "hwthmurl" is present and
            // non-empty.
            noteMeta.setIsSnippetHandwrite(extProp.containsKey("hwthmurl")
                    && !TextUtils.isEmpty((String)extProp.get("hwthmurl")));
            // The snippet URL is cleared unless the note type has the NOTE_TYPE_THUMBNAIL bit set.
            if ((noteMeta.getNoteMetaType() & NoteMeta.NOTE_TYPE_THUMBNAIL) == 0) {
                noteMeta.setSnippetUrl(null);
            }
        }
        // Set unconditionally, so an entry built by fromCursor is also marked as from the server.
        noteMeta.setFromServer(true);
        noteMeta.setOwnerId(mOwnerId);
        return noteMeta;
    }

    /**
     * Returns the first free title in the form base(n)suffix under pentryId, or null when the
     * given title itself is free. A match that is deleted, or that is the entry itself, counts as
     * free.
     */
    public static String dealDuplicateTitle(final String entryId,
                                            String title,
                                            final String pentryId,
                                            final DataSource dataSource,
                                            final boolean isDir) {
        //现在新建如果有同名，他們是原來名字後面添加遞增的數字，加個，如：測試.note --> 測試(1).note ,測試(2).note
        int index=0;
        String afterStr, beforeFormatStr, afterFormatStr = "";
        String suffixName = "";
        if (isDir) {
            afterStr = title;
        } else {
            // Only a dot after the first character splits off a suffix. For example, "a.note"
            // gives "a" and ".note", while ".note" is kept whole and yields ".note(1)".
            // Directories never split, so "a.b" yields "a.b(1)".
            int suffixIndex = title.lastIndexOf(".");
            if (suffixIndex > 0) {
                afterStr=title.substring(0, suffixIndex);
                suffixName = title.substring(suffixIndex);
            }else {
                afterStr=title;
            }
        }
        beforeFormatStr = afterStr;
        // Each pass looks up the next candidate. For example, if "a.note" and "a(1).note" are both
        // taken, the loop stops at "a(2).note".
        YDocEntryMeta p1StyleFile = dataSource.getYDocEntryByTitle(pentryId, title);
        while (true) {
            if (p1StyleFile == null
                    || p1StyleFile.isDeleted()
                    || p1StyleFile.getEntryId().equals(entryId)) {
                //達到以上3個條件之一，就不循環了
                break;
            }
            index++;
            afterStr = beforeFormatStr;
            afterFormatStr = String.format(ADVISE_TITLE_FORMAT, afterStr, index,
                    suffixName);
            p1StyleFile = dataSource.getYDocEntryByTitle(pentryId,
                    afterFormatStr);
        }
        // afterFormatStr stays empty only when the original title was free on the first lookup.
        if (!TextUtils.isEmpty(afterFormatStr)) {
            return afterFormatStr;
        }
        return null;
    }
}
