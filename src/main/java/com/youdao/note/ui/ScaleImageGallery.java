/*
 * A CanvasView subclass that only forwards the constructors and adds an accessor for the selected
 * item position.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.youdao.note.ui.scale.CanvasView;

/**
 * 支持放大缩小的手势行为拓展
 */
public class ScaleImageGallery extends CanvasView {

    public ScaleImageGallery(Context context) {
        this(context, null);
    }

    public ScaleImageGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getSelectionItemPosition() {
        // The position comes from the inherited drawable rect provider; 0 is also returned when
        // there is no provider.
        return getDrawableRectProvider() != null ? getDrawableRectProvider().getPosition() : 0;
    }
}
