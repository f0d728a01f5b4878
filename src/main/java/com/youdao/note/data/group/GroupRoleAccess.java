/*
 * Describes what one group role may do on one access target, with the allowed operations kept as
 * one comma-joined string, the same form read from the access_operations column. fromJsonObject
 * joins the accessOps array, and fromCursor reads the joined column back. Each roleCan check
 * except roleCanShareGF first requires the target to equal GROUP_FILE, then tests operation names
 * by substring search in that string. roleCanShareGF instead excludes three roles by name.
 */
package com.youdao.note.data.group;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRoleAccess extends BaseData {

    private static final long serialVersionUID = -1444174802237489962L;

    protected String role;

    protected String accessTarget;

    protected String accessOps;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAccessTarget() {
        return accessTarget;
    }

    public void setAccessTarget(String accessTarget) {
        this.accessTarget = accessTarget;
    }

    public String getAccessOps() {
        return accessOps;
    }

    public void setAccessOps(String accessOps) {
        this.accessOps = accessOps;
    }

    private static final String NAME_ROLE = "role";
    private static final String NAME_ACCESS_TARGET = "accessTarget";
    private static final String NAME_ACCESS_OPS = "accessOps";

    public static GroupRoleAccess fromJsonObject(JSONObject jsonObject) throws JSONException {
        GroupRoleAccess groupRoleAccess = new GroupRoleAccess();
        groupRoleAccess.setRole(jsonObject.getString(NAME_ROLE));
        groupRoleAccess.setAccessTarget(jsonObject.getString(NAME_ACCESS_TARGET));

        // JSONArray.join quotes string elements, so ["READ","DOWNLOAD"] is stored as
        // "READ","DOWNLOAD" with the quotes kept, and the contains checks below still find the
        // names inside them. A missing accessOps key throws JSONException.
        JSONArray accessOps = jsonObject.getJSONArray(NAME_ACCESS_OPS);
        groupRoleAccess.setAccessOps(accessOps.join(","));
        return groupRoleAccess;
    }

    public static GroupRoleAccess fromCursor(Cursor cursor) {
        GroupRoleAccess groupRoleAccess = new GroupRoleAccess();
        CursorHelper cursorHelper = new CursorHelper(cursor);
        groupRoleAccess.setRole(cursorHelper.getString("role"));
        groupRoleAccess.setAccessTarget(cursorHelper.getString("access_target"));
        groupRoleAccess.setAccessOps(cursorHelper.getString("access_operations"));
        return groupRoleAccess;
    }

    public boolean roleCanReadGF() {
        return TextUtils.equals(accessTarget, TYPE_ACCESS_TARGET.GROUP_FILE) && accessOps.contains(ACCESS_OPS.READ);
    }

    public boolean roleCanEditGF() {
        return TextUtils.equals(accessTarget, TYPE_ACCESS_TARGET.GROUP_FILE) && accessOps.contains(ACCESS_OPS.MODIFY);
    }

    public boolean roleCanDownloadGF() {
        return TextUtils.equals(accessTarget, TYPE_ACCESS_TARGET.GROUP_FILE) && accessOps.contains(ACCESS_OPS.DOWNLOAD);
    }

    /**
     * ADD, CHANGE and DELETE must all be present, and any one missing gives false.
     */
    public boolean roleCanOperateGF() {
        return TextUtils.equals(accessTarget, TYPE_ACCESS_TARGET.GROUP_FILE) && accessOps.contains(ACCESS_OPS.ADD)
                && accessOps.contains(ACCESS_OPS.CHANGE) && accessOps.contains(ACCESS_OPS.DELETE);
    }

    /**
     * For example, ops ADD, CHANGE and DELETE give true, but adding DOWNLOAD makes it false.
     */
    public boolean roleCanOnlyEditNotDownloadGF() {
        return TextUtils.equals(accessTarget, TYPE_ACCESS_TARGET.GROUP_FILE) && accessOps.contains(ACCESS_OPS.ADD)
                && accessOps.contains(ACCESS_OPS.CHANGE) && accessOps.contains(ACCESS_OPS.DELETE)
                && !accessOps.contains(ACCESS_OPS.DOWNLOAD);
    }

    /**
     * For example, "READ" alone gives true, while "READ","DOWNLOAD" gives false.
     */
    public boolean roleCanOnlyReadNotDownloadGF() {
        return TextUtils.equals(accessTarget, TYPE_ACCESS_TARGET.GROUP_FILE) && accessOps.contains(ACCESS_OPS.READ)
                && !accessOps.contains(ACCESS_OPS.DOWNLOAD);
    }

    /**
     * Checks the role name, not accessOps: any group-file entry passes unless its role is one of
     * the three listed.
     */
    public boolean roleCanShareGF(){
        return TextUtils.equals(accessTarget, TYPE_ACCESS_TARGET.GROUP_FILE) && !TextUtils.equals(role, "ROLE_GROUP_READER")
                && !TextUtils.equals(role, "ROLE_GROUP_READER_ND") && !TextUtils.equals(role, "ROLE_GROUP_EDITOR_ND");
    }

    /**
     * These are the operation names matched against accessOps. Because contains is a substring
     * test, a name that appears inside a longer one would also match.
     */
    public interface ACCESS_OPS {
        String ALL = "ALL";
        String BASE = "BASE";
        String READ = "READ";
        String MODIFY = "MODIFY";
        String DOWNLOAD = "DOWNLOAD";
        String ADD = "ADD";
        String DELETE = "DELETE";
        String CHANGE = "CHANGE";
        String TOUCH = "TOUCH";
    }

    public interface TYPE_ACCESS_TARGET {
        String GROUP_FILE = "GROUP_FILE";
    }
}
