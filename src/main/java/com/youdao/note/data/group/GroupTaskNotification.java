/*
 * Builds group-task notification records either from a server JSON object or from a local database
 * row, and classifies incoming JSON by its numeric type. fromJsonObject resolves the applier and
 * confirmer through GroupUserMeta.updateGroupUserMeta, so parsing also writes those users to the
 * local store. fromCursor only reads them back by ID. isGroupTaskNotification lets a caller test a
 * JSON object's type against the four task codes before handing it to fromJsonObject, which throws
 * on any missing required key.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTaskNotification extends BaseData {
    /**
     * TYPE_GROUP_TASK and TYPE_GROUP_LIST are not among the codes isKnownType accepts; only the
     * task event codes 30 to 33 below pass it.
     */
    public static final int TYPE_GROUP_TASK = 0;
    public static final int TYPE_GROUP_LIST = 1;

    public static final int TYPE_ASSIGN_TASK = 30;
    public static final int TYPE_FINISH_TASK = 31;
    public static final int TYPE_DELETE_TASK = 32;
    public static final int TYPE_EXPIRE_TASK = 33;

    /**
     * JSON keys read by fromJsonObject; the user keys NAME_USER_ID to NAME_USER_MOTIFY_TIME are
     * looked up inside the nested applier and confirmer objects, not at top level.
     */
    private static final String NAME_ID = "id";
    private static final String NAME_TYPE = "type";
    private static final String NAME_TIME = "time";
    private static final String NAME_GROUP_ID = "groupId";
    private static final String NAME_GROUP_NAME = "groupName";
    private static final String NAME_GROUP_PHOTO = "groupPhoto";
    private static final String NAME_MESSAGE = "message";
    private static final String NAME_APPLIER = "applier";
    private static final String NAME_CONFIRMER = "confirmer";
    private static final String NAME_TASK_ID = "taskId";
    private static final String NAME_TASK_TYPE = "taskType";
    private static final String NAME_TASK_NAME = "taskName";
    private static final String NAME_AT_SRC_ID = "atSrcId";
    private final static String NAME_LABEL = "label";
    private final static String NAME_PROP = "props";
    private final static String NAME_USER_ID = "userId";
    private final static String NAME_USER_NAME = "name";
    private final static String NAME_USER_PHOTO = "photo";
    private final static String NAME_USER_MOTIFY_TIME = "motifyTime";
    

    private static final long serialVersionUID = 654289930221309594L;

    /**
     * Filled from the JSON "id" string or from the "_id" column.
     */
    private String notificationId;

    private long taskId;

    private int type;

    private long msgTime;

    // 聊天群的meta数据
    private long groupId;

    private String groupName;

    private String groupPhoto;

    private String msg;

    /**
     * GroupUserMeta resolved through the local user store; stays null when the JSON has no applier
     * object, or when the row's applier column is null or empty.
     */
    private GroupUserMeta applier;
    
    private GroupUserMeta confirmer;
    
    private long atSrcId;
    
    private String taskName;
    
    private int taskType;

    /**
     * Starts true for every instance and neither parser changes it, so only setFull turns it off.
     */
    private boolean full = true;
    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupPhoto() {
        return groupPhoto;
    }

    public void setGroupPhoto(String groupPhoto) {
        this.groupPhoto = groupPhoto;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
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

    public long getAtSrcId() {
        return atSrcId;
    }

    public void setAtSrcId(long atSrcId) {
        this.atSrcId = atSrcId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }
    /**
     * id, time, type, groupId, groupName, message, atSrcId, taskId, taskName and taskType are read
     * with get*, so a missing or ill-typed one throws JSONException and no object is returned;
     * groupPhoto falls back to an empty string.
     */
    public static GroupTaskNotification fromJsonObject(JSONObject object) throws JSONException{
        GroupTaskNotification notification = new GroupTaskNotification();
        notification.notificationId = object.getString(NAME_ID);
        notification.msgTime = object.getLong(NAME_TIME);
        notification.type = object.getInt(NAME_TYPE);
        notification.groupId = object.getLong(NAME_GROUP_ID);
        notification.groupName = object.getString(NAME_GROUP_NAME);
        notification.groupPhoto = object.optString(NAME_GROUP_PHOTO);
        notification.msg = object.getString(NAME_MESSAGE);
        // has() plus optJSONObject skips the applier when the key is absent or its value is not an
        // object (for example JSON null), leaving the field null.
        if (object.has(NAME_APPLIER)) {
            JSONObject jp = object.optJSONObject(NAME_APPLIER);
            if (jp != null) {
                // updateGroupUserMeta writes this user to the local store when the incoming time
                // is not older than the stored one and returns the meta it holds; photo and
                // motifyTime are optional and default to "" and 0. Because this runs before
                // atSrcId, taskId, taskName and taskType are read, a later JSONException still
                // leaves the user write in place.
                GroupUserMeta meta = GroupUserMeta.updateGroupUserMeta(
                        jp.getString(NAME_USER_ID), jp.getString(NAME_USER_NAME),
                        jp.optString(NAME_USER_PHOTO), jp.optLong(NAME_USER_MOTIFY_TIME));
                notification.applier = meta;
            }
        }
        if (object.has(NAME_CONFIRMER)) {
            JSONObject jp = object.optJSONObject(NAME_CONFIRMER);
            if (jp != null) {
                GroupUserMeta meta = GroupUserMeta.updateGroupUserMeta(
                        jp.getString(NAME_USER_ID), jp.getString(NAME_USER_NAME),
                        jp.optString(NAME_USER_PHOTO), jp.optLong(NAME_USER_MOTIFY_TIME));
                notification.confirmer = meta;
            }
        }
        notification.atSrcId = object.getLong(NAME_AT_SRC_ID);
        notification.taskId = object.getLong(NAME_TASK_ID);
        notification.taskName = object.getString(NAME_TASK_NAME);
        notification.taskType = object.getInt(NAME_TASK_TYPE);
        
        return notification;
    }
    
    /**
     * Reads columns by name through CursorHelper; the applier and confirmer columns hold only user
     * IDs, which are looked up in the local store rather than read from the row.
     */
    public static GroupTaskNotification fromCursor(Cursor cur){
        CursorHelper cusHelper = new CursorHelper(cur);
        GroupTaskNotification notification = new GroupTaskNotification();
        notification.notificationId = cusHelper.getString("_id");
        notification.type = cusHelper.getInt("type");
        notification.msgTime = cusHelper.getLong("time");
        notification.groupId = cusHelper.getLong("group_id");
        notification.groupName = cusHelper.getString("group_name");
        notification.groupPhoto = cusHelper.getString("group_photo");
        notification.msg = cusHelper.getString("message");
        
        String applierId = cusHelper.getString("applier");
        // A null ID skips the lookup. An empty ID reaches getGroupUserMetaById and yields null. An
        // ID missing from the store yields a placeholder meta carrying only that ID.
        if (applierId != null) {
            GroupUserMeta userMata = GroupUserMeta.getGroupUserMetaById(applierId);
            notification.applier = userMata;
        }
        // The applierId variable is reused for the confirmer column.
        applierId = cusHelper.getString("confirmer");
        if (applierId != null) {
            GroupUserMeta userMata = GroupUserMeta.getGroupUserMetaById(applierId);
            notification.confirmer = userMata;
        }
        
        notification.atSrcId = cusHelper.getLong("at_src_id");
        notification.taskId = cusHelper.getLong("task_id");
        notification.taskName = cusHelper.getString("task_name");
        notification.taskType = cusHelper.getInt("task_type");
        
        return notification;
    }
    
    /**
     * Returns true only for TYPE_ASSIGN_TASK, TYPE_FINISH_TASK, TYPE_DELETE_TASK and
     * TYPE_EXPIRE_TASK (30 to 33); for example 0 (TYPE_GROUP_TASK) or 34 return false, since the
     * switch overwrites the initial true in every case.
     */
    public static boolean isKnownType(int type){
        boolean known = true;
        switch (type) {
        case GroupTaskNotification.TYPE_ASSIGN_TASK:
        case GroupTaskNotification.TYPE_DELETE_TASK:
        case GroupTaskNotification.TYPE_EXPIRE_TASK:
        case GroupTaskNotification.TYPE_FINISH_TASK:
            known = true;
            break;
        default:
            known = false;
            break;
        }
        return known;
    }
    
    /**
     * Throws JSONException when the "type" key is missing or not an int, instead of returning
     * false.
     */
    public static boolean isGroupTaskNotification(JSONObject object) throws JSONException{
        int type = object.getInt(NAME_TYPE);
        return isKnownType(type);
    }
}
