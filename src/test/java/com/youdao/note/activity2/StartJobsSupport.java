package com.youdao.note.activity2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.UserMeta;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;

/** Shared steps of the start and account job tests. */
public final class StartJobsSupport {

    public static final String USER = "alice@example.com";

    private StartJobsSupport() {
    }

    /** Sets the account through the setters that the login code calls. */
    public static YNoteApplication login() {
        YNoteApplication app = YNoteApplication.getInstance();
        app.setUserId(USER, 0);
        app.setUserName(USER);
        app.setYNoteSession("YNOTE_SESS=session-1");
        app.setYNotePc("pc-1");
        try {
            app.getDataSource().insertOrUpdateUserMeta(USER, UserMeta.fromJsonString("{\"df\":\"nb1\",\"ll\":1,\"lp\":2,\"u\":0,\"q\":1000,\"tv\":0}"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /**
     * Starts the screen as the system would; on a first start the user presses OK on the use-warning
     * dialog as it comes.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle(200);
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
            settle(200);
        }
        return controller;
    }

    /**
     * The user's tap: after a layout pass, the view must be shown, have a size on the screen and
     * show a word or a picture (itself or, for a row, its content); then it is clicked (a list's row
     * through its list).
     */
    public static void tap(View view) {
        if (view == null) {
            throw new AssertionError("no view to tap");
        }
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Rect seen = new Rect();
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || !view.getGlobalVisibleRect(seen)
                || seen.isEmpty()) {
            throw new AssertionError("the user can't see " + describe(view) + ": shown=" + view.isShown() + " size="
                    + view.getWidth() + "x" + view.getHeight() + " on screen=" + seen);
        }
        if (!showsSomething(view)) {
            throw new AssertionError(describe(view) + " shows no word and no picture");
        }
        if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            // a row of a list: as on a device, the list takes the tap on its row
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static boolean showsSomething(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0
                || ((TextView) view).getCompoundDrawables()[0] != null || ((TextView) view).getCompoundDrawables()[1] != null)) {
            return true;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsSomething(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }
        return view.getBackground() != null;
    }

    private static String describe(View view) {
        try {
            return view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }

    /** Starts the server and points the app's http host names at it, through the JVM's proxy settings. */
    public static void serveAsAppServers(MockWebServer server) throws IOException {
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Takes the proxy settings back and shuts the server down. */
    public static void stopServingAsAppServers(MockWebServer server) throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** Sends every host name of the app, http and https alike, to the server on this port. */
    public static void proxyAppHostsTo(int port) {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** Takes back what proxyAppHostsTo set. */
    public static void clearAppHostsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    /** Lets the main looper and the background tasks (real threads) run for a while. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
