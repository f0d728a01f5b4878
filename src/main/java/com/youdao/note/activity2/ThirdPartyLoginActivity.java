/*
 * Runs a third-party web login against the account server in three network steps. requestPci gets
 * a pc and a pci; the pci goes into the login URL loaded in the WebView, and mPc is kept for
 * later. When a page on the app's host, other than that login URL, finishes loading,
 * pollLoginResult asks for the result using mPc. A successful poll leads to requestAccessToken,
 * and finishWithResult packs both answers into a LoginResult returned with RESULT_OK. mPolling
 * allows only one poll request to be outstanding at a time.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.corp.R;
import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.data.AccountServerRpResult;
import com.youdao.note.data.LoginResult;
import com.youdao.note.task.network.AccountServerCqTask;
import com.youdao.note.task.network.AccountServerPollTask;
import com.youdao.note.task.network.AccountServerRpTask;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.network.NetworkUtils;

/**
 * 第三方帐号网页登录：先向帐号服务器申请 pc/pci，再在网页中完成第三方授权，授权完成后轮询登录结果。
 * 成功时以 RESULT_OK 返回，"logininfo" 中是 LoginResult。intent 中的 "bundle_login_mode" 是登录方式（LoginResult.MODE_*）。
 */
public class ThirdPartyLoginActivity extends YNoteActivity {

    /**
     * These are templates: each is passed through NetworkUtils.constructRequestUrl first, and then
     * String.format fills its %s placeholders with mTp, plus the pci for the login URL.
     */
    private static final String THIRD_PARTY_LOGIN_RP_URL = "login/acc/rp?app=android&product=YNOTE&tp=%s";
    private static final String THIRD_PARTY_LOGIN_URL = "login/acc/login?app=android&product=YNOTE&tp=%s&cf=7&pci=%s";
    private static final String POLL_URL = "login/acc/poll?app=android&product=YNOTE&tp=%s";
    private static final String THIRD_PARTY_CQ_URL = "login/acc/co/cq?product=YNOTE&cf=7&ga=1";

