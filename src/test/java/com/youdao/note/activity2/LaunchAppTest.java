/*
 * Covers the launch flows through SplashActivity, FirstUseIntroActivity and YNoteBrowserEntry.
 * Most tests first use runningTask to tell the ActivityManager shadow what the app's task looks
 * like. One activity means a fresh start; two means the app already runs, with MainActivity at the
 * base. awaitStarted polls the application for the next started intent, so the tests see the
 * splash hand over to MainActivity after its countdown, or see from a null that nothing was
 * started.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The user taps the launcher icon: the splash asks for consent to the use warning, writes the
 * default note on a fresh install, counts down and opens the main screen. Refusing closes the app;
 * tapping the icon, or a deep link (ynote://), while the app already runs just brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {

    @Test
    public void firstLaunchWritesTheDefaultNoteAndOpensMain() {
        YNoteApplication app = YNoteApplication.getInstance();
        // One activity in the task, with the splash as both top and base, so the task looks like a
        // fresh start.
        runningTask(app, 1);
        SplashActivity splash = StartJobsSupport.start(SplashActivity.class,
                new Intent(app, SplashActivity.class)).get();
        // Waits through the countdown; the started intent comes from the application's queue, not
        // the splash's.
        Intent main = awaitStarted(app);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The flag shows that the default note was written on this first launch.
        assertTrue(app.isDefaultNotesGenAlready());
    }

    @Test
    public void refusingTheUseWarningClosesTheApp() {
        YNoteApplication app = YNoteApplication.getInstance();
        runningTask(app, 1);
        // setup() takes the splash through create, start and resume, so the warning dialog is
        // already shown when it returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class)).setup().get();
        Dialog warning = ShadowDialog.getLatestDialog();
        StartJobsSupport.tap(warning.findViewById(R.id.btn_cancel));
        StartJobsSupport.settle(3000);
        assertTrue(splash.isFinishing());
        // Null means the splash started nothing after the refusal.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The licence flag stays unset when the warning is refused.
        assertFalse(app.isFullLicense());
    }

    @Test
    public void iconTappedWhileTheAppRunsBringsItBack() {
        YNoteApplication app = YNoteApplication.getInstance();
        runningTask(app, 1);
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        // the user accepts, leaving "don't remind again" checked
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // Accepting leads on to the main screen and sets the full licence flag checked next.
        assertEquals(MainActivity.class.getName(), awaitStarted(app).getComponent().getClassName());
        assertTrue(app.isFullLicense());

        // The task now has two activities with MainActivity at its base, as when the app already
        // runs.
        runningTask(app, 2);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class)).setup().get();
        // Settles as long as in the refusal test; the splash must finish without starting
        // anything.
        StartJobsSupport.settle(3000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void deepLinkWhileTheAppRunsBringsItBack() {
        YNoteApplication app = YNoteApplication.getInstance();
        // The task is set up as already running before the deep link arrives.
        runningTask(app, 2);
        YNoteBrowserEntry entry = Robolectric.buildActivity(YNoteBrowserEntry.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ynote://note/n1"))).setup().get();
        assertTrue(entry.isFinishing());
        // Checked on the application, since the entry finishes without starting any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void introTurnedWhileShownStillEntersTheApp() {
        YNoteApplication app = YNoteApplication.getInstance();
        ActivityController<FirstUseIntroActivity> intro = StartJobsSupport.start(FirstUseIntroActivity.class,
                new Intent(app, FirstUseIntroActivity.class));
        // recreate replaces the activity with a new instance, so intro.get() is called again after
        // it instead of keeping the old one.
        intro.recreate(); // the user turns the phone
        StartJobsSupport.settle(100);
        ((ViewPager) intro.get().findViewById(android.R.id.tabs)).setCurrentItem(2);
        StartJobsSupport.tap(intro.get().findViewById(R.id.enter_app));
        assertTrue(intro.get().isFinishing());
        // RESULT_OK shows the recreated intro still reports success to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(intro.get()).getResultCode());
    }

    /** The next screen the app starts, waiting for it (the countdown takes 2 s). */
    private static Intent awaitStarted(YNoteApplication app) {
        Intent started = null;
        // Up to 300 rounds, stopping at the first started intent; returns null if none arrives.
        for (int i = 0; i < 300 && started == null; i++) {
            StartJobsSupport.settle(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /** What the system reports for the app's task: the splash on top of numActivities screens. */
    private static void runningTask(Context context, int numActivities) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(context, SplashActivity.class);
        // With one activity the base equals the top; otherwise MainActivity is the base, as under
        // a running app.
        info.baseActivity = numActivities == 1 ? info.topActivity : new ComponentName(context, MainActivity.class);
        info.numActivities = numActivities;
        info.numRunning = numActivities;
        // setTasks replaces the shadow's task list with this single entry.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(info));
    }
}
