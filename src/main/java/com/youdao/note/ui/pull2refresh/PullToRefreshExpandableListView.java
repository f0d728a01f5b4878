/*
 * Expandable list that gets pull-to-refresh by handing its touch events and refresh calls to a
 * Pull2RefreshHelper built in each constructor. The helper adds its header as the list's first
 * header view and keeps it hidden until a pull shows it.
 */
package com.youdao.note.ui.pull2refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.youdao.note.utils.UIUtilities;

public class PullToRefreshExpandableListView extends ExpandableListView implements IPull2Refresh {

    private Pull2RefreshHelper mHelper;

    public PullToRefreshExpandableListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mHelper = new Pull2RefreshHelper(context, this);
        mHelper.init();
        UIUtilities.setNeverOverScroll(this);
    }

    /**
     * Hides the header again once the list is attached, so it starts out of sight.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHelper.hideRefreshView();
    }

    /**
     * A new adapter can show the header again, so it is hidden after each change.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mHelper.hideRefreshView();
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mHelper.setOnRefreshListener(onRefreshListener);
    }

    public void enableRefresh(boolean isEnable) {
        mHelper.enableRefresh(isEnable);
    }

    /**
     * The helper always returns false here, so the list's own scrolling always handles the event
     * as well.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (mHelper.onTouchEvent(event)) {
            return true;
        } else
            return super.onTouchEvent(event);
    }

    public void onRefresh() {
        mHelper.onRefresh();
    }

    public void setLastUpdated(CharSequence lastUpdated) {
        mHelper.setLastUpdated(lastUpdated);
    }

    @Override
    public void onRefreshComplete(CharSequence lastUpdated) {
        mHelper.onRefreshComplete(lastUpdated);
    }

    /**
     * Unlike the helper's own method and the variant with a text, this only hides the header and
     * does not select or scroll to the first row.
     */
    @Override
    public void onRefreshComplete() {
        mHelper.moveToState(Pull2RefreshHelper.IDEL);
    }

    public Pull2RefreshHelper getHelper() {
        return mHelper;
    }
}
