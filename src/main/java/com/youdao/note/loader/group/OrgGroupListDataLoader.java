/*
 * Reads every group with extra information from the local DataSource, passing false to that query,
 * and wraps the groups in OrgGroupListData with null as its first argument.
 */
package com.youdao.note.loader.group;

import android.content.Context;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.OrgGroupListData;
import com.youdao.note.loader.OneTimeAsyncTaskLoader;

import java.util.List;

public class OrgGroupListDataLoader extends OneTimeAsyncTaskLoader<OrgGroupListData> {

	public OrgGroupListDataLoader(Context context) {
		super(context);
	}

	@Override
	public OrgGroupListData loadInBackground() {
		List<Group> groups = YNoteApplication.getInstance().getDataSource().getAllGroupsWithExtraInfo(false);
		return new OrgGroupListData(null, groups);
	}

}
