package com.youdao.note.fragment;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of list fragments whose rows can be picked in an action mode. The selection is kept as item
 * ids in mSelectedIds, in the order the items were picked. Subclasses supply the data, the adapter
 * and the action menu; the layout must hold android.R.id.list, android.R.id.empty is optional.
 */
public abstract class ActionModeListFragment<T> extends YNoteFragment {

    protected final Set<Long> mSelectedIds = new LinkedHashSet<Long>();

    protected boolean isOnActionMode = false;

    protected View mEmptyView;

    protected final ActionModeManager actionModeManager = new ActionModeManager();

    private ListView mListView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
    }

    protected ListView getListView() {
        return mListView;
    }

    /**
     * Whether rows can be selected in an action mode. Off by default.
     */
    protected boolean hasActionMode() {
        return false;
    }

    /**
     * Menu shown in the action mode, or null for none.
     */
    protected Integer getActionMenuId() {
        return null;
    }

    protected boolean onActionMenuClick(int menuId) {
        return false;
    }

    protected void onListViewEmpty(boolean isEmpty) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    protected int getViewTypeCount() {
        return 1;
    }

    /**
     * Subclasses whose items do not give a stable hash code override this.
     */
    protected long getItemId(T item) {
        return item.hashCode();
    }

    protected T getItemById(long id) {
        List<T> items = getListItems();
        if (items != null) {
            for (T item : items) {
                if (getItemId(item) == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * One entry per selected id, in selection order, so the size equals getSelectedItemCount().
     */
    protected List<T> getSelectedDatas() {
        List<T> datas = new ArrayList<T>();
        for (long id : mSelectedIds) {
            datas.add(getItemById(id));
        }
        return datas;
    }

    protected int getSelectedItemCount() {
        return mSelectedIds.size();
    }

    protected boolean isItemSelected(long itemId) {
        return mSelectedIds.contains(itemId);
    }

    protected void selectItem(long itemId) {
        mSelectedIds.add(itemId);
        refreshListView();
        actionModeManager.updateActionBar();
    }

    protected void onItemSelected(long itemId, boolean selected, View itemView) {
        if (selected) {
            mSelectedIds.add(itemId);
        } else {
            mSelectedIds.remove(itemId);
        }
    }

    /**
     * A long click starts the action mode if needed and then toggles the item like a click in it.
     */
    protected boolean onItemLongClickWithActionMode(long itemId, View itemView) {
        if (!isOnActionMode) {
            actionModeManager.startActionMode();
        }
        onItemClickWithActionMode(itemId, itemView);
        return true;
    }

    protected boolean onItemLongClickWithoutActionMode(long itemId, View itemView) {
        return false;
    }

    protected void onItemClickWithoutActionMode(long itemId, View itemView) {
    }

    protected abstract void onItemClickWithActionMode(long itemId, View itemView);

    protected abstract void initAdapter();

    protected abstract int getListItemCount();

    protected abstract List<T> getListItems();

    protected abstract void refreshListView();

    protected class ActionModeManager implements ActionMode.Callback {

        private ActionMode mActionMode;

        private void startActionMode() {
            mActionMode = getActivity().startActionMode(this);
            isOnActionMode = mActionMode != null;
        }

        /**
         * Shows the selected count; the mode ends when nothing is left selected.
         */
        public void updateActionBar() {
            if (mActionMode == null) {
                return;
            }
            int count = getSelectedItemCount();
            if (count == 0) {
                mActionMode.finish();
            } else {
                mActionMode.setTitle(String.valueOf(count));
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Integer menuId = getActionMenuId();
            if (menuId != null) {
                mode.getMenuInflater().inflate(menuId, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return onActionMenuClick(item.getItemId());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            L.d(ActionModeListFragment.this, "onDestroyActionMode, selected " + getSelectedItemCount());
            // The shown rows are unticked while still in action mode, so their checkbox
            // listeners find the state matching the cleared selection and do nothing.
            mSelectedIds.clear();
            if (mListView != null) {
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    CheckBox cb = (CheckBox) mListView.getChildAt(i).findViewById(android.R.id.checkbox);
                    if (cb != null) {
                        cb.setChecked(false);
                    }
                }
            }
            mActionMode = null;
            isOnActionMode = false;
            refreshListView();
        }
    }
}
