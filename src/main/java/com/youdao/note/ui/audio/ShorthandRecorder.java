/*
 * Records microphone audio while streaming it to the iFlytek cloud speech recognizer, and cuts the
 * recording into sections. Each section becomes an MP3 resource plus one slot of recognized text.
 * RecordThread writes 16-bit mono PCM into short files rolled about every half second and queues
 * their paths; ASRThread polls that queue, keeps each path for the current section and feeds its
 * bytes to the recognizer, whose callbacks append text to the current slot of textContentList.
 * Volume readings go through mHandler to onVAD, which, with the elapsed-time counters fed by
 * updateTime, sets the flags that make ASRThread call onSection. start, pause and stopRecord
 * change mState under STATELOCK; stopRecord waits for both threads, then builds the final section
 * on a background thread and empties the save directory.
 */
package com.youdao.note.ui.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.ShorthandResource;
import com.youdao.note.data.resource.ShorthandResourceMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.audio.ASRUtils;
import com.youdao.note.utils.audio.AudioUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A listener must be set through setShorthandRecorderListener before start, because the handler,
 * onSection and the recognizer callbacks call mListener without a null check.
 */
public class ShorthandRecorder {

    public static final int INITIALIZED = 1;// 录音器已初始化,但未开始录音
    public static final int RECORDING = 2;// 正在录音
    public static final int PAUSED = 8;// 暂停

    /**
     * Message codes handled by mHandler; the values 1, 2, 4 and 1 << 3 = 8 are all distinct.
     */
    public static final int MESSAGE_VOLUME = 1;
    public static final int MESSAGE_START_RECORD_FAILED = 2;
    public static final int MESSAGE_SPACE_LIMIT = 4;
    private static final int MESSAGE_NETWORK_INAVAILABLE = 1 << 3;
    /**
     * Error codes passed to ShorthandRecorderListener.onError by the handler, for a failed
     * recorder start and for a full disk.
     */
    public static final int ERROR_RECORD_FAILED = 1;
    public static final int ERROR_SPACE_LIMIT = 2;

    public static final String ASR_DEFAULT_VOICE = "mandarin";
    public static final String ASR_LANGUAGE_EN_US = "en_us";
    public static final String ASR_LANGUAGE_ZN_CH = "zn_ch";

    private static final int DURATION_INTERVAL = 100;//ASR引擎读取音频数据的时间间隔，毫秒为单位

    private static final int SECTION_MAX_INTERVAL = 60 * 1000;//ASR最大绝对长度
    private static final int SECTION_MIN_INTERVAL = 3 * 1000;//ASR的最小分段
    private static final double SECTION_MIN_VOLUME = 30d;//过低的音量判断为静音，不断句时不更新最小长度

    private int mSampleInRate;

    private static final long RECORD_TIME_INTERVAL = 500L;//500毫秒切换录音文件
    private static final String sSuffix = ".pcm";
    private static final String sDirAppendString = "Resource";
    private ShorthandResourceMeta shorthandMeta;
    /**
     * PCM piece paths of the current section in recording order; onSection joins them into one MP3
     * and then clears the list.
     */
    private List<String> pcmList = new ArrayList<>();

    private static final String sAPPID = "YOUR_APP_ID";
    private SpeechRecognizer mIat;

    private String mEngineType = "cloud";

    private boolean isNeedShowNetworkDialog = true;
    private boolean isDialogShowing = false;
    /**
     * isSection is set by onVAD on the handler's thread and consumed by ASRThread, which then
     * calls onSection(false); the manual and one-minute flags make that call produce a section
     * even when the current text slot is empty.
     */
    private boolean isSection = false;
    private boolean isManualSection = false;
    private boolean isOneMinuteSection = false;
    /**
     * Quiet time since the last loud buffer or section cut, grown by updateTime and reset by onVAD
     * whenever volume exceeds SECTION_MIN_VOLUME.
     */
    private long mSectionMinTimeMs = 0l;
    /**
     * Time since the last forced cut; once it reaches SECTION_MAX_INTERVAL, onVAD requests a
     * one-minute section.
     */
    private long mSectionMaxTimeMs = 0L;
    /**
     * Running total fed by updateTime, starting from the constructor's totalTimeMs; mLastTimesMs
     * holds this total at the previous section boundary, so their difference is the length of the
     * section being built.
     */
    private long mTotalTimeMs = 0l;
    private long mLastTimesMs = 0L;

