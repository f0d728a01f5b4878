/*
 * Configures a list popup with a fixed background, modal focus and no soft keyboard. It adds a
 * show method that places the popup against a remembered anchor. setAnchorView and setContentWidth
 * record the anchor and width that show(y, x, gravity) uses to compute offsets, so call them
 * before showing. PopupWindowAdapter keeps the string rows and leaves row views to subclasses.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class YNotePopupWindow extends IcsListPopupWindow{
    public static final int DEFLAUT_POPUP_WINDOW_WIDTH_DP = 122;

    public enum GravityType {LEFT, RIGHT}

    private Context mContext;
    protected View mAnchorView;
    protected int mWidth;

    /**
     * Backs rows with a list of strings. getItemId is simply the position, and insert with an
     * index outside 0..size throws as ArrayList does.
     */
    public static abstract class PopupWindowAdapter extends BaseAdapter implements ListAdapter{

        private List<String> mList = new ArrayList<String>();

        public void add(String item) {
            mList.add(item);
        }

        public void insert(String str, int index) {
            mList.add(index, str);
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void clear(){
            mList.clear();
        }
    }

    public YNotePopupWindow(Context context) {
        super(context);
        commonActionOnCreate(context);
    }

    public YNotePopupWindow(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        commonActionOnCreate(context);
    }

    public YNotePopupWindow(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonActionOnCreate(context);
    }

    private void commonActionOnCreate(Context context) {
        mContext = context;
        setBackgroundDrawable(YNoteApplication.getInstance().getResources().getDrawable(R.drawable.popupwindow2));
        // The popup needs no soft keyboard, and modal mode makes it take focus while shown.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        setModal(true);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void setAnchorView(View anchor) {
        super.setAnchorView(anchor);
        mAnchorView = anchor;
    }

    /**
     * RIGHT places the popup's right edge x pixels past the anchor's right edge. With an anchor
     * 300 wide, x of 10 and mWidth of 200, the horizontal offset is 110, so the popup spans 110 to
     * 310. Any other gravity uses x directly. With no anchor recorded, nothing is shown. mWidth
     * stays 0 until setContentWidth runs.
     */
    public void show(int y, int x, GravityType gravity) {

        if (mAnchorView != null){
            setVerticalOffset(y);
            switch (gravity) {
            case RIGHT:
                setHorizontalOffset(mAnchorView.getWidth() + x - mWidth);
                break;
            default:
                setHorizontalOffset(x);
                break;
            }
            super.show();
        }
    }

    /**
     * Records the width in pixels for the RIGHT offset in show(y, x, gravity).
     */
    @Override
    public void setContentWidth(int width) {
        super.setContentWidth(width);
        mWidth = width;
    }

    /**
     * Converts dp to pixels with the constructor's context, then goes through setContentWidth so
     * that mWidth is updated too.
     */
    public void setContentWidthDip(int dp){
        setContentWidth(ScreenUtils.dip2px(mContext, dp));
    }
}
