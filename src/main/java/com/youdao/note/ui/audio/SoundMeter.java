/*
 * Records the microphone to an AAC file in an MPEG-4 container through MediaRecorder and reports a
 * smoothed loudness level. The recorder field is shared by every method and is null while nothing
 * records, which turns every other call into a no-op.
 */
package com.youdao.note.ui.audio;

import android.media.MediaRecorder;
import android.os.Environment;

import com.youdao.note.utils.L;

public class SoundMeter {

    private MediaRecorder mRecorder = null;
    private static final double EMA_FILTER = 0.6;
    public static final int MAX_DURATION = 60000;
    private MediaRecorder.OnInfoListener mListener;

    private double mEMA = 0.0;

    public SoundMeter(MediaRecorder.OnInfoListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns silently when external storage is not mounted and does nothing if a recorder already
     * exists; if prepare or start throws, the recorder is released and the field reset so a later
     * call can retry.
     */
    public void start(String audioPath) {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setMaxDuration(MAX_DURATION);
            mRecorder.setOutputFile(audioPath);
            if(mListener!=null){
                mRecorder.setOnInfoListener(mListener);
            }
            try {
                mRecorder.prepare();
                mRecorder.start();
                mEMA = 0.0;
            } catch (Exception e) {
                L.e(this, e.toString());
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    public void stop() {
        if (mRecorder != null) {
            try{
                mRecorder.stop();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            mRecorder.release();
            mRecorder.setOnInfoListener(null);
            mRecorder = null;
        }
    }

    public void pause() {
        if (mRecorder != null) {
            mRecorder.pause();
        }
    }

    public void start() {
        if (mRecorder != null) {
            mRecorder.resume();
        }
    }

    /**
     * Divides the peak amplitude since the previous call by 2700.0; a peak of 5400 gives 2.0.
     */
    public double getAmplitude() {
        if (mRecorder != null) {
            return (mRecorder.getMaxAmplitude() / 2700.0);
        } else {
            return 0;
        }

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Weights the new reading by 0.6 and the old average by 0.4: from 0.0, two readings of 1.0
        // give 0.6 then 0.84.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

}
