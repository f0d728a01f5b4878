/*
 * The camera screen's header bar, inflated from camera_header, with rotating back, fill-light,
 * pick-image and capture-mode controls. onClick routes taps by view id. The fill-light and mode
 * buttons first flip the shared CameraControlState and swap their icon or label, then notify the
 * registered CameraSettingListener, whose callbacks take no arguments and so must read the new
 * state from that singleton. setHeadView brings the controls in line with the current state. While
 * no listener is registered, every notification is skipped.
 */
package com.youdao.note.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.camera.CameraControlState.CameraFlashState;
import com.youdao.note.camera.CameraControlState.CameraTakePhotoMode;

/**
 * Camera界面的Header，包括退出按钮、闪光灯、拍照模式等
 * */
public class CameraHeadLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Holds only one listener; registering again replaces the previous one, and it stays null
     * until registered.
     */
    private CameraSettingListener mCameraSettingListener;
    private AutoRotateImageView mBackIcon;
    private AutoRotateImageView mFillLightIcon;
    private AutoRotateTextView mSwitchTakePhoteModeIcon;
    private AutoRotateImageView mSelectScanTextImageIcon;
    private CameraControlState mCameraState;

    public CameraHeadLayout(Context context) {
        this(context, null);
    }

    public CameraHeadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.camera_header, this);
        mCameraState = CameraControlState.getInstance();
        // Runs after inflate because findViewById needs the inflated children; the casts require
        // the layout to declare these auto-rotating view types.
        initview();
    }

    public void registerCameraSettingListener(CameraSettingListener cameraSettingListener) {
        mCameraSettingListener = cameraSettingListener;
    }

    /**
     * 初始化各个控件
     * */
    private void initview() {

        mBackIcon = (AutoRotateImageView) findViewById(R.id.back_icon);
        mBackIcon.setOnClickListener(this);

        mFillLightIcon = (AutoRotateImageView)findViewById(R.id.fill_light_icon);
        mFillLightIcon.setOnClickListener(this);

        mSelectScanTextImageIcon = (AutoRotateImageView)findViewById(R.id.select_scan_text_image);
        mSelectScanTextImageIcon.setOnClickListener(this);

        mSwitchTakePhoteModeIcon = (AutoRotateTextView)findViewById(R.id.switch_take_photo_mode);
        mSwitchTakePhoteModeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the four controls are ignored.
        switch (v.getId()) {
            case R.id.back_icon:
                dispatchOnClickBack();
                break;
            case R.id.fill_light_icon:
                dispatchOnClickFillLight();
                break;
            case R.id.select_scan_text_image:
                dispatchOnClickSelectScanText();
                break;
            case R.id.switch_take_photo_mode:
                dispatchOnClickSwitchTakePhotoMode();
                break;
        }
    }

    /**
     * 设置闪光灯，采用当前闪光灯的状态
     * */
    private void setFlashlampState() {
        if (null != mCameraSettingListener) {
            mCameraSettingListener.onFlashlampStateChanged();
        }
    }

    /**
     * 点击返回按钮，退出Camera
     * */
    private void dispatchOnClickBack() {
        if (mCameraSettingListener != null) {
            mCameraSettingListener.onBackIconPressed();
        }
    }

    /**
     * 进入选择界面
     * */
    private void dispatchOnClickSelectScanText() {
        if (mCameraSettingListener != null) {
            mCameraSettingListener.onSelectScanTextImage();
        }
    }

    /**
     * 根据状态，设置闪光灯的开关
     * */
    private void dispatchOnClickFillLight() {
        // Toggles only between FILLLIGHT and OFF; any other mode, such as FlASH_LAMP_ON or
        // FLASH_LAMP_AUTO, goes to FILLLIGHT. The drawable shown is the opposite of the new state:
        // light on shows scan_flash_off.
        if (mCameraState.getFlashlampMode() == CameraFlashState.FLASH_LAMP_FILLLIGHT) {
            mCameraState.setFlashlampMode(CameraFlashState.FLASH_LAMP_OFF);
            mFillLightIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_flash_on));
        } else {
            mCameraState.setFlashlampMode(CameraFlashState.FLASH_LAMP_FILLLIGHT);
            mFillLightIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_flash_off));
        }
        // The state is already updated when the listener fires, so it reads the new mode.
        setFlashlampState();
    }

    /**
     * 根据状态，设置拍照模式：手动还是自动拍照
     * */
    private void dispatchOnClickSwitchTakePhotoMode() {
        // Anything other than automatic becomes automatic; the label then names the other mode, so
        // automatic shows take_photo_manually.
        if (mCameraState.getTakePhotoMode() == CameraTakePhotoMode.TAKE_PHOTO_AUTOMATICALY) {
            mCameraState.setTakePhotoMode(CameraTakePhotoMode.TAKE_PHOTO_MANUALLY);
            mSwitchTakePhoteModeIcon.setText(R.string.take_photo_automatically);
        } else {
            mCameraState.setTakePhotoMode(CameraTakePhotoMode.TAKE_PHOTO_AUTOMATICALY);
            mSwitchTakePhoteModeIcon.setText(R.string.take_photo_manually);
        }
        changeTakePhotoMode();
    }

    /**
     * 拍照模式改变时，采用当前模式
     * */
    private void changeTakePhotoMode() {
        if (mCameraSettingListener != null) {
            mCameraSettingListener.onSwitchTakePhotoMode();
        }
    }

    /**
     * 隐藏选取按钮
     * */
    public void hideSelectScanTextImageIcon(boolean isHide) {
        // Passing true uses GONE rather than INVISIBLE, so the icon gives up its space in the
        // header.
        mSelectScanTextImageIcon.setVisibility(isHide ?
                View.GONE : View.VISIBLE);
    }

    /**
     * 设置Camera的Header，确定每个控件的状态
     * */
    public void setHeadView() {

        setVisibility(View.VISIBLE);

        if (!mCameraState.isSupprotFlashlamp(getContext())) {
            // Clears the rotation animation AutoRotateImageView set on the icon before hiding it.
            mFillLightIcon.setAnimation(null);
            mFillLightIcon.setVisibility(View.GONE);
        } else {
            mFillLightIcon.setVisibility(View.VISIBLE);
            // For modes other than FILLLIGHT and OFF, the icon keeps whatever drawable it had.
            if (mCameraState.getFlashlampMode() == CameraFlashState.FLASH_LAMP_FILLLIGHT) {
                mFillLightIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_flash_off));
            } else if (mCameraState.getFlashlampMode() == CameraFlashState.FLASH_LAMP_OFF) {
                mFillLightIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_flash_on));
            }
        }
        // A capture mode matching neither constant leaves the label unchanged.
        if (mCameraState.getTakePhotoMode() ==
                CameraTakePhotoMode.TAKE_PHOTO_AUTOMATICALY) {
            mSwitchTakePhoteModeIcon.setText(R.string.take_photo_manually);
        } else if (mCameraState.getTakePhotoMode() ==
                CameraTakePhotoMode.TAKE_PHOTO_MANUALLY) {
            mSwitchTakePhoteModeIcon.setText(R.string.take_photo_automatically);
        }
    }

    /**
     * 隐藏闪光灯
     * */
    public void hideFlashlampLayout() {
        // Hides the icon without checking support or mode; a later setHeadView shows it again if
        // the flash is supported.
        mFillLightIcon.setVisibility(View.GONE);
    }

    /**
     * 设置拍照中的各个状态，保证与Camera的状态相一致
     * */
    public interface CameraSettingListener {

        /**
         * Fired after the header has changed the flash mode in CameraControlState; implementations
         * read the new mode from there.
         */
        void onFlashlampStateChanged();

        void onBackIconPressed();

        /**
         * Fired after the capture mode in CameraControlState has been flipped between manual and
         * automatic.
         */
        void onSwitchTakePhotoMode();

        void onSelectScanTextImage();

    }
}
