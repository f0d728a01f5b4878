/*
 * Describes one entry in a group's file tree, whose kind is given by domain, together with
 * version, draft, comment-count and permission data. It is filled either from server JSON or from
 * a database row. The JSON path requires most fields, registers creator and modifier and carries
 * over the locally stored dirtyNoteIndexNum. The row path restores every column, including
 * local-only state such as downloaded and transmitId. genRelativePath and genRelativeDir lay out
 * local storage as group/file/version. The allow methods decide read and write permission from
 * accessCode, falling back to authCode when accessCode is 0.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseMetaData;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupFileMeta extends BaseMetaData {

    private static final long serialVersionUID = -1399872752898377480L;

    private static final String NAME_FILEID = "fileId";

    private static final String NAME_GROUPID = "groupId";

    private static final String NAME_PARENTID = "parentId";

    private static final String NAME_DIRECTORY = "dir";

    private static final String NAME_CHILD_NUM = "childrenNum";

    private static final String NAME_FILE_NAME = "name";

    private static final String NAME_CREATE_TIME = "createTime";

    private static final String NAME_LAST_UPDATE_TIME = "lastUpdateTime";

    private static final String NAME_CREATOR = "creator";

    private static final String NAME_MODIFIER = "modifier";

    private static final String NAME_USER_NAME = "name";

    private static final String NAME_USER_ID = "userId";

    private static final String NAME_USER_PHOTO = "photo";

    private static final String NAME_USER_MODIFY_TIME = "userModifyTime";

    private static final String NAME_DELETED = "deleted";

    private static final String NAME_SIZE = "size";

    private static final String NAME_VERSION = "version";

    private static final String NAME_HISTORY = "historyVersion";

    private static final String NAME_DRAFT = "draft";

    private static final String NAME_DRAFTREMOVED = "draftRemoved";

    private static final String NAME_DRAFT_ID = "draftId";

    private static final String NAME_TITLE = "title";

    private static final String NAME_COMMENT_NUM = "commentNum";

    private static final String NAME_PROP = "properties";

    private static final String NAME_EDITOR_TYPE = "editorType";

    private static final String NAME_AUTH_CODE = "authCode";

    private static final String NAME_AUTH_TYPE = "authType";

    private static final String NAME_ACCESS_CODE = "accessCode";

    public static final int VERSION_NULL = -1;

    public static final int DOMAIN_NOTE = 0;
    public static final int DOMAIN_FILE = 1;
    public static final int DOMAIN_TABLE = 2;

    public static final String BUNDLE_GROUP_FILE_META = "BUNDLE_GROUP_FILE_META";
    public static final String BUNDLE_GROUP_ALLOW_HISTORY = "BUNDLE_GROUP_ALLOW_HISTORY";

    /**
     * Bit flags: user write 1, user read 2, manager write 16, manager read 32. AUTH_ALL (255) sets
     * every bit of the low byte, so all four checks pass.
     */
    public static final int AUTH_USER_WRITE = 1;
    public static final int AUTH_USER_READ = 2;
    public static final int AUTH_MANAGER_WRITE = 16;
    public static final int AUTH_MANAGER_READ = 32;
    public static final int AUTH_ALL = 255;

    public static final String NAME_DOMAIN = "domain";

    /**
     * Unlike the auth flags, these bits make no distinction between users and managers.
     * ACCESS_CODE_ALL (255) contains both bits.
     */
    public static final int ACCESS_WRITE = 1;
    public static final int ACCESS_READ = 2;
    public static final int ACCESS_CODE_ALL = 255;

    protected long fileID;
    protected long groupID;
    protected long parentID = 0;
    protected boolean isDir;
    protected String fileName;

    protected GroupUserMeta creator;
    protected GroupUserMeta modifier;
    protected long childNum;
    protected long createTime;
    protected long lastUpdateTime;
    /**
     * Only fromCursorHelper sets this, so a meta parsed from JSON reports not downloaded.
     */
    protected boolean downloaded = false;
    protected int editorType;

    /**
     * Defaults to "" and is only restored from a database row. JSON parsing never changes it.
     */
    private String transmitId = "";
    private boolean historyVersion = false;

    public GroupFileMeta() {
    }

    /**
     * For example, fileID 123 at version 4 gives "123_4", which parseFileIdWithVersionStr splits
     * back apart.
     */
    public String getFileIDWithVersion() {
        return getFileID() + "_" + getVersion();
    }

    /**
     * Returns the two parts as unparsed strings: "123_4" gives ["123", "4"], and "123" or "1_2_3"
     * gives null. Because split drops trailing empty parts, "123_" also gives null, while "_4"
     * gives ["", "4"]. A null argument throws NullPointerException.
     */
    public static String[] parseFileIdWithVersionStr(String sfidWithVersion) {
        String[] tmpIds = sfidWithVersion.split("_");
        if (tmpIds == null || tmpIds.length != 2) { // 格式不对了
            return null;
        }
        return tmpIds;
    }

    public long getFileID() {
        return fileID;
    }

    public void setFileID(long fileID) {
        this.fileID = fileID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public long getParentID() {
        return parentID;
    }

    public void setParentID(long parentID) {
        this.parentID = parentID;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * A null file name counts as not an image. Otherwise the extension check is left to
     * FileUtils.isImage.
     */
    public boolean isImage() {
        return fileName != null ? FileUtils.isImage(fileName) : false;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public GroupUserMeta getCreator() {
        return creator;
    }

    public void setCreator(GroupUserMeta creator) {
        this.creator = creator;
    }

    public GroupUserMeta getModifier() {
        return modifier;
    }

    public void setModifier(GroupUserMeta modifier) {
        this.modifier = modifier;
    }

    public boolean isDir() {
        return isDir;
    }

    public void setDir(boolean isDir) {
        this.isDir = isDir;
    }

    public long getChildNum() {
        return childNum;
    }

    public void setChildNum(long childNum) {
        this.childNum = childNum;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public String getTransmitId() {
        return transmitId;
    }

    @Override
    public void setTransmitId(String transmitId) {
        this.transmitId = transmitId;
    }

    public boolean isHistoryVersion() {
        return historyVersion;
    }

    public void setHistoryVersion(boolean historyVersion) {
        this.historyVersion = historyVersion;
    }

    @Override
    public int getDomain() {
        return domain;
    }

    @Override
    public void setDomain(int domain) {
        this.domain = domain;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDraftId() {
        return draftId;
    }

    public void setDraftId(long draftId) {
        this.draftId = draftId;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getEditorType() {
        return editorType;
    }

    public void setEditorType(int editorType) {
        this.editorType = editorType;
    }

    public int getAuthCode() {
        return authCode;
    }

    public void setAuthCode(int authCode) {
        this.authCode = authCode;
    }

    public int getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(int accessCode) {
        this.accessCode = accessCode;
    }

    public int getDirtyNoteIndexNum() {
        return dirtyNoteIndexNum;
    }

    public void setDirtyNoteIndexNum(int dirtyNoteIndexNum) {
        this.dirtyNoteIndexNum = dirtyNoteIndexNum;
    }

    /**
     * Until parsing sets them, these defaults make an entry a file with full auth and access
     * codes, so every allow method returns true.
     */
    protected int domain = DOMAIN_FILE;
    protected boolean isDraft = false;
    protected String title = "";
    protected long draftId = 0;
    protected int commentNum = 0;
    protected int authCode = AUTH_ALL;
    protected int accessCode = ACCESS_CODE_ALL;

    /**
     * Local-only value that the server never sends. fromJsonObject copies it from the stored meta
     * so that a server refresh does not reset it.
     */
    protected int dirtyNoteIndexNum = 0;

    public static GroupFileMeta fromJsonObject(JSONObject json) throws JSONException {
        GroupFileMeta meta = new GroupFileMeta();
        return fromJsonObject(json, meta);
    }

    /**
     * Overwrites the given meta in place and returns it. fileId, groupId, parentId, name,
     * createTime, lastUpdateTime, creator, modifier, version, size and domain are required, and
     * title too for notes; a missing one throws JSONException. Fields absent from JSON, such as
     * downloaded, transmitId, isDraft and draftId, keep whatever the passed meta already held.
     */
    public static GroupFileMeta fromJsonObject(JSONObject json, GroupFileMeta meta) throws JSONException {
        meta.fileID = json.getLong(NAME_FILEID);
        meta.groupID = json.getLong(NAME_GROUPID);
        meta.parentID = json.getLong(NAME_PARENTID);

        // With no "dir" key the entry is a plain file with childNum 0. When the key is present,
        // childrenNum still defaults to 0 if missing.
        if (json.has(NAME_DIRECTORY)) {
            meta.isDir = toBool(json, NAME_DIRECTORY);
            meta.childNum = json.optLong(NAME_CHILD_NUM);
        } else {
            meta.isDir = false;
            meta.childNum = 0;
        }

        meta.fileName = json.getString(NAME_FILE_NAME);
        meta.createTime = json.getLong(NAME_CREATE_TIME);
        meta.lastUpdateTime = json.getLong(NAME_LAST_UPDATE_TIME);

        // Creator and modifier each need userId and name, while photo and userModifyTime are
        // optional. Both users are registered through updateGroupUserMeta as a side effect of
        // parsing.
        JSONObject creatorJson = json.getJSONObject(NAME_CREATOR);
        GroupUserMeta creator = GroupUserMeta.updateGroupUserMeta(
                creatorJson.getString(NAME_USER_ID),
                creatorJson.getString(NAME_USER_NAME),
                creatorJson.optString(NAME_USER_PHOTO),
                creatorJson.optLong(NAME_USER_MODIFY_TIME));
        meta.creator = creator;

        JSONObject modifierJson = json.getJSONObject(NAME_MODIFIER);
        GroupUserMeta modifier = GroupUserMeta.updateGroupUserMeta(
                modifierJson.getString(NAME_USER_ID),
                modifierJson.getString(NAME_USER_NAME),
                modifierJson.optString(NAME_USER_PHOTO),
                modifierJson.optLong(NAME_USER_MODIFY_TIME));
        meta.modifier = modifier;

        meta.setVersion(json.getInt(NAME_VERSION));
        meta.setLength(json.getLong(NAME_SIZE));
        meta.setDeleted(toBool(json, NAME_DELETED));

        meta.historyVersion = toBool(json, NAME_HISTORY);
        // A meta parsed from the server is marked as not dirty.
        meta.setDirty(false);
        int domain = json.getInt(NAME_DOMAIN);
        meta.setDomain(domain);
        // Only notes read a title. Other domains keep the meta's previous title, which is "" on a
        // new meta.
        if (domain == DOMAIN_NOTE) {
            meta.setTitle(json.getString(NAME_TITLE));
        }
        meta.commentNum = json.optInt(NAME_COMMENT_NUM);

        // editorType is only taken from the nested properties object. When that is absent, the
        // previous value is kept.
        if (json.has(NAME_PROP)) {
            meta.editorType = json.getJSONObject(NAME_PROP).optInt(NAME_EDITOR_TYPE);
        }

        // When authCode or accessCode is absent, the previous value stays, which is 255 on a new
        // meta and grants every permission.
        if (json.has(NAME_AUTH_CODE)) {
            meta.authCode = json.getInt(NAME_AUTH_CODE);
        }

        if (json.has(NAME_ACCESS_CODE)) {
            meta.accessCode = json.getInt(NAME_ACCESS_CODE);
        }

        // 沿用本地已存meta的dirtyNoteIndexNum
        GroupFileMeta oldGroupFileMeta = YNoteApplication.getInstance().getDataSource().
                getGroupFileMetaById(meta.fileID);
        // The lookup is by fileID alone, so the stored value carries across versions. A file with
        // no stored meta starts at 0. The data source must therefore be available while parsing.
        if (oldGroupFileMeta != null) {
            meta.setDirtyNoteIndexNum(oldGroupFileMeta.getDirtyNoteIndexNum());
        } else {
            meta.setDirtyNoteIndexNum(0);
        }
        return meta;
    }

    public static GroupFileMeta fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        GroupFileMeta meta = new GroupFileMeta();
        return fromCursorHelper(helper, meta);
    }

    /**
     * Restores every stored column onto the given meta, including local state that JSON never
     * carries: dirty flag, downloaded, transmitId, draft and draftId. Creator and modifier are
     * resolved from their stored ids through getGroupUserMetaById.
     */
    public static GroupFileMeta fromCursorHelper(CursorHelper helper, GroupFileMeta meta) {
        meta.fileID = helper.getLong("_id");
        meta.groupID = helper.getLong("group_id");
        meta.parentID = helper.getLong("parent_id");
        meta.fileName = helper.getString("filename");
        meta.setLength(helper.getLong("length"));
        meta.setVersion(helper.getInt("version"));
        String creatorId = helper.getString("creator");
        meta.creator = GroupUserMeta.getGroupUserMetaById(creatorId);
        String modifierId = helper.getString("modifier");
        meta.modifier = GroupUserMeta.getGroupUserMetaById(modifierId);
        meta.isDir = helper.getBoolean("directory");
        meta.setDirty(helper.getBoolean("is_dirty"));
        meta.setDeleted(helper.getBoolean("is_deleted"));
        meta.childNum = helper.getLong("childNum");
        meta.downloaded = helper.getBoolean("downloaded");
        meta.createTime = helper.getLong("create_time");
        meta.lastUpdateTime = helper.getLong("lastUpdateTime");
        meta.historyVersion = helper.getBoolean("historyVersion");
        meta.transmitId = helper.getString("transmit_id");
        meta.domain = helper.getInt("domain");
        meta.title = helper.getString("title");
        meta.draftId = helper.getLong("draftId");
        meta.isDraft = helper.getBoolean("draft");
        meta.commentNum = helper.getInt("commentNum");
        meta.editorType = helper.getInt("editorType");
        meta.authCode = helper.getInt("authCode");
        meta.accessCode = helper.getInt("accessCode");
        meta.dirtyNoteIndexNum = helper.getInt("dirty_note_index_num");
        return meta;
    }

    // 生成相对路径
    public String genRelativePath() {
        // For example, group 5, file 123, version 4 and name "docs/a.txt" give "5/123/4/a.txt"
        // where the separator is '/'.
        return "" + getGroupID() + File.separatorChar + getFileID()
                + File.separatorChar + getVersion() + File.separatorChar
                + toLocalFileName(getFileName());
    }

    /**
     * Keeps only the last path component, so a name containing separators stays inside the version
     * directory. "." and ".." become "_" and "__", and a null name becomes "null" through
     * String.valueOf.
     */
    private static String toLocalFileName(String name) {
        String base = new File(String.valueOf(name)).getName();
        if (".".equals(base) || "..".equals(base)) {
            return base.replace('.', '_');
        }
        return base;
    }

    // 生成相对目录
    public String genRelativeDir() {
        // The same prefix as genRelativePath without the file name, that is, the directory that
        // holds the file.
        return "" + getGroupID() + File.separatorChar + getFileID()
                + File.separatorChar + getVersion();
    }

    /**
     * A nonzero accessCode decides alone, with the same bit for users and managers. When it is 0,
     * authCode decides, and an authCode of 0 allows everything. For example, accessCode 0 with
     * authCode 2 allows user read, but manager read fails because 2 & 32 is 0. accessCode 2 allows
     * read whatever authCode is.
     */
    public boolean allowUserRead() {
        if (accessCode == 0) {
            return authCode == 0 || ((authCode & AUTH_USER_READ) != 0);
        } else {
            return (accessCode & ACCESS_READ) != 0;
        }
    }

    /**
     * Same rule for writing: accessCode bit 1 when nonzero, otherwise authCode bit 1 or an
     * authCode of 0.
     */
    public boolean allowUserWrite() {
        if (accessCode == 0) {
            return authCode == 0 || ((authCode & AUTH_USER_WRITE) != 0);
        } else {
            return (accessCode & ACCESS_WRITE) != 0;
        }
    }

    /**
     * Uses the same ACCESS_READ bit as allowUserRead when accessCode is nonzero. Only the authCode
     * fallback differs, checking bit 32.
     */
    public boolean allowManagerRead() {
        if (accessCode == 0) {
            return authCode == 0 || ((authCode & AUTH_MANAGER_READ) != 0);
        } else {
            return (accessCode & ACCESS_READ) != 0;
        }
    }

    /**
     * With accessCode nonzero this matches allowUserWrite. The authCode fallback checks bit 16.
     */
    public boolean allowManagerWrite() {
        if (accessCode == 0) {
            return authCode == 0 || ((authCode & AUTH_MANAGER_WRITE) != 0);
        } else {
            return (accessCode & ACCESS_WRITE) != 0;
        }
    }
}
