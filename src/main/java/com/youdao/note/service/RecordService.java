/*
 * Runs an audio recording as a bound service that owns one YNoteRecorder at 8000 Hz, keeps a
 * running duration, reports it to a listener and shows it in a foreground notification. Clients
 * bind, get the service through RecorderBinder, call init with an existing file and a listener,
 * and then drive startRecord, pauseRecord and stopRecord. While the recorder reports that it is
 * recording, a Handler ticks once a second and adds 1000 ms per tick. updateNotification shows,
 * replaces or cancels notification id 1 according to the recorder state. stopRecord drops the
 * recorder, so the next startRecord builds a new one, and it clears the application-wide recording
 * flag that init set.
 */
package com.youdao.note.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.exceptions.RecordBusyException;
import com.youdao.note.ui.audio.YNoteRecorder;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UnitUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RecordService extends Service {

    /**
     * Sample rate in Hz handed to each new YNoteRecorder.
     */
    private static final int SAMPLE_RATE = 8000;

    public interface RecordDurationListener {
        void onDurationChanged(long durationMs);
    }

    public class RecorderBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }
    
    /**
     * Tick period in ms. Each handler tick adds exactly this amount to mTotalTimeMs, so the total
     * is counted in whole seconds rather than measured from a clock.
     */
    private static final long DURATION_UPDATE_INTERVAL = 1000l;
    
    private Context mContext = null;
    private File mFile = null;
    private YNoteRecorder mRecorder = null;
    private RecordDurationListener mDurationListener = null;
    
    /**
     * Timestamp shown on the notification. The value -1 means no notification is up, so the first
     * notification after a dismissal stamps the current time and later updates keep that time.
     */
    private long mNotificationTime = -1;
    /**
     * Recorded duration in ms. init resets it and only handler ticks grow it.
     */
    private long mTotalTimeMs = 0;
    
    private static final int MESSAGE_UPDATE_DURATION = 1;
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MESSAGE_UPDATE_DURATION) {
                // The next tick is queued again only while recording, so a pause or stop ends the
                // chain; the tick that has already arrived still adds its second.
                if(mRecorder != null && mRecorder.isRecording()) {
                    sendEmptyMessageDelayed(MESSAGE_UPDATE_DURATION, DURATION_UPDATE_INTERVAL);
                }
                mTotalTimeMs += DURATION_UPDATE_INTERVAL;
                // The notification is refreshed only when a listener is set, and without ticker
                // text, so each second does not show a new ticker.
                if (mDurationListener != null) {
                    mDurationListener.onDurationChanged(mTotalTimeMs);
                    updateNotification(false);
                }
            }
        }
    };
    
    private final IBinder mBinder = new RecorderBinder();
    
    /**
     * Must be called before startRecord, because startRecord builds the recorder from mFile and
     * updateNotification builds its intent from mContext's class.
     */
    public void init(Context context, File file, RecordDurationListener durationListener) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException();
        } else if (getRecordStatus() != RECORDING) {
            throw new RecordBusyException();
        }
        mTotalTimeMs = 0;
        mContext = context;
        mFile = file;
        mDurationListener = durationListener;
        // Only stopRecord clears this flag again.
        YNoteApplication.getInstance().setIsRecording(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        L.d(this, "onBind called.");
        return mBinder;
    }

    public void startRecord(YNoteRecorder.YNoteRecordListener recordListener) {
        L.d(this, "audio record started.");
        try {
            // A recorder kept from a pause is reused. A new one is built only on the first start
            // or after stopRecord.
            if (mRecorder == null) {
                mRecorder = new YNoteRecorder(mFile, SAMPLE_RATE);
            }
            mRecorder.setVolumeChangeListener(recordListener);
            // The first tick is queued before the recorder starts, so counting begins one interval
            // later. pauseRecord removes pending ticks, so resuming starts a single chain again.
            mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_DURATION, DURATION_UPDATE_INTERVAL);
            mRecorder.start();
            // The single-argument form shows ticker text.
            updateNotification();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void pauseRecord() {
        L.d(this, "audio record paused.");
        if (mRecorder != null) {
            mRecorder.pause();
        }
        // Removing the queued tick stops seconds from being added while paused.
        mHandler.removeMessages(MESSAGE_UPDATE_DURATION);
        updateNotification();
    }

    public void stopRecord() {
        L.d(this, "audio record stoped.");
        if (mRecorder != null) {
            mRecorder.stopRecord();
            // With no recorder, the next startRecord creates a fresh one and getRecordStatus
            // returns RECORDING again, so init succeeds.
            mRecorder = null;
        }
        mHandler.removeMessages(MESSAGE_UPDATE_DURATION);
        YNoteApplication.getInstance().setIsRecording(false);
    }

    /**
     * Returns RECORDING when there is no recorder, otherwise the recorder's own state.
     */
    public int getRecordStatus() {
        return mRecorder == null ? RECORDING : mRecorder.getRecordState();
    }

    public static final int RECORDING = 1;
    
    /**
     * Dismisses the notification when there is no recorder or its state equals this class's
     * RECORDING. Otherwise it posts a foreground notification, chosen as recording or paused by
     * comparing against YNoteRecorder.RECORDING.
     */
    public void updateNotification(boolean needTicker) {
        if (mRecorder == null || mRecorder.getRecordState() == RECORDING) {
            L.d(this, "notification dismissed.");
            dismissNotification();
        } else {
            if (mNotificationTime < 0) {
                mNotificationTime = System.currentTimeMillis();
            }
            // Tapping the notification opens the class of the context passed to init, with an
            // entry_from extra set to statusBar.
            Intent intent = new Intent(this, mContext.getClass());
            intent.putExtra("entry_from", "statusBar");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;
            // actively recording, otherwise paused
            if (mRecorder.getRecordState() == YNoteRecorder.RECORDING) {
                // The icon alternates each second: 2000 ms gives 2000/1000%2 = 0 and
                // status_recording, while 3000 ms gives 1 and status_recording2.
                notification = new Notification(
                        mTotalTimeMs / 1000 % 2 == 0 ? R.drawable.status_recording : R.drawable.status_recording2,
                        needTicker ? getString(R.string.ynote_recording_format, UnitUtils.getDuration(mTotalTimeMs))
                        : null, mNotificationTime);
                notification.setLatestEventInfo(this, getText(R.string.ynote_recording),
                        UnitUtils.getDuration(mTotalTimeMs), pendingIntent);
                // Red LED, on for 1000 ms and off for 2000 ms.
                notification.ledARGB = Color.argb(255, 255, 0, 0);
                notification.ledOnMS = 1000;
                notification.ledOffMS = 2000;
            } else {
                notification = new Notification(R.drawable.status_pause,
                        getString(R.string.ynote_record_paused, UnitUtils.getDuration(mTotalTimeMs))
                        , mNotificationTime);
                notification.setLatestEventInfo(this, getText(R.string.record_paused),
                        UnitUtils.getDuration(mTotalTimeMs), pendingIntent);
            }
            // Uses id 1, the same id dismissNotification cancels, so each call replaces the
            // previous notification.
            startForeground(1, notification);
        }
    }
    
    private void updateNotification() {
        updateNotification(true);
    }
    
    private void dismissNotification() {
        NotificationManager notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationMgr.cancel(1);
        // The reset makes the next notification take a fresh timestamp.
        mNotificationTime = -1;
    }
    
}
