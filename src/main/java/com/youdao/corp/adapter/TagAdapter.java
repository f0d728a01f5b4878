/*
 * Holds a list of items and builds one tag view per item on request. A single registered listener,
 * which TagFlowLayout installs on itself, is told when the list changes so the tag views get
 * rebuilt.
 */
package com.youdao.corp.adapter;

import android.view.View;

import com.youdao.corp.ui.FlowLayout;

import java.util.List;

/**
 * Supplies the tags of a TagFlowLayout: one view per item of the list. Call notifyDataChanged
 * after changing the list.
 */
public abstract class TagAdapter<T> {

    private List<T> mTagDatas;

    private OnDataChangedListener mOnDataChangedListener;

    public interface OnDataChangedListener {
        void onChanged();
    }

    public TagAdapter(List<T> datas) {
        mTagDatas = datas;
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setOnDataChangedListener(OnDataChangedListener listener) {
        mOnDataChangedListener = listener;
    }

    public int getCount() {
        // A null list counts as empty, so the layout builds no tags from it.
        return mTagDatas == null ? 0 : mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    public void notifyDataChanged() {
        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onChanged();
        }
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
