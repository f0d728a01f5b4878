/*
 * Parses a push message about a comment update on a shared file from JSON into a plain data
 * object. fromJsonObject fills the fields directly, and the setters let callers build or change
 * one by hand. Fields are plain values with no links to other objects.
 */
package com.youdao.note.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MyShareCmtUpdatePushMsg extends BaseData {

    private static final long serialVersionUID = 5258334170284770244L;

    /**
     * JSON key names read by fromJsonObject; they must match the server's field names exactly.
     */
    private static final String NAME_ID = "id";
    private static final String NAME_TIME = "time";
    private static final String NAME_NOTIFY_TYPE = "notifyType";
    private static final String NAME_FILE_ID = "fileId";
    private static final String NAME_REPLIED_ID = "repliedId";
    private static final String NAME_REPLIED_MESSAGE = "repliedMessage";
    private static final String NAME_MESSAGE = "message";
    private static final String NAME_PROPS = "props";

    private long id;
    private int notifyType;
    private long time;
    private String fileId;
    private String message;
    private long repliedId;
    private String repliedMessage;
    private String props;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }

    /**
     * id, time, fileId and repliedId are required and throw JSONException when missing; message,
     * repliedMessage and props fall back to "" via optString.
     */
    public static MyShareCmtUpdatePushMsg fromJsonObject(JSONObject json) throws JSONException {
        MyShareCmtUpdatePushMsg data = new MyShareCmtUpdatePushMsg();
        data.id = json.getLong(NAME_ID);
        // notifyType is optional: when the key is absent or its text is "null" the field stays 0,
        // e.g. a message without notifyType parses with notifyType 0.
        if (json.has(NAME_NOTIFY_TYPE) && !json.getString(NAME_NOTIFY_TYPE).equals("null")) {
            data.notifyType = json.getInt(NAME_NOTIFY_TYPE);
        }
        data.time = json.getLong(NAME_TIME);
        data.fileId = json.getString(NAME_FILE_ID);
        data.message = json.optString(NAME_MESSAGE);
        data.repliedId = json.getLong(NAME_REPLIED_ID);
        data.repliedMessage = json.optString(NAME_REPLIED_MESSAGE);
        data.props = json.optString(NAME_PROPS);
        return data;
    }
}
