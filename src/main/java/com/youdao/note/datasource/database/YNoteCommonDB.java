/*
 * Keeps the shared account and bind tables in a database that the constructor opens writable.
 * Account rows are written with replace keyed on user_id, and user name, cookie, token and login
 * mode are AES-encrypted before storage; reads go back through AccountData.fromCursor. onCreate
 * builds both tables and seeds the account table from the application's current login, while
 * onUpgrade adds the login_time and in_memo columns to older account tables. The login lists keep
 * only rows with in_memo = 1 and sort them by login_time, newest first.
 */
package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.BindTeamData;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.List;

public class YNoteCommonDB extends SQLiteOpenHelper implements DataSchema{
    public static final String DB_NAME = "common.db";
    
    public static final int COMMON_DATABASE_VERSION_3_5_0 = 9;
    // adds the login_time and in_memo columns to the account table
    public static final int COMMON_DATABASE_VERSION_4_2_0_20141224 = 14;
    /**
     * Version handed to SQLiteOpenHelper; raising it makes existing databases run onUpgrade the
     * next time they are opened.
     */
    public static final int COMMON_DATABASE_VERSION = COMMON_DATABASE_VERSION_4_2_0_20141224;
    
    /**
     * Opened in the constructor and used by insertOrUpdateBind; the other methods ask the helper
     * for a database on each call.
     */
    private SQLiteDatabase db = null;
    
    /**
     * One text column that is also the primary key, so saving the same string twice keeps a single
     * row.
     */
    public interface BIND_TABLE extends BaseColumns{
        public static String TABLE_NAME = "bind";
        public static String USER_IDS = "user_ids";
        public static String CREATE_BIND_TABLE_SQL = 
            "create table if not exists " +
            TABLE_NAME + " ( " +
            USER_IDS + " text primary key" +
            " );";
    }
    
    public interface ACCOUNT_TABLE extends BaseColumns{
        public static String TABLE_NAME = "account";
        public static String USER_ID = "user_id";
        public static String USER_NAME = "user_name";  // encrypt by aes
        public static String COOKIE = "cookie";        // same
        public static String TOKEN = "token";
        public static String LOGIN_MODE = "login_mode";
        public static String LOGIN_TIME = "login_time";
        public static String IN_MEMO = "in_memo";
        /**
         * user_id is the primary key, so replacing an account with the same id overwrites the
         * earlier row; the defaults also fill rows that existed before the columns were added.
         */
        public static String CREATE_ACCOUNT_TABLE_SQL =
                "create table if not exists " +
                    TABLE_NAME + " ( " +
                    USER_ID + " text primary key, " +
                    USER_NAME + " text not null, " + 
                    COOKIE + " text not null, " + 
                    TOKEN + " text not null, " + 
                    LOGIN_MODE + " text not null, " + 
                    LOGIN_TIME + " long default 0, " + 
                    IN_MEMO + " boolean default 1" + 
                    ");";
        public static final String DROP_ACCOUNT_TABLE_SQL = "drop table if exists "
                + TABLE_NAME;
    }
    
    public YNoteCommonDB(Context context){
        this(context, DB_NAME);
    }
    
    public YNoteCommonDB(Context context, String dbName) { 
        super(context, dbName, null, COMMON_DATABASE_VERSION);
        // Opening here runs onCreate or onUpgrade before the constructor returns, and onCreate
        // reads YNoteApplication.getInstance(), so the application must already exist.
        db = super.getWritableDatabase();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        L.d(this, "onCreate");
        db.execSQL(ACCOUNT_TABLE.CREATE_ACCOUNT_TABLE_SQL);
        L.d(this, "account table created.");
        db.execSQL(BIND_TABLE.CREATE_BIND_TABLE_SQL);
        L.d(this, "bind table created.");
        // Uses the database passed in, because the helper is still opening it and cannot hand out
        // another one yet.
        initAccountIfNeed(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returns without changes when the stored version is not older.
        if (newVersion <= oldVersion) {
            return;
        }
        
        // Any older version gets both columns, for example an upgrade from 9 to 14 runs both alter
        // statements.
        if (oldVersion < COMMON_DATABASE_VERSION) {
            db.execSQL("alter table " + ACCOUNT_TABLE.TABLE_NAME + " add " + ACCOUNT_TABLE.LOGIN_TIME + 
                    " long default 0");
            db.execSQL("alter table " + ACCOUNT_TABLE.TABLE_NAME + " add " + ACCOUNT_TABLE.IN_MEMO + 
                    " boolean default 1");
        }
    }

    /**
     * user_id is stored in plain text so that lookups and deletes can match it; a Boolean in
     * ContentValues is bound as 1 or 0, which is what the in_memo = 1 queries match.
     */
    public boolean insertOrUpdateAccount(SQLiteDatabase db, AccountData data){
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACCOUNT_TABLE.USER_ID, data.userId);
        initialValues.put(ACCOUNT_TABLE.USER_NAME, EncryptUtils.aesEncryptInfo(data.userName));
        initialValues.put(ACCOUNT_TABLE.COOKIE, EncryptUtils.aesEncryptInfo(data.cookie));
        initialValues.put(ACCOUNT_TABLE.TOKEN, EncryptUtils.aesEncryptInfo(data.token));
        initialValues.put(ACCOUNT_TABLE.LOGIN_MODE, EncryptUtils.aesEncryptInfo(data.loginMode));
        initialValues.put(ACCOUNT_TABLE.LOGIN_TIME, data.loginTime);
        initialValues.put(ACCOUNT_TABLE.IN_MEMO, data.inMemo);
        
        return DBUtils.replaceValues(db, ACCOUNT_TABLE.TABLE_NAME, initialValues);
    }

