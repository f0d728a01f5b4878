/*
 * Holds one comment on a group task and builds it either from a server JSON object or from a local
 * database row. Both factories fill the same inherited fields and differ only in how the commenter
 * is resolved: the JSON path refreshes the user record from the embedded commenter object, while
 * the cursor path looks the user up by the stored id. The constructors create a comment locally
 * and stamp the current time as its creation time.
 */
package com.youdao.note.data.group.taskmgmt;

import android.database.Cursor;

import com.youdao.note.data.group.BaseGroupComment;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GtaskComment extends BaseGroupComment {
    private static final long serialVersionUID = -2308250530364458882L;
    private long mTaskId;

    public GtaskComment(String content, long groupId, long taskId) {
        this.setContent(content);
        this.mCreateTime = System.currentTimeMillis();
        this.mGroupId = groupId;
        this.mTaskId = taskId;
    }

    /**
     * The reply target is kept in the parent id, the same field that fromJsonObject fills from
     * "replyId" and fromCursor from "parent_id".
     */
    public GtaskComment(String content, long groupId, long taskId, long replyId) {
        this(content, groupId, taskId);
        this.mParentId = replyId;
    }

    public GtaskComment() {

    }

    public long getTaskId() {
        return this.mTaskId;
    }

    public void setTaskId(long taskId) {
        this.mTaskId = taskId;
    }

    /**
     * Every key here except userModifyTime is read with a get method, so a missing one throws
     * JSONException; userModifyTime falls back to 0 through optLong.
     */
    public static GtaskComment fromJsonObject(JSONObject json) throws JSONException {

        GtaskComment comment = new GtaskComment();
        comment.mId = json.getLong("id");//评论的id
        comment.mTaskId = json.getLong("taskId");//评论对应的task的id
        comment.mGroupId = json.getLong("groupId");
        comment.mParentId = json.getLong("replyId");
        comment.mCreateTime = json.getLong("createTime");
        comment.mContent = json.getString("content");

        JSONObject commentUserJson = json.getJSONObject("commenter");
        GroupUserMeta groupUser =
                GroupUserMeta.updateGroupUserMeta(commentUserJson.getString("userId"),
                        commentUserJson.getString("name"),
                        commentUserJson.getString("photo"),
                        commentUserJson.optLong("userModifyTime"));
        comment.mCommenter = groupUser;

        comment.mDeleted = toBool(json, "removed");
        return comment;
    }

    public static GtaskComment fromCursor(Cursor cursor) {
        CursorHelper c = new CursorHelper(cursor);
        GtaskComment comment = new GtaskComment();
        comment.mId = c.getLong("_id");
        comment.mTaskId = c.getLong("task_id");
        comment.mGroupId = c.getLong("group_id");
        // The row stores only the commenter's user id, so the full user is looked up by that id
        // instead of being rebuilt from row columns.
        String userId = c.getString("commenter");
        GroupUserMeta user = GroupUserMeta.getGroupUserMetaById(userId);
        comment.mCommenter = user;
        comment.mContent = c.getString("content");
        comment.mCreateTime = c.getLong("create_time");
        comment.mParentId = c.getLong("parent_id");
        comment.mDeleted = c.getBoolean("is_deleted");
        return comment;
    }
}
