/*
 * Shows a scanned photo in a RectifyImageView so the user can adjust the crop corners, rotate,
 * re-run detection, delete the photo or move on to filtering. newFragment packs the source path,
 * the path the view writes its result to and an optional ScanQuad into arguments. onCreate reads
 * them before onActivityCreated wires the views and loads the image. The view pulls the bitmap
 * through an ImageProcessCallback that decodes it lazily into mImage, and reports back through a
 * FragmentCallback that keeps mScanQuad current and hands it to the host activity on completion.
 * mImage is shared by the lazy loader, doRotate and onActivityFinish, which recycles it.
 */
package com.youdao.note.scan;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.imageProcess.ImageProcessCallback;
import com.youdao.note.ui.imageProcess.RectifyImageView;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ScanEditFragment extends YNoteFragment implements View.OnClickListener {

    public static final String KEY_IMAGE_PATH = "com.youdao.note.image.IMAGE_PATH";

    public static final String KEY_SCAN_QUAD = "com.youdao.note.image.scan_quad";

    public static final String KEY_RESULT_IMAGE_PATH = "com.youdao.note.image.RESULT_IMAGE_PATH";

    /**
     * Private argument keys, written only by newFragment and read only by onCreate, for the source
     * and result paths.
     */
    private static final String KEY_EDIT_ORI_PATH = "key_edit_ori_path";

    private static final String KEY_EDIT_RECT_PATH = "key_edit_rect_path";

    private RectifyImageView mRectifyImageView;

    private TextView mAutoDetectView;

    private Drawable mAutoDetectDrawable;

    private Drawable mManullyDetectDrawable;

    /**
     * Decoded source bitmap: null until the view first asks for it, replaced by each rotation, and
     * null again after recycleImage.
     */
    private Bitmap mImage;

    /**
     * File the rectify view is pointed at for its output; the path comes from the caller and is
     * not created here.
     */
    private String mTempRectifyImagePath;

    private String mOriginImagePath;

    /**
     * Crop corners; may arrive null, in which case the first updateDetectPoint creates one, and it
     * is what change2FilterView passes on.
     */
    private ScanQuad mScanQuad;

    /**
     * Arguments go in a Bundle rather than fields so the framework can recreate the fragment with
     * the same paths and quad; quad may be null.
     */
    public static ScanEditFragment newFragment(final String oriPath, final String resultPath, final ScanQuad quad) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EDIT_ORI_PATH, oriPath);
        bundle.putString(KEY_EDIT_RECT_PATH, resultPath);
        bundle.putSerializable(KEY_SCAN_QUAD, quad);

        ScanEditFragment fragment = new ScanEditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle args = getArguments();
        mOriginImagePath = args.getString(KEY_EDIT_ORI_PATH);
        mTempRectifyImagePath = args.getString(KEY_EDIT_RECT_PATH);
        // A missing quad argument leaves mScanQuad null here.
        mScanQuad = (ScanQuad) args.getSerializable(KEY_SCAN_QUAD);
        initDrawables();
    }

    /**
     * Bounds must be set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
     * variant, draws nothing for a drawable with empty bounds; both icons use their minimum size.
     */
    private void initDrawables() {
        mAutoDetectDrawable = getResources().getDrawable(R.drawable.scan_edit_auto_cut);
        mManullyDetectDrawable = getResources().getDrawable(R.drawable.scan_edit_manully_cut);
        mAutoDetectDrawable.setBounds(0, 0, mAutoDetectDrawable.getMinimumWidth(), mAutoDetectDrawable.getMinimumHeight());
        mManullyDetectDrawable.setBounds(0, 0, mManullyDetectDrawable.getMinimumWidth(), mManullyDetectDrawable.getMinimumHeight());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_image_edit, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first because loadImageData uses mRectifyImageView, which initViews
        // looks up.
        initViews();
        loadImageData();
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // Resets the title whenever the fragment is shown again, since the filter fragment in the
        // same activity sets its own title on the shared action bar.
        if (!hidden) {
            updateActionBar();
        }
    }

    private void initViews() {
        updateActionBar();

        mRectifyImageView = (RectifyImageView) findViewById(R.id.image_preview);
        mRectifyImageView.setCallback(new ImageProcessCallback() {

            @Override
            public void setCurrentBitmap(final Bitmap bm) {

            }

            @Override
            public Bitmap getCurrentBitmap() {
                // Decodes on first request only; on FileNotFoundException the trace is printed,
                // null is returned and the next call tries again.
                if (mImage == null) {
                    try {
                        mImage = ImageUtils.getBitmapFromUri(mOriginImagePath, true);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return mImage;
            }

        });
        mRectifyImageView.setFragmentCallback(new RectifyImageView.FragmentCallback() {

            @Override
            public void onRectifyComplete(final Uri rectifyUri) {
                change2FilterView();
            }

            @Override
            public void onAutoDetectChanged(final boolean isAuto) {
                // Swaps both the top icon and the label so the button shows the current mode; the
                // icons were given bounds in initDrawables.
                final int textResId = (isAuto ? R.string.scan_edit_auto_cut : R.string.scan_edit_manully_cut);
                mAutoDetectView.setCompoundDrawables(null, (isAuto ? mAutoDetectDrawable : mManullyDetectDrawable), null, null);
                mAutoDetectView.setText(textResId);
            }

            @Override
            public void updateDetectPoint(final ArrayList<PointF> pointFs) {
                // Creates the quad on demand when none was passed in, so mScanQuad is non-null
                // once the view has reported any points.
                if (mScanQuad == null) {
                    mScanQuad = new ScanQuad();
                }
                mScanQuad.setPointFs(pointFs);
            }

        });

        mAutoDetectView = (TextView) findViewById(R.id.auto_detect_img);
        mAutoDetectView.setOnClickListener(this);
        View rotateClock = findViewById(R.id.rotate_clockwise);
        rotateClock.setOnClickListener(this);
        View rotateAntiClock = findViewById(R.id.rotate_anticlockwise);
        rotateAntiClock.setOnClickListener(this);
        View completeView = findViewById(R.id.complete);
        completeView.setOnClickListener(this);
        findViewById(R.id.edit_delete).setOnClickListener(this);
    }


    private void updateActionBar() {
        getActionBar().setTitle(R.string.scan_opt_photo);
    }

    private void loadImageData() {
        mRectifyImageView.setMUriForDataSource(Uri.fromFile(new File(mOriginImagePath)));
        mRectifyImageView.setMUriForResult(Uri.fromFile(new File(mTempRectifyImagePath)));
        mRectifyImageView.setMDeleteDataSource(false);
        // Starts the view's rotation at the orientation read from the source file, so the 90
        // degree steps from doRotate add to that angle.
        mRectifyImageView.addRotate(ImageUtils.getOrientationDegree(mOriginImagePath));
    }

    /**
     * The field is nulled after recycling so getCurrentBitmap decodes a fresh copy instead of
     * returning a recycled bitmap.
     */
    private void recycleImage() {
        if (mImage != null && !mImage.isRecycled()) {
            mImage.recycle();
            mImage = null;
        }
    }

    /**
     * Turns the cached bitmap and the view's own rotation by the same step, so the pixels the view
     * reads through getCurrentBitmap match its angle. Example: clockwise gives rotate = 90, a
     * 400x300 bitmap becomes 300x400, and addRotate(90) follows.
     */
    private void doRotate(final boolean clockwise) {
        int rotate = clockwise ? 90 : -90;

        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        Bitmap rotated = Bitmap.createBitmap(mImage, 0, 0, mImage.getWidth(), mImage.getHeight(), matrix, true);
        // The old bitmap is recycled only when a distinct bitmap came back; recycling the returned
        // instance itself would leave mImage unusable.
        if (rotated == null || !rotated.equals(mImage)) {
            if (mImage != null && !mImage.isRecycled()) {
                mImage.recycle();
            }
            mImage = rotated;
            System.gc();
        }

        mRectifyImageView.addRotate(rotate);
        mRectifyImageView.invalidate();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.auto_detect_img:
                // Auto detection and completion are sent as messages to the view's menuHandler
                // rather than called directly.
                mRectifyImageView.menuHandler.sendEmptyMessage(RectifyImageView.MSG_AUTO_DETECT);
                break;
            case R.id.rotate_clockwise:
                doRotate(true);
                break;
            case R.id.rotate_anticlockwise:
                doRotate(false);
                break;
            case R.id.complete:
                mRectifyImageView.menuHandler.sendEmptyMessage(RectifyImageView.MSG_COMPLETE);
                break;
            case R.id.edit_delete:
                doDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Deletion happens only after the user confirms: OK makes the host delete the original image,
     * reports RESULT_DELETE_IMAGE and finishes; Cancel just closes the dialog. The host must be a
     * ScanImgProcessActivity for the cast to succeed.
     */
    private void doDelete() {
        new YDocDialogBuilder(getYNoteActivity())
                .setTitle(getString(R.string.confirm_remove))
                .setMessage(getString(R.string.remove_tips))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        ((ScanImgProcessActivity) getActivity()).deleteOriImage();
                        setResult(ScanImageResPreviewAvtivity.RESULT_DELETE_IMAGE);
                        finish();
                    }

                })
                .setNegativeButton(R.string.cancel, null)
                .show(getFragmentManager());
    }

    /**
     * Passes the current quad to the host to open the filter step; it is still null if none was
     * passed in and the view reported no points.
     */
    private void change2FilterView() {
        ((ScanImgProcessActivity) getActivity()).change2FilterFrag(mScanQuad);
    }

    /**
     * Not a lifecycle method, so the decoded bitmap is freed only when the host calls this.
     */
    public void onActivityFinish() {
        recycleImage();
    }
}
