/*
 * Row model for a stored account. fromCursor reads one cursor row by column name and decrypts the
 * user name, cookie, token and login mode with EncryptUtils.aesDecryptInfo; the user id, login
 * time and in-memo flag are read as stored.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.EncryptUtils;

public class AccountData extends BaseData {

    private static final long serialVersionUID = -3727410230432263324L;

    public String userId;
    
    public String userName;
    
    public String cookie;
    
    public String token;
    
    public String loginMode;
    
    public long loginTime;
    
    public boolean inMemo;

    /**
     * The cursor must already sit on a row, and the column names used here must match the table's.
     */
    public static AccountData fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        AccountData data = new AccountData();
        data.userId = helper.getString("user_id");
        data.userName = EncryptUtils.aesDecryptInfo(helper.getString("user_name"));
        data.cookie = EncryptUtils.aesDecryptInfo(helper.getString("cookie"));
        data.token = EncryptUtils.aesDecryptInfo(helper.getString("token"));
        data.loginMode = EncryptUtils.aesDecryptInfo(helper.getString("login_mode"));
        data.loginTime = helper.getLong("login_time");
        data.inMemo = helper.getBoolean("in_memo");
        return data;
    }
}
