/*
 * Plain record of a Weibo account linked to an app user. It holds both user ids, the nickname, the
 * access token and its lifetime, the creation time, an expired flag, a removed-authorization flag
 * and a free-form properties string. Fields start at Java defaults, and each has a getter and
 * setter that assign or return without checks, so all of them feed BaseData's reflective equals
 * and toString.
 */
package com.youdao.note.data;

/**
 * 微博账号信息
 */
public class BaseWeiboAccountMeta extends BaseData {

    private static final long serialVersionUID = -580314405816685051L;

    /**
     * Creation time as a plain long; this class fixes no unit or epoch for it.
     */
    private long mCreateAt;
    private String mWeiboUserId; // 微博用户id
    private String mYNoteUserId; // 有道云笔记用户id
    private String mWeiboNickName; // 微博昵称
    // 用户授权token
    private String mWeiboAccessToken;

    // token生命期
    private long mExpireIn;

    /**
     * Kept separately from the lifetime and creation time; nothing here derives it from them, so
     * it changes only through setTokenExpired.
     */
    private boolean mTokenExpired;

    // 是否已删除授权
    private boolean mIsRemoveAuth;

    /**
     * Opaque string, stored and returned exactly as set.
     */
    private String mProperties;


    public String getWeiboUserId() {
        return mWeiboUserId;
    }

    public void setWeiboUserId(String mWeiboUserId) {
        this.mWeiboUserId = mWeiboUserId;
    }

    public String getYNoteUserId() {
        return mYNoteUserId;
    }

    public void setYNoteUserId(String mUserId) {
        this.mYNoteUserId = mUserId;
    }

    public String getWeiboNickName() {
        return mWeiboNickName;
    }

    public void setWeiboNickName(String mUserName) {
        this.mWeiboNickName = mUserName;
    }


    public String getWeiboAccessToken() {
        return mWeiboAccessToken;
    }

    public void setWeiboAccessToken(String mAccessToken) {
        this.mWeiboAccessToken = mAccessToken;
    }

    public long getExpireIn() {
        return mExpireIn;
    }

    public void setExpireIn(long mExpiresIn) {
        this.mExpireIn = mExpiresIn;
    }

    public long getCreateAt() {
        return mCreateAt;
    }

    public void setCreateAt(long createAt) {
        this.mCreateAt = createAt;
    }

    public boolean isTokenExpired() {
        return mTokenExpired;
    }

    public void setTokenExpired(boolean mTokenExpired) {
        this.mTokenExpired = mTokenExpired;
    }

    public boolean isRemoveAuth() {
        return mIsRemoveAuth;
    }

    /**
     * Named setIsRemoveAuth, but the matching getter is isRemoveAuth, which is the one BaseData's
     * reflective equals and toString call.
     */
    public void setIsRemoveAuth(boolean mIsRemoveAuth) {
        this.mIsRemoveAuth = mIsRemoveAuth;
    }

    public String getProperties() {
        return mProperties;
    }

    public void setProperties(String mProperties) {
        this.mProperties = mProperties;
    }
}
