/*
 * ViewPager whose paging can be switched off, and which leaves horizontal drags to a nested
 * HorizontialListView while that list can still scroll in a chosen direction. With scrolling
 * disabled, both touch hooks return false, so the pager neither intercepts nor handles gestures.
 * canScroll adds customCanScroll to the standard check, and the result depends on the direction
 * set through setConflictDirect.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

public class CloseableViewPager extends ViewPager {
	private boolean mAbleToScroll = true;
	
	/**
	 * Direction in which a nested list's scrolling should win over paging; NONE makes any
	 * HorizontialListView count as scrollable.
	 */
	public static enum CONFLICT_DIRECT {RIGHT, LEFT, NONE};
	private CONFLICT_DIRECT mBlkDirect = CONFLICT_DIRECT.NONE;

	public CloseableViewPager(Context context) {
		super(context);
	}

	public CloseableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void enableScroll(boolean able){
		mAbleToScroll = able;
	}
	
	public boolean isScrollEnable(){
		return mAbleToScroll;
	}
	
	public void setConflictDirect(CONFLICT_DIRECT bd){
		mBlkDirect = bd;
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Because && binds tighter than ||, the custom check is applied only when checkV is true.
		return super.canScroll(v, checkV, dx, x, y) || checkV && customCanScroll(v);
	}
	
	protected boolean customCanScroll(View v){
		if (v instanceof HorizontialListView){
			HorizontialListView cv = (HorizontialListView)v;
			return canCustomViewScollDown(cv);
		}
		return false;
	}
	
	protected boolean canCustomViewScollDown(HorizontialListView v){
		ListAdapter adapter = v.getAdapter();
		if (mBlkDirect == CONFLICT_DIRECT.RIGHT){
			// RIGHT: with an adapter, the list can still scroll if it has no children, its last
			// item isn't visible, or the last child overflows; e.g. right 295 plus padding 10
			// exceeds width 300.
			return adapter != null
					&& (adapter == null 
						|| v.getChildCount() <= 0 
						|| v.getLastVisiblePosition() != adapter.getCount() - 1 
						|| v.getChildAt(v.getChildCount() - 1).getRight() + v.getPaddingRight() > v.getWidth());
		} else if (mBlkDirect == CONFLICT_DIRECT.LEFT){
			// LEFT mirrors RIGHT, checking the first position and whether the first child starts
			// left of the left padding.
			return adapter != null
					&& (adapter == null 
						|| v.getChildCount() <= 0 
						|| v.getFirstVisiblePosition() != 0 
						|| v.getPaddingLeft() > v.getChildAt(0).getLeft()); 
		}
		// Reached for NONE, so the pager never takes a drag that starts on a HorizontialListView.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mAbleToScroll ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, the pager does not handle touches itself, so it never pages.
		return mAbleToScroll ? super.onTouchEvent(ev) : false;
	}
	
}
