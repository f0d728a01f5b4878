// Stand-in for the audio helper library cn.liao189.ynote.helper.media.audio, which no registry serves.
// There is no noise suppression here: NOISE_SUPPORT is false, so recorders write straight to the
// encoder, and reset only keeps the sample rate.
package cn.liao189.ynote.helper.media.audio;

public class SpeechEnhancement {
    public static final boolean NOISE_SUPPORT = false;

    private static final SpeechEnhancement sInstance = new SpeechEnhancement();
    private int mSampleRate;

    public static SpeechEnhancement getSingleInstance() {
        return sInstance;
    }

    public synchronized void reset(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public int getSampleRate() {
        return mSampleRate;
    }
}
