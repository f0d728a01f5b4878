/*
 * Adds nothing to ImageSpan; ImageBufferSpan.getImageSpan builds one from its loaded drawable and
 * its source path.
 */
package com.youdao.note.ui.richeditor;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 方便对{@link android.text.style.ImageSpan}
 * 进行识别
 *
 */
public class BoundImageSpan extends ImageSpan {

    public BoundImageSpan(Drawable b, String source) {
        super(b, source);
    }

    public BoundImageSpan(Drawable b) {
        super(b);
    }
}
