/*
 * A process-wide singleton holding the camera screen's flash mode and capture mode. Its capability
 * checks for the flash and the front camera combine an in-memory flag with PackageManager
 * features. storeCameraState saves a reduced form to CameraSharedPreferences, keeping only whether
 * the fill light is on plus the capture mode, and restoreCameraState reads it back.
 * resetCameraState returns to manual capture with the flash off and leaves preferences untouched.
 */
package com.youdao.note.camera;

import android.content.Context;
import android.content.pm.PackageManager;

import com.youdao.note.utils.L;

public class CameraControlState {
    /**
     * Created on the first getInstance call; the constructor takes the CameraSharedPreferences
     * singleton at that moment.
     */
    private static CameraControlState mInstance = null;
    /**
     * Starts true; setIsSupportFlashlamp(false) makes isSupprotFlashlamp report false whatever the
     * hardware has.
     */
    private boolean mIsSupportFlashlamp = true;
    /**
     * This class has no setter for this flag, so front-camera support depends only on the device
     * feature.
     */
    private boolean mIsSupportFrontCamera = true;
    private int mFlashlampMode = CameraFlashState.FLASH_LAMP_OFF;
    private int mTakePhotoMode = CameraTakePhotoMode.TAKE_PHOTO_MANUALLY;
    private CameraSharedPreferences mCameraSharedPreferences;

    /**
     * 管理闪光灯的各种状态
     * */
    public class CameraFlashState {
        /**
         * Flash values lie in 0x100..0x103 and photo modes at 0x200, so the two groups never share
         * a value.
         */
        public static final int FlASH_LAMP_ON = 0x100;
        public static final int FLASH_LAMP_OFF = 0x101;
        public static final int FLASH_LAMP_AUTO = 0x102;
        public static final int FLASH_LAMP_FILLLIGHT = 0x103;
    }

    /**
     * 管理照相模式的各种状态
     * */
    public class CameraTakePhotoMode {

        public static final int TAKE_PHOTO_MANUALLY = 0x200;
        public static final int TAKE_PHOTO_AUTOMATICALY = 0x201;
    }

    private CameraControlState() {
        mCameraSharedPreferences = CameraSharedPreferences.getInstance();
    }

    /**
     * 获取相机状态的单实例
     * */
    public static CameraControlState getInstance() {
        if (null == mInstance) {
            synchronized (CameraControlState.class) {
                if (null == mInstance) {
                    // The null check is repeated inside the lock so that two threads racing past
                    // the outer check create only one instance.
                    mInstance = new CameraControlState();
                }
            }
        }
        return mInstance;
    }

    /**
     * 设置是否支持闪光灯
     * */
    public void setIsSupportFlashlamp(boolean isSupPortFlashlamp) {
        mIsSupportFlashlamp = isSupPortFlashlamp;
    }

    /**
     * 获取当前闪光灯模式
     * */
    public int getFlashlampMode() {
        return mFlashlampMode;
    }

    /**
     * 设置当前闪光灯模式
     * */
    public void setFlashlampMode(int flashMode) {
        mFlashlampMode = flashMode;
    }

    /**
     * 获取当前拍照模式
     * */
    public int getTakePhotoMode() {
        return mTakePhotoMode;
    }

    /**
     * 设置当前拍照模式
     * */
    public void setTakePhotoMode(int takePhotoMode) {
        mTakePhotoMode = takePhotoMode;
    }

    /**
     * 是否支持闪光灯
     * */
    public boolean isSupprotFlashlamp(Context context) {
        // Any exception from the PackageManager is logged and yields false.
        boolean isSupprotFlashlamp = false;
        try {
            if (mIsSupportFlashlamp &&
                    context.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                isSupprotFlashlamp = true;
            }
        } catch (Exception e) {
            L.e(this, e.toString());
        }
        return isSupprotFlashlamp;
    }

    /**
     * 是否支持前置摄像头
     * */
    public boolean isSupprotFrontCamera(Context context) {
        boolean isSupprotFrontCamera = false;
        try {
            if (mIsSupportFrontCamera &&
                    context.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                isSupprotFrontCamera = true;
            }
        } catch (Exception e) {
            L.e(this, e.toString());
        }
        return isSupprotFrontCamera;
    }

    /**
     * 储存用户选择Camera时的状态
     * */
    public void storeCameraState() {
        // Only the fill-light case is saved as true: a mode of FlASH_LAMP_ON or FLASH_LAMP_AUTO is
        // stored as false and restored as FLASH_LAMP_OFF.
        mCameraSharedPreferences.setOpenFlashlamp(
                mFlashlampMode == CameraFlashState.FLASH_LAMP_FILLLIGHT);
        mCameraSharedPreferences.setTakePhotoMode(mTakePhotoMode);
    }

    /**
     * 再次进入Camera时设置上次退出时的Camera状态
     * */
    public void restoreCameraState() {
        if (mCameraSharedPreferences.isOpenFlashlamp()) {
            mFlashlampMode = CameraFlashState.FLASH_LAMP_FILLLIGHT;
        } else {
            mFlashlampMode = CameraFlashState.FLASH_LAMP_OFF;
        }
        // The capture mode is restored exactly as stored, with no check against the two known
        // values.
        mTakePhotoMode = mCameraSharedPreferences.getTakePhotoMode();
    }

    /**
     * 重置Camera的状态
     * */
    public void resetCameraState() {
        // Only the in-memory fields change, so a later restoreCameraState brings back whatever was
        // last stored.
        mTakePhotoMode = CameraTakePhotoMode.TAKE_PHOTO_MANUALLY;
        mFlashlampMode = CameraFlashState.FLASH_LAMP_OFF;
    }
}
