/*
 * Hosts a ViewPager of fragment pages paired with a TabHost row, and keeps the selected tab and
 * the visible page in step. Each constructor inflates the layout named by the subclass's
 * InitViewConfig and finds the tab host, tab widget and pager in it. It then builds the inner
 * adapter, which makes itself the pager's adapter and the listener of both the pager and the tab
 * host. Pages are added with addPage, which asks the subclass for each tab's indicator view. Tab
 * looks are left to the subclass: initTab runs through flush, and onTabChangedUpdateTab runs on
 * every tab change.
 */
package com.youdao.note.ui.group;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.youdao.note.data.adapter.YNoteFragmentPagerAdapter;
import com.youdao.note.fragment.YNoteFragment;

import java.util.ArrayList;

public abstract class BaseTabPager extends FrameLayout {
    protected BaseTabAdapter mTabAdapter;
    protected Context mContext;
    protected ViewPager mViewPager;
    protected TabHost mTabHost;
    protected TabWidget mTabWidget;
    protected View mRootView;
    
    public BaseTabPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public BaseTabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseTabPager(Context context) {
        super(context);
        init(context);
    }
    
    private void initMemberVariable(Context context) {
        mContext = context;
    }
    
    /**
     * Resource ids of the layout to inflate and of the tab host, tab widget and view pager inside
     * it; initView casts and uses each lookup without a null check, so all three must exist in
     * that layout.
     */
    protected static class InitViewConfig {
        public int viewId, tabHostId, tabWidgetId, viewPagerId;
        public InitViewConfig(int viewId, int tabHostId, int tabWidgetId,
                int viewPagerId) {
            this.viewId = viewId;
            this.tabHostId = tabHostId;
            this.tabWidgetId = tabWidgetId;
            this.viewPagerId = viewPagerId;
        }
    };
    
    protected abstract InitViewConfig getInitViewConfig();
    
