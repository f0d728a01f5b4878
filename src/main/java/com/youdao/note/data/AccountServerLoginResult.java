/*
 * Plain holder for what a login or session refresh returns: user name and id, session and
 * persistent cookies, access token, open id and expiry. Every field starts null except the refresh
 * flag, which starts false, and each has a getter and setter that assign or return without checks.
 */
package com.youdao.note.data;

public class AccountServerLoginResult extends BaseData {

    private static final long serialVersionUID = -2392363407052470145L;
    private String mUserName;
    private String mUserId;
    private String mSessionCookie;
    private String mPersistCookie;
    private String mAccessToken;
    private String mOpenId;
    /**
     * The expiry is held as the raw string, not parsed into a number.
     */
    private String mExpiresIn;
    /**
     * Starts false, so a result on which setRefreshSessionSucceed(true) was never called reads as
     * an unsuccessful refresh.
     */
    private boolean mRefreshSessionSucceed = false;
    /**
     * Because BaseData compares and prints objects through their public get and is methods, every
     * getter here takes part in equals and toString.
     */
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
    public String getSessionCookie() {
        return mSessionCookie;
    }
    public void setSessionCookie(String mSessionCookie) {
        this.mSessionCookie = mSessionCookie;
    }
    public String getPersistCookie() {
        return mPersistCookie;
    }
    public void setPersistCookie(String mPersistCookie) {
        this.mPersistCookie = mPersistCookie;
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

    public boolean isRefreshSessionSucceed() {
        return mRefreshSessionSucceed;
    }

    public void setRefreshSessionSucceed(boolean refreshSessionSucceed) {
        this.mRefreshSessionSucceed = refreshSessionSucceed;
    }
}
