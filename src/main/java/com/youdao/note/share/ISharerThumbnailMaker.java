/*
 * Supplies the bitmap a sharer attaches as the shared item's thumbnail.
 */
package com.youdao.note.share;

import android.graphics.Bitmap;

public interface ISharerThumbnailMaker {

    Bitmap getThumbnail();
}
