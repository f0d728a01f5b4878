/*
 * Turns a shared-note notification from JSON into an object and builds the text shown for it.
 * fromJsonObject reads the top-level fields and the nested sub and obj user objects into UserInfo,
 * then calls parseMsg, which formats a localized message by type from the user names and file name
 * already parsed. That order matters: parseMsg reads subUser, objUser and fileName, so it must run
 * after they are set.
 */
package com.youdao.note.data;

import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyShareNotification extends BaseData {

    private static final long serialVersionUID = 5458712410306516596L;
    private static final String NAME_ID = "id";
    private static final String NAME_TIME = "time";
    private static final String NAME_TYPE = "notifyType";
    private static final String NAME_MESSAGE = "message";
    private static final String NAME_NOTIFY_USER = "notifyUser";
    private static final String NAME_SUB_USER = "subUser";
    private static final String NAME_OBJ_USER = "objUser";
    private static final String NAME_OWNER_ID = "owner";
    private static final String NAME_FILE_ID = "fileId";
    private static final String NAME_FILE_NAME = "fileName";
    private static final String NAME_REPLY_ID = "replyId";
    private static final String NAME_COMMENT_ID = "commentId";
    private static final String NAME_REPLIED_MESSAGE = "repliedMessage";

    /**
     * Keys inside the nested subUser and objUser objects.
     */
    private static final String NAME_USER_ID = "userId";
    private static final String NAME_USER_NAME = "name";
    private static final String NAME_USER_PHOTO = "photo";

    /**
     * Types with their own message templates in parseMsg; any other type takes the server's
     * message field.
     */
    public static final int TYPE_ADD_COMMENT = 2;
    public static final int TYPE_AT_IN_COMMENT = 3;
    public static final int TYPE_REPLIED_IN_COMMENT = 4;
    public static final int TYPE_UPDATE_NOTE = 5;

    private long notifyId;
    private long notifyTime;
    private int type;
    private String message;
    private String notifyUser;
    /**
     * Stay null when the JSON lacks the user object or it is empty.
     */
    private UserInfo subUser;
    private UserInfo objUser;
    private String fileId;
    private String ownerId;
    private String fileName;
    private long replyId;
    private long commentId;
    private String repliedMessage;

    public long getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(long notifyId) {
        this.notifyId = notifyId;
    }

    public long getNotifyTime() {
        return notifyTime;
    }

    public void setNotifyTime(long notifyTime) {
        this.notifyTime = notifyTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNotifyUser() {
        return notifyUser;
    }

    public void setNotifyUser(String notifyUser) {
        this.notifyUser = notifyUser;
    }

    public UserInfo getSubUser() {
        return subUser;
    }

    public void setSubUser(UserInfo subuser) {
        this.subUser = subuser;
    }

    public UserInfo getObjUser() {
        return objUser;
    }

    public void setObjUser(UserInfo objUser) {
        this.objUser = objUser;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getReplyId() {
        return replyId;
    }

    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public String getRepliedMessage() {
        return repliedMessage;
    }

    public void setRepliedMessage(String repliedMessage) {
        this.repliedMessage = repliedMessage;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Holder for one parsed user; fields stay null until fromJsonObject fills them.
     */
    private static class UserInfo {
        public String userId = null;
        public String name = null;
        public String photo = null;
    }

    /**
     * Types 2 and 5 need a non-null subUser and type 4 needs both users, or the field access
     * throws NullPointerException; type 3 leaves message null, and unknown types copy the server
     * message or "".
     */
    private void parseMsg(JSONObject json, int type) {
        switch (type) {
        case TYPE_ADD_COMMENT:
            message = String.format(StringUtils.getString(R.string.note_op_comment), subUser.name, fileName);
            break;
        case TYPE_AT_IN_COMMENT:
            break;
        case TYPE_REPLIED_IN_COMMENT:
            // Compares the current user id with the reply target's id; e.g. both "u1" puts the
            // localized R.string.wo text in place of the target's name.
            boolean me = TextUtils.equals(YNoteApplication.getInstance().getUserId_2(), objUser.userId);
            message = String.format(StringUtils.getString(R.string.note_op_reply), subUser.name,
                    me ? StringUtils.getString(R.string.wo) : objUser.name);
            break;
        case TYPE_UPDATE_NOTE:
            message = String.format(StringUtils.getString(R.string.note_op_update), subUser.name, fileName);
            break;
        default:
            message = json.optString(NAME_MESSAGE);
            break;
        }
    }

    /**
     * id, time, notifyType and notifyUser are required and throw JSONException when missing;
     * ownerId, fileId, fileName and repliedMessage default to "", and replyId and commentId to 0.
     */
    public static MyShareNotification fromJsonObject(JSONObject json) throws JSONException {
        MyShareNotification data = new MyShareNotification();
        data.notifyId = json.getLong(NAME_ID);
        data.notifyTime = json.getLong(NAME_TIME);
        data.type = json.getInt(NAME_TYPE);
        data.notifyUser = json.getString(NAME_NOTIFY_USER);
        data.ownerId = json.optString(NAME_OWNER_ID);
        if (json.has(NAME_SUB_USER)) {
            JSONObject subUser = json.optJSONObject(NAME_SUB_USER);
            // optJSONObject returns null when the value is not an object, and names() is null for
            // an empty object, so {} counts as no user; inside a user, userId is required and name
            // and photo default to "".
            if (subUser != null && subUser.names() != null) {
                UserInfo info = new UserInfo();
                info.userId = subUser.getString(NAME_USER_ID);
                info.name = subUser.optString(NAME_USER_NAME);
                info.photo = subUser.optString(NAME_USER_PHOTO);
                data.subUser = info;
            }
        }

        if (json.has(NAME_OBJ_USER)) {
            JSONObject objUser = json.optJSONObject(NAME_OBJ_USER);
            if (objUser != null && objUser.names() != null) {
                UserInfo info = new UserInfo();
                info.userId = objUser.getString(NAME_USER_ID);
                info.name = objUser.optString(NAME_USER_NAME);
                info.photo = objUser.optString(NAME_USER_PHOTO);
                data.objUser = info;
            }
        }

        data.fileId = json.optString(NAME_FILE_ID);
        data.fileName = json.optString(NAME_FILE_NAME);
        data.replyId = json.optLong(NAME_REPLY_ID);
        data.commentId = json.optLong(NAME_COMMENT_ID);
        data.repliedMessage = json.optString(NAME_REPLIED_MESSAGE);
        // Runs last so the message template sees the users and file name parsed above.
        data.parseMsg(json, data.type);
        return data;
    }

}
