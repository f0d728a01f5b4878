package com.youdao.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.FirstUseIntroActivity;
import com.youdao.note.activity2.SplashActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.server.NoteServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command. It does the host's part and no more: it launches SplashActivity (the
 * launcher) in the application that the manifest names, on a device whose storage is mounted,
 * starts each activity that the app asks for and hands back results, as the system would. The user
 * presses OK on the use-warning dialog and, on a first start, swipes through the intro and enters
 * the app. Each screen's texts are printed and a PNG of it is saved under target/start-app/.
 *
 * The app's servers are the note server's stand-in (stubs/com/youdao/note/server) in this JVM.
 * With -Dstart.user=NAME:PASSWORD a scripted user (StartAppUser) goes on from the main screen.
 *
 * Run: mvn -o -q -B -Pall test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartApp {

    private static final File OUT = new File("target/start-app");

    /** One running activity, with the activity that started it for a result (if any). */
    private static class Running {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode = -1;
        boolean stopped;
        ComponentName component;
    }

    private static final String USER = System.getProperty("start.user");
    private static NoteServer sServer;
    private static int sRuns;
    private final List<Running> mStack = new ArrayList<Running>();
    private static int sShot = 0;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the device is on Wi-Fi
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startNoteServer();
        launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class), null, -1);

        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing()) {
            System.out.println(">>> user presses OK on the use-warning dialog");
            warning.findViewById(R.id.btn_ok).performClick();
        }

        for (int step = 0; step < 10 && !mStack.isEmpty(); step++) {
            if (!runUntilSomethingHappens()) {
                break;
            }
            Activity top = top();
            if (top instanceof FirstUseIntroActivity && !top.isFinishing()) {
                enterAppFromIntro(top);
            }
        }
        if (!mStack.isEmpty()) {
            System.out.println(">>> settled on " + top().getClass().getSimpleName());
            show(top());
        }
        if (USER != null && !mStack.isEmpty()) {
            StartAppUser user = new StartAppUser(this, USER);
            if (sRuns++ == 0) {
                user.firstRun();
            } else {
                user.secondRun();
            }
        }
    }

    /** With -Dstart.user=name:password, the start runs again on a fresh app for the user's second part. */
    @Test
    public void startAgain() throws Exception {
        if (USER != null) {
            start();
        }
    }

    /**
     * The note server's stand-in (stubs/), in this JVM: the JVM's proxy settings send every host
     * name of the app to it, http and https alike.
     */
    private static void startNoteServer() throws Exception {
        if (sServer == null) {
            sServer = NoteServer.start();
            StartJobsSupport.proxyAppHostsTo(sServer.getPort());
            System.out.println(">>> note server (stand-in) on localhost:" + sServer.getPort());
        }
    }

    /** The user swipes to the last intro page and taps the button that enters the app. */
    private void enterAppFromIntro(Activity intro) throws Exception {
        ViewPager pager = (ViewPager) intro.findViewById(android.R.id.tabs);
        if (pager != null && pager.getAdapter() != null) {
            System.out.println(">>> user swipes to the last intro page");
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            settle(300);
            show(intro);
        }
        View enter = intro.findViewById(R.id.enter_app);
        if (enter != null) {
            System.out.println(">>> user taps enter");
            enter.performClick();
        }
    }

    /**
     * Lets up to 10 s of app time pass. Starts the activity that the app asks for, or closes the
     * finished top activity and hands its result back. Returns false if nothing happened.
     */
    boolean runUntilSomethingHappens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Activity caller = null;
                int requestCode = -1;
                ShadowActivity shadow = shadowOf(top());
                ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadow.getNextStartedActivityForResult();
                    if (forResult.requestCode >= 0) {
                        // started for a result by the activity in front, which is not finishing
                        for (Running r : mStack) {
                            if (!r.controller.get().isFinishing()) {
                                caller = r.controller.get();
                            }
                        }
                        requestCode = forResult.requestCode;
                    }
                }
                System.out.println(">>> " + (caller != null ? caller.getClass().getSimpleName() + " starts for result "
                        : "app starts ") + next.getComponent().getClassName() + " (action " + next.getAction() + ")");
                launch(next, caller, requestCode);
                return true;
            }
            Running finished = null;
            for (Running r : mStack) {
                if (r.controller.get().isFinishing()) {
                    finished = r;
                }
            }
            if (finished != null) {
                close(finished);
                return true;
            }
            settle(100);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent, Activity caller, int requestCode) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Running running = null;
        for (Running r : mStack) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && r.component.equals(intent.getComponent())) {
                running = r;
            }
        }
        if (running != null) {
            // as the system does for CLEAR_TOP: the activities above it close; with SINGLE_TOP it takes the
            // intent itself, else it closes too and starts anew
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            for (int from = mStack.indexOf(running) + (singleTop ? 1 : 0); mStack.size() > from; ) {
                Running above = mStack.remove(mStack.size() - 1);
                above.controller.get().finish();
                if (!above.stopped) {
                    above.controller.pause().stop();
                }
                above.controller.destroy();
            }
            if (singleTop) {
                updateTask();
                running.controller.newIntent(intent);
                if (running.stopped) {
                    running.controller.restart().resume();
                    running.stopped = false;
                }
                settle(500);
                show(running.controller.get());
                return;
            }
        }
        if (!mStack.isEmpty()) {
            Running below = mStack.get(mStack.size() - 1);
            if (!below.stopped && !below.controller.get().isFinishing()) {
                below.controller.pause();
            }
        }
        Running r = new Running();
        r.component = intent.getComponent();
        r.controller = Robolectric.buildActivity(cls, intent);
        mStack.add(r);
        updateTask();
        mStack.remove(r);
        r.controller.setup();
        if (mStack.size() > 0) {
            Running below = mStack.get(mStack.size() - 1);
            if (!below.stopped && !below.controller.get().isFinishing()) {
                below.controller.stop();
                below.stopped = true;
            }
        }
        r.caller = caller;
        r.requestCode = requestCode;
        mStack.add(r);
        updateTask();
        settle(500);
        show(r.controller.get());
    }

    private void close(Running r) throws Exception {
        Activity activity = r.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        System.out.println(">>> " + activity.getClass().getSimpleName() + " finishes (result " + shadow.getResultCode() + ")");
        mStack.remove(r);
        updateTask();
        if (!r.stopped) {
            r.controller.pause().stop();
        }
        r.controller.destroy();
        if (r.caller != null && r.requestCode >= 0 && !r.caller.isFinishing()) {
            shadowOf(r.caller).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        if (!mStack.isEmpty()) {
            Running top = mStack.get(mStack.size() - 1);
            if (top.stopped && !top.controller.get().isFinishing()) {
                top.controller.restart().resume();
                top.stopped = false;
                settle(300);
                show(top.controller.get());
            }
        }
    }

    /** The system's view of the one task: what ActivityManager.getRunningTasks reports. */
    private void updateTask() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (!mStack.isEmpty()) {
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            info.baseActivity = mStack.get(0).component;
            info.topActivity = mStack.get(mStack.size() - 1).component;
            info.numActivities = mStack.size();
            info.numRunning = mStack.size();
            tasks.add(info);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    boolean running() {
        return !mStack.isEmpty();
    }

    Activity top() {
        return mStack.get(mStack.size() - 1).controller.get();
    }

    void settle(long millis) throws InterruptedException {
        // Background work (AsyncTask, executors) runs on real threads; give it a moment too.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prints the texts on the screen (activity plus a dialog over it) and saves a PNG of it. */
    void show(Activity activity) throws Exception {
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
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            layout(decor, w, h, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffffffff);
        decor.draw(canvas);
        if (withDialog) {
            View dv = dialog.getWindow().getDecorView();
            if (dv.getWidth() == 0 || dv.getHeight() == 0) {
                layout(dv, w, h, false);
            }
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File file = new File(OUT, String.format("%02d-%s%s.png", ++sShot, name, withDialog ? "-dialog" : ""));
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