    /**
     * The adapter is created only after the three views are found, because its constructor
     * attaches itself to mViewPager and mTabHost; mTabHost.setup() must run before any tab is
     * added.
     */
    private void initView(InitViewConfig initViewConfig) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRootView = inflater.inflate(initViewConfig.viewId, this, true);
        mTabHost = (TabHost) mRootView.findViewById(initViewConfig.tabHostId);
        mTabWidget = (TabWidget) mRootView.findViewById(initViewConfig.tabWidgetId);
        mViewPager = (ViewPager) mRootView.findViewById(initViewConfig.viewPagerId);
        mTabAdapter = new BaseTabAdapter();
        mTabHost.setup();
    }
    
    /**
     * All constructors come here, so getInitViewConfig and initViewForExtension run inside the
     * superclass constructor, before subclass field initializers; overrides must not depend on
     * subclass instance fields.
     */
    private void init(Context context) {
        initMemberVariable(context);
        initView(getInitViewConfig());
        initViewForExtension();
    }
    
    protected void initViewForExtension() {}
    
    /**
     * Links pager and tab host: it makes one fragment per registered tab, and when either side
     * changes it moves the other to the same index, so tab i and page i share entry i of mTabs.
     */
    class BaseTabAdapter extends YNoteFragmentPagerAdapter implements
            TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

        final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * Tab host content is an empty zero-size view, since page content is shown by the
         * ViewPager instead.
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

        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private TabHost.OnTabChangeListener mTabChangeListener;

        public BaseTabAdapter() {
            // The context is cast to Activity to reach its fragment manager, so this pager works
            // only with an Activity context.
            super(((Activity) mContext).getFragmentManager());
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mTabHost.setOnTabChangedListener(this);
        }

        /**
         * mTabs is filled before the tab host gets the spec, so getCount already counts the new
         * tab if the host reports a tab change while adding it; notifyDataSetChanged then lets the
         * pager show the extra page.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory());
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        public void setOnTabChangeListener(TabHost.OnTabChangeListener listener) {
            mTabChangeListener = listener;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            BaseTabPager.this.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            BaseTabPager.this.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }

        /**
         * Runs after a swipe. Descendant focus in the tab widget is blocked while the tab
         * switches, so the tab row does not take focus, and the old focus mode is restored
         * afterwards.
         */
        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onTabChanged(String tabId) {
            mViewPager.setCurrentItem(mTabHost.getCurrentTab());
            updateTabImage(mTabHost.getCurrentTab());
            if (mTabChangeListener != null) {
                mTabChangeListener.onTabChanged(tabId);
            }
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(),
                    info.args);
        }
        
        /**
         * Redraws only when the widget holds exactly one indicator per tab; e.g. with 3 tabs and 3
         * indicators, onTabChangedUpdateTab runs for i = 0, 1, 2 with pos as the selected index.
         */
        public void updateTabImage(int pos) {
            if (mTabHost.getTabWidget().getChildCount() == getCount()) {
                for (int i = 0; i < getCount(); i++)
                    onTabChangedUpdateTab(i, pos, mTabHost.getTabWidget()
                            .getChildTabViewAt(i), getCount());
            }
        }

        /**
         * The pager's view id, which also names the fragments of its pages.
         */
        public String getPagerId() {
            return String.valueOf(mViewPager.getId());
        }

        /**
         * Unlike updateTabImage there is no count check, so the widget must already hold getCount
         * indicators.
         */
        public void initTabBackground() {
            for (int i = 0; i < getCount(); i++)
                initTab(i, mTabHost.getTabWidget()
                        .getChildTabViewAt(i), getCount());
        }
    }
    
    
    /**
     * 更新标签Tab内容，图片、字体颜色、等
     * 此方法将在当前选中的标签发生变化后调用，以便于重新绘制子Tab
     * @param pos 本次需要绘制的Tab位置
     * @param select 当前被选中的Tab位置
     * @param text 本次需要绘制的Tab的Text组件，可能是ImageView，TextView 或者 ViewGroup
     * @param count Tab总的数量
     */
    protected abstract void onTabChangedUpdateTab(int pos, int select, View text, int count);
    
    /**
     * Builds the indicator view shown in the tab row; textID is the title resource id given to
     * addPage.
     */
    protected abstract View getTabPageIndicatorView(LayoutInflater inflater, int textID);
    
    protected abstract void initTab(int pos, View text, int count);
    
    /**
     * Override this method to receive page change notifications
     * @param position pos
     * @param count the count of pages
     * @param positionOffset offset ratio of current pos
     * @param positionOffsetPixels offset px of current pos
     */
    protected void onPageScrolled(int position, int count, float positionOffset, 
            int positionOffsetPixels) {
        
    }
    
    /**
     * Forwards page scroll notifications together with the page count
     * @param position position 
     * @param positionOffset offset ratio of current pos
     * @param positionOffsetPixels offset px of current pos
     */
    private void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        onPageScrolled(position, mTabAdapter.getCount(), positionOffset,
                positionOffsetPixels);
    }
    
    /**
     * Override this method to receive page change notifications
     * @param state state
     */
    protected void onPageScrollStateChanged(int state) {
        
    }
    
    public void setOnTabChangeListener(TabHost.OnTabChangeListener listener) {
        mTabAdapter.setOnTabChangeListener(listener);
    }
    
    /**
     * Only the tab is set here; onTabChanged then moves the pager to the same index.
     */
    public void setCurrentItem(int item) {
        mTabHost.setCurrentTab(item);
    }
    
    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }
    
    public String getPagerId() {
        return mTabAdapter.getPagerId();
    }
    
    /**
     * 增加一个Tab页面
     * Tab的View可以由子类控制
     * @param clazz 此Tab对应的Fragment的class，用于Fragment.instantiate(mContext, info.clss.getName(),info.args);
     * @param title 此Tab显示的文字
     */
    public <T extends YNoteFragment> void addPage(Class<T> clazz, int title) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = getTabPageIndicatorView(inflater, title);
        // The tag is the class's simple name and the arguments are null, so getItem instantiates
        // the fragment with a null bundle.
        mTabAdapter.addTab(mTabHost.newTabSpec(clazz.getSimpleName())
                .setIndicator(view), clazz, null);
    }
    
    public void flush() {
        mTabAdapter.initTabBackground();
    }
    
    /** Return current Fragment of the pager. */
    public Fragment getCurrentFragment() {
        return mTabAdapter.getCurrentFragment(mViewPager, getCurrentItem());
    }
}
