// Stand-in for the NOS (object store) Android upload SDK's UploadTaskExecutor, which no registry
// serves: a handle on one running upload.
package com.netease.cloud.nos.android.core;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class UploadTaskExecutor {
    private final FutureTask<CallRet> task;
    private volatile boolean cancelled = false;

    UploadTaskExecutor(WanAccelerator.UploadTask upload) {
        upload.executor = this;
        this.task = new FutureTask<CallRet>(upload);
    }

    void start() {
        Thread t = new Thread(task, "nos-upload");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the upload after the chunk in flight; the result then reports it as cancelled. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isUpCancelled() {
        return cancelled;
    }

    /** Waits for the upload to end and returns its outcome. */
    public CallRet get() {
        try {
            return task.get();
        } catch (InterruptedException e) {
            return new CallRet(null, null, 0, null, null, null, e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            return new CallRet(null, null, 0, null, null, null,
                    cause instanceof Exception ? (Exception) cause : new Exception(cause));
        }
    }
}
