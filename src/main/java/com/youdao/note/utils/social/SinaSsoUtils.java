/*
 * Handles Sina Weibo authorization. ssoLogin opens the Weibo client's authorization screen, or the
 * web login when the client is missing. ssoCallBack reads the client's answer into this instance's
 * token, lifetime and uid fields and tells the SinaSsoLoginListener. saveLoginResultToDB stores a
 * finished login as an AuthMeta with an absolute expiry time, and checkIsSessionVaild tests that
 * stored time. tryToFollowSina and ShareHelper use the stored authorization to follow the app's
 * account or post. The listener must be set before the login, because ssoCallBack ignores results
 * while it is null.
 */
package com.youdao.note.utils.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.SsoLoginActivity;
import com.youdao.note.activity2.ThirdPartyLoginActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.LoginResult;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.FollowSinaTask;
import com.youdao.note.task.network.ShareImageToSinaTask;
import com.youdao.note.task.network.ShareTextToSinaTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Sina Weibo sign-in through the Weibo client (SSO), the stored Weibo authorization, and sharing
 * to Weibo with it. Without the Weibo client, sign-in goes to the web login
 * (ThirdPartyLoginActivity).
 */
public class SinaSsoUtils {
    public static final String APP_KEY = "YOUR_SINA_APP_KEY";
    /**
     * Sent to the Weibo client as redirectUri.
     */
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String SCOPE = "all";
    /**
     * Used both to check that the client is installed and to address its SSO activity.
     */
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    /** The request code of the Weibo client's SSO activity; SsoLoginActivity routes it back here. */
    public static final int REQUEST_CODE_SSO = 32973;

    /**
     * While this is null, ssoCallBack drops results and leaves the token fields unchanged.
     */
    private SinaSsoLoginListener mLoginListener;
    /**
     * This field and the next two are set only by ssoCallBack and stay null until then; mExpiresIn
     * is the client's raw string, not the absolute time saveLoginResultToDB stores.
     */
    private String mAccessToken;
    private String mExpiresIn;
    private String mUid;

    /**
     * sinaOnFail can also come straight from ssoLogin, when the Weibo activity cannot be started.
     */
    public interface SinaSsoLoginListener {
        void sinaOnComplete();
        void sinaOnFail();
        void sinaOnCancel();
    }

    public interface SinaWBShareCallback {
        void onShareSuccess();
        void onShareFailed();
        void onShareCancel();
    }

