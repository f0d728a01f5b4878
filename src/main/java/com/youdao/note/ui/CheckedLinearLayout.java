/*
 * LinearLayout that acts as a Checkable by holding a boolean flag and, while it is set, painting
 * the item_selected colour over its whole area after its normal drawing.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.youdao.corp.R;

public class CheckedLinearLayout extends LinearLayout implements Checkable{

	private boolean mChecked = false;
	
	public CheckedLinearLayout(Context context) {
        this(context, null);
    }
	public CheckedLinearLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	public void setChecked(boolean checked) {
		// Only stores the flag and does not invalidate, so the highlight appears or disappears on
		// the next redraw.
		this.mChecked = checked;
	}
	@Override
	public boolean isChecked() {
		return mChecked;
	}
	@Override
	public void toggle() {
		this.setChecked(!mChecked);
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChecked) {
			// A fresh ColorDrawable is built on each checked draw and sized to the view's current
			// width and height.
			ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.item_selected));
			cd.setBounds(0, 0, getWidth(), getHeight());
			cd.draw(canvas);
		}
	}

}
