/*
 * Runs tasks newest-first with only a fixed number in flight at once, and passes pull results on
 * to registered listeners. addTask pushes onto a FILOTaskQueue and, when a slot is free, posts a
 * message to the Handler, which starts a single worker thread through scheduleTask. That thread
 * pops tasks, records each in the running map under its id and hands it to the subclass's
 * execTask. Subclasses must call finishTask with the same id when a task ends; this frees the slot
 * and posts another schedule message. The worker exits once the queue is empty.
 */
package com.youdao.note.task;

import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 后进先出的任务管理器。
 */
public abstract class FILOTaskManager<O, T> implements IPullListener<O> {

    /**
     * Shared between calling threads and the worker; its methods lock on the queue itself, so the
     * block that reads the head id and then takes the task gets both from the same entry.
     */
    private FILOTaskQueue<T> mTasksQueue = new FILOTaskQueue<T>();
    /**
     * Ids of tasks handed to execTask and not yet finished; its size is what is checked against
     * mMaxRunningTask.
     */
    private Map<String, T> mRunningTaskMap = Collections.synchronizedMap(new HashMap<String, T>());
    private List<IPullListener<O>> mListeners = new LinkedList<IPullListener<O>>();

    /**
     * Upper bound on the size of the running map; it starts at 2.
     */
    private int mMaxRunningTask = MAX_RUNNING_TASK;
    private int MESSAGE_SCHEDULE_TASK = 1;
    private Thread mThread = null;

    public static int DEFAULT_WIDTH = 200;
    public static int DEFAULT_HEIGHT = DEFAULT_WIDTH / 2;

    private static int MAX_RUNNING_TASK = 2;

    private boolean mIsPullEnable = true;

    public void disablePull() {
        this.mIsPullEnable = false;
    }

    public void enablePull() {
        this.mIsPullEnable = true;
    }

    /**
     * A schedule message is posted only while below the limit; otherwise a later finishTask posts
     * one.
     */
    protected void addTask(String taskId, T task) {
        mTasksQueue.addTask(taskId, task);
        if (mRunningTaskMap.size() < mMaxRunningTask) {
            mHandler.sendEmptyMessage(MESSAGE_SCHEDULE_TASK);
        }
    }

    protected abstract void execTask(T task);

    /**
     * Zero or negative values are ignored, and the previous limit is kept.
     */
    protected void setMaxRunningTaskNum(int maxRunningTask) {
        if (maxRunningTask > 0) {
            mMaxRunningTask = maxRunningTask;
        }
    }

    /**
     * A worker is started only when none exists, so repeated schedule messages do not start a
     * second thread while mThread is set.
     */
    private void scheduleTask() {
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // A task is taken only while one is queued, a slot is free and pulling is
                        // enabled; otherwise the loop either exits or sleeps 200 ms and checks
                        // again, so disablePull pauses dispatch without clearing the queue.
                        if (mTasksQueue.size() > 0 && mRunningTaskMap.size() < mMaxRunningTask && mIsPullEnable) {
                            String first;
                            T task;
                            synchronized (mTasksQueue) {
                                first = mTasksQueue.getFirstTaskId();
                                task = mTasksQueue.takeTask();
                            }
                            if (task != null) {
                                // If a task with the same id is already running, the popped task
                                // is not executed here; it goes to onTaskIdRunning, which by
                                // default does nothing with it.
                                if (!mRunningTaskMap.containsKey(first)) {
                                    mRunningTaskMap.put(first, task);
                                    try {
                                        execTask(task);
                                    } catch (Exception e) {
                                        finishTask(first);
                                    }
                                } else {
                                    onTaskIdRunning(first, task);
                                }
                            }
                        } else {
                            synchronized (mTasksQueue) {
                                // The thread exits only when nothing is queued; with tasks queued
                                // but no free slot, or with pulling disabled, it keeps polling.
                                if (mTasksQueue.size() == 0) {
                                    mThread = null;
                                    return;
                                }
                            }
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                mThread = null;
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                }
            });
            mThread.start();
        }
    }

    /**
     * @param id 任务id.
     * @param task 任务具体内容.
     */
    protected void onTaskIdRunning(String id, T task) {
    }

    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper, and
     * scheduleTask runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SCHEDULE_TASK) {
                scheduleTask();
            }
        }
    };

    /**
     * Must get the id that was used in addTask; any other id leaves the slot occupied.
     */
    protected void finishTask(String taskId) {
        mRunningTaskMap.remove(taskId);
        mHandler.sendEmptyMessage(MESSAGE_SCHEDULE_TASK);
    }

    /**
     * A duplicate registration is ignored, so each listener gets each event once.
     */
    public void registerListener(IPullListener<O> listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterListener(IPullListener<O> listener) {
        mListeners.remove(listener);
    }

    /**
     * Forwards to every registered listener in registration order; because the manager is itself a
     * listener, subclasses can report results through it.
     */
    @Override
    public void onSucceed(O result) {
        for (IPullListener<O> listener : mListeners) {
            listener.onSucceed(result);
        }
    }

    @Override
    public void onFailed(O result, Exception exception) {
        for (IPullListener<O> listener : mListeners) {
            listener.onFailed(result, exception);
        }
    }

    @Override
    public void onProgress(O result, int progress) {
        for (IPullListener<O> listener : mListeners) {
            listener.onProgress(result, progress);
        }
    }
}
