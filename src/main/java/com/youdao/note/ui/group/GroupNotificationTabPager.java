/*
 * Tabbed pager for group notifications built on BaseTabPager. It supplies the layout ids and
 * builds each tab indicator with a title. It colours the selected tab's title and shows a per-tab
 * unread-count badge taken from the application object. It also slides an underline view under the
 * current tab as pages scroll. Tab 0 shows personal counts, tab 1 group counts, and every other
 * position task counts. After a tab change, flushAtDelay refreshes the tabs and re-aligns the
 * underline.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

public class GroupNotificationTabPager extends BaseTabPager {
    
    private ImageView mCurrentTab;
    private YNoteApplication mYNote;
    
    public GroupNotificationTabPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mYNote = YNoteApplication.getInstance();
    }

    public GroupNotificationTabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mYNote = YNoteApplication.getInstance();
    }

    public GroupNotificationTabPager(Context context) {
        super(context);
        mYNote = YNoteApplication.getInstance();
    }

    @Override
    protected InitViewConfig getInitViewConfig() {
        // Ids of the layout, tab host, tab widget and pager that the base class looks up; the
        // layout must contain all of them.
        return new InitViewConfig(R.layout.group_notification_tab_pager,
            android.R.id.tabhost,
            android.R.id.tabs,
            R.id.pager);
    }

    @Override
    protected void initViewForExtension() {
        // Underline view; it must be found here before any scroll or flush moves it.
        mCurrentTab = (ImageView) mRootView.findViewById(R.id.current_tab_divider);
    }
    
    @Override
    protected View getTabPageIndicatorView(LayoutInflater inflater, int titleId) {
        View view = inflater.inflate(R.layout.group_notification_tab_indicator, null);
        TextView text = (TextView) view.findViewById(R.id.tab_text);
        text.setText(titleId);
        text.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected void onTabChangedUpdateTab(int pos, int curPos, View view, int count) {
        TextView text = (TextView) view.findViewById(R.id.tab_text);
        if (text != null) {
            if (pos == curPos) {
                text.setTextColor(Color.parseColor("#3086f2"));
            } else {
                text.setTextColor(Color.parseColor("#a3a3a3"));
            }
        }
        // Each tab update schedules a refresh and underline re-alignment 300ms later.
        flushAtDelay(300);
    }

    @Override
    protected void initTab(int pos, View view, int count) {
        TextView textView = (TextView) view.findViewById(R.id.tab_new_info_num);
        int cnt = 0;
        // Any position other than 0 or 1 shows the task notification count.
        if(pos == 0){
            cnt = mYNote.getUnreadGroupPersonalNotificationCount();
        }
        else if(pos == 1){
            cnt = mYNote.getUnreadGroupNotificationCount();
        }
        else{
            cnt = mYNote.getUnreadGroupTaskNotificationCount();
        }
        textView.setText(cnt + "");
        // A zero count hides the badge; INVISIBLE keeps its space, so the tab layout does not
        // shift.
        if ( textView.getText().equals("0")) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPageScrolled(int position, int count, float positionOffset, int positionOffsetPixels) {
        // Tab width is view width / count, and the offset follows the swipe, e.g. width 900, 3
        // tabs, position 1, offset 0.5 gives width 300 and left margin 450.
        updateCurrentTabPosition(getWidth() / count, (int)(getWidth()*(position+positionOffset)/count));
    }
    
    private void updateCurrentTabPosition(final int width, final int leftMargin) {
        // The layout change is posted to the root view's queue instead of applied during the
        // scroll callback.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                // A fresh params object keeps only the old height; the width and left margin come
                // from the arguments.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, mCurrentTab.getLayoutParams().height);
                params.setMargins(leftMargin, 0, 0, 0);
                mCurrentTab.setLayoutParams(params);
                mCurrentTab.invalidate();
                
            }
        });
    }
    
    /**
     * After the delay, the inherited flush runs and the underline snaps to the current tab, e.g.
     * tab 2 of 3 at width 900 gives left margin 600.
     */
    public void flushAtDelay(int delayTime){
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                flush();
                updateCurrentTabPosition(getWidth() / mTabAdapter.getCount(), getWidth()*mTabHost.getCurrentTab()/mTabAdapter.getCount());
            }
        }, delayTime);
    }
    
}
