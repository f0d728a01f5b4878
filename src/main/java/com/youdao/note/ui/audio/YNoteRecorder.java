/*
 * Captures 16-bit mono microphone PCM on a worker thread and streams it, optionally through
 * SpeechEnhancementOutputStream, into the MP3 encoder stream, which writes to one file opened in
 * the constructor. start, pause and stopRecord change a state guarded by STATELOCK; the worker
 * polls that state between reads, so a pause or stop takes effect after the current read. Pausing
 * ends the worker but leaves the file open, and a later start runs a fresh worker with a new
 * encoder over the same file. Volume levels and errors travel as messages to mHandler, which calls
 * the registered listener on the handler's thread.
 */
package com.youdao.note.ui.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import cn.liao189.ynote.helper.media.audio.ShortOutputStream;
import cn.liao189.ynote.helper.media.audio.SpeechEnhancement;
import cn.liao189.ynote.helper.media.audio.SpeechEnhancementOutputStream;

import com.youdao.note.exceptions.AudioJniException;
import com.youdao.note.utils.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class YNoteRecorder {
    
    /**
     * Error codes passed to YNoteRecordListener.onError; mHandler maps each MESSAGE_ code below to
     * one of them.
     */
    public final static int ERROR_RECORD_FAILED = 0x01;
    public final static int ERROR_SAVE_FAILED = 0x02;
    public final static int ERROR_SPACE_LIMIT = 0x03;
    public final static int ERROR_JNI_EXCEPTION = 0x04;

    public static final int MESSAGE_VOLUME = 1;
    public static final int MESSAGE_START_RECORD_FAILED = 2;
    public static final int MESSAGE_SAVE_FAILED = 3;
    public static final int MESSAGE_SPACE_LIMIT = 4;
    public static final int MESSAGE_JNI_EXCEPTION = 5;
    
    /**
     * Set by the static initializer; false when the native library fails to link, as reported by
     * isLoadLibSuccess.
     */
    private static boolean loadLibSuccess = false;
    static {
        // load native lib
        try {
        	System.loadLibrary("ynote_lib");
        	loadLibSuccess = true;
        } catch (UnsatisfiedLinkError e) {
        	loadLibSuccess = false;
        } 
    }
    
    /**
     * States kept in mState: INITIALIZED before the first start and after stopRecord, RECORDING
     * while the worker captures, PAUSED after pause until the next start or stopRecord.
     */
    public final static int INITIALIZED = 0x01;
    public final static int RECORDING = 0x02;
    public final static int PAUSED = 0x08;
    private final Object STATELOCK = new Object();
    private Integer mState = INITIALIZED;

    private int mSampleInRate;
    private int mBufferSize;

    private FileOutputStream output;
    private RecordThread mRecordThread;
    
    private YNoteRecordListener mListener  = null;
    
    public static  boolean isLoadLibSuccess() {
    	return loadLibSuccess;
    }
    
    public YNoteRecorder(String recordPath, int sampleInRate) throws FileNotFoundException{
       this(new File(recordPath), sampleInRate);
    }

    public YNoteRecorder(File recordFile, int sampleInRate) throws FileNotFoundException {
        this.mSampleInRate = sampleInRate;
        // The same number serves as the AudioRecord buffer size, the short array length for each
        // read and the encoder batch length.
        this.mBufferSize = AudioRecord.getMinBufferSize(mSampleInRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        
        // reset native settings
        if (SpeechEnhancement.NOISE_SUPPORT) {
            SpeechEnhancement.getSingleInstance().reset(mSampleInRate);
        }
        
        // Opened once and shared by every RecordThread. It is closed when a run ends stopped
        // rather than paused, or by stopRecord after a pause.
        output = new FileOutputStream(recordFile);
    }
    
    /**
     * set listener for rms value change listen
     * 
     * @param listener volume changing listener
     */
    public void setVolumeChangeListener(YNoteRecordListener listener) {
    	this.mListener = listener;
    }
    
    /**
     * Runs one recording session from start until pause or stop; each start creates a new
     * instance.
     */
    public class RecordThread  extends Thread{
        public static final int RECORD_RESULT_PAUSED = 0;
        public static final int RECORD_RESULT_STOPPED = 1;
        public static final int RECORD_RESULT_NOSTOPPED = 2;
        
        private SimpleLameOutputStream simpleLameOutputStream;
        private SpeechEnhancementOutputStream speechEnhancementOutputStream;
        private ShortOutputStream out;
        
        /**
         * Sets up AudioRecord and the output chain, records until recording() returns, always
         * stops and releases AudioRecord, then flushes the chain and closes it unless the run
         * ended paused. An encoder construction or startRecording failure posts an error and
         * closes the output before returning.
         */
        @Override
        public final void run() {
            // AudioRecord setup
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleInRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
            int result;
            try {
                // reset native settings
                if (SpeechEnhancement.NOISE_SUPPORT) {
                    SpeechEnhancement.getSingleInstance().reset(mSampleInRate);
                }
                
                // create buffer
                short[] buf = new short[mBufferSize]; // 每16位一个short，而输入流一次只能写一个byte，所以需要转换
                
                // set up thread priority first, faster is better
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                // create outputstream
                try {
                    // Encodes mono at the input sample rate with bitrate argument 32 into the
                    // shared file stream; mHandler receives JNI failures raised later while
                    // encoding.
                    simpleLameOutputStream = new SimpleLameOutputStream(output, mBufferSize, mSampleInRate, 1, mSampleInRate, 32, mHandler);
                } catch (AudioJniException e1) {
                    L.e(this, e1); // only do log
                    mHandler.sendEmptyMessage(MESSAGE_JNI_EXCEPTION);
                    try {
                        output.close();
                    } catch (IOException e) {
                        L.e(this, e);
                    }
                    return; 
                }
                // When NOISE_SUPPORT is set, samples pass through SpeechEnhancementOutputStream,
                // which wraps the encoder stream.
                if (SpeechEnhancement.NOISE_SUPPORT) {
                    speechEnhancementOutputStream = new SpeechEnhancementOutputStream(simpleLameOutputStream);
                    out = speechEnhancementOutputStream;
                } else {
                    out = simpleLameOutputStream;
                }
                
                // 开始录音
                try {
                    audioRecord.startRecording();
                }catch(Exception e){
                    mHandler.sendEmptyMessage(MESSAGE_START_RECORD_FAILED);
                    try {
                        out.close();
                    } catch (IOException e2) {
                        L.e(this, e2);
                    }
                    return;
                }
                
                try {
                    // 测试是否开启成功
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        // Only reports the failure; the loop still runs and ends on a negative
                        // read or a state change.
                        mHandler.sendEmptyMessage(MESSAGE_START_RECORD_FAILED);
                    }
                    
                    result = recording(audioRecord, buf);
                } finally {
                    try{
                        // Runs even if recording() throws, so the microphone is stopped before
                        // release.
                        audioRecord.stop();
                    }catch(Exception ex){
                        
                    }
                }
                
            } finally {
                // 清空
                try{
                    audioRecord.release();
                }catch(Exception ex2){
                    
                }
            }

            // output stream
            try {
                // In the encoder stream, flush encodes the partial batch and drains the encoder,
                // so pending audio reaches the file before a pause or close.
                out.flush();
                // when paused, keep the output stream open so recording can go on
                if (result == RECORD_RESULT_PAUSED) {
                    return;
                }
                out.close();
            } catch (IOException e) {
                L.e(this, e);
            }
        }

        /**
         * Returns RECORD_RESULT_PAUSED only when the state is PAUSED; leaving RECORDING any other
         * way, a failed read or encoder status 1 give RECORD_RESULT_STOPPED.
         */
        private int recording(AudioRecord audioRecord, short[] buf) {
            int result = RECORD_RESULT_PAUSED;
            for (;;) {
                // Checked before every read, so pause or stopRecord is seen at most one blocking
                // read later.
                int state = getRecordState();
                if (state == YNoteRecorder.PAUSED) {
                    result = RECORD_RESULT_PAUSED;
                    break;
                }
                
                if (state != YNoteRecorder.RECORDING) {
                    result = RECORD_RESULT_STOPPED;
                    break;
                }

                // 读取音频
                int readSize = audioRecord.read(buf, 0, mBufferSize);
                // A negative count is an AudioRecord error code, not a sample count.
                if (readSize < 0) { // when audioRecord framework error, e.g. audioflinger's problem
                    result = RECORD_RESULT_STOPPED;
                    break;
                }

                // show volumn
                double[] waveData;
                waveData = convertWaveData(buf, readSize);
                // The RMS of the normalized samples is posted once per buffer for the listener's
                // volume display.
                mHandler.sendMessage(Message.obtain(mHandler, YNoteRecorder.MESSAGE_VOLUME, volumeRMS(waveData)));
                
                // write data
                try {
                    // Status 1 from the output stream ends the loop as stopped;
                    // SimpleLameOutputStream sets it after a native encode failure.
                    out.write(buf, 0, readSize);
                    // output validation, stop when encoding failed
                    if (out.getStatus() == 1) { // maybe disk is full or some unexpected error
                        result = RECORD_RESULT_STOPPED;
                        break;
                    }
                } catch (IOException e) {
                    String message = e.getMessage();
                    // Only a full disk is reported; any IOException is otherwise dropped and the
                    // loop keeps reading.
                    if ("No space left on device".equals(message)) {
                        L.d(this, "No space left on device.");
                        mHandler.sendEmptyMessage(YNoteRecorder.MESSAGE_SPACE_LIMIT);
                    }
                }
            }
            return result;
        }
    }
    
    public void start() {
        synchronized (STATELOCK) {
            // Calling start while RECORDING throws; from PAUSED it resumes into the same file.
            if (mState != YNoteRecorder.INITIALIZED && mState != YNoteRecorder.PAUSED) {
                throw new IllegalStateException("startRecord() can only be called when the state is inilized or paused.");
            }
            innerStartRecord();
        }
    }

    private void innerStartRecord() {
        // wait for a paused record thread to finish before starting another
        waitForRecordThread();
        mState = RECORDING;
        mRecordThread = new RecordThread();
        mRecordThread.start();
    }
    
    private void waitForRecordThread() {
        // Polls every 100 ms while the caller holds STATELOCK; an interrupt is printed and polling
        // continues.
        while (mRecordThread != null && mRecordThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        synchronized (STATELOCK) {
            // A no-op when already paused and an exception from INITIALIZED; it only sets the
            // state, and the worker finishes on its own.
            if (mState == PAUSED) {
                // do nothing
                return;
            }
            
            if (mState != RECORDING) {
                throw new IllegalStateException("pause() can only be called when the state is recording.");
            }
            mState = PAUSED;
        }
    }
    
    public int getRecordState(){
        return mState;
    }
    
    public boolean isRecording() {
        return mState == RECORDING;
    }

    public void stopRecord() {
        synchronized (STATELOCK) {
            if(mState != INITIALIZED){
                // A worker that ended paused returned without closing output, so it is closed
                // here; a recording worker closes the chain itself once it sees INITIALIZED.
                boolean wasPaused = mState == PAUSED;
                mState = INITIALIZED;
                
                // wait for the record thread to finish
                waitForRecordThread();
                if (wasPaused) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        L.e(this, e);
                    }
                }
            }            
        }
    }
    
    /**
     * Built with the no-argument constructor, so messages are handled on the Looper of the thread
     * that constructs the recorder, and listener calls happen there.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    	    if (msg.what == MESSAGE_VOLUME) {
    	    	mListener.onVolumChanged((Double)msg.obj);
    	    } else if(msg.what == MESSAGE_START_RECORD_FAILED){
    	    	mListener.onError(ERROR_RECORD_FAILED);
    	    } else if(msg.what == MESSAGE_SAVE_FAILED){
    	    	mListener.onError(ERROR_SAVE_FAILED);
    	    } else if(msg.what == MESSAGE_SPACE_LIMIT){
    	    	mListener.onError(ERROR_SPACE_LIMIT);
    	    } else if (msg.what == MESSAGE_JNI_EXCEPTION) {
    	    	mListener.onError(ERROR_JNI_EXCEPTION);
    	    }
    	}
	};
    
	/**
	 * Returns the standard deviation about the mean, so a constant offset does not count as
	 * volume: {0.5, -0.5} gives mean 0, mean square 0.25 and result 0.5. An empty array gives 0.
	 */
	private double volumeRMS(double[] raw) {
		double sum = 0;
		if (raw.length == 0) {
			return sum;
		} else {
			for (int ii = 0; ii < raw.length; ii++) {
				sum += raw[ii];
			}
		}
		double average = sum / raw.length;

		double sumMeanSquare = 0d;
		for (int ii = 0; ii < raw.length; ii++) {
			sumMeanSquare += Math.pow(raw[ii] - average, 2d);
		}
		double averageMeanSquare = sumMeanSquare / raw.length;
		return Math.pow(averageMeanSquare, 0.5d);
	}

    // Converts audio
    private double[] convertWaveData(short[] data, int readSize) {
        double[] waveData = new double[readSize];
        for (int i = 0; i < readSize; i++) {
            waveData[i] = convertToDouble(data, i);
        }
        return waveData;
    }

    private double convertToDouble(short[] data, int index) {
        short sample = data[index];
        // 32767 maps to 1.0 and -32768 to about -1.00003.
        return sample/ 32767.0;
    }
    
    /**
     * Receives RMS volume values, roughly 0 to 1, and ERROR_ codes on mHandler's thread.
     */
    public static interface YNoteRecordListener {
    	
    	public void onVolumChanged(double volume);
    	
    	public void onError(int errorCode);
    }
}