    /**
     * Index into textContentList of the slot for the section being recorded; onSection appends a
     * new empty slot and then advances this by one.
     */
    private int mRecognizerPosition = 0;
    /**
     * Slot that receives results of the current recognizer session; it stays on the old index
     * after a cut until that session ends, so late results land in the section where the speech
     * began.
     */
    private int lastPositon = 0;

    private ASRThread mASRThread;
    private RecordThread mRecordThread;

    private long mFileCreateTime;
    private long mCurrentTime;
    private int mBufferSizeInBytes;
    private String mFileSaveDir;
    private String mFileSavePath;
    private String ownerId;
    private FileOutputStream output;
    private File mFile;
    /**
     * A concurrent queue because RecordThread offers paths while ASRThread and stopRecord's
     * background task poll them.
     */
    private Queue<String> filesQueue;
    /**
     * One recognized-text string per section; the constructor pre-fills entries up to
     * mRecognizerPosition, so get(mRecognizerPosition) has an entry from the start.
     */
    private List<String> textContentList;

    private Context mContext;

    /**
     * The init result code is ignored here.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int i) {
        }
    };
    /**
     * 录音状态锁对象。
     */
    private final Object STATELOCK = new Object();
    /**
     * getRecordState reads this without taking STATELOCK; both worker threads poll it to decide
     * when to return.
     */
    private Integer mState = INITIALIZED;
    private ShorthandRecorderListener mListener = null;
    /**
     * 录音器状态监听。
     */
    public interface ShorthandRecorderListener{

        /**
         * 通知音量变化。
         * @param volume  音量
         */
        void onVolumChanged(double volume);

        /**
         * 通知录音错误。
         */
        void onError(int error);

        /**
         * Called once per finished section with its MP3 metadata; isLast is true only for the
         * section built from stopRecord.
         */
        void onSection(ShorthandResourceMeta meta, boolean isLast);

        /**
         * Delivers each recognized fragment with the slot index it belongs to; fragments add to
         * the slot's text rather than replace it.
         */
        void onTextChange(int position, String text);

        /**
         * Called before a section's MP3 conversion, with the running total time at that section
         * boundary.
         */
        void addDefaultListItem(long totalTimeMs, boolean isLast);
    };

    /**
     * recognizePosition and totalTimeMs let a new recorder continue earlier work: text slots and
     * section durations resume from those values.
     */
    public ShorthandRecorder(Context context, int sampleInRate, String fileSaveDir, String ownerId, int recognizePosition, long totalTimeMs) throws FileNotFoundException {
        mSampleInRate = sampleInRate;
        // Plain concatenation with no separator, so a directory argument of "/a/b/" becomes
        // "/a/b/Resource".
        mFileSaveDir = fileSaveDir + sDirAppendString;
        // Minimum AudioRecord buffer for mono 16-bit PCM at this rate; RecordThread sizes both the
        // recorder and its read buffer with it.
        mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleInRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mContext = context;

        this.ownerId = ownerId;
        this.mRecognizerPosition = recognizePosition;
        this.lastPositon = recognizePosition;
        this.mLastTimesMs = totalTimeMs;
        this.mTotalTimeMs = totalTimeMs;

        // The recognizer is created after SpeechUtility is set up with the app id, and
        // setSpeechParams needs mIat, so these three steps keep this order.
        SpeechUtility.createUtility(mContext, "appid=" + sAPPID);
        mIat = SpeechRecognizer.createRecognizer(mContext, mInitListener);
        setSpeechParams();

        filesQueue = new ConcurrentLinkedQueue<>();
        textContentList = new ArrayList<>();

        // Fills slots 0 through mRecognizerPosition; for example, position 2 gives three empty
        // strings.
        for (int i = 0; i <= mRecognizerPosition; i++) {
            textContentList.add("");
        }
    }
    /**
     * 开始录音。
     * @note 该方法在状态为INITIALIZED或者PAUSED时才可以被调用,否则会抛出一个IllegalStateException。
     * pause()方法后调用该方法会继续录制。
     */
    public void start(){
        // Both threads are new objects on each call, so a resumed recording runs fresh threads
        // that reuse the PCM file left open by the pause.
        synchronized (STATELOCK) {
            if (mState != INITIALIZED && mState != PAUSED) {
                throw new IllegalStateException("startRecord() can only be called when the state is inilized or paused.");
            }
            mState = RECORDING;
            mRecordThread = new RecordThread();
            mRecordThread.start();

            mASRThread = new ASRThread();
            mASRThread.start();
        }
    }

