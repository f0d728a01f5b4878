package com.youdao.note.activity2.group;

import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.fragment.group.GroupConvertYDocFragment;

/**
 * 把个人笔记导入到群（intent 的 "group"）。选择与导入由 GroupConvertYDocFragment 完成。
 */
public class GroupConvertNoteActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment's pull-to-refresh registers with the sync bar delegate, so it is added
        // before the layout creates the fragment.
        addDelegate(new SyncbarDelegate());
        setContentView(R.layout.activity_group_note_convert);
        setYNoteTitle(getString(R.string.group_import_ydoc_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private GroupConvertYDocFragment getConvertFragment() {
        return (GroupConvertYDocFragment) getFragmentManager().findFragmentById(R.id.convert_fragment);
    }

    @Override
    public void onBackPressed() {
        // Back leaves a sub folder first; at the root the screen closes.
        GroupConvertYDocFragment fragment = getConvertFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            GroupConvertYDocFragment fragment = getConvertFragment();
            if (fragment != null && fragment.onHomePressed()) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
