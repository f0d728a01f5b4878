package com.youdao.note.data.adapter;

import android.app.FragmentManager;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Like YNoteFragmentPagerAdapter, but a page that leaves only hides its fragment, so the
 * fragment keeps its view and state.
 */
public abstract class HidenFragmentPagerAdapter extends YNoteFragmentPagerAdapter {

    public HidenFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    protected void showFragment(FragmentTransaction transaction, Fragment fragment) {
        transaction.show(fragment);
    }

    @Override
    protected void hideFragment(FragmentTransaction transaction, Fragment fragment) {
        transaction.hide(fragment);
    }
}
