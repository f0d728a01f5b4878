/*
 * Keeps pending HTTP request tasks in a list sorted by priority, with adds and removes done under
 * a ReentrantLock. Task pairs a request with an id, a group and a priority that defaults to its
 * creation time. Two Tasks count as the same entry when id and group match, so adding one again
 * replaces the queued entry. take pops the head, which is the highest-priority task. An optional
 * listener hears of additions of new entries and of removals, and is called outside the lock.
 */
package com.youdao.note.task;

import android.text.TextUtils;

import com.youdao.note.task.network.base.BaseHttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 任务队列，增删任务时加锁，并按优先级排序
 */
public class TaskQueue<T extends BaseHttpRequest<?>> {
    public static class Task<T extends BaseHttpRequest<?>> {
        private T task;
        private String id;
        private int group;
        private long priority;
        // 优先级 >= 0 时为时间戳，较晚加入的排在前面；负值的优先级排在时间戳之前
        public final static int sTaskPriorityImmediate = -1;
        public final static int sTaskPriorityNormal = -2;

        /**
         * Priority starts as the current time in ms, so unless setPriority is called, newer tasks
         * sort ahead of older ones.
         */
        public Task(T task, String id, int group) {
            this.task = task;
            this.id = id;
            this.group = group;
            this.priority = System.currentTimeMillis();
        }

        public void setPriority(long priority) {
            this.priority = priority;
        }
        public long getPriority() {
            return priority;
        }

        public String getId() {
            return id;
        }
        public int getGroup() {
            return group;
        }

        public void execute(boolean async) {
            if (async) {
                task.execute();
            } else {
                task.syncExecute();
            }
        }

        @Override
        public boolean equals(Object taskObj) {
            if  (TextUtils.isEmpty(id) || taskObj == null) {
                return false;
            }
            Task<T> t = (Task<T>) taskObj;
            return id.equals(t.id) && group == t.group;
        }

        @Override
        public int hashCode() {
            // Uses the id alone, which stays consistent with equals because equal tasks share an
            // id.
            return id.hashCode();
        }
    }

    Comparator<Task<T>> comparator;

    public TaskQueue() {
        comparator = new Comparator<Task<T>>() {
            @Override
            public int compare(Task<T> t1, Task<T> t2) {
                return compareTask(t1, t2);
            }
        };
    }
    public TaskQueue(Comparator<Task<T>> comparator) {
        this.comparator = comparator;
    }

    private ReentrantLock lock = new ReentrantLock();
    private ArrayList<Task<T>> taskList = new ArrayList<Task<T>>();

    /**
     * Returns null when the queue is empty instead of blocking.
     */
    public Task<T> take() {
        Task<T> task = null;
        lock.lock();
        try {
            if (!taskList.isEmpty()) {
                task = taskList.remove(0);
            }
        } finally {
            lock.unlock();
        }
        return task;
    }

    /**
     * Returns true for a new entry and false when an equal one was replaced; the replacement takes
     * its position from its own priority, since the list is re-sorted after every add.
     */
    public boolean add(Task<T> task) {
        boolean ret = true;
        lock.lock();
        try {
            int idx = taskList.indexOf(task);
            if (idx >= 0) {        // if task has existed, then update with the new task
                taskList.remove(idx);
                taskList.add(task);
                ret = false;
            } else {
                taskList.add(task);
                ret = true;
            }
            Collections.sort(taskList, comparator);

        } finally {
            lock.unlock();
        }
        if (ret) {      // notify the listener only when a new task was added
            notifyDataSetChanged();
        }
        return ret;
    }

    /**
     * Removes only the first task with this id, whatever its group; returns false for an empty id
     * or when nothing matches.
     */
    public boolean remove(String id) {
        boolean ret = false;
        if (TextUtils.isEmpty(id)) {
            return ret;
        }

        lock.lock();
        try {
            Iterator<Task<T>> itr = taskList.iterator();
            while (itr.hasNext()) {
                Task<T> task = itr.next();
                if (TextUtils.equals(id, task.getId())) {
                    itr.remove();
                    ret = true;
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
        if (ret) {
            notifyDataSetChanged();
        }
        return ret;
    }
    
    // 删除所有group任务
    public void removeGroup(int group) {
        // The listener is notified even when no task of the group was present.
        lock.lock();
        try {
            Iterator<Task<T>> itr = taskList.iterator();
            while (itr.hasNext()) {
                Task<T> task = itr.next();
                if (task.getGroup() == group) {
                    itr.remove();
                }
            }
        } finally {
            lock.unlock();
        }
        notifyDataSetChanged();    
    }

    public void clear() {
        // Unlike the other removals, clearing does not notify the listener.
        lock.lock();
        try {
            taskList.clear();
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        return taskList.size();
    }

    private IDataSetChangedListener<T> dataSetChangeListener;

    public void setDataSetChangeListener(IDataSetChangedListener<T> ln) {
        dataSetChangeListener = ln;
    }
    /**
     * Runs on the thread that changed the queue, after that thread has released the lock.
     */
    private void notifyDataSetChanged() {
        if (dataSetChangeListener != null) {
            dataSetChangeListener.onDataSetChanged(this);
        }
    }

    public static interface IDataSetChangedListener<T extends BaseHttpRequest<?>> {
        void onDataSetChanged(TaskQueue<T> queue);
    }

    /**
     * -1也就是sTaskPriorityImmediate的排在前，-2也就是sTaskPriorityNormal和时间戳排在后面;
     * 0到正无穷大的时间戳比较时间间先后;其他的比value
     */
    private int compareTask(Task<T> lhs, Task<T> rhs) {
        // A negative priority beats any positive timestamp, e.g. -2 sorts before
        // 1,700,000,000,000.
        if (lhs.getPriority() < 0 && rhs.getPriority() > 0 ) {
            return -1;
        }

        if (lhs.getPriority() > 0 && rhs.getPriority() < 0 ) {
            return 1;
        }

        // Otherwise the larger priority comes first: -1 against -2 gives a difference of 1 and
        // returns -1, and a timestamp of 2000 sorts before 1000.
        long i = lhs.getPriority() - rhs.getPriority();
        if (i < 0) {
            return 1;
        } else if (i > 0) {
            return -1;
        } else {
            return 0;
        }
    }
}
