/*
 * Builds a user's real info either from server JSON or from a table row, then carries it through
 * getters and setters. The two sources use different key names, and the JSON form has no user id,
 * so userID is filled only from the cursor's _id column or by setUserID. modifyTime and deleted
 * have no setters and come only from one of the two readers.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's real name, office phone and office email, one row of group_user_real_info. In the
 * server's user properties the keys carry a realInfo_ prefix.
 */
public class GroupUserRealInfo extends BaseData {

    private static final long serialVersionUID = -6317542264018733251L;

    private static final String NAME_NAME = "realInfo_name";
    private static final String NAME_PHONE = "realInfo_phone";
    private static final String NAME_EMAIL = "realInfo_email";
    private static final String NAME_MODIFY_TIME = "realInfo_modifyTime";
    private static final String NAME_DELETED = "realInfo_deleted";

    private String userID;
    private String name;
    private String phone;
    private String email;
    private long modifyTime;
    private boolean deleted;

    /**
     * The name is required; the other keys fall back to "", 0 or false.
     */
    public static GroupUserRealInfo fromJsonObject(final JSONObject jo) throws JSONException {
        GroupUserRealInfo info = new GroupUserRealInfo();
        // getString throws when realInfo_name is absent, so the whole parse fails rather than
        // yielding a nameless entry.
        info.name = jo.getString(NAME_NAME);
        info.phone = jo.optString(NAME_PHONE);
        info.email = jo.optString(NAME_EMAIL);
        info.modifyTime = jo.optLong(NAME_MODIFY_TIME);
        info.deleted = jo.optBoolean(NAME_DELETED);
        return info;
    }

    /**
     * The column names must match the group_user_real_info table; they differ from the JSON keys
     * above.
     */
    public static GroupUserRealInfo fromCursor(final Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        GroupUserRealInfo info = new GroupUserRealInfo();
        info.userID = helper.getString("_id");
        info.name = helper.getString("name");
        info.phone = helper.getString("phone");
        info.email = helper.getString("email");
        info.modifyTime = helper.getLong("motify_time");
        info.deleted = helper.getBoolean("is_deleted");
        return info;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
