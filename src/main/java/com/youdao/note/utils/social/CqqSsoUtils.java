/*
 * Runs QQ single sign-on through the Tencent SDK and keeps the credentials it returns. ssoLogin
 * clears WebView cookies, creates a Tencent instance and starts login with the "all" scope. The
 * host activity must pass its activity results to onActivityResultData so the SDK can reach
 * mIUiListener. That listener stores openid, access token and expiry on completion, then forwards
 * each outcome to the registered CqqSsoLoginListener. Call setLoginListener before ssoLogin, and
 * read the getters only after cqqOnComplete, because they return null until then.
 */
package com.youdao.note.utils.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class CqqSsoUtils {
    /**
     * This is resolved once, when the class loads, so YNoteApplication must already have an
     * instance by then.
     */
    public static final String APP_KEY = YNoteApplication.getInstance().getLogRecorder().getKey(2);
    private Tencent mTencent = null;
    private static final String SCOPE = "all";
    private CqqSsoLoginListener mLoginListener;
    private String mOpenId;
    private String mAccessToken;
    private String mExpiresIn;

    public void setLoginListener(CqqSsoLoginListener loginListener) {
        mLoginListener = loginListener;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getExpiresIn() {
        return mExpiresIn;
    }

    /**
     * As a side effect this replaces mTencent, although ssoLogin later creates its own instance
     * anyway.
     */
    public boolean isSupportSSO(Activity activity) {
        mTencent = Tencent.createInstance(APP_KEY, activity.getApplicationContext());
        return mTencent.isSupportSSOLogin(activity);
    }

    public void ssoLogin(Activity activity, Context context) {
        try {
            // Removes every WebView cookie before login; a failure here is only logged, so the
            // login still starts.
            CookieSyncManager.createInstance(activity);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            L.e(this, e);
        }

        mTencent = Tencent.createInstance(APP_KEY, context);
        mTencent.login(activity, SCOPE, mIUiListener);
    }

    /**
     * Without this call from the host activity's onActivityResult, none of the listener callbacks
     * below would fire.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
    }

    public interface CqqSsoLoginListener {
        void cqqOnComplete();
        void cqqOnCancel();
        void cqqOnError();
    }

    private IUiListener mIUiListener = new IUiListener() {
        @Override
        public void onCancel() {
            L.d(this, "onCancel");
            if (mLoginListener != null) {
                mLoginListener.cqqOnCancel();
            }
        }

        @Override
        public void onComplete(Object arg0) {
            L.d(this, "onComplete");

            try {
                // Reads stop at the first missing key, so later fields keep their earlier values,
                // and cqqOnComplete still runs afterwards.
                JSONObject obj = (JSONObject) arg0;
                mOpenId = obj.getString("openid");
                mAccessToken = obj.getString("access_token");
                mExpiresIn = obj.getString("expires_in");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mLoginListener != null) {
                mLoginListener.cqqOnComplete();
            }
        }

        @Override
        public void onError(UiError error) {
            L.d(this, "onError");
            // Error details are only logged; the listener gets no arguments.
            L.d(this, String.format("error code = %s, error detail = %s, error message = %s", error.errorCode, error.errorDetail, error.errorMessage));

            if (mLoginListener != null) {
                mLoginListener.cqqOnError();
            }
        }
    };
}
