package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;

/**
 * 查看团队笔记。笔记由 intent 的 "BUNDLE_GROUP_NOTE_META"（以及可选的 "keyword"）给出，
 * GroupNoteViewerFragment 自己读取并设置标题。
 */
public class GroupNoteViewerActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_note_viewer);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share result comes back as a new intent; the fragment reads it from getIntent() in
        // onResume.
        setIntent(intent);
    }
}
