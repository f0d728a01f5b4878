/*
 * Holds one entry of an organization's department tree, which can be a department or a member of
 * one, built from a server JSON object or a local database row. fromJsonObject reads every field
 * with opt accessors, so missing keys give empty strings or false instead of exceptions.
 * fromCursor rebuilds department rows only. refreshGroupDeptMeta then applies a meta to the local
 * data source, choosing between delete and upsert from needDelete and isDepartment.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组部门meta，还可表示该部门的成员
 */
public class GroupDeptMeta extends BaseData {
    private static final long serialVersionUID = 7773615483795550890L;

    private static final String NAME_DEPT_ID = "entryId";
    private static final String NAME_ORG_ID = "orgId";
    private static final String NAME_PARENT_ID = "parentId";
    private static final String NAME_DEPT_NAME = "contactsName";
    private static final String NAME_USER_ID = "contactsId";
    /**
     * The isDepartment flag is read from this key.
     */
    private static final String NAME_IS_DEPT = "contactList";

    private String deptId;
    private String orgId;
    private String parentId;
    private String deptName;
    private String userId;
    private boolean isDepartment;

    /**
     * Neither fromJsonObject nor fromCursor sets this flag, so it is false until a caller sets it.
     * When true, refreshGroupDeptMeta deletes the entry instead of storing it.
     */
    private boolean needDelete = false;

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isIsDepartment() {
        return isDepartment;
    }

    public void setIsDepartment(boolean isDepartment) {
        this.isDepartment = isDepartment;
    }

    public boolean isNeedDelete() {
        return needDelete;
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }

    /**
     * Every field is read with optString or optBoolean, so a missing key gives "" or false and
     * needDelete stays false. A JSON entry with no "contactList" key is therefore treated as a
     * member, not a department.
     */
    public static GroupDeptMeta fromJsonObject(JSONObject json) throws JSONException {
        GroupDeptMeta meta = new GroupDeptMeta();
        meta.deptId = json.optString(NAME_DEPT_ID);
        meta.orgId = json.optString(NAME_ORG_ID);
        meta.parentId = json.optString(NAME_PARENT_ID);
        meta.deptName = json.optString(NAME_DEPT_NAME);
        meta.userId = json.optString(NAME_USER_ID);
        meta.isDepartment = json.optBoolean(NAME_IS_DEPT);
        return meta;
    }

    /**
     * Only the four department columns are read: userId stays null, needDelete stays false and
     * isDepartment is set to true, so the meta is always treated as a department.
     */
    public static GroupDeptMeta fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        GroupDeptMeta meta = new GroupDeptMeta();
        meta.deptId = helper.getString("dept_id");
        meta.orgId = helper.getString("org_id");
        meta.parentId = helper.getString("parent_id");
        meta.deptName = helper.getString("dept_name");
        meta.isDepartment = true;
        return meta;
    }

    /**
     * Applies the meta to the local store keyed by its deptId and returns the same instance
     * unchanged. It never re-reads the stored row.
     */
    public static GroupDeptMeta refreshGroupDeptMeta(GroupDeptMeta meta) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        String deptId = meta.getDeptId();
        // A member marked for deletion is also removed by deptId, through deleteDeptMemberMeta.
        // Every entry not marked, department or member, goes through the same
        // insertOrUpdateGroupDeptMeta call.
        if (meta.isNeedDelete()) {
            if (meta.isIsDepartment()) {
                dataSource.deleteGroupDeptMeta(deptId);
            } else {
                dataSource.deleteDeptMemberMeta(deptId);
            }
        } else {
            dataSource.insertOrUpdateGroupDeptMeta(meta);
        }
        return meta;
    }
}
