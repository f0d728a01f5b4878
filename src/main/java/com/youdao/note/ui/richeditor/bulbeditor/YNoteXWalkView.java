/*
 * Wraps a WebView that acts as the editor's base: init creates it, adds it to the given container
 * and enables JavaScript, and the other methods delegate to it. Every method that uses mWebView
 * except destroy needs init to have run first, or it throws NullPointerException. The keyboard
 * helpers go through InputMethodManager. grabSnapshot crops a region out of the drawing cache of
 * the whole activity window, so the context passed in must be an Activity.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.youdao.note.utils.L;

public class YNoteXWalkView {

    private static final boolean ENABLE_DEBUG_JAVASCRIPT = false;

    private Context mContext;

    private WebView mWebView;

    public YNoteXWalkView(Context context) {
        mContext = context;
    }

    /**
     * Must run once before any other method that touches mWebView.
     */
    public void init(ViewGroup contentView) {
        L.d(this, "Using webkit as editor base");
        initWebkit(contentView);
    }

    private void initWebkit(ViewGroup contentView) {
        mWebView = new WebView(mContext);
        // MATCH_PARENT in both directions makes the web view fill its container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(mWebView, layoutParams);
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    public void addJavascriptInterface(Object jsBridge, String name) {
        mWebView.addJavascriptInterface(jsBridge, name);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void evaluateJavascript(String script) {
        // The null callback means the script's result is discarded.
        mWebView.evaluateJavascript(script, null);
    }

    public void destroy() {
        // The null check lets destroy be called even if init never ran.
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    public void toggleSoftKeyboard() {
        InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first, because showSoftInput acts only on a view that has focus.
        mWebView.requestFocus();
        im.showSoftInput(mWebView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
    }

    /**
     * Always returns 0.0f.
     */
    public float getPosYPercent() {
        return 0.0f;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebug() {
        // This static setting applies to every WebView in the process and exists from KitKat on,
        // hence the annotation.
        WebView.setWebContentsDebuggingEnabled(true);
    }

    public void getLocationOnScreen(int[] xyLocation) {
        mWebView.getLocationOnScreen(xyLocation);
    }

    public void requestFocus() {
        mWebView.requestFocus();
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mWebView.setOnTouchListener(onTouchListener);
    }

    public Bitmap grabSnapshot(int left, int top, int width, int height) {
        return grabScreenshot(left, top, width, height);
    }

    /**
     * Grab a {@code Bitmap} of the full screen or the crop of the view, then
     * return it.
     * 
     * The caller must remember to call {@code Bitmap.recycle()}.
     * 
     * @return the new Bitmap containing the bitmap that needs to be magnified,
     *         null is returned if the creation of bitmap fails.
     * 
     */
    private Bitmap grabScreenshot(int left, int top, int width, int height) {
        
        Bitmap bitmap = null;
        boolean enabled = false;
        View view;

        // The cast throws ClassCastException if the context is not an Activity.
        Window window = ((Activity) this.mContext).getWindow();
        view = window.getDecorView().getRootView();
        
        // The earlier drawing-cache state is remembered, so the finally block turns the cache off
        // only if this method turned it on.
        enabled = view.isDrawingCacheEnabled();
        
        /**
         * Grab a bitmap of the full screen or crop.
         */
        try {
            
            if(!enabled) {
                view.setDrawingCacheEnabled(true);
            }
            
            Bitmap originalBitmap = view.getDrawingCache();
            
            // When the request covers the whole cache, the bitmap is made from the entire cache,
            // with no crop.
            if (left <= 0 && top <= 0 && width == originalBitmap.getWidth() && height == originalBitmap.getHeight()) {
                bitmap = Bitmap.createBitmap(originalBitmap);
            } else {
                
                // The requested box is clipped to the cache bounds; for example, with a 1080x1920
                // cache, left -10, top 100, width 200 and height 80 become the rect
                // (0,100,190,180), 190 pixels wide.
                Rect magnifierWindowRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
                magnifierWindowRect.intersect(left, top, left + width, top + height);

                /**
                 * Crop the area to be magnified.
                 */
                bitmap = Bitmap.createBitmap(originalBitmap, magnifierWindowRect.left, magnifierWindowRect.top, magnifierWindowRect.width(),
                        magnifierWindowRect.height());
            }
            
        } catch (OutOfMemoryError e) {
            // Running out of memory is logged, and bitmap stays null, so the caller gets null.
            L.e(this, "Out of memory while grabbing window snapshot.", e);
        } finally {
            // This runs even after an error, so the decor view's drawing-cache setting is left as
            // it was found.
            if(!enabled) {
                view.setDrawingCacheEnabled(false);
            }
        }
        
        return bitmap;
        
    }
    
    public void getLocationInWindow(int[] location) {
        mWebView.getLocationInWindow(location);
    }
    
}
