/*
 * Wraps a Cursor and answers getExtras from its own Bundle instead of the wrapped cursor's.
 */
package com.youdao.note.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

public class ExtraCursor extends CursorWrapper {

    private Bundle mExtras;
    
    public static ExtraCursor newInstance(Cursor cursor, Bundle extras) {
        ExtraCursor extraCursor = new ExtraCursor(cursor);
        extraCursor.setExtras(extras);
        return extraCursor;
    }

    /**
     * Leaves the extras null until setExtras is called; newInstance always calls it, so cursors
     * made by newInstance never return null extras.
     */
    public ExtraCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    @SuppressLint("Override")
    public void setExtras(Bundle extras) {
        mExtras = (extras == null) ? Bundle.EMPTY : extras;
    }
    
    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
