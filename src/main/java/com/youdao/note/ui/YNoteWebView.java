/*
 * Web view for note content that configures itself in init, swaps thumbnail images into the page
 * through JavaScript, and clears its cache only under the default font. Each touch goes first to
 * an optional TouchEventIntercepter, then to normal WebView handling. Static helpers seed and
 * clear the app's login and session cookies in the shared CookieManager.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.L;

public class YNoteWebView extends WebView {

    /**
     * Observer for touches. The base onTouch does nothing, and because it returns no result, a
     * subclass can watch events but cannot consume them.
     */
    public static class TouchEventIntercepter {
        public void onTouch(MotionEvent event) {
            // do nothing
        }
    }

    private TouchEventIntercepter mTouchEventIntercepter;
    private DataSource mDataSource;

    public YNoteWebView(Context context) {
        super(context);
        init();
    }

    public YNoteWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YNoteWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mDataSource = YNoteApplication.getInstance().getDataSource();
        WebSettings ws = this.getSettings();
        disableZoomControls(ws);
        ws.setJavaScriptEnabled(true);
        ws.setBlockNetworkImage(false);
        ws.setLoadsImagesAutomatically(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSavePassword(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setSaveFormData(false);
        ws.setSavePassword(false);

        // Tablets get a larger page text size.
        if (YNoteApplication.getInstance().isDevicePad()) {
            ws.setTextSize(WebSettings.TextSize.LARGER);
        }

        // Debugging of page contents is turned on only for debuggable builds on KitKat or later,
        // where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        clearFormData();
    }

    /**
     * On Honeycomb and later, pinch zoom stays enabled while the on-screen zoom buttons are
     * hidden. Earlier versions keep the defaults.
     */
    private void disableZoomControls(WebSettings ws) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false);
        }
    }

    /**
     * Swaps the src in two steps, first finding the element by id and then by an img selector with
     * that id. Both steps point at the local thumbnail path from the data source.
     */
    public void loadThumbnail(Thumbnail thumbnail) {
        loadUrl("javascript:e=document.getElementById(\""
                + thumbnail.getImageMeta().getResourceId()
                + "\");e.src=\""
                + mDataSource.getThumbnailPath(thumbnail.getImageMeta())
                + "\"");
        loadUrl("javascript:e=document.querySelector('img[id=\""
                + thumbnail.getImageMeta().getResourceId()
                + "\"]');e.src=\""
                + mDataSource.getThumbnailPath(thumbnail.getImageMeta())
                + "\"");
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        if (YNoteFontManager.isDefaultFont() ) {
            super.clearCache(includeDiskFiles);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEventIntercepter != null) {
            mTouchEventIntercepter.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    public void setOnTouchIntercepter(TouchEventIntercepter intercepter) {
        this.mTouchEventIntercepter = intercepter;
    }
    
    /**
     * Cookies are set only when the host has none yet and a session exists, so existing cookies
     * are kept. YNOTE_LOGIN is 1 when logged in and 0 otherwise. The session string is passed
     * unchanged, so it must already be in name=value form.
     */
    public static void initWebCookie() {
        YNoteApplication application = YNoteApplication.getInstance();
        CookieSyncManager.createInstance(application);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String loginCookie = String.valueOf(application.isLogin() ? 1 : 0);
        String sessionCookie = application.getYNoteSession();
        String hostUrl = "http://" + application.getHost();
        if (cookieManager.getCookie(hostUrl) == null && !TextUtils.isEmpty(sessionCookie)) {
            L.d(application, "set cookie");
            cookieManager.setCookie(hostUrl, "YNOTE_LOGIN=" + loginCookie);
            cookieManager.setCookie(hostUrl, sessionCookie);
        }
    }

    /**
     * Removes every cookie in the shared CookieManager, not only the app host's.
     */
    public static void clearWebCookie() {
        CookieManager.getInstance().removeAllCookie();
    }
}
