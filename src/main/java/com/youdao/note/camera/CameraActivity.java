/*
 * Runs a document-scanning camera screen with two modes. Photos are taken by tap, or by a delayed
 * timer once a four-corner border keeps showing in the preview. Each shot's JPEG bytes go to a
 * temporary file with adjusted EXIF orientation. In manual mode the file goes to an editing
 * activity, and in automatic mode to ScanImageHelper. CreateScanImageResHelper then builds a scan
 * resource that appears in a horizontal thumbnail strip. The camera singleton lives from onResume
 * to onPause, and delayed steps go through one main-thread Handler. mIsRealTimeDetectEnable pauses
 * border detection while a shot is saved, processed or confirmed.
 */
package com.youdao.note.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.AlbumListActivity;
import com.youdao.note.camera.CameraControlState.CameraFlashState;
import com.youdao.note.camera.CameraControlState.CameraTakePhotoMode;
import com.youdao.note.scan.CreateScanImageResHelper;
import com.youdao.note.scan.ScanImageData;
import com.youdao.note.scan.ScanImageHelper;
import com.youdao.note.scan.ScanImageResData;
import com.youdao.note.scan.ScanImageResDataForDisplay;
import com.youdao.note.scan.ScanImageResPreviewAvtivity;
import com.youdao.note.scan.ScanImgProcessActivity;
import com.youdao.note.scan.ScanQuad;
import com.youdao.note.scan.ScanTextUtils;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.scan.ImageHorizontalScrollView;
import com.youdao.note.ui.scan.ScanLineView;
import com.youdao.note.ui.scan.ShowScanLineAgency;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * 扫描拍照页面
 * 手动拍照模式(512)：拍照成功后启动ScanImgProcessActivity编辑图像，
 * 编辑完成后生成扫描图像资源。
 *
 * 自动拍照模式(513)：拍照后由ScanImageHelper自动扫描图像，
 * 扫描成功则生成扫描图像资源，失败则提示并继续拍照。
 */

public class CameraActivity extends Activity implements OnClickListener {
    /**
     * Key used for the data returned to the caller (the whole strip list in exitCamera, a single
     * item in backWithScanImageData) and for the Bundle carried by MSG_RELOAD_IMAGE_DATA.
     */
    public static final String IMAGE_DATAS = "image-datas";
    /**
     * Extra naming the directory passed to ScanTextUtils.getTempImagePath for every photo and
     * result file this screen creates.
     */
    public static final String TEMP_DIR = "temp_dir";
    /**
     * Extra that, when true, finishes the screen with the first generated image, hides the album
     * icon in the header and keeps the shutter hidden after an automatic scan.
     */
    public static final String IS_ONCE = "is_once";
    
    public static final String REALTIME_DETECT_POINTS = "realtime_detect_points";
    
    /**
     * Exact number of corners a detected border must have before it is drawn and the automatic
     * shot is scheduled.
     */
    protected static final int sQuadPointNum = 4;
    
    /**
     * Message ids for mHandler; they only need to be distinct within this Handler's switch.
     */
    public static final int MSG_TAKE_PHOTO_AUTOMATICALLY = 4660;
    
    public static final int MSG_DISMISS_SCAN_IMAGE = 4661;
    public static final int MSG_START_SCAN_IMAGE = 4662;
    
    public static final int MSG_RELOAD_IMAGE_DATA = 4663;
    public static final int MSG_SET_FLASH_LAMP = 4664;
    private static final int MSG_CANCEL_AUTO_MODE_TIP = 4665;
    private static final int MSG_PHOTO_TAKEN_UNPRESSED = 4672;
    private static final int MSG_SET_IMAGE_SELECTION = 4673;
    
    /**
     * Delays in milliseconds: the flash mode is applied 200 after resume, the mode tip stays 2000,
     * and the shutter keeps its pressed look 200 (also the focus indicator's scale animation
     * length).
     */
    private static final long FLASH_INIT_DELAY = 200;
    private static final long AUTO_MODE_TIP_SHOWTIME = 2000;
    private static final long PHOTO_TAKEN_PRESSED_DURATION = 200;
    /**
     * Milliseconds a border must keep being detected before the automatic shot fires; every frame
     * without a valid border cancels the pending shot.
     */
    public static final int TAKE_PHOTO_DELAY = 5000; 
    
    /**
     * Shared state holding take-photo mode, flash mode and flash support; restored in
     * setScanTextCamera and stored in onPause.
     */
    private CameraControlState mCameraState;
    private CameraSurfaceView mCameraSurfaceView;
    private String mTempDir;
    
    private ImageView mScanImageView;
    private FrameLayout mCameraPreviewLayout;
    
    private ImageView mCameraFocusRectView;
    private ImageHorizontalScrollView mScanImageScrollView;
    
    private RealTimeDetectedBorderView mRealTimeDetectedBorderView;
    private TextView mAutoModeTip;
    
    private LinearLayout mScanDoneLayout;
    private View mTakePhotoView;
    
    private CameraHeadLayout mCameraHeadLayout;
    private TextView mScanTipText;
    
    private ImageView mTakePhotoModeSwith;
    
    private ShowScanLineAgency mShowScanLineAgency;
    private ScanImageHelper mScanImageHelper;
    private CreateScanImageResHelper mCreateScanImageResHelper; 
    private boolean mIsOnce = false;
    /**
     * True only when the launching intent carries the ADD_CREATE_IMAGE action; it changes just the
     * exit dialog's text and button label.
     */
    private boolean mIsAddScan = false;
    
    private String mOwnerId;
    
    /**
     * Replaced by CameraInstance.getInstance in every onResume, and the singleton is destroyed in
     * onPause, so camera calls rely on the activity being resumed.
     */
    private CameraInstance mCameraInstance;
    private CameraSharedPreferences mCameraSharedPreferences;
    private CameraOrientationListener mCameraOrientationListener;
    
