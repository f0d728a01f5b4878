/*
 * Robolectric tests of the drawing screens. The first starts the doodle screen for owner "note-1",
 * accepts the use warning if shown, and sizes the canvas to 400 by 300. It draws one stroke from
 * three touch events and accepts. The result must be a doodle resource meta of the canvas size,
 * with a stored file and stroke data the skitch manager holds under the resource id. The second
 * starts the handwriting screen and checks that a task given to AsyncTask's shared executor still
 * runs within 5 seconds.
 */
package com.youdao.note.activity2.resource;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.DoodleResourceMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job: draw a doodle in a note (the editor starts DoodleActivity with the DOODLE action). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest {

    @Test
    public void drawnDoodleIsSavedAsResource() throws Exception {
        // The shadow storage state is set to mounted, so code that checks it treats storage as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoodleActivity.class);
        intent.setAction("com.youdao.note.action.DOODLE");
        intent.putExtra("ownerId", "note-1");
        DoodleActivity activity = Robolectric.buildActivity(DoodleActivity.class, intent).setup().get();
        settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        // Only the use-warning dialog has a no_more_remind view. It is dismissed with OK; any
        // other dialog is left alone.
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
            settle();
        }

        View canvas = activity.findViewById(R.id.canvas);
        // Fixes the canvas at exactly 400 by 300. The saved doodle must report these same numbers.
        canvas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 300);
        // All three events share the down time t, with event times 0, 10 and 20 ms after it, so
        // they form one gesture.
        long t = SystemClock.uptimeMillis();
        // The stroke runs (50,50), (150,120), (250,200), all inside the 400 by 300 canvas, with no
        // meta keys held.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 120, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 200, 0));
        // Accepting saves the doodle and sets the result checked below.
        shadowOf(activity).clickMenuItem(R.id.menu_accept);

        // Checked right after the click with no settling, so saving and finishing happen within
        // the menu click.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        DoodleResourceMeta meta = (DoodleResourceMeta) shadowOf(activity).getResultIntent()
                .getSerializableExtra("resourceMeta");
        assertNotNull(meta);
        assertEquals(400, meta.getWidth());
        assertEquals(300, meta.getHeight());
        YNoteApplication app = YNoteApplication.getInstance();
        assertTrue(new File(app.getDataSource().getResourcePath(meta)).exists());
        // the strokes stay editable under the resource's id
        assertTrue(app.getSkitchManager().containsSkitch(meta.getResourceId()));
        // Stroke data was kept, not just an entry for the id.
        assertTrue(!app.getSkitchManager().getSkitchMeta(meta.getResourceId()).isEmpty());
    }

    /** The handwriting page's blinking cursor leaves the app's other background tasks running. */
    @Test
    public void backgroundTasksRunWhileHandwritingIsShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandwritingActivity.class)
                .setAction("com.youdao.note.action.NEW_HANDWRITE").putExtra("ownerId", "note-1");
        // the page starts its cursor as it is created (the share menu can't be built on this host)
        Robolectric.buildActivity(HandwritingActivity.class, intent).create().start().resume();
        // Lets the page's start-up work run before the background task is queued.
        settle();
        // The latch turns "did the task run" into a wait with a time limit.
        final CountDownLatch ran = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time on a shared serial executor, so a task that
        // never returns would hold this one back.
        AsyncTask.execute(new Runnable() {
            public void run() {
                ran.countDown();
            }
        });
        // Fails if the task has not run within 5 seconds.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    private static void settle() throws InterruptedException {
        // The sleep lets background threads post their results. idleFor then advances the main
        // looper's clock by 100 ms and runs what falls due.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
