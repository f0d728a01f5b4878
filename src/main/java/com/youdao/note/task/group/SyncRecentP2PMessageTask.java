/*
 * Fetches up to 1024 recent peer-to-peer chat messages from the server in one blocking call and
 * stores the ones not yet held locally, all inside one database transaction. A null fetch result
 * skips the local merge. The task returns true whenever no exception escapes.
 */
package com.youdao.note.task.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.ListRecentP2PChatMessageTask;
import com.youdao.note.ui.config.Consts;

import java.util.List;

public class SyncRecentP2PMessageTask extends AsyncTaskWithExecuteResult<Void, Long, Boolean> implements Consts.DATA_TYPE{
    private static final int MAX_FETCH_SESSION_COUNT = 1024;

    @Override
    protected Boolean innerRun(Void... params) throws Exception {
        return syncRecentP2PSession();
    }

    private boolean syncRecentP2PSession() {
        ListRecentP2PChatMessageTask sessionTask = new ListRecentP2PChatMessageTask(MAX_FETCH_SESSION_COUNT);
        List<P2PChatMsg> list = sessionTask.syncExecute();
        if (list != null) {
            syncWithLocalData(YNoteApplication.getInstance().getDataSource(), list);
        }
        return true;
    }

    private boolean syncWithLocalData(DataSource dataSource, List<P2PChatMsg> msgList) {
        dataSource.beginTransaction();
        P2PChatMsg msgToNotify = null;
        boolean msgNotified = false;
        try {
            for (P2PChatMsg msg : msgList) {
                // The existence check keeps repeated syncs from inserting the same message twice.
                if (!dataSource.hasP2PChatMsg(msg)) {
                    msg.persist(dataSource);
                    if (!msgNotified && !msg.isMyMsg()) {
                        msgNotified = true;
                        msgToNotify = msg;
                    }
                }
            }
            // This is reached only when every persist succeeded. If a persist throws, the finally
            // block ends the transaction without it being marked successful.
            dataSource.setTransactionSuccessful();
        } finally {
            dataSource.endTransaction();
        }
        return true;
    }

    @Override
    protected void onSucceed(Boolean result) {

    }

    @Override
    protected void onFailed(Exception exception) {

    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Runs the work and the post-execute step directly on the calling thread, so callers get the
     * result without going through an executor.
     */
    @Override
    public Boolean syncExecute() {
        Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }
}
