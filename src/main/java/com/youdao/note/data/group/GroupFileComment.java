/*
 * Represents a comment on a group file by adding the file id to the shared comment fields of
 * BaseGroupComment. A comment is created locally, optionally as a reply carrying a parent id, or
 * rebuilt from server JSON or a local database row. The JSON path registers the commenter through
 * GroupUserMeta.updateGroupUserMeta. The cursor path only looks the commenter up by the stored id.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupFileComment extends BaseGroupComment {
    private static final long serialVersionUID = 3411895855071826575L;

    private static final String NAME_ID = "id";
    private static final String NAME_USER_ID = "userId";
    private static final String NAME_USER_NAME = "name";
    private static final String NAME_USER_PHOTO = "photo";
    private static final String NAME_CONTENT = "content";
    private static final String NAME_CREATE_TIME = "createTime";
    private static final String NAME_USER_MODIFY_TIME = "userModifyTime";
    private static final String NAME_PARENTID = "replyId";
    private static final String NAME_FILEID = "fileId";
    private static final String NAME_GROUPID = "groupId";
    private static final String NAME_COMMENTER = "commenter";
    private static final String NAME_DELETED = "removed";

    private long mFileId;

    public GroupFileComment() {

    }

    /**
     * Builds a new local comment whose creation time comes from the device clock in milliseconds,
     * not from the server.
     */
    public GroupFileComment(String cm, long gid, long fid) {
        setContent(cm);
        this.mCreateTime = System.currentTimeMillis();
        this.mGroupId = gid;
        this.mFileId = fid;
    }

    /**
     * Reply form: it sets the same fields as the three-argument constructor, then records the id
     * of the comment being replied to.
     */
    public GroupFileComment(String cm, long gid, long fid, long pid) {
        this(cm, gid, fid);
        this.mParentId = pid;
    }

    public long getFileID() {
        return mFileId;
    }

    public void setFileID(long fileID) {
        this.mFileId = fileID;
    }

    /**
     * Every key read with a get accessor is required and throws JSONException when missing,
     * including replyId, even on a top-level comment. Only the commenter's photo and
     * userModifyTime are optional. Note that the modify-time key here is "userModifyTime", not the
     * "modifyTime" used by GroupEventMsg.
     */
    public static GroupFileComment fromJsonObject(JSONObject json)
            throws JSONException {
        GroupFileComment comment = new GroupFileComment();
        comment.mId = json.getLong(NAME_ID);
        comment.mFileId = json.getLong(NAME_FILEID);
        comment.mGroupId = json.getLong(NAME_GROUPID);
        comment.mParentId = json.getLong(NAME_PARENTID);
        comment.mCreateTime = json.getLong(NAME_CREATE_TIME);
        comment.mContent = json.getString(NAME_CONTENT);
        JSONObject commenterJson = json.getJSONObject(NAME_COMMENTER);
        GroupUserMeta commenter = GroupUserMeta.updateGroupUserMeta(
                commenterJson.getString(NAME_USER_ID),
                commenterJson.getString(NAME_USER_NAME),
                commenterJson.optString(NAME_USER_PHOTO),
                commenterJson.optLong(NAME_USER_MODIFY_TIME));
        comment.mCommenter = commenter;
        // The deleted state comes from the server's "removed" key through the inherited toBool.
        comment.mDeleted = toBool(json, NAME_DELETED);
        return comment;
    }

    public static GroupFileComment fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        GroupFileComment comment = new GroupFileComment();
        comment.mId = helper.getLong("_id");
        comment.mFileId = helper.getLong("file_id");
        comment.mGroupId = helper.getLong("group_id");
        // A row stores only the commenter's id. The full user meta is resolved through
        // getGroupUserMetaById rather than updated from fresh data.
        String commenterId = helper.getString("commenter");
        comment.mCommenter = GroupUserMeta.getGroupUserMetaById(commenterId);
        comment.mContent = helper.getString("content");
        comment.mCreateTime = helper.getLong("create_time");
        comment.mParentId = helper.getLong("parent_id");
        comment.setDeleted(helper.getBoolean("is_deleted"));
        return comment;
    }
}
