/*
 * A RecyclerView with a vertical linear layout whose drag scrolling can be switched off and which
 * can jump toward the end of its content.
 */
package com.youdao.note.ui.audio;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class ShorthandRecyclerView extends RecyclerView {

    private boolean mIsScrollDisable = false;
    private boolean mIsMoving = false;

    private LinearLayoutManager mLayoutManager;

    public ShorthandRecyclerView(Context context) {
        super(context);
        mLayoutManager = new LinearLayoutManager(getContext());
        setLayoutManager(mLayoutManager);
    }

    /**
     * While scrolling is disabled, move events are refused, and the up event that ends such a drag
     * is consumed without reaching the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mIsScrollDisable) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                mIsMoving = true;
                return false;
            } else if (ev.getAction() == MotionEvent.ACTION_UP && mIsMoving) {
                mIsMoving = false;
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setScrollDisable(boolean disable) {
        mIsScrollDisable = disable;
    }

    public void scrollToBottom() {
        // Example: range 3000, offset 1000 and extent 900 give 3000 - 1000 - 300 = 1700 pixels to
        // scroll; a zero or negative result leaves the position unchanged.
        int delta = computeVerticalScrollRange() - computeVerticalScrollOffset() - computeVerticalScrollExtent()/3;
        if (delta > 0) {
            scrollBy(0, delta);
        }
    }
}
