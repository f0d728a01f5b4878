// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves. No speech service is reached.
// The recognizer takes the audio and keeps its listening state, but recognizes nothing: no result
// ever arrives, so the recording goes on without text.
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, String> mParams = new HashMap<String, String>();
    private volatile boolean mListening = false;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return mParams.get(key);
    }

    /** 0 means started. */
    public int startListening(RecognizerListener listener) {
        mListening = true;
        return 0;
    }

    public boolean isListening() {
        return mListening;
    }

    public int writeAudio(byte[] buffer, int offset, int length) {
        return 0;
    }

    public void stopListening() {
        mListening = false;
    }

    public void cancel() {
        mListening = false;
    }
}
