/*
 * Base class for button bars: each subclass builds its buttons in init and reports taps, with a
 * button id, through the listener stored here.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class GroupFileMoreBtnBar extends LinearLayout {


    protected OnButtonClickListener mClickListener;
    
    public GroupFileMoreBtnBar(Context context) {
        this(context, null);
    }

    public GroupFileMoreBtnBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs inside this constructor, before subclass field initializers, so overrides
        // cannot rely on their own instance fields.
        init();
    }

    public void setButtonOnClickListener(OnButtonClickListener listener) {
        mClickListener = listener;
    }

    protected abstract void init();

    public interface OnButtonClickListener {
        public abstract void onButtonClick(int btnId);
    }
}
