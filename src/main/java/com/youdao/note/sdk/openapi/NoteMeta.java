package com.youdao.note.sdk.openapi;

import android.database.Cursor;

/**
 * One row of YNote's shared note list: the key column holds the note id, the value column its
 * title.
 */
public class NoteMeta {
    private String mNoteId;
    private String mTitle;

    public void fromCursor(Cursor cursor) {
        mNoteId = cursor.getString(cursor.getColumnIndex("key"));
        mTitle = cursor.getString(cursor.getColumnIndex("value"));
    }
}
