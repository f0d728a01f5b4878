/*
 * Hosts an AlbumFragment in a single container, handing it the launching intent's extras as
 * arguments, and finishes at once when there is no intent.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.fragment.AlbumFragment;

public class AlbumActivity extends LockableActivity {

    private Fragment mAlbumFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold R.id.container, since the transaction below places the fragment
        // there.
        setContentView(R.layout.frame_container);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if(getIntent() == null) {
            finish();
        } else {
            mAlbumFragment = new AlbumFragment();
            mAlbumFragment.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, mAlbumFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
            // Cleared only on the path that shows the fragment; the finish branch leaves the
            // inherited flag as it was.
            mNeedLock = false;
        }
    }
}
