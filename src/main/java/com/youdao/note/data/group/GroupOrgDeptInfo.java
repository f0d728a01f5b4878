/*
 * Carries a user's organization, department and member lists together with a last-update time
 * (lut), and moves them to and from the app's DataSource. refreshOrgDeptInfo writes only when the
 * incoming lut is newer than the stored one. In that case it saves the new lut, clears the user's
 * department members, and refreshes each department meta and each member. getGroupOrgDeptInfo
 * reads the data back by user id and organization list. mOrgDeptInfoList is only exposed through
 * its getter and setter.
 */
package com.youdao.note.data.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.datasource.DataSource;

import java.util.List;

public class GroupOrgDeptInfo extends BaseData {
    private static final long serialVersionUID = -6654878925201655130L;
    private List<GroupDeptMeta> mGroupDeptMetaList;
    private List<Organization> mOrganizationList;
    private List<Object> mOrgDeptInfoList;
    private List<DeptMemberMeta> mDeptMemberMetaList;
    /**
     * Compared with the lut stored for userId to decide whether refreshOrgDeptInfo writes
     * anything.
     */
    private long lut;
    private String userId;

    public List<GroupDeptMeta> getmGroupDeptMetaList() {
        return mGroupDeptMetaList;
    }

    public void setmGroupDeptMetaList(List<GroupDeptMeta> mGroupDeptMetaList) {
        this.mGroupDeptMetaList = mGroupDeptMetaList;
    }

    public List<Organization> getmOrganizationList() {
        return mOrganizationList;
    }

    public void setmOrganizationList(List<Organization> mOrganizationList) {
        this.mOrganizationList = mOrganizationList;
    }

    public List<Object> getmOrgDeptInfoList() {
        return mOrgDeptInfoList;
    }

    public void setmOrgDeptInfoList(List<Object> mOrgDeptInfoList) {
        this.mOrgDeptInfoList = mOrgDeptInfoList;
    }

    public List<DeptMemberMeta> getmDeptMemberMetaList() {
        return mDeptMemberMetaList;
    }

    public void setmDeptMemberMetaList(List<DeptMemberMeta> mDeptMemberMetaList) {
        this.mDeptMemberMetaList = mDeptMemberMetaList;
    }

    public long getLut() {
        return lut;
    }

    public void setLut(long lut) {
        this.lut = lut;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    /**
     * Example: with a stored lut of 100, an incoming lut of 100 writes nothing, while 120 stores
     * 120 and rewrites members and metas. When the lut is newer, both lists must be non-null,
     * because size() is called on each.
     */
    public static void refreshOrgDeptInfo(GroupOrgDeptInfo groupOrgDeptInfo) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();

        String userId = groupOrgDeptInfo.getUserId();

        long oldLut = dataSource.getDeptLut(userId);
        long newLut = groupOrgDeptInfo.getLut();
        if (oldLut < newLut) {
            // The new lut and the member deletion happen before any meta is refreshed, so a
            // failure partway through the loops leaves the new lut already saved.
            dataSource.insertOrUpdateGroupDeptLut(userId, newLut);
            dataSource.deleteDeptMemberByUserId(userId);

            List<GroupDeptMeta> groupDeptMetaslist = groupOrgDeptInfo.getmGroupDeptMetaList();
            for (int i = 0; i < groupDeptMetaslist.size(); i++) {
                GroupDeptMeta groupDeptMeta = groupDeptMetaslist.get(i);
                GroupDeptMeta.refreshGroupDeptMeta(groupDeptMeta);
            }

            List<DeptMemberMeta> deptMemberMetaList = groupOrgDeptInfo.getmDeptMemberMetaList();
            for (int i = 0; i < deptMemberMetaList.size(); i++) {
                DeptMemberMeta deptMemberMeta = deptMemberMetaList.get(i);
                DeptMemberMeta.refreshDeptMemberMeta(deptMemberMeta);
            }
        }
    }

    /**
     * The argument supplies only userId and the organization list; the result is whatever
     * DataSource.getGroupDeptInfo returns for them.
     */
    public static GroupOrgDeptInfo getGroupOrgDeptInfo(GroupOrgDeptInfo groupOrgDeptInfo) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        String userId = groupOrgDeptInfo.getUserId();
        List<Organization> orgList = groupOrgDeptInfo.getmOrganizationList();
        return dataSource.getGroupDeptInfo(userId, orgList);
    }
}
