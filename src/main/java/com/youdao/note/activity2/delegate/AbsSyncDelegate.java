/*
 * Base for fragments that show sync state and report sync failures. onResume, and onHiddenChanged
 * when the fragment becomes visible, call refreshSyncItem. For a logged-in user, refreshSyncItem
 * passes the SyncManager's current syncing flag to the subclass hook onSyncStatusChanged.
 * notifyError turns a failed sync result into a toast, and sendDownloadFailedNotification posts a
 * status-bar notice that reopens MainActivity with the offline notebook action.
 */
package com.youdao.note.activity2.delegate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.youdao.corp.R;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.exceptions.ResourceMissingException;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.exceptions.UnloginException;
import com.youdao.note.task.SyncManager;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.io.IOException;

public abstract class AbsSyncDelegate extends BaseDelegate {

    /**
     * Read once when the delegate is constructed, then shared by refreshSyncItem and subclasses.
     */
    protected SyncManager mSyncManager = mYNote.getSyncManager();

    @Override
    public void onResume() {
        super.onResume();
        refreshSyncItem();
    }

    /**
     * When the user is not logged in, nothing is called, so the subclass keeps whatever state it
     * last showed.
     */
    public void refreshSyncItem() {
        if (mYNote.isLogin()) {
            if (mSyncManager.isSyncing()) {
                onSyncStatusChanged(true);
            } else {
                onSyncStatusChanged(false);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshSyncItem();
        }
    }

    /**
     * Receives true while a sync is running and false otherwise, and is called only from
     * refreshSyncItem.
     */
    protected abstract void onSyncStatusChanged(boolean syncing);

    /**
     * Only RemoteErrorData produces a message; other data is ignored. Without an exception, the
     * stage picks the text: stage 20 shows a network error only when offline, stage 21 shows
     * missing resources when online and a network error when offline, and stage 22 shows the
     * offline-note download failure. With an exception, its type decides, and stage 22 is used
     * only when no exception type matches.
     */
    protected void notifyError(BaseData data, int syncStage) {
        if (data instanceof RemoteErrorData) {
            RemoteErrorData error = (RemoteErrorData) data;
            Exception exception = error.getException();
            Resources res = getContext().getResources();
            String toastStr = null;
            if (exception == null) {
                if (syncStage == 20) {
                    if (!mYNote.isNetworkAvailable()) {
                        toastStr = res.getString(R.string.network_error);
                    }
                } else if (syncStage == 21) {
                    if (mYNote.isNetworkAvailable()) {
                        toastStr = res.getString(R.string.part_resource_missing);
                    } else {
                        toastStr = res.getString(R.string.network_error);
                    }
                } else if (syncStage == 22) {
                    toastStr = res.getString(R.string.sync_failed_down_offlineNotes);
                }
            } else {
                if (exception instanceof UnloginException) {
                    toastStr = res.getString(R.string.relogin);
                } else if (exception instanceof ServerException) {
                    ServerException serverException = (ServerException) exception;
                    L.d(this, "ServerError Code is " + serverException.getResponseCode());
                    // Server errors other than full space and invalid service leave toastStr null;
                    // their response code is only logged.
                    if (serverException.getErrorCode() == ServerException.ERROR_CODE.USER_SPACE_FULL) {
                        toastStr = res.getString(R.string.space_full);
                    } else if (serverException.getErrorCode() == ServerException.ERROR_CODE.SERVICE_INVALID) {
                        toastStr = res.getString(R.string.service_invalid);
                    }
                } else if (exception instanceof ResourceMissingException) {
                    ResourceMissingException e = (ResourceMissingException) exception;
                    // The message resource is a format string filled with the title of the note
                    // whose resource is missing.
                    toastStr = String.format(res.getString(R.string.resource_missing), e.getNoteTitle());
                } else if (exception instanceof IOException) {
                    toastStr = res.getString(R.string.network_error);
                } else if (syncStage == 22) {
                    toastStr = res.getString(R.string.sync_failed_down_offlineNotes);
                }
            }
            // A case that matches no branch shows no toast.
            if (toastStr != null) {
                UIUtilities.showToast(getContext(), toastStr);
            }
        }
    }

    /**
     * The tap opens MainActivity with the action "show_offline_notebook". FLAG_UPDATE_CURRENT
     * reuses an existing matching pending intent and updates its extras.
     */
    protected void sendDownloadFailedNotification() {
        try {
            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("show_offline_notebook");
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification ntNotification = new Notification(R.drawable.launch_icon,
                    getText(R.string.sync_failed_down_offlineNotes), System.currentTimeMillis());
            ntNotification.setLatestEventInfo(getContext(),
                    getText(R.string.sync_failed_down_offlineNotes),
                    getText(R.string.sync_failed_down_offlineNotes_notify),
                    pendingIntent);
            // FLAG_AUTO_CANCEL removes the notice once it is tapped, and the fixed id 0 makes each
            // new failure replace the previous notice rather than stack.
            ntNotification.flags = Notification.FLAG_AUTO_CANCEL;
            nManager.notify(0, ntNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
     }
}
