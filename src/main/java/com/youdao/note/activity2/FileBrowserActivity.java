/*
 * Hosts the file browser fragment used to add a resource, and closes at once with a toast when
 * there is no SD card.
 */
package com.youdao.note.activity2;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.fragment.FileBrowserFragment;
import com.youdao.note.utils.UIUtilities;

/**
 * 文件浏览器
 */
public class FileBrowserActivity extends LockableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(this, R.string.no_sdcard);
            finish();
            return;
        }

        setContentView(R.layout.activity2_file_browser);

        getActionBar().setTitle(R.string.add_resource);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The lock flag starts false and is recomputed each time the screen stops.
        mNeedLock = false;
    }

    @Override
    public void onStop() {
        FileBrowserFragment fragment = (FileBrowserFragment) getFragmentManager().findFragmentById(R.id.fragment_file_browser);
        // Read before super.onStop so the flag reflects whether a file is selected at the moment
        // the screen stops.
        mNeedLock = fragment.hasSelectedFile();
        super.onStop();
    }
}
