package com.youdao.note.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;

import com.youdao.note.data.EmptyInstance;
import com.youdao.note.ui.pinnedheaderlistview.LinePinnedHeaderAdapter;
import com.youdao.note.ui.pinnedheaderlistview.PinnedHeaderListView;
import com.youdao.note.ui.pull2refresh.PullToRefreshListView;
import com.youdao.note.utils.L;

import java.util.List;

/**
 * Base list fragment that keeps the shown data in mDatas and routes item clicks, long clicks and
 * checkbox changes to either the action-mode handlers or the plain ones. Only items of view type 0
 * can be selected.
 */
public abstract class YNoteListFragment<T> extends ActionModeListFragment<T> {

    private PinnedHeaderListView.PinnedHeaderAdapter mPinnedHeaderAdapter;

    private List<T> mDatas; // Data displayed in list view

    private InnerListAdapter mAdapter;

    /**
     * Unlike a plain click, this does not require action mode to be active already, so a long
     * click on a selectable item can start it.
     */
    private boolean onItemLongClick(int position, View itemView) {
        long itemId = getItemId(position);
        return hasActionMode() && isItemSelectable(position) ? onItemLongClickWithActionMode(itemId, itemView)
                : onItemLongClickWithoutActionMode(itemId, itemView);
    }

    private void onItemClick(int position, View itemView) {
        long itemId = getItemId(position);
        // A click toggles selection only while action mode is active. Outside it, or on a
        // non-selectable row, the plain handler runs.
        if (hasActionMode() && isOnActionMode && isItemSelectable(position)) {
            onItemClickWithActionMode(itemId, itemView);
        } else {
            onItemClickWithoutActionMode(itemId, itemView);
        }
    }
    
    @Override
    protected void onItemClickWithActionMode(long itemId, View itemView) {
        // The new state is the inverse of the id's current selection. The action bar is refreshed
        // afterwards so it reflects the change.
        onItemSelected(itemId, !isItemSelected(itemId), itemView);
        actionModeManager.updateActionBar();
    }
    
    /**
     * Update list view data
     * 
     * @param datas
     *            new list view data
     */
    protected void updateListView(List<T> datas) {
        updateListView(datas, false, null);
    }
    
