/*
 * Collects the latest times at which group push notifications and messages were cancelled, then
 * stores each record through the data source. Both network requests run synchronously on the
 * current thread, and their success callbacks append to the shared mCancelEntityList, so the list
 * is created before either starts. Message times are paged from group ID 0: each non-empty page
 * triggers another request keyed by the last entity's group ID, until an empty page arrives. The
 * task returns true if any insert or update returned true.
 */
package com.youdao.note.task.local;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.GetLastCancelledMsgTimeTask;
import com.youdao.note.task.network.GetLastCancelledNotificationTimeTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新最后取消通知或消息的时间
 */
public class UpdateLastCancelledTimeTask extends
        AsyncTaskWithExecuteResult<Void, Long, Boolean> implements Consts.DATA_TYPE {

    private DataSource mDataSource;
    /**
     * Replaced with a new list at the start of each run and filled only by the anonymous
     * callbacks.
     */
    private List<GroupPushCancelEntity> mCancelEntityList;

    public UpdateLastCancelledTimeTask() {
        mDataSource = YNoteApplication.getInstance().getDataSource();
    }

    @Override
    protected void onSucceed(Boolean result) {

    }

    @Override
    protected void onFailed(Exception e) {

    }

    @Override
    public Boolean syncExecute() {
        Boolean result = doInBackground();
        onPostExecute(result);
        return result;
    }

    @Override
    protected Boolean innerRun(Void... params) throws Exception {
        mCancelEntityList = new ArrayList<GroupPushCancelEntity>();

        GetLastCancelledNotificationTimeTask getLastCancelledNotificationTimeTask =
                new GetLastCancelledNotificationTimeTask(){
                    @Override
                    protected void onSucceed(List<GroupPushCancelEntity> result) {
                        super.onSucceed(result);
                        mCancelEntityList.addAll(result);
                    }
                };
        getLastCancelledNotificationTimeTask.syncExecute();

        // Paging starts at group ID 0, and the recursion below continues until a page comes back
        // empty.
        updateLastCancelledMsgTime(0L);

        boolean result = false;
        if (mCancelEntityList != null && mCancelEntityList.size() > 0) {
            for (GroupPushCancelEntity entity : mCancelEntityList) {
                // Non-short-circuit OR means every entity's write runs, while one true result is
                // enough to make the task report true.
                result |= mDataSource.insertOrUpdateGroupPushCancelEntity(entity);
            }
        }

        return result;
    }

    private void updateLastCancelledMsgTime(final long groupId) {
        GetLastCancelledMsgTimeTask task = new GetLastCancelledMsgTimeTask(groupId){
            @Override
            protected void onSucceed(List<GroupPushCancelEntity> result) {
                // For example, a page whose last entity has group ID 42 triggers a request with
                // 42, and a page of size 0 stops the recursion. Each level runs synchronously
                // inside the previous callback, so the call stack grows by one request per page.
                int length = result.size();
                if (length > 0) {
                    mCancelEntityList.addAll(result);
                    GroupPushCancelEntity lastEntity = result.get(length - 1);
                    // 查询下一页
                    updateLastCancelledMsgTime(lastEntity.getGroupId());
                }
            }

            @Override
            protected void onFailed(Exception e) {
                // A failed page is only logged. The recursion stops there, and the entities
                // gathered so far are still saved.
                L.e(UpdateLastCancelledTimeTask.this, "updateLastCancelledMsgTime-> " +
                        groupId + ",failed.");
            }
        };
        task.syncExecute();
    }
}
