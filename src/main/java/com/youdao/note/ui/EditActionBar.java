/*
 * LinearLayout that inflates edit_footer_buttons into itself on construction and adds no behaviour
 * of its own; the one-argument constructor delegates to the two-argument one.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.youdao.corp.R;

public class EditActionBar extends LinearLayout{

    public EditActionBar(Context context) {
        this(context, null);
    }
    
    public EditActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.edit_footer_buttons, this, true);
    }
    
}
