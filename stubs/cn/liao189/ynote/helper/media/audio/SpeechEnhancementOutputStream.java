// Stand-in for the audio helper library cn.liao189.ynote.helper.media.audio, which no registry serves.
// Speech enhancement passes the audio through unchanged to the stream it wraps.
package cn.liao189.ynote.helper.media.audio;

import java.io.IOException;

public class SpeechEnhancementOutputStream extends ShortOutputStream {
    private final ShortOutputStream out;

    public SpeechEnhancementOutputStream(ShortOutputStream out) {
        this.out = out;
    }

    @Override
    public void writeS(int oneShort) throws IOException {
        out.writeS(oneShort);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        out.write(buffer, off, len);
    }

    @Override
    public int getStatus() {
        return out.getStatus();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
