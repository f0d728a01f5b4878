/*
 * Shows a vertical strip of the 27 entries A–Z and "#", each getting an equal share of the height.
 * A touch maps its raw screen Y to a letter index and reports the letter to the listener, but only
 * when the letter changes. While a finger is down, show swaps in a background and white text; hide
 * restores a clear background and black text.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;

public class AlphabetScrollbar extends LinearLayout {	
	
	private static final String[] alphabet = {"A", "B", "C", "D", "E", "F", "G",
		"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
		"V", "W", "X", "Y", "Z", "#"};
	
	private boolean firstDraw = true;
	private int scrollbarTop;
	private int lastIndex = -1;
	private OnAlphabetListener listener;
    private Context context;
	
	public AlphabetScrollbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	public AlphabetScrollbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this .context = context;
		init();
	}

	public AlphabetScrollbar(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The screen top is recorded on the first draw and refreshed on every touch. Touch positions
		// use raw screen Y, so subtracting this top gives the offset within the bar.
		if (firstDraw) {
			int[] location = new int[2];
			getLocationOnScreen(location);
			scrollbarTop = location[1];
			firstDraw = false;
		}
	}
	
	private void init() {
		for (String letter : alphabet) {
			addView(new AlphabetView(letter));
		}
		setOnTouchListener(new OnTouchListener() {			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				// Resetting lastIndex on release means the next touch reports its letter even if
				// it is the same as the last one.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
					lastIndex = -1;
					hide();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					show();
					float y = event.getRawY();
					int[] location = new int[2];
					getLocationOnScreen(location);
					scrollbarTop = location[1];
					// Worked example: with a height of 540, each slot is 20 px, so a touch 95 px
					// below the top gives index 4, "E". The index is clamped to 0..26, so dragging
					// above or below the bar reports "A" or "#".
					float offset = y - scrollbarTop;
					float widgetH = (float) getHeight() / 27;
					int index = (int) (offset / widgetH);
					index = index > 26 ? 26 : index; 
					index = index > 0 ? index : 0;
					if (index != lastIndex) {
						lastIndex = index;
						if (null != listener) {
							String letter = alphabet[index];
							listener.onAlphabetSelected(letter);
						}
					}
				}
				// Every event is consumed, so move and up events keep coming to this listener.
				return true;
			}
		});
	}
	
	public void setOnAlphabetListener(OnAlphabetListener l) {
		this.listener = l;
	}
	
	public void hide() {
        setBackgroundColor(0);
		setTextColor(Color.BLACK);
		postInvalidate();
	}
	
	public void show() {
	    setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.alphabet_bg));
		setTextColor(Color.parseColor("#FFFFFF"));
		postInvalidate();
	}
	
	/**
	 * Recolors only the AlphabetView children, so other children keep their color.
	 */
	public void setTextColor(int color) {
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			View view = getChildAt(i);
			if (view instanceof AlphabetView) {
				AlphabetView tv = (AlphabetView)view;
				tv.setTextColor(color);
			}
		}
	}
	
	/**
	 * A height of 0 with a weight of 1 shares the height equally among the 27 letters, which
	 * matches the divide-by-27 in the touch math.
	 */
	private class AlphabetView extends TextView {
		public AlphabetView(String alphabet) {
			super(context);
			setTag(alphabet);
			setText(alphabet);
            setBackgroundColor(0);
			super.setTextColor(Color.BLACK);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			setGravity(Gravity.CENTER);
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.f));
		}
	}
	
	public interface OnAlphabetListener {
		void onAlphabetSelected(String letter);
	}
}
