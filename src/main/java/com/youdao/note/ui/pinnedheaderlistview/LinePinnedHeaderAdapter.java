/*
 * Base list adapter that passes every pinned-header call to an optional delegate set with
 * setPinnedHeaderAdapter; subclasses still supply the usual adapter methods.
 */
package com.youdao.note.ui.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class LinePinnedHeaderAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {

    private PinnedHeaderListView.PinnedHeaderAdapter mPinnedHeaderAdapter;

    public void setPinnedHeaderAdapter(PinnedHeaderListView.PinnedHeaderAdapter pha) {
        mPinnedHeaderAdapter = pha;
    }

    /**
     * Without a delegate, the state is 0, configuration is skipped and no header view is returned
     * (null).
     */
    @Override
    public int getPinnedHeaderState(int position) {
        return mPinnedHeaderAdapter != null ? mPinnedHeaderAdapter
                .getPinnedHeaderState(position) : 0;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        if (mPinnedHeaderAdapter != null)
            mPinnedHeaderAdapter.configurePinnedHeader(header, position, alpha);
    }

    @Override
    public View getPinnedHeaderView(ViewGroup parent) {
        return mPinnedHeaderAdapter != null ? mPinnedHeaderAdapter.
                getPinnedHeaderView(parent) : null;
    }
}
