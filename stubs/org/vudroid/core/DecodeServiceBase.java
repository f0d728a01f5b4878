// Stand-in for the VuDroid PDF renderer (org.vudroid), which no registry serves. Nothing is rendered: opening a document fails, and the caller falls back to its online preview.
package org.vudroid.core;

import android.content.ContentResolver;
import android.view.View;

import org.vudroid.pdfdroid.codec.PdfContext;

public class DecodeServiceBase implements DecodeService {
    private final PdfContext mCodecContext;

    public DecodeServiceBase(PdfContext codecContext) {
        mCodecContext = codecContext;
    }

    @Override
    public void setContentResolver(ContentResolver contentResolver) {
    }

    @Override
    public void setContainerView(View containerView) {
    }

    @Override
    public void open(String path) {
        throw new RuntimeException("PDF rendering is not available in this build: " + path);
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public void recycle() {
    }
}