    /**
     * Same as above on the helper's writable database.
     */
    public boolean insertOrUpdateAccount(AccountData data){
        return insertOrUpdateAccount(this.getWritableDatabase(), data);
    }
    
    /**
     * @param userId userId
     * @return Account Info
     */
    public AccountData getAccountByUserId(String userId) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String selection = ACCOUNT_TABLE.USER_ID + " = ?";
        String[] selectionArgs = new String[]{userId};
        Cursor cursor = db.query(
                ACCOUNT_TABLE.TABLE_NAME, null, selection, selectionArgs, null, null, null, null);
        AccountData data = null;
        if(cursor != null){
            try{
                if(cursor.moveToFirst()){
                    data = AccountData.fromCursor(cursor);
                }
            }finally{
                cursor.close();
            }
        }
        
        return data;
    }
    
    /**
     * Returns true whether or not a row was removed.
     */
    public boolean deleteAccountByUserId(String userId){
        final SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = ACCOUNT_TABLE.USER_ID + " = ?";
        String[] whereArgs = new String[]{userId};
        db.delete(ACCOUNT_TABLE.TABLE_NAME, whereClause, whereArgs);
        return true;
    }
    
    /**
     * Loads the account, blanks token and cookie, then writes every field back through
     * insertOrUpdateAccount; an unknown user id changes nothing.
     */
    public void clearTokenAndCookieByUserId(String userId){
        AccountData data = getAccountByUserId(userId);
        if(data != null){
            data.token = "";
            data.cookie = "";
            insertOrUpdateAccount(data);
        }
    }
    
    /**
     * The whole user_ids string is the key, so deleteBind must later be given exactly the same
     * string.
     */
    public boolean insertOrUpdateBind(String userIds){
        ContentValues initialValues = new ContentValues();
        initialValues.put(BIND_TABLE.USER_IDS, userIds);
        
        return DBUtils.replaceValues(db, BIND_TABLE.TABLE_NAME, initialValues);
    }

    /**
     * Matches the stored user_ids value exactly, not a single id inside it.
     */
    public boolean deleteBind(String userId){
        final SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = BIND_TABLE.USER_IDS + " = ?";
        String[] whereArgs = new String[]{userId};
        db.delete(BIND_TABLE.TABLE_NAME, whereClause, whereArgs);
        return true;
    }

    /**
     * get the bond user list.
     * 
     * @return user list.
     */
    public ArrayList<BindTeamData> getAllBindUser(){
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(BIND_TABLE.TABLE_NAME, null, null, null, null
                , null, null);
        ArrayList<BindTeamData> userList = new ArrayList<BindTeamData>();
        if(cursor != null){
            try{
                if(cursor.moveToFirst()){
                    do{
                        BindTeamData data = BindTeamData.fromCursor(cursor);
                        userList.add(data);
                    }while(cursor.moveToNext());
                }
            }finally{
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * get the logged in user list.
     *
     * @return user list.
     */
    public List<AccountData> getAllLoginUserByTime(){
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(ACCOUNT_TABLE.TABLE_NAME, null, ACCOUNT_TABLE.IN_MEMO + " = ? "
                , new String[]{Integer.toString(1)}, null
                , null, ACCOUNT_TABLE.LOGIN_TIME + " desc");
        ArrayList<AccountData> userList = new ArrayList<AccountData>();
        if(cursor != null){
            try{
                if(cursor.moveToFirst()){
                    do{
                        AccountData data = AccountData.fromCursor(cursor);
                        userList.add(data);
                    }while(cursor.moveToNext());
                }
            }finally{
                cursor.close();
            }
        }
        return userList;
    }

    /**
     * if there is any user logged in.
     */
    public boolean hasMemoUser() {
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(ACCOUNT_TABLE.TABLE_NAME, null, ACCOUNT_TABLE.IN_MEMO + " = ? "
                , new String[]{Integer.toString(1)}, null
                , null, null);
        int cnt = 0;
        if (cursor != null) {
            cnt = cursor.getCount();
            cursor.close();
        }
        return cnt != 0;
    }

    
    /**
     * Writes only when the application reports a logged-in user: the session goes into cookie, the
     * value of getYNotePc into token, the login mode is turned into a string, and the row is
     * stamped with the current time and in_memo true.
     */
    public void initAccountIfNeed(SQLiteDatabase db) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        if(ynote.isLogin()){
            AccountData data = new AccountData();
            data.userId = ynote.getUserId_2();
            data.userName = ynote.getUserName();
            data.cookie = ynote.getYNoteSession();
            data.token = ynote.getYNotePc();
            data.loginMode = "" + ynote.getLoginMode();
            data.loginTime = System.currentTimeMillis();
            data.inMemo = true;
            insertOrUpdateAccount(db, data);
        }
    }
}
