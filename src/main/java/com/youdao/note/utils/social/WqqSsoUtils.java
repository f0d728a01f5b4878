package com.youdao.note.utils.social;

import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.LoginResult;
import com.youdao.note.datasource.DataSource;

/**
 * Tencent Weibo sign-in: its listener and the stored authorization. The sign-in itself runs in
 * the web login (ThirdPartyLoginActivity).
 */
public class WqqSsoUtils {
    public static final String APP_KEY = "YOUR_WQQ_APP_KEY";

    private WqqSsoLoginListener mLoginListener;

    public interface WqqSsoLoginListener {
        void wqqOnSsoUnavailable();
        void wqqOnAuthPassed(String name, String accessToken, String openId, String expiresIn);
        void wqqOnFailed(int errCode, String errMsg);
    }

    public void setLoginListener(WqqSsoLoginListener loginListener) {
        mLoginListener = loginListener;
    }

    /** Drops the listener, so a late answer reaches no finished screen. */
    public void unregister() {
        mLoginListener = null;
    }

    public static AuthMeta saveLoginResultToDB(LoginResult result, DataSource dataSource) {
        AuthMeta authMeta = new AuthMeta();
        authMeta.setType(AuthMeta.TYPE_WQQ);
        authMeta.setUserId(result.getUserId());
        authMeta.setUserName(result.getUserName());
        authMeta.setAccessToken(result.getAccessToken());
        authMeta.setOpenId(result.getOpenId());
        authMeta.setExpiresIn(result.getExpiresIn());
        dataSource.insertOrUpdateAuthMeta(authMeta);
        return authMeta;
    }
}
