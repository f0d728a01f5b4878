/*
 * A FlowLayout that fills itself from a TagAdapter. setAdapter registers the layout as the
 * adapter's change listener and builds the tags. Each later notifyDataChanged drops all children
 * and builds them again, attaching a click handler that forwards the tag's index.
 */
package com.youdao.corp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.corp.adapter.TagAdapter;

/**
 * A FlowLayout whose tags come from a TagAdapter; it rebuilds them whenever the adapter's data
 * changes, and reports a tap on a tag to the OnTagClickListener.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

    private TagAdapter mTagAdapter;

    private OnTagClickListener mOnTagClickListener;

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    /**
     * adapter must not be null. Registering replaces any listener the adapter had, so one adapter
     * drives one layout.
     */
    public void setAdapter(TagAdapter adapter) {
        mTagAdapter = adapter;
        mTagAdapter.setOnDataChangedListener(this);
        changeAdapter();
    }

    @SuppressWarnings("unchecked")
    private void changeAdapter() {
        // A full rebuild: every view comes fresh from getView, so any state held in the old tag
        // views is lost.
        removeAllViews();
        for (int i = 0; i < mTagAdapter.getCount(); i++) {
            View tagView = mTagAdapter.getView(this, i, mTagAdapter.getItem(i));
            final int position = i;
            // Overwrites any click listener that getView set on the tag. The listener field is
            // read at click time, so it may be set before or after the adapter. The return value
            // of onTagClick is ignored.
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTagClickListener != null) {
                        mOnTagClickListener.onTagClick(v, position, TagFlowLayout.this);
                    }
                }
            });
            addView(tagView);
        }
    }

    @Override
    public void onChanged() {
        changeAdapter();
    }
}
