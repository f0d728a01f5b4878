/*
 * Pairs a resource id with its Bitmap in public mutable fields.
 */
package com.youdao.note.data;

import android.graphics.Bitmap;

public class NoteBitmapWrapper {

    public String resId;

    public Bitmap bitmap;
}
