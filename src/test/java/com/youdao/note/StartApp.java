package com.youdao.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: does the host's part and no more. It launches SplashActivity (the launcher)
 * in the application that the manifest names, presses OK on the use-warning dialog as a user
 * would, lets time pass, and starts each activity that the app asks for. For every screen it
 * prints the texts shown and saves a PNG under target/start-app/.
 *
 * Run: mvn -o -q -B -Pall test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    private static final File OUT = new File("target/start-app");

    private int mShot = 0;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle(500);
        show(current);

        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing()) {
            System.out.println(">>> user presses OK on the use-warning dialog");
            warning.findViewById(R.id.btn_ok).performClick();
        }

        // The host starts whatever activity the app asks for, as the system would.
        for (int step = 0; step < 8 && current != null; step++) {
            Intent next = waitForNextActivity(current);
            if (next == null) {
                show(current);
                break;
            }
            System.out.println(">>> " + current.getClass().getSimpleName() + " starts "
                    + next.getComponent().getClassName() + " (action " + next.getAction() + ")");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(cls, next).setup().get();
            settle(500);
            show(current);
        }
    }

    /** Lets the main looper run for up to 10 s of app time until the activity starts another. */
    private Intent waitForNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            settle(100);
        }
        return null;
    }

    private void settle(long millis) throws InterruptedException {
        // Background work (AsyncTask, executors) runs on real threads; give it a moment too.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("=== screen: " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean withDialog = dialog != null && dialog.isShowing();
        if (withDialog) {
            System.out.println("  --- dialog:");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        int w = decor.getWidth();
        int h = decor.getHeight();
        if (w == 0 || h == 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
            layout(decor, w, h, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffffffff);
        decor.draw(canvas);
        if (withDialog) {
            View dv = dialog.getWindow().getDecorView();
            if (dv.getWidth() == 0) {
                layout(dv, w, h, false);
            }
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File file = new File(OUT, String.format("%02d-%s%s.png", ++mShot, name, withDialog ? "-dialog" : ""));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  [png] " + file.getPath());
    }

    private static void layout(View view, int w, int h, boolean exact) {
        int mode = exact ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
