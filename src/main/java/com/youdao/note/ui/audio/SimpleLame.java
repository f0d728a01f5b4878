/*
 * Wraps a native MP3 encoder. A constructor obtains a native handle, and the do methods pass it to
 * the static native functions, turning any LinkageError, such as a missing native library, into
 * AudioJniException.
 */
package com.youdao.note.ui.audio;

import com.youdao.note.exceptions.AudioJniException;

public class SimpleLame {

    /**
     * Native encoder handle returned by init; encode, flush and close all receive it, so they need
     * a constructed instance and belong before doClose.
     */
    private long context;


    /**
     * Uses quality 7 through the private four-argument init overload.
     */
    public SimpleLame(int in_samplerate,int out_chanel,int out_samplerate,int out_bitrate) throws AudioJniException{
        context=init(in_samplerate,out_chanel,out_samplerate,out_bitrate);
    }

    public SimpleLame(int in_samplerate,int out_chanel,int out_samplerate,int out_bitrate,int quality) throws AudioJniException{
        // This goes through doInit, so a LinkageError is converted here.
        context=doInit(in_samplerate,out_chanel,out_samplerate,out_bitrate,quality);
    }

    private long init(int in_samplerate,int out_chanel,int out_samplerate,int out_bitrate) throws AudioJniException{
        return doInit(in_samplerate, out_chanel, out_samplerate, out_bitrate, 7);

    }

    private long doInit(int in_samplerate,int out_chanel,int out_samplerate,int out_bitrate,int quality) throws AudioJniException {
        try {
            return init(in_samplerate, out_chanel, out_samplerate, out_bitrate, quality);
        } catch (LinkageError e) {
            throw new AudioJniException(e);
        }
    }

    /**
     * Encodes the samples from the two channel buffers into mp3buf and returns the native result.
     */
    public int doEncode(short[] buffer_l,short[] buffer_r,int samples,byte[] mp3buf) throws AudioJniException {
        try {
            return encode(context, buffer_l, buffer_r, samples, mp3buf);
        } catch (LinkageError e) {
            throw new AudioJniException(e);
        }
    }

    /**
     * Writes the encoder's remaining output into mp3buf.
     */
    public int doFlush(byte[] mp3buf) throws AudioJniException {
        try {
            return flush(context,mp3buf);
        } catch (LinkageError e) {
            throw new AudioJniException(e);
        }
    }

    public void doClose() throws AudioJniException {
        try {
            SimpleLame.close(context);
        } catch (LinkageError e) {
            throw new AudioJniException(e);
        }
    }

    /**
     * The native functions take the handle explicitly; this static five-argument init differs from
     * the private four-argument instance init above.
     */
    private static native long init(int in_samplerate, int out_chanel, int out_samplerate, int out_bitrate, int quality);

    private static native int encode(long context,short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    private static native int flush(long context,byte[] mp3buf);

    private static native void close(long context);

}