    private YNoteWebView mWebView;
    /**
     * One of LoginResult.MODE_*; it is copied unchanged into the returned LoginResult.
     */
    private int mLoginMode;
    /**
     * Provider code from getThirdPartyType, sent as the tp parameter of the rp, login and poll
     * requests.
     */
    private String mTp;
    /**
     * pc from the rp step; it is only passed to the poll task, never into a URL.
     */
    private String mPc;
    /**
     * The login page's own URL; onPageFinished compares against it so that loading the login page
     * itself does not start a poll.
     */
    private String mLoginUrl;
    /**
     * When true, which is the default, the poll also sends the log recorder's device parameter.
     */
    private boolean mIsModifyLoginStatus;
    /**
     * True while a poll is outstanding. Only a failed poll clears it, so after a successful poll
     * no further poll can start.
     */
    private boolean mPolling = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_webview);
        mLoginMode = getIntent().getIntExtra(SsoLoginActivity.BUNDLE_LOGIN_MODE, LoginResult.MODE_NONE);
        mIsModifyLoginStatus = getIntent().getBooleanExtra("is_modify_login_status", true);
        mTp = getThirdPartyType(mLoginMode);
        // Modes with no provider code, MODE_NONE included, end the activity right away.
        if (mTp == null) {
            finish();
            return;
        }
        mWebView = (YNoteWebView) findViewById(R.id.content_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Every navigation is loaded in this same WebView, so the provider's redirects come back
        // through onPageFinished.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading dialog that requestPci showed, as soon as any page finishes.
                dismissDialog(YDocDialogUtils.LoadingDialog.class);
                // Back on the account server after the third party's pages: ask for the result.
                if (!TextUtils.equals(url, mLoginUrl) && url.contains(mYNote.getHost())) {
                    pollLoginResult();
                }
            }
        });
        requestPci();
    }

    /**
     * Maps a login mode to its tp code; for example, MODE_QQ_CQQ gives "cqq" and any unlisted mode
     * gives null.
     */
    private static String getThirdPartyType(int loginMode) {
        switch (loginMode) {
            case LoginResult.MODE_SINA:
                return "tsina";
            case LoginResult.MODE_QQ_CQQ:
                return "cqq";
            case LoginResult.MODE_QQ_WEIBO:
                return "wqq";
            case LoginResult.MODE_HUAWEI:
                return LoginResult.HUAWEI;
            case LoginResult.MODE_ENTERPRISE_EMAIL:
                return LoginResult.ENTERPRISE_EMIAL;
            case LoginResult.MODE_DINGDING:
                return "dingding";
            default:
                return null;
        }
    }

    private void requestPci() {
        showDialog(YDocDialogUtils.LoadingDialog.class);
        String url = String.format(NetworkUtils.constructRequestUrl(THIRD_PARTY_LOGIN_RP_URL, true), mTp);
        new AccountServerRpTask(url) {
            @Override
            protected void onSucceed(AccountServerRpResult result) {
                mPc = result.getPc();
                // Only the pci goes into the login URL; the pc is kept in mPc for the poll.
                mLoginUrl = String.format(NetworkUtils.constructRequestUrl(THIRD_PARTY_LOGIN_URL, true), mTp, result.getPci());
                mWebView.loadUrl(mLoginUrl);
            }

            @Override
            protected void onFailed(Exception e) {
                L.e(this, e);
                dismissDialog(YDocDialogUtils.LoadingDialog.class);
                UIUtilities.showToast(ThirdPartyLoginActivity.this, R.string.login_error);
                // The activity ends without setResult, so the caller gets the default
                // RESULT_CANCELED.
                finish();
            }
        }.execute();
    }

    private void pollLoginResult() {
        // Several pages on the host can finish loading one after another; this guard keeps them
        // from starting overlapping polls.
        if (mPolling) {
            return;
        }
        mPolling = true;
        // The poll body is the log recorder's login parameter string, with the device parameter
        // appended when mIsModifyLoginStatus is set.
        String params = mYNote.getLogRecorder().getLoginUrsParameter();
        if (mIsModifyLoginStatus) {
            params += mYNote.getLogRecorder().getLoginDeviceParameter();
        }
        String url = String.format(NetworkUtils.constructRequestUrl(POLL_URL, true), mTp);
        new AccountServerPollTask(url, mPc, params) {
            @Override
            protected void onSucceed(AccountServerLoginResult result) {
                // mPolling stays true from here on, so later page loads do not poll again while
                // the token is fetched.
                requestAccessToken(result);
            }

            @Override
            protected void onFailed(Exception e) {
                // Not logged in yet: the user is still on the third party's pages.
                L.d(this, "poll failed " + e);
                // Clearing the flag lets the next page load on the host try again.
                mPolling = false;
            }
        }.execute();
    }

    private void requestAccessToken(final AccountServerLoginResult pollResult) {
        // The cookies from the poll result authenticate the access-token request.
        new AccountServerCqTask(NetworkUtils.constructRequestUrl(THIRD_PARTY_CQ_URL, true), pollResult.getPersistCookie(),
                pollResult.getSessionCookie(), AccountServerCqTask.TaskTypeField.TYPE_GET_ACCESS_TOKEN, "") {
            @Override
            protected void onSucceed(AccountServerLoginResult result) {
                finishWithResult(pollResult, result);
            }

            @Override
            protected void onFailed(Exception e) {
                L.e(this, e);
                // A failed token request still completes the login; the result then just lacks the
                // access token, open id and expiry.
                finishWithResult(pollResult, null);
            }
        }.execute();
    }

    /**
     * tokenResult may be null, in which case only the fields taken from the poll are filled.
     */
    private void finishWithResult(AccountServerLoginResult pollResult, AccountServerLoginResult tokenResult) {
        LoginResult loginResult = new LoginResult();
        loginResult.setLoginMode(mLoginMode);
        loginResult.setUserId(pollResult.getUserId());
        loginResult.setUserName(pollResult.getUserName());
        loginResult.setYNotePC(pollResult.getPersistCookie());
        loginResult.setYNoteSession(pollResult.getSessionCookie());
        if (tokenResult != null) {
            loginResult.setAccessToken(tokenResult.getAccessToken());
            loginResult.setOpenId(tokenResult.getOpenId());
            loginResult.setExpiresIn(tokenResult.getExpiresIn());
        }
        Intent data = new Intent();
        data.putExtra("logininfo", loginResult);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when there is nothing
        // to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
