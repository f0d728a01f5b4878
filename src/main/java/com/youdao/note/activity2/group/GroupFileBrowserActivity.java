package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.fragment.group.GroupFileBrowserFragment;

/**
 * 群文件浏览。intent（"group"，以及 INTENT_ACTION_GO_TO_DIR 时的目录）由 GroupFileBrowserFragment 读取。
 */
public class GroupFileBrowserActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_file);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back goes up one directory; at the entrance directory the fragment finishes the screen.
        GroupFileBrowserFragment fragment = (GroupFileBrowserFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_file_browser);
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share result comes back as a new intent; the fragment reads it from getIntent() in
        // onResume.
        setIntent(intent);
    }
}
