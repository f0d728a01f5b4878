/*
 * Carries the outcome of one login attempt: a result code, the login mode, and whatever
 * credentials the chosen path returned. Cookies belong to the URS path, while user id, YNote
 * values, access token, open id and expiry belong to the mode-based constructors. Result code and
 * mode start at success and URS, and only the int constructor or the setters change the code.
 */
package com.youdao.note.data;

public class LoginResult extends BaseData {
    private static final long serialVersionUID = 6984806470193578321L;

    /**
     * Result codes kept in mResultCode; CODE_SUCCEED is the default, so an object built by any
     * constructor except the int one reports success until setResultCode is called.
     */
    public static final int CODE_PASSWORD_ERROR = 460;
    public static final int CODE_USER_NOT_EXIST = 420;
    public static final int CODE_TOO_MANY_ERROR = 412;
    public static final int CODE_SUCCEED = 200;
    public static final int CODE_UNKNOW_REASON = -1;

    /**
     * Login mode values kept in mLoginMode; nothing in this class checks that a stored mode is one
     * of them.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_URS = 0;
    public static final int MODE_SINA = 1;
    public static final int MODE_QQ_CQQ = 2;
    public static final int MODE_QQ_WEIBO = 3;
    public static final int MODE_HUAWEI = 4;
    public static final int MODE_WX = 5;
    public static final int MODE_ENTERPRISE_EMAIL = 6;
    public static final int MODE_DINGDING = 7;

    /**
     * Provider name strings, separate from the MODE_ ints; no code here converts between a name
     * and a mode.
     */
    public static String NONE = "none";
    public static String NETEASE = "netease";
    public static String SINA = "sina";
    public static String QQ = "qq";
    public static String QQ_WEIBO = "tencentWeibo";
    public static String HUAWEI = "huawei";
    public static String WX = "wechat";
    public static String ENTERPRISE_EMIAL = "163em";

    private String mPersistCookie;
    private String mSessionCookie;
    private String mUserName;
    private String mUserId;
    private String mYNotePC;
    private String mYNoteSession;

    private String mAccessToken;
    private String mExpiresIn;
    private String mOpenId;
    // login mode: mode_none, mode_urs, mode_sina
    private int mLoginMode = MODE_URS;
    // login result code: code_password_error,code_user_not_exist
    // code_too_many_error,code_succeed,code_unknow_reason
    private int mResultCode = CODE_SUCCEED;

    /**
     * Repeats the field initializers: success code and URS mode.
     */
    public LoginResult() {
        mResultCode = CODE_SUCCEED;
        mLoginMode = MODE_URS;
    }

    /**
     * Sets only the code; mode stays at its MODE_URS initializer and every string field stays
     * null.
     */
    public LoginResult(int exceptionCode) {
        setResultCode(exceptionCode);
    }

    /**
     * URS path: keeps both cookies and the user name, leaving user id, YNote values and tokens
     * null.
     */
    public LoginResult(String userName, String sessionCookie, String persistCookie) {
        mPersistCookie = persistCookie;
        mSessionCookie = sessionCookie;
        mUserName = userName;
        mLoginMode = MODE_URS;
    }

    /**
     * The mode is stored as given without checking it; the result code stays CODE_SUCCEED.
     */
    public LoginResult(String username, String userid, String ynotePc,
            String ynoteSession, int mode) {
        mUserName = username;
        mUserId = userid;
        mYNotePC = ynotePc;
        mYNoteSession = ynoteSession;
        mLoginMode = mode;
    }

    /**
     * Fills the shared fields through the five-argument constructor, then adds the token data;
     * expiry stays a string as received, and a null openid leaves mOpenId at its null default.
     */
    public LoginResult(String username, String userid, String ynotePc,
            String ynoteSession, String accesstoken, String openid, String expiresin, int mode) {
        this(username, userid, ynotePc, ynoteSession, mode);
        mAccessToken = accesstoken;
        if (openid != null) {
            mOpenId = openid;
        }
        mExpiresIn = expiresin;
    }

    public String getPersistCookie() {
        return mPersistCookie;
    }

    public void setPersistCookie(String persistCookie) {
        this.mPersistCookie = persistCookie;
    }

    public String getSessionCookie() {
        return mSessionCookie;
    }

    public void setSessionCookie(String sessionCookie) {
        this.mSessionCookie = sessionCookie;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getYNotePC() {
        return mYNotePC;
    }

    public void setYNotePC(String ynotePC) {
        this.mYNotePC = ynotePC;
    }

    public String getYNoteSession() {
        return mYNoteSession;
    }

    public void setYNoteSession(String ynoteSession) {
        this.mYNoteSession = ynoteSession;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public int getLoginMode() {
        return mLoginMode;
    }

    public void setLoginMode(int loginMode) {
        this.mLoginMode = loginMode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        this.mResultCode = resultCode;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String AccessToken) {
        this.mAccessToken = AccessToken;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String OpenId) {
        this.mOpenId = OpenId;
    }

    public String getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(String ExpiresIn) {
        this.mExpiresIn = ExpiresIn;
    }

    /**
     * A named string key with no use inside this class.
     */
    public static final String WEIBO_LOGIN_SUCCESSED = "weibo_login_successed";
}
