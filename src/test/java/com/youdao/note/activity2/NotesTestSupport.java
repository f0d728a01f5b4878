package com.youdao.note.activity2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.youdao.corp.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * Starts a screen of the notes area as the system would, on a device whose storage is mounted; on a
 * first start the user accepts the use-warning dialog as it comes with its OK button.
 */
public final class NotesTestSupport {

    private NotesTestSupport() {
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
            settle();
        }
        return controller;
    }

    /** Lets the main looper and the background tasks (real threads) run for a while. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
