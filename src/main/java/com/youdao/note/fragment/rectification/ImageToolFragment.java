/*
 * Shows the current bitmap in a RotateImageView and lets the user rotate it in 90-degree steps,
 * open rectification, or finish. Each tap changes mRotate and tells the view to rotate. Before the
 * fragment is left for rectification, and before saving, updateBitmap draws the view's matrix into
 * a new current bitmap and then setImageFileRotate writes the rotation into the orientation of the
 * activity's temp image file. Saving passes the temp file if it exists, else the source file, to
 * the hosting activity along with the destination URI.
 */
package com.youdao.note.fragment.rectification;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.ui.imageProcess.RotateImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;

public class ImageToolFragment extends AbsImageFragment<RotateImageView> {
    /**
     * Net rotation in degrees since this fragment was created: +90 per clockwise tap, -90 per
     * anticlockwise tap. It is not wrapped, so four clockwise taps leave 360, which still counts
     * as nonzero in updateBitmap.
     */
    private float mRotate = 0f;

    /**
     * Copy of the view matrix last drawn into the bitmap. updateBitmap compares against it so the
     * same matrix is not applied twice, and setImageFileRotate reads the angle already in the
     * pixels from it.
     */
    private Matrix mMatrix;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_tool, container, false);
        imageView = (RotateImageView) view.findViewById(R.id.rotate_image_view);
        imageView.setCallback(this);
        // The bitmap may still be null here; then the view stays empty, and the rotate and rectify
        // buttons do nothing.
        Bitmap bm = getCurrentBitmap();
        if (bm != null) {
            imageView.setImageBitmap(bm);
        }
        initListener(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActionBar().setSubtitle(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(this, "ImageNoteFragment resumed");
        // Done in onResume so title and navigation are set again each time the fragment comes back
        // to the foreground.
        initActionBar();
    }

    private void initActionBar() {
        ((YNoteActivity) getActivity()).setYNoteTitle(getResources().getString(R.string.image_tool));
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.btn_back);
    }

    /**
     * Without an SD card only a toast is shown. Otherwise the temp file, once setImageFileRotate
     * has written it, takes priority over the untouched source.
     */
    private void complete() {
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
        } else {
            Uri uri;
            if (!FileUtils.exist(getImageToolActivity().getImageTmpUri())) {
                uri = getImageToolActivity().getImageSrcUri();
            } else {
                uri = getImageToolActivity().getImageTmpUri();
            }
            getImageToolActivity().saveImageAndComplete(uri, getImageToolActivity().getImageDstUri());
        }
    }

    private void initListener(final View view) {
        view.findViewById(R.id.rectification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateBitmap runs first so the baked rotation and the temp file's orientation
                // are in place before this view is replaced.
                if(getCurrentBitmap() != null) {
                    updateBitmap();
                    ImageRectifyFragment fragment = new ImageRectifyFragment();
                    FragmentTransaction transaction = getYNoteActivity().getFragmentManager().beginTransaction();
                    // Not added to the back stack, so a system back press does not return to this
                    // fragment.
                    transaction.replace(R.id.container, fragment);
                    transaction.commit();
                }
            }
        });
        view.findViewById(R.id.rotate_anticlockwise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRotate(false);
            }
        });
        view.findViewById(R.id.rotate_clockwise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRotate(true);
            }
        });
        view.findViewById(R.id.completed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                if (!mYNote.hasSdCard()) {
                    UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
                } else {
                    // Applies the pending rotation to the bitmap and the temp file before the
                    // source file for saving is chosen.
                    updateBitmap();
                    // For FROM_CAMERA the shared complete() path is used; the other branch
                    // repeats the same source choice inline.
                    if(getImageToolActivity().mPicForm == ImageResourceMeta.FROM_CAMERA) {
                        complete();
                    } else {
                        if(!FileUtils.exist(getImageToolActivity().getImageTmpUri())) {
                            uri = getImageToolActivity().getImageSrcUri();
                        } else {
                            uri = getImageToolActivity().getImageTmpUri();
                        }
                        getImageToolActivity().saveImageAndComplete(uri, getImageToolActivity().getImageDstUri());
                    }
                }
            }
        });
    }

    /**
     * mRotate and the view message change together, and only when a bitmap exists, so the stored
     * angle matches what the view shows. Message 1 goes with clockwise, 2 with anticlockwise.
     */
    private void doRotate(boolean isClockWise) {
        if(getCurrentBitmap() != null) {
            if(isClockWise) {
                mRotate += 90;
                imageView.sendMessage(1);
            } else {
                mRotate -= 90;
                imageView.sendMessage(2);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Example: after one clockwise tap, mRotate is 90. The first call sees mMatrix null, so equals
     * is false; it copies the view matrix, redraws the bitmap through it and makes that the
     * current bitmap. A second call with an unchanged matrix skips the redraw. On OutOfMemoryError
     * the redraw is dropped, but the file orientation is still written.
     */
    private void updateBitmap() {
        Matrix matrix = imageView.getImageMatrix();
        Bitmap bitmap = getCurrentBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                if (mRotate != 0) {
                    // Matrix.equals(null) is false, so the first call with a nonzero rotation
                    // always redraws.
                    if (!matrix.equals(mMatrix)) {
                        mMatrix = new Matrix(matrix);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), mMatrix, false);
                        setCurrentBitmap(bitmap);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            } catch (OutOfMemoryError e) {
                L.e(this, "OOM, give up the change");
            }
        }
        // Runs even when nothing was redrawn, so the file orientation follows mRotate.
        setImageFileRotate();
    }
    /**
     * The temp file is created only once. JPEG sources are copied byte for byte so their
     * orientation tag can be edited; other formats are re-encoded from the current bitmap. The
     * rotation, less what a re-encoded bitmap already has in its pixels, is then added to the
     * orientation the file already has.
     */
    private void setImageFileRotate () {
        String path = getImageToolActivity().getImageTmpUri().getPath();
        String pathSrc = getImageToolActivity().getImageSrcUri().getPath();
        try {
            float rotate = mRotate;
            if (!FileUtils.exist(getImageToolActivity().getImageTmpUri())) {
                // The match is on the literal lowercase suffix; names such as ".JPG" or ".jpeg"
                // take the re-encode branch.
                if(pathSrc.endsWith("jpg") || pathSrc.endsWith("jpg.tmp")) {
                    FileUtils.copyFile(pathSrc, path);
                } else {
                    ImageUtils.saveBitmap(path, getCurrentBitmap());
                    if (mMatrix != null) {
                        float[] values = new float[9];
                        mMatrix.getValues(values);
                        // Removes the angle already in the pixels. For a 90-degree clockwise
                        // matrix, MSCALE_X is 0 and MSKEW_Y is 1, so atan2(1, 0) gives 90 and
                        // rotate becomes 90 - 90 = 0.
                        rotate -= Math.round(Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])));
                    }
                }
            }
            // Reads the file's current orientation and adds rotate to it.
            ImageUtils.setOrientation(path, ImageUtils.getOrientationDegree(path) + rotate);
        } catch (IOException e) {
            // The error is only printed; updateBitmap and the save flow carry on regardless.
            e.printStackTrace();
        }
    }

    @Override
    public void dispatchBackPress() {
         finish();
    }
}
