/*
 * A queue of tasks added under string ids, with take and size.
 */
package com.youdao.note.task;

/**
 * 任务队列接口。
 */
public interface ITaskQueue<T> {

    T takeTask();

    void addTask(String taskId, T task);

    int size();
}
