package com.youdao.note.sdk.openapi;

import android.os.Bundle;

/**
 * Asks YNote to open the note with the given id.
 */
public class OpenNoteRequest extends BaseMessage {
    private static final String KEY_NOTE_ID = "com.youdao.note.openapi.noteId";

    private String mNoteId;

    public OpenNoteRequest(String noteId) {
        super(TYPE_OPEN_NOTE);
        mNoteId = noteId;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString(KEY_NOTE_ID, mNoteId);
    }
}
