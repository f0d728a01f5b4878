/*
 * Base for background tasks that run onExecute and, when a RequestManager is set, remove
 * themselves from it once the work ends, whether onExecute returns or throws.
 */
package com.youdao.note.task;

public abstract class LocalTask<Progress, Result> extends AsyncTaskWithExecuteResult<Void, Progress, Result>
        implements IManageableTask {

    protected RequestManager mManager;

    protected abstract Result onExecute() throws Exception;

    @Override
    public Result syncExecute() {
        // Runs the work on the calling thread, then the post-execute step, and returns the same
        // result.
        Result ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }

    @Override
    protected Result innerRun(Void... params) throws Exception {
        try {
            return onExecute();
        } finally {
            if (mManager != null) {
                mManager.removeTask(this);
            }
        }
    }

    @Override
    public boolean stop(boolean force) {
        return super.cancel(force);
    }

    @Override
    public void setRequestManager(RequestManager manager) {
        mManager = manager;
    }
}
