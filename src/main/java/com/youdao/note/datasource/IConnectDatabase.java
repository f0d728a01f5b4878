/*
 * Contract for a Serializable object that maps itself to a SQLite table: it names its table and
 * schema, creates the table, and adds, queries or removes its own data through a database passed
 * in.
 */
package com.youdao.note.datasource;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public interface IConnectDatabase extends Serializable {
    void addOrUpdate(SQLiteDatabase db);
    String getTableName();
    String getSchema();
    ContentValues getContentValues();
    /**
     *  @return number of deleted items
     * **/
    int remove(SQLiteDatabase db);
    boolean query(SQLiteDatabase db);
    void createTable(SQLiteDatabase db);
}
