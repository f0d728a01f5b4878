package com.youdao.note.activity2.group.taskmgmt;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.group.taskmgmt.GtaskDetailFragment;

/**
 * 任务详情。intent 给出 "group_id"、"gtask_id" 和要定位的评论 "gtask_comment_id"，
 * 作为参数交给 GtaskDetailFragment。
 */
public class GroupTaskActivity extends YNoteActivity {

    private GtaskDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_container);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            args.putLong(GtaskDetailFragment.GROUP_ID, intent.getLongExtra("group_id", 0));
            args.putLong(GtaskDetailFragment.GTASK_ID, intent.getLongExtra("gtask_id", 0));
            // The comment to scroll to is the fragment's "specify" id.
            args.putLong(GtaskDetailFragment.SPECIFY_ID, intent.getLongExtra("gtask_comment_id", 0));
            mFragment = new GtaskDetailFragment();
            mFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
        } else {
            mFragment = (GtaskDetailFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment decides whether to leave: it first closes the comment input.
        if (mFragment == null || !mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mFragment != null && mFragment.onHomePressed()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
