/*
 * Wraps a Cursor and reads columns of its current row by name, looking up the column index on
 * every call. The wrapper only moves the cursor through moveToNext and never closes it.
 */
package com.youdao.note.utils;

import android.database.Cursor;

/**
 * 按列名读取 Cursor 当前行的值。
 */
public class CursorHelper {

    private Cursor mCursor;

    public CursorHelper(Cursor cursor) {
        mCursor = cursor;
    }

    public boolean moveToNext() {
        return mCursor.moveToNext();
    }

    public String getString(String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks,
        // instead of returning -1.
        return mCursor.getString(mCursor.getColumnIndexOrThrow(columnName));
    }

    public int getInt(String columnName) {
        return mCursor.getInt(mCursor.getColumnIndexOrThrow(columnName));
    }

    public long getLong(String columnName) {
        return mCursor.getLong(mCursor.getColumnIndexOrThrow(columnName));
    }

    public float getFloat(String columnName) {
        return mCursor.getFloat(mCursor.getColumnIndexOrThrow(columnName));
    }

    /** 布尔值以整数存储，非 0 即为 true */
    public boolean getBoolean(String columnName) {
        return mCursor.getInt(mCursor.getColumnIndexOrThrow(columnName)) != 0;
    }
}