    public void pause() {
        synchronized (STATELOCK) {
            // This runs before the state check, so listening stops even when pause() then throws
            // because the state is INITIALIZED.
            mIat.stopListening();
            // A second pause() does nothing instead of throwing.
            if (mState != PAUSED) {
                if (mState != RECORDING) {
                    throw new IllegalStateException("pause() can only be called when the state is recording.");
                }
                mState = PAUSED;
            }
        }
    }

    public void stopRecord() {
        synchronized (STATELOCK) {
            // Calling stopRecord on an already stopped recorder does nothing.
            if (mState != INITIALIZED) {
                // 流录音保存的文件必须在线程到达最后能判断的地方才可以停止并删除该文件。
                mState = INITIALIZED;
                mIat.stopListening();

                // Both threads exit once mState is no longer RECORDING; neither of them takes
                // STATELOCK, so they can finish while this loop holds it.
                while (mRecordThread.isAlive() || mASRThread.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A paused run leaves its file open; it is closed and queued here.
                if (output != null) {
                    try {
                        output.close();
                        output = null;
                        filesQueue.offer(mFileSavePath);
                    } catch (IOException e) {
                        L.e(this, e);
                    }
                }

                // The MP3 conversion runs off the calling thread. onSection(true) always builds a
                // section because isLastSection bypasses the empty-text skip, and the PCM pieces
                // are deleted only after they have been converted.
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        String path;
                        // Collects the pieces RecordThread queued but ASRThread never read, so the
                        // last MP3 includes them.
                        while ((path = filesQueue.poll()) != null) {
                            pcmList.add(path);
                        }
                        onSection(true);
                        FileUtils.deleteDirFiles(mFileSaveDir);
                    }
                });
            }
        }
    }

    /**
     * Setting the max counter to SECTION_MAX_INTERVAL makes the next onVAD call take the
     * one-minute branch and raise isSection, and isManualSection keeps onSection from skipping an
     * empty slot. The cut happens only after another volume message reaches onVAD.
     */
    public void manualSection() {
        mSectionMaxTimeMs = SECTION_MAX_INTERVAL;
        mIat.stopListening();
        isManualSection = true;
    }

    /**
     * Runs for one RECORDING period. It returns on pause, on stop, or when the first
     * startListening call returns nonzero; start() creates a new one on resume.
     */
    public class ASRThread extends Thread {
        @Override
        public void run() {
            int ret = 0; // 函数调用返回值

            ret = mIat.startListening(mRecognizerListener);
            if (ret != 0) {
                return;
            }

            // The loop does not sleep when the queue is empty; its only pauses come from
            // readAudio's per-chunk sleeps.
            while (true) {
                int state = getRecordState();
                if (state == PAUSED)
                    return;

                if (state == RECORDING) {
                    // While offline, a message is posted on every pass and the handler shows the
                    // dialog only once. While online with no dialog up, the dialog is re-armed for
                    // the next outage.
                    if (!NetworkUtils.checkNetwork()) {
                        mHandler.sendEmptyMessage(MESSAGE_NETWORK_INAVAILABLE);
                    } else if (!isDialogShowing) {
                        isNeedShowNetworkDialog = true;
                    }

                    // The recognizer stops after VAD_EOS silence, after manualSection and after a
                    // cut in onSection, so listening is restarted here before more audio is
                    // written.
                    if (!mIat.isListening()) {
                        mIat.startListening(mRecognizerListener);
                    }

                    // Cuts happen here, between pieces, so a PCM piece never spans two sections.
                    if (isSection) {
                        onSection(false);
                    }

                    // Takes at most one piece per pass and adds it to pcmList before feeding it,
                    // so the section's MP3 holds every piece sent for recognition.
                    if (!filesQueue.isEmpty()) {
                        String str = filesQueue.poll();
                        if(!TextUtils.isEmpty(str)){
                            pcmList.add(str);
                            readAudio(str);
                        }
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Event code checked in onEvent; when it arrives, the result slot moves to the current
     * section.
     */
    private static final int END_SPEECH = 22002;

    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
        }

        @Override
        public void onBeginOfSpeech() {
            // A new speech session writes to the section that is current when it begins.
            lastPositon = mRecognizerPosition;
        }


        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLastResult) {
            // Turns the JSON result format chosen in setSpeechParams into plain text.
            String result = ASRUtils.parseASRResult(recognizerResult.getResultString());
            mListener.onTextChange(lastPositon, result);

            // onSection tests this slot for emptiness to decide whether a silence cut is worth
            // making.
            textContentList.set(lastPositon, textContentList.get(lastPositon) + result);

            // After a session's final result, the next session writes to the newest section.
            if (isLastResult) {
                lastPositon = mRecognizerPosition;
            }
        }


        @Override
        public void onError(SpeechError speechError) {
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {
            if (i == END_SPEECH) {
                lastPositon = mRecognizerPosition;
            }
        }
    };

    /**
     * Closes the current section: it appends and moves to a new text slot, then, if the native
     * audio library loaded, builds an MP3 resource from pcmList and reports it. ASRThread calls it
     * with false and stopRecord's background task with true.
     */
    public void onSection(boolean isLastSection){
        // A silence cut is skipped when nothing was recognized for this section; its pieces stay
        // in pcmList and join the next section.
        if (TextUtils.isEmpty(textContentList.get(mRecognizerPosition)) && !isManualSection && !isOneMinuteSection && !isLastSection){
            isSection = false;
            return;
        } else {
            textContentList.add("");
        }

        mRecognizerPosition += 1;

        if (AudioUtils.isLoadLibSuccess()) {
            // Ends the running session so later audio starts a new one bound to the new slot; for
            // the last section, stopRecord has already stopped listening.
            if (!isLastSection && mIat.isListening()) {
                mIat.stopListening();
            }

            shorthandMeta = null;
            ShorthandResource shorthandResource = ResourceUtils.genEmptyShorthandResource(ownerId);
            shorthandMeta = shorthandResource.getMeta();
            // Example: a previous boundary at 10000 ms and a total of 25000 ms give a 15000 ms
            // section, and 25000 becomes the next boundary.
            long durationTimeMs = mTotalTimeMs - mLastTimesMs;
            mLastTimesMs = mTotalTimeMs;
            mListener.addDefaultListItem(mTotalTimeMs, isLastSection);

            shorthandMeta.setDurationTimeMs(durationTimeMs);
            String mp3Path = YNoteApplication.getInstance().getDataSource().getResourcePath(shorthandMeta);
            AudioUtils.convertPCMtoMp3(pcmList, mp3Path);
            shorthandMeta.setLength(FileUtils.getFileSize(mp3Path));
            mListener.onSection(shorthandMeta, isLastSection);
        }

        // This also runs when the library failed to load, so those pieces are then left out of
        // every MP3.
        pcmList.clear();
        isSection = false;
        isManualSection = false;
        isOneMinuteSection = false;
    }

    /**
     * Reads a whole PCM piece, splits it into 4800-byte chunks and writes them to the recognizer
     * with a DURATION_INTERVAL sleep after each. It stops early once the state leaves RECORDING;
     * the rest of the piece is not recognized but stays in pcmList for the MP3.
     */
    private void readAudio(String str) {
        byte[] data = FileUtils.readAudioFile(new File(str));
        if (data != null) {
            ArrayList<byte[]> byteList = AudioUtils.splitBuffer(data, data.length, 4800);
            for(int i=0; i < byteList.size() && getRecordState() == RECORDING;i++){
                mIat.writeAudio(byteList.get(i), 0, byteList.get(i).length);

                try {
                    Thread.sleep(DURATION_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An unreadable piece cancels the recognizer session and shows a toast; ASRThread
            // starts listening again on its next pass.
            mIat.cancel();
            UIUtilities.showToast(mContext, R.string.shorthand_read_error);
        }
    }

    /**
     * Also stamps mFileCreateTime, which recording() compares against to roll files; the name is
     * that time in milliseconds plus .pcm, as in <dir>/<millis>.pcm.
     */
    private String genFileSavePath(String path){
        mFileCreateTime = System.currentTimeMillis();
        File fileParent = new File(mFileSaveDir);
        if(!fileParent.exists()){
            fileParent.mkdirs();
        }

        String filePath = mFileSaveDir + File.separator + mFileCreateTime + sSuffix;
        return filePath;
    }

    /**
     * Can be called while listening: the session is stopped, the parameters are cleared and set
     * again, and listening restarts.
     */
    public void setSpeechParams() {
        boolean isListening = false;
        if (mIat.isListening()) {
            mIat.stopListening();
            isListening = true;
        }
        mIat.setParameter(SpeechConstant.PARAMS, null);

        // 设置听写引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");

        // End of speech is detected after 2500 ms of silence; the recognizer then stops and
        // ASRThread restarts it.
        mIat.setParameter(SpeechConstant.VAD_EOS, "2500");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "1");
        // With -1 the recognizer takes its audio from writeAudio, which readAudio supplies, rather
        // than opening the microphone itself.
        mIat.setParameter(SpeechConstant.AUDIO_SOURCE, "-1");

        // 设置语言区域
        String voiceName = Configs.getInstance().getString("asr_accent", ASR_DEFAULT_VOICE);
        // The stored accent setting also picks the language: en_us selects English, and any other
        // value selects zh_cn with that value as the accent, mandarin by default.
        if (voiceName.equals(ASR_LANGUAGE_EN_US)) {
            mIat.setParameter(SpeechConstant.LANGUAGE, ASR_LANGUAGE_EN_US);
        } else {
            mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
            mIat.setParameter(SpeechConstant.ACCENT, voiceName);
        }

        if (isListening) {
            mIat.startListening(mRecognizerListener);
        }
    }

    /**
     * 录音状态获取。
     * @return 录音状态。
     */
    public int getRecordState(){
        return mState;
    }

    public boolean isRecording() {
        return mState == RECORDING;
    }

    /**
     * Captures microphone audio for one RECORDING period into rolled PCM pieces; on pause it
     * leaves the current piece open for the next period, and otherwise it closes and queues it.
     */
    public class RecordThread extends Thread {

        /**
         * RECORD_RESULT_PAUSED keeps the piece open; RECORD_RESULT_STOPPED makes run() close and
         * queue it.
         */
        public final static int RECORD_RESULT_PAUSED = 0;
        public final static int RECORD_RESULT_STOPPED = 1;
        public final static int RECORD_RESULT_NOSTOPPED = 2;

        @Override
        public final void run() {
            AudioRecord record = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, mSampleInRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes);
            boolean normalStop = false;

            try {
                final byte[] buffer = new byte[mBufferSizeInBytes];
                // Raises the thread's priority so reads are scheduled ahead of normal work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                try {
                    // A failed start is reported through the handler before returning; only the
                    // outer finally runs, so the recorder is released but not stopped.
                    record.startRecording();
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(MESSAGE_START_RECORD_FAILED);
                    return;
                }
                try {

                    // A recorder that did not enter the recording state is reported, yet
                    // recording() still runs; it ends when read returns a negative code or the
                    // state changes.
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        mHandler.sendEmptyMessage(MESSAGE_START_RECORD_FAILED);
                    }
                    int recordResult = recording(record, buffer);
                    if (recordResult == RECORD_RESULT_PAUSED) {
                        normalStop = true;
                    } else if (recordResult == RECORD_RESULT_STOPPED) {
                        normalStop = false;
                    }

                } finally {
                    record.stop();
                }

            } finally {
                try {
                    // Release errors are ignored so that the piece can still be closed below.
                    record.release();
                } catch (Exception ex) {
                    // 吞下
                }
            }

            // 暂停时不关闭当前录音文件
            if (normalStop) {
                return;
            }

            try {
                // Reached on a STOPPED result, including a failed read, so the last piece is
                // queued for ASRThread or for stopRecord's drain.
                output.flush();
                output.close();
                output = null;
                filesQueue.offer(mFileSavePath);
            } catch (IOException e) {
                L.e(this, e);
            }
        }

        /**
         * Reads buffers into the current piece until the state changes or a read fails. Each pass
         * checks rollover first and state second, so a piece that is due to roll is queued before
         * a pause or stop is acted on.
         */
        private int recording(AudioRecord record, byte[] buffer) {
            int readbytes = 0;
            // After a pause the open file is kept; the first pass rolls and queues it.
            if (output == null) {
                genOutputFile();
            }

            // 在录音状态为RECORDING时循环读音频数据并写文件。
            while (true) {
                mCurrentTime = System.currentTimeMillis();

                // Example: a piece created at 1000 ms and a pass at 1501 ms give 501 > 500, so the
                // piece is closed and queued and a new one opened; pieces therefore hold a little
                // over 500 ms, depending on how long read blocks.
                if (mCurrentTime - mFileCreateTime > RECORD_TIME_INTERVAL) {
                    try {
                        output.flush();
                        output.close();
                        filesQueue.offer(mFileSavePath);
                    } catch (IOException e) {
                        L.e(this, e);
                    }

                    genOutputFile();
                }

                int state = getRecordState();
                if (state == PAUSED){
                    return RECORD_RESULT_PAUSED;
                }else if (state != RECORDING){
                    return RECORD_RESULT_STOPPED;
                }

                // Blocks until the buffer is filled or an error code is returned.
                readbytes = record.read(buffer, 0, buffer.length);

                if (readbytes < 0)
                    break;

                // Each reading goes to the handler's thread, where it drives the listener and the
                // silence detection in onVAD.
                double volume = AudioUtils.convertToVolume(buffer, readbytes);
                mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_VOLUME, volume));

                try {
                    output.write(buffer, 0, readbytes);
                } catch (IOException e) {

                    // check space limit
                    if ("No space left on device".equals(e.getMessage())) {
                        L.d(this, "No space left on device.");
                        mHandler.sendEmptyMessage(MESSAGE_SPACE_LIMIT);
                    }
                }
            }

            return RECORD_RESULT_STOPPED;
        }

        /**
         * Opens a new piece and makes it the target of output and mFileSavePath.
         */
        private void genOutputFile() {
            //gen file
            mFileSavePath = genFileSavePath(mFileSaveDir);
            mFile = new File(mFileSavePath);

            try {
                output = new FileOutputStream(mFile);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructed the recorder, and the volume and error callbacks arrive on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_VOLUME:
                    double volume = (double) msg.obj;
                    mListener.onVolumChanged(volume);
                    onVAD(volume);
                    break;
                case MESSAGE_START_RECORD_FAILED:
                    mListener.onError(ERROR_RECORD_FAILED);
                    break;
                case MESSAGE_NETWORK_INAVAILABLE:
                    // isDialogShowing prevents repeats while the dialog is up; after OK,
                    // isNeedShowNetworkDialog stays false until ASRThread sees the network again.
                    if (!isDialogShowing && isNeedShowNetworkDialog) {//避免showdialog被重复调用
                        showRequstNeteworkDialog();
                        isDialogShowing = true;
                    }
                    break;
                case MESSAGE_SPACE_LIMIT:
                    mListener.onError(ERROR_SPACE_LIMIT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The dialog cannot be cancelled, so only OK clears isDialogShowing.
     */
    private void showRequstNeteworkDialog(){
        new YNoteDialogBuilder(mContext).setMessage(R.string.request_network_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShowing = false;
                        isNeedShowNetworkDialog = false;
                    }
                })
                .setCancelable(false).create().show();
    }

    /**
     * Called for each volume reading. Reaching 60 s forces a one-minute section and resets both
     * counters; 3 s of quiet requests an ordinary section, resetting the max counter only when the
     * slot already holds text, so silent stretches still reach the one-minute cut. A loud buffer
     * resets the quiet counter after these checks. Example: three updateTime(1000) calls with
     * volume at most 30 give 3000 ms, so the next call sets isSection.
     */
    public void onVAD(double volume) {
        if(mSectionMaxTimeMs >= SECTION_MAX_INTERVAL){
            isSection = true;
            isOneMinuteSection = true;
            mSectionMinTimeMs = 0l;
            mSectionMaxTimeMs = 0l;
        }else if(mSectionMinTimeMs >= SECTION_MIN_INTERVAL){
            isSection = true;
            mSectionMinTimeMs = 0l;
            if (!TextUtils.isEmpty(textContentList.get(mRecognizerPosition))) {
                mSectionMaxTimeMs = 0L;
            }
        }

        if(volume > SECTION_MIN_VOLUME){
            mSectionMinTimeMs = 0l;
        }
    }

    public void setShorthandRecorderListener(ShorthandRecorderListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Elapsed time supplied by the caller advances the quiet counter, the one-minute counter and
     * the running total used for section durations by the same amount.
     */
    public void updateTime(long time) {
        this.mSectionMinTimeMs +=  time;
        this.mSectionMaxTimeMs +=  time;
        this.mTotalTimeMs +=  time;
    }
}
