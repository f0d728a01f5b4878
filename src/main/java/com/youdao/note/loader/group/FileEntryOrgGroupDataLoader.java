/*
 * Builds the organizations and their groups shown when picking a group for a file, all from the
 * local DataSource. Sections are appended in a fixed order: a synthetic team-group entry, EE
 * organizations with their inner groups, a synthetic experience-group entry, free organizations
 * with their inner groups, and a synthetic personal-group entry. organizationMap resolves a
 * group's org id to its Organization, and orgGroupMap gathers the groups for each Organization.
 * Both results are wrapped in FileEntryOrgGroupData.
 */
package com.youdao.note.loader.group;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.FileEntryOrgGroupData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.datasource.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileEntryOrgGroupDataLoader extends AsyncTaskLoader<FileEntryOrgGroupData> {

	public FileEntryOrgGroupDataLoader(Context context) {
		super(context);
	}

	@Override
	public FileEntryOrgGroupData loadInBackground() {
		DataSource dataSource = YNoteApplication.getInstance().getDataSource();
		Map<Organization, List<Group>> orgGroupMap = new HashMap<Organization, List<Group>>();
		List<Organization> organizations = new ArrayList<Organization>();
		// add team group
		Map<Long, Organization> organizationMap = new HashMap<Long, Organization>();
		{
			// Synthetic entry with a negative constant id; its group list is stored as returned,
			// even when null or empty.
			Organization org = new Organization();
			org.setId(ORG_ID_TEAM_GROUP);
			org.setOrgName(getContext().getString(R.string.my_team_group));

			List<Group> groupList = dataSource.getGroupListByGroupTypeOrderByCollate("team");
			organizations.add(org);
			orgGroupMap.put(org, groupList);
		}
		// add EE group
		{
			// EE organizations are listed whenever the inner group list is non-null, even if no
			// group matches them.
			List<Organization> sortedEeOrgs = dataSource.getSortedEeOrgs();
			if (sortedEeOrgs != null) {
				for (Organization org : sortedEeOrgs) {
					organizationMap.put(org.getId(), org);
				}
				List<Group> groupList = dataSource
						.getGroupListByGroupTypeOrderByCollate("inner_group");
				if (groupList != null) {
					for (Group group : groupList) {
						Long orgId = group.getOrgId();
						// Groups whose org id matches no loaded organization are dropped.
						Organization org = organizationMap.get(orgId);
						if (org != null) {
							List<Group> orgGroupList = orgGroupMap.get(org);
							if (orgGroupList == null) {
								orgGroupList = new ArrayList<Group>();
								orgGroupMap.put(org, orgGroupList);
							}
							orgGroupList.add(group);
						}
					}
					organizations.addAll(sortedEeOrgs);
				}
			}
		}
		
		//add experience group
		{
			// Always listed between the EE and free sections, whether or not it has groups.
			Organization org = new Organization();
			org.setId(ORG_ID_EXPERIENCE_GROUP);
			org.setOrgName(getContext().getString(R.string.my_experience_group));

			List<Group> groupList = dataSource.getGroupListByGroupTypeOrderByCollate("experience");
			organizations.add(org);
			orgGroupMap.put(org, groupList);
		}
		
		{
			List<Organization> freeOrganizations = dataSource.getSortedFreeOrgs();
			if(freeOrganizations != null) {
				for(Organization org : freeOrganizations) {
					organizationMap.put(org.getId(), org);
				}
				// Free organizations are listed only when at least one group of this type exists.
				// organizationMap still holds the EE organizations, so a group here whose org id
				// matches one of them is added to that EE organization.
				List<Group> groupList = dataSource.getGroupListByGroupTypeOrderByCollate("free_org_inner");
				if (groupList != null && groupList.size() > 0) {
					for (Group group : groupList) {
						Long orgId = group.getOrgId();
						Organization org = organizationMap.get(orgId);
						if (org != null) {
							List<Group> orgGroupList = orgGroupMap.get(org);
							if (orgGroupList == null) {
								orgGroupList = new ArrayList<Group>();
								orgGroupMap.put(org, orgGroupList);
							}
							orgGroupList.add(group);
						}
					}
					organizations.addAll(freeOrganizations);
				}
			}
		}
		// Personal group
		{
			Organization org = new Organization();
			org.setId(ORG_ID_PERSONAL_GROUP);
			org.setOrgName(getContext().getString(R.string.my_personal_groups));

			// The personal entry is always listed, but it gets a map entry only when its list is
			// non-empty.
			List<Group> groupList = dataSource.getPersonalGroupListOrderByCollate();
			if (groupList != null && groupList.size() > 0) {
			    // Removal iterates over a copy so groupList can change without a
			    // ConcurrentModificationException. For example, groups with ids 0, 5 and 7 leave 5
			    // and 7.
			    List<Group> cpList = new ArrayList<Group>(groupList);
                if (cpList != null) {
                    for (Group group : cpList) {
                        if(group.getGroupID() == GROUP_ID_PERSONAL) {
                            groupList.remove(group);
                        }
                    }
                }
				orgGroupMap.put(org, groupList);
			}
			organizations.add(org);
		}


		return new FileEntryOrgGroupData(organizations, orgGroupMap);
	}

	
	@Override
	protected void onStartLoading() {
	    super.onStartLoading();
	    // Reloads from the store on every start; no result is kept.
	    forceLoad();
	}

	private static final long ORG_ID_PERSONAL_GROUP = -1;
	private static final long ORG_ID_TEAM_GROUP = -2;
	private static final long ORG_ID_EXPERIENCE_GROUP = -3;
	private static final long GROUP_ID_PERSONAL = 0;
}
