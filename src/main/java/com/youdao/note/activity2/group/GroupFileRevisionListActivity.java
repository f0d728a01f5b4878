package com.youdao.note.activity2.group;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;

/**
 * 群文件的历史版本列表。文件由 intent 的 "meta"（GroupFileMeta）给出，GroupFileRevisionListFragment 自己读取。
 */
public class GroupFileRevisionListActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group_file_revisionlist);
        setYNoteTitle(getString(R.string.groupfile_moremenu_diff));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
