/*
 * Adds page-by-page loading to a cursor-based list: a subclass supplies a loader for a given row
 * count, and each load asks for page size times page number rows. The scroll listener tracks the
 * visible range, and when scrolling stops on the last row while the "more" footer is shown, it
 * restarts the loader with one more page. preChangeListCursor decides whether the footer stays
 * before a cursor is swapped in, and postChangeListCursor then moves the page counter and scroll
 * position. setPageState lets a subclass ask for a given page and position on the next load.
 */
package com.youdao.note.fragment;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.youdao.corp.R;

public abstract class PagingCursorListFragment extends SimpleCursorListFragment implements
        AbsListView.OnScrollListener {

    /**
     * True while mMoreFooter is attached; scrolling to the end loads more only in this state.
     */
    private boolean mWithMoreFooter = false;

    private static final int SIZE_PER_PAGE = 24;

    private View mMoreFooter;

    private int mLastVisibleIndex = 0;

    private int mFirstVisibleIndex = 0;

    private SpecifiedPageState mSpecify;

    /**
     * Adapter row count after the last cursor change; it is used to check growth when full loading
     * is off.
     */
    private int mPreCount = 0;

    private int mPrePage = 1;

    private int mPageSize = SIZE_PER_PAGE;

    private boolean mLoadingMore = false;

    /**
     * When true, the footer stays only if the cursor filled the whole request; when false, it uses
     * the looser count check in preChangeListCursor.
     */
    private boolean mFullLoad = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMoreFooter = getLayoutInflaterFromActivity().inflate(R.layout.list_loadmore, null);

        mInnerList.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fast scroll is on only while the list is moving.
        view.setFastScrollEnabled(scrollState != SCROLL_STATE_IDLE);
        final int lastIndex = view.getAdapter().getCount() - 1;
        // Load the next page once scrolling stops on the last item
        if (mWithMoreFooter && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastVisibleIndex == lastIndex) {
            // The isLoading check prevents a second load while one is still running.
            if (!isLoading()) {
                mLoadingMore = true;
                restartLoaderForList();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        mFirstVisibleIndex = firstVisibleItem;
        // Index of the last visible row; first 10 with 8 visible gives 17.
        mLastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    protected final void setPageState(int firstVisiableItem, int page) {
        mSpecify = new SpecifiedPageState(firstVisiableItem, page);
    }

    private int getNextLoadCount() {
        // A requested page comes first, then the next page while loading more, then the current
        // page; with size 24, mPrePage 2 and loading more, the count is 72.
        final int pageIndex = (mSpecify != null) ? mSpecify.mPage : (mLoadingMore ? mPrePage + 1
                : mPrePage);
        return mPageSize * pageIndex;
    }

    @Override
    protected void preChangeListCursor(Cursor nextCursor) {
        int nextCount = (nextCursor == null) ? 0 : nextCursor.getCount();
        boolean needMoreFooter;
        // In full mode, asking for 72 rows and getting 72 keeps the footer, while getting 60 means
        // the end was reached. Otherwise the cursor needs at least 15 rows and, when loading more
        // without a requested page, more rows than before.
        if (mFullLoad) {
            int needCount = getNextLoadCount();
            needMoreFooter = nextCount >= needCount;
        } else {
            int preCount = (mSpecify == null && mLoadingMore) ? mPreCount : 0;
            needMoreFooter = nextCount >= 15 && (nextCount > preCount);
        }
        if (!needMoreFooter && mWithMoreFooter) {
            mInnerList.removeFooterView(mMoreFooter);
            mWithMoreFooter = false;
        } else if (needMoreFooter && !mWithMoreFooter) {
            mInnerList.addFooterView(mMoreFooter);
            // The adapter is set again after the footer is added so that the list shows it.
            reAddAdapterForList();
            mWithMoreFooter = true;
        }
    }

    @Override
    protected final Loader<Cursor> getListLoader() {
        return getPagingListLoader(getNextLoadCount());
    }

    @Override
    protected void postChangeListCursor() {
        // A requested page moves to that page and position and is used only once; otherwise a
        // finished load-more moves the counter forward by one page.
        if (mSpecify != null) {
            mFirstVisibleIndex = mSpecify.mFirstVisibleIndex;
            mPrePage = mSpecify.mPage;
            mInnerList.setSelection(mFirstVisibleIndex);
            mSpecify = null;
        } else if (mLoadingMore) {
            mPrePage++;
            mInnerList.setSelection(mFirstVisibleIndex + 1);
            mLoadingMore = false;
        }
        mPreCount = mInnerAdapter.getCount();

    }

    protected final int getCurrentPage() {
        return mPreCount;
    }

    protected final void setPerPageSize(int size) {
        mPageSize = size;
    }

    protected final void setPageFullLoad(boolean isFull) {
        this.mFullLoad = isFull;
    }

    /**
     * Must return a loader that reads at most count rows.
     */
    protected abstract Loader<Cursor> getPagingListLoader(int count);

    private static class SpecifiedPageState {
        public int mFirstVisibleIndex;

        public int mPage;

        public SpecifiedPageState(int firstVisiableIndex, int page) {
            mFirstVisibleIndex = firstVisiableIndex;
            mPage = page;
        }
    }
}
