/*
 * Carries three string ids that link a user to a department entry, built either from a server JSON
 * object or from a local database cursor. The two factories use different names for the same data:
 * JSON uses contactsId, parentId and entryId, while the cursor uses the user_id, dept_id and
 * member_id columns. refreshDeptMemberMeta writes a record through the application's data source
 * and returns the same object, so it can be chained after either factory.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DeptMemberMeta extends BaseData {

    private static final long serialVersionUID = -2590804435617595081L;

    private static final String NAME_USER_ID = "contactsId";
    private static final String NAME_DEPT_ID = "parentId";
    private static final String NAME_DEPT_MEMBER_ID = "entryId";

    private String userId;
    private String deptId;
    private String deptMemberId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(final String deptId) {
        this.deptId = deptId;
    }

    public String getDeptMemberId() {
        return deptMemberId;
    }

    public void setDeptMemberId(final String deptMemberId) {
        this.deptMemberId = deptMemberId;
    }

    public static DeptMemberMeta fromJsonObject(final JSONObject jo) throws JSONException {
        DeptMemberMeta data = new DeptMemberMeta();
        // getString throws JSONException when a key is absent, so all three keys must be present;
        // no partly filled object is returned.
        data.userId = jo.getString(NAME_USER_ID);
        data.deptId = jo.getString(NAME_DEPT_ID);
        data.deptMemberId = jo.getString(NAME_DEPT_MEMBER_ID);
        return data;
    }

    public static DeptMemberMeta fromCursor(final Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        DeptMemberMeta deptMember = new DeptMemberMeta();
        deptMember.userId = helper.getString("user_id");
        deptMember.deptId = helper.getString("dept_id");
        deptMember.deptMemberId = helper.getString("member_id");
        return deptMember;
    }

    /**
     * Returns its argument unchanged after the insert-or-update, so callers can keep using the
     * reference they passed in.
     */
    public static DeptMemberMeta refreshDeptMemberMeta(final DeptMemberMeta deptMemberMeta) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        dataSource.inserOrUpdateDeptMemberMeta(deptMemberMeta);
        return deptMemberMeta;
    }

}
