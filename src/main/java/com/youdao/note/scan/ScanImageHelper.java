/*
 * Scans a list of ScanImageData one item at a time through ScanImageService, talking to it over
 * Messengers. The constructor binds the service; startScanImages sends the first item, the service
 * replies with MSG_SEND_RESULT on mClientMessenger, and the listener hears the outcome. The next
 * item is not sent on its own: the caller calls tryToContinueScanImage to send it or, past the
 * end, to get onFinishAllScan. mCurrentIndex is shared by the send path and the reply handlers,
 * which report on the item at that index.
 */
package com.youdao.note.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

public class ScanImageHelper {

    private ScanImageListener mListener;
    private List<ScanImageData> mImageDatas;
    /**
     * Index of the item being scanned, which the reply handlers use to find the item to report.
     */
    private int mCurrentIndex = 0;
    /**
     * Null until the binding connects and after it drops; a scan started while it is null fails at
     * once.
     */
    private Messenger mServiceMessenger;

    private Context mContext;

    public ScanImageHelper(final Context context, final ScanImageListener listener) {
        mContext = context;
        mListener = listener;
        // Binding starts here; unBindService is its counterpart.
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent(mContext, ScanImageService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unBindService() {
        mContext.unbindService(mServiceConnection);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mServiceMessenger = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mServiceMessenger = new Messenger(service);
        }
    };

    /**
     * Built during construction, so the Handler attaches to the constructing thread's Looper;
     * service replies arrive here.
     */
    private Messenger mClientMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case ScanImageService.MSG_SEND_RESULT:
                    if (msg.arg1 == ScanImageService.RESULT_SUCCESS) {
                        onScanTextSuccess();
                    } else {
                        onScanTextFailed();
                    }
                    break;
                default:
                    break;
            }
        };
    });

    /**
     * Example with three items: the index goes 0, 1, 2 sending each, then 3 reaches the end and
     * onFinishAllScan fires. startScanImages must come first, since mImageDatas is null before it.
     */
    public void tryToContinueScanImage() {
        mCurrentIndex++;
        if (mCurrentIndex < mImageDatas.size()) {
            startScanSingleImage(mCurrentIndex);
        } else {
            if (mListener != null) {
                mListener.onFinishAllScan();
            }
        }
    }

    private void startScanSingleImage(final int index) {
        ScanImageData imageData = mImageDatas.get(index);
        // A missing connection or a null entry is reported as a failed scan of this index instead
        // of being sent.
        if (mServiceMessenger != null && imageData != null) {
            try {
                if (mListener != null) {
                    mListener.onStartScan(imageData.getOriginImage());
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("image_data", imageData);
                Message msg = new Message();
                msg.what = ScanImageService.MSG_START_SCAN_TEXT;
                msg.setData(bundle);
                // replyTo tells the service where to send MSG_SEND_RESULT.
                msg.replyTo = mClientMessenger;
                mServiceMessenger.send(msg);

            } catch (Exception e) {
                e.printStackTrace();
                onScanTextFailed();
            }
        } else {
            onScanTextFailed();
        }
    }

    /**
     * A null list does nothing; an empty list is stored but starts nothing and makes no listener
     * call.
     */
    public void startScanImages(final List<ScanImageData> imageDatas) {
        if (mContext != null && imageDatas != null) {
            mImageDatas = imageDatas;
            if (!mImageDatas.isEmpty()) {
                mCurrentIndex = 0;
                startScanSingleImage(mCurrentIndex);
            }
        }
    }

    /**
     * Wraps one item in a list so it goes through the same path as a batch.
     */
    public void startScanImage(final ScanImageData imageData) {
        if (mContext != null && imageData != null) {
            List<ScanImageData> imageDatas = new ArrayList<ScanImageData>();
            imageDatas.add(imageData);
            startScanImages(imageDatas);
        }
    }

    private void onScanTextSuccess() {
        if (mListener != null) {
            mListener.onFinishSingleScan(true, mImageDatas.get(mCurrentIndex));
        }
    }

    /**
     * The item's files are cleared before the failure is reported, and only when a listener is
     * set.
     */
    private void onScanTextFailed() {
        if (mListener != null) {
            ScanImageData imageData = mImageDatas.get(mCurrentIndex);
            if (imageData != null) {
                imageData.clear();
            }
            mListener.onFinishSingleScan(false, imageData);
        }
    }

    public interface ScanImageListener {
        /**
         * onStartScan may throw; startScanSingleImage catches that and reports the item as failed.
         */
        void onStartScan(String imagePath) throws Exception; // 开始扫描

        void onFinishSingleScan(boolean isSuccess, ScanImageData imageData); // 完成扫描

        void onFinishAllScan();  // 完成图片队列的扫描
    }

}
