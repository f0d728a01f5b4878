/*
 * Tracks background tasks by id through a waiting list, a running list and a finished list. A
 * cancel set hides tasks from the list getters and from status delivery. addTask queues a TaskInfo
 * and starts the subclass's service with it; getTask moves the matching waiting entry to running
 * and builds a Task through createTask; finishTask or cancelTask later takes the entry out of
 * running. Status changes go to listeners registered per task id and to a local broadcast on the
 * info's action. Separately, a set of BaseHttpRequest objects is kept so destroy can cancel them.
 */
package com.youdao.note.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.utils.L;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TaskManager {
    
    private Context mContext;
    
    /**
     * List lookups and removals use TaskInfo.equals, so entries match by mId.
     */
    private List<TaskInfo> mTaskList;
    private List<TaskInfo> mRunningList;
    private List<TaskInfo> mFinishedList;
    
    /**
     * Hash sets of TaskInfo, keyed by mId through TaskInfo.hashCode.
     */
    private Set<TaskInfo> mRegretSet;
    private Set<TaskInfo> mCancelSet;
    
    /**
     * Listeners per task id. cancelTask and finishTask drop the whole list for that id.
     */
    private Map<String, List<TaskListener>> mListeners;
    
    public TaskManager(Context ctx) {
        mContext = ctx;
        mTaskList = new LinkedList<TaskInfo>();
        mRunningList = new LinkedList<TaskInfo>();
        mFinishedList = new LinkedList<TaskInfo>();
        mRegretSet = new HashSet<TaskInfo>();
        mCancelSet = new HashSet<TaskInfo>();
        mListeners = new HashMap<String, List<TaskListener>>();
    }
    
    /**
     * create a task  then put it in queue;
     */
    public synchronized void addTask(TaskInfo ti) {
        // 如果没有正在执行的任务列表和等待执行的任务列表中没有这个任务并放在等待执行的任务列表中
        if (!mTaskList.contains(ti) && !mRunningList.contains(ti)) {
            // Duplicates are detected by mId, because contains relies on TaskInfo.equals.
            mTaskList.add(ti);
            // 当添加一个任务的时候就去启动服务
            Intent task = new Intent(mContext, getService());
            // The info travels as a Serializable extra. Starting a service that is already running
            // delivers another intent, so each accepted task reaches the service once.
            task.putExtra(TaskInfo.TASK_INFO, ti);
            mContext.startService(task);
        } else {
            // A task that is already waiting or running is not queued twice and does not start the
            // service again.
            L.i(this, "But it has existed and not started");
        }
    }
    
    /**
     * 以任务信息为基础产生任务
     */
    public synchronized Task getTask(TaskInfo ti) {
        Task task = null;
        // Returns null for a null info or id, or when no waiting entry matches, for example one
        // already taken or cancelled.
        if (ti == null || ti.mId == null) {
            return null;
        } else {
            // 循环等待执行的任务列表去找到这个任务信息并为其创建任务
            for (int i = 0; i < mTaskList.size(); i++) {
                TaskInfo info = mTaskList.get(i);
                if (info != null && info.mId.equals(ti.mId)) {
                    // 当任务被加入到执行队列的时候,就把其从等待任务列表中移除
                    mTaskList.remove(i);
                    // 添加到执行列表中
                    mRunningList.add(info);
                    // The Task is built from the argument ti, while the waiting entry with the
                    // same id is what moves to running.
                    return createTask(ti);
                }
            }
        }
        return task;
    }
    
    /**
     * 取消任务
     * @param ti 任务信息
     */
    public synchronized void cancelTask(TaskInfo ti) {
        // The id stays in the cancel set until destroy, so isCanceled, OnTaskStatusChanged and the
        // list getters keep treating it as cancelled.
        mCancelSet.add(ti);
        mListeners.remove(ti.mId);
        mTaskList.remove(ti);
        mRunningList.remove(ti);
    }
    
    /**
     * 移除正在执行的任务
     * @param ti 任务信息
     */
    public synchronized void finishTask(TaskInfo ti) {
        mRunningList.remove(ti);
        // Within this class, finished infos are only collected here and emptied by destroy.
        mFinishedList.add(ti);
        mListeners.remove(ti.mId);
    }
    
    public synchronized void regret(TaskInfo ti) {
        // Within this class, the regret set is only filled here and emptied by destroy.
        mRegretSet.add(ti);
    }
    
    public synchronized boolean isCanceled(TaskInfo ti) {
        return mCancelSet.contains(ti);
    }
    
    /**
     * 添加一个HttpRequest任务.
     * @param task HttpRequest的子类
     */
    public synchronized void addTask(BaseHttpRequest<?> task) {
        // Overload for HTTP requests, kept apart from the TaskInfo queues. Because the set is a
        // hash set, adding the same request twice keeps one entry.
        mTasks.add(task);
    }
    
    /**
     * 删除HttpRequest任务
     */
    public synchronized void removeTask(BaseHttpRequest<?> task) {
        mTasks.remove(task);
    }
    
    public synchronized void destroy() {
        // Waiting tasks are marked cancelled before the service is stopped. Afterwards every list
        // and set is emptied, including the cancel set.
        mCancelSet.addAll(mTaskList);
        mTaskList.clear();
        Intent service = new Intent(mContext, getService());
        mContext.stopService(service);
        mFinishedList.clear();
        mRegretSet.clear();
        mRunningList.clear();
        mCancelSet.clear();

        try {
            // The first exception from a cancel silently ends the loop and leaves later requests
            // uncancelled; mTasks itself is not cleared.
            for (BaseHttpRequest<?> task : mTasks) {
                L.i(this, "Force stop task " + task);
                task.cancel();
            }
        } catch (Exception e) {}
    }
    
    /**
     * Subclasses supply the service class that addTask and destroy start and stop, and the Task
     * that getTask returns.
     */
    protected abstract Class getService();
    protected abstract Task createTask(TaskInfo ti);
    
    public static abstract class TaskInfo implements Serializable {
        /**
         * Identity of a task: equality, hashing and listener lookup all use this id.
         */
        public String mId;
        /**
         * Expected to hold sRCOK or sRCFailed.
         */
        public int mResultCode;
        public static final int sRCOK = 0;
        public static final int sRCFailed = 1;
        
        public static final String TASK_INFO = "task.info";
        private static final long serialVersionUID = 6748457605660566777L;
        
        public abstract String getTaskAction(); // 用作广播的 Action
        
        @Override
        public boolean equals(Object o) {
            boolean result;
            // Object.equals is a reference check. Otherwise o is cast to TaskInfo and compared by
            // mId, so two distinct instances with the same id are equal.
            if (super.equals(o)) {
                result = true;
            } else if (o == null) {
                result = false;
            } else {
                TaskInfo other = (TaskInfo) o;
                result = mId.equals(other.mId);
            }
            return result;
        }
        
        @Override
        public int hashCode() {
            // Consistent with equals: the same mId gives the same hash, and a null id hashes to 0.
            return mId == null ? 0 : mId.hashCode();
        }
    }
    
    public synchronized void OnTaskStatusChanged(TaskInfo ti) {
        // Cancelled tasks get neither listener callbacks nor a broadcast.
        if (ti == null || ti.mId == null || mCancelSet.contains(ti)) {
            return;
        }
        List<TaskListener> ls = mListeners.get(ti.mId);
        if (ls != null) {
            for (TaskListener l : mListeners.get(ti.mId)) {
                l.onTaskStatusChanged(ti);
            }
        }
        broadcastTaskStatus(ti);
    }
    
    protected void broadcastTaskStatus(TaskInfo ti) {
        Intent i = new Intent(ti.getTaskAction());
        i.putExtra(TaskInfo.TASK_INFO, ti);
        // Sent through LocalBroadcastManager, so only receivers in this app process see it.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
    
    public synchronized void registerTaskListener(String taskId, TaskListener listener) {
        // The list for an id is created on first use. Registering the same listener twice makes it
        // get each status change twice.
        if (!mListeners.containsKey(taskId)) {
            List<TaskListener> l = new LinkedList<TaskManager.TaskListener>();
            mListeners.put(taskId, l);
        }
        mListeners.get(taskId).add(listener);
    }
    
    public synchronized void unregisterListener(String taskId, TaskListener listener) {
        if (mListeners.containsKey(taskId)) {
            mListeners.get(taskId).remove(listener);
        }
    }

    public synchronized List<TaskInfo> getWaitingTaskList() {
        // Returns a copy without cancelled entries, so callers can iterate it without holding the
        // manager's lock.
        List<TaskInfo> list = new LinkedList<TaskInfo>(mTaskList);
        for (TaskInfo ti : mCancelSet) {
            if (list.contains(ti)) {
                list.remove(ti);
            }
        }
        return list;
    }

    public synchronized List<TaskInfo> getRunningTaskList() {
        List<TaskInfo> list = new LinkedList<TaskInfo>(mRunningList);
        for (TaskInfo ti : mCancelSet) {
            if (list.contains(ti)) {
                list.remove(ti);
            }
        }
        return list;
    }

    public abstract static class Task {
        protected TaskInfo mTaskInfo;
        protected TaskManager mTaskManager;
        public Task(TaskManager m, TaskInfo ti) {
            mTaskManager = m;
            mTaskInfo = ti;
        }
        public abstract void execute();
    }
    
    public interface TaskListener {
        void onTaskStatusChanged(TaskInfo ti);
    }
    
    /**
     * This initializer runs before the constructor body even though the field is declared last, so
     * addTask, removeTask and destroy always find a set.
     */
    private Set<BaseHttpRequest<?>> mTasks = new HashSet<BaseHttpRequest<?>>();
}
