package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.fragment.group.GroupEntryFragment;

/**
 * 我的群组：单独一页的群组列表，内容由 GroupEntryFragment 提供。
 */
public class MyGroupsActivity extends LockableActivity {

    /**
     * True while an instance exists. GroupManageActivity then sends the user back here instead of
     * to the main screen after leaving or dismissing a group.
     */
    public static boolean isActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_my_groups);
        setYNoteTitle(getString(R.string.corp_mine_group_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("com.youdao.note.action.REFRESH_GROUP_FROM_LOCAL".equals(intent.getAction())) {
            GroupEntryFragment fragment = (GroupEntryFragment) getFragmentManager()
                    .findFragmentById(R.id.group_entry_fragment);
            if (fragment != null) {
                fragment.loadFromLocal();
            }
        }
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }
}
