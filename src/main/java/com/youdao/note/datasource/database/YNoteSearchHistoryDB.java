/*
 * Stores search queries with a timestamp in seconds in one table and keeps at most
 * MAX_SEARCH_HISTORY rows, newest first. The constructor opens the writable database and keeps it
 * in a field that every method uses. Any version change drops and recreates the table, so history
 * is not carried over.
 */
package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;

public class YNoteSearchHistoryDB extends SQLiteOpenHelper implements DataSchema {
    
    private static final int MAX_SEARCH_HISTORY = 256;
    
    private SQLiteDatabase db = null;
    
    public YNoteSearchHistoryDB(Context context) {
        this(context, YNoteApplication.getInstance().getYNoteSearchHistryDBName());
    }
    
    public YNoteSearchHistoryDB(Context context, String dataBaseName) {
        super(context, dataBaseName, null, 1);
        db = super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // query is unique, so saving an existing query replaces its row with a new _id and
        // timestamp, which moves it to the top of the list.
        db.execSQL("create table if not exists search_history ( _id integer primary key autoincrement, query text not null unique, timestamp integer not null);");
        L.d(this, "YNoteSearchHistory table created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        innerResetDataBase();
    }
    
    public void saveQuery(String query) {
        ContentValues values = new ContentValues();
        values.put("query", query);
        // In seconds, so saves within the same second share a timestamp and their relative order
        // is not fixed.
        values.put("timestamp", System.currentTimeMillis() / 1000);
        DBUtils.replaceValues(db, "search_history", values);
        truncate();
    }
    
    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllQuery() {
        return db.query("search_history", null, null, null, null, null, "timestamp desc");
    }
    
    public void clearHistory() {
        db.delete("search_history", null, null);
    }
    
    public void resetDataBase() {
       innerResetDataBase();
    }
    
    /**
     * Drops the table and rebuilds it through onCreate, which leaves an empty history.
     */
    private void innerResetDataBase() {
        db.execSQL("drop table if exists search_history");
        onCreate(db);
    }
    
    /**
     * The cursor is sorted newest first; move(256) from before the first row lands on index 255,
     * so moveToNext visits only the rows past the cap. With 258 rows the 2 oldest are deleted.
     */
    private void truncate() {
        Cursor cursor = getAllQuery();
        try {
            CursorHelper helper = new CursorHelper(cursor);
            if (cursor.getCount() > MAX_SEARCH_HISTORY) {
                cursor.move(MAX_SEARCH_HISTORY);
                while (cursor.moveToNext()) {
                    db.delete("search_history", "_id = ?", new String[] { Integer.toString(helper.getInt("_id")) });
                }
            }
        } finally {
            cursor.close();
        }
    }
    
}
