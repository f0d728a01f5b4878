/*
 * Callbacks for the success, failure and progress of a pull, each with its result object.
 */
package com.youdao.note.task;

public interface IPullListener<T> {
    void onSucceed(T result);

    void onFailed(T result, Exception exception);

    void onProgress(T result, int progress);
}
