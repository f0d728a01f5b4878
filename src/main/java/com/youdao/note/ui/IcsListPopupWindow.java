package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListPopupWindow;

/**
 * The list popup that the app's popup menus build on: a ListPopupWindow, anchored to a view, that
 * shows an adapter's items in a drop-down list.
 */
public class IcsListPopupWindow extends ListPopupWindow {

    public IcsListPopupWindow(Context context) {
        super(context);
    }

    public IcsListPopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IcsListPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
