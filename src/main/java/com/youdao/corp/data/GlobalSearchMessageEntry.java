/*
 * Parses one chat-message hit into ids, time, text and the sender's GroupUserMeta. The group
 * itself is not stored; getGroup looks it up in the local data source on each call.
 */
package com.youdao.corp.data;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupUserMeta;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜到的一条小组消息，字段和小组聊天消息的 JSON 相同。
 */
public class GlobalSearchMessageEntry {
    private static final String NAME_ID = "id";
    private static final String NAME_GROUPID = "groupId";
    private static final String NAME_USER = "user";
    private static final String NAME_USER_ID = "userId";
    private static final String NAME_USER_NAME = "name";
    private static final String NAME_USER_PHOTO = "photo";
    private static final String NAME_USER_MODIFY_TIME = "modifyTime";
    private static final String NAME_TIME = "time";
    private static final String NAME_MESSAGE = "message";

    private long mMessageId;
    private long mGroupId;
    private GroupUserMeta mGroupUserMeta;
    private long mMessageTime;
    private String mMessage;

    public static GlobalSearchMessageEntry fromJsonObject(JSONObject jo) throws JSONException {
        GlobalSearchMessageEntry entry = new GlobalSearchMessageEntry();
        // id, groupId, user, user.userId, user.name and time are required; each getter throws
        // JSONException when its value is missing.
        entry.mMessageId = jo.getLong(NAME_ID);
        entry.mGroupId = jo.getLong(NAME_GROUPID);
        JSONObject user = jo.getJSONObject(NAME_USER);
        // Sender info goes through GroupUserMeta.updateGroupUserMeta, and its return value is kept
        // as the sender. A missing photo defaults to "" and a missing modifyTime to 0.
        entry.mGroupUserMeta = GroupUserMeta.updateGroupUserMeta(user.getString(NAME_USER_ID),
                user.getString(NAME_USER_NAME), user.optString(NAME_USER_PHOTO),
                user.optLong(NAME_USER_MODIFY_TIME));
        entry.mMessageTime = jo.getLong(NAME_TIME);
        entry.mMessage = jo.optString(NAME_MESSAGE);
        return entry;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public Group getGroup() {
        // Not cached, so each call reflects the current local data; the result may be null.
        return YNoteApplication.getInstance().getDataSource().getGroupById(mGroupId);
    }

    public GroupUserMeta getGroupUserMeta() {
        return mGroupUserMeta;
    }

    public String getNickName() {
        // Empty text when no sender meta was obtained.
        return mGroupUserMeta == null ? "" : mGroupUserMeta.getShownName();
    }

    public long getMessageTime() {
        return mMessageTime;
    }

    public String getMessage() {
        return mMessage;
    }
}
