/*
 * Runs a sectioned speech recording as a bound service around one ShorthandRecorder at 16000 Hz,
 * resuming the duration and position given to init. A java.util.Timer fires every 100 ms on its
 * own thread and only posts a message to the Handler. The Handler adds 100 ms to the total,
 * advances the recorder's clock, reports to the listener and refreshes the notification when the
 * total reaches a whole second. pauseRecord and stopRecord cancel and discard both the timer and
 * its task, so startRecord builds new ones. stopRecord also drops the recorder and clears the
 * application recording flag that init set.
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
import com.youdao.note.ui.audio.ShorthandRecorder;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UnitUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ShorthandService extends Service {

    /**
     * Sample rate in Hz passed to each new ShorthandRecorder.
     */
    private static final int SAMPLE_RATE = 16000;

    public interface RecordDurationListener {
        void onDurationChanged(long durationMs);
    }

    public class RecorderBinder extends Binder {
        public ShorthandService getRecordService() {
            return ShorthandService.this;
        }
    }
    
    private static final long DURATION_UPDATE_INTERVAL = 1000l;
    /**
     * Tick period in ms; it matches the 100 ms period scheduled in startRecord, so each tick adds
     * one period.
     */
    private static final int DURATION_UPDATE_MIN_INTERVAL = 100;
    
    private Context mContext = null;
    /**
     * Owner id and save directory are kept from init and handed to the recorder when startRecord
     * builds it.
     */
    private String ownerId = null;
    private String mFileSaveDir = null;
    private ShorthandRecorder mRecorder = null;
    private RecordDurationListener mDurationListener = null;
    
    private long mNotificationTime = -1;
    /**
     * Duration in ms. init seeds it from currentTimeMs, and each tick grows it by 100.
     */
    private long mTotalTimeMs = 0;
    /**
     * Position handed to the recorder's constructor; it changes only through init.
     */
    private int mPosition = 0;
    private MyTimerTask mTimerTask;
    /**
     * A cancelled Timer cannot schedule again, which is why pause and stop set this field to null.
     */
    private Timer mTimer;

    private static final int MESSAGE_UPDATE_DURATION = 1;
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MESSAGE_UPDATE_DURATION) {
                // Runs on the Handler's looper thread, not the timer thread, so the total,
                // recorder and listener are touched from one thread.
                mTotalTimeMs += DURATION_UPDATE_MIN_INTERVAL;
                if (mRecorder != null) {
                    // Keeps the recorder's clock in step with mTotalTimeMs, one 100 ms step per
                    // tick.
                    mRecorder.updateTime(DURATION_UPDATE_MIN_INTERVAL);
                }

                if (mDurationListener != null) {
                    mDurationListener.onDurationChanged(mTotalTimeMs);
                }

                // The notification is refreshed without a ticker when the total is a multiple of
                // 1000. For example, the tick from 900 to 1000 refreshes it, but the tick from
                // 1000 to 1100 does not.
                if (mTotalTimeMs % DURATION_UPDATE_INTERVAL == 0) {
                    updateNotification(false);
                }
            }
        }
    };

    private final IBinder mBinder = new RecorderBinder();
    
    public void init(Context context, String fileSavePath,
            RecordDurationListener durationListener, String ownerId,
            long currentTimeMs, int position) throws IOException {
        // Rejected when a recorder exists whose state differs from RECORDING. With no recorder,
        // getRecordStatus returns RECORDING, so a fresh or stopped service passes.
        if (getRecordStatus() != RECORDING) {
            throw new RecordBusyException();
        }
        this.ownerId = ownerId;
        // Seeds the running total, so a resumed recording continues its count instead of starting
        // at zero.
        this.mTotalTimeMs = currentTimeMs;
        // Must run before startRecord, because a new recorder is built from these fields.
        this.mPosition = position;
        mContext = context;
        mDurationListener = durationListener;
        mFileSaveDir = fileSavePath;
        YNoteApplication.getInstance().setIsRecording(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        L.d(this, "onBind called.");
        return mBinder;
    }

    public void manualSection() {
        if (null != mRecorder) {
            mRecorder.manualSection();
        }
    }

    public void startRecord(ShorthandRecorder.ShorthandRecorderListener recordListener) {
        L.d(this, "audio record started.");
        try {
            if (mRecorder == null) {
                // A recorder kept from a pause is reused. A new one, built from the values stored
                // by init, is created only on the first start or after stopRecord.
                mRecorder = new ShorthandRecorder(mContext, SAMPLE_RATE,
                        mFileSaveDir, this.ownerId, this.mPosition, this.mTotalTimeMs);
            }
            mRecorder.setShorthandRecorderListener(recordListener);
            // New instances are needed after each pause or stop, because a cancelled Timer or
            // TimerTask cannot be scheduled again.
            if (null == mTimer) {
                mTimer = new Timer();
            }

            // The task is created when missing; it only posts MESSAGE_UPDATE_DURATION to the
            // Handler.
            if (null == mTimerTask) {
                mTimerTask = new MyTimerTask();
            }
            // The first tick comes 100 ms after start and repeats every 100 ms until pause or
            // stop.
            mTimer.schedule(mTimerTask, 100, 100);
            mRecorder.start();
            updateNotification();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the recorder for a later resume but discards the timer and task; the paused
     * notification is then shown with ticker text.
     */
    public void pauseRecord() {
        L.d(this, "audio record paused.");
        if (mRecorder != null) {
            mRecorder.pause();
        }
        if (null != mTimer) {
            mTimer.cancel();
            // Setting the field to null makes the next startRecord create a new Timer.
            mTimer = null;
        }

        if (null != mTimerTask) {
            mTimerTask.cancel();
            // Setting the field to null makes the next startRecord create a new task.
            mTimerTask = null;
        }
        updateNotification();
    }

    public void stopRecord() {
        L.d(this, "audio record stoped.");
        if (mRecorder != null) {
            mRecorder.stopRecord();
            // With no recorder, getRecordStatus returns RECORDING, which lets init accept new
            // parameters.
            mRecorder = null;
        }
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }

        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        YNoteApplication.getInstance().setIsRecording(false);
    }

    public int getRecordStatus() {
        return mRecorder == null ? RECORDING : mRecorder.getRecordState();
    }

    public static final int RECORDING = 1;
    
    public void updateNotification(boolean needTicker) {
        // Same notification rule as in RecordService: dismissed when there is no recorder or the
        // state equals this class's RECORDING, otherwise a recording or paused notification chosen
        // against ShorthandRecorder.RECORDING.
        if (mRecorder == null || mRecorder.getRecordState() == RECORDING) {
            L.d(this, "notification dismissed.");
            dismissNotification();
        } else {
            if (mNotificationTime < 0) {
                mNotificationTime = System.currentTimeMillis();
            }
            // Tapping the notification opens the class of the context given to init, with an
            // entry_from extra.
            Intent intent = new Intent(this, mContext.getClass());
            intent.putExtra("entry_from", "statusBar");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;
            // actively recording, otherwise paused
            if (mRecorder.getRecordState() == ShorthandRecorder.RECORDING) {
                // The icon alternates each second: 4000 ms gives status_recording and 5000 ms
                // gives status_recording2.
                notification = new Notification(
                        mTotalTimeMs / 1000 % 2 == 0 ? R.drawable.status_recording : R.drawable.status_recording2,
                        needTicker ? getString(R.string.ynote_recording_format, UnitUtils.getDuration(mTotalTimeMs))
                        : null, mNotificationTime);
                notification.setLatestEventInfo(this, getText(R.string.ynote_recording),
                        UnitUtils.getDuration(mTotalTimeMs), pendingIntent);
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
            // Notification id 1 is shared with dismissNotification, so each update replaces the
            // one shown.
            startForeground(1, notification);
        }
    }
    
    private void updateNotification() {
        updateNotification(true);
    }
    
    private void dismissNotification() {
        NotificationManager notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationMgr.cancel(1);
        // The reset lets the next notification take a fresh timestamp.
        mNotificationTime = -1;
    }

    /**
     * Expects startRecord to have created the recorder, because mRecorder is used without a null
     * check.
     */
    public void switchAccent() {
        mRecorder.setSpeechParams();
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Only posts to the Handler, so all state changes happen on the Handler's thread.
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_DURATION);
        }
    }
}
