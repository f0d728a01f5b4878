/*
 * Keeps a SQLite table that links an app key and an SDK key to a package name, app name and
 * source. PackageInfo turns a row into fields and back through ContentValues and Cursor.
 * getPackageInfo looks up one key, first against app_key and then against sdk_key.
 * updatePackageInfo merges an incoming record with the stored row found by either key, deletes the
 * rows holding those keys and inserts the merged row, and the list overload runs many updates
 * inside one data-source transaction. createTable has to have run before any lookup or update.
 */
package com.youdao.note.datasource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.database.DBUtils;
import com.youdao.note.utils.CursorHelper;

import java.util.List;

/**
 * app_key / sdk_key 到包名的映射表
 */
public class AppKeyToPackage {
    
    /**
     * Plain holder whose fields map to the table columns named by the constants below.
     */
    public static class PackageInfo {
        public String mAppKey;
        public String mAppName;
        public String mAppSrc;
        public String mPackage;
        public String mSDKKey;
        
        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            values.put(APP_KEY, mAppKey);
            values.put(PACKAGE, mPackage);
            values.put(APP_NAME, mAppName);
            values.put(APP_SRC, mAppSrc);
            values.put(APP_SDK_KEY, mSDKKey);
            return values;
        }
        
        /**
         * Reads the row the cursor points at now, so the caller must move the cursor there first.
         */
        public static PackageInfo fromCursor(Cursor c) {
            PackageInfo pi = new PackageInfo();
            CursorHelper ch = new CursorHelper(c);
            pi.mAppKey = ch.getString(APP_KEY);
            pi.mSDKKey = ch.getString(APP_SDK_KEY);
            pi.mAppName = ch.getString(APP_NAME);
            pi.mAppSrc = ch.getString(APP_SRC);
            pi.mPackage = ch.getString(PACKAGE);
            return pi;
        }
    }
    
    public interface IField {
        public static final String consumerName = "consumerName"; // 平台 
        public static final String consumerKey = "consumerKey"; // 签名 
        public static final String appPackageDownload = "appPackageDownload";
        public static final String appPackageName = "appPackageName"; // 包名   
    }
    
    public static final String TABLE_NAME = "app_package";
    public static final String APP_KEY = "app_key";
    public static final String APP_SDK_KEY = "sdk_key";
    public static final String PACKAGE = "package";
    public static final String APP_NAME = "app_name";
    public static final String APP_SRC = "app_src";
    /**
     * The table has no primary key or unique constraint. Rows with the same key are kept from
     * piling up only by the deletes in updatePackageInfo.
     */
    public static final String CREATE_APP_PACKAGE_TABLE = "create table if not exists app_package(" +
            "app_key text ,sdk_key text , app_src text, app_name text," +
            "package text);";
    
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_APP_PACKAGE_TABLE);
    }
    
    
    /**
     * Fills each empty field of pi from the stored row and so changes the object passed in.
     * Example: the stored row has app_key A, sdk_key S and package p, and pi has only sdk_key S
     * and package q. The row is found through S, pi gets app_key A, the rows holding A or S are
     * deleted, and one row with A, S and q is inserted.
     */
    public static void updatePackageInfo(PackageInfo pi) {
        PackageInfo p = null;
        // The SDK key is tried first; getPackageInfo matches either column for each key it is
        // given.
        if (!TextUtils.isEmpty(pi.mSDKKey)) {
            p = getPackageInfo(pi.mSDKKey);
        }
        
        // Used only when the SDK key is empty or found no row.
        if (p == null && !TextUtils.isEmpty(pi.mAppKey)) { // 同一个平台的多个sdk，应该有一个值是不同的
            p = getPackageInfo(pi.mAppKey);
        }
        
        if (p != null) { // 找到需要修改的
            if (TextUtils.isEmpty(pi.mAppKey)) {
                pi.mAppKey = p.mAppKey;
            }
            if (TextUtils.isEmpty(pi.mSDKKey)) {
                pi.mSDKKey = p.mSDKKey;
            }
            if (TextUtils.isEmpty(pi.mAppName)) {
                pi.mAppName = p.mAppName;
            }
            if (TextUtils.isEmpty(pi.mAppSrc)) {
                pi.mAppSrc = p.mAppSrc;
            }
            if (TextUtils.isEmpty(pi.mPackage)) {
                pi.mPackage = p.mPackage;
            }
        }
        
        SQLiteDatabase db = YNoteApplication.getInstance().getDataSource().getDb().getWritableDatabase();
        if (!TextUtils.isEmpty(pi.mAppKey)) {
            // Removes every row with this app key or SDK key, so that after the insert each key
            // appears in at most one row.
            db.execSQL(String.format("delete from %s where %s=?", TABLE_NAME, APP_KEY), new Object[] {pi.mAppKey});
        }
        if (!TextUtils.isEmpty(pi.mSDKKey)) {
            db.execSQL(String.format("delete from %s where %s=?", TABLE_NAME, APP_SDK_KEY), new Object[] {pi.mSDKKey});
        }
        
        ContentValues values = pi.getContentValues();
        DBUtils.replaceValues(db, TABLE_NAME, values);
    }
    
    /**
     * An exception from any item skips setTransactionSuccessful, so the batch is not marked
     * successful. The exception is printed and not rethrown, so the caller never learns that it
     * failed.
     */
    public static void updatePackageInfo(List<PackageInfo> infos) {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        ds.beginTransaction();
        try {
            for (PackageInfo pi : infos) {
                updatePackageInfo(pi);
            }
            ds.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ds.endTransaction();
        }
    }
    
    /**
     * Returns null when the key is empty, when no row matches, or when any exception occurs, and
     * the exception is only printed. When several rows match, the first row the cursor gives is
     * returned.
     */
    public static PackageInfo getPackageInfo(String appKeyOrappSDKKey) {
        if (TextUtils.isEmpty(appKeyOrappSDKKey)) {
            return null;
        }
        try {
            SQLiteDatabase db = YNoteApplication.getInstance().getDataSource().getDb().getReadableDatabase();
            PackageInfo info = null;
            Cursor cursor = db.query(TABLE_NAME, null, APP_KEY + " = ? ",  
                    new String[] {appKeyOrappSDKKey}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    info = PackageInfo.fromCursor(cursor);
                }
            } finally {
                // Closed in finally so the cursor is released even when fromCursor throws.
                cursor.close();
            }
            
            // The sdk_key column is queried only when the app_key match found nothing, so an
            // app_key match always wins.
            if (info == null) {
                cursor = db.query(TABLE_NAME, null, APP_SDK_KEY + " = ? ",  
                        new String[] {appKeyOrappSDKKey}, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        info = PackageInfo.fromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
