/*
 * Queues network tasks, runs at most maxTaskNum of them at once and fans their results out to
 * weakly held listeners. pull wraps a subclass-built request in a TaskQueue.Task. A change in the
 * queue triggers reschedule, which moves tasks into runningMap and executes them until the limit
 * is reached. Subclasses must call finishTask when a task ends so its slot frees and the next
 * waiting task starts. When pull gets no listener, the manager itself receives the callbacks and
 * forwards them to each listener still reachable.
 */
package com.youdao.note.task;

import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.utils.L;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * AnoTaskManager 异步队列管理类
 *
 * @param <D> 下载（上传）内容的类型
 * @param <T> BaseHttpRequest的子类
 */
public abstract class AnoTaskManager<D, T extends BaseHttpRequest<?>> implements IPullListener<D>, TaskQueue.IDataSetChangedListener<T> {
    public static final int sDefaultGroup = -1;
    /**
     * Limit on concurrently running tasks; reschedule stops taking from the queue once runningMap
     * reaches this size.
     */
    private int maxTaskNum = 2;
    /**
     * Held through weak references so registered listeners can be collected; cleared entries are
     * pruned on add and remove. Guarded by a lock on AnoTaskManager.class, which every instance
     * and subclass shares.
     */
    private List<WeakReference<IPullListener<D>>> pullListenerList;
    private TaskQueue<T> taskQueue = new TaskQueue<T>();
    /**
     * Running tasks keyed by task id; guarded by runningMapLock.
     */
    private Map<String, TaskQueue.Task<T>> runningMap;
    private ReentrantLock runningMapLock;

    protected AnoTaskManager() {
        taskQueue.setDataSetChangeListener(this);
        pullListenerList = new LinkedList<WeakReference<IPullListener<D>>>();
        runningMap = new HashMap<String, TaskQueue.Task<T>>();
        runningMapLock = new ReentrantLock();
    }

    public void addPullListener(IPullListener<D> ln) {

        if (ln != null) {
            // One pass prunes collected entries and checks for an equal listener, so registering
            // the same listener twice keeps a single entry.
            synchronized (AnoTaskManager.class) {
                Iterator<WeakReference<IPullListener<D>>> it = pullListenerList.iterator();
                boolean find = false;
                while (it.hasNext()) {
                    WeakReference<IPullListener<D>> lnr = it.next();
                    IPullListener<D> l = lnr.get();
                    if (l == null) {
                        it.remove();
                    } else if (l.equals(ln)) {
                        find = true;
                    }
                }
                if (!find) {
                    pullListenerList.add(new WeakReference<IPullListener<D>>(ln));
                }
            }
        }
    }

    public void removePullListener(IPullListener<D> ln) {
        if (ln != null) {
            synchronized (AnoTaskManager.class) {
                Iterator<WeakReference<IPullListener<D>>> it = pullListenerList.iterator();
                while (it.hasNext()) {
                    WeakReference<IPullListener<D>> lnr = it.next();
                    IPullListener<D> l = lnr.get();
                    if (l == null || ln.equals(l)) {
                        it.remove();
                    }
                }
            }
        }
    }

    public boolean removeTask(String id) {
        if (id == null)
            return false;
        return taskQueue.remove(id);
    }

    public void removeGroup(int group) {
        taskQueue.removeGroup(group);
    }

    /**
     * Clears waiting tasks and listeners; runningMap entries stay until finishTask removes them.
     */
    public void clear() {
        taskQueue.clear();
        synchronized (AnoTaskManager.class) {
            pullListenerList.clear();
        }
    }

    public void pull(BaseResourceMeta metadata, IPullListener<D> ln, String id, int group) {
        if (ln == null) {
            // Without a listener, the task reports to this manager, which relays each callback to
            // the registered listeners.
            ln = this;
        }
        T task = createTask(metadata, ln, id);
        addTask(task, id, group);
    }

    private void addTask(T task, String id, int group) {
        // A null from createTask queues nothing.
        if (task != null) {
            taskQueue.add(new TaskQueue.Task<T>(task, id, group));
        }
    }

    private List<WeakReference<IPullListener<D>>> snapshotListeners() {
        // Returns a copy so callbacks run outside the lock and a listener can add or remove
        // listeners during dispatch without disturbing the iteration.
        synchronized (AnoTaskManager.class) {
            return new LinkedList<WeakReference<IPullListener<D>>>(pullListenerList);
        }
    }

    @Override
    public void onSucceed(D data) {
        Iterator<WeakReference<IPullListener<D>>> it = snapshotListeners().iterator();
        while (it.hasNext()) {
            IPullListener<D> ln = it.next().get();
            if (ln != null) {
                ln.onSucceed(data);
            }
        }
    }

    @Override
    public void onFailed(D data, Exception ex) {
        Iterator<WeakReference<IPullListener<D>>> it = snapshotListeners().iterator();
        while (it.hasNext()) {
            IPullListener<D> ln = it.next().get();
            if (ln != null) {
                ln.onFailed(data, ex);
            }
        }
    }

    @Override
    public void onProgress(D data, int progress) {
        Iterator<WeakReference<IPullListener<D>>> it = snapshotListeners().iterator();
        while (it.hasNext()) {
            IPullListener<D> ln = it.next().get();
            if (ln != null) {
                ln.onProgress(data, progress);
            }
        }
    }

    @Override
    public void onDataSetChanged(TaskQueue<T> resourceQueue) {
        reschedule();
    }

    /**
     * Subclasses call this when a task ends; without it the id stays in runningMap and its slot is
     * never reused.
     */
    protected void finishTask(String taskId) {
        runningMapLock.lock();
        try {
            runningMap.remove(taskId);
        } finally {
            runningMapLock.unlock();
        }
        reschedule();
    }

    private void startTask(TaskQueue.Task<T> task) {
        runningMapLock.lock();
        try {
            // A task whose id is already running has been taken from the queue but is not executed
            // here, so it is dropped.
            if (!runningMap.containsKey(task.getId())) {
                runningMap.put(task.getId(), task);
                task.execute(true);
            }
        } finally {
            runningMapLock.unlock();
        }
    }

    /**
     * 从等待队列中取出任务执行，直到运行中的任务数达到上限
     */
    private void reschedule() {
        // runningMapLock is reentrant, so startTask can lock it again while this method holds it.
        // Example with the limit at 2 and one task running: one task is taken and started, then
        // the loop ends at size 2.
        runningMapLock.lock();
        try {
            while (runningMap.size() < maxTaskNum) {
                TaskQueue.Task<T> task = taskQueue.take();
                if (task == null) {
                    break;
                } else {
                    startTask(task);
                }
            }
            L.i(this, "After reschedule " + " there are running task : " + runningMap.size() + " waiting task : " + taskQueue.size());
        } finally {
            runningMapLock.unlock();
        }
    }

    protected abstract T createTask(BaseResourceMeta metadata, IPullListener<D> ln, String id);

}
