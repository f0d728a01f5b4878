/*
 * Computes how much larger the image at a source Uri is than a bitmap already in memory, comparing
 * the longer side of each.
 */
package com.youdao.note.ui.imageProcess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.youdao.note.utils.image.ImageUtils;

import java.io.IOException;

public class RectifyImageUtils {
    private static String TAG = "RectifyImageUtils";
    /**
     * Returns 1.0 when the Uri is null or its options cannot be read; otherwise imageSrc must be
     * non-null. For a 4000x3000 source and a 1000x750 bitmap, 4000 / 1000 gives 4.0.
     */
    public static float computeScaleBetweenUriForDataSourceAndCurrentBitmap( Uri mUriForDataSource, Bitmap imageSrc) {
        float scale = 1.0f;
        if (mUriForDataSource != null) {
            BitmapFactory.Options opts;
            try {
                opts = ImageUtils.getBitmapOptionsFromUri(mUriForDataSource);
            } catch (IOException e) {
                return scale;
            }
            int foregroundRectLen = opts.outWidth > opts.outHeight ? opts.outWidth
                    : opts.outHeight;
            int currentBitemapLen = imageSrc.getWidth() > imageSrc.getHeight() ? imageSrc
                    .getWidth() : imageSrc.getHeight();
            scale = foregroundRectLen / (float) currentBitemapLen;
        }
        return scale;
    }


}
