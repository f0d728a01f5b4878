/*
 * Runs a payment page inside a WebView and reports completion through the PayTools singleton. The
 * HTML to show comes from the intent extra web_conetnt, and with no intent or an empty extra the
 * activity finishes at once. Navigation to the success URL is intercepted and handed to PayTools.
 * This activity is registered as the PayTools result callback, and its onPaySuccess records the
 * payment in the logs.
 */
package com.youdao.note.activity2;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.note.log.LogType;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.utils.social.PayTools;

public class PayActivity extends LockableActivity implements PayTools.PayResultCallback {
    
    private static final String PAY_OK_URL_PREF = "https://pay.example/yws/public/notify/epay";
    private static final String SANDBOX_PAY_OK_URL_PREF = "https://sandbox.pay.example/yws/public/notify/epay";
    private WebView mWebView;
    private PayTools payTools;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
        payTools = PayTools.getInstance();
        payTools.setPayResultCallback(this);
        YNoteWebView.initWebCookie();
        mWebView.setWebViewClient(new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Li("load url:" + url);
                boolean handled = true;
                // Returning true consumes the success URL, so the WebView does not load it. Other
                // URLs get the default handling.
                if (testPayFinished(url)) {
                    payTools.onPaySuccess(PayActivity.this);
                } else {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                Li("Finish url : " + url);
                super.onPageFinished(view, url);
            }
        });
        if (getIntent() != null) {
            String html = getIntent().getStringExtra("web_conetnt");
            if (!TextUtils.isEmpty(html)) {
                mWebView.loadData(html, "text/html", "utf-8");
            } else {
                finish();
            }
        } else {
            finish();
        }
        
    }
    
    /**
     * Uses a prefix match, so a success URL followed by a query string such as ?id=1 still counts.
     * Null or empty URLs never count.
     */
    private boolean testPayFinished (String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith(SUCCESS_URL);
    }
    
    private static final String SUCCESS_URL = "http://pay.example/charge/success.html";
    
    @Override
    public void onPaySuccess() {
        // Each success is recorded under two event names: one for the expansion payment and one
        // for the payment channel.
        mLogRecorder.addExpansionPayTimes();
        mLogReporter.addLog(LogType.ACTION, "ExpansionPay");
        mLogRecorder.addTime("AliPayTimes");
        mLogReporter.addLog(LogType.ACTION, "AliPay");
    }
    
    @Override
    public void onPayError() {
    }
}
