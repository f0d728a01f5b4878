/*
 * Lets the user pick one photo, by camera or by an album screen, optionally followed by the system
 * crop screen, and reports the result's file path to a PhotoChooseListener. choosePhoto stores the
 * mode bitmask and starts the first activity. The host Activity must forward its onActivityResult
 * here, where the request code decides whether to report success or to start the crop step.
 * Capture and crop files get time-based names in the app's temp file cache, and their paths are
 * kept in fields until clearTmpFile deletes them.
 */
package com.youdao.note.utils.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.AlbumListActivity;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.localcache.TempFileCache;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.util.List;

public class PhotoChooser {

    /**
     * Bit flags: TAKE or SELECT picks the source, and CROP adds a crop step; combine them with |.
     */
    public interface MODE {
        int NONE = 0;
        int TAKE = 1 << 0;
        int SELECT = 1 << 1;
        int CROP = 1 << 2;
        int SELECT_CROP = SELECT | CROP;
        int TAKE_CROP = TAKE | CROP;
    }

    public interface ERROR_TYPE {
        int TAKE_PHOTO_FAILED = 0;
        int SELECT_PHOTO_FAILED = 1;
        int CROP_PHOTO_FAILED = 2;
    }

    private final static String TAKE_PHOTO_TMP_FILE_FORMAT = "take_photo_%s.tmp";
    private final static String CROP_PHOTO_TMP_FILE_FORMAT = "crop_photo_%s.tmp";

    private Context mContext;
    private String mTakePhotoTmpPath = null;
    private String mCropPhotoTmpPath = null;
    /**
     * This is read again when results arrive, so it must not change between choosePhoto and the
     * final callback.
     */
    public int mMode = MODE.NONE;
    private PhotoChooseListener mListener = null;

    private int mAspectX = 1;
    private int mAspectY = 1;
    /**
     * Crops are 1:1 at 100x100 unless setCropParams is called before the crop step starts.
     */
    private int mOutputX = 100;
    private int mOutputY = 100;

    /**请求码*/
    private static final int TAKE_PHOTO = 0x40;
    /**
     * These request codes tell the three launched activities apart in onActivityResult.
     */
    private static final int SELECT_PHOTO = 0x41;
    private static final int CROP_PHOTO = 0x42;

