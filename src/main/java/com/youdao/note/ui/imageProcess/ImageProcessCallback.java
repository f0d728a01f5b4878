/*
 * Gives an image view read and write access to the bitmap being edited.
 */
package com.youdao.note.ui.imageProcess;

import android.graphics.Bitmap;

public interface ImageProcessCallback {
    public Bitmap getCurrentBitmap();

    public void setCurrentBitmap(Bitmap currentBitmap);

}
