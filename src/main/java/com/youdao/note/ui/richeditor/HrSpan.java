/*
 * ImageSpan subclass used for divider lines, so that code can find them by type.
 */
package com.youdao.note.ui.richeditor;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 分割线
 *
 */
public class HrSpan extends ImageSpan {

    public HrSpan(Drawable b) {
        super(b);
    }

}
