/*
 * Lazily created singleton that keeps the flash-on flag and the take-photo mode in the private
 * "CameraService" preferences file. Until setSharedPreferences has been called, the getters return
 * false and TAKE_PHOTO_MANUALLY and the setters do nothing. Each setter uses commit, which writes
 * to storage before returning.
 */
package com.youdao.note.camera;

import android.content.Context;
import android.content.SharedPreferences;
import com.youdao.note.camera.CameraControlState.CameraTakePhotoMode;

public class CameraSharedPreferences {
    private SharedPreferences mSharedPreferences;
    private static CameraSharedPreferences mInstance;
    public static CameraSharedPreferences getInstance() {
        if (mInstance == null) {
            mInstance = new CameraSharedPreferences();
        }
        return mInstance;
    }

    /**
     * May be called again; each call opens the same file by name, so the stored values carry over.
     */
    public void setSharedPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences("CameraService", Context.MODE_PRIVATE);
    }

    public boolean isOpenFlashlamp() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean("is_open_flash_lamp", false);
        } else {
            return false;
        }
    }

    public void setOpenFlashlamp(boolean isOn) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putBoolean("is_open_flash_lamp", isOn).commit();
        }
    }

    public int getTakePhotoMode() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getInt("take_photo_mode",
                    CameraTakePhotoMode.TAKE_PHOTO_MANUALLY);
        } else {
            return CameraTakePhotoMode.TAKE_PHOTO_MANUALLY;
        }
    }

    public void setTakePhotoMode(int mode) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putInt("take_photo_mode", mode).commit();
        }
    }
}
