/*
 * Hosts a single WebView child that fills this frame and forwards calls to it, so callers can
 * treat the frame as a browser. The child is built on the application context and destroys itself
 * when it is detached from the window. init runs only from the constructors, so the frame never
 * builds a replacement after that. Clients and JavaScript bridges given to the setters are kept in
 * fields as well as handed to the live child, and init applies whatever is stored when it creates
 * the child. Most delegating getters return a neutral value while the child is null.
 */
package com.youdao.note.ui;

import android.app.Application;
import android.content.Context;
import android.graphics.Picture;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.YNoteFontManager;

import java.util.HashMap;
import java.util.Map;

public class YNoteClearWebView extends FrameLayout{

    /**
     * WebView that hides and destroys itself once it is detached from the window.
     */
    private static class AutoDestroyWebView extends WebView{

        public AutoDestroyWebView(Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Hide the view, then release its native resources.
            setVisibility(GONE);
            destroy();
        }
        
    }
    
    /**
     * On Gingerbread and earlier, constructs and immediately destroys a throwaway WebView on the
     * application context, so the first WebView construction in the process happens here rather
     * than inside a layout. Any exception is swallowed, so the caller always continues.
     */
    public static void prepare(Application application){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD){
            try {
                new WebView(application).destroy();
            } catch (Exception e) {
            }
        }
    }
    
    private WebView mWebView;
    
    /**
     * The client is kept in a field so that init can hand it to a newly built child.
     */
    private WebViewClient mWebViewClient;
    private WebChromeClient mWebChromeClient;
    /**
     * JavaScript bridges keyed by the name pages use to reach them. Adding the same name again
     * replaces the stored bridge, and init adds every entry to a new child.
     */
    private Map<String, Object> mJsInterfaces = new HashMap<String, Object>();
    private DataSource mDataSource;
    
    public YNoteClearWebView(Context context) {
        super(context);
        init();
    }

    public YNoteClearWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public YNoteClearWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (mWebView != null){
            removeView(mWebView);
            mWebView = null;
        }

        // A fresh WebView on the application context; clients and JS interfaces are re-applied below
        mWebView = new AutoDestroyWebView(getContext().getApplicationContext());

        // FILL_PARENT in both directions makes the child cover the whole frame, so the wrapper's
        // size sets the page's viewport.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        YNoteClearWebView.this.addView(mWebView, layoutParams);

        // Kept for loadThumbnail, which asks it for the local path of each thumbnail image.
        mDataSource = YNoteApplication.getInstance().getDataSource();
        WebSettings ws = mWebView.getSettings();
        ws.setBuiltInZoomControls(true);
        ws.setJavaScriptEnabled(true);
        ws.setBlockNetworkImage(false);
        ws.setLoadsImagesAutomatically(true);
        // LOAD_NO_CACHE makes every load fetch content fresh instead of reading the WebView cache.
        // Form data and passwords are not saved either.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSavePassword(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setSaveFormData(false);
        ws.setSavePassword(false);
        mWebView.clearFormData();
        if (mWebChromeClient != null){
            mWebView.setWebChromeClient(mWebChromeClient);
        }
        if (mWebViewClient != null){
            mWebView.setWebViewClient(mWebViewClient);
        }
        for (String key : mJsInterfaces.keySet()){
            mWebView.addJavascriptInterface(mJsInterfaces.get(key), key);
        }
    }

    /**
     * Runs two javascript: URLs that each point an element's src at the thumbnail's local file.
     * The first finds the element by id, and the second uses an img selector with that id. For
     * resource id abc and path p, the first becomes
     * javascript:e=document.getElementById("abc");e.src="p". Nothing happens while the child is
     * null.
     */
    public void loadThumbnail(Thumbnail thumbnail){
        if (null != mWebView) {
            mWebView.loadUrl("javascript:e=document.getElementById(\""
                    + thumbnail.getImageMeta().getResourceId()
                    + "\");e.src=\""
                    + mDataSource.getThumbnailPath(thumbnail.getImageMeta())
                    + "\"");
            mWebView.loadUrl("javascript:e=document.querySelector('img[id=\""
                    + thumbnail.getImageMeta().getResourceId()
                    + "\"]');e.src=\""
                    + mDataSource.getThumbnailPath(thumbnail.getImageMeta())
                    + "\"");
        }
    }
    
    /**
     * Clears only when the default font is in use; with any other font the call does nothing.
     */
    public void clearCache(boolean includeDiskFiles) {
        if (YNoteFontManager.isDefaultFont() ) {
            mWebView.clearCache(includeDiskFiles);
        }
    }

    /**
     * Stores the client so it is kept beyond the current child, and also applies it immediately
     * when a child exists.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        this.mWebViewClient = webViewClient;
        if (mWebView != null) {
            mWebView.setWebViewClient(webViewClient);
        }
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }
    
    /**
     * The bridge is recorded under its name and also added to the live child. Under WebView's
     * rules, pages see it only after their next load.
     */
    public void addJavascriptInterface(Object bridge, String name) {
        mJsInterfaces.put(name, bridge);
        if (mWebView != null) {
            mWebView.addJavascriptInterface(bridge, name);
        }
    }
    
    /**
     * Reports false while there is no child, so back handling falls through to the caller.
     */
    public boolean canGoBack(){
        return mWebView != null ? mWebView.canGoBack() : false;
    }
    
    public void goBack(){
        if (mWebView != null)
            mWebView.goBack();
    }
    
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String failUrl){
        mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }
    
    public Picture capturePicture(){
        return mWebView != null ? mWebView.capturePicture() : null;
    }
    
    public int getWebViewScrollY(){
        return mWebView != null ? mWebView.getScrollY() : 0;
    }
    
    /**
     * 1.0 stands for no zoom when there is no child.
     */
    public float getScale(){
        return mWebView != null ? mWebView.getScale() : 1.0f;
    }
    
    /**
     * Content height is reported as 0 when there is no child.
     */
    public float getContentHeight(){
        return mWebView != null ? mWebView.getContentHeight() : 0;
    }
    
    /**
     * Like setWebViewClient: the client is stored for later children and applied to the current
     * one if present.
     */
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.mWebChromeClient = webChromeClient;
        if (mWebView != null) {
            mWebView.setWebChromeClient(webChromeClient);
        }
    }
}
