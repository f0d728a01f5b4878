/*
 * Hosts a web page for ordering human translation inside a WebView. onCreate reads an optional
 * file id from the intent, then initWebView seeds login cookies, turns on HTML5 storage, exposes a
 * script bridge, extends the user agent and loads the base page, adding a createOrder query when
 * an id is present. Links clicked inside the page go through shouldOverrideUrlLoading: weixin pay
 * links are handed to another app, and every other URL is reloaded with a Referer header. The back
 * key and the home button step back through web history before leaving, and onDestroy wipes the
 * cookie store.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.WXUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * webview方式加载人工翻译界面
 */
public class HumanTranslationActivity extends LockableActivity {
    private static final String RELEASE_REFERER_DOMAIN = "http://f.example"; //线上referer域名
    private static final String DEVELOP_REFERER_DOMAIN = "http://at-test.example"; //测试referer域名
    /**
     * Intent extra key for the file id; when it is absent or empty the page opens without an order
     * query.
     */
    public static final String KEY_FILE_ID = "fileId";

    private static final String BASE_URL = "http://note.example/artificialtranslation/#/";

    /**
     * Appended to BASE_URL together with the id, so id "abc" loads BASE_URL +
     * "createOrder?fileId=abc".
     */
    private static final String PARAM_FILE_ID = "createOrder?fileId=";

    private YNoteWebView mWebView = null;

    /**
     * Stays null unless the intent carries a non-empty id.
     */
    private String mFileId = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_human_translation);

        // Must run before initWebView, which reads mFileId to build the first URL.
        getIntentData();
        initWebView();
    }

    private void initWebView() {
        // Cookies are seeded before any page loads, so the first request already carries the
        // session.
        initWebCookie();
        mWebView = (YNoteWebView) findViewById(R.id.human_translation_webview);
        // Page scripts reach JSInterface as the "ynote" object; the bridge holds this activity
        // only weakly.
        mWebView.addJavascriptInterface(new JSInterface(this), "ynote");
        turnHtml5FeaturesOn();

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The WebView cannot open pay links itself, so they go out as an ACTION_VIEW
                // intent, or a toast appears when WXUtils reports no support.
                if (url.startsWith("weixin://wap/pay?")) {
                    if(WXUtils.isWXSupported()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        UIUtilities.showToast(mYNote, R.string.pay_error_wx_not_installed);
                    }
                } else {
                    // Every other URL is loaded in this same view with an explicit Referer header,
                    // always the release domain constant.
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", RELEASE_REFERER_DOMAIN);
                    view.loadUrl(url, extraHeaders);
                }
                // Returning true in both branches tells the WebView the navigation has been
                // handled here.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages with invalid SSL certificates
                handler.cancel();
            }
        });

        // Appends "/YnoteAndroid/Android <versionName>" to the default user agent string.
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + "/" + "YnoteAndroid" + "/" + "Android " +  mYNote.getPackageVersionName());

        // An empty file id loads BASE_URL alone.
        mWebView.loadUrl(BASE_URL + (!TextUtils.isEmpty(mFileId) ? PARAM_FILE_ID + mFileId : ""));
    }

    private void turnHtml5FeaturesOn() {
        WebSettings ws = mWebView.getSettings();

        ws.setAllowFileAccess(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // WebView database storage goes into the directory that holds the app's own database file.
        ws.setDatabasePath(getDatabasePath(mDataSource.getDb().getDatabaseName()).getParent());


        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB app cache limit.
        ws.setAppCacheMaxSize(1024 * 1024 * 8);
        ws.setAppCacheEnabled(true);
        ws.setAppCachePath(getCacheDir().getPath());
    }

    private void initWebCookie() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Becomes "1" when logged in and "0" otherwise, and is sent as the YNOTE_LOGIN cookie.
        String isLogin = String.valueOf(mYNote.isLogin() ? 1 : 0);
        String sessionCookie = mYNote.getYNoteSession();
        String host = "http://" + mYNote.getHost();

        // Cookies are set only when the http host has none yet and a session string exists;
        // cookies already present are left untouched.
        if (cookieManager.getCookie(host) == null && !TextUtils.isEmpty(sessionCookie)) {
            L.d(this, "set cookie");
            cookieManager.setCookie(host, "YNOTE_LOGIN=" + isLogin);
            cookieManager.setCookie(host, sessionCookie);
        }
    }

    private void clearWebCookie() {
        CookieManager.getInstance().removeAllCookie();
    }

    private void getIntentData() {
        String fileId = getIntent().getStringExtra(KEY_FILE_ID);
        if(!TextUtils.isEmpty(fileId)) {
            mFileId = fileId;
        }
    }


    @Override
    public void onDestroy() {
        // Removes every cookie in the WebView cookie store, not only the two set in initWebCookie.
        clearWebCookie();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the page has history the back key moves back one page; the activity default runs
        // only once no history remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button acts like the back key; with no web history it breaks out of the
            // switch and falls through to the default handling.
            case android.R.id.home:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The weak reference stops the bridge from keeping the activity alive; get() may return null
     * once the activity is gone.
     */
    private static class JSInterface {
        WeakReference<HumanTranslationActivity> weakReferenceActivity = null;

        public JSInterface(HumanTranslationActivity activity) {
            weakReferenceActivity = new WeakReference<HumanTranslationActivity>(activity);
        }

        /**
         * Sends the login action to the main activity only when the app is not already logged in.
         */
        public void requestLogin(){
            YNoteApplication app = YNoteApplication.getInstance();
            if (!app.isLogin()) {
                app.sendMainActivity(weakReferenceActivity.get(), "com.youdao.note.action.login");
            }
        }

        /**
         * Opens the dialer with the number filled in, so the user still places the call; NEW_TASK
         * is set on the intent.
         */
        public void requestDial(String phoneNumber) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            weakReferenceActivity.get().startActivity(intent);
        }
    }

}
