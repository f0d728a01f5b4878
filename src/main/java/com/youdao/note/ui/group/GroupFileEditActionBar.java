/*
 * Inflates the group files edit-mode footer layout into itself when created; it adds no behaviour
 * beyond holding that layout.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.youdao.corp.R;

public class GroupFileEditActionBar extends LinearLayout {

    public GroupFileEditActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.group_files_editmode_footer, this, true);
    }
    
}
