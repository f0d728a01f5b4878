/*
 * A footer bar view that drives a bound ShorthandService for recording. init stores the session
 * values, shows the sectioning look and calls regist, which binds the service and registers a
 * broadcast receiver and a call-state listener. Recording starts only once onServiceConnected has
 * initialised the service. Button taps map to pause, resume, a manual section, or a stop request
 * handed to the RecordBarActionListener, which also gets the volume, text, section, duration and
 * error callbacks passed on from the service and recorder. stopRecord stops the recorder and
 * releases everything regist set up.
 */
package com.youdao.note.ui.audio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.data.resource.ShorthandResourceMeta;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.service.ShorthandService;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.io.IOException;

public class ShorthandRecordBar extends FrameLayout implements View.OnClickListener, ShorthandService.RecordDurationListener,
        ShorthandRecorder.ShorthandRecorderListener, ActivityConsts {
    
    private View mStartButton;
    private View mPauseButton;
    private Button mSectionButton;
    private Button mStopButton;
    private ProgressBar mProgressBar;
    
    private ShorthandService mShorthandService;
    private String mResourceTempSaveDir;
    private String ownerId;
    /**
     * True when the pause came from the user or from low storage, false when a phone call caused
     * it. An idle call state resumes recording only when this is false, and since it starts true,
     * idle reports alone never start recording.
     */
    private boolean isUserPaused = true;
    private TelephonyManager tm;
    private long totalTime = 0;
    private int mPosition = 0;
    /**
     * True until the first startRecord finishes. While it is true, a start failure stops the whole
     * session. Later starts, which are resumes, re-enable the section button.
     */
    private boolean isFirstStart = true;
    
    public static final int MESSAGE_UPDATE_RECORD_BAR = 0x01;
    public static final int MESSAGE_UPDATE_RECORD_BAR_DELAY = 0x02;
    
    
    public static final int UPDATE_RECORD_BAR_INTERVAL = 2 * 1000;
    
    /**
     * Gives each section a fixed sectioning look. MESSAGE_UPDATE_RECORD_BAR shows the spinner and
     * disables the buttons, then queues MESSAGE_UPDATE_RECORD_BAR_DELAY 2000 ms later to restore
     * the normal look.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_UPDATE_RECORD_BAR:
                switchViewForSection(true);
                sendEmptyMessageDelayed(MESSAGE_UPDATE_RECORD_BAR_DELAY, UPDATE_RECORD_BAR_INTERVAL);
                break;
            case MESSAGE_UPDATE_RECORD_BAR_DELAY:
                switchViewForSection(false);
                break;

            default:
                break;
            }
        }

    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only storage-low changes state here. It counts as a user pause, so the end of a
            // phone call will not resume recording.
            if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
                isUserPaused = true;
                pauseRecord();
                UIUtilities.showToast(getContext(), R.string.device_storage_low);
            }

        }
    };

    private PhoneStateListener mRecordPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // 电话关闭时
                if (isUserPaused == false) {
                    L.d(this, "restart record.");
                    startRecord();
                }
            } else {
                // 电话中断抑或异常时, pause if still recording
                if (mShorthandService != null && mShorthandService.getRecordStatus() == ShorthandRecorder.RECORDING) {
                    L.d(this, "pause record.");
                    // Marks this pause as caused by the call, so the next idle state resumes
                    // recording.
                    isUserPaused = false;
                    pauseRecord();
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mShorthandService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mShorthandService = ((ShorthandService.RecorderBinder) service).getRecordService();
            try {
                // Uses the values stored by init, so init must run before the binding completes.
                // Any failure in init or in the first start stops the session, releases
                // registrations and shows the busy toast.
                mShorthandService.init(mContext, mResourceTempSaveDir, ShorthandRecordBar.this, ownerId,
                        totalTime, mPosition);
                startRecord();
            } catch (Exception e) {
                stopRecord();
                L.e(this, "Init record service failed.", e);
                UIUtilities.showToast(mContext, R.string.record_busy);
            }
        }
    };
    
    private Context mContext;

    
    /**
     * Starts in the recording look, with pause shown and start hidden, before any service exists.
     */
    public ShorthandRecordBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.shorthand_record_footer_bar, this);
        initViews();
        initDatas();
    }
    
    private void initViews() {
        mStartButton = findViewById(R.id.shorthand_start);
        mStartButton.setOnClickListener(this);
        mPauseButton = findViewById(R.id.shorthand_pause);
        mPauseButton.setOnClickListener(this);
        mStopButton = (Button) findViewById(R.id.shorthand_stop);
        mStopButton.setOnClickListener(this);
        mSectionButton = (Button) findViewById(R.id.shorthand_section);
        mSectionButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.shorthand_rotate_progress_bar);
        mProgressBar.setVisibility(View.GONE);
        mStartButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
    }
    
    private void initDatas() {
        tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    /**
     * Sends the section message at once, so the stop and section buttons stay disabled for the
     * first 2 s while the service binds.
     */
    public void init(String ownerId, String recordFileSaveDir
            , long totalTime, int position) throws IOException {
        this.ownerId = ownerId;
        this.totalTime = totalTime;
        this.mResourceTempSaveDir = recordFileSaveDir;
        this.mPosition = position;
        this.isFirstStart = true;
        mHandler.sendEmptyMessage(MESSAGE_UPDATE_RECORD_BAR);
        regist();
    }

    
    private void regist() {

        Intent intent = new Intent(getContext(), ShorthandService.class);
        // Binding is asynchronous, so the first startRecord happens in onServiceConnected, not
        // here.
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter("com.youdao.note.action.RECORD_PAUSE");
        intentFilter.addAction("com.youdao.note.action.RECORD_RECORD");
        intentFilter.addAction("com.youdao.note.action.RECORD_STOP");
        intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        getContext().registerReceiver(mBroadcastReceiver, intentFilter);

        tm.listen(mRecordPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    
    /**
     * Only stopRecord calls this. Exceptions are logged, not rethrown.
     */
    private void unRegist() {
        try {
            getContext().unbindService(mServiceConnection);
            getContext().unregisterReceiver(mBroadcastReceiver);
            tm.listen(mRecordPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            L.e(this, "Unbind record service failed", e);
        }
    }
    
    /**
     * Does nothing while unbound. The section look set here is cleared only when the service
     * reports a non-last section and the handler's delayed message arrives.
     */
    private void manualSection() {
        if (null != mShorthandService) {
            switchViewForSection(true);
            mListener.onMaualSection();
            mShorthandService.manualSection();
        }
    }
    
    /**
     * The buttons switch to the recording look before the service call and switch back if it
     * throws. With no service, nothing but the isFirstStart bookkeeping below runs.
     */
    private void startRecord() {
        if (null != mShorthandService) {
            try {
                mStartButton.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);
                mShorthandService.startRecord(this);
                YNoteApplication.getInstance().getLogRecorder().addTime("ASRRecordTimes");
                LogReporter.getInstance().addLog(LogType.ACTION, "ASRRecord");
            } catch (Exception e) {
                mStartButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
                if (isFirstStart) {
                    stopRecord();
                }
                UIUtilities.showToast(getContext(), R.string.record_busy);
            }
        }
        // This runs even when the service is null. The first call only clears the flag and leaves
        // the section button to the handler. Later calls re-enable the section button that
        // pauseRecord disabled.
        if (isFirstStart) {
            isFirstStart = false;
        } else {
            mSectionButton.setEnabled(true);
        }
    }

    /**
     * The section button is disabled only when a service is bound. The start/pause swap and both
     * log counters happen on every call.
     */
    public void pauseRecord() {
        if (null != mShorthandService) {
            mSectionButton.setEnabled(false);
            mShorthandService.pauseRecord();
        }
        mStartButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.GONE);
        YNoteApplication.getInstance().getLogRecorder().addTime("ASRPauseRecordTimes");
        LogReporter.getInstance().addLog(LogType.ACTION, "ASRPauseRecord");
    }

    /**
     * With no bound service the recorder is not touched, but registrations are still released.
     */
    public void stopRecord() {
        if (null != mShorthandService) {
            mShorthandService.stopRecord();
        }
        unRegist();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.shorthand_pause:
            isUserPaused = true;
            pauseRecord();
            break;

        case R.id.shorthand_section:
            manualSection();
            break;

        case R.id.shorthand_start:
            startRecord();
            break;

        case R.id.shorthand_stop:
            // Only notifies the listener; this class does not stop recording itself here.
            mListener.onStopRecord();
            break;
            
        default:
            break;
        }
    }

    // ShorthandRecorderListener
    @Override
    public void onVolumChanged(double volume) {
        // The listener must already be set, since it is used here without a null check.
        mListener.onVolumeChange(volume);
    }

    // ShorthandRecorderListener
    @Override
    public void onError(int statusCode) {
        mListener.onError(statusCode);
    }
    
    public static interface RecordBarActionListener {
        public void onStopRecord();

        public void onVolumeChange(double volume);

        public void onTextChange(int position, String content);

        public void onError(int statusCode);

        public void onSection(ShorthandResourceMeta meta, boolean isLastSection);
        
        public void onMaualSection();
        
        public void onDurationChanged(long time);
        
        public void addDefaultListItem(long time, boolean isLastSection);
    }
    
    /**
     * Must be set before clicks or service callbacks arrive. Only onDurationChanged and
     * addDefaultListItem check it for null.
     */
    private RecordBarActionListener mListener;
    
    public void setShorthandRecordBarActionListener(RecordBarActionListener listener) {
        this.mListener = listener;
    }


    @Override
    public void onTextChange(int position, String content) {
        mListener.onTextChange(position, content);
    }


    @Override
    public void onSection(ShorthandResourceMeta meta, boolean isLastSection) {
        // Only a non-last section shows the 2-second sectioning look; the last section of a
        // session does not.
        if (isLastSection == false) {
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_RECORD_BAR);
        }
        mListener.onSection(meta, isLastSection);
    }
    
    /**
     * Paused is read from the start button's visibility, and the start button itself is never
     * changed here. While recording, true disables section and stop, hides pause and shows the
     * spinner, and false reverses all four. While paused, false re-enables stop but keeps section
     * disabled and pause hidden.
     */
    private void switchViewForSection(boolean isSection) {
        boolean isPaused = mStartButton.getVisibility() == View.VISIBLE;
        mSectionButton.setEnabled(!isSection && !isPaused);
        mStopButton.setEnabled(!isSection);
        mPauseButton.setVisibility(isSection || isPaused ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(isSection ? View.VISIBLE : View.GONE);
    }
    
    public void switchAccent() {
        // Needs a bound service; it is used here without a null check.
        mShorthandService.switchAccent();
    }

    @Override
    public void onDurationChanged(long time) {
        if (mListener != null) {
            mListener.onDurationChanged(time);
        }
            
    }

    @Override
    public void addDefaultListItem(long time, boolean isLastSection) {
        if (mListener != null) {
            mListener.addDefaultListItem(time, isLastSection);
        }
        
    }
    
}
