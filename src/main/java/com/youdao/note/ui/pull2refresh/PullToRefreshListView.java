/*
 * Turns a pinned-header list into a pull-to-refresh list by handing the refresh behaviour to a
 * Pull2RefreshHelper that every constructor creates through init. The public refresh methods, such
 * as setting the listener, enabling refresh, triggering or completing a refresh and setting the
 * last-updated label, forward directly to that helper. Touch events reach the helper before the
 * list's own scrolling.
 */
package com.youdao.note.ui.pull2refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.youdao.note.ui.pinnedheaderlistview.PinnedHeaderListView;
import com.youdao.note.utils.UIUtilities;

/**
 * Class to update the list by scrolling pull.
 */
public class PullToRefreshListView extends PinnedHeaderListView implements IPull2Refresh{

    /**
     * Created in init, so it is non-null once any constructor returns, and every forwarding method
     * relies on that.
     */
    private Pull2RefreshHelper mHelper;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mHelper = new Pull2RefreshHelper(context, this);
        mHelper.init();
        // Turns off the list's overscroll effect.
        UIUtilities.setNeverOverScroll(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Hides the refresh view again whenever a new adapter is set, so a header left showing
        // from earlier is not kept over the new data.
        mHelper.hideRefreshView();
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mHelper.setOnRefreshListener(onRefreshListener);
    }

    public void enableRefresh(boolean isEnable) {
        mHelper.enableRefresh(isEnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the helper reports that it handled the event, this returns false and the list never
        // sees the event, so it does not scroll during that gesture; otherwise the list handles
        // the touch normally.
        return mHelper.onTouchEvent(event) ? false : super.onTouchEvent(event);
    }

    public void onRefresh() {
        mHelper.onRefresh();
    }

    public void setLastUpdated(CharSequence label) {
        mHelper.setLastUpdated(label);
    }

    @Override
    public void onRefreshComplete(CharSequence lastUpdateTime) {
        mHelper.onRefreshComplete(lastUpdateTime);
    }

    @Override
    public void onRefreshComplete() {
        mHelper.onRefreshComplete();
    }

    public void setOnGetLastUpdateProvider(
            Pull2RefreshHelper.OnGetLastUpdateProvider getLastUpdateProvider) {
        mHelper.setOnGetLastUpdateProvider(getLastUpdateProvider);
    }

}
