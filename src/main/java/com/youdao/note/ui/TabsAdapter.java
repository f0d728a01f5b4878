/*
 * Keeps a TabHost and a ViewPager in step by acting as the pager's adapter and as the listener on
 * both. The tab order and the page order are the same list, so a tab index is also a page index.
 * When a tab is picked, onTabChanged turns the pager to that index. When the pager settles on a
 * page, onPageSelected sets the matching tab. addTab is the only way pages are added, and each
 * page is built on demand from a stored fragment class and its arguments.
 */
package com.youdao.note.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.youdao.note.data.adapter.YNoteFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Keeps a TabHost and a ViewPager in step: each tab is one fragment page, picking a tab turns the
 * pager to it and swiping the pager selects the tab.
 */
public class TabsAdapter extends YNoteFragmentPagerAdapter implements TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener {

    private final Context mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    /**
     * Held in the same order as the tabs in mTabHost, so getItem and onTabChanged can use a tab
     * index as the list index.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    /**
     * The fragment class and arguments for one page; getItem builds a new fragment from these each
     * time the pager asks for one.
     */
    static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;

        TabInfo(Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
        }
    }

    /**
     * Tab content is an empty view: the visible page comes from the ViewPager.
     */
    class DummyTabFactory implements TabHost.TabContentFactory {
        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Registers itself as the tab listener, as the pager's adapter and as the pager's page
     * listener; setting another page listener on the pager later replaces this one and stops
     * swipes from selecting tabs.
     */
    public TabsAdapter(Activity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // Every tab gets an empty content view, since the visible page comes from the pager.
        tabSpec.setContent(new DummyTabFactory());
        // 先加入mTabs，第一个tab加入时会触发onTabChanged
        mTabs.add(new TabInfo(clss, args));
        mTabHost.addTab(tabSpec);
        // Lets the pager see the larger count from getCount.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // Fragment.instantiate creates the fragment by class name and gives it args as its
        // arguments, so the class needs a public no-argument constructor.
        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The current tab index is used as the page index as it stands.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // 防止选中tab时焦点跳到tab上
        TabWidget widget = mTabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // setCurrentTab fires onTabChanged, which sets the pager to the page it is already on.
        mTabHost.setCurrentTab(position);
        // The old focusability comes back at once, so only this programmatic switch is blocked.
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
