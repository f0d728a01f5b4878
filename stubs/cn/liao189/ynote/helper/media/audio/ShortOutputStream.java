// Stand-in for the audio helper library cn.liao189.ynote.helper.media.audio, which no registry serves.
// An OutputStream of 16-bit samples; status tells the writer how the last write went
// (0: nothing written yet, 1: failed, 2: written).
package cn.liao189.ynote.helper.media.audio;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ShortOutputStream extends OutputStream {
    protected int status = 0;

    /** Writes one sample, in the low 16 bits of oneShort. */
    public abstract void writeS(int oneShort) throws IOException;

    public void write(short[] buffer, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            writeS(buffer[i]);
        }
    }

    public int getStatus() {
        return status;
    }
}
