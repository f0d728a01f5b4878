/*
 * Manages ViewPager pages as framework fragments, one per page, found again by a tag made from the
 * pager's id and the position. instantiateItem and destroyItem queue their changes on one shared
 * transaction that finishUpdate commits and executes, so the pager's update cycle sets the call
 * order. setPrimaryItem tracks the shown page and moves menu visibility and the user-visible hint
 * to it. Subclasses supply getItem and can change how leaving and returning pages are put away
 * through hideFragment and showFragment.
 */
package com.youdao.note.data.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over framework fragments. Each page keeps one fragment, tagged with
 * makeFragmentName, that is detached when its page leaves and attached again when it returns.
 */
public abstract class YNoteFragmentPagerAdapter extends PagerAdapter {
    protected final FragmentManager mFragmentManager;
    /**
     * Begun by the first instantiate or destroy of an update cycle and cleared on commit, so all
     * page changes of one cycle go into one transaction.
     */
    protected FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    public YNoteFragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), position);
        // A fragment already tagged for this page is reused, e.g. container id 7 and position 2
        // look for "android:switcher:7:2"; getItem is called only when none exists.
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            showFragment(mCurTransaction, fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // Every page except the current primary starts with its menu and hint off; setPrimaryItem
        // turns them on for the page shown.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        hideFragment(mCurTransaction, (Fragment) object);
    }

    /**
     * Brings back the fragment of a page that returns.
     */
    protected void showFragment(FragmentTransaction transaction, Fragment fragment) {
        transaction.attach(fragment);
    }

    /**
     * Puts away the fragment of a page that leaves.
     */
    protected void hideFragment(FragmentTransaction transaction, Fragment fragment) {
        transaction.detach(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets the commit proceed even after the activity saved its
            // state, and executePendingTransactions applies it right away instead of on a later
            // pass.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved; pages are matched to fragments only through their tags.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * The fragment shown at position, or null before its page was first created.
     */
    public Fragment getCurrentFragment(ViewPager pager, int position) {
        return mFragmentManager.findFragmentByTag(makeFragmentName(pager.getId(), position));
    }

    protected String makeFragmentName(int containId, int position) {
        return "android:switcher:" + containId + ":" + position;
    }
}