    /**
     * Returned to the camera through isRealTimeDetectEnabled; set false while a photo is saved,
     * scanned or turned into a resource, or while the exit dialog is up, and set true when each of
     * these ends.
     */
    private boolean mIsRealTimeDetectEnable = true;
    /**
     * True from onStartScan until onFinishSingleScan, so onResume can keep the scan image visible
     * if the screen was paused mid-scan.
     */
    private boolean mHasScaningImage = false;
    
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
                case MSG_TAKE_PHOTO_AUTOMATICALLY: {
                    // 513: 自动拍照模式
                    if(mCameraState.getTakePhotoMode() == CameraTakePhotoMode.TAKE_PHOTO_AUTOMATICALY) {
                        mTakePhotoView.setPressed(true);
                        mHandler.sendEmptyMessageDelayed(MSG_PHOTO_TAKEN_UNPRESSED,
                                PHOTO_TAKEN_PRESSED_DURATION);
                        mCameraInstance.takePicture();
                    }
                    
                    break;
                }
                
                case MSG_PHOTO_TAKEN_UNPRESSED: {
                    mTakePhotoView.setPressed(false);
                    
                    break;
                }
                
                case MSG_START_SCAN_IMAGE: {
                    // The payload is the path list that onActivityResult posts for PICKPHOTO.
                    List<String> paths = (List<String>) msg.obj;
                    startScanImages(paths);
                    
                    break;
                }
                
                case MSG_SET_FLASH_LAMP: {
                    setFlashlamp();
                    
                    break;
                }
                
                case MSG_RELOAD_IMAGE_DATA: {
                    Bundle bundle = msg.getData();
                    // The list edited in the preview activity replaces the strip; a non-empty list
                    // scrolls to its last item and hides the tip, while a null or empty list shows
                    // the tip again.
                    List<ScanImageResDataForDisplay> imageDatas = 
                            (List<ScanImageResDataForDisplay>) bundle.getSerializable(IMAGE_DATAS);
                    
                    mScanImageScrollView.reloadImageDatas(imageDatas);
                    if(imageDatas != null && imageDatas.size() > 0) {
                        hideScanTip();
                        // The scroll is posted as another message instead of called directly, so
                        // it runs after reloadImageDatas returns; with 3 items the target position
                        // is 2.
                        mHandler.sendMessage(mHandler.obtainMessage(
                                MSG_SET_IMAGE_SELECTION, mScanImageScrollView.getItemCount() - 1));
                    } else {
                        showScanTip();
                    }
                    
                    break;
                }
                
                case MSG_SET_IMAGE_SELECTION: {
                    // A message without an Integer payload is ignored.
                    if(msg.obj instanceof Integer) {
                        mScanImageScrollView.smoothScrollToPosition((Integer)msg.obj);
                    }
                    
                    break;
                }
                
                // Sent 500 ms after a successful automatic scan with the result as obj, or at once
                // with a null obj after a failure; either way the scan image is hidden and the
                // helper is told to continue, but only a result is added to the strip.
                case MSG_DISMISS_SCAN_IMAGE: {
                    mScanImageView.setVisibility(View.GONE);
                    
                    mScanImageHelper.tryToContinueScanImage();
                    if(msg.obj != null) {
                        addNewImage((ScanImageResDataForDisplay)msg.obj);
                    }
                    
                    break;
                }
                
