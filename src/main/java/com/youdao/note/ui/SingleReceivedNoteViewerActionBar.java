/*
 * Footer bar for a received note: a LinearLayout that only inflates its layout into itself when
 * constructed.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.youdao.corp.R;

public class SingleReceivedNoteViewerActionBar extends LinearLayout {

    public SingleReceivedNoteViewerActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.received_note_detail_footer,
                this, true);
    }

}
