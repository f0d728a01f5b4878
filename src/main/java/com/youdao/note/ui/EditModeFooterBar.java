/*
 * Bar that only inflates edit_mode_footer into itself; its sole constructor takes the AttributeSet
 * supplied by XML inflation.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.youdao.corp.R;

public class EditModeFooterBar extends LinearLayout {

    public EditModeFooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_mode_footer,
                this, true);
    }

}
