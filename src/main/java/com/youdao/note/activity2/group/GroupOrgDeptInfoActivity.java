/*
 * Shows a group's organization and department details in a list. It reads a serializable list of
 * department entries from the intent and looks up the organization named by the first entry's
 * orgId in mDataSource. It puts that organization in front of the entries and passes the combined
 * list to an adapter that draws each row with the arrow item layout.
 */
package com.youdao.note.activity2.group;

import android.os.Bundle;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.adapter.GroupOrgDeptInfoAdapter;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.organization.Organization;

import java.util.List;

/**
 * 群组的组织和部门信息
 */
public class GroupOrgDeptInfoActivity extends LockableActivity {

    private ListView mListView;
    private GroupOrgDeptInfoAdapter mGroupOrgDeptInfoAdapter;
    /**
     * mGroupDeptMetaList：第0个元素是organization，然后是GroupDeptMeta
     */
    private List<Object> mGroupDeptMetaList;
    private final static int FIRST_ITEM_POSITION = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setYNoteTitle(this.getString(R.string.org_and_dept_info));
        setContentView(R.layout.show_group_org_dept_info);
        // Without this extra no adapter is set, so the list shows no rows.
        mGroupDeptMetaList = (List<Object>) getIntent().getSerializableExtra("one_org_dept_info");
        if (mGroupDeptMetaList != null) {
            //第0个表示组织，需要先添加到列表中
            GroupDeptMeta mGroupDeptMeta = (GroupDeptMeta) mGroupDeptMetaList.get(FIRST_ITEM_POSITION);
            String orgId = mGroupDeptMeta.getOrgId();
            // orgId must be a decimal number string, or Long.valueOf throws NumberFormatException.
            Organization mOrganization = mDataSource.getOrgById(Long.valueOf(orgId));
            mGroupDeptMetaList.add(FIRST_ITEM_POSITION,mOrganization);
            mListView = findViewById(R.id.group_org_dept_listview);
            mGroupOrgDeptInfoAdapter = new GroupOrgDeptInfoAdapter(this,mGroupDeptMetaList,R.layout.ydoc_account_tips_arrow_item);
            mListView.setAdapter(mGroupOrgDeptInfoAdapter);
        }
    }


}
