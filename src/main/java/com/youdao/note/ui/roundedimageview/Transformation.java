package com.youdao.note.ui.roundedimageview;

import android.graphics.Bitmap;

/**
 * Transforms an input bitmap.
 */
public interface Transformation {
    /**
     * Returns a key identifying this transformation.
     */
    String key();

    /**
     * Returns the result of transforming the input.
     */
    Bitmap transform(Bitmap source);
}
