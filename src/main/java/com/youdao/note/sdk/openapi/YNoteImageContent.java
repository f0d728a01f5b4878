package com.youdao.note.sdk.openapi;

import android.net.Uri;

/**
 * An image given by its local path; the uri is kept as text, so that the object can be serialized.
 */
public class YNoteImageContent extends YNoteContentObject {
    private static final long serialVersionUID = 1L;

    private String mPath;
    private String mUri;

    public YNoteImageContent(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public Uri getUri() {
        return mUri == null ? null : Uri.parse(mUri);
    }

    @Override
    public int getType() {
        return 3;
    }
}
