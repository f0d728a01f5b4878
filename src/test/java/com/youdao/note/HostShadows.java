package com.youdao.note;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Constructor;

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
     * WebView hands its frame to the provider, which on a device keeps the frame its parent lays out;
     * Robolectric's provider keeps none, so every WebView stayed 0x0. This keeps it as View does.
     */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        @RealObject
        private WebView mWebView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, mWebView).setFrame(left, top, right, bottom);
        }
    }

    /** View's own setFrame, past WebView's override. */
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
