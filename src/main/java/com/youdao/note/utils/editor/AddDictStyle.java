/*
 * Runs note HTML through a bundled dictionary-parser page in a hidden WebView and hands back the
 * styled result. addStyle stores the callback, resets the retry count and loads the page. The page
 * then calls the Native bridge's Ready, which queues the Base64 JSON array [html, type] for
 * setBody and arms a 10-second reload. SendBody returns the result. If Ready arrives again after
 * two attempts, the original html is delivered unstyled instead.
 */
package com.youdao.note.utils.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.weibo.sdk.android.component.sso.tools.Base64;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;

import org.json.JSONArray;

public class AddDictStyle
{

    /**
     * Supplies the input html and its type and receives the result; getHtml and getType can be
     * read more than once per request, once when sending and again for any fallback.
     */
    public static interface AddDictStyleCallback {
	    public static final String TYPE_WORD = "word";
	    public static final String TYPE_ARTICLE = "article";
	   
        public String getHtml();
        public String getType();
        public void onAddStyle(String html, String type);
    }
    
    /**
     * Created eagerly with the application context, so one WebView and one pending callback are
     * shared by every caller; a new addStyle call replaces the previous callback.
     */
    private static AddDictStyle INS = new AddDictStyle(YNoteApplication.getInstance());
    private WebView mWebView;
    private AddDictStyleCallback mCallback;
    private Handler mHandler = new InnerHandler();
    private static final int MAX_TRY_COUNT = 2;
    /**
     * Attempts made for the current request: 0 after addStyle, raised by each Ready that sends the
     * body, and set to MAX_TRY_COUNT + 1 by SendBody so later Ready calls are ignored.
     */
    private int mTryCount;
    
    public static AddDictStyle getInstance() {
        return INS;
    }
    
    private AddDictStyle(Context context) {
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new Object() {
            
            @JavascriptInterface
            public void Ready() {
                // Trace: count 0 sends and becomes 1; a reload after 10 s sends again and makes it
                // 2; a third Ready takes the else branch; after SendBody the count is 3 and this
                // check fails.
                if (mCallback != null && mTryCount <= MAX_TRY_COUNT) {
                    JSONArray ja = new JSONArray();
                    ja.put(mCallback.getHtml());
                    ja.put(mCallback.getType());
                    
                    String jsonStr = ja.toString();
                    // Base64 output contains no quote characters, so the JSON can sit inside the
                    // single-quoted javascript: URL built in handleMessage.
                    Message msg = mHandler.obtainMessage(InnerHandler.SETBODY, Base64.encode(jsonStr.getBytes()));
                    if (mTryCount < MAX_TRY_COUNT)
                    {
                        // WebView calls are posted to the handler rather than made here, because
                        // bridge methods are invoked on a WebView background thread.
                        mHandler.sendMessage(msg);
                        // Reloads the page unless SendBody cancels this within 10 seconds; the
                        // reload leads to another Ready.
                        mHandler.sendEmptyMessageDelayed(InnerHandler.TRYAGAIN, 10 * 1000);
                        mTryCount += 1;
                    }
                    else
                    {
						mCallback.onAddStyle(mCallback.getHtml(),
								mCallback.getType());
					}
                    
                }
            }
            
            @JavascriptInterface
            public void SendBody(String args) {
                try {
                	// Marks the request finished before decoding, so a late Ready is ignored even
                	// if parsing below fails.
                	mTryCount = MAX_TRY_COUNT + 1;
                    byte[] bs = Base64.decode(args);
                    JSONArray ja = new JSONArray(new String(bs));
                    mHandler.removeMessages(InnerHandler.SETBODY);
                    mHandler.removeMessages(InnerHandler.TRYAGAIN);
                    if (mCallback != null) {
                        mCallback.onAddStyle(ja.getString(0), ja.getString(1));
                    }
                } catch (Exception e) {
                    // On a decoding or JSON error the caller still gets its original html and
                    // type.
                    if (mCallback != null) {
                        mCallback.onAddStyle(mCallback.getHtml(), mCallback.getType());
                    }
                }
            }
        }, "Native");
    }
    
    public void addStyle(AddDictStyleCallback callback) {
        L.e(this, "addStyle");
        mCallback = callback;
        // Clears timers left from a previous request so they cannot reload the page during this
        // one.
        mHandler.removeMessages(InnerHandler.SETBODY);
        mHandler.removeMessages(InnerHandler.TRYAGAIN);
        mTryCount = 0;
        mWebView.loadUrl("file:///android_asset/dict/dict-parser/dict_parser.html");
    }
    
    /**
     * Bound to the looper of the thread that created the singleton; every WebView call triggered
     * from the bridge goes through it.
     */
    private class InnerHandler extends Handler
    {
        public static final int SETBODY = 0;
        public static final int TRYAGAIN = 1;
        
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case SETBODY:
                mWebView.loadUrl("javascript:window.Js.setBody('" + msg.obj + "')");
                break;
            case TRYAGAIN:
                mWebView.loadUrl("file:///android_asset/dict/dict-parser/dict_parser.html");
                break;
            default:
                break;
            }
            
        }
    }
}
