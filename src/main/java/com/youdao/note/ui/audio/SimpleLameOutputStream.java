package com.youdao.note.ui.audio;

import android.os.Handler;

import cn.liao189.ynote.helper.media.audio.ShortOutputStream;

import com.youdao.note.exceptions.AudioJniException;
import com.youdao.note.utils.L;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes 16-bit PCM samples to MP3 through SimpleLame, encoding once every shortBufferLen
 * samples. Native failures do not propagate: they are logged, posted to the handler as
 * MESSAGE_JNI_EXCEPTION, and mark status 1.
 */
public class SimpleLameOutputStream extends ShortOutputStream {

    private OutputStream out;
    private SimpleLame simpleLame;
    
    private int shortBufferLen;
    private int mp3BufferLen;
    private int len;
    private short[] shortArrayBuffer; // 把从录音机读取的buf转换成这种类型的，用于编码
    private byte[] mp3Buffer; // 存放编码后的mp3数据
    private Handler mHandler;

    /**
     * @param inSamplerate input file format's sample rate in Hz.
     * @param shortBufferLen input buffer length(in short)
     * @param outChannel output file format's channel count
     * @param out output destination
     * @param outSamplerate output file format sample rate in Hz
     * @param outBitrate ouput file format bit rate in bit/sec
     * @param handler message channel between code and ui
     * @throws AudioJniException
     */
    public SimpleLameOutputStream(OutputStream out, int shortBufferLen, int inSamplerate, int outChannel, int outSamplerate, int outBitrate, Handler handler) throws AudioJniException {
        this.shortBufferLen = shortBufferLen;
        shortArrayBuffer = new short[shortBufferLen];
        // Reserves 7200 bytes plus 2.5 bytes per buffered sample. For example, 1024 samples give
        // 7200 + 1024*2*1.25 = 9760 bytes. Both doEncode and doFlush write into this buffer.
        mp3Buffer = new byte[(int) (7200 + shortArrayBuffer.length * 2 * 1.25)];
        
        this.out = out;
        simpleLame = new SimpleLame(inSamplerate, outChannel, outSamplerate, outBitrate);
        len = 0;
        
        mHandler = handler;
        
    }

    private void flushToUpstreamOutputStream() throws IOException {
        if (len > 0) {
            try {
                // The same array is passed as both channel inputs, and only the first len samples
                // are encoded.
                mp3BufferLen = simpleLame.doEncode(shortArrayBuffer, shortArrayBuffer, len, mp3Buffer);
                status = 2;
                if(mp3BufferLen > 0) {
                    L.d(this, "written to upstream outputstream, byte size=" + mp3BufferLen);
                    out.write(mp3Buffer, 0, mp3BufferLen); // without off/len check
                }
                // len is cleared after doEncode returns. After a JNI failure the buffered samples
                // are dropped, and status 1 is what the recorder loop checks to stop.
                len = 0; // decided by upstream outputstream is fast enough
            } catch (AudioJniException e) { // only do Log now
                L.e(this, e); 
                mHandler.sendEmptyMessage(YNoteRecorder.MESSAGE_JNI_EXCEPTION);
                status = 1;
                len = 0;
            }
        }
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        // Joins byte pairs little-endian: the low byte is masked and the high byte keeps its sign.
        // For example, 0x34, 0x12 gives 0x1234. A trailing odd byte is dropped.
        for (int i = off; i + 1 < off + len /* length overflow check */; i += 2) {
            writeS((buffer[i] & 0xff) + (buffer[i + 1] << 8));
        }
    }

    /**
     * Can't working with this, use @writeS please
     */
    @Override
    public void write(int oneByte) throws IOException {
        throw new UnsupportedOperationException("not implemented, use wirteS please");
    }

    /**
     * Buffers one 16-bit sample and encodes the buffer once it is full.
     * 
     * @param oneShort
     * @throws IOException
     */
    @Override
    public void writeS(int oneShort) throws IOException {
        // Only the low 16 bits are kept. For example, -1 becomes 0xffff, which casts back to the
        // short -1.
        shortArrayBuffer[len] = (short) (oneShort & 0xffff /* trim useless bits */); // force cast 可能会破坏内容，用 mask 来减少破坏
        len++;
        if(len >= shortBufferLen) { // actually len should never be greater than this
            flushToUpstreamOutputStream();
        } else {
            status = 2;
        }
    }

    /**
     * This method is called by stream user to finish before they want to close the stream.
     * Please call it before call close method.
     */
    @Override
    public void flush() throws IOException {
        // encode lefts
        flushToUpstreamOutputStream();
        // flush lame
        try {
            // Runs after the leftover samples are encoded, so the encoder's tail includes them.
            int leftByesNumber = simpleLame.doFlush(mp3Buffer);
            if (leftByesNumber > 0) {
                out.write(mp3Buffer, 0, leftByesNumber);
            }
        } catch (AudioJniException e) { // only do Log now
            L.e(this, e); 
            mHandler.sendEmptyMessage(YNoteRecorder.MESSAGE_JNI_EXCEPTION);
        }
        
        out.flush();
    }
    
    @Override
    public void close() throws IOException {
        // destroy lame
        try {
            // out is closed even if doClose fails. close does not flush, so flush must come first.
            simpleLame.doClose();
        } catch (AudioJniException e) {
            mHandler.sendEmptyMessage(YNoteRecorder.MESSAGE_JNI_EXCEPTION);
        }
        out.close();
    }

}
