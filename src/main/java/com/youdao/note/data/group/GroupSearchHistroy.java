/*
 * Reads the query and timestamp columns of the cursor's current row into an entry that exposes
 * only getters.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

/**
 * One row of group_search_history: a query text and the time it was searched.
 */
public class GroupSearchHistroy extends BaseData {

    private static final long serialVersionUID = 2884125870151604522L;

    private String query;
    private long timestamp;

    public static GroupSearchHistroy fromCursor(final Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        GroupSearchHistroy history = new GroupSearchHistroy();
        history.query = helper.getString("query");
        history.timestamp = helper.getLong("timestamp");
        return history;
    }

    public String getQuery() {
        return query;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
