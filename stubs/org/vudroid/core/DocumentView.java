// Stand-in for the VuDroid PDF renderer (org.vudroid), which no registry serves. Nothing is rendered: opening a document fails, and the caller falls back to its online preview.
package org.vudroid.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;

public class DocumentView extends View {
    public interface LoadDocumentListener {
        void onInitDone();

        void onPageScroll();
    }

    private DecodeService mDecodeService;
    private LoadDocumentListener mListener;

    public DocumentView(Context context) {
        super(context);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initModel(ZoomModel zoomModel, DecodingProgressModel progressModel, CurrentPageModel currentPageModel) {
    }

    public void setListener(LoadDocumentListener listener) {
        mListener = listener;
    }

    public void setDecodeService(DecodeService decodeService) {
        mDecodeService = decodeService;
    }

    public void goToPage(int toPage) {
    }

    public void showDocument() {
    }
}
