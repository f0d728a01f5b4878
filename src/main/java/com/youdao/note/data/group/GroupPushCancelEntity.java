/*
 * Records the last read time of one push channel: either a single group's messages, or one of
 * three notification streams that each use a fixed negative group id (-1 personal, -2
 * notification, -3 task). The four factories build entities already marked dirty. toJson writes
 * the group id for message entities and the type code for the rest, always with lrt. fromJson
 * reverses this, treating a JSON object without a type as a message and deriving the group id from
 * the type. fromCursor and fromCursorHelper restore a stored row, including the dirty flag.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPushCancelEntity extends BaseData {

    private static final long serialVersionUID = 1;

    public static final int TYPE_PERSONAL_NOTIFICATION = 0;
    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_MSG = 2;
    public static final int TYPE_TASK_NOTIFICATION = 3;

    //gid，消息
    //type, 通知等
    //lrts，last read times.
    public static final String NAME_LAST_READ_TIMES = "lrts";
    public static final String NAME_GROUPID = "gid";
    public static final String NAME_TYPE = "type";
    public static final String NAME_LAST_READ_TIME = "lrt";

    /**
     * 定义 群推送通知（pushmsg） 的groupId = -1L
     * 定义 消息推送通知（notification，老） 的groupId =  -2L
     * 定义 任务推送 的groupId = -3L
     * 定义 正常群消息（pushmsg） 的groupId = "比如123456L"
     */
    public static final long KEY_GROUPID_PERSONAL_NOTIFICATION = -1L;
    public static final long KEY_GROUPID_NOTIFICATION = -2L;
    public static final long KEY_GROUPID_TASK_NOTIFICATION = -3L;

    /**
     * Holds one of the TYPE_ codes; fromJson and the factories keep groupId consistent with it,
     * while the setters accept any pairing.
     */
    private int type;
    private long lastReadTime;
    /**
     * False by default, so entities from fromJson start clean; only the factories, setDirty or the
     * cursor's dirty column set it.
     */
    private boolean dirty = false;
    private long groupId;

    /**
     * Takes a real group id such as 123456, which toJson sends as gid.
     */
    public static GroupPushCancelEntity newMsgEntity(long groupId, long lastReadTime) {
        GroupPushCancelEntity groupPushCancelEntity = new GroupPushCancelEntity();
        groupPushCancelEntity.setDirty(true);
        groupPushCancelEntity.setType(TYPE_MSG);
        groupPushCancelEntity.setGroupId(groupId);
        groupPushCancelEntity.setLastReadTime(lastReadTime);
        return groupPushCancelEntity;
    }

    public static GroupPushCancelEntity newNotificationEntity(long lastReadTime) {
        GroupPushCancelEntity groupPushCancelEntity = new GroupPushCancelEntity();
        groupPushCancelEntity.setDirty(true);
        groupPushCancelEntity.setType(TYPE_NOTIFICATION);
        groupPushCancelEntity.setGroupId(KEY_GROUPID_NOTIFICATION);
        groupPushCancelEntity.setLastReadTime(lastReadTime);
        return groupPushCancelEntity;
    }

    public static GroupPushCancelEntity newPersonalNotificationEntity(long lastReadTime) {
        GroupPushCancelEntity groupPushCancelEntity = new GroupPushCancelEntity();
        groupPushCancelEntity.setDirty(true);
        groupPushCancelEntity.setType(TYPE_PERSONAL_NOTIFICATION);
        groupPushCancelEntity.setGroupId(KEY_GROUPID_PERSONAL_NOTIFICATION);
        groupPushCancelEntity.setLastReadTime(lastReadTime);
        return groupPushCancelEntity;
    }

    public static GroupPushCancelEntity newTaskNotificationEntity(long lastReadTime) {
        GroupPushCancelEntity groupPushCancelEntity = new GroupPushCancelEntity();
        groupPushCancelEntity.setDirty(true);
        groupPushCancelEntity.setType(TYPE_TASK_NOTIFICATION);
        groupPushCancelEntity.setGroupId(KEY_GROUPID_TASK_NOTIFICATION);
        groupPushCancelEntity.setLastReadTime(lastReadTime);
        return groupPushCancelEntity;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Exactly one of gid or type is written. For example, a message entity for group 123456 read
     * at 1000 gives {gid:123456, lrt:1000}, while a task entity gives {type:3, lrt:1000}. A put
     * failure is logged and the partial object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (type == TYPE_MSG) {
                jsonObject.put(NAME_GROUPID, groupId);
            } else {
                jsonObject.put(NAME_TYPE, type);
            }
            jsonObject.put(NAME_LAST_READ_TIME, lastReadTime);
        } catch (JSONException e) {
            L.e(this, e.getMessage());
        }
        return jsonObject;
    }

    public static GroupPushCancelEntity fromJson(JSONObject jsonObject) {
        GroupPushCancelEntity entity = new GroupPushCancelEntity();
        // A missing type means a message entry. An explicit type still goes through optInt, so a
        // non-numeric value reads as 0, the personal notification code.
        if (jsonObject.has(NAME_TYPE)) {
            entity.setType(jsonObject.optInt(NAME_TYPE));
        } else {
            entity.setType(TYPE_MSG);
        }

        // An unlisted type such as 5 matches no branch and leaves groupId at 0.
        if (entity.getType() == TYPE_MSG) {
            entity.setGroupId(jsonObject.optLong(NAME_GROUPID));
        } else if (entity.getType() == TYPE_PERSONAL_NOTIFICATION) {
            entity.setGroupId(KEY_GROUPID_PERSONAL_NOTIFICATION);
        } else if (entity.getType() == TYPE_NOTIFICATION) {
            entity.setGroupId(KEY_GROUPID_NOTIFICATION);
        } else if (entity.getType() == TYPE_TASK_NOTIFICATION) {
            entity.setGroupId(KEY_GROUPID_TASK_NOTIFICATION);
        }
        // A missing lrt gives 0.
        entity.setLastReadTime(jsonObject.optLong(NAME_LAST_READ_TIME));
        return entity;
    }

    public static GroupPushCancelEntity fromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        GroupPushCancelEntity entity = new GroupPushCancelEntity();
        return fromCursorHelper(cursorHelper, entity);
    }

    /**
     * Fills and returns the caller's entity, so one instance can be reused across rows; every
     * field, groupId included, comes from the row rather than being derived from the type.
     */
    public static GroupPushCancelEntity fromCursorHelper(CursorHelper cursorHelper, GroupPushCancelEntity entity) {
        entity.setGroupId(cursorHelper.getLong("group_id"));
        entity.setType(cursorHelper.getInt("type"));
        entity.setLastReadTime(cursorHelper.getLong("lastReadTime"));
        entity.setDirty(cursorHelper.getBoolean("dirty"));
        return entity;
    }

}
