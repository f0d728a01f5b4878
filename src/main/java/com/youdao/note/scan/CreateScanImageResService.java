/*
 * Bound service that saves a scan's origin and rendered image files as image resources, and
 * deletes such resources on request. Clients reach it only through the Messenger returned by
 * onBind. MSG_CREATE_SCAN_IMAGE_RES starts an AsyncTask that saves both images off the main thread
 * and then replies to msg.replyTo with MSG_SEND_RESULT. MSG_RECYCLE_RES deletes the origin and
 * render resources of each listed item through DataSource. A failed creation replies with a
 * message that carries no bundle, which the client treats as failure.
 */
package com.youdao.note.scan;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * @Description 文档扫描convert到图片资源 的service
 * 
 */
public class CreateScanImageResService extends Service {

    /**
     * These message codes must match on both sides; CreateScanImageResHelper uses these same
     * constants.
     */
    public static final int MSG_CREATE_SCAN_IMAGE_RES = 153;

    public static final int MSG_SEND_RESULT = 256;

    public static final int MSG_RECYCLE_RES = 257;

    /**
     * Keys the incoming ScanImageData request and the outgoing ScanImageResDataForDisplay reply
     * alike.
     */
    public static final String KEY_IMAGE_DATA = "image_data";
    public static final String KEY_OWNER_ID = "owner_id";
    public static final String KEY_IMAGE_RES = "key_image_res";

    private YNoteApplication mYNote = YNoteApplication.getInstance();
    private DataSource mDataSource = mYNote.getDataSource();

    /**
     * This Handler runs on the service's main thread, so creation work is handed to an AsyncTask
     * instead of running here.
     */
    private Messenger mServiceMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATE_SCAN_IMAGE_RES: {
                    Bundle bundle = msg.getData();
                    // The sender's replyTo is carried through so the result goes back to that
                    // client.
                    startCreateScanImageRes(msg.replyTo, (ScanImageData) bundle.getSerializable(KEY_IMAGE_DATA),
                            bundle.getString(KEY_OWNER_ID));
                    break;
                }
                case MSG_RECYCLE_RES: {
                    recycleRes((ArrayList<ScanImageResDataForDisplay>) msg.getData().getSerializable(KEY_IMAGE_RES));
                    break;
                }
                default:
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    private void startCreateScanImageRes(final Messenger client, final ScanImageData imageData, final String ownerId) {

        AsyncTask<Void, Void, ScanImageResDataForDisplay> task = new AsyncTask<Void, Void, ScanImageResDataForDisplay>() {
            @Override
            protected ScanImageResDataForDisplay doInBackground(Void... params) {
                try {
                    ScanImageResourceMeta originImageResourceMeta = ImageUtils.saveScanImage(
                            Uri.fromFile(new File(imageData.getOriginImage())), ownerId,
                            mYNote.getImageQuality(), true);
                    ScanImageResourceMeta renderImageResourceMeta = ImageUtils.saveScanImage(
                            Uri.fromFile(new File(imageData.getRenderImage())), ownerId,
                            mYNote.getImageQuality(), true);
                    ScanImageResDataForDisplay imageResData = new ScanImageResDataForDisplay();
                    imageResData.setOriginImageResourceMeta(originImageResourceMeta);
                    imageResData.setRenderImageResourceMeta(renderImageResourceMeta);
                    // Reached only after both saves succeed, so a failed attempt leaves the scan
                    // data files in place.
                    imageData.clear();// 清理下scandata占用的图片资源文件等
                    return imageResData;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ScanImageResDataForDisplay result) {
                // onPostExecute runs on the main thread, so the reply is sent from there.
                onCreateScanImageResCompleted(client, result);
            }
        };
        task.execute();
    }

    private void onCreateScanImageResCompleted(Messenger client, ScanImageResDataForDisplay result) {
        try {
            Message msg = new Message();
            msg.what = MSG_SEND_RESULT;
            // For a null result obj stays unset, which is how the client recognises failure.
            if (result != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_IMAGE_DATA, result);
                msg.obj = bundle;
            }
            client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void recycleRes(ArrayList<ScanImageResDataForDisplay> imgRes) {
        // A null or empty list deletes nothing.
        if (imgRes != null && imgRes.size() > 0) {
            for (ScanImageResDataForDisplay res : imgRes) {
                mDataSource.deleteResource(res.getOriginImageResourceMeta());
                mDataSource.deleteResource(res.getRenderImageResourceMeta());
            }
        }
    }
}
