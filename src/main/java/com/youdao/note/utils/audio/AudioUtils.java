/*
 * Encodes 16-bit mono PCM recordings into one MP3 with the native SimpleLame encoder, cuts byte
 * buffers into fixed-size pieces, turns a PCM buffer into a decibel level, and checks whether the
 * microphone can record. The encoder and the recorder depend on the same native library, and
 * YNoteRecorder reports whether it loaded. The methods share no state. Each PCM method rebuilds a
 * sample from a low byte and a high byte.
 */
package com.youdao.note.utils.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.youdao.note.exceptions.AudioJniException;
import com.youdao.note.ui.audio.SimpleLame;
import com.youdao.note.ui.audio.YNoteRecorder;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 速记录音工具：PCM 转 MP3、分段、音量计算与录音权限检测。
 * PCM is 16-bit little-endian mono at SAMPLE_RATE, as the shorthand service records it.
 */
public class AudioUtils {

    /**
     * Used as both sample-rate arguments of the encoder and as the rate of the microphone check,
     * so it must match the rate the PCM files were recorded at.
     */
    public static final int SAMPLE_RATE = 16000;
    private static final int MP3_BITRATE = 32;

    /**
     * getRecordState returns this for any failure, not only a refused permission.
     */
    public static final int STATE_NO_PERMISSION = -1;
    public static final int STATE_SUCCESS = 1;

    /** MP3 编码库与录音共用同一个本地库 */
    public static boolean isLoadLibSuccess() {
        return YNoteRecorder.isLoadLibSuccess();
    }

    /**
     * 依次编码多个 PCM 文件，写成一个 MP3 文件
     */
    public static boolean convertPCMtoMp3(List<String> pcmPaths, String mp3Path) {
        FileOutputStream out = null;
        SimpleLame lame = null;
        try {
            // One encoder is built before the loop and used for every file, so their audio follows
            // on in list order in a single MP3 stream.
            lame = new SimpleLame(SAMPLE_RATE, 1, SAMPLE_RATE, MP3_BITRATE);
            out = new FileOutputStream(mp3Path);
            for (String pcmPath : pcmPaths) {
                byte[] pcm = FileUtils.readAudioFile(new File(pcmPath));
                // An unreadable file is skipped and the rest are still encoded; with no readable
                // file the MP3 holds only what the flush returns.
                if (pcm == null) {
                    continue;
                }
                // An odd trailing byte is dropped.
                int samples = pcm.length / 2;
                short[] buffer = new short[samples];
                for (int i = 0; i < samples; i++) {
                    // The low byte is masked so it is not sign-extended, and the shifted high byte
                    // keeps the sign: bytes 0x34,0x12 give 0x1234 (4660), and bytes 0x00,0xFF give
                    // -256.
                    buffer[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                }
                // The output buffer allows 1.25 bytes per sample plus 7200 bytes; one second of
                // audio (16000 samples) gets 27200 bytes.
                byte[] mp3 = new byte[(int) (7200 + samples * 1.25)];
                // The single channel's samples are passed in both buffer arguments.
                int len = lame.doEncode(buffer, buffer, samples, mp3);
                if (len > 0) {
                    out.write(mp3, 0, len);
                }
            }
            // Flushed once, after all the files, so the encoder's buffered tail lands at the end
            // of the stream.
            byte[] tail = new byte[7200];
            int len = lame.doFlush(tail);
            if (len > 0) {
                out.write(tail, 0, len);
            }
            // True even when some input files were skipped as unreadable.
            return true;
        } catch (AudioJniException e) {
            L.e(AudioUtils.class, "encode mp3 failed", e);
        } catch (IOException e) {
            L.e(AudioUtils.class, "write mp3 failed", e);
        } finally {
            // The stream and the encoder are released on success and on failure; a failing doClose
            // is only logged.
            IOUtils.closeQuietly(out);
            if (lame != null) {
                try {
                    lame.doClose();
                } catch (AudioJniException e) {
                    L.e(AudioUtils.class, e);
                }
            }
        }
        // Reached only after an encoder or write error, and the file at mp3Path may then be partly
        // written.
        return false;
    }

    /**
     * 按 size 字节切分前 length 个字节，最后一段可能较短
     */
    public static ArrayList<byte[]> splitBuffer(byte[] data, int length, int size) {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        // For length 10 and size 4 the pieces are 4, 4 and 2 bytes long, and length 0 gives an
        // empty list. size must be positive, or start never moves on, and length must not exceed
        // data.length.
        for (int start = 0; start < length; start += size) {
            int end = Math.min(start + size, length);
            byte[] piece = new byte[end - start];
            System.arraycopy(data, start, piece, 0, piece.length);
            list.add(piece);
        }
        return list;
    }

    /**
     * 16 位 PCM 的音量（分贝），由样本均方值算出
     */
    public static double convertToVolume(byte[] buffer, int readBytes) {
        // A buffer shorter than one sample reads as volume 0, and an odd last byte is ignored.
        int samples = readBytes / 2;
        if (samples <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
            // A squared 16-bit sample is at most 2^30, so it fits in an int before it is added to
            // the double sum.
            sum += s * s;
        }
        double mean = sum / samples;
        // This is 10·log10 of the mean square. If every sample is 100, the mean is 10000 and the
        // result is 40 dB. Full scale gives about 90 dB, and silence gives 0 instead of negative
        // infinity.
        return mean > 0 ? 10 * Math.log10(mean) : 0;
    }

    /**
     * 试着开始录音并读一次数据：没有录音权限（或麦克风被占用）时返回 STATE_NO_PERMISSION
     */
    public static int getRecordState() {
        // A non-positive size is an error code for this rate, channel and encoding, and it is
        // reported as STATE_NO_PERMISSION.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) {
            return STATE_NO_PERMISSION;
        }
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
            record.startRecording();
            // If recording did not start, the microphone is denied or busy.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return STATE_NO_PERMISSION;
            }
            byte[] buffer = new byte[minBuffer];
            // Success needs at least one byte actually read; 0 or a negative error code counts as
            // no permission.
            int read = record.read(buffer, 0, buffer.length);
            return read > 0 ? STATE_SUCCESS : STATE_NO_PERMISSION;
        } catch (Exception e) {
            L.e(AudioUtils.class, "check record state failed", e);
            return STATE_NO_PERMISSION;
        } finally {
            // The recorder is stopped and released on every path so the microphone is freed; an
            // exception from stop is ignored.
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception e) {
                    // not started
                }
                record.release();
            }
        }
    }
}
