/*
 * Lets ArrayAdapter inflate or reuse each row, then passes the row to YNoteFontManager.setTypeface
 * before returning it, so recycled rows get the typeface applied again too.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.youdao.note.task.YNoteFontManager;

/**
 * ArrayAdapter whose rows are drawn in the typeface the user chose.
 */
public class FontArrayAdapter extends ArrayAdapter<CharSequence> {

    public FontArrayAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        YNoteFontManager.setTypeface(view);
        return view;
    }
}
