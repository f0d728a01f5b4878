/*
 * Whenever its size changes, this scroll view smoothly scrolls to its first child's height plus an
 * extra margin, or to its own height when it has no child, after a 200 ms delay.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class OnSizeScrollView extends ScrollView {
	
	/**
	 * Extra pixels added past the target height; it is read when the delayed scroll runs.
	 */
	public int VerticalChangeLen = 100;

	public OnSizeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OnSizeScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		toBottom();
	}

	// Scrolls smoothly past the end of the content after a short delay
	public void toBottom() {
		final int y;
		if (getChildAt(0) != null) {
			y = getChildAt(0).getHeight();
		} else {
			y = getHeight();
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(0, y + VerticalChangeLen);
			}
		}, 200);
	}
}
