package com.youdao.note;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * The host's part where Robolectric's own shadows differ from the platform in a way the app's jobs
 * meet: these run the framework's code, or do as a device does. robolectric.properties registers
 * them for every test and the start command.
 */
public final class HostShadows {

    private HostShadows() {
    }

    /** Robolectric's TabHost puts no tab views in the TabWidget; this leaves TabHost to the framework. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /**
     * Retrofit picks its Android platform, which calls back on the main thread, only on a VM named
     * Dalvik; this picks it here too.
     */
    @Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
    public static class AndroidRetrofitPlatform {
        @Implementation
        protected static Object findPlatform() throws ReflectiveOperationException {
            Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
            android.setAccessible(true);
            return android.newInstance();
        }
    }

    /** As on a device, a PendingIntent holds a copy of the Intent, not the caller's object. */
    @Implements(PendingIntent.class)
    public static class CopyingPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
        }
    }

    /**
     * A device's WebView takes the frame its parent lays out and tells its clients when a page
     * starts and finishes; Robolectric's does neither. This does both: the frame as the platform's
     * WebView provider sets it, and, once the load call has returned, onPageStarted, progress 100 and
     * onPageFinished on the main looper for a page (a javascript: URL loads no page). Nothing is
     * fetched or drawn.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @RealObject
        private WebView mWebView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return mWebView.new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Override
        @Implementation
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            super.loadUrl(url, additionalHttpHeaders);
            if (url != null && !url.startsWith("javascript:")) {
                pageLoaded(url);
            }
        }

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            pageLoaded(baseUrl == null ? "about:blank" : baseUrl);
        }

        @Override
        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            pageLoaded("data:" + mimeType + ("base64".equals(encoding) ? ";base64," : ",") + data);
        }

        private void pageLoaded(final String url) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getWebViewClient() != null) {
                        getWebViewClient().onPageStarted(mWebView, url, null);
                    }
                    if (getWebChromeClient() != null) {
                        getWebChromeClient().onProgressChanged(mWebView, 100);
                    }
                    if (getWebViewClient() != null) {
                        getWebViewClient().onPageFinished(mWebView, url);
                    }
                }
            });
        }
    }
}