    public PhotoChooser(Context context, PhotoChooseListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void choosePhoto(int mode) {
        mMode = mode;
        // TAKE is checked first, so a mode with both TAKE and SELECT uses only the camera; NONE or
        // CROP alone starts nothing.
        if ((mMode & MODE.TAKE) == MODE.TAKE) {
            takePhoto();
        } else if ((mMode & MODE.SELECT) == MODE.SELECT) {
            selectPhoto();
        }
    }

    public void setCropParams(int aspectX, int aspectY, int outputX, int outputY) {
        this.mAspectX = aspectX;
        this.mAspectY = aspectY;
        this.mOutputX = outputX;
        this.mOutputY = outputY;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with any other request code are ignored, so the host can pass all of its results
        // here.
        if (requestCode == TAKE_PHOTO || requestCode == SELECT_PHOTO || requestCode == CROP_PHOTO) {

            if (resultCode == Activity.RESULT_CANCELED) {
                mListener.onChoosePhotoCanceled();
            } else if (resultCode == Activity.RESULT_OK) {
                if (requestCode == TAKE_PHOTO) {
                    handleTakePhoto(data);
                } else if (requestCode == SELECT_PHOTO) {
                    handleSelectPhoto(data);
                } else if (requestCode == PhotoChooser.CROP_PHOTO) {
                    handleCropPhoto(data);
                }

            } else {
                // 特异状况
                mListener.onChoosePhotoFailed(requestCode == TAKE_PHOTO ? ERROR_TYPE.TAKE_PHOTO_FAILED
                        : requestCode == CROP_PHOTO ? ERROR_TYPE.CROP_PHOTO_FAILED
                        : ERROR_TYPE.SELECT_PHOTO_FAILED);
            }
        }
    }

    private void handleTakePhoto(Intent data) {
        // With the CROP bit clear, the capture file is reported directly; the camera wrote to the
        // EXTRA_OUTPUT path, so data is not read.
        if ((mMode & PhotoChooser.MODE.CROP) == PhotoChooser.MODE.NONE)
            mListener.onChoosePhotoSucceed(mTakePhotoTmpPath);
        else {
            // The crop output gets its own new temp path, and the capture file stays on disk for
            // clearTmpFile.
            mCropPhotoTmpPath = genTmpFilePath(CROP_PHOTO_TMP_FILE_FORMAT);
            cropPhoto(mTakePhotoTmpPath, mCropPhotoTmpPath);
        }
    }

    private void handleSelectPhoto(Intent data) {
        String path = null;
        try {
            // Expects a list of paths under this key and takes the first. Any exception, such as
            // null data, a missing extra, an empty list or a wrong type, leaves path null, and
            // that is reported as a select failure.
            List<String> pathList = (List<String>)data.getSerializableExtra(
                    "com.youdao.note.key.ImageList");
            path = pathList.get(0);
        } catch (Exception e) {
        }

        if (path == null) {
            mListener.onChoosePhotoFailed(ERROR_TYPE.SELECT_PHOTO_FAILED);
        } else {
            if ((mMode & PhotoChooser.MODE.CROP) == PhotoChooser.MODE.NONE)
                mListener.onChoosePhotoSucceed(path);
            else {
                mCropPhotoTmpPath = genTmpFilePath(CROP_PHOTO_TMP_FILE_FORMAT);
                cropPhoto(path, mCropPhotoTmpPath);
            }
        }

    }

    private void handleCropPhoto(Intent data) {
        File cropFile = new File(mCropPhotoTmpPath);
        // Success is decided by whether the crop output file exists, not by the returned intent.
        if (cropFile.exists()) {
            mListener.onChoosePhotoSucceed(mCropPhotoTmpPath);
        } else {
            mListener.onChoosePhotoFailed(ERROR_TYPE.CROP_PHOTO_FAILED);
        }
    }

    private void takePhoto() {
        // Without a camera, a toast is shown and nothing starts, so the listener gets no callback.
        if (hasCarema(mContext)) {
            mTakePhotoTmpPath = genTmpFilePath(TAKE_PHOTO_TMP_FILE_FORMAT);
            File takeFile = new File(mTakePhotoTmpPath);
            Uri imageUri = Uri.fromFile(takeFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, TAKE_PHOTO);
        }
    }

    private void selectPhoto() {
        Intent intent = new Intent(mContext, AlbumListActivity.class);
        intent.putExtra("is_single_choice", true);
        startActivityForResult(intent, SELECT_PHOTO);
    }

    private void cropPhoto(String fromPath, String toPath) {
        File fromFile = new File(fromPath);
        Uri imageUri = Uri.fromFile(fromFile);
        // With return-data false, the cropped image is written to toPath through EXTRA_OUTPUT
        // instead of being returned inside the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", mAspectX);
        intent.putExtra("aspectY", mAspectY);

        intent.putExtra("outputX", mOutputX);
        intent.putExtra("outputY", mOutputY);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(toPath)));

        startActivityForResult(intent, CROP_PHOTO);
    }

    private String genTmpFilePath(String formatter) {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        TempFileCache tfc = ds.getTempFileCache();
        String fn = String.format(formatter, System.currentTimeMillis());
        return tfc.getAbsolutePath(fn);
    }

    /**
     * The camera counts as present if either the back or the front camera feature exists.
     */
    private boolean hasCarema(Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        boolean ret = true;
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            ret = false;
            UIUtilities.showToast(mContext, R.string.camera_not_found);
        }
        return ret;
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        // A Context that is not an Activity starts nothing and leads to no callback.
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Only the two temp files are deleted; a photo chosen from the album is never touched, because
     * its path is not kept.
     */
    public void clearTmpFile() {
        if (mCropPhotoTmpPath != null) {
            FileUtils.deleteFile(mCropPhotoTmpPath);
            mCropPhotoTmpPath = null;
        }

        if (mTakePhotoTmpPath != null) {
            FileUtils.deleteFile(mTakePhotoTmpPath);
            mTakePhotoTmpPath = null;
        }
    }

    public interface PhotoChooseListener {
        void onChoosePhotoCanceled();

        void onChoosePhotoFailed(int errorType);

        void onChoosePhotoSucceed(String filePath);
    }
}
