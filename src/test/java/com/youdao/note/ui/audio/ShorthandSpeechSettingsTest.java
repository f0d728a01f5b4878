/*
 * Checks that ShorthandRecorder sets its recognizer's language and accent from the stored
 * "asr_accent" choice. The test reads the recognizer out of the recorder by reflection, changes
 * the config, and calls setSpeechParams again after each change.
 */
package com.youdao.note.ui.audio;

import static org.junit.Assert.assertEquals;

import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.youdao.note.datasource.Configs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The shorthand recorder sets up its speech recognizer from the accent the user chose in the
 * record header ("asr_accent"); recording and recognition themselves need the device and the
 * native encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class ShorthandSpeechSettingsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SpeechRecognizer recognizerOf(ShorthandRecorder recorder) throws Exception {
        // Reads the private mIat field by reflection, so renaming that field in ShorthandRecorder
        // makes this test fail with NoSuchFieldException before any assert runs.
        Field field = ShorthandRecorder.class.getDeclaredField("mIat");
        field.setAccessible(true);
        return (SpeechRecognizer) field.get(recorder);
    }

    @Test
    public void accentFollowsTheUsersChoiceAndDefaultsToMandarin() throws Exception {
        // No accent has been chosen yet, so the constructor must already have applied the Mandarin
        // default, with language zh_cn.
        ShorthandRecorder recorder = new ShorthandRecorder(RuntimeEnvironment.getApplication(), 16000,
                mFolder.getRoot().getPath(), null, 0, 0);
        SpeechRecognizer recognizer = recognizerOf(recorder);
        assertEquals("zh_cn", recognizer.getParameter(SpeechConstant.LANGUAGE));
        assertEquals(ShorthandRecordHeadView.ASR_ACCENT_MANDARIN, recognizer.getParameter(SpeechConstant.ACCENT));

        Configs.getInstance().set("asr_accent", ShorthandRecordHeadView.ASR_ACCENT_CANTONESE);
        // setSpeechParams is called again so the recognizer reads the stored accent anew; the
        // assert reads the parameter straight back from the same recognizer.
        recorder.setSpeechParams();
        assertEquals(ShorthandRecordHeadView.ASR_ACCENT_CANTONESE, recognizer.getParameter(SpeechConstant.ACCENT));

        Configs.getInstance().set("asr_accent", ShorthandRecordHeadView.ASR_ACCENT_EN_US);
        // Choosing US English changes the language parameter itself (zh_cn to en_us), not only the
        // accent.
        recorder.setSpeechParams();
        assertEquals("en_us", recognizer.getParameter(SpeechConstant.LANGUAGE));
    }
}
