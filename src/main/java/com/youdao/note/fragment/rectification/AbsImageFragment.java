/*
 * Serves as the base for the image tool screens, which take turns in the same activity container.
 * The current bitmap lives in the host ImageToolActivity rather than in the fragment, so each
 * screen that replaces another sees the same image. Subclasses must assign imageView before
 * updateUI runs, and the host must be an ImageToolActivity, or the cast fails.
 */
package com.youdao.note.fragment.rectification;

import android.graphics.Bitmap;

import com.youdao.note.activity2.ImageToolActivity;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.ui.imageProcess.ImageActivityView;
import com.youdao.note.ui.imageProcess.ImageProcessCallback;
import com.youdao.note.utils.L;

public class AbsImageFragment<T extends ImageActivityView> extends YNoteFragment implements ImageProcessCallback {

    protected T imageView;

    protected ImageToolActivity getImageToolActivity() {
        return (ImageToolActivity) getYNoteActivity();
    }

    /**
     * Redraws only when a bitmap exists and has not been recycled, and otherwise leaves the view
     * as it is.
     */
    public void updateUI() {
        Bitmap image = getCurrentBitmap();
        if (image != null && !image.isRecycled()) {
            imageView.setImageBitmap(image);
        }
    }

    /**
     * By default back does nothing, and subclasses override it to swap screens or finish.
     */
    public void dispatchBackPress() {}

    @Override
    public final Bitmap getCurrentBitmap() {
        return getImageToolActivity().getOriginImage();
    }

    @Override
    public final void setCurrentBitmap(Bitmap bm) {
        L.d(this, "Set current bitmap " + bm);
        getImageToolActivity().updateOriginImage(bm);
    }
}