                case MSG_CANCEL_AUTO_MODE_TIP: {
                    // Only hides the tip if it is still visible; a later switch removes this
                    // message and schedules a new one.
                    if(mAutoModeTip.getVisibility() == View.VISIBLE) {
                        mAutoModeTip.setVisibility(View.GONE);
                    }
                    
                    break;
                }
            }
        };
    };
    
    /**
     * Common failure path for automatic scanning; the dismiss message carries no obj, so nothing
     * is added to the strip but the helper is still asked to continue.
     */
    private void autoScanImageFailed() {
        UIUtilities.showToast(this, R.string.scan_text_failed);
        mShowScanLineAgency.stopAcanAnimation();
        mHandler.sendEmptyMessage(MSG_DISMISS_SCAN_IMAGE);
    }

    /**
     * Callbacks from ScanImageHelper: each image starts with onStartScan showing the shot under a
     * scan-line animation, onFinishSingleScan turns success into a resource, and onFinishAllScan
     * restores the camera controls.
     */
    private ScanImageHelper.ScanImageListener mScanImageListener = new ScanImageHelper.ScanImageListener(){

        @Override
        public void onStartScan(String oriImg) throws FileNotFoundException {
            // The done button is hidden while a scan runs and shown again in onFinishAllScan.
            hideScanDoneLayout();
            
            // 显示拍摄的图像，将原图像缩小显示，然后开始用动画显示
            Bitmap bitmap = ScanTextUtils.getBitmapFromPath(CameraActivity.this, oriImg, 1000, 1000);
            mScanImageView.setImageBitmap(bitmap);
            
            mScanImageView.setVisibility(View.VISIBLE);
            mShowScanLineAgency.startScanAnimation();
            mHasScaningImage = true;
        }
        
        @Override
        public void onFinishSingleScan(boolean isSuccess, ScanImageData imageData) {
            mHasScaningImage = false;
            if(isSuccess) {
                // Enhance type 0 and a null quad are passed because no editor ran; isAuto true
                // sends the result through the delayed dismiss path.
                generateScanImageRes(imageData, 0, null, true);
            } else {
                autoScanImageFailed();
            }
        }
        
        @Override
        public void onFinishAllScan() {
            // In once mode the shutter stays hidden and the preview is not restarted.
            if(!mIsOnce) {
                restartTakePhoto();
            } 
            
            mIsRealTimeDetectEnable = true;
            showScanDoneLayout();
        }

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Orientation is fixed without the sensor; device rotation is instead tracked by
        // CameraOrientationListener and applied to the EXIF tag in savePhoto.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        mCameraOrientationListener = new CameraOrientationListener(this);
        if(mCameraOrientationListener.canDetectOrientation()) {
            mCameraOrientationListener.enable();
        }
        
        mCameraState = CameraControlState.getInstance();
        
        // Both helpers are created once here and released in onDestroy.
        mScanImageHelper = new ScanImageHelper(this, mScanImageListener);
        mCreateScanImageResHelper = new CreateScanImageResHelper(this);
        
        Intent intent = getIntent();
        // mIsOnce must be read before initView, which passes it to the header to hide the album
        // icon.
        mIsOnce = intent.getBooleanExtra(IS_ONCE, false);
        mTempDir = intent.getStringExtra(TEMP_DIR); // 存储临时图像的地址
        mOwnerId = intent.getStringExtra("ownerId");
        mCameraSharedPreferences = CameraSharedPreferences.getInstance();
        mCameraSharedPreferences.setSharedPreferences(this);
        
        String action = intent.getAction();
        mIsAddScan  = "com.youdao.note.action.ADD_CREATE_IMAGE".equals(action);
        
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        L.d(this, "CameraActivity onResume");
        
        // onPause sets the surface INVISIBLE; it is made visible again here before the camera is
        // reopened.
        if(mCameraSurfaceView != null && View.INVISIBLE == mCameraSurfaceView.getVisibility()) {
            mCameraSurfaceView.setVisibility(View.VISIBLE);
        }
        
        mCameraInstance = CameraInstance.getInstance(this);
        // Three outcomes: a camera error shows a dialog whose dismissal exits, a tool error toasts
        // and exits without saving, and otherwise the listener is registered and the preview sized
        // and configured.
        if(mCameraInstance.getInitResult() == CameraInstance.InitResult.CAMERA_ERROR) {
            showCameraNotAvailableDialog();
        } else if(mCameraInstance.getInitResult() == CameraInstance.InitResult.TOOL_ERROR) {
            UIUtilities.showToast(this, R.string.scan_image_tools_init_failed);
            exitCamera(false);
        } else {
            mCameraInstance.addCameraListener(mCameraActionListener);
            
            // Each resume adds a layout listener that sizes the preview once and then removes
            // itself.
            initViewSize();
            
            setScanTextCamera();
            clearAutoDetectBorder();
            
            // setScanTextCamera hides the scan image, so its visibility is restored afterwards
            // from mHasScaningImage.
            mScanImageView.setVisibility(mHasScaningImage ? View.VISIBLE : View.GONE); // 恢复显示
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.take_photo_mode_layout: {
                switchTakePhotoMode();
                
                break;
            }
            
            case R.id.take_photo: {
                // A pending automatic shot is cancelled so the manual tap does not lead to a
                // second photo.
                mHandler.removeMessages(MSG_TAKE_PHOTO_AUTOMATICALLY);
                mCameraInstance.takePicture();
                
                break;
            }
            
            case R.id.scan_auto_done_layout: {
                // With an empty strip the done button discards instead of returning an empty
                // result.
                if(mScanImageScrollView.getItemCount() == 0) {
                    exitCamera(false);
                } else {
                    exitCamera(true);
                }
                
                break;
            }
        
            default: {
                break;
            }
        }
    }
    
    private void initView() {
        
        mCameraSurfaceView = (CameraSurfaceView) findViewById(R.id.camera_preview);
        // Tap coordinates are view pixels; calculateTapArea converts them into the camera's area
        // coordinates.
        mCameraSurfaceView.setListener(new CameraSurfaceView.GestureActionListener() {

            @Override
            public void onClickWithPosition(float x, float y) {
                setFocusByArea((int)x, (int)y);
            }
        });
        
        mCameraHeadLayout = (CameraHeadLayout) findViewById(R.id.camera_head_layout);
        mCameraHeadLayout.hideSelectScanTextImageIcon(mIsOnce);
        mCameraHeadLayout.registerCameraSettingListener(new CameraHeadLayout.CameraSettingListener(){

            @Override
            public void onFlashlampStateChanged() {
                setFlashlamp();
            }

            @Override
            public void onBackIconPressed() {
                tryToExitCamera();
            }

            @Override
            public void onSelectScanTextImage() {
                openAlbumList();
            }

            // This header callback does nothing; the mode is switched by the
            // take_photo_mode_layout click handled in onClick.
            @Override
            public void onSwitchTakePhotoMode() {
            }
            
        });
        
        mCameraPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview_container);
        
        mScanDoneLayout = (LinearLayout) findViewById(R.id.scan_auto_done_layout);
        mScanDoneLayout.setOnClickListener(this);
        
        // The focus indicator starts invisible and is positioned and shown by onFocusComplected.
        mCameraFocusRectView = new ImageView(this);
        mCameraFocusRectView.setImageDrawable(getResources().getDrawable(R.drawable.camera_focus_ing));
        mCameraFocusRectView.setVisibility(View.INVISIBLE);
        
        mRealTimeDetectedBorderView = new RealTimeDetectedBorderView(this);
        
        mAutoModeTip = (TextView) findViewById(R.id.take_photo_auto_mode_tip);
        
        mTakePhotoView = findViewById(R.id.take_photo);
        mTakePhotoView.setOnClickListener(this);
        
        mScanImageView = (ImageView) findViewById(R.id.scan_image);
        
        mShowScanLineAgency = new ShowScanLineAgency((ScanLineView)findViewById(R.id.scan_line));
        
        mCameraPreviewLayout.addView(mCameraFocusRectView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The border overlay is inserted at child index 1 of the preview container, which fixes
        // its drawing order among the container's children.
        mCameraPreviewLayout.addView(mRealTimeDetectedBorderView, 1, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        mScanImageScrollView = new ImageHorizontalScrollView(this);
        mScanImageScrollView.setActionListener(new ImageHorizontalScrollView.ImageScrollViewActionListener(){

            @Override
            public void onClick(ArrayList<ScanImageResDataForDisplay> imageDatas, int indexOf) {
                // Opens the preview at the tapped index with the full list and OCR disabled.
                Intent intent = new Intent(CameraActivity.this, ScanImageResPreviewAvtivity.class);
                intent.putExtra("image_res_data_list", imageDatas);
                intent.putExtra("image_current_index", indexOf);
                intent.putExtra("ocr_enable", false);
                // Request code SCAN_IMAGE_RES_PREVIEW; onActivityResult reloads the strip from the
                // returned list.
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SCAN_IMAGE_RES_PREVIEW);
            }
            
        });
        
        ViewGroup container = (ViewGroup) findViewById(R.id.camera_footer_container);
        // The thumbnail strip is inserted as the first child of the footer container and fills it.
        container.addView(mScanImageScrollView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        mTakePhotoModeSwith = (ImageView) findViewById(R.id.take_photo_mode_switch);
        
        LinearLayout takePhotoModeLayout = (LinearLayout) findViewById(R.id.take_photo_mode_layout);
        takePhotoModeLayout.setOnClickListener(this);
        
        mScanTipText = (TextView) findViewById(R.id.scan_tip_text);
    }
    
    /**
     * Toggles between manual and automatic modes, updating the icon, tip texts and shared state;
     * any pending tip-hide message is removed first so rapid toggles each get the full
     * AUTO_MODE_TIP_SHOWTIME.
     */
    private void switchTakePhotoMode() {
        // 513: 自动拍照模式，512: 手动拍照模式
        if(mCameraState.getTakePhotoMode() == CameraTakePhotoMode.TAKE_PHOTO_AUTOMATICALY) {
            mCameraState.setTakePhotoMode(CameraTakePhotoMode.TAKE_PHOTO_MANUALLY);
            mTakePhotoModeSwith.setImageResource(R.drawable.scan_mode_auto_off);
            mAutoModeTip.setText(R.string.cancel_take_photo_auto_mode);
            mScanTipText.setText(R.string.scan_manully_take_photo_tip);
        } else {
            mCameraState.setTakePhotoMode(CameraTakePhotoMode.TAKE_PHOTO_AUTOMATICALY);
            mTakePhotoModeSwith.setImageResource(R.drawable.scan_mode_auto_on);
            mAutoModeTip.setText(R.string.start_take_photo_auto_mode);
            mScanTipText.setText(R.string.scan_auto_take_photo_tip);
        }
        
        mAutoModeTip.setVisibility(View.VISIBLE);

        mHandler.removeMessages(MSG_CANCEL_AUTO_MODE_TIP);
        mHandler.sendEmptyMessageDelayed(MSG_CANCEL_AUTO_MODE_TIP, AUTO_MODE_TIP_SHOWTIME); 
    }
    
    /**
     * Only switches VISIBLE to GONE; an INVISIBLE tip is left as it is, and showScanTip likewise
     * only acts on GONE.
     */
    private void hideScanTip() {
        if(mScanTipText.getVisibility() == View.VISIBLE) {
            mScanTipText.setVisibility(View.GONE);
        }
    }
    
    private void showScanTip() {
        if(mScanTipText.getVisibility() == View.GONE) {
            mScanTipText.setVisibility(View.VISIBLE);
        }
    }
    
    private void showScanDoneLayout() {
        if(mScanDoneLayout.getVisibility() != View.VISIBLE) {
            mScanDoneLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideScanDoneLayout() {
        mScanDoneLayout.setVisibility(View.GONE);
    }
    
    /**
     * The picked paths come back in onActivityResult under PICKPHOTO with the ImageList key.
     */
    private void openAlbumList() {
        Intent intent = new Intent(CameraActivity.this,
                AlbumListActivity.class);
        intent.putExtra("extra_is_for_scan", true);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKPHOTO);
    }
    
    private void setScanTextCamera() {
        // Saved state is restored first so the view and flash steps read the persisted mode
        // values.
        mCameraState.restoreCameraState();
        
        setScanTextCameraView();
        setScanTextCameraParameter();
    }
    
    private void setScanTextCameraView() {
        mCameraHeadLayout.setHeadView();
        
        mScanImageView.setVisibility(View.GONE);
        
        // 512: 手动拍照模式
        if(mCameraState.getTakePhotoMode() == CameraTakePhotoMode.TAKE_PHOTO_MANUALLY) {
            mTakePhotoModeSwith.setImageResource(R.drawable.scan_mode_auto_off);
            mScanTipText.setText(R.string.scan_manully_take_photo_tip);
        } else {
            mTakePhotoModeSwith.setImageResource(R.drawable.scan_mode_auto_on);
            mScanTipText.setText(R.string.scan_auto_take_photo_tip);
        }
    }

    private void setScanTextCameraParameter() {
       // The flash mode is applied through the Handler after FLASH_INIT_DELAY instead of directly.
       mHandler.sendEmptyMessageDelayed(MSG_SET_FLASH_LAMP, FLASH_INIT_DELAY);
    }
    
    private void setFlashlamp() {
        // Maps the stored flash mode to one CameraInstance call; a value outside the four cases
        // changes nothing.
        switch(mCameraState.getFlashlampMode()) {
            case CameraFlashState.FlASH_LAMP_ON: { // 打开
                mCameraInstance.openFlashlamp();
                
                break;
            }

            case CameraFlashState.FLASH_LAMP_OFF: { // 关闭
                mCameraInstance.closeFlashlamp();
                
                break;
            }

            case CameraFlashState.FLASH_LAMP_AUTO: { // 自动
                mCameraInstance.setAutoFlashlamp();
                
                break;
            }
            
            case CameraFlashState.FLASH_LAMP_FILLLIGHT: { // 补光
                mCameraInstance.setFillLightFlashlamp();
                
                break;
            }
        }
    }
    
    /**
     * Shows a progress dialog on the main thread, writes the bytes and EXIF tag on a background
     * thread, then on the main thread routes the file by mode; a null result means the photo
     * failed.
     */
    private void savePhoto(byte[] imageBytes) {
        AsyncTask<byte[], Void, String> saveImageTask = new AsyncTask<byte[], Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                
                ScanTextUtils.showDialog(CameraActivity.this);
            }

            @Override
            protected String doInBackground(byte[] ...params) {
                // Each shot gets a new temporary path; any file already there is deleted before
                // writing.
                String path = ScanTextUtils.getTempImagePath(mTempDir);
                File file = new File(path);
                if(file.exists()) {
                    file.delete();
                }
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                    bufferedOutputStream.write(params[0]);

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    L.e(this, e.toString());
                    IOUtils.closeQuietly(bufferedOutputStream);
                    return null;
                }
                
                try {
                    ExifInterface exif = new ExifInterface(path);
                    String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    
                    // The new angle is image degree plus device degree minus the camera's picture
                    // rotation, plus 360, modulo 360; for example 90, 270 and 90 give (90 + 270 -
                    // 90 + 360) % 360 = 270, which is converted back to an EXIF orientation value.
                    if(exifOrientation != null) {
                        int mImageDegree = mCameraOrientationListener.getDegreeByOrientation(
                                Integer.parseInt(exifOrientation)); 
                        int deviceDegree = mCameraOrientationListener.getRotateOrientationDegree();
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(
                                mCameraOrientationListener.getOrientationByDegree(
                                        (mImageDegree + deviceDegree - mCameraInstance.getPictureRotate() + 360) % 360)));
                    } else {
                        // Without an orientation tag the listener's current orientation value is
                        // written as is.
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                String.valueOf(mCameraOrientationListener.getRotateOriention()));
                    }
                    
                    exif.saveAttributes();
                } catch (IOException e) {
                    L.e(this, e.toString());
                    // An EXIF failure discards the path even though the bytes were written, so the
                    // shot is treated as failed.
                    path = null;
                }
                
                return path;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                
                ScanTextUtils.dismissDialog(CameraActivity.this);
                // In automatic mode the preview finder restarts and the file is scanned, with
                // detection left off until onFinishAllScan; in manual mode detection is re-enabled
                // before the editor opens, and on failure it is re-enabled since onPhotoTaken
                // turned it off.
                if(result != null && FileUtils.exist(result)) {
                    if(mCameraState.getTakePhotoMode() == CameraTakePhotoMode.TAKE_PHOTO_AUTOMATICALY) {
                        mCameraInstance.startFindView();
                        
                        startScanImage(result);
                    } else {
                        mIsRealTimeDetectEnable = true;
                        
                        startEditScanImage(result);
                    }
                } else {
                    mIsRealTimeDetectEnable = true;
                    
                    UIUtilities.showToast(CameraActivity.this, R.string.take_photo_failed);
                }
            }
        };
        
        saveImageTask.execute(imageBytes);
    }
    
    protected void startEditScanImage(String path) {
        // The editor receives the original path and a fresh result path, and returns both with the
        // enhance type and quad under EDIT_SCAN_IMAGE.
        String resImg = ScanTextUtils.getTempImagePath(mTempDir);
        
        Intent intent = new Intent(this, ScanImgProcessActivity.class);
        intent.putExtra("com.youdao.note.image.IMAGE_PATH", path);
        intent.putExtra("com.youdao.note.image.RESULT_IMAGE_PATH", resImg);
        intent.putExtra("com.youdao.note.image.from_manully", true);
        
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_SCAN_IMAGE);
    }
    
    private void startScanImages(List<String> paths) {
        // A null or empty list does nothing; otherwise detection stops, the shutter is hidden, and
        // each path is given its own result file with its original kept on disk.
        if(paths != null && !paths.isEmpty()) {
            mIsRealTimeDetectEnable = false;
            clearAutoDetectBorder();

            mTakePhotoView.clearAnimation();
            mTakePhotoView.setVisibility(View.GONE);
            
            List<ScanImageData> imageDatas = new ArrayList<ScanImageData>();
            for(String path : paths) {
                String resImg = ScanTextUtils.getTempImagePath(mTempDir);
                ScanImageData imageData = new ScanImageData(path, resImg);
                imageData.setIsDeleteOriginImage(false);
                
                imageDatas.add(imageData);
            }
            
            mScanImageHelper.startScanImages(imageDatas);
        }
    }
    
    private void startScanImage(String oriImg) {
        mTakePhotoView.clearAnimation();
        mTakePhotoView.setVisibility(View.GONE);
        
        clearAutoDetectBorder();
        
        String resImg = ScanTextUtils.getTempImagePath(mTempDir);
        ScanImageData imageData = new ScanImageData(oriImg, resImg);
        // Unlike album images, the camera shot's temporary original is marked for deletion after
        // scanning.
        imageData.setIsDeleteOriginImage(true);
        mScanImageHelper.startScanImage(imageData);
    }
    
    private void restartTakePhoto() {
        // Shows the shutter, drops any pending automatic shot and restarts the preview finder
        // after all scans finish.
        mTakePhotoView.setVisibility(View.VISIBLE);
        
        mHandler.removeMessages(MSG_TAKE_PHOTO_AUTOMATICALLY);
        mCameraInstance.startFindView();
    }
    
    private void clearAutoDetectBorder() {
        // Hiding the border and removing the pending shot together keep a shot from firing for a
        // border no longer shown.
        mRealTimeDetectedBorderView.setVisibility(View.GONE);
        
        mHandler.removeMessages(MSG_TAKE_PHOTO_AUTOMATICALLY);
    }

    private void addNewImage(ScanImageResDataForDisplay imageData) {
        hideScanTip();
        
        mScanImageScrollView.addImage(imageData);
        // Scrolls to the new last item, index item count minus one, through the Handler.
        mHandler.sendMessage(mHandler.obtainMessage(
                MSG_SET_IMAGE_SELECTION, mScanImageScrollView.getItemCount() - 1));
    }
    
    /**
     * Returns a single item under IMAGE_DATAS with RESULT_OK and finishes; used only in once mode.
     */
    protected void backWithScanImageData(ScanImageResData imageData) {
        Intent intent = new Intent();
        intent.putExtra(IMAGE_DATAS, imageData);
         
        setResult(Activity.RESULT_OK, intent);
         
        finish();
    }
    
    /**
     * Builds a resource for an original/result pair. Automatic results show the cropped image and
     * then go through a delayed dismiss message. Manual results are added to the strip at once,
     * behind a progress dialog, with detection off until a callback runs.
     */
    private void generateScanImageRes(ScanImageData imageData, final int enhanceType, 
            final ScanQuad scanQuad, final boolean isAuto) {
        mCreateScanImageResHelper.createScanImageRes(imageData, mOwnerId,
                new CreateScanImageResHelper.CreateScanImageResListener() {

                    @Override
                    public void onSuccess(ScanImageResDataForDisplay imageData) {
                        // The editor's enhance type and quad are stored on the result; automatic
                        // scans pass 0 and null.
                        imageData.setEnhanceType(enhanceType);
                        imageData.setScanQuad(scanQuad);
                        
                        if(mIsOnce) {
                            backWithScanImageData(imageData);
                        } else {
                            if(isAuto) {
                                // A missing render file is only logged; the scan line still stops
                                // and the result is still added 500 ms later by
                                // MSG_DISMISS_SCAN_IMAGE.
                                try {
                                    // 得到裁切后的图像信息
                                    Bitmap bitmap = ScanTextUtils.getBitmapFromPath(CameraActivity.this,
                                            imageData.getRenderPath(), 1000, 1000);
                                    mScanImageView.setImageBitmap(bitmap);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                
                                mShowScanLineAgency.stopAcanAnimation();
                                
                                Message message = new Message();
                                message.what = MSG_DISMISS_SCAN_IMAGE;
                                message.obj = imageData;
                                mHandler.sendMessageDelayed(message, 500);
                            } else {
                                mIsRealTimeDetectEnable = true;
                                
                                ScanTextUtils.dismissDialog(CameraActivity.this);
                                addNewImage(imageData);
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        // Automatic failures go through autoScanImageFailed so the helper
                        // continues its queue; manual failures re-enable detection, close the
                        // dialog and toast.
                        if(isAuto) {
                            autoScanImageFailed();
                        } else {
                            mIsRealTimeDetectEnable = true;
                            
                            ScanTextUtils.dismissDialog(CameraActivity.this);
                            UIUtilities.showToast(CameraActivity.this, R.string.save_image_fail);
                        }
                    }
                }
        );
        
        if(!isAuto) {
            mIsRealTimeDetectEnable = false;
            
            ScanTextUtils.showDialog(CameraActivity.this);
        }
    }
    
    private void tryToExitCamera() {
        // Detection stops first; with images in the strip and not in once mode the confirm dialog
        // decides, and its onDismiss re-enables detection, otherwise the screen exits discarding.
        mIsRealTimeDetectEnable = false;
        
        clearAutoDetectBorder();
        
        List<ScanImageResDataForDisplay> mImageDatas = mScanImageScrollView.getImageDatas();
        if(mImageDatas != null && mImageDatas.size() > 0 && !mIsOnce) { // 有图像，确认弹窗
            ExitConfirmDialogFragment dialogFragment = new ExitConfirmDialogFragment();
            dialogFragment.show(getFragmentManager(), ExitConfirmDialogFragment.class.getSimpleName());
        } else {
            exitCamera(false);
        }
    }
    
    private void exitCamera(boolean isSave) {
        // Saving returns the whole strip list with RESULT_OK; discarding sets no result and asks
        // the helper to recycle the strip's images; the activity finishes in both cases.
        if(isSave) {
            Intent intent = new Intent();
            intent.putExtra(IMAGE_DATAS, mScanImageScrollView.getImageDatas());
            setResult(Activity.RESULT_OK, intent);
        } else {
            mCreateScanImageResHelper.recycleResources(mScanImageScrollView.getImageDatas());
        }
        
        finish();
    }
    
    private void setFocusByArea(int x, int y) {
        // The focus area is 300 units wide and the metering area 1.5 times that, 450 units, both
        // centred on the tap.
        Rect focusRect = calculateTapArea(x, y, 1f);  
        Rect meteringRect = calculateTapArea(x, y, 1.5f);  
        
        mCameraInstance.setFocus(focusRect, meteringRect);
    }  
    
    /**
     * Converts a view pixel to the camera's -1000..1000 area space, then swaps axes so (cx, cy)
     * becomes (cy, -cx). For a 1000x2000 view, tap (750, 500) gives (500, 0), swapped to (0,
     * -500), so coefficient 1 yields left -150, right 150, top -650, bottom -350.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {  
        float focusAreaSize = 300;  
        
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();  
        
        int centerX = (int) (x / mCameraSurfaceView.getWidth() * 2000 - 1000);  
        int centerY = (int) (y / mCameraSurfaceView.getHeight() * 2000 - 1000);  
        int swapPoint = centerX;
        centerX = centerY;
        centerY = -swapPoint;
        
        // The far edge is clamped again, so near the border the rectangle shrinks: centre 950
        // gives left 800 and right 1000, only 200 wide.
        int left = clamp(centerX - areaSize / 2, -1000, 1000);  
        int right = clamp(left + areaSize, -1000, 1000);  
        int top = clamp(centerY - areaSize / 2, -1000, 1000);  
        int bottom = clamp(top + areaSize, -1000, 1000);
        
        return new Rect(left, top, right, bottom);  
    }  
      
    /**
     * Bounds are inclusive; values already within them pass unchanged.
     */
    private int clamp(int x, int min, int max) {  
        if (x > max) {  
            return max;  
        }  
        if (x < min) {  
            return min;  
        }  
        return x;  
    }  
    
    private void initViewSize() {
        // Fits the preview container and surface to the preview aspect ratio across the screen
        // width, treating the preview size as landscape. Preview 1280x720 on a 1080x1920 screen
        // gives height 1280 * 1080 / 720 = 1920, which reaches the screen height. So the area
        // shrinks to 85%: width 1080 * 1920 * 0.85 / 1920 = 918, height 1632.
        mCameraPreviewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onGlobalLayout() {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;
                // Nothing happens until the screen width is positive; a null preview size leaves
                // the layout untouched but still removes the listener.
                if(screenWidth > 0) {
                    int newAreaHeight = 0;
                    int newAreaWidth = 0;
                    
                    Camera.Size imageSize = mCameraInstance.getPreviewSize();
                    if (imageSize != null) {
                        newAreaHeight = imageSize.width * screenWidth / imageSize.height;
                        newAreaWidth = screenWidth;
                        
                        if(newAreaHeight >= size.y) {
                            newAreaWidth = (int) (newAreaWidth * screenHeight * 0.85 / newAreaHeight);
                            newAreaHeight = (int) (screenHeight * 0.85);
                        }
                        
                        if(mCameraPreviewLayout != null) {
                            ViewGroup.LayoutParams params = mCameraPreviewLayout.getLayoutParams();
                            params.height = newAreaHeight;
                            params.width = newAreaWidth;
                            mCameraPreviewLayout.setLayoutParams(params);
                            
                            params = mCameraSurfaceView.getLayoutParams();
                            params.height = newAreaHeight;
                            params.width = newAreaWidth;
                            mCameraSurfaceView.setLayoutParams(params);
                            
                            // The scan-line animation is told the new preview height.
                            mShowScanLineAgency.setHeight(newAreaHeight);
                        }
                    }

                    // On Jelly Bean and later the listener is removed from the same observer it
                    // was added to, so it runs only once per resume.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mCameraPreviewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else{
                        mCameraHeadLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // A null intent, missing list or empty list only toasts; otherwise the scan starts 200
            // ms later through MSG_START_SCAN_IMAGE.
            case ActivityConsts.REQUEST_CODE.PICKPHOTO: { // 从相册选择图像
                if(data == null || data.getSerializableExtra("com.youdao.note.key.ImageList") == null) {
                    UIUtilities.showToast(CameraActivity.this, R.string.no_image_selected);
                } else {
                    List<String> paths = (List<String>) data.getSerializableExtra("com.youdao.note.key.ImageList");
                    if(paths.isEmpty()) {
                        UIUtilities.showToast(CameraActivity.this, R.string.no_image_selected);
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_START_SCAN_IMAGE;
                        msg.obj = paths;
                        mHandler.sendMessageDelayed(msg, 200);
                    }
                }

                break;
            }
            
            // default sits between the cases but runs only for unmatched codes; EDIT_SCAN_IMAGE and
            // SCAN_IMAGE_RES_PREVIEW below still match.
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            
            case ActivityConsts.REQUEST_CODE.EDIT_SCAN_IMAGE: { // 编辑拍摄的图像
                if(Activity.RESULT_OK == resultCode && data != null) {
                    String oriImg = data.getStringExtra("com.youdao.note.image.IMAGE_PATH");
                    String resImg = data.getStringExtra("com.youdao.note.image.RESULT_IMAGE_PATH");
                    // The enhance type defaults to 0 when the editor sends none.
                    int enhanceType = data.getIntExtra("com.youdao.note.image.enhance_type", 0);
                    ScanQuad scanQuad = (ScanQuad)data.getSerializableExtra("com.youdao.note.image.scan_quad");
                    
                    // A resource is built only if both files exist; otherwise the edit result is
                    // dropped without a message.
                    if(oriImg != null && FileUtils.exist(oriImg) && resImg != null && FileUtils.exist(resImg)) {
                        generateScanImageRes(new ScanImageData(oriImg, resImg), enhanceType, scanQuad, false);
                    }
                }
                
                break;
            }
            
            // only work for view big img
            case ActivityConsts.REQUEST_CODE.SCAN_IMAGE_RES_PREVIEW: {
                // On RESULT_OK the list returned from the preview replaces the strip through
                // MSG_RELOAD_IMAGE_DATA; a cancelled preview leaves the strip as it was.
                if(Activity.RESULT_OK == resultCode && data != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(IMAGE_DATAS, data.getSerializableExtra("image_res_data_list"));
                 
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_RELOAD_IMAGE_DATA;
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
                
                break;
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        L.d(this, "onBackPressed");
        
        // Back goes through the same confirmation as the header's back icon.
        tryToExitCamera();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The pending automatic shot is cancelled and state saved before the flash is closed and
        // the camera singleton destroyed; onResume acquires a new instance.
        mHandler.removeMessages(MSG_TAKE_PHOTO_AUTOMATICALLY);
        
        mCameraState.storeCameraState();
        mCameraInstance.closeFlashlamp();
        
        mCameraInstance.removeCameraListener(mCameraActionListener);
        CameraInstance.destroyInstance();
        
        if(mCameraSurfaceView != null) {
            mCameraSurfaceView.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void onDestroy() {
        // Stops orientation tracking, unbinds the scanning service and releases the resource
        // helper, all created in onCreate.
        mCameraOrientationListener.disable();
        mScanImageHelper.unBindService();
        
        if(mCreateScanImageResHelper != null) {
            mCreateScanImageResHelper.onDestroy();
        }
        
        super.onDestroy();
        
        System.gc();
    }
    
    /**
     * Receives focus, photo, flash and border callbacks from CameraInstance; registered in
     * onResume and removed in onPause.
     */
    private CameraInstance.CameraActionListener mCameraActionListener = new CameraInstance.CameraActionListener() {

        @Override
        public void onFocusComplected(int x, int y, boolean isFinished, boolean isSucceed) {
            int width = mCameraSurfaceView.getWidth();
            int height = mCameraSurfaceView.getHeight();
            
            // Maps camera area coordinates back to view pixels, e.g. x = 0 on a 918-pixel-wide
            // view gives (0 + 1000) * 918 / 2000 = 459, and the margins centre the indicator on
            // that point.
            int focusX = (x + 1000) * width / 2000;
            int focusY = (y + 1000) * height / 2000;
            
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) mCameraFocusRectView.getLayoutParams();
            fp.gravity = Gravity.TOP | Gravity.LEFT;
            fp.leftMargin = focusX - mCameraFocusRectView.getWidth() / 2;
            fp.topMargin = focusY - mCameraFocusRectView.getHeight() / 2;
            mCameraFocusRectView.setLayoutParams(fp);

            // While focusing the indicator shows the focusing drawable, scaling from 3x to 1x;
            // when finished it swaps to the success drawable only if it succeeded and was visible,
            // then hides after 300 ms either way.
            if (!isFinished) {
                mCameraFocusRectView.setVisibility(View.VISIBLE);
                mCameraFocusRectView.setImageDrawable(getResources().getDrawable(R.drawable.camera_focus_ing));
                
                Animation animation = new ScaleAnimation(3, 1, 3, 1);
                animation.setDuration(PHOTO_TAKEN_PRESSED_DURATION);
                
                mCameraFocusRectView.startAnimation(animation);
            } else {
                if(mCameraFocusRectView.getVisibility() == View.VISIBLE) {
                    mCameraFocusRectView.clearAnimation();
                    
                    if(isSucceed) {
                        mCameraFocusRectView.setImageDrawable(getResources().getDrawable(R.drawable.camera_focus_success));
                    }
                }
                
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        mCameraFocusRectView.setVisibility(View.GONE);
                    }
                }, 300);
                
                // 259: 补光模式
                if(mCameraState.getFlashlampMode() != CameraFlashState.FLASH_LAMP_FILLLIGHT) {
                    mCameraInstance.closeFlashlamp();
                }
                
                setFlashlamp();
            }
        }

        @Override
        public void onPhotoTaken(byte[] imageBytes) {
            // The border is hidden and detection turned off before saving, so no border or
            // automatic shot appears while the file is written; savePhoto re-enables detection
            // when done.
            mRealTimeDetectedBorderView.setVisibility(View.GONE);
            mIsRealTimeDetectEnable = false;
            
            savePhoto(imageBytes);
        }

        @Override
        public void onTakePhotoFailed() {
            UIUtilities.showToast(CameraActivity.this, R.string.take_photo_failed);
        }

        @Override
        public void onSetFlashlampFailed() {
            // A flash failure marks the flash as unsupported in shared state and hides its
            // controls.
            mCameraState.setIsSupportFlashlamp(false);
            mCameraHeadLayout.hideFlashlampLayout();
        }

        @Override
        public void onGetRealTimeDetectedBorder(List<Point> points) {
            // Points arrive in preview-image pixels and are divided in place by the ratio of the
            // longer preview side to the longer view side. With preview 1280x720 and view
            // 918x1632, scale is 1280 / 1632, about 0.784, so x = 640 becomes about 816. Any list
            // without exactly four points, or a null preview size, hides the border and cancels
            // the shot.
            Camera.Size imageSize = mCameraInstance.getPreviewSize();
            if(points != null && points.size() == sQuadPointNum && imageSize != null) {
                int width = mCameraSurfaceView.getWidth();
                int height = mCameraSurfaceView.getHeight();
                
                float scale = 1f * Math.max(imageSize.width, imageSize.height) / Math.max(width, height);
                for(int i = 0; i < points.size(); i++) {
                    points.get(i).x = (int) (points.get(i).x / scale);
                    points.get(i).y = (int) (points.get(i).y / scale);
                }
                
                mRealTimeDetectedBorderView.setVisibility(View.VISIBLE);
                mRealTimeDetectedBorderView.setPoints(points);
                mRealTimeDetectedBorderView.invalidate();
                
                // An already pending shot is not rescheduled, so continuous detection fires after
                // TAKE_PHOTO_DELAY from the first frame instead of postponing it.
                if(!mHandler.hasMessages(MSG_TAKE_PHOTO_AUTOMATICALLY)) {
                    mHandler.sendEmptyMessageDelayed(MSG_TAKE_PHOTO_AUTOMATICALLY, TAKE_PHOTO_DELAY);
                }
            } else {
                mRealTimeDetectedBorderView.setVisibility(View.GONE);
                mHandler.removeMessages(MSG_TAKE_PHOTO_AUTOMATICALLY);
            }
        }

        @Override
        public boolean isRealTimeDetectEnabled() {
            return mIsRealTimeDetectEnable;
        }
    };
    
    /**
     * Asks whether to keep the strip's images: the OK button exits saving, the cancel button exits
     * discarding, and every dismissal re-enables detection.
     */
    private class ExitConfirmDialogFragment extends DialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            YNoteDialog dialog = new YNoteDialog(getActivity(), R.style.custom_dialog);
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.exit_camera_confirm_alert_dialog, null);
            TextView msg = (TextView) contentView.findViewById(R.id.text_message);
            // The message and OK label depend on whether the screen was opened to add to an
            // existing scan.
            msg.setText(mIsAddScan ? R.string.is_add_to_scan_file : R.string.is_save_to_scan_file);
            
            Button button = (Button) contentView.findViewById(R.id.btn_ok);
            button.setText(mIsAddScan ? R.string.add : R.string.scan_file_create);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    exitCamera(true);
                    
                    ExitConfirmDialogFragment.this.dismiss();
                }
            });
            
            button = (Button) contentView.findViewById(R.id.btn_cancel);
            button.setText(R.string.scan_file_trash);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    exitCamera(false);
                    
                    ExitConfirmDialogFragment.this.dismiss();
                }
            });
            
            dialog.setContentView(contentView, new ViewGroup.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            return dialog;
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            
            mIsRealTimeDetectEnable = true;
        }
    }
    
    /**
     * Single-button notice shown when the camera cannot be opened; outside touches do not close
     * it, and dismissing it exits without saving and then calls System.exit(0).
     */
    private class CameraNotAvailableFragment extends DialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            YNoteDialog dialog = new YNoteDialog(getActivity(), R.style.custom_dialog);
            dialog.setCanceledOnTouchOutside(false);
            
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.exit_camera_confirm_alert_dialog, null);
            TextView msg = (TextView) contentView.findViewById(R.id.text_message);
            msg.setText(R.string.camera_not_available);
            
            Button button = (Button) contentView.findViewById(R.id.btn_ok);
            button.setText(R.string.i_know);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CameraNotAvailableFragment.this.dismiss();
                }
            });
            
            // The layout is shared with the exit dialog, so the cancel button and its divider are
            // hidden here.
            contentView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_divider_v).setVisibility(View.GONE);
            
            dialog.setContentView(contentView, new ViewGroup.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            return dialog;
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            
            exitCamera(false);
            
            System.exit(0);
        }
    }
    
    /**
     * Called from onResume when camera initialisation reports CAMERA_ERROR.
     */
    private void showCameraNotAvailableDialog() {
        CameraNotAvailableFragment dialogFragment = new CameraNotAvailableFragment();
        dialogFragment.show(getFragmentManager(), CameraNotAvailableFragment.class.getSimpleName());
    }
}
