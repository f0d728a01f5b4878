// Stand-in for the VuDroid PDF renderer (org.vudroid), which no registry serves. Nothing is rendered: opening a document fails, and the caller falls back to its online preview.
package org.vudroid.core.events;

public interface DecodingProgressListener {
    void decodingProgressChanged(int currentlyDecoding);
}
