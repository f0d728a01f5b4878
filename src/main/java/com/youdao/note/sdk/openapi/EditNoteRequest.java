/*
 * Request that carries a YNoteContent along with the edit-note type; toBundle writes the type
 * first and adds the content only when one was set.
 */
package com.youdao.note.sdk.openapi;

import android.os.Bundle;

/**
 * Hands a note's content from YNote to the user's app for editing.
 */
public class EditNoteRequest extends BaseMessage {
    private static final String KEY_CONTENT = "com.youdao.note.openapi.content";

    private YNoteContent mContent;

    public EditNoteRequest() {
        super(TYPE_EDIT_NOTE);
    }

    public void setYNoteContent(YNoteContent content) {
        mContent = content;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        // Without setYNoteContent the bundle holds only the type.
        if (mContent != null) {
            bundle.putSerializable(KEY_CONTENT, mContent);
        }
    }
}
