/*
 * Groups a list of organizations with a map from each organization to its groups. The constructor
 * stores the caller's list and map references without copying them, so later changes to those
 * collections show through the getters.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.organization.Organization;

import java.util.List;
import java.util.Map;

public class FileEntryOrgGroupData extends BaseData {
    private static final long serialVersionUID = 3281672511905660818L;
    private final List<Organization> mOrganizations;
    private final Map<Organization, List<Group>> mOrgGroupMap;

    public FileEntryOrgGroupData(List<Organization> orgs,
            Map<Organization, List<Group>> orgGroupMap) {
        mOrganizations = orgs;
        mOrgGroupMap = orgGroupMap;
    }

    public List<Organization> getOrganizations() {
        return mOrganizations;
    }

    public Map<Organization, List<Group>> getOrgGroupMap() {
        return mOrgGroupMap;
    }


}
