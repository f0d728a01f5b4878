/*
 * Client side of a Messenger link to CreateScanImageResService, which turns scan images into
 * stored image resources. The constructor binds the service, and onServiceConnected later stores
 * the service Messenger; until then no request can be sent. createScanImageRes sends the data with
 * mClientMessenger as replyTo. The service's MSG_SEND_RESULT reply is handled on that Handler,
 * which calls the saved listener with success or failure. recycleResources sends a one-way delete
 * request, and onDestroy unbinds.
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

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Description helper for create scan image res
 * 
 */
public class CreateScanImageResHelper {

    /**
     * Null before the asynchronous bind completes and after a disconnect; both send methods check
     * it first.
     */
    private Messenger mServiceMessenger;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceMessenger = new Messenger(service);
        }
    };

    private Context mContext;

    /**
     * Holds only the latest listener. A second request sent before the first reply overwrites it,
     * so both replies reach the newer listener.
     */
    private CreateScanImageResListener mListener;

    public CreateScanImageResHelper(Context context) {
        mContext = context;
        bindService();
    }

    public void onDestroy() {
        unBindService();
    }

    /**
     * do delete origin image & render image resources
     */
    public void recycleResources(ArrayList<ScanImageResDataForDisplay> imgRes) {
        // This request gets no reply. If the service is not yet bound, the resources are left
        // undeleted.
        if (mServiceMessenger != null && imgRes != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putSerializable(CreateScanImageResService.KEY_IMAGE_RES, imgRes);
                Message msg = new Message();
                msg.what = CreateScanImageResService.MSG_RECYCLE_RES;
                msg.setData(bundle);
                mServiceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void createScanImageRes(ScanImageData imageData, String ownerId, CreateScanImageResListener listener) {
        mListener = listener;
        // Without a connection or data, onFailed is called at once on the caller's thread.
        if (mServiceMessenger != null && imageData != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putSerializable(CreateScanImageResService.KEY_IMAGE_DATA, imageData);
                bundle.putString(CreateScanImageResService.KEY_OWNER_ID, ownerId);
                Message msg = new Message();
                msg.what = CreateScanImageResService.MSG_CREATE_SCAN_IMAGE_RES;
                msg.setData(bundle);
                msg.replyTo = mClientMessenger;
                mServiceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
                onCreateScanImageResFailed();
            }
        } else {
            onCreateScanImageResFailed();
        }
    }

    /**
     * Built at field initialisation with no explicit Looper, so it uses the constructing thread's
     * Looper and replies are handled on that thread.
     */
    private Messenger mClientMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CreateScanImageResService.MSG_SEND_RESULT: {
                    // The service puts the result in obj rather than in setData, so it is read
                    // from obj here.
                    Bundle bundle = (Bundle) msg.obj;
                    // the service sends no bundle when creating the resources failed
                    Serializable serializable = bundle != null
                            ? bundle.getSerializable(CreateScanImageResService.KEY_IMAGE_DATA) : null;
                    // Anything other than a ScanImageResDataForDisplay is reported as failure,
                    // including a missing key.
                    if (serializable != null && serializable instanceof ScanImageResDataForDisplay) {
                        onCreateScanImageResSucceed((ScanImageResDataForDisplay) serializable);
                    } else {
                        onCreateScanImageResFailed();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    });

    private void onCreateScanImageResSucceed(ScanImageResDataForDisplay imageResData) {
        if (mListener != null) {
            mListener.onSuccess(imageResData);
        }
    }

    private void onCreateScanImageResFailed() {
        if (mListener != null) {
            mListener.onFailed();
        }
    }

    private void bindService() {
        Intent intent = new Intent(mContext, CreateScanImageResService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindService() {
        mContext.unbindService(mServiceConnection);
    }

    /**
     * Receives the outcome of createScanImageRes, either from the reply Handler or synchronously
     * when the request could not be sent.
     */
    public static interface CreateScanImageResListener {
        void onSuccess(ScanImageResDataForDisplay imageResData);

        void onFailed();
    }
}
