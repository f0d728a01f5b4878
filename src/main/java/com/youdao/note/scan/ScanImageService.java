/*
 * Runs the scan detection step as a bound service reached through a Messenger. A client sends
 * MSG_START_SCAN_TEXT with a ScanImageData under KEY_IMAGE_DATA and a replyTo messenger; the
 * handler keeps that messenger and starts a background task. The task checks the classifier from
 * the app assets, detects the document in the origin image, writes the render image and copies the
 * origin's orientation onto it. The outcome goes back to the client as MSG_SEND_RESULT, with arg1
 * set to RESULT_SUCCESS or RESULT_FAILED, and mIsRunning allows one scan at a time.
 */
package com.youdao.note.scan;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.utils.image.ImageUtils;

import java.io.IOException;

public class ScanImageService extends Service {
    private static final String TAG = "ScanImageService";
    public static final int MSG_START_SCAN_TEXT = 0x0300;
    public static final String KEY_IMAGE_DATA = "image_data";
    public static final int MSG_SEND_RESULT = 0x0301;
    public static final int RESULT_FAILED = 0x0100;
    public static final int RESULT_SUCCESS = 0x0101;
    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the main thread, where the handler
     * also runs, so no extra locking is used.
     */
    public boolean mIsRunning = false;

    private Messenger mServiceMessenger = new Messenger(new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_SCAN_TEXT:
                // A request that arrives while a scan is running gets failure at once; the
                // running scan still reports to its own sender.
                if (mIsRunning) {
                    try {
                        msg.replyTo.send(Message.obtain(null, MSG_SEND_RESULT, RESULT_FAILED, 0));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                mClientMessenger = msg.replyTo;
                startScanText((ScanImageData) msg.getData().getSerializable(KEY_IMAGE_DATA));
                break;
            }
        };
    });
    /**
     * Replaced by each accepted request, so only the latest accepted client receives the result.
     */
    private Messenger mClientMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    /**
     * Missing image data or a missing path fails at once through onScanTextCompleted, which
     * replies to the messenger the handler has just stored.
     */
    private void startScanText(final ScanImageData imageData) {
        if (mIsRunning || imageData == null || imageData.getOriginImage() == null
                || imageData.getRenderImage() == null) {
            onScanTextCompleted(false);
            return;
        }
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                mIsRunning = true;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Any step returning false, or an IOException while writing the orientation, ends
                // in false.
                if (ImageProcess.confirmClassifier(getAssets())) {
                    boolean result = ImageProcess.detectUriAuto(imageData.getOriginImage(),
                            imageData.getRenderImage(), 0);
                    if (result) {
                        // Copy the orientation of the origin image to the render image.
                        float degree = ImageUtils.getOrientationDegree(imageData.getOriginImage());
                        try {
                            ImageUtils.setOrientation(imageData.getRenderImage(), degree);
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mIsRunning = false;
                onScanTextCompleted(result);
            }
        };
        task.execute();
    }

    /**
     * Sends a fresh Message with only what and arg1 set, for example arg1 = 0x0101 on success.
     */
    protected void onScanTextCompleted(Boolean isSuccess) {
        try {
            Message msg = new Message();
            msg.what = MSG_SEND_RESULT;
            msg.arg1 = isSuccess ? RESULT_SUCCESS : RESULT_FAILED;
            mClientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
