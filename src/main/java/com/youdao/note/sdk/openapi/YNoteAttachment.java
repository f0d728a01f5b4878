package com.youdao.note.sdk.openapi;

import android.net.Uri;

import java.io.File;

/**
 * A file given by its local path; the name defaults to the path's file name.
 */
public class YNoteAttachment extends YNoteContentObject {
    private static final long serialVersionUID = 1L;

    private String mPath;
    private String mUri;
    private String mName;

    public YNoteAttachment(String path) {
        mPath = path;
        mName = new File(path).getName();
    }

    public String getPath() {
        return mPath;
    }

    public Uri getUri() {
        return mUri == null ? null : Uri.parse(mUri);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public int getType() {
        return 4;
    }
}
