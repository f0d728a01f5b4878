/*
 * Shows the organization and department entries carried in the "group_org_dept_info" extra as a
 * list. Entries are mixed objects. Tapping an entry that is a list of departments opens
 * GroupOrgDeptInfoActivity for that list under "one_org_dept_info", started for a result with the
 * GROUP_ORG_DEPT_INFO request code.
 */
package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.adapter.GroupOrgDeptInfoAdapter;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.group.GroupOrgDeptInfo;

import java.util.ArrayList;
import java.util.List;

public class ShowAllGroupOrgDeptInfoActivity extends LockableActivity {

    private String mAction;

    private ListView mListView;
    private GroupOrgDeptInfo mGroupOrgDeptInfo;
    private List<Object> groupOrgDeptList;
    private GroupOrgDeptInfoAdapter mGroupOrgDeptInfoAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_group_org_dept_info);
        setYNoteTitle(getString(R.string.org_and_dept_info));

        Intent intent = getIntent();
        mAction = intent.getAction();
        mGroupOrgDeptInfo = (GroupOrgDeptInfo)intent.getSerializableExtra("group_org_dept_info");
        // The adapter and the click handler share this list, so a position in the view maps
        // directly to an entry here.
        groupOrgDeptList = mGroupOrgDeptInfo.getmOrgDeptInfoList();

        mListView = (ListView)findViewById(R.id.group_org_dept_listview);
        mGroupOrgDeptInfoAdapter = new GroupOrgDeptInfoAdapter(this,groupOrgDeptList,R.layout.ydoc_account_tips_arrow_item);
        mListView.setAdapter(mGroupOrgDeptInfoAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only entries that are an ArrayList react to a tap; the cast to GroupDeptMeta
                // elements is unchecked.
                if (groupOrgDeptList.get(position) instanceof ArrayList) {
                    ArrayList<GroupDeptMeta> mDeptList = (ArrayList<GroupDeptMeta>)groupOrgDeptList.get(position);
                    // instanceof already excludes null, so any matched entry starts the detail
                    // activity.
                    if (mDeptList != null) {
                        Intent intent = new Intent(ShowAllGroupOrgDeptInfoActivity.this,GroupOrgDeptInfoActivity.class);
                        intent.putExtra("one_org_dept_info", mDeptList);
                        startActivityForResult(intent,ActivityConsts.REQUEST_CODE.GROUP_ORG_DEPT_INFO);
                    }
                }

            }
        });
    }
}
