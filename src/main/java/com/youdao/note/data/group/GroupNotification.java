/*
 * Models one group or organization notification, built either from a server JSON object or from a
 * saved database row. fromJsonObject reads the required id, type and time and the optional group,
 * user and organization fields, and lets parseMsg choose what to keep in msg according to the
 * type. For the two role-change types msg holds a small JSON string, which the nested helper
 * classes later turn into display text. fromCursor restores the same fields from columns and looks
 * up applier and confirmer by their stored user ids. isKnownType decides which incoming payloads
 * are handled, and isOrgNotification picks out the organization subset.
 */
package com.youdao.note.data.group;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNotification extends BaseData {

    private static final long serialVersionUID = -1399872752898377480L;

    /**
     * NAME_USER_ID, NAME_USER_NAME, NAME_PHOTO and NAME_USER_MODIFY_TIME are read inside the
     * nested applier and confirmer objects, while the other keys are read at the top level of the
     * notification JSON.
     */
    private static final String NAME_ID = "id";

    private static final String NAME_TYPE = "type";

    private static final String NAME_USER_ID = "userId";

    private static final String NAME_USER_NAME = "name";

    private static final String NAME_GROUP_ID = "groupId";

    private static final String NAME_GROUP_NAME = "groupName";

    private static final String NAME_MESSAGE = "message";

    private static final String NAME_TIME = "time";

    private static final String NAME_APPLIER = "applier";

    private static final String NAME_CONFIRMER = "confirmer";

    private static final String NAME_ORG_ID = "orgId";

    private static final String NAME_ORG_NAME = "orgName";

    private static final String NAME_USER_MODIFY_TIME = "modifyTime";

    private static final String NAME_GPIC = "gpic";

    private static final String NAME_PHOTO = "photo";

    private static final String NAME_ROLE = "role";

    /**
     * NAME_ROLE and NAME_PROPS are the two top-level keys copied into msg for role-change types;
     * NAME_PROPS_ROLE and NAME_PROPS_ORG_ROLE are then read inside the props object by the two
     * getMessage helpers.
     */
    private static final String NAME_PROPS = "props";

    private static final String NAME_PROPS_ROLE = "ROLE";

    private static final String NAME_PROPS_ORG_ROLE = "PROP_ORG_ROLE";

    /**
     * Values of the JSON type field. The codes are not contiguous: 11 to 13, 23, 24, 28 to 34 and
     * 46 have no constant, so isKnownType returns false for them.
     */
    public static final int TYPE_INVITE = 0;

    public static final int TYPE_ACCEPT_INVITE = 1;

    public static final int TYPE_IGNORE_INVITE = 2;

    public static final int TYPE_APPLY = 3;

    public static final int TYPE_CONFIRM = 4;

    public static final int TYPE_REJECT = 5;

    public static final int TYPE_ADD = 6;

    public static final int TYPE_REMOVE = 7;

    public static final int TYPE_DISSOVE = 8;

    public static final int TYPE_APPLY_USER_EXIST = 9;

    public static final int TYPE_INVITE_USER_EXIST = 10;

    // role changed: give the group to others
    public static final int TYPE_GIVE_GROUP_TO_OTHER = 14;

    // role changed: 提示被改变为* 的消息提示
    public static final int TYPE_CHANGE_ROLE = 15;

    // 邀请被撤销/删除
    public static final int TYPE_DELETE_INVIT = 16;

    // 申请被取消
    public static final int TYPE_DEACTIVE_APPLY = 17;

    // 加入组织申请已通过
    public static final int TYPE_ENROLLED_IN_ORG = 18;

    // your account from current organization has been removed
    public static final int TYPE_KICKED_OUT_FROM_ORG = 19;

    // the inner group your be in is recovered
    public static final int TYPE_INNER_GRP_RECOVERED = 20;

    // the inner group your be in is erased
    public static final int TYPE_INNER_GRP_ERASED = 21;

    public static final int TYPE_NEVER = 22;

    public static final int TYPE_ORG_ROLE_CHANGED = 25;

    public static final int TYPE_ORG_DISMISSED = 26;

    public static final int TYPE_ORG_TRANSFERRED = 27;

    // 收到一条企业邀请
    public static final int TYPE_ORG_INVITE = 35;

    // 接受组织邀请
    public static final int TYPE_ORG_ACCEPT_INVITE = 36;

    // 拒绝组织邀请
    public static final int TYPE_ORG_IGNORE_INVITE = 37;

    // 发送一条加入企业申请
    public static final int TYPE_ORG_APPLY = 38;

    // 同意加入企业
    public static final int TYPE_ORG_CONFIRM = 39;

    // 拒绝加入企业
    public static final int TYPE_ORG_REJECT = 40;

    // 已加入该企业
    public static final int TYPE_ORG_APPLY_USER_EXIST = 41;

    // 已经邀请该用户加入企业
    public static final int TYPE_ORG_INVITE_USER_EXIST = 42;

    // 企业取消了你的加入邀请
    public static final int TYPE_ORG_DELETE_INVITE = 43;

    // 你取消了你的加入申请
    public static final int TYPE_ORG_DEACTIVE_APPLY = 44;

    // 你被企业拉黑了
    public static final int TYPE_ORG_NEVER = 45;

    public static final int TYPE_ORG_ANNOUNCEMENT = 47;

    private long groupID;

    private long orgID;

    private String orgName;

    private long msgTime;

    private String msg;

    /**
     * Read from the "id" key as a string, and from the "_id" column in fromCursor.
     */
    private String notificationID;

    private int type;

    private GroupUserMeta applier;

    private GroupUserMeta confirmer;

    private String groupName;

    private String groupPhoto;

    /**
     * fromJsonObject never sets this, so notifications parsed from JSON keep true; only fromCursor
     * overwrites it from the "full" column.
     */
    private boolean full = true;

    /**
     * Returns true for every TYPE_ constant declared in this class, group and organization codes
     * alike, and false for any other int.
     */
    public static boolean isKnownType(int type) {
        switch (type) {
            case TYPE_INVITE:
            case TYPE_ACCEPT_INVITE:
            case TYPE_IGNORE_INVITE:
            case TYPE_APPLY:
            case TYPE_CONFIRM:
            case TYPE_REJECT:
            case TYPE_ADD:
            case TYPE_REMOVE:
            case TYPE_DISSOVE:
            case TYPE_APPLY_USER_EXIST:
            case TYPE_INVITE_USER_EXIST:
            case TYPE_ORG_INVITE:
            case TYPE_ORG_ACCEPT_INVITE:
            case TYPE_ORG_IGNORE_INVITE:
            case TYPE_ORG_APPLY:
            case TYPE_ORG_CONFIRM:
            case TYPE_ORG_REJECT:
            case TYPE_ORG_ROLE_CHANGED:
            case TYPE_ORG_TRANSFERRED:
            case TYPE_ORG_DISMISSED:
            case TYPE_ORG_APPLY_USER_EXIST:
            case TYPE_ORG_INVITE_USER_EXIST:
            case TYPE_INNER_GRP_ERASED:
            case TYPE_INNER_GRP_RECOVERED:
            case TYPE_KICKED_OUT_FROM_ORG:
            case TYPE_ENROLLED_IN_ORG:
            case TYPE_NEVER:
            case TYPE_ORG_NEVER:
            case TYPE_ORG_DELETE_INVITE:
            case TYPE_ORG_DEACTIVE_APPLY:
            case TYPE_ORG_ANNOUNCEMENT:
            case TYPE_GIVE_GROUP_TO_OTHER:
            case TYPE_CHANGE_ROLE:
            case TYPE_DELETE_INVIT:
            case TYPE_DEACTIVE_APPLY:
                return true;
        }
        return false;
    }

    /**
     * Includes TYPE_ENROLLED_IN_ORG (18) and TYPE_KICKED_OUT_FROM_ORG (19) even though they lack
     * the ORG_ prefix. Excludes TYPE_NEVER (22) and the inner-group codes 20 and 21, which
     * isKnownType still accepts.
     */
    public boolean isOrgNotification() {
        switch (type) {
            case TYPE_ORG_ROLE_CHANGED:
            case TYPE_ORG_TRANSFERRED:
            case TYPE_ORG_DISMISSED:
            case TYPE_ORG_INVITE:
            case TYPE_ORG_ACCEPT_INVITE:
            case TYPE_ORG_IGNORE_INVITE:
            case TYPE_ORG_APPLY:
            case TYPE_ORG_CONFIRM:
            case TYPE_ORG_REJECT:
            case TYPE_ORG_APPLY_USER_EXIST:
            case TYPE_ORG_INVITE_USER_EXIST:
            case TYPE_KICKED_OUT_FROM_ORG:
            case TYPE_ENROLLED_IN_ORG:
            case TYPE_ORG_NEVER:
            case TYPE_ORG_DELETE_INVITE:
            case TYPE_ORG_DEACTIVE_APPLY:
            case TYPE_ORG_ANNOUNCEMENT:
                return true;
        }
        return false;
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

    public long getOrgID() {
        return orgID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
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

    public String getGroupPhoto() {
        return groupPhoto;
    }

    public void setGroupPhoto(String groupPhoto) {
        this.groupPhoto = groupPhoto;
    }

    public boolean isFull() {
        return this.full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    /**
     * For type 15 or 25, msg becomes a JSON string of role and props that the matching getMessage
     * helper expects later. For 14 it becomes a fixed localized string. For any other type it is
     * the "message" value, or "" when that key is absent.
     */
    private void parseMsg(JSONObject json, int type) {
        switch (type) {
            case TYPE_CHANGE_ROLE:
                msg = ChangeGroupRoleNotification.parseMsg(json);
                break;
            case TYPE_ORG_ROLE_CHANGED:
                msg = ChangeOrgRoleNotification.parseMsg(json);
                break;
            case TYPE_GIVE_GROUP_TO_OTHER:
                msg = StringUtils.getString(R.string.group_role_grant_owner);
                break;
            default:
                msg = json.optString(NAME_MESSAGE);
                break;
        }
    }
    
    /**
     * id, type and time are required: getString, getInt and getLong throw JSONException when the
     * key is missing, which aborts the whole parse. The opt* reads default to 0 or "".
     */
    public static GroupNotification fromJsonObject(JSONObject json) throws JSONException {
        GroupNotification notification = new GroupNotification();
        notification.notificationID = json.getString(NAME_ID);
        notification.type = json.getInt(NAME_TYPE);
        notification.msgTime = json.getLong(NAME_TIME);
        notification.groupID = json.optLong(NAME_GROUP_ID);
        notification.groupName = json.optString(NAME_GROUP_NAME);
        notification.groupPhoto = json.optString(NAME_GPIC);
        // Runs after type is read, because type decides whether msg is plain text or the
        // role/props JSON.
        notification.parseMsg(json, notification.type);
        
        // The key may exist yet not hold an object, for example a JSON null; optJSONObject then
        // returns null and applier stays null. Inside the object, userId and name are required and
        // photo and modifyTime default to "" and 0.
        if (json.has(NAME_APPLIER)) {
            JSONObject applierJson = json.optJSONObject(NAME_APPLIER);
            if (applierJson != null) {
                GroupUserMeta applier = GroupUserMeta.updateGroupUserMeta(
                        applierJson.getString(NAME_USER_ID), applierJson.getString(NAME_USER_NAME),
                        applierJson.optString(NAME_PHOTO), applierJson.optLong(NAME_USER_MODIFY_TIME));
                notification.applier = applier;
            }
        }
        
        // Same handling as applier. A missing userId or name inside confirmer throws out of
        // fromJsonObject, so the notification is lost, not just the confirmer.
        if (json.has(NAME_CONFIRMER)) {
            JSONObject confirmerJson = json.optJSONObject(NAME_CONFIRMER);
            if (confirmerJson != null) {
                GroupUserMeta confirmer = GroupUserMeta.updateGroupUserMeta(
                        confirmerJson.getString(NAME_USER_ID), confirmerJson.getString(NAME_USER_NAME),
                        confirmerJson.optString(NAME_PHOTO), confirmerJson.optLong(NAME_USER_MODIFY_TIME));
                notification.confirmer = confirmer;
            }
        }
        // optString gives "" when gpic is absent, so groupPhoto is not null here. Only one leading
        // slash is removed: "/a.png" becomes "a.png" and "//a.png" becomes "/a.png".
        if (notification.groupPhoto.startsWith("/")) {
            notification.groupPhoto = notification.groupPhoto.substring(1);
        }
        
        // When the key is absent orgID stays 0; when it is present but not numeric, getLong
        // throws.
        if (json.has(NAME_ORG_ID)) {
            notification.orgID = json.getLong(NAME_ORG_ID);
        }
        
        // When the key is absent orgName stays null, unlike groupName, which defaults to "".
        if (json.has(NAME_ORG_NAME)) {
            notification.orgName = json.getString(NAME_ORG_NAME);
        }
        
        return notification;
    }

    /**
     * Throws JSONException when type is missing. Returns true for organization codes as well, so a
     * true result does not mean the payload concerns a group only.
     */
    public static boolean isGroupNotification(JSONObject json) throws JSONException {
        int type = json.getInt(NAME_TYPE);
        return isKnownType(type);
    }

    /**
     * Column names differ from the JSON keys, for example group_id, msg_time and org_id. msg is
     * restored exactly as stored, so role-change rows come back as the role/props JSON string. The
     * applier and confirmer columns hold user ids; a null or empty id leaves the field null.
     */
    public static GroupNotification fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        GroupNotification notification = new GroupNotification();
        notification.notificationID = helper.getString("_id");
        notification.groupID = helper.getLong("group_id");
        notification.groupName = helper.getString("groupName");
        notification.groupPhoto = helper.getString("groupPhoto");

        String applierID = helper.getString("applier");
        if (!TextUtils.isEmpty(applierID)) {
            notification.applier = GroupUserMeta.getGroupUserMetaById(applierID);
        }

        String confirmerID = helper.getString("confirmer");
        if (!TextUtils.isEmpty(confirmerID)) {
            notification.confirmer = GroupUserMeta.getGroupUserMetaById(confirmerID);
        }

        notification.msgTime = helper.getLong("msg_time");
        notification.type = helper.getInt("type");
        notification.msg = helper.getString("msg");
        // Unlike fromJsonObject, the stored flag is used here, so a row saved with false reads
        // back as false.
        notification.full = helper.getBoolean("full");
        notification.orgID = helper.getLong("org_id");
        notification.orgName = helper.getString("orgName");
        
        return notification;
    }

    /**
     * Used in two steps for TYPE_CHANGE_ROLE: parseMsg reduces the payload to the string kept in
     * msg, and getMessage later turns that string into display text.
     */
    public static class ChangeGroupRoleNotification {

        public static String parseMsg(JSONObject jsonObject) {
            String msg = "";
            try {
                // The copy keeps only the listed names that are present. Example:
                // {"type":15,"role":"r","props":{"ROLE":"ROLE_GROUP_EDITOR"},"message":"m"}
                // becomes {"role":"r","props":{"ROLE":"ROLE_GROUP_EDITOR"}}. On JSONException the
                // error is logged and "" is returned.
                JSONObject msgObject = new JSONObject(jsonObject, new String[]{
                        NAME_ROLE, NAME_PROPS
                });
                msg = msgObject.toString();
            } catch (JSONException e) {
                L.e(ChangeGroupRoleNotification.class,
                        "parseMsg: " + e.getMessage());
            }
            return msg;
        }

        /**
         * Maps props.ROLE to a localized string. Example: msg
         * {"props":{"ROLE":"ROLE_GROUP_READER_ND"}} gives group_role_changed_reader_nd. An
         * unrecognized role, a missing props object, or an unparseable msg (including "") returns
         * "".
         */
        public static String getMessage(String msg) {
            String message = "";
            try {
                JSONObject json = new JSONObject(msg);
                JSONObject targetJson = json.optJSONObject(NAME_PROPS);
                if (targetJson != null) {
                    String targetRole = targetJson.optString(NAME_PROPS_ROLE);
                    if ("ROLE_GROUP_MANAGER".equals(targetRole)) {
                        message = StringUtils.getString(R.string.group_role_grant_manager);
                    } else if ("ROLE_GROUP_EDITOR".equals(targetRole)) {
                        message = StringUtils.getString(R.string.group_role_changed_editor);
                    } else if ("ROLE_GROUP_READER".equals(targetRole)) {
                        message = StringUtils.getString(R.string.group_role_changed_reader);
                    } else if ("ROLE_GROUP_EDITOR_ND".equals(targetRole)) {
                        message = StringUtils.getString(R.string.group_role_changed_editor_nd);
                    } else if ("ROLE_GROUP_READER_ND".equals(targetRole)) {
                        message = StringUtils.getString(R.string.group_role_changed_reader_nd);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }

    /**
     * Same two-step pattern for TYPE_ORG_ROLE_CHANGED, except that the role is read from
     * PROP_ORG_ROLE inside props.
     */
    public static class ChangeOrgRoleNotification {

        /**
         * Produces the same role/props JSON string as the group variant, so rows of either type
         * store msg in the same format.
         */
        public static String parseMsg(JSONObject jsonObject) {
            String msg = "";
            try {
                JSONObject msgObject = new JSONObject(jsonObject, new String[]{
                        NAME_ROLE, NAME_PROPS
                });
                msg = msgObject.toString();
            } catch (JSONException e) {
                L.e(ChangeOrgRoleNotification.class,
                        "parseMsg: " + e.getMessage());
            }
            return msg;
        }

        /**
         * A non-null orgName with a recognized role selects the status-bar string. Otherwise the
         * in-app string is used, and its _unknown variant is chosen when the role is not
         * recognized. Malformed JSON or a missing props object returns "".
         */
        public static String getMessage(String managerName, String msg, String orgName) {
            String message = "";
            try {
                JSONObject json = new JSONObject(msg);
                JSONObject targetJson = json.optJSONObject(NAME_PROPS);
                if (targetJson != null) {
                    String targetRole = targetJson.optString(NAME_PROPS_ORG_ROLE);
                    // Stays null for any other value, including a missing key, because optString
                    // then returns "" and neither comparison matches.
                    String roleName = null;
                    if ("ROLE_ORG_MANAGER".equals(targetRole)) {
                        roleName = StringUtils.getString(R.string.org_role_manager);
                    } else if ("ROLE_ORG_USER".equals(targetRole)) {
                        roleName = StringUtils.getString(R.string.org_role_user);
                    }
                    if (orgName != null) {
                        if (roleName != null) {
                            // Example: managerName "A", orgName "B", role ROLE_ORG_USER formats
                            // the status-bar string with "A", "B" and the org_role_user text.
                            message = StringUtils.formatString(
                                    R.string.statusbar_groupnotification_org_role_changed,
                                    managerName, orgName, roleName);
                        } else {
                            message = StringUtils.formatString(
                                    R.string.groupnotification_org_role_changed_unknown,
                                    managerName);
                        }
                    } else {
                        if (roleName != null) {
                            message = StringUtils.formatString(
                                    R.string.groupnotification_org_role_changed, managerName,
                                    roleName);
                        } else {
                            message = StringUtils.formatString(
                                    R.string.groupnotification_org_role_changed_unknown,
                                    managerName);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }
}
