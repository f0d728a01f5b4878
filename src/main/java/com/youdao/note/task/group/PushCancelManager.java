/*
 * Notifies the background PushCancelHandleService about read messages and notifications, sending
 * each request as an Intent with its own action string. init must run first: it keeps the context
 * and the application's data source, and every other entry point logs and returns while the
 * context is null. The notify methods first store a GroupPushCancelEntity through the data source,
 * and start the service only if that write succeeds. The update methods just start the service
 * with their action.
 */
package com.youdao.note.task.group;

import android.content.Context;
import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.service.PushCancelHandleService;
import com.youdao.note.utils.L;

public class PushCancelManager {

    private Context mContext;
    /**
     * Set by init and read only by notifyPushCancel.
     */
    private DataSource mDataSource = null;

    private static class Holder {
        private static PushCancelManager mInstance = new PushCancelManager();
    }

    private PushCancelManager() {
    }

    public static PushCancelManager getInstance() {
        return Holder.mInstance;
    }

    /**
     * Calling init again replaces both the context and the data source.
     */
    public void init(Context ctx) {
        mContext = ctx;
        // The application context must be a YNoteApplication, or the cast throws.
        mDataSource = ((YNoteApplication)mContext.getApplicationContext()).getDataSource();
    }

    /**
     * Starts the service with the check-interval action; nothing is written here.
     */
    public void updatePushCancelCheckInterval() {
        if (mContext == null) {
            L.e(this, "not init yet");
            return;
        }
        Intent intent = new Intent(mContext, PushCancelHandleService.class);
        intent.setAction("com.youdao.note.service.pushcancel.checkinterval");
        mContext.startService(intent);
    }

    public void updatePushCancelledEntity(){
        if (mContext == null) {
            L.e(this, "not init yet");
            return;
        }
        Intent intent = new Intent(mContext, PushCancelHandleService.class);
        intent.setAction("com.youdao.note.service.pushcancel.in");
        mContext.startService(intent);
    }

    public void notifyMsgRead(long ownerID, long lastReadMsgNo) {
        GroupPushCancelEntity entity = GroupPushCancelEntity.newMsgEntity(ownerID, lastReadMsgNo);
        notifyPushCancel(entity);
    }

    public void notifyNotificationRead(long lastReadMsgNo) {
        GroupPushCancelEntity entity = GroupPushCancelEntity.newNotificationEntity(lastReadMsgNo);
        notifyPushCancel(entity);
    }

    public void notifyPersonalNotificationRead(long lastReadMsgNo) {
        GroupPushCancelEntity entity = GroupPushCancelEntity.newPersonalNotificationEntity(lastReadMsgNo);
        notifyPushCancel(entity);
    }

    public void notifyTaskNotificationRead(long lastReadMsgNo) {
        GroupPushCancelEntity entity = GroupPushCancelEntity.newTaskNotificationEntity(lastReadMsgNo);
        notifyPushCancel(entity);
    }

    /**
     * A failed write returns early, so the service is only started for entities that were stored.
     */
    private void notifyPushCancel(GroupPushCancelEntity entity){
        if (mContext == null) {
            L.e(this, "not init yet");
            return;
        }
        if (!mDataSource.insertOrUpdateGroupPushCancelEntity(entity)) return;
        Intent intent = new Intent(mContext, PushCancelHandleService.class);
        intent.setAction("com.youdao.note.service.pushcancel.out");
        mContext.startService(intent);
    }

    /**
     * Starts the service with the updateUnreadMark action and writes nothing itself.
     */
    public void updateUnReadMsgAndNotificationMark() {
        if (mContext == null) {
            L.e(this, "not init yet");
            return;
        }
        Intent intent = new Intent(mContext, PushCancelHandleService.class);
        intent.setAction("com.youdao.note.service.pushcancel.updateUnreadMark");
        mContext.startService(intent);
    }

}
