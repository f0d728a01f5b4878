/*
 * Models one comment on a shared file, with its reply parent, its commenter and a status of
 * normal, removed or banned. Instances come from fromJsonObject for JSON or fromCursor for a
 * database row. The four-argument constructor makes a comment that has only file, token, parent
 * and content set. In both factories the commenter is resolved through GroupUserMeta, and it has
 * no setter.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FileComment extends BaseData {
    private static final long serialVersionUID = 5642386118035431811L;
    
    private static final String NAME_ID = "id";
    private static final String NAME_FILE_ID = "fileId";
    private static final String NAME_SHARE_TOKEN = "shareToken";
    /**
     * The parent id is read from the replyId key, not from a key named after the field.
     */
    private static final String NAME_PARENT_ID = "replyId";
    private static final String NAME_CONTENT = "content";
    private static final String NAME_COMMENTER = "commenter";
    private static final String NAME_USER_ID = "userId";
    private static final String NAME_USER_NAME = "name";
    private static final String NAME_USER_PHOTO = "photo";
    /**
     * Same key string as NAME_MODIFY_TIME, but it is read from the nested commenter object, not
     * from the comment itself.
     */
    private static final String NAME_USER_MODIFY_TIME = "modifyTime";
    private static final String NAME_CREATE_TIME = "createTime";
    private static final String NAME_MODIFY_TIME = "modifyTime";
    private static final String NAME_STATUS = "status";
    private static final String NAME_OPENED = "opened";
    
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_REMOVED = 1;
    public static final int STATUS_BANNED = 2;

    
    private long mId;
    private String mFileId;
    private String mShareToken;
    private long mParentId;
    private String mContent;
    private GroupUserMeta mCommenter;
    private long mCreateTime;
    private long mModifyTime;
    /**
     * Holds one of the STATUS codes taken from JSON or the status column, with no range check on
     * the value.
     */
    private int mStatus;
    private boolean mOpened;
    
    public FileComment() {
        
    }
    
    /**
     * Leaves id, the times and status at 0, where a status of 0 equals STATUS_NORMAL; opened stays
     * false and the commenter stays null.
     */
    public FileComment(String fileId, String shareToken, long parentId, String content) {
        mFileId = fileId;
        mShareToken = shareToken;
        mParentId = parentId;
        mContent = content;
    }
    
    public long getId() {
        return mId;
    }
    
    public void setId(long id) {
        mId = id;
    }
    
    public String getFileId() {
        return mFileId;
    }
    
    public void setFileId(String fileId) {
        mFileId = fileId;
    }
    
    public String getShareToken() {
        return mShareToken;
    }
    
    public void setShareToken(String shareToken) {
        mShareToken = shareToken;
    }
    
    public long getParentId() {
        return mParentId;
    }
    
    public void setParentId(long parentId) {
        mParentId = parentId;
    }
    
    public String getContent() {
        return mContent;
    }
    
    public void setContent(String content) {
        mContent = content;
    }
    
    public GroupUserMeta getCommenter() {
        return mCommenter;
    }
    
    public long getCreateTime() {
        return mCreateTime;
    }
    
    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }
    
    public long getModidyTime() {
        return mModifyTime;
    }
    
    public void setModifyTime(long modifyTime) {
        mModifyTime = modifyTime;
    }

    public int getStatus() {
        return mStatus;
    }
    
    public void setStatus(int status) {
        mStatus = status;
    }
    
    public boolean isOpened() {
        return mOpened;
    }
    
    public void setOpened(boolean opened) {
        mOpened = opened;
    }
    
    /**
     * Each status check is an exact comparison, so an unknown code counts as neither removed nor
     * banned.
     */
    public boolean isRemoved() {
        return mStatus == STATUS_REMOVED;
    }
    
    public boolean isBanned() {
        return mStatus == STATUS_BANNED;
    }
    
    /**
     * Every top-level key except opened is required, as are the commenter object and its userId,
     * name and photo. Any missing one throws JSONException, and no comment is returned. The
     * commenter's modifyTime is optional and becomes 0 when absent.
     */
    public static FileComment fromJsonObject(JSONObject json) throws JSONException {
        FileComment comment = new FileComment();
        comment.mId = json.getLong(NAME_ID);
        comment.mFileId = json.getString(NAME_FILE_ID);
        comment.mShareToken = json.getString(NAME_SHARE_TOKEN);
        comment.mParentId = json.getLong(NAME_PARENT_ID);
        comment.mContent = json.getString(NAME_CONTENT);
        JSONObject commenterJson = json.getJSONObject(NAME_COMMENTER);
        // The commenter fields go through GroupUserMeta.updateGroupUserMeta, and the object it
        // returns is stored on the comment.
        GroupUserMeta commenter = GroupUserMeta.updateGroupUserMeta(commenterJson.getString(NAME_USER_ID),
                commenterJson.getString(NAME_USER_NAME),
                commenterJson.getString(NAME_USER_PHOTO),
                commenterJson.optLong(NAME_USER_MODIFY_TIME));
        comment.mCommenter = commenter;
        comment.mCreateTime = json.getLong(NAME_CREATE_TIME);
        comment.mModifyTime = json.getLong(NAME_MODIFY_TIME);
        comment.mStatus = json.getInt(NAME_STATUS);
        comment.mOpened = toBool(json, NAME_OPENED);
        return comment;
    }
    
    /**
     * Reads the current row by column name through CursorHelper; the _id column becomes the
     * comment id.
     */
    public static FileComment fromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        FileComment comment = new FileComment();
        comment.mId = cursorHelper.getLong("_id");
        comment.mFileId = cursorHelper.getString("file_id");
        comment.mShareToken = cursorHelper.getString("share_token");
        comment.mParentId = cursorHelper.getLong("parent_id");
        comment.mContent = cursorHelper.getString("content");
        // The row stores only the commenter id, so the commenter is whatever
        // GroupUserMeta.getGroupUserMetaById returns for it.
        String commenterId = cursorHelper.getString("commenter_id");
        GroupUserMeta commenter = GroupUserMeta.getGroupUserMetaById(commenterId);
        comment.mCommenter = commenter;
        comment.mCreateTime = cursorHelper.getLong("create_time");
        comment.mModifyTime = cursorHelper.getLong("modify_time");
        comment.mStatus = cursorHelper.getInt("status");
        comment.mOpened = cursorHelper.getBoolean("is_opened");
        return comment;
    }
}
