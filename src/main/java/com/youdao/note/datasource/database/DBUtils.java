/*
 * Static SQLite helpers: a replace that reports success as a boolean instead of throwing, a
 * builder for table-qualified column names, and an escaper for text used in LIKE patterns.
 */
package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBUtils {
    private static final String TAG = "DBUtils";

    /**
     * replaceOrThrow inserts the row, or replaces any row that conflicts on a unique or primary
     * key; any exception is logged and turns into false.
     */
    public static boolean replaceValues(SQLiteDatabase db, String table, ContentValues v) {
        boolean ret = false;
        try {
            db.replaceOrThrow(table, null, v);
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "insert " + v + " into table " + table + " faile", e);
        }
        return ret;
    }
    
    public static String getColumnName(String tableName, String columnName) {
        return tableName + "." + columnName;
    }
    
    /**
     * Prefixes each wildcard, bracket and special character, including '!' itself, with '!', and
     * doubles single quotes; for example a_b'c becomes a!_b''c.
     */
    public static String escape(String query) {
        StringBuilder ret = new StringBuilder(query.length());
        for (char ch : query.toCharArray()) {
            switch (ch) {
                case '_':
                case '[':
                case ']':
                case '(':
                case ')':
                case '/':
                case '!':
                case '%':
                case '&':
                    ret.append('!').append(ch);
                    break;
                case '\'':
                    // doubled: this quote here, the other one in default
                    ret.append(ch);
                    // falls through
                default:
                    ret.append(ch);
                    break;
            }
        }
        return ret.toString();
    }
}
