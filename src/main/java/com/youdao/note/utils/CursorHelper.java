package com.youdao.note.utils;

import android.database.Cursor;

/**
 * 按列名读取 Cursor 的小工具。查询结果里没有的列返回默认值。
 */
public class CursorHelper {
    private Cursor mCursor;

    public CursorHelper(Cursor cursor) {
        mCursor = cursor;
    }

    public boolean moveToNext() {
        return mCursor.moveToNext();
    }

    private int index(String column) {
        return mCursor.getColumnIndex(column);
    }

    public String getString(String column) {
        int i = index(column);
        return i < 0 ? null : mCursor.getString(i);
    }

    public int getInt(String column) {
        int i = index(column);
        return i < 0 ? 0 : mCursor.getInt(i);
    }

    public long getLong(String column) {
        int i = index(column);
        return i < 0 ? 0 : mCursor.getLong(i);
    }

    public float getFloat(String column) {
        int i = index(column);
        return i < 0 ? 0 : mCursor.getFloat(i);
    }

    public boolean getBoolean(String column) {
        int i = index(column);
        return i >= 0 && mCursor.getInt(i) != 0;
    }
}
