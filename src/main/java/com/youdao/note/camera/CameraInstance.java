/*
 * Wraps one Android Camera as a process-wide singleton. It opens the back camera, picks 4:3
 * preview and picture sizes, sets focus, flash and display rotation, runs the preview, and hands
 * photos, focus results and detected border points to registered listeners. A single state field
 * gates the operations: flash changes are accepted only in FREE or NOT_PREVIEW, photo requests are
 * ignored while already focusing for a photo or shooting, and real-time detection runs only in
 * FREE. On the back camera, takePicture autofocuses first and shoots from the focus callback.
 * Preview frames feed a background task that calls ImageProcess.detectYUV and maps its eight
 * coordinates into the rotated preview space before listeners receive them on the main thread.
 */
package com.youdao.note.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.List;

public class CameraInstance {

    /**
     * FOCUSING is entered by tap-to-focus and FOCUSING_FOR_TAKING_PHOTO by takePicture on the back
     * camera. NOT_PREVIEW means the camera is set up but the preview is not yet running, and
     * DESTROY is the state before setup and while switching lenses.
     */
    private enum CameraState {
        FREE, FOCUSING, FOCUSING_FOR_TAKING_PHOTO,
        TAKING_PHOTO, SETTING_FLASH_LIGHT, DESTROY, NOT_PREVIEW
    };

    /**
     * onPhotoTaken receives the JPEG bytes. onFocusComplected is called once when a tap focus
     * starts, with bSuccess false, and once when it ends, with bSuccess true and bFocus holding
     * the result. isRealTimeDetectEnabled is polled on every preview frame.
     */
    public static interface CameraActionListener {
        public void onPhotoTaken(byte[] data);
        public void onTakePhotoFailed();
        public void onSetFlashlampFailed();
        public void onFocusComplected(int x, int y, boolean bSuccess, boolean bFocus);
        public void onGetRealTimeDetectedBorder(List<Point> points);
        public boolean isRealTimeDetectEnabled();
    }

    public enum InitResult {
        SUCCESS, CAMERA_ERROR, TOOL_ERROR
    }

    /**
     * switchPosition changes this value. Only the back lens gets continuous focus and auto flash
     * at setup; on the front lens, takePicture skips autofocus and setFocus does nothing.
     */
    private int mCameraFacing = CameraInfo.CAMERA_FACING_BACK;
    private Camera mCamera;
    private List<CameraActionListener> mCameraListeners;
    private CameraState mCameraState = CameraState.DESTROY;

    /**
     * 图像旋转的角度
     */
    private int mPictureRotate;

    /**
     * Stays SUCCESS unless opening or setting up the camera throws (CAMERA_ERROR) or the classifier fails to
     * load (TOOL_ERROR). When both happen, TOOL_ERROR wins because it is set last.
     */
    private InitResult mInitResult = InitResult.SUCCESS;

    public InitResult getInitResult() {
        return mInitResult;
    }

    /**
     * 相机预览旋转角度
     */
    private int mPreviewRotate;

    /**
     * At most one detection task runs at a time, and preview frames that arrive while it is
     * RUNNING are dropped.
     */
    private RealTimeDetectTask mRealTimeDetectTask;

    /**
     * Written by setSurfaceHolder and read on the preview task's background thread in
     * startPreview.
     */
    public SurfaceHolder mSurfaceHolder;

