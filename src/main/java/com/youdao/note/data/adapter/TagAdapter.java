/*
 * Backs a list of checkable tags. setTags fills the rows and can sort them, setSelectedTags
 * decides which names show as checked, and getView binds each row and sends checkbox changes to
 * the registered TagOnclickListener. Tapping anywhere on a row flips its checkbox, so row taps and
 * direct checkbox taps reach the listener the same way. The static IsNormalTag flag picks whether
 * changes go to onTagCheckboxClicked or onSmartTagClicked. When there are no tags and
 * setShowEmpty(true) was called, a single centered placeholder text row is shown instead.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.Tag;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.YNoteFontManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagAdapter extends BaseAdapter implements View.OnClickListener {
    private final LayoutInflater mInflater;
    /**
     * Tags that should render checked; rows are matched against them by name, not by object
     * identity.
     */
    private final List<Tag> isSelected;
    private final List<Tag> mTag;
    private final TagCheckClickListener mTagCheckClickListener = new TagCheckClickListener();
    private final SmartTagCheckClickListener mSmartTagCheckClickListener = new SmartTagCheckClickListener();
    private Context mContext;
    private boolean mShowEmpty = false;
    private TagOnclickListener mTagClickListener;

    /**
     * Orders tags by name with the data source's collator comparator; it is used only when setTags
     * is asked to sort.
     */
    private static final Comparator<Tag> TagComp = new Comparator<Tag>() {
        private DataSource.CollatorComparator COMP = new DataSource.CollatorComparator();

        @Override
        public int compare(Tag lhs, Tag rhs) {
            return COMP.compare(lhs.getName(), rhs.getName());
        }
    };

    /**
     * Static, so every TagAdapter shares it; only the three-argument constructor writes it, and
     * the value stays until another such constructor runs.
     */
    private static boolean IsNormalTag = true;

    public TagAdapter(Context mContext, LayoutInflater inflater)
    {
        this.mContext = mContext;
        mInflater = inflater;
        mTag = new ArrayList<>();
        isSelected = new ArrayList<>();
    }

    public TagAdapter(Context mContext, LayoutInflater inflater, boolean IsNT)
    {
        this.mContext = mContext;
        mInflater = inflater;
        mTag = new ArrayList<>();
        isSelected = new ArrayList<>();
        IsNormalTag = IsNT;
    }

    @Override
    public int getCount() {
        // Yields one placeholder row when the list is empty and mShowEmpty is set: no tags with
        // mShowEmpty true gives 1, and three tags give 3.
        return (null == mTag || mTag.isEmpty()) ? (mShowEmpty ? 1 : 0) : mTag.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if ((null == mTag  || mTag.isEmpty()) && mShowEmpty) {
            // TODO  展示空文字 - 应该在xml里面
            TextView emptyView = new TextView(mContext);
            emptyView.setText(R.string.empty_tags);
            emptyView.setTextColor(mContext.getResources().getColor(R.color.text_info_grey));
            emptyView.setTextSize(18);
            emptyView.setGravity(Gravity.CENTER);
            YNoteFontManager.setTypeface(emptyView);
            return emptyView;
        }
        // A recycled TextView is dropped so that a fresh tag row is inflated, because the
        // placeholder has no ViewHolder tag.
        if (convertView instanceof TextView) {
            convertView = null;
        }
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tag_item, parent, false);
            holder = new ViewHolder();
            holder.tagcheck = (CheckBox)convertView.findViewById(R.id.tagcheck);
            holder.tagtext = (TextView)convertView.findViewById(R.id.tagtext);
            convertView.setTag(holder);
            YNoteFontManager.setTypeface(convertView);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Tag mtag = mTag.get(position);
        holder.tagtext.setText(mtag.getName());
        // The tag object is stored on the checkbox so the change listeners can recover which tag
        // was toggled.
        holder.tagcheck.setTag(mtag);
        // The listener is cleared before the checked state is restored; otherwise setChecked on a
        // recycled row would report a spurious change to the TagOnclickListener.
        holder.tagcheck.setOnCheckedChangeListener(null);
        holder.tagcheck.setChecked(containsTag(mtag));
        if(!IsNormalTag)
        {
            holder.tagcheck.setOnCheckedChangeListener(mSmartTagCheckClickListener);
        }
        else {
            holder.tagcheck.setOnCheckedChangeListener(mTagCheckClickListener);
        }
        convertView.setOnClickListener(this);
        return convertView;
    }

    static class ViewHolder{
        CheckBox tagcheck;
        TextView tagtext;
    }

    @Override
    public void onClick(View v) {
        // Only tag rows carry a ViewHolder tag. Flipping the checkbox fires its change listener,
        // which forwards the change to the TagOnclickListener.
        ViewHolder holder = (ViewHolder)v.getTag();
        if (null != holder) {
            holder.tagcheck.setChecked(!holder.tagcheck.isChecked());
        }
    }

    public void setTagListener(TagOnclickListener listener) {
        mTagClickListener = listener;
    }

    private boolean containsTag(Tag mtag) {
        // Linear scan by name, so the cost grows with the number of selected tags for every bound
        // row.
        for (Tag item : isSelected) {
            if (item.getName().equals(mtag.getName())) {
                return true;
            }
        }
        return false;
    }

    private class TagCheckClickListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Tag mTag = (Tag)buttonView.getTag();
            if (null != mTag && mTagClickListener != null) {
                mTagClickListener.onTagCheckboxClicked(mTag, isChecked);
            }
        }
    }

    private class SmartTagCheckClickListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            Tag mTag = (Tag)buttonView.getTag();
            if (null != mTag && mTagClickListener != null) {
                mTagClickListener.onSmartTagClicked(mTag, isChecked);
            }
        }
    }


    /**
     * Copies references from the given list into the adapter's own list, and null leaves it empty.
     * No observer is notified here, so the view updates only when the adapter is next redrawn or
     * notified.
     */
    public void setTags(List<Tag> tags, boolean sort) {
        mTag.clear();
        if (tags != null) {
            for (Tag item : tags) {
                mTag.add(item);
            }
        }
        if (sort) {
            Collections.sort(mTag,TagComp);
        }
    }

    /**
     * Replaces the selection, and null clears it; rows pick up the new checked state only when
     * they are next bound.
     */
    public void setSelectedTags(List<Tag> misSelected) {
        isSelected.clear();
        if (misSelected != null) {
            for (Tag item : misSelected) {
                isSelected.add(item);
            }
        }
    }

    public void setShowEmpty(boolean isShow)
    {
        mShowEmpty = isShow;
    }

}
