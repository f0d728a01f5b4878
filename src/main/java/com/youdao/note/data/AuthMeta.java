/*
 * Stores one third-party login binding: a type string, user name, user id, access token, open id
 * and expiry. The static strings sina, cqq and wqq give the type values. fromCursor builds an
 * instance from a database row, decrypting the access token and a non-empty open id with
 * EncryptUtils.aesDecryptInfo and reading the other columns as stored.
 */
package com.youdao.note.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.EncryptUtils;

public class AuthMeta extends BaseData {

    private static final long serialVersionUID = 9120348584232635167L;

    public static String TYPE_SINA = "sina";

    public static String TYPE_CQQ = "cqq";

    public static String TYPE_WQQ = "wqq";

    private String mType = null;

    private String mUserId = null;

    private String mUserName = null;

    private String mAccessToken = null;

    private String mOpenId = null;

    private String mExpiresIn = null;

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String mAccessToken) {
        this.mAccessToken = mAccessToken;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String mOpenId) {
        this.mOpenId = mOpenId;
    }

    public String getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(String mExpiresIn) {
        this.mExpiresIn = mExpiresIn;
    }

    public static AuthMeta fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        AuthMeta authMeta = new AuthMeta();

        authMeta.mType = helper.getString("type");
        String openId = helper.getString("open_id");
        // A null or empty stored open id becomes "" without being decrypted, so an instance built
        // here never carries a null open id.
        if (TextUtils.isEmpty(openId)) {
            openId = "";
        } else {
            openId = EncryptUtils.aesDecryptInfo(openId);
        }
        authMeta.mOpenId = openId;
        // Unlike the open id, the access token goes to decryption whatever its stored value, empty
        // included.
        authMeta.mAccessToken = EncryptUtils.aesDecryptInfo(helper.getString("access_token"));
        // User name, user id and expiry are kept in plain form, with no decryption.
        authMeta.mUserName = helper.getString("user_name");
        authMeta.mUserId = helper.getString("user_id");
        authMeta.mExpiresIn = helper.getString("expires_in");

        return authMeta;
    }
}
