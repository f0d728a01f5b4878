/*
 * Tracks manageable tasks in one list guarded by its own lock. manageTask links each task back to
 * this manager and then adds it. stopTask and stopAll take the matching tasks out while holding
 * the lock, and stop them only after releasing it.
 */
package com.youdao.note.task;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the running tasks, so that they can be stopped by class or all at once.
 */
public class RequestManager {

    private final List<IManageableTask> mTasks = new LinkedList<IManageableTask>();

    public void manageTask(IManageableTask task) {
        // The task is given this manager before it is listed, so it can already call removeTask on
        // it.
        task.setRequestManager(this);
        synchronized (mTasks) {
            mTasks.add(task);
        }
    }

    public void removeTask(IManageableTask task) {
        synchronized (mTasks) {
            mTasks.remove(task);
        }
    }

    public <T extends IManageableTask> void stopTask(Class<T> clazz) {
        List<IManageableTask> toStop = new LinkedList<IManageableTask>();
        synchronized (mTasks) {
            for (IManageableTask task : mTasks) {
                if (clazz.isInstance(task)) {
                    toStop.add(task);
                }
            }
            mTasks.removeAll(toStop);
        }
        // Tasks are stopped outside the lock, so their stop code never runs while mTasks is held.
        for (IManageableTask task : toStop) {
            task.stop(true);
        }
    }

    public void stopAll() {
        List<IManageableTask> toStop;
        synchronized (mTasks) {
            toStop = new LinkedList<IManageableTask>(mTasks);
            mTasks.clear();
        }
        for (IManageableTask task : toStop) {
            task.stop(true);
        }
    }
}
