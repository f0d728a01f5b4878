/*
 * Keeps tasks on a stack in two parallel lists, with each task and its id at the same index; every
 * method locks the queue so both lists stay aligned.
 */
package com.youdao.note.task;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 后进先出的任务队列。
 */
public class FILOTaskQueue<T> implements ITaskQueue<T> {

    private int MAX_TASK = 100000;
    private List<T> mTaskList = new LinkedList<T>();
    private List<String> mTaskIdList = new LinkedList<String>();

    @Override
    public synchronized T takeTask() {
        T task = null;
        if (mTaskList.size() > 0) {
            mTaskIdList.remove(0);
            task = mTaskList.remove(0);
        }
        return task;
    }

    public synchronized String getFirstTaskId() {
        // With nothing queued this returns the literal string "null", not a null reference.
        String taskId = "null";
        if (mTaskIdList.size() > 0) {
            taskId = mTaskIdList.get(0);
        }
        return taskId;
    }

    @Override
    public synchronized void addTask(String taskId, T task) {
        // A task with a null or empty id is dropped.
        if (!TextUtils.isEmpty(taskId)) {
            mTaskList.add(0, task);
            mTaskIdList.add(0, taskId);
            // Beyond 100000 entries the oldest one at the tail is discarded.
            if (mTaskList.size() > MAX_TASK) {
                mTaskList.remove(mTaskList.size() - 1);
                mTaskIdList.remove(mTaskIdList.size() - 1);
            }
        }
    }

    @Override
    public synchronized int size() {
        return mTaskList.size();
    }
}
