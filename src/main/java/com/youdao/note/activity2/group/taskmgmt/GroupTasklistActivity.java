/*
 * Hosts one of three group task-list screens as a fragment filling the whole window, chosen by the
 * launching Intent's action. onCreate builds a full-size FrameLayout with id R.id.container and
 * sets it as the content view. dispatchIntentAction then reads the action and extras and puts the
 * group id, plus for two of the actions a task-list id, into the fragment's arguments. It puts the
 * fragment into the container; an unrecognised action leaves the container empty.
 */
package com.youdao.note.activity2.group.taskmgmt;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.group.taskmgmt.AllGtasklistsFragment;
import com.youdao.note.fragment.group.taskmgmt.GtasklistSelectFragment;
import com.youdao.note.fragment.group.taskmgmt.SingleGtasklistFragment;

/**
 * 多个针对group的Tasklist操作的Activity
 *
 */
public class GroupTasklistActivity extends YNoteActivity {

    // 所有的task
    public static final String ACTION_ALL_TASKLISTS = "action_all_task";
    // 编辑一个group中的某一个task
    public static final String ACTION_SINGLE_TASKLIST = "action_single_tasklist";
    // 选择一个tasklist,用于移动一个task操作.
    public static final String ACTION_SELECT_TASKLIST = "action_select_tasklist";

    // group的id
    public static final String PARAM_GROUP_ID = "group_id";
    // 当前的tasklist id
    public static final String PARAM_GTASKLIST_ID = "gtasklist_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The container is built in code rather than from a layout, and its id must be set before
        // the fragment transaction, because replace() looks the container up by R.id.container.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(container, lp);

        // Runs after setContentView so the container view already exists when the transaction is
        // committed.
        dispatchIntentAction();
    }

    private void dispatchIntentAction() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Callers must put extras on the Intent; getLong returns 0 for any key that is missing.
        Bundle bundle = intent.getExtras();
        long groupId = bundle.getLong(PARAM_GROUP_ID);
        Fragment fragment = null;
        Bundle fragBundle = new Bundle();
        if (ACTION_ALL_TASKLISTS.equals(action)) {
            fragment = new AllGtasklistsFragment();
            fragBundle.putLong(PARAM_GROUP_ID, groupId);
        } else if (ACTION_SINGLE_TASKLIST.equals(action)) {
            fragment = new SingleGtasklistFragment();
            fragBundle.putLong(PARAM_GROUP_ID, groupId);
            // The single-task-list screen receives the task-list id under the same key the caller
            // used.
            fragBundle.putLong(PARAM_GTASKLIST_ID,
                    bundle.getLong(PARAM_GTASKLIST_ID));
        } else if (ACTION_SELECT_TASKLIST.equals(action)) {
            fragment = new GtasklistSelectFragment();
            // The select screen gets the current task-list id under "pre_gtasklist_id", not
            // PARAM_GTASKLIST_ID, so it must read that key.
            fragBundle.putLong(PARAM_GROUP_ID, groupId);
            // 前一个tasklist的id
            fragBundle.putLong("pre_gtasklist_id",
                    bundle.getLong(PARAM_GTASKLIST_ID));
        }
        // fragment stays null when the action matches none of the three constants, and then
        // nothing is shown.
        if (fragment != null) {
            fragment.setArguments(fragBundle);
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment).commit();
        }

    }

}
