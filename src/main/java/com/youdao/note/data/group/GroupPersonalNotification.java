/*
 * Holds one personal group notification, identified by one of five type codes, and builds it
 * either from a server JSON object or from a database row. fromJsonObject sets the type first
 * because isFromTask uses it to choose between two key layouts: task notifications take file and
 * reply data from task keys and a nested props object, and all others take them from top-level
 * keys. After parsing, the file name and the replied message are capped at 256 characters.
 * isKnownType and isGroupPersonalNotification let callers filter incoming JSON by type code before
 * parsing it.
 */
package com.youdao.note.data.group;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPersonalNotification extends BaseData {

    /**
     * These are the five type codes accepted by isKnownType, and the two task codes below also
     * switch fromJsonObject to the task field layout.
     */
    public static final int TYPE_AT_IN_MESSAGE = 11;
    public static final int TYPE_AT_IN_COMMENT = 12;
    public static final int TYPE_COMMENT_REPLIED = 13;
    //任务 @了成员
    public static final int TYPE_AT_COMMENT_TASK = 34;
    //任务 评论回复
    public static final int TYPE_REPLY_COMMENT_TASK = 46;

    private static final long serialVersionUID = -1128309062129786950L;

    /**
     * 定义 一个群消息的 atSrcId 为 -1 时表示没有
     */
    public static final long NULL_AT_SRC_ID = -1L;

    private String notificationID;
    private long groupID;
    private String groupName;
    private long msgTime;
    private String msg;

    private GroupUserMeta applier;
    private GroupUserMeta confirmer;

    /**
     * isFromTask reads this value, so setType must run before isFromTask is consulted, as
     * fromJsonObject does.
     */
    private int type;

    /**
     * Starts true and fromJsonObject never changes it; only fromCursor, through the full column,
     * or setFull can make it false.
     */
    private boolean full = true;
    /**
     * For task types, fileId and fileName carry the values read from the taskId and taskName keys.
     */
    private long fileId;
    private String fileName;
    /**
     * For task types, these come from replyCommentId and replyCommentMessage inside the props
     * object; otherwise they come from the top-level repliedId and repliedMessage keys.
     */
    private long repliedId;
    private String repliedMessage;

    /**
     * Stays NULL_AT_SRC_ID unless the JSON has an atSrcId key; fromCursor always overwrites it
     * from the group_message_id column.
     */
    private long atSrcId = NULL_AT_SRC_ID;

    public static boolean isKnownType(int type) {
        switch (type) {
            case TYPE_AT_IN_MESSAGE:
            case TYPE_AT_IN_COMMENT:
            case TYPE_COMMENT_REPLIED:
            case TYPE_AT_COMMENT_TASK:
            case TYPE_REPLY_COMMENT_TASK:
                return true;
            default:
                return false;
        }
    }

    public boolean isFromTask() {
        switch (type) {
            case TYPE_AT_COMMENT_TASK:
            case TYPE_REPLY_COMMENT_TASK:
                return true;
            default:
                return false;
        }
    }

    public String getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(String notificationID) {
        this.notificationID = notificationID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public GroupUserMeta getApplier() {
        return applier;
    }

    public void setApplier(GroupUserMeta applier) {
        this.applier = applier;
    }

    public GroupUserMeta getConfirmer() {
        return confirmer;
    }

    public void setConfirmer(GroupUserMeta confirmer) {
        this.confirmer = confirmer;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getRepliedId() {
        return repliedId;
    }

    public void setRepliedId(long repliedId) {
        this.repliedId = repliedId;
    }

    public String getRepliedMessage() {
        return repliedMessage;
    }

    public void setRepliedMessage(String repliedMessage) {
        this.repliedMessage = repliedMessage;
    }

    public long getAtSrcId() {
        return atSrcId;
    }

    public void setAtSrcId(long atSrcId) {
        this.atSrcId = atSrcId;
    }

    private static final String NAME_ID = "id";
    private static final String NAME_TYPE = "type";
    private static final String NAME_TIME = "time";
    private static final String NAME_APPLIER = "applier";
    private static final String NAME_FILE_ID = "fileId";
    private static final String NAME_FILE_NAME = "fileName";
    private static final String NAME_MESSAGE = "message";
    private static final String NAME_GROUP_ID = "groupId";
    private static final String NAME_GROUP_NAME = "groupName";
    private static final String NAME_USER_ID = "userId";
    private static final String NAME_USER_NAME = "name";
    private static final String NAME_PHOTO = "photo";
    private static final String NAME_USER_MODIFY_TIME = "modifyTime";
    private static final String NAME_CONFIRMER = "confirmer";

    private static final String NAME_REPLIED_ID = "repliedId";
    private static final String NAME_REPLIED_MESSAGE = "repliedMessage";
    private static final String NAME_AT_SRC_ID = "atSrcId";

    private static final String NAME_TASK_ID = "taskId";
    private static final String NAME_TASK_NAME = "taskName";
    private static final String NAME_PROPS = "props";
    private static final String NAME_REPLIED_COMMENT_ID = "replyCommentId";
    private static final String NAME_REPLIED_COMMENT_MESSAGE = "replyCommentMessage";

    /**
     * Some keys are read with getX: id, type, time, groupId and groupName, plus userId and name
     * inside an applier or confirmer. These are required and throw JSONException when missing or
     * of the wrong kind, while every other key falls back to 0 or an empty string.
     */
    public static GroupPersonalNotification fromJsonObject(JSONObject jsonObject) throws JSONException {
        GroupPersonalNotification groupPersonalNotification = new GroupPersonalNotification();
        groupPersonalNotification.setNotificationID(jsonObject.getString(NAME_ID));
        groupPersonalNotification.setType(jsonObject.getInt(NAME_TYPE));
        groupPersonalNotification.setMsgTime(jsonObject.getLong(NAME_TIME));

        groupPersonalNotification.setGroupID(jsonObject.getLong(NAME_GROUP_ID));
        groupPersonalNotification.setGroupName(jsonObject.getString(NAME_GROUP_NAME));
        groupPersonalNotification.setMsg(jsonObject.optString(NAME_MESSAGE));
        // An applier key holding null or a non-object is ignored, leaving applier null; a present
        // object is passed to GroupUserMeta.updateGroupUserMeta and the returned instance is kept.
        if (jsonObject.has(NAME_APPLIER)) {
            JSONObject applier = jsonObject.optJSONObject(NAME_APPLIER);
            if (applier != null) {
                GroupUserMeta userMeta = GroupUserMeta.updateGroupUserMeta(applier.getString(NAME_USER_ID), applier.getString(NAME_USER_NAME)
                        , applier.optString(NAME_PHOTO), applier.optLong(NAME_USER_MODIFY_TIME));
                groupPersonalNotification.setApplier(userMeta);
            }
        }

        // The confirmer follows the same rules as the applier.
        if (jsonObject.has(NAME_CONFIRMER)) {
            JSONObject confirmer = jsonObject.optJSONObject(NAME_CONFIRMER);
            if (confirmer != null) {
                GroupUserMeta userMeta = GroupUserMeta.updateGroupUserMeta(confirmer.getString(NAME_USER_ID), confirmer.getString(NAME_USER_NAME)
                        , confirmer.optString(NAME_PHOTO), confirmer.optLong(NAME_USER_MODIFY_TIME));
                groupPersonalNotification.setConfirmer(userMeta);
            }
        }

        // The branch depends on setType having run above: a type of 34 or 46 reads the task
        // layout, and any other value, known or not, reads the file layout.
        if (groupPersonalNotification.isFromTask()) {
            groupPersonalNotification.setFileId(jsonObject.optLong(NAME_TASK_ID));
            groupPersonalNotification.setFileName(jsonObject.optString(NAME_TASK_NAME));

            // Without a props object the replied fields stay at 0 and null, so the 256-character
            // cap below skips the null message.
            JSONObject props = jsonObject.optJSONObject(NAME_PROPS);
            if (props != null) {
                groupPersonalNotification.setRepliedId(props.optLong(NAME_REPLIED_COMMENT_ID));
                groupPersonalNotification.setRepliedMessage(props.optString(NAME_REPLIED_COMMENT_MESSAGE));
            }
        } else {
            groupPersonalNotification.setFileId(jsonObject.optLong(NAME_FILE_ID));
            groupPersonalNotification.setFileName(jsonObject.optString(NAME_FILE_NAME));
            groupPersonalNotification.setRepliedId(jsonObject.optLong(NAME_REPLIED_ID));
            groupPersonalNotification.setRepliedMessage(jsonObject.optString(NAME_REPLIED_MESSAGE));
        }

        // A null file name becomes empty, and a longer one keeps its first 256 UTF-16 chars, so a
        // 300-char name loses its last 44.
        if (groupPersonalNotification.getFileName() != null) {
            if (groupPersonalNotification.getFileName().length() > 256) {
                groupPersonalNotification.setFileName(groupPersonalNotification.getFileName().substring(0, 256));
            }
        } else {
            groupPersonalNotification.setFileName("");
        }

        // The replied message gets the same 256-char cap but may stay null.
        if (groupPersonalNotification.getRepliedMessage() != null
                && groupPersonalNotification.getRepliedMessage().length() > 256) {
            groupPersonalNotification.setRepliedMessage(groupPersonalNotification.getRepliedMessage().substring(0, 256));
        }

        // getLong throws when atSrcId is present but not convertible to a number, which fails the
        // whole parse.
        if (jsonObject.has(NAME_AT_SRC_ID)) {
            groupPersonalNotification.setAtSrcId(jsonObject.getLong(NAME_AT_SRC_ID));
        }

        return groupPersonalNotification;
    }

    /**
     * Maps one database row by column name, which differs from the JSON keys: the applier and
     * confirmer columns hold user id strings, and atSrcId comes from group_message_id.
     */
    public static GroupPersonalNotification fromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        GroupPersonalNotification groupPersonalNotification = new GroupPersonalNotification();
        groupPersonalNotification.setNotificationID(cursorHelper.getString("_id"));
        groupPersonalNotification.setGroupID(cursorHelper.getLong("group_id"));
        groupPersonalNotification.setGroupName(cursorHelper.getString("groupName"));

        String applierString = cursorHelper.getString("applier");
        // An empty or null id skips the lookup and leaves the user null; otherwise
        // getGroupUserMetaById supplies the object.
        if (!TextUtils.isEmpty(applierString)) {
            GroupUserMeta userMeta = GroupUserMeta.getGroupUserMetaById(applierString);
            groupPersonalNotification.setApplier(userMeta);
        }

        String confirmerString = cursorHelper.getString("confirmer");
        if (!TextUtils.isEmpty(confirmerString)) {
            GroupUserMeta userMeta = GroupUserMeta.getGroupUserMetaById(confirmerString);
            groupPersonalNotification.setConfirmer(userMeta);
        }

        groupPersonalNotification.setMsgTime(cursorHelper.getLong("msg_time"));
        groupPersonalNotification.setType(cursorHelper.getInt("type"));
        groupPersonalNotification.setMsg(cursorHelper.getString("msg"));
        groupPersonalNotification.setFull(cursorHelper.getBoolean("full"));
        groupPersonalNotification.setFileId(cursorHelper.getLong("file_id"));
        groupPersonalNotification.setFileName(cursorHelper.getString("file_name"));
        groupPersonalNotification.setRepliedId(cursorHelper.getLong("replied_id"));
        groupPersonalNotification.setRepliedMessage(cursorHelper.getString("replied_message"));
        groupPersonalNotification.setAtSrcId(cursorHelper.getLong("group_message_id"));
        return groupPersonalNotification;
    }

    /**
     * Throws JSONException when type is missing or not an int; for example, type 13 gives true and
     * type 20 gives false.
     */
    public static boolean isGroupPersonalNotification(JSONObject jsonObject) throws JSONException {
        int type = jsonObject.getInt(NAME_TYPE);
        return isKnownType(type);
    }
}
