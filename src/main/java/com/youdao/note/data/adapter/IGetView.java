/*
 * Callback contract that supplies the row view for a given adapter position.
 */
package com.youdao.note.data.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface IGetView {
    View getView(int position, View convertView, ViewGroup parent);

}
