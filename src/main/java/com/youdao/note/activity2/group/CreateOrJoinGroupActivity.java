/*
 * Hosts one group fragment in a full-screen FrameLayout built in code. The intent action picks the
 * fragment: create, join or upgrade. Each fragment receives the caller's "from my group" flag in
 * its arguments bundle. A missing or unknown action finishes the activity without showing
 * anything.
 */
package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.group.CreateGroupFragment;
import com.youdao.note.fragment.group.JoinGroupFragment;
import com.youdao.note.fragment.group.UpgradeGroupFragment;

public class CreateOrJoinGroupActivity extends LockableActivity {

    /**
     * Intent actions read in onCreate; each maps to exactly one fragment class.
     */
    public static final String ACTION_CREATE_GROUP = "action_create_group";
    public static final String ACTION_JOIN_GROUP = "action_join_group";
    public static final String ACTION_UPGRADE_GROUP = "action_upgrade_group";

    public static final String KEY_FROM_MT_GROUP = "key_from_my_group"; // 新建团队页面来自于个人页面还是团队列表页面
    public static final String ARG_FROM_MY_GROUP = "arg_from_my_group"; // 新建团队页面来自于个人页面还是团队列表页面

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id lets the fragment transaction below target this container.
        container.setId(R.id.container);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(container, lp);

        YNoteFragment fragment = null;
        String tag = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        // The flag defaults to false when the caller omits the extra.
        boolean isFromMyGroup = intent.getBooleanExtra(KEY_FROM_MT_GROUP, false);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_FROM_MY_GROUP, isFromMyGroup);
        if (action != null) {
            if (ACTION_CREATE_GROUP.equals(action)) {
                fragment = new CreateGroupFragment();
                fragment.setArguments(bundle);
                tag = CreateGroupFragment.class.getSimpleName();
            } else if (ACTION_JOIN_GROUP.equals(action)) {
                fragment = new JoinGroupFragment();
                fragment.setArguments(bundle);
                tag = JoinGroupFragment.class.getSimpleName();
            } else if (ACTION_UPGRADE_GROUP.equals(action)) {
                fragment = new UpgradeGroupFragment();
                fragment.setArguments(bundle);
                tag = UpgradeGroupFragment.class.getSimpleName();
            }
        }

        if (fragment == null) {
            finish();
        } else {
            // The fragment's class simple name is its tag, so it can be looked up by that tag
            // later.
            getFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
        }
    }
}
