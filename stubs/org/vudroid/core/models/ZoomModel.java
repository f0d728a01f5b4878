// Stand-in for the VuDroid PDF renderer (org.vudroid), which no registry serves. Nothing is rendered: opening a document fails, and the caller falls back to its online preview.
package org.vudroid.core.models;

import java.util.ArrayList;
import java.util.List;

public class ZoomModel {
    private final List<Object> mListeners = new ArrayList<Object>();

    public void addEventListener(Object listener) {
        mListeners.add(listener);
    }
}
