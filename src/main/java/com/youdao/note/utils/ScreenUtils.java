/*
 * Static helpers that convert between dp and pixels using display density, mask the pointer index
 * out of a touch action, and look up the system status bar height.
 */
package com.youdao.note.utils;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 屏幕尺寸换算与触摸事件工具
 */
public class ScreenUtils {

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest for non-negative values: 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getActionMasked(MotionEvent event) {
        return event.getAction() & MotionEvent.ACTION_MASK;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimen by name; an id of 0 means it is absent, and the height
        // is then 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