    public void setLoginListener(SinaSsoLoginListener loginListener) {
        mLoginListener = loginListener;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getExpiresIn() {
        return mExpiresIn;
    }

    public String getUid() {
        return mUid;
    }

    /**
     * The stored token is no longer accepted: authorize again for a new one.
     */
    public void refreshAuthMeta(Activity activity) {
        L.d(this, "refresh sina token");
        // Runs the same flow as a first login, so the result reaches the same listener through
        // ssoCallBack.
        ssoLogin(activity);
    }

    public void ssoLogin(Activity activity) {
        PackageInfo weibo;
        try {
            // NameNotFoundException means the Weibo client is not installed.
            weibo = activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            weibo = null;
        }
        if (weibo == null) {
            // 没有微博客户端，使用网页登录
            Intent intent = new Intent(activity, ThirdPartyLoginActivity.class);
            intent.putExtra(SsoLoginActivity.BUNDLE_LOGIN_MODE, LoginResult.MODE_SINA);
            // The calling activity's flag is passed on, defaulting to true when that intent lacks
            // it.
            intent.putExtra("is_modify_login_status",
                    activity.getIntent().getBooleanExtra("is_modify_login_status", true));
            // The result comes back under request code 24, not REQUEST_CODE_SSO, so ssoCallBack
            // ignores it.
            activity.startActivityForResult(intent, 24);
            return;
        }
        Intent intent = new Intent();
        // Addresses the client's SSO activity by class name inside the Weibo package.
        intent.setClassName(WEIBO_PACKAGE, "com.sina.weibo.SSOActivity");
        intent.putExtra("appKey", APP_KEY);
        intent.putExtra("redirectUri", REDIRECT_URL);
        intent.putExtra("scope", SCOPE);
        intent.putExtra("packagename", activity.getPackageName());
        // MD5 of this app's first signing certificate, or an empty string when it cannot be
        // computed.
        intent.putExtra("key_hash", getSignatureMd5(activity));
        intent.putExtra("_weibo_command_type", 3);
        // The current time in milliseconds, as a string, serves as the transaction id.
        intent.putExtra("_weibo_transaction", String.valueOf(System.currentTimeMillis()));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SSO);
        } catch (Exception e) {
            L.e(this, e);
            if (mLoginListener != null) {
                mLoginListener.sinaOnFail();
            }
        }
    }

    private static String getSignatureMd5(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is digested.
            return EncryptUtils.md5Digest(new ByteArrayInputStream(info.signatures[0].toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The Weibo client's answer: the token, its lifetime in seconds and the user id, or an error.
     */
    public void ssoCallBack(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so every activity result can be passed
        // here.
        if (requestCode != REQUEST_CODE_SSO || mLoginListener == null) {
            return;
        }
        // A result other than RESULT_OK, or no data, counts as cancel rather than failure.
        if (resultCode != Activity.RESULT_OK || data == null) {
            mLoginListener.sinaOnCancel();
            return;
        }
        // The "error" extra is read first, with "error_type" as the fallback.
        String error = data.getStringExtra("error");
        if (error == null) {
            error = data.getStringExtra("error_type");
        }
        if (error != null) {
            L.d(this, "sina sso error: " + error);
            // A denied authorization counts as cancel; any other error is a failure.
            if ("access_denied".equals(error) || "OAuthAccessDeniedException".equals(error)) {
                mLoginListener.sinaOnCancel();
            } else {
                mLoginListener.sinaOnFail();
            }
            return;
        }
        Bundle extras = data.getExtras();
        mAccessToken = extras.getString("access_token");
        mExpiresIn = extras.getString("expires_in");
        mUid = extras.getString("uid");
        // An empty token fails even though the three fields were already overwritten.
        if (TextUtils.isEmpty(mAccessToken)) {
            mLoginListener.sinaOnFail();
        } else {
            mLoginListener.sinaOnComplete();
        }
    }

    /**
     * Stores the Weibo authorization of a finished login; expiresIn (seconds from now) is kept as
     * the moment it runs out, in milliseconds, which checkIsSessionVaild reads.
     */
    public static AuthMeta saveLoginResultToDB(LoginResult result, DataSource dataSource) {
        AuthMeta authMeta = new AuthMeta();
        authMeta.setType(AuthMeta.TYPE_SINA);
        authMeta.setUserId(result.getUserId());
        authMeta.setUserName(result.getUserName());
        authMeta.setAccessToken(result.getAccessToken());
        authMeta.setOpenId(result.getOpenId());
        long expiresAt = 0;
        try {
            // expires_in "7200" read at time T gives T + 7,200,000 ms. A null or non-numeric value
            // leaves 0, which checkIsSessionVaild treats as expired.
            expiresAt = System.currentTimeMillis() + Long.parseLong(result.getExpiresIn()) * 1000;
        } catch (NumberFormatException e) {
            L.e(SinaSsoUtils.class, e);
        }
        authMeta.setExpiresIn(String.valueOf(expiresAt));
        dataSource.insertOrUpdateAuthMeta(authMeta);
        // The refresh flag is cleared once the new authorization is stored.
        YNoteApplication.getInstance().setNeedRefreshToken(false);
        return authMeta;
    }

    /**
     * expiresIn here is the absolute time in milliseconds stored by saveLoginResultToDB, not the
     * client's seconds. A stored "0" or a non-numeric value gives false.
     */
    public static boolean checkIsSessionVaild(String accessToken, String expiresIn) {
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(expiresIn)) {
            return false;
        }
        try {
            return System.currentTimeMillis() < Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Offers to follow the app's Weibo account with a valid authorization; nothing happens
     * without one.
     */
    public static void tryToFollowSina(final Activity activity, AuthMeta authMeta) {
        if (authMeta == null || !checkIsSessionVaild(authMeta.getAccessToken(), authMeta.getExpiresIn())) {
            return;
        }
        // Held in a final local so the click listener can pass it to the follow task.
        final String accessToken = authMeta.getAccessToken();
        // The stored Weibo user name fills the format string of the title.
        String title = String.format(activity.getString(R.string.follow_sina_title), authMeta.getUserName());
        new YNoteDialogBuilder(activity)
                .setTitle(title)
                .setPositiveButton(R.string.follow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new FollowSinaTask(accessToken) {
                            @Override
                            protected void onSucceed(Boolean result) {
                                // A false result shows the same failure toast as an exception.
                                UIUtilities.showToast(activity, result ? R.string.follow_succeed : R.string.follow_failed);
                            }

                            @Override
                            protected void onFailed(Exception e) {
                                UIUtilities.showToast(activity, R.string.follow_failed);
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Posts to Weibo with the stored authorization: the text, with the image when one is given.
     */
    public static class ShareHelper {
        private final YNoteActivity mActivity;
        /**
         * Replaced on every shareMsg call, so only the latest caller hears results; run one share
         * at a time per helper.
         */
        private SinaWBShareCallback mCallback;

        public ShareHelper(YNoteActivity activity) {
            mActivity = activity;
        }

        public void shareMsg(String text, String imagePath, final SinaWBShareCallback callback) {
            mCallback = callback;
            // The stored authorization is read fresh for each share, and its expiry is not checked
            // here.
            AuthMeta authMeta = YNoteApplication.getInstance().getDataSource().getAuthMetaByType(AuthMeta.TYPE_SINA);
            if (authMeta == null) {
                // Without a stored Sina authorization, failure is reported at once and no request
                // is sent.
                callback.onShareFailed();
                return;
            }
            BaseHttpRequest<Boolean> task;
            // The image is posted only if the path is non-empty and the file exists; otherwise
            // only the text is posted.
            if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                task = new ShareImageToSinaTask(authMeta.getAccessToken(), text, imagePath) {
                    @Override
                    protected void onSucceed(Boolean result) {
                        onShareResult(result);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        // An exception is reported as a failure, never as a cancel.
                        onShareResult(false);
                    }
                };
            } else {
                task = new ShareTextToSinaTask(authMeta.getAccessToken(), text) {
                    @Override
                    protected void onSucceed(Boolean result) {
                        onShareResult(result);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        onShareResult(false);
                    }
                };
            }
            task.execute();
        }

        private void onShareResult(Boolean result) {
            if (mCallback == null) {
                return;
            }
            // A null result counts as a failure.
            if (result != null && result) {
                mCallback.onShareSuccess();
            } else {
                mCallback.onShareFailed();
            }
        }

        /**
         * A share answer from the Weibo client ("_weibo_resp_errcode": 0 done, 1 cancelled, else
         * failed).
         */
        public void doResultIntent(Intent intent) {
            // Intents without the error-code extra are ignored.
            if (mCallback == null || intent == null || !intent.hasExtra("_weibo_resp_errcode")) {
                return;
            }
            int errCode = intent.getIntExtra("_weibo_resp_errcode", -1);
            if (errCode == 0) {
                mCallback.onShareSuccess();
            } else if (errCode == 1) {
                mCallback.onShareCancel();
            } else {
                mCallback.onShareFailed();
            }
        }
    }
}