    /**
     * Update list view data
     * 
     * @param datas
     *            new list view data
     * @param unselectedAll
     *            whether clear Selected nodes
     * @param pinnedAdapter
     *            Pinned header adapter
     */
    protected void updateListView(List<T> datas, boolean unselectedAll,
            final PinnedHeaderListView.PinnedHeaderAdapter pinnedAdapter) {
        // Data and pinned adapter are stored before branching, so a null list still replaces the
        // old data and getCount() reports 0.
        mDatas = datas;
        mPinnedHeaderAdapter = pinnedAdapter;
        if (mDatas == null) {
            onListViewEmpty(true);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else if (mDatas.isEmpty() && mEmptyView != null) {
            onListViewEmpty(true);
            if (mAdapter == null) {
                initAdapter();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            onListViewEmpty(false);
            // Selection is cleared only in this branch, so an empty or null list keeps the
            // selected ids.
            if (unselectedAll) {
                mSelectedIds.clear();
            }
            // The adapter is created once, on the first non-null update. The pinned header adapter
            // is attached only at that point; later updates just notify.
            if (mAdapter == null) {
                initAdapter();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    protected long getItemId(int position) {
        T item = getItem(position);
        return getItemId(item);
    }

    /**
     * get item position
     * 
     * @param itemId
     *            item id
     * @return return item position, return -1 for invalid item
     */
    protected int getPositionById(long itemId) {
        // Scans the adapter's items and stops at the first id match. Returns -1 when there is no
        // match or no adapter yet, since the count is then 0.
        int position = -1;
        for (int i = 0; i < getListItemCount(); i++) {
            T item = getItem(i);
            if (getItemId(item) == itemId) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Get the list item view type.</br> Subclass may override this method.<br/>
     * 
     * @param position
     *            item position which to lookup the view type for.
     * @return return the view type of the item at position <code>position</code>
     * @see #getViewTypeCount()
     */
    protected int getViewType(int position) {
        // With the default single type 0, every row is selectable. Rows given any other type are
        // left out of selection.
        return 0;
    }

    /**
     * get pull to refresh list view
     * 
     * @return PullToRefreshListView
     */
    protected PullToRefreshListView getRefreshListView() {
        // Returns null when the list view is not a pull-to-refresh list.
        return (getListView() instanceof PullToRefreshListView) ? (PullToRefreshListView) getListView() : null;
    }

    private final boolean isItemSelectable(int position) {
        return getViewType(position) == 0;
    }

    @Override
    protected final int getListItemCount() {
        // Reports 0 until the adapter exists, even if mDatas has been set.
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    
    /**
     * Select item by position.
     * @param position
     *          item position to select.
     */
    protected void selectItem(int position) {
        long itemId = getItemId(position);
        selectItem(itemId);
    }

    @Override
    protected final List<T> getListItems() {
        return mDatas;
    }

    /**
     * Needs the adapter; before the first non-null update mAdapter is still null.
     */
    protected final T getListItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    protected void initAdapter() {
        mAdapter = new InnerListAdapter();
        mAdapter.setPinnedHeaderAdapter(mPinnedHeaderAdapter);
        getListView().setAdapter(mAdapter);
    }
    
    protected final T getItem(int position) {
        return mAdapter.getItem(position);
    }
    
    protected final int getCount() {
        return mAdapter.getCount();
    }

    /**
     * Looks up the platform id android.R.id.checkbox. Layouts without it return null, and
     * selection then changes state only.
     */
    protected final CheckBox getCheckBox(View itemView) {
        CheckBox cb = (CheckBox) itemView.findViewById(android.R.id.checkbox);
        return cb;
    }

    /**
     * Whether item is selected.
     * 
     * @param position
     *            item position
     * @return whether item <code>position</code> is selected.
     */
    protected final boolean isItemSelected(int position) {
        T item = getItem(position);
        long itemId = getItemId(item);
        return isItemSelected(itemId);
    }

    /**
     * Called after itemId selected.</br>
     * Subclass may override this method but always call <code>super.onItemSelected(itemId, selected, itemView)</code>
     * at the beginning of this method.<br/>
     * 
     * @param itemId
     *            selected item id.
     * @param selected
     *            whether the item is selected.
     * @param itemView
     *            item's view
     */
    @Override
    protected void onItemSelected(long itemId, boolean selected, View itemView) {
        // The super call records the selection first. The checkbox is set only when it differs, so
        // its listener does not feed the change back as another toggle.
        super.onItemSelected(itemId, selected, itemView);
        CheckBox cb = getCheckBox(itemView);
        if (cb != null && cb.isChecked() != selected) {
            cb.setChecked(selected);
        }
    }

    /**
     * Subclass override it if sections supported.<br>
     * @see SectionIndexer#getSections()
     */
    protected Object[] getSections() {
        // These defaults describe a list with no sections.
        return EmptyInstance.EMPTY_ARRAY;
    }

    /**
     * Subclass override it if sections supported.<br>
     * @see SectionIndexer#getPositionForSection(int)
     */
    protected int getPositionForSection(int section) {
        return 0;
    }

    /**
     * Subclass override it if sections supported.<br>
     * @see SectionIndexer#getSectionForPosition(int)
     */
    protected int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    protected void refreshListView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected abstract View getListItemView(LayoutInflater inflater, int position, View convertView, ViewGroup parent);

    private class InnerListAdapter extends LinePinnedHeaderAdapter implements SectionIndexer {

        @Override
        public int getCount() {
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public T getItem(int position) {
            // Out-of-range positions are clamped to the last item; with 3 items, position 5 or -1
            // returns item 2. An empty list has no last item, so any position then throws.
            return (position >= 0 && position <= getCount() - 1) ? mDatas.get(position) : mDatas
                    .get(mDatas.size() - 1);
        }

        @Override
        public long getItemId(int position) {
            return YNoteListFragment.this.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return YNoteListFragment.this.getViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return YNoteListFragment.this.getViewTypeCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Listeners are reattached on every bind because each closure captures the position,
            // which changes when a view is recycled.
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            final View itemView = YNoteListFragment.this.getListItemView(inflater, position, convertView, parent);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    L.d(YNoteListFragment.this, "onLongClick() called, position=" + position + ",itemId="
                            + getItemId(position));
                    return onItemLongClick(position, itemView);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(position, itemView);
                }
            });
            CheckBox cb = getCheckBox(itemView);
            if (cb != null) {
                cb.setOnCheckedChangeListener(null);
                if (isItemSelectable(position)) {
                    cb.setChecked(isItemSelected(position));
                }
                // Outside action mode, toggling a checkbox acts like a long click. Inside it, only
                // a state that differs from the selection toggles, which ignores the programmatic
                // setChecked from onItemSelected.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isOnActionMode) {
                            if (hasActionMode()) {
                                onItemLongClick(position, itemView);
                            }
                        } else {
                            // only react when the checkbox state differs from the selection state
                            if (isChecked != isItemSelected(position)) {
                                long itemId = getItemId(position);
                                onItemClickWithActionMode(itemId, itemView);
                            }
                        }
                    }
                });
            }
            // Re-applies the stored selection to this (possibly recycled) row. The checkbox
            // already matches the selection, so its listener is not triggered here.
            if (isItemSelectable(position)) {
                long itemId = getItemId(position);
                onItemSelected(itemId, isItemSelected(position), itemView);
            }
            return itemView;
        }

        @Override
        public Object[] getSections() {
            return YNoteListFragment.this.getSections();
        }

        @Override
        public int getPositionForSection(int section) {
            return YNoteListFragment.this.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return YNoteListFragment.this.getSectionForPosition(position);
        }

    }

}
