/*
 * Adapts a caller-owned list for list views: the row count and items come from the list, while
 * every row view is delegated to the IGetView given to createAdapter, which receives only the
 * position.
 */
package com.youdao.note.data.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list the caller keeps; item views come from the supplied IGetView. Changes
 * to the list show after notifyDataSetChanged.
 */
public class ListDataAdapter<T> extends BaseAdapter {
    private final List<T> mDataList;
    private final IGetView mGetView;

    private ListDataAdapter(List<T> dataList, IGetView getView) {
        mDataList = dataList;
        mGetView = getView;
    }

    /**
     * The only way to build the adapter; a null IGetView throws IllegalStateException, while a
     * null list is accepted and reads as empty.
     */
    public static <T> ListDataAdapter<T> createAdapter(List<T> dataList, IGetView getView) {
        if (getView == null) {
            throw new IllegalStateException("Must set a valid IGetView for ListDataAdapter");
        }
        return new ListDataAdapter<T>(dataList, getView);
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public T getItem(int position) {
        return mDataList == null ? null : mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mGetView.getView(position, convertView, parent);
    }
}
