/*
 * Operations a sketch surface exposes: bitmap output, undo, clearing, paint width control and
 * attaching saved state.
 */
package com.youdao.note.ui.skitch;

import android.graphics.Bitmap;

public interface ISkitch {
    Bitmap getBitmap();
    void undo();
    float getPaintWidth();
    void setPaintWidth(float paintWidth);
    float getPaintWidthRatio();
    void trash();
    void initSkitchMeta(ISkitchMeta skitchMeta);
}
