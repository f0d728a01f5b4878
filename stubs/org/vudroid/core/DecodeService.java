// Stand-in for the VuDroid PDF renderer (org.vudroid), which no registry serves. Nothing is rendered: opening a document fails, and the caller falls back to its online preview.
package org.vudroid.core;

import android.content.ContentResolver;
import android.view.View;

public interface DecodeService {
    void setContentResolver(ContentResolver contentResolver);

    void setContainerView(View containerView);

    /** Opens the document at path; throws a RuntimeException when it cannot be decoded. */
    void open(String path);

    int getPageCount();

    void recycle();
}
