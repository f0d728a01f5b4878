/*
 * Runs queued load tasks on a fixed pool of worker threads and takes the highest-priority task
 * first. A worker takes a task, posts its onPreExecute to the handler, runs doInBackground on the
 * worker thread, and then posts onPostExecute. The handler runs posted work in order, so
 * onPreExecute always comes before onPostExecute. Workers start on the first addTask. clear
 * interrupts them, and the next addTask starts a fresh set.
 */
package com.youdao.note.ui.imageloader;

import android.os.Handler;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class LoadTaskManager {
    private static LoadTaskManager sManager;
    /**
     * Orders higher priority first: for priorities 5 and 3, c is 2 and the result is -1, so the
     * task with priority 5 leaves the queue first.
     */
    private static final Comparator<IAsyncLoadTask> sDefaultComparator = new Comparator<IAsyncLoadTask>() {
        @Override
        public int compare(IAsyncLoadTask lhs, IAsyncLoadTask rhs) {
            long c = lhs.getPriority() - rhs.getPriority();

            return c < 0 ? 1 : (c > 0 ? -1 : 0);
        }
    };

    /**
     * Bound to the looper of the thread that creates the manager, so every pre and post callback
     * runs on that thread.
     */
    private Handler handler = new Handler();
    private Thread[] workers;
    private boolean started = false;

    public static LoadTaskManager getManager() {
        if (sManager == null) {
            sManager = new LoadTaskManager(2);
        }
        return sManager;
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Thread.interrupted clears the flag as it reads it, so an interrupt ends the loop
            // once the current task has finished and posted its callback.
            while (!Thread.interrupted()) {
                IAsyncLoadTask task = null;
                try {
                    task = take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Keep the interrupt so the loop ends after stopWork()
                    Thread.currentThread().interrupt();
                }
                if (task != null) {
                    task.doInBackground();
                    final IAsyncLoadTask finalTask = task;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            finalTask.onPostExecute();
                        }
                    });
                }
            }
        }
    };

    private PriorityBlockingQueue<IAsyncLoadTask> taskList = new PriorityBlockingQueue<IAsyncLoadTask>(
            16, sDefaultComparator);

    public LoadTaskManager(int workerNum) {
        workers = new Thread[workerNum];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(loadRunnable);
        }
    }

    /**
     * Removing first keeps one queued entry per task (by equals) and places a re-added task by its
     * current priority.
     */
    public void addTask(IAsyncLoadTask task) {
        taskList.remove(task);
        taskList.add(task);
        startWork();
    }

    /**
     * Only affects tasks that are still queued; a task a worker has already taken runs to the end.
     */
    public void removeTask(IAsyncLoadTask task) {
        taskList.remove(task);
    }

    /**
     * The order matters: workers are interrupted before the array is replaced and the queue
     * emptied.
     */
    public void clear() {
        stopWork();
        workers = new Thread[workers.length];
        taskList.clear();
    }

    private IAsyncLoadTask take() throws InterruptedException {
        final IAsyncLoadTask task = taskList.take();
        post(new Runnable() {
            @Override
            public void run() {
                task.onPreExecute();
            }
        });
        return task;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Replaces the threads made in the constructor, so each start uses new threads; nothing starts
     * again while started is true.
     */
    private void startWork() {
        if (!started) {
            started = true;
            for (int i = 0; i < workers.length; i++) {
                workers[i] = new Thread(loadRunnable);
                workers[i].start();
            }
        }
    }

    private void stopWork() {
        if (started) {
            started = false;
            for (int i = 0; i < workers.length; i++) {
                workers[i].interrupt();
            }
        }
    }
}
