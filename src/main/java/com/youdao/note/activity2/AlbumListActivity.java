/*
 * Shows an AlbumListFragment in the frame container and passes it the launching intent's extras as
 * arguments.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.fragment.AlbumListFragment;

public class AlbumListActivity extends LockableActivity {
    public static final String ACTION_CHAT_SELECT = "chat_select";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_container);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Fragment f = new AlbumListFragment();
        Intent intent = getIntent();
        // With no intent the fragment is still shown, just without arguments, unlike
        // AlbumActivity, which finishes in that case.
        if(intent != null) {
            f.setArguments(intent.getExtras());
        }
        getFragmentManager().beginTransaction().replace(R.id.container, f).commit();
        mNeedLock = false;
    }
}
