/*
 * Runs XML-to-HTML conversion and word counting inside a WebView page loaded from app assets,
 * talking to the page's script through a JavaScript bridge. installConvertor turns on JavaScript,
 * registers the bridge and loads the page. A request made before the page calls ready() is kept as
 * a pending flag and replayed once ready() arrives. Each request stores its input in a field and
 * then, through a javascript: URL, tells the page to run; the page pulls the input back through
 * getXmls or getHtml and pushes results through setHtmls or onCountWords. Only the latest input
 * and callback of each kind are held.
 */
package com.youdao.note.ui.richeditor;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 通过WebView将xml转成html
 */
public class NoteReaderHelper {
    private String TAG = "NoteReaderHelper";
    /**
     * Name the bridge is exposed under to the page's script; uninstallConvertor removes it by the
     * same name.
     */
    private static final String NATIVE_API_NAME = "BulbReaderNativeApi";
    private static final String url = "file:///android_asset/bulbreader/xml2html/index.html";

    private WebView mWebView;
    private XMLConvertorCallback mXMLConvertorCallback;
    private CountWordsCallback mCountWordsCallback;
    private List<String> mXmlList;
    /**
     * Bound to the looper of the thread that builds the helper; bridge methods arrive on a WebView
     * background thread, so work is posted here.
     */
    private Handler mHandler = new Handler();
    /** 页面加载完成后置为true，之后才能执行xml2html与countWords */
    private boolean isReady = false;
    private boolean hasXmlConvertPending = false;
    private boolean hasCountWordsPending = false;
    private String mHtmlString;

    public NoteReaderHelper(WebView webView) {
        mWebView = webView;
    }

    /**
     * 安装转换器
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void installConvertor() {
        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the script can reach the bridge as soon as the page runs.
        mWebView.addJavascriptInterface(new JavaScriptBridge(), NATIVE_API_NAME);
        mWebView.loadUrl(url);
    }

    /**
     * xml 转 html
     * @param xml    xml字符串
     * @param xmlCallback 转换结果回调
     */
    public void xml2html(String xml, XMLConvertorCallback xmlCallback) {
        List<String> xmlList = new ArrayList<>();
        xmlList.add(xml);
        xml2html(xmlList, xmlCallback);
    }

    /**
     * xml list 转 html list
     * @param xmlList xml字符串列表
     * @param xmlCallback 转换结果回调
     */
    public void xml2html(List<String> xmlList, XMLConvertorCallback xmlCallback) {
        // Kept in fields because the page fetches the input later through getXmls rather than
        // taking it as an argument; a newer call overwrites an earlier one.
        mXmlList = xmlList;
        mXMLConvertorCallback = xmlCallback;
        // Same monitor as ready(), so either this call sees isReady and runs, or it sets the
        // pending flag before ready() checks it.
        synchronized (this) {
            if (isReady) {
                execXml2html();
            } else {
                hasXmlConvertPending = true;
            }
        }
    }

    private void execXml2html() {
        // Posted because WebView calls belong on its own thread; the URL only triggers
        // window.xml2htmls, which pulls its input through getXmls.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:window.xml2htmls();");
                }
            }
        });
    }

    /**
     * 统计字数
     * @param htmlString html字符串
     * @param countWordsCallback 字数结果回调
     */
    public void countWords(String htmlString, CountWordsCallback countWordsCallback) {
        // Same pull model as xml2html: the page reads this through getHtml and reports through
        // onCountWords.
        mHtmlString = htmlString;
        mCountWordsCallback = countWordsCallback;

        if (isReady) {
            execCountWords();
        } else {
            hasCountWordsPending = true;
        }
    }

    private void execCountWords() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:window.countWords();");
                }
            }
        });
    }

    /**
     * 卸载转换器
     */
    public void uninstallConvertor() {
        // After destroy the same WebView must not be reused, so a new helper and WebView are
        // needed to convert again.
        mWebView.setVisibility(View.GONE);
        mWebView.removeJavascriptInterface(NATIVE_API_NAME);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();
    }

    /**
     * Methods called from the page's script; results come back here rather than as return values
     * of loadUrl.
     */
    private class JavaScriptBridge {
        @JavascriptInterface
        public void ready() {
            // Locks the outer helper, matching xml2html, so setting the flag and checking pending
            // requests happen as one step.
            synchronized (NoteReaderHelper.this) {
                isReady = true;

                if (hasXmlConvertPending) {
                    execXml2html();
                }

                if (hasCountWordsPending) {
                    execCountWords();
                }
            }
        }

        @JavascriptInterface
        public String getXmls() {
            // Packs the list into one JSON array string for the page, e.g. two XML strings become
            // a two-element JSON array in list order.
            JSONArray jsonArray = new JSONArray();
            for (String item : mXmlList) {
                jsonArray.put(item);
            }

            Log.d(TAG, "getXmls: " + jsonArray);
            return jsonArray.toString();
        }

        @JavascriptInterface
        public void setHtmls(String res) throws JSONException {
            Log.d(TAG, "setHtmls: " + res);
            // Expects a JSON array of HTML strings; malformed text throws JSONException and no
            // callback is made.
            JSONArray jsonArray = new JSONArray(res);
            final List<String> htmlList = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                htmlList.add(jsonArray.getString(i));
            }
            // Delivered on the handler's thread, and mXmlList is dropped only after the callback
            // has run.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mXMLConvertorCallback != null) {
                        mXMLConvertorCallback.onReceive(htmlList);
                    }

                    mXmlList = null;
                }
            });
        }

        @JavascriptInterface
        public String getHtml() {
            return mHtmlString;
        }

        @JavascriptInterface
        public void onCountWords(int numberofwords) {
            // Unlike setHtmls, this callback runs directly on the bridge's background thread.
            if (mCountWordsCallback != null) {
                mCountWordsCallback.onCountWords(numberofwords);
            }
        }
    }

    public interface XMLConvertorCallback {
        void onReceive(List<String> htmlList);
    }

    public interface CountWordsCallback {
        void onCountWords(int count);
    }
}
