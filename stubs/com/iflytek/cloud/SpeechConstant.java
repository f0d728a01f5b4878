// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves. No speech service is reached.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String PARAMS = "params";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String RESULT_TYPE = "result_type";
    public static final String VAD_EOS = "vad_eos";
    public static final String ASR_PTT = "asr_ptt";
    public static final String AUDIO_SOURCE = "audio_source";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
}
