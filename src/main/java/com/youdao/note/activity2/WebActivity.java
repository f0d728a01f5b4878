/*
 * Shows the registration page in a WebView; any other "web_conetnt" value closes the activity at
 * once. JavaScript is enabled and RegisterJsInterface is bound as "client". When the page calls
 * client.registerSucceed(userName, password), the account comes back in the result.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.corp.R;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.utils.YDocDialogUtils;

/**
 * 帐号相关网页，"web_conetnt" 指明显示哪一页（目前只有注册页 WEB_CONTENT_REGISTER）。
 * 注册页注册成功后通过 "client" 接口回传帐号，本页以 RESULT_OK 返回 "username"、"password"。
 */
public class WebActivity extends YNoteActivity {

    /**
     * The only "web_conetnt" value this activity accepts.
     */
    public static final int WEB_CONTENT_REGISTER = 3;

    /** 注册页在笔记服务器上（相对 getHost()）。 */
    private static final String REGISTER_PATH = "register";

    private YNoteWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as -1 and so also closes the activity.
        int content = getIntent().getIntExtra("web_conetnt", -1);
        if (content != WEB_CONTENT_REGISTER) {
            finish();
            return;
        }
        setContentView(R.layout.single_webview);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setYNoteTitle("");
        mWebView = (YNoteWebView) findViewById(R.id.content_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new RegisterJsInterface(), "client");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView rather than in another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissDialog(YDocDialogUtils.LoadingDialog.class);
            }
        });
        showDialog(YDocDialogUtils.LoadingDialog.class);
        mWebView.loadUrl("https://" + mYNote.getHost() + REGISTER_PATH);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history before leaving the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class RegisterJsInterface {
        /**
         * Called from page JavaScript, on a WebView background thread rather than the UI thread.
         */
        @JavascriptInterface
        public void registerSucceed(String userName, String password) {
            Intent data = new Intent();
            data.putExtra("username", userName);
            data.putExtra("password", password);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
