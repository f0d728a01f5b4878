/*
 * Shows the group file browser in target mode, using the same layout as edit mode with a different
 * title. It closes at once with a toast if there is no SD card. Both the back key and the action
 * bar's up arrow are passed to the browser fragment.
 */
package com.youdao.note.activity2.group;

import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.fragment.group.GroupFileBrowserFragment;
import com.youdao.note.utils.UIUtilities;

public class GroupFilesTargetModeActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(this, R.string.no_sdcard);
            finish();
            return;
        }
        setContentView(R.layout.activity2_group_file_editmode_browser);
        getActionBar().setTitle(R.string.groupfiles_target_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mNeedLock = true;
    }

    @Override
    public void onBackPressed() {
        // The back key goes only to the fragment found by this id; the activity's default back
        // handling is never called, so the fragment decides whether to move up or leave.
        GroupFileBrowserFragment fragment = (GroupFileBrowserFragment) getFragmentManager().findFragmentById(
                R.id.fragment_file_browser);
        fragment.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow runs the same fragment back handling as the hardware back key.
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
