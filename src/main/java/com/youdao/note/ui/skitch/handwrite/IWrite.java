/*
 * Contract for the component that captures strokes and produces characters for a HandWriteMonitor.
 * RangeTracker records the bounding box of touch points, which the monitor uses to size its finish
 * delay.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.youdao.note.data.resource.HandwriteCharacter;

public interface IWrite {
	
	void setHandWriteCanvas(IHandWrite canvas);
	
	void getCharacter(IGetBitmap mBitmapGetter);
	
	void finishWrite();
	
	void onFinishWrite();
	
	void onStartWrite();
	
	void init(float paintWidth, int x1, int x2, float left);
	
	boolean onTouchEvent(MotionEvent event);
	
	void setTouchMonotor(HandWriteMonitor monitor);
	
	interface IGetBitmap {
		void onBitmapObtained(HandwriteCharacter hc);
	}

    class RangeTracker {
	    public RectF mRange;
	    public RectF mWriteRange;

	    public RangeTracker() {
	        mRange = new RectF();
	        mWriteRange = new RectF();
	        reset();
	    }

	    public void reset() {
	        // An inverted box, so the first point sets the extremes. Float.MIN_VALUE is the
	        // smallest positive float, so right and bottom start just above zero. mRange is left
	        // unchanged.
	        mWriteRange.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
	    }
	    
	    public void trackEvent(MotionEvent ev) {
	        if(ev == null) {
	            return;
	        }
	        float x = ev.getX();
	        if(x < mWriteRange.left) {
	            mWriteRange.left = x;
	        }
	        if(x > mWriteRange.right) {
	            mWriteRange.right = x;
	        }
	        
	        float y = ev.getY();
	        if(y > mWriteRange.bottom) {
	            mWriteRange.bottom = y;
	        }
	        if(y < mWriteRange.top) {
	            mWriteRange.top = y;
	        }
	    }
	}
}
