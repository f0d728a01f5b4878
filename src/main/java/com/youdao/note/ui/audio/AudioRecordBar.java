/*
 * A recording toolbar view that binds to RecordService, hands it the target file once connected,
 * and then drives start, pause and stop from its buttons, from a storage-low broadcast and from
 * phone call state. init must run before anything records: it creates the file if absent, then
 * registers the service binding, a broadcast receiver and a call-state listener, and unRegist
 * later removes all three and marks the bar closed. The service calls back into the bar with
 * duration, volume and error events. These update the shown time and the volume meter, and they
 * can end the take. When a take ends while the service is connected, the listener receives the
 * file, or null if it was discarded, together with a next-action code.
 */
package com.youdao.note.ui.audio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.service.RecordService;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 录音条
 * 
 */
public class AudioRecordBar extends LinearLayout implements
        RecordService.RecordDurationListener, View.OnClickListener, YNoteRecorder.YNoteRecordListener,
        ActivityConsts {

    /**
     * Target audio file: set by init, given to the service on connect, and set to null when a take
     * is discarded.
     */
    private File mFile;

    /**
     * Starts true, becomes false in regist and true again in unRegist; stopRecord checks it so
     * that it unregisters when the service never connected.
     */
    private boolean mIsClosed = true;

    /**
     * 录音控制按钮: 暂停
     */
    private View mPauseButton;

    /**
     * 录音控制按钮: 录音
     */
    private View mRecordButton;

    /**
     * 录音控制按钮: 停止录音
     */
    private View mStopButton;

    /**
     * 录音音量控制
     */
    private VolumeView mVolumeView;

    /**
     * 录音进度文字
     */
    private TextView mDurationView;

    /**
     * 录音结果监听器
     */
    private AudioRecordListener mListener;

    /**
     * Kept for the toast shown when the recording library failed to load.
     */
    private Context mContext;

    /**
     * 录音持续时间，单位毫秒
     */
    private long mTotalTimeMs = 0;

    /**
     * 当前是否暂停录音
     */
    private boolean isUserPaused = true;

    /**
     * 监听录音服务的状态
     */
    private ServiceConnection mRecordServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, pause, start and stop calls skip the service until it is
            // bound again.
            mRecordService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRecordService = ((RecordService.RecorderBinder) service).getRecordService();
            // Recording starts as soon as init succeeds, so binding through init is what begins
            // the take; if init or start throws, the take is discarded without stopping the
            // service and a busy toast is shown.
            try {
                mRecordService.init(getContext(), mFile, AudioRecordBar.this);
                startRecord();
            } catch (Exception e) {
                stopRecord(false, false, AudioRecordListener.ACTION_NONE);
                L.e(this, "Init record service failed.", e);
                UIUtilities.showToast(getContext(), R.string.record_busy);
            }
        }
    };

    /**
     * 系统广播接受者
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The storage-low action pauses recording, and the toast tells the user why it
            // stopped.
            if ("android.intent.action.DEVICE_STORAGE_LOW".equals(intent.getAction())) {
                pauseRecord();
                UIUtilities.showToast(getContext(), R.string.device_storage_low);
            }
        }

    };

    private PhoneStateListener mRecordPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Idle means no call is active; any other call state pauses a running take.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // 恢复录音
                if (!isUserPaused) {
                    L.d(this, "restart record.");
                    startRecord();
                }
            } else {
                // 暂停录音
                if (mRecordService != null && mRecordService.getRecordStatus() == YNoteRecorder.RECORDING) {
                    L.d(this, "pause record.");
                    // Marks the pause as caused by the call, so the idle branch above restarts
                    // recording; a pause from the button sets this back to true and prevents that
                    // restart.
                    isUserPaused = false;
                    pauseRecord();
                }
            }
        }
    };
    /**
     * 录音服务
     */
    private RecordService mRecordService;

    private TelephonyManager tm;

    public void init(String path) throws IOException {
        init(new File(path));
    }

    /**
     * If creating the file throws IOException, nothing is registered and the bar stays closed.
     */
    public void init(File file) throws IOException {
        if (!file.exists()) {
            FileUtils.createNewFile(file);
        }
        mFile = file;
        regist();
    }

    /**
     * mIsClosed is cleared first so that stopRecord unregisters even if the service never
     * connects; BIND_AUTO_CREATE creates the service if needed, and recording starts later in
     * onServiceConnected.
     */
    private void regist() {
        mIsClosed = false;
        // 绑定到录音服务。
        Intent intent = new Intent(getContext(), RecordService.class);
        getContext().bindService(intent, mRecordServiceConnection,
                Context.BIND_AUTO_CREATE);
        // 注册系统广播接受者
        IntentFilter intentFilter = new IntentFilter("com.youdao.note.action.RECORD_PAUSE");
        intentFilter.addAction("com.youdao.note.action.RECORD_RECORD");
        intentFilter.addAction("com.youdao.note.action.RECORD_STOP");
        intentFilter.addAction("android.intent.action.DEVICE_STORAGE_LOW");
        getContext().registerReceiver(mBroadcastReceiver, intentFilter);
        // 注册电话监听器
        tm.listen(mRecordPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Inflates the layout, wires the buttons and shows a zero duration; nothing records until init
     * is called.
     */
    public AudioRecordBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.audio_recorder_bar, this, true);
        mPauseButton = findViewById(R.id.audio_pause);
        mRecordButton = findViewById(R.id.audio_record);
        mStopButton = findViewById(R.id.audio_stop);
        mVolumeView = (VolumeView) findViewById(R.id.volume);
        mDurationView = (TextView) findViewById(R.id.duration);
        mDurationView.setText(UnitUtils.getDuration(mTotalTimeMs));
        mPauseButton.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        // regist and unRegist both use this manager to add and remove the call-state listener.
        tm = (TelephonyManager) getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    public void setAudioRecordListener(AudioRecordListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Pause marks the pause as the user's own so that a call ending won't resume it; stop
        // keeps the file and passes ACTION_PLAY to the listener.
        if (v.getId() == R.id.audio_record) {
            startRecord();
        } else if (v.getId() == R.id.audio_pause) {
            isUserPaused = true;
            pauseRecord();
        } else if (v.getId() == R.id.audio_stop) {
            stopRecord(true);
        }
    }

    /**
     * Stopping, deleting the file and notifying happen only while the service is connected;
     * unregistering happens whenever the bar is still open. The usage log is always updated. The
     * file is deleted before the listener is
     * called, so a discarded take reaches it as null. The duration is logged in whole seconds
     * (90500 ms becomes 90) before the counter is reset.
     */
    public void stopRecord(boolean stopService, boolean saveAudio, int nextAction) {
        if (mRecordService != null) {
            // Within this class only the connection-failure path passes false, because there the
            // recorder was never started.
            if (stopService) {
                mRecordService.stopRecord();
            }
            if (!saveAudio && mFile != null) {
                mFile.delete();
                mFile = null;
            }
            unRegist();
            if (mListener != null) {
                mListener.onRecordFinished(mFile, nextAction);
            }
        } else if (!mIsClosed) {
            unRegist();
        }
        YNoteApplication.getInstance().getLogRecorder().addRecordTimes();
        YNoteApplication.getInstance().getLogRecorder()
                .addTotalRecordTime(mTotalTimeMs / 1000);
        mTotalTimeMs = 0;
    }

    public void stopRecord(boolean saveAudio, int nextAction) {
        stopRecord(true, saveAudio, nextAction);
    }

    /**
     * Defaults to stopping the service and asking the listener to play the take next.
     */
    public void stopRecord(boolean saveAudio) {
        stopRecord(true, saveAudio, AudioRecordListener.ACTION_PLAY);
    }

    /**
     * Marks the bar closed before teardown; the three steps share one try, so a failure in any
     * step skips the remaining steps and is only logged.
     */
    private void unRegist() {
        mIsClosed = true;
        try {
            getContext().unbindService(mRecordServiceConnection);
            getContext().unregisterReceiver(mBroadcastReceiver);
            tm.listen(mRecordPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            L.e(this, "Unbind record service failed", e);
        }
    }

    /**
     * The buttons and meter switch to the paused state even with no service bound, so the UI shows
     * the pause after broadcasts and errors alike.
     */
    public void pauseRecord() {
        if (mRecordService != null) {
            mRecordService.pauseRecord();
        }
        mPauseButton.setVisibility(View.GONE);
        mRecordButton.setVisibility(View.VISIBLE);
        mVolumeView.pause();
    }

    /**
     * Requires the native recording library to have loaded; a service failure shows a busy toast
     * and reports the current file with ACTION_NONE, but the bar stays open.
     */
    private void startRecord() {
        if (YNoteApplication.getInstance().isLoadRecortLibSuccess()) {
            if (mRecordService != null) {
                try {
                    mRecordService.startRecord(this);
                } catch (Exception e) {
                    UIUtilities.showToast(getContext(), R.string.record_busy);
                    if (mListener != null) {
                        mListener.onRecordFinished(mFile, AudioRecordListener.ACTION_NONE);
                    }
                }
            }
            // The buttons switch to the recording state even before the service is bound, matching
            // the start that onServiceConnected performs.
            mRecordButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.VISIBLE);
            // Replaying the stored time refreshes the label and runs the file-size check before
            // new ticks arrive.
            onDurationChanged(this.mTotalTimeMs);
        } else {
            Toast.makeText(mContext, R.string.load_record_lib_failed, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onVolumChanged(double v) {
        // The record button is hidden only while recording, so late volume callbacks do not move a
        // paused meter.
        if (mRecordButton.getVisibility() == View.GONE) {
            mVolumeView.setVolume(v);
        }
    }

    @Override
    public void onDurationChanged(long time) {
        // When the file grows past the maximum resource size, the take is saved and the listener
        // receives ACTION_RECORD.
        if (mFile.length() > YNoteApplication.getInstance().getSeniorMaxResourceSize()) {
            stopRecord(true, true, AudioRecordListener.ACTION_RECORD);
            UIUtilities.showToast(getContext(), R.string.longest_record_length);
        }
        this.mTotalTimeMs = time;
        mDurationView.setText(UnitUtils.getDuration(mTotalTimeMs));
    }

    @Override
    public void onError(int statusCode) {

        // Record failure and space limit pause, which keeps the take so far; save failure and a
        // JNI exception discard the file and end with ACTION_NONE; other codes change nothing.
        if (statusCode == YNoteRecorder.ERROR_RECORD_FAILED) {
            UIUtilities.showToast(getContext(), R.string.start_record_failed);
            pauseRecord();
        } else if (statusCode == YNoteRecorder.ERROR_SAVE_FAILED) {
            UIUtilities.showToast(getContext(), R.string.record_save_failed);
            stopRecord(true, false, AudioRecordListener.ACTION_NONE);
        } else if (statusCode == YNoteRecorder.ERROR_SPACE_LIMIT) {
            UIUtilities.showToast(getContext(), R.string.device_storage_low);
            pauseRecord();
        } else if (statusCode == YNoteRecorder.ERROR_JNI_EXCEPTION) {
            UIUtilities.showToast(getContext(), R.string.record_not_supported);
            stopRecord(true, false, AudioRecordListener.ACTION_NONE);
        }

    }

    /**
     * Codes passed with a finished take that tell the listener whether to play it, record again,
     * or do nothing.
     */
    public interface AudioRecordListener {
        public static final int ACTION_PLAY = 1;
        public static final int ACTION_RECORD = 2;
        public static final int ACTION_NONE = 3;

        public void onRecordFinished(File file, int nextAction);
    }

    /**
     * @return the mIsClosed
     */
    public boolean isClosed() {
        // True before init and after the bar has unregistered.
        return mIsClosed;
    }

}
