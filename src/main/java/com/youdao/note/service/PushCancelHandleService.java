/*
 * Runs group push-cancel work on the service worker thread, chosen by one of four actions. The in
 * action refreshes the last-cancelled time locally and then recounts unread marks. The out action
 * batches dirty cancel entities into a JSON request, keeps it as a pending request and sends it,
 * clearing the stored copy only on success. The interval action stores the server's cancel-push
 * interval. The unread-mark step recounts unread messages and group notifications, removes the
 * group push notification when all three counts are zero, and posts an update to listeners.
 */
package com.youdao.note.service;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.task.local.UpdateLastCancelledTimeTask;
import com.youdao.note.task.network.CancelPushTask;
import com.youdao.note.task.network.GetCancelPushIntervalTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushCancelHandleService extends YNoteIntentService implements ActivityConsts.INTENT_EXTRA {

    public static final String ACTION_IN = "com.youdao.note.service.pushcancel.in";
    public static final String ACTION_OUT = "com.youdao.note.service.pushcancel.out";
    public static final String ACTION_CHECK_INTERVAL = "com.youdao.note.service.pushcancel.checkinterval";
    public static final String ACTION_UPDATE_UNREAD_MARK = "com.youdao.note.service.pushcancel.updateUnreadMark";

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, an intent whose handling was cut off by the process dying is
        // delivered again after a restart.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_IN.equals(action)) {
                L.d(this, "get cancel list");
                handlePushCancelIn();
            } else if (ACTION_OUT.equals(action)) {
                L.d(this, "send cancel request");
                handlePushCancelOut();
            } else if (ACTION_CHECK_INTERVAL.equals(action)) {
                L.d(this, "check interval");
                handlePushCancelIntervalCheck();
            } else if (ACTION_UPDATE_UNREAD_MARK.equals(action)) {
                handleUnreadMark();
            }
        }
    }

    private void handlePushCancelIn() {
        UpdateLastCancelledTimeTask task = new UpdateLastCancelledTimeTask() {
            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                // Unread marks are recounted only after the local time update succeeds.
                handleUnreadMark();
            }
        };
        task.execute();
    }

    private void handlePushCancelOut() {
        String requestParams = pushCancelRequestToJson();
        // An empty string means nothing is pending and no rows are dirty, so no request is made.
        if (!TextUtils.isEmpty(requestParams)) {
            CancelPushTask task = new CancelPushTask(requestParams) {
                @Override
                protected void onSucceed(Boolean result) {
                    super.onSucceed(result);
                    // Clearing only on success keeps a failed batch stored, so the next out action
                    // resends it along with any new dirty rows.
                    mYNote.setCancelPushPendingReq("");
                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                }
            };
            task.execute();
        }
    }

    private void handlePushCancelIntervalCheck() {
        GetCancelPushIntervalTask task = new GetCancelPushIntervalTask() {
            @Override
            protected void onSucceed(Long result) {
                super.onSucceed(result);
                // The server's interval is stored exactly as returned.
                mYNote.setCancelPushInterval(result);
            }
        };
        task.execute();
    }

    /**
     * Builds one JSON array from all dirty cancel entities. Type 2 entities are grouped into a
     * single trailing object, the rest are added one by one. Example: rows of types 1, 2, 2 give
     * [e1, {"type":2,"lrts":[e2,e3]}]. The entries of a stored pending request come first, as stored.
     */
    public String pushCancelRequestToJson() {
        // Reading the stored request first means entries from an unsent earlier batch go out again
        // with the new ones.
        String requestJson = mYNote.getCancelPushPendingReq();
        Cursor cursor = mDataSource.getAllGroupPushCancelEntityByDirty(true);
        // No dirty rows returns the stored pending request ("" when none) without touching it.
        if (cursor.moveToFirst()) {
            JSONArray jsonArray = new JSONArray();
            // If the stored JSON is malformed, the error is logged and the array stays empty, so
            // only the new rows are sent.
            try {
                jsonArray = new JSONArray(TextUtils.isEmpty(requestJson) ? "[]" : requestJson);
            } catch (JSONException e) {
                L.e(this, e.getMessage());
            }
            JSONArray msgArray = new JSONArray();
            do {
                GroupPushCancelEntity entity = GroupPushCancelEntity.fromCursor(cursor);
                int type = entity.getType();
                JSONObject json = entity.toJson();
                if (type == GroupPushCancelEntity.TYPE_MSG) {
                    msgArray.put(json);
                } else {
                    jsonArray.put(json);
                }
            } while (cursor.moveToNext());
            if (msgArray.length() > 0) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", GroupPushCancelEntity.TYPE_MSG);
                    json.put("lrts", msgArray);
                    jsonArray.put(json);
                } catch (JSONException e) {
                    L.e(this, e.getMessage());
                }
            }
            
            // The batch is saved before the dirty flags are cleared. After the clear, the rows
            // exist only in this stored string until a send succeeds.
            if (jsonArray.length() > 0) {
                requestJson = jsonArray.toString();
                mYNote.setCancelPushPendingReq(requestJson);
                mDataSource.clearAllDirtyGroupPushCancelEntity();
            } else {
               requestJson = mYNote.getCancelPushPendingReq();
            }   
        }
        cursor.close();
        return requestJson;
    }

    private void handleUnreadMark() {
        // update unread msg count
        mDataSource.updateGroupUnReadMsg(mYNote.getUserId_2());    
        // update unread notification count
        mDataSource.updateGroupUnReadNotificationCount();
        // update unread personal notification count
        mDataSource.updateGroupUnReadPersonalNotificationCount();
        // The group push notification is cleared only when all three counts are zero; otherwise it
        // stays visible.
        if (mDataSource.getAllUnReadMsgCount() == 0 && mYNote.getUnreadGroupNotificationCount() == 0
                && mYNote.getUnreadGroupPersonalNotificationCount() == 0) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(Consts.GROUP_PUSH_SERVICE_NOTIFICATION_ID);
        }
        // 88: group unread state changed
        mTaskManager.updateResultFromThread(Consts.DATA_TYPE.UPDATE_UNREAD_MARK, null, true);
    }
}
