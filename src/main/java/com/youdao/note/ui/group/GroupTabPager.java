/*
 * Tab pager for the group screens that supplies BaseTabPager with its layout and view IDs and
 * styles each tab. The tab strip gets an 8 dp margin and no divider, text colour marks the
 * selected tab, and each tab's background is chosen by its position.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.utils.ScreenUtils;

public class GroupTabPager extends BaseTabPager {

    public GroupTabPager(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public GroupTabPager(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupTabPager(final Context context) {
        this(context, null);
    }

    @Override
    protected InitViewConfig getInitViewConfig() {
        return new InitViewConfig(R.layout.ynote_tab_pager, android.R.id.tabhost, android.R.id.tabs, R.id.pager);
    }

    @Override
    protected void initViewForExtension() {
        // The cast assumes the tab widget's parent gives it margin layout params. dip2px converts
        // 8 dp to pixels, for example 16 px at density 2.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTabWidget.getLayoutParams();
        int margin = ScreenUtils.dip2px(getContext(), 8);
        lp.setMargins(margin, margin, margin, margin);
        mTabWidget.setLayoutParams(lp);
        mRootView.findViewById(R.id.divider).setVisibility(View.GONE);
        super.initViewForExtension();
    }
    
    @Override
    protected View getTabPageIndicatorView(LayoutInflater inflater, int titleResId) {
        View tabView = inflater.inflate(R.layout.home_tab_indicator, null);
        TextView title = (TextView) tabView.findViewById(R.id.tab_text);
        title.setText(titleResId);
        title.setVisibility(View.VISIBLE);
        return tabView;
    }

    @Override
    protected void onTabChangedUpdateTab(int i, int currentTab, View v, int count) {
        TextView text = (TextView) v.findViewById(R.id.tab_text);
        if(text != null) {
            // Selected tab text is white and the others are blue; a tab view without tab_text is
            // left unchanged.
            if(i == currentTab) {
                text.setTextColor(Color.rgb(255, 255, 255));
            } else {
                text.setTextColor(Color.rgb(48,134,242));
            }
        }
    }

    @Override
    protected void initTab(int i, View tabView, int count) {
        View tabBg = tabView.findViewById(R.id.tab_bg);
        if(tabBg != null) {
            // The first tab gets the left background, the last the right one, and all others the
            // middle one. With three tabs that gives left, mid, right. With a single tab, count-1
            // is 0, so it takes the left background.
            if(i == 0) {
                tabBg.setBackgroundResource(R.drawable.tab_left_bg);
            } else if(i == (count-1)) {
                tabBg.setBackgroundResource(R.drawable.tab_right_bg);
            } else {
                tabBg.setBackgroundResource(R.drawable.tab_mid_bg);
            }
        }
    }
    
    

}
