/*
 * Builds one tag view per string for a FlowLayout. Each call inflates a fresh TextView from the
 * history tag layout, without attaching it to the parent, and sets the string as its text, so no
 * views are recycled.
 */
package com.youdao.corp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.ui.FlowLayout;

import java.util.List;

public class GlobalSearchTagAdapter extends TagAdapter<String> {

    private LayoutInflater mLayoutInflater;
    

    public GlobalSearchTagAdapter(List<String> datas, Context context) {
        super(datas);
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(FlowLayout parent, int position, String t) {
        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.activity_global_search_history_tag_layout, parent, false);
        textView.setText(t);
        return textView;
    }
}
