/*
 * An ImageView that works as an on/off switch. A click flips the state, and setChecked swaps
 * between the switch_on and switch_off drawables and then notifies the optional listener. The same
 * notification runs for user clicks and for calls from code.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.youdao.corp.R;

public class YNoteCheckView extends ImageView {
    /**
     * Starts false, but no drawable is applied until setChecked is first called. Until then the
     * view shows whatever image its XML or caller set.
     */
    private boolean mIsChecked = false;
    private final int CHECKED_IMAGE_RES = R.drawable.switch_on;
    private final int UN_CHECKED_IMAGE_RES = R.drawable.switch_off;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    
    public YNoteCheckView(Context context) {
        super(context);
        initOnClickEvent();
    }
    
    public YNoteCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOnClickEvent();
    }

    public YNoteCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOnClickEvent();
    }
    
    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
        super.setImageResource(mIsChecked ? CHECKED_IMAGE_RES : UN_CHECKED_IMAGE_RES);
        // The listener is called on every setChecked call, even when the value does not change and
        // when the change comes from code. Calling setChecked from inside the listener therefore
        // recurses.
        if (null != mOnCheckedChangeListener) {
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked);
        }
    }
    
    public boolean isChecked() {
        return mIsChecked;
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
    
    public interface OnCheckedChangeListener {
        void onCheckedChanged(YNoteCheckView checkView, boolean isChecked);
    }
    
    private void initOnClickEvent() {
        setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A click negates the current state. For example, an unchecked view becomes
                // checked and shows switch_on.
                setChecked(!mIsChecked);
            }
        });
    }
}
