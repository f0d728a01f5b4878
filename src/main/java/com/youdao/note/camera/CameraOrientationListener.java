/*
 * Buckets raw device orientation angles into one of four EXIF orientation constants, using a band
 * of plus or minus 20 degrees around each right angle, and tells one registered listener when the
 * bucket changes. Angles outside every band keep the previous bucket. The helper methods convert
 * between EXIF constants and degrees with ROTATE_90 mapped to 270 and ROTATE_270 mapped to 90, and
 * one of them picks the equivalent angle closest to a given angle.
 */
package com.youdao.note.camera;

import android.content.Context;
import android.media.ExifInterface;
import android.view.OrientationEventListener;

public class CameraOrientationListener extends OrientationEventListener {

    /**
     * Starts as NORMAL and changes only in onOrientationChanged.
     */
    private int ratateOritation = ExifInterface.ORIENTATION_NORMAL;
    private CameraOrientationRotateListener mCameraOrientationRotateListener;

    public static interface CameraOrientationRotateListener {
        public void onCameraOrientationRotate();
    }

    public CameraOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int ratateOrientationOld = ratateOritation;
        if (orientation == ORIENTATION_UNKNOWN){
            return;
        }
        // For example, 75 gives |75 - 90| = 15 and becomes ROTATE_90, while 45 matches no band and
        // keeps the old value. Angles 340 to 359 fall in the 360 band and 0 to 20 in the zero
        // band.
        if (Math.abs(orientation - 90) <= 20){
            ratateOritation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (Math.abs(orientation - 180) <= 20){
            ratateOritation =ExifInterface.ORIENTATION_ROTATE_180;
        } else if (Math.abs(orientation - 270) <= 20){
            ratateOritation = ExifInterface.ORIENTATION_ROTATE_270;
        } else if (Math.abs(orientation - 360) <= 20 ||
                Math.abs(orientation + 0) <= 20){
            ratateOritation = ExifInterface.ORIENTATION_NORMAL;
        }
        // The listener is notified only when the bucket actually changes.
        if (mCameraOrientationRotateListener != null &&
                ratateOrientationOld != ratateOritation) {
            mCameraOrientationRotateListener.onCameraOrientationRotate();
        }
    }

    public boolean hasCameraOrientationRotateListener() {
        return mCameraOrientationRotateListener != null;
    }

    public int getRotateOriention(){
        return ratateOritation;
    }

    /**
     * Reverses the EXIF meaning: ROTATE_90 gives 270 and ROTATE_270 gives 90.
     */
    public int getRotateOrientationDegree() {
        int degree = 0;
        switch (ratateOritation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degree = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 90;
                break;
        }
        return degree;
    }

    /**
     * Moves the angle by whole turns until it is within 180 of currentOrientation. Degree 270 with
     * current 0 becomes -90, and degree 0 with current 350 becomes 360.
     */
    public int getRotateOrientationDegree(int currentOrientation) {
        int degree = getRotateOrientationDegree();
        while (degree - currentOrientation > 180) {
            degree -= 360;
        }
        while (currentOrientation - degree > 180) {
            degree += 360;
        }
        return degree;
    }

    /**
     * Modes not listed, including NORMAL, give 0.
     */
    public int getDegreeByOrientation(int mode) {
        int degree = 0;
        switch (mode) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 90;
                break;
        }
        return degree;
    }

    /**
     * Inverts getDegreeByOrientation. Any other value, such as -90 or 360, maps to NORMAL.
     */
    public int getOrientationByDegree(int degree) {
        int orientation = 0;
        switch (degree) {
            case 0:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        return orientation;
    }

    /**
     * Holds only one listener, so each call replaces the previous one, and null removes it.
     */
    public void registerCameraOrientationListener(CameraOrientationRotateListener cameraOrientationRotateListener) {
        mCameraOrientationRotateListener = cameraOrientationRotateListener;
    }
}
