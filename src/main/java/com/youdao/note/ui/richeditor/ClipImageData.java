package com.youdao.note.ui.richeditor;

import com.youdao.note.utils.io.FileUtils;

/**
 * An image in the editor's copied content: its resource id and the file it comes from. On copy
 * the file is kept in the clipboard folder under the id.
 */
public class ClipImageData {

    private String mResourceId;

    private String mSource;

    public ClipImageData(String resourceId, String source) {
        mResourceId = resourceId;
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public String getTmpPathByResourceId() {
        return FileUtils.getEditorClipBoardImagePathById(mResourceId);
    }
}
