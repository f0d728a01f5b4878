/*
 * Fetches the user's organizations with department data changed since a given update time. It
 * flattens every organization in the reply into three lists: organizations, department metas, and
 * department members. Department path entries and deleted-node entries both become department
 * metas, and the deleted ones are flagged for deletion. The user id and the server's new update
 * time are stored in the result so the next request can start from there.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.DeptMemberMeta;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.group.GroupOrgDeptInfo;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOrgDeptInfoTask extends FormPostHttpRequest<GroupOrgDeptInfo> {

    private static final String USER_ID = "userId";
    private static final String LAST_UPDATE_TIME = "lut";

    /**
     * Copied into the result because the reply is not read for the user id.
     */
    private final String mUserId;


    /**
     * The last update time is sent as a decimal string under lut.
     */
    public GetOrgDeptInfoTask(String userId, long lut) {
        super(NetworkUtils.getYNoteAPI("self/orgInfo", "listOrgs", null),
                new Object[]{USER_ID, userId, LAST_UPDATE_TIME, String.valueOf(lut)});
        mUserId = userId;
    }

    @Override
    protected GroupOrgDeptInfo handleResponse(String responseString) throws Exception {
        GroupOrgDeptInfo groupOrgDeptInfo = new GroupOrgDeptInfo();
        List<GroupDeptMeta> groupDeptMetasList = new ArrayList<GroupDeptMeta>();
        List<Organization> orgList = new ArrayList<Organization>();
        List<DeptMemberMeta> deptMemberMetaList = new ArrayList<DeptMemberMeta>();

        JSONObject responseJsonObj = new JSONObject(responseString);

        // orgs is read as text and parsed again as an array, so a missing orgs field throws.
        JSONArray orgsJsonArray = new JSONArray(responseJsonObj.getString("orgs"));
        for (int i = 0; i < orgsJsonArray.length(); i++) {
            JSONObject jsonObject = orgsJsonArray.optJSONObject(i);
            JSONObject orgJsonObject = (JSONObject) jsonObject.opt("org");
            Organization organization = Organization.fromJsonObject(orgJsonObject);
            orgList.add(organization);
            JSONObject ctsJsonObject = (JSONObject) jsonObject.opt("cts");
            JSONArray nodeJsonArray = (JSONArray) ctsJsonObject.opt("node");
            deptMemberMetaList = processDeptMembersJSONArray(nodeJsonArray, deptMemberMetaList,false);
            JSONArray pathJsonArray = (JSONArray) ctsJsonObject.opt("path");
            groupDeptMetasList = processJSONArray(pathJsonArray, groupDeptMetasList,false);
            JSONArray delNodeJsonArray = (JSONArray) ctsJsonObject.opt("delNode");
            groupDeptMetasList = processJSONArray(delNodeJsonArray, groupDeptMetasList, true);
        }

        groupOrgDeptInfo.setUserId(mUserId);
        // optLong yields 0 when the reply has no lut.
        groupOrgDeptInfo.setLut(responseJsonObj.optLong("lut"));
        groupOrgDeptInfo.setmOrganizationList(orgList);
        groupOrgDeptInfo.setmGroupDeptMetaList(groupDeptMetasList);
        groupOrgDeptInfo.setmDeptMemberMetaList(deptMemberMetaList);

        return groupOrgDeptInfo;
    }

    /**
     * Appends to the given list and returns that same list, and a null array leaves it unchanged.
     * isDel only ever sets the delete flag to true and never clears it.
     */
    private List<GroupDeptMeta> processJSONArray(JSONArray jsonArray, List<GroupDeptMeta> groupDeptMetasList, boolean isDel) throws Exception {
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                GroupDeptMeta groupDeptMeta = GroupDeptMeta.fromJsonObject(jsonObject);
                if (isDel) {
                    groupDeptMeta.setNeedDelete(isDel);
                }
                groupDeptMetasList.add(groupDeptMeta);
            }
        }
        return groupDeptMetasList;
    }

    /**
     * Appends one DeptMemberMeta per array element to the given list and returns it, and a null
     * array leaves the list unchanged.
     */
    private List<DeptMemberMeta> processDeptMembersJSONArray(JSONArray jsonArray, List<DeptMemberMeta> deptMemberMetaList, boolean isDel) throws
        Exception {
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                DeptMemberMeta deptMemberMeta = DeptMemberMeta.fromJsonObject(jsonObject);
                deptMemberMetaList.add(deptMemberMeta);
            }
        }
        return deptMemberMetaList;
    }
}
