package com.youdao.note.task;

import android.os.AsyncTask;

import com.youdao.note.utils.L;

/**
 * AsyncTask that runs innerRun in the background and keeps its outcome: an exception thrown by
 * innerRun marks the task failed, and onPostExecute then reports onFailed instead of onSucceed.
 */
public abstract class AsyncTaskWithExecuteResult<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    private boolean mSucceed = true;

    private Exception mException = null;

    protected abstract Result innerRun(Params... params) throws Exception;

    /**
     * Runs the task on the calling thread.
     */
    protected abstract Result syncExecute();

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return innerRun(params);
        } catch (Exception e) {
            L.e(this, "Task failed", e);
            mException = e;
            mSucceed = false;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mSucceed) {
            onSucceed(result);
        } else {
            onFailed(mException);
        }
    }

    protected void onSucceed(Result result) {
    }

    protected void onFailed(Exception e) {
    }

    public void setExecuteResult(boolean succeed) {
        mSucceed = succeed;
    }

    public boolean isSucceed() {
        return mSucceed;
    }

    public Exception getException() {
        return mException;
    }
}
