/*
 * Shows the group file browser in edit mode; if there is no SD card, it shows a toast and closes
 * before setting up any layout.
 */
package com.youdao.note.activity2.group;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.utils.UIUtilities;

public class GroupFilesEditModeActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(this, R.string.no_sdcard);
            finish();
            return;
        }
        setContentView(R.layout.activity2_group_file_editmode_browser);
        getActionBar().setTitle(R.string.groupfiles_edit_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The lock flag is set only once the screen has been built; the early return leaves it
        // unset.
        mNeedLock = true;
    }

}
