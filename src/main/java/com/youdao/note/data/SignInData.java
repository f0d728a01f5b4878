/*
 * Holds a sign-in record with space, time and total values, which fromCursor builds from one
 * database row.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

public class SignInData extends BaseData {
    private static final long serialVersionUID = 5074650781548432339L;

    private int mSpace;
    private long mTime;
    private long mTotal;

    public int getSpace() {
        return mSpace;
    }
    public void setSpace(int space) {
        mSpace = space;
    }
    public long getTime() {
        return mTime;
    }
    public void setTime(long time) {
        mTime = time;
    }
    public long getTotal() {
        return mTotal;
    }
    public void setTotal(long total) {
        mTotal = total;
    }

    /**
     * Reads the cursor's current row by column name: space as an int, and time and total as longs,
     * matching the field types. A row from a query without these columns cannot fill the record.
     */
    public static SignInData fromCursor(Cursor cursor) {
        CursorHelper cr = new CursorHelper(cursor);
        SignInData data = new SignInData();

        data.setSpace(cr.getInt("space"));
        data.setTime(cr.getLong("time"));
        data.setTotal(cr.getLong("total"));

        return data;
    }
}
