package com.youdao.note.activity2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.UserMeta;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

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
            warning.findViewById(R.id.btn_ok).performClick();
            settle(200);
        }
        return controller;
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
