/*
 * Turns one group event from the server into typed fields: id, group, type, time, the show-time
 * flag and the sender. The raw JSON is kept for the type-specific fields named by the public NAME_
 * constants. fromJsonObject requires groupId and type and reads the other fields optionally. When
 * a user object is present, the sender is registered through GroupUserMeta.updateGroupUserMeta.
 * isPushCancelEvent checks a raw object's type without building a message.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventMsg extends BaseData {

    private static final long serialVersionUID = 648818145582585660L;

    // 服务器带过来的事件，有几个公共字段，还是转为格式化字段
    private static final String NAME_MSG_ID = "id";
    private static final String NAME_TYPE = "type";
    private static final String NAME_USER = "user";
    private static final String NAME_MSG_TIME = "time";

    public static final String NAME_ACTION = "action";
    public static final String NAME_OBJECT = "object";
    public static final String NAME_VALUE = "value";
    public static final String NAME_GROUP_ID = "groupId";
    public static final String NAME_USER_ID = "userId";
    public static final String NAME_GROUP_NAME = "groupName";
    public static final String NAME_GROUP_PHOTO = "groupPhoto";

    public static final String NAME_MSG_SETTING = "mobileMsgSetting";

    // 这个参数用来决定UI是否要显示时间
    private static final String NAME_SHOW_TIME = "longInterval";

    public long msgID, groupID;

    public int type;

    public long msgTime;
    // 是否展示时间
    public boolean showTime;
    // 事件发起者
    public GroupUserMeta user;

    /**
     * Holds the whole source object, so callers can read action, object, value and the other
     * public keys that fromJsonObject does not map to fields.
     */
    public JSONObject json;

    private static final String NAME_USER_NAME = "name";
    private static final String NAME_USER_PHOTO = "photo";
    private static final String NAME_USER_MODIFY_TIME = "modifyTime";

    public static GroupEventMsg fromJsonObject(JSONObject json) throws
            JSONException {
        GroupEventMsg eventMsg = new GroupEventMsg();
        eventMsg.msgID = json.optLong(NAME_MSG_ID);
        eventMsg.groupID = json.getLong(NAME_GROUP_ID);
        // isNull is true both when "user" is absent and when it is JSON null, and in either case
        // user stays null. Inside the object, userId and name are required (JSONException
        // otherwise), while photo and modifyTime default to "" and 0.
        if (!json.isNull(NAME_USER)) {
            JSONObject userJson = json.getJSONObject(NAME_USER);
            eventMsg.user = GroupUserMeta.updateGroupUserMeta(
                    userJson.getString(NAME_USER_ID),
                    userJson.getString(NAME_USER_NAME),
                    userJson.optString(NAME_USER_PHOTO),
                    userJson.optLong(NAME_USER_MODIFY_TIME));
        }
        // Unlike msgID and msgTime, which default to 0, a missing or non-integer type makes the
        // whole parse fail with JSONException.
        eventMsg.type = json.getInt(NAME_TYPE);
        eventMsg.msgTime = json.optLong(NAME_MSG_TIME);
        eventMsg.showTime = json.optBoolean(NAME_SHOW_TIME);
        // 保存原始json对象
        eventMsg.json = json;
        return eventMsg;
    }

    public static boolean isPushCancelEvent(JSONObject obj) {
        // optInt gives 0 for a missing or non-numeric type, so only an explicit type of 10 makes
        // this true.
        return obj.optInt(NAME_TYPE) == 10;
    }
}