    /**
     * Picture widths must be strictly below this, so a 4000x3000 size is rejected.
     */
    private static final int MAX_SIZE = 4000;
    private static CameraInstance mInstance;
    /**
     * The first Context passed in is the one used to load the classifier assets; contexts passed
     * on later calls are ignored while the instance exists.
     */
    public static CameraInstance getInstance(Context context) {
        if(mInstance == null) {
            synchronized (CameraInstance.class) {
                if(mInstance == null) {
                    mInstance = new CameraInstance(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Called from surfaceDestroyed. Clearing the field makes the next getInstance reopen the
     * camera and load the classifier again.
     */
    public static void destroyInstance() {
        if(mInstance != null) {
            mInstance.destroyCamera();
            mInstance.cancelRealTimeDetectTask();
            mInstance = null;
        }
    }

    private void destroyCamera() {
        if (mCamera != null) {
            // Detaching the preview callback before release stops further frames from reaching the
            // detection code for a camera that is going away.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Camera.open() without an id opens the first back-facing camera. initCamera still runs after
     * a failed open; any exception inside it is recorded there as CAMERA_ERROR.
     */
    private CameraInstance(Context context) {
        // mCamera is null in every fresh object, so this block always runs.
        if(mCamera == null ) {
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                mInitResult = InitResult.CAMERA_ERROR;
            }
            initCamera();
            // The classifier is loaded whether or not the camera opened.
            boolean success = ImageProcess.confirmClassifier(context.getApplicationContext().
                    getAssets());
            if(!success) {
                mInitResult = InitResult.TOOL_ERROR;
            }
        }
    }

    /**
     * The list is created on first use. Duplicates are allowed, so a listener added twice receives
     * each callback twice.
     */
    public void addCameraListener(CameraActionListener listener) {
        if (mCameraListeners == null) {
            mCameraListeners = new ArrayList<CameraActionListener>();
        }
        mCameraListeners.add(listener);
    }

    /**
     * ArrayList.remove removes only the first matching entry.
     */
    public void removeCameraListener(CameraActionListener listener) {
        if (mCameraListeners != null) {
            mCameraListeners.remove(listener);
        }
    }

    /**
     * State becomes NOT_PREVIEW first so flash changes are accepted before the preview starts. If
     * nothing qualifies, the camera keeps its own size.
     */
    private void initCamera() {
        try{
            mCameraState = CameraState.NOT_PREVIEW;
            Camera.Parameters parameters = mCamera.getParameters();

            // pick the largest 4:3 preview size
            List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
            int desPreviewWidth = 0, desPreviewHeight = 0;
            for(int i = 0; i < previewSizeList.size(); i++) {
                // The 4:3 test uses cross-multiplication: 1280x960 gives 3840 == 3840 and is kept,
                // while 1920x1080 gives 5760 vs 4320 and is skipped. The widest match wins, and on
                // equal widths the first one listed is kept.
                if(previewSizeList.get(i).width * 3 == previewSizeList.get(i).height * 4) {
                    if(previewSizeList.get(i).width > desPreviewWidth) {
                        desPreviewHeight = previewSizeList.get(i).height;
                        desPreviewWidth  = previewSizeList.get(i).width;
                    }
                }
            }
            if (desPreviewWidth > 0) {
                parameters.setPreviewSize(desPreviewWidth, desPreviewHeight);
            }
            // Uses the same widest-4:3 rule plus the width limit: for example 3264x2448 is
            // accepted and 4000x3000 is not.
            List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
            int desWidth = 0, desHeight = 0;
            for(int i = 0; i < sizeList.size(); i++) {
                if(sizeList.get(i).width < MAX_SIZE &&
                        sizeList.get(i).width * 3 == sizeList.get(i).height * 4) {
                    if(sizeList.get(i).width > desWidth) {
                        desHeight = sizeList.get(i).height;
                        desWidth  = sizeList.get(i).width;
                    }
                }
            }
            if (desWidth > 0) {
                parameters.setPictureSize(desWidth, desHeight);
            }
            // Logs 0 , 0 when no picture size qualified.
            L.d(this, "Image size after taking photo: " + desWidth + " , " + desHeight);
            // The sizes are applied before focus and flash because those helpers read fresh
            // parameters from the camera, and sizes held only in this local object would not be
            // included in them.
            mCamera.setParameters(parameters);
            if (mCameraFacing == CameraInfo.CAMERA_FACING_BACK) {
                setCameraFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                setAutoFlashlamp();
            }
            setCameraDisplayOrientation();
        } catch(Exception e) {
            L.d(this, "init camera failed: " + e);
            mInitResult = InitResult.CAMERA_ERROR;
        }
    }

    /**
     * Only a RUNNING task is cancelled and cleared; a pending or finished task is left as it is. A
     * cancelled AsyncTask does not run onPostExecute, so listeners get no border from it.
     */
    private void cancelRealTimeDetectTask() {
        if(mRealTimeDetectTask != null &&
                mRealTimeDetectTask.getStatus() == AsyncTask.Status.RUNNING) {
            mRealTimeDetectTask.cancel(true);
            mRealTimeDetectTask = null;
        }
    }

    /**
     * degrees is fixed at 0, so the screen rotation is not taken into account and only the lens's
     * mounting orientation counts. Front, orientation 270: picture 270, preview (360 - 270) % 360
     * = 90. Back, orientation 90: picture and preview are both 90.
     */
    private void setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraFacing, info);
        int degrees = 0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mPictureRotate = (info.orientation + degrees) % 360;
            mPreviewRotate = (360 - mPictureRotate) % 360;
        } else { // back-facing
            mPictureRotate = (info.orientation - degrees + 360) % 360;
            mPreviewRotate = mPictureRotate;
        }
        mCamera.setDisplayOrientation(mPreviewRotate);

        Camera.Parameters parameters = mCamera.getParameters();
        mCamera.setParameters(parameters);
    }

    /**
     * When no camera is open, the call is ignored and the previous holder stays.
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        if(mCamera != null) {
            mSurfaceHolder = surfaceHolder;
        }
    }

    /**
     * Preview setup runs off the main thread. State becomes FREE in onPostExecute only when setup
     * succeeded; otherwise it becomes NOT_PREVIEW, and no listener is told.
     */
    public void startPreview() {
        AsyncTask<Void, Void, Boolean> startPreviewTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    mCamera.setPreviewDisplay(mSurfaceHolder);
                    // The preview callback is installed on every start, so each new preview feeds
                    // real-time detection again.
                    mCamera.setPreviewCallback(preview);
                    mCamera.startPreview();
                } catch (Exception exception) {
                    L.d(this, "start preview failed: " + exception);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread after the background setup finishes.
                mCameraState = result ? CameraState.FREE : CameraState.NOT_PREVIEW;
            }
        };
        startPreviewTask.execute();
    }

    /**
     * Restores continuous focus, which takePicture and setFocus replace with FOCUS_MODE_AUTO,
     * before restarting the preview.
     */
    public void startFindView() {
        setCameraFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        startPreview();
    }

    public void openFlashlamp() {
        setFlashlampMode(Camera.Parameters.FLASH_MODE_ON);
    }

    public void setAutoFlashlamp() {
        setFlashlampMode(Camera.Parameters.FLASH_MODE_AUTO);
    }

    public void setFillLightFlashlamp() {
        setFlashlampMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlamp() {
        setFlashlampMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Calls are ignored while focusing, shooting or with no camera open. Any exception is reported
     * to every listener through onSetFlashlampFailed.
     */
    private void setFlashlampMode(String mode) {
        if (mCamera == null ||
                !(mCameraState == CameraState.FREE || mCameraState == CameraState.NOT_PREVIEW)) {
            return;
        }
        try{
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getFlashMode() != mode) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        } catch (Exception exception) {
            if (mCameraListeners != null) {
                for (int i = 0; i < mCameraListeners.size(); i++) {
                    mCameraListeners.get(i).onSetFlashlampFailed();
                }
            }
        }
    }

    /**
     * Any autofocus in progress is cancelled before the mode changes. Failures are only printed
     * and are not reported to listeners.
     */
    public void setCameraFocusMode(String mode) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.cancelAutoFocus();
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(mode);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the first camera whose facing differs from the current one; with a single camera,
     * nothing happens. The old camera is released, the new one is opened and set up again (state
     * NOT_PREVIEW), and the preview restarts on the same surface holder.
     */
    public void switchPosition() {
        if (mCamera != null) {
            int cameraCount = Camera.getNumberOfCameras();
            CameraInfo cameraInfo = new CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (mCameraFacing != cameraInfo.facing) {
                    mCamera.release();
                    mCamera = null;
                    mCameraState = CameraState.DESTROY;
                    mCameraFacing = cameraInfo.facing;
                    mCamera = Camera.open(i);
                    initCamera();
                    startPreview();
                    break;
                }
            }
        }
    }

    /**
     * The front lens shoots at once. On the back lens, repeated taps during a focus or a shot are
     * ignored; the camera switches to AUTO focus and tryToTakePicture runs from
     * takePhotoAfterFocusCallback.
     */
    public void takePicture() {
        if (mCameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
            tryToTakePicture();
        } else {
            if (mCameraState.equals(CameraState.FOCUSING_FOR_TAKING_PHOTO) ||
                    mCameraState.equals(CameraState.TAKING_PHOTO)) {
                return;
            }
            // If autoFocus throws, the saved state is put back so later requests are not blocked
            // by FOCUSING_FOR_TAKING_PHOTO.
            CameraState lastState = mCameraState;
            mCameraState = CameraState.FOCUSING_FOR_TAKING_PHOTO;
            try {
                setCameraFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.autoFocus(takePhotoAfterFocusCallback);
            } catch (Exception exception) {
                mCameraState = lastState;
                if (mCameraListeners != null) {
                    for (int i = 0; i < mCameraListeners.size(); i++) {
                        mCameraListeners.get(i).onTakePhotoFailed();
                    }
                }
            }
        }
    }

    private void tryToTakePicture() {
        try{
            mCameraState = CameraState.TAKING_PHOTO;
            // No shutter or raw callbacks are given, so only the JPEG data is delivered.
            mCamera.takePicture(null, null, jpeg);
        } catch(Exception exception) {
            if (mCameraListeners != null) {
                for (int i = 0; i < mCameraListeners.size(); i++) {
                    mCameraListeners.get(i).onTakePhotoFailed();
                }
            }
        }
    }

    /**
     * Passes the same JPEG array to each listener in the order they were added. The state is not
     * changed here.
     */
    private PictureCallback jpeg = new PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            L.d(this, "take photo success");
            if (mCameraListeners != null) {
                for (int i = 0; i < mCameraListeners.size(); i++) {
                    mCameraListeners.get(i).onPhotoTaken(data);
                }
            }
        }
    };

    /**
     * Shoots whether or not focus succeeded. The TAKING_PHOTO check stops a second callback from
     * starting another shot.
     */
    private Camera.AutoFocusCallback takePhotoAfterFocusCallback = new Camera.AutoFocusCallback() {
        @SuppressLint("NewApi")
				@Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (mCameraState == CameraState.TAKING_PHOTO) {
                return;
            }
            L.d(this, "begin to take photo");

            tryToTakePicture();
        }
    };

    /**
     * Returns null when no camera is open or reading the parameters throws.
     */
    public Camera.Size getPreviewSize() {
        Camera.Size size = null;
        if (mCamera != null) {
            try {
                size = mCamera.getParameters().getPreviewSize();
            } catch (Exception e) {
            }
        }
        return size;
    }

    /**
     * Returns null when no camera is open or reading the parameters throws.
     */
    public Camera.Size getPictureSize() {
        Camera.Size size = null;
        if (mCamera != null) {
            try {
            size = mCamera.getParameters().getPictureSize();
            } catch (Exception e) {
            }
        }
        return size;
    }

    public int getPictureRotate() {
        return this.mPictureRotate;
    }

    /**
     * The rects use Camera.Area coordinates, and 1000 is the largest allowed area weight.
     * Listeners are told right away with bSuccess and bFocus false and the centre swapped to
     * (-centerY, centerX): for example, a centre at (100, -200) is reported as x 200, y 100. Any
     * exception is swallowed, so no listener call happens.
     */
    public void setFocus(Rect focusRect, final Rect meteringRect) {
        if (mCameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
            return;
        }
        try{
            Camera.Parameters parameters = mCamera.getParameters();
            // Focus and metering areas are set only when the API level and the device support
            // them; otherwise only the autofocus runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusRect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(meteringRect, 1000));
                parameters.setMeteringAreas(meteringAreas);
            }
            mCamera.setParameters(parameters);
            setCameraFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.autoFocus(mAutoFocusCallback);
            mCameraState = CameraState.FOCUSING;

            if (mCameraListeners != null) {
                for (int i = 0; i < mCameraListeners.size(); i++) {
                    mCameraListeners.get(i).onFocusComplected(
                            -focusRect.centerY(), focusRect.centerX(), false, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends a tap focus: the state returns to FREE, continuous focus is restored, and the first
     * focus area's centre is reported with the same axis swap as setFocus. With no readable area,
     * 0, 0 is reported.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @SuppressLint("NewApi")
				@Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Log.d("focus", "success!");
            } else {
                Log.d("focus", "fail!");
            }
            mCameraState = CameraState.FREE;
            setCameraFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Area> focusAreas = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    focusAreas = parameters.getFocusAreas();
                } catch (Exception e) {
                    Log.d("camera", "无法获取焦点信息");
                }
            }
            int x = 0;
            int y = 0;
            if (focusAreas != null && !focusAreas.isEmpty()) {
                Camera.Area area = focusAreas.get(0);
                x = -area.rect.centerY();
                y = area.rect.centerX();
            }
            if (mCameraListeners != null) {
                for (int i = 0; i < mCameraListeners.size(); i++) {
                    mCameraListeners.get(i).onFocusComplected(x, y, true, success);
                }
            }
        }
    };

    /**
     * The result is built only when detectYUV returns exactly eight values (four points). The
     * matrix moves the frame centre to the origin, rotates by the preview angle and moves it back
     * into the rotated frame. With 1280x960 at 90 degrees, (0,0) becomes (-640,-480), then
     * (480,-640), then (960,0).
     */
    private class RealTimeDetectTask extends AsyncTask<byte[], Void, List<Point>> {

        @Override
        protected List<Point> doInBackground(byte[]... params) {
            List<Point> points = null;
            // getPreviewSize reads the camera parameters from this background thread.
            Camera.Size size = getPreviewSize();
            if(size != null) {
                int[] pnts = ImageProcess.detectYUV(params[0], size.width, size.height);
                if (pnts != null && mCameraListeners != null) {
                    if (pnts != null && pnts.length == 8) {
                        float[] pointTmp = new float[pnts.length];
                        for (int i = 0; i < pnts.length; i++) {
                            pointTmp[i] = pnts[i];
                        }
                        Matrix matrix = new Matrix();
                        matrix.setTranslate(-size.width / 2, -size.height / 2);
                        matrix.postRotate(mPreviewRotate);
                        if (mPreviewRotate % 180 == 0) {
                            matrix.postTranslate(size.width / 2, size.height / 2);
                        } else {
                            matrix.postTranslate(size.height / 2, size.width / 2);
                        }
                        matrix.mapPoints(pointTmp);
                        points = new ArrayList<Point>();
                        for (int i = 0; i < pnts.length / 2; i++) {
                            points.add(new Point((int) pointTmp[i * 2], (int) pointTmp[i * 2 + 1]));
                        }
                    }
                }
            }
            // Returns null when no size is available, there are no listeners, or detection did not
            // give eight values; listeners still receive that null.
            return points;
        }

        @Override
        protected void onPostExecute(List<Point> points) {
            // Only listeners with detection enabled get the points, and this includes a null
            // result.
            if (mCameraListeners != null) {
                for (int i = 0; i < mCameraListeners.size(); i++) {
                    CameraActionListener listener = mCameraListeners.get(i);
                    if (listener.isRealTimeDetectEnabled()) {
                        listener.onGetRealTimeDetectedBorder(points);
                    }
                }
            }
        }
    }

    /**
     * Detection starts only if at least one listener wants it, the state is FREE and no task is
     * RUNNING. The frame array is handed straight to the task.
     */
    private PreviewCallback preview = new PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (mCameraListeners != null) {
                boolean isRealTimeEnabled = false;
                for (CameraActionListener listener : mCameraListeners) {
                    isRealTimeEnabled |= listener.isRealTimeDetectEnabled();
                }
                if (isRealTimeEnabled) {
                    if (mCameraState != CameraState.FREE) {
                        return;
                    }
                    if (mRealTimeDetectTask == null ||
                            mRealTimeDetectTask.getStatus() != Status.RUNNING) {
                        mRealTimeDetectTask = new RealTimeDetectTask();
                        mRealTimeDetectTask.execute(data);
                    }
                }
            }
        }
    };
}
