/*
 * Runs a Runnable on a new thread or posts it to the application's main looper, and cancels an
 * AsyncTask, interrupting it, when one is given.
 */
package com.youdao.note.utils;

import android.os.AsyncTask;
import android.os.Handler;

import com.youdao.note.YNoteApplication;

public class ThreadUtils {
    public static void exceuteInThread(Runnable r) {
        Thread handleThread = new Thread(r);
        handleThread.start();
    }

    public static void executeInMainThread(Runnable r) {
        Handler handler = new Handler(YNoteApplication.getInstance().getMainLooper());
        handler.post(r);
    }

    public static void executeInMainThread(Runnable r, long uptimeMillis) {
        Handler handler = new Handler(YNoteApplication.getInstance().getMainLooper());
        // The time is absolute on the SystemClock.uptimeMillis clock, not a delay from now.
        handler.postAtTime(r, uptimeMillis);
    }

    public static void cleanAsyncTask(AsyncTask<?, ?, ?> task) {
        if (null != task) {
            task.cancel(true);
        }
    }
}
