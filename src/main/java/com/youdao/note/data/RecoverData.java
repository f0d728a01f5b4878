/*
 * Holds one row of a recovery table: an entry id and a retry count, which fromCursor reads from
 * the _id and retry_time columns.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

public class RecoverData extends BaseData {

    public static final int TYPE_NOTE = 0;

    /**
     * Retry limit of two; fromCursor does not check retryTime against it.
     */
    public static final int MAX_RETRY_TIME = 2;

    public String ID;
    public int retryTime;

    public static RecoverData fromCursor(Cursor cursor){
        CursorHelper cr = new CursorHelper(cursor);
        RecoverData data = new RecoverData();
        data.ID = cr.getString("_id");
        data.retryTime = cr.getInt("retry_time");
        return data;
    }

    private static final long serialVersionUID = -3577805223099909283L;

}
