/*
 * Handles sync intents on a worker thread. ACTION_SYNC starts a sync for a logged-in user, and
 * ACTION_SYNC_CHECK asks the sync manager to check sync. Both are skipped when the intent is null
 * or mYNote does not report a full license. The is_synce_for_save_note extra selects a sync
 * carrying a background listener that removes itself from the sync manager when the sync succeeds
 * or fails.
 */
package com.youdao.note.service;

import android.content.Intent;

import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.task.Syncer;
import com.youdao.note.utils.L;

public class SyncService extends YNoteIntentService implements ActivityConsts.INTENT_EXTRA {
    public static final String ACTION_SYNC = "com.youdao.note.service.sync";
    public static final String ACTION_SYNC_CHECK = "com.youdao.note.service.sync_check";
    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, an intent whose handling was cut short by the process being killed
        // is delivered again after restart, so a requested sync is not lost.
        setIntentRedelivery(true);
    }

    private static final String SYNC_FOR_SAVE_NOTE="is_synce_for_save_note";
    /**
     * 启动一次同步
     */
    private void startSync(boolean isSyncForSaveNote) {
        // 同步结束后清除后台同步监听
        Syncer.BackgroundSyncListener bgSyncListener = new Syncer.BackgroundSyncListener() {
            @Override
            public void onSyncSucceed() {
                // Both callbacks clear the listener, so it stays registered only for the sync it
                // was passed to.
                if (mYNote != null && mYNote.getSyncManager() != null) {
                    mYNote.getSyncManager().clearBackgroundSyncListener();
                }
            }

            @Override
            public void onSyncFailed() {
                if (mYNote != null && mYNote.getSyncManager() != null) {
                    mYNote.getSyncManager().clearBackgroundSyncListener();
                }
            }
        };
        // With the flag set, the listener is passed so it can clear itself once the sync ends.
        // Otherwise startSync(true) runs without a listener.
        if(isSyncForSaveNote)
            mYNote.getSyncManager().startSync(true, bgSyncListener);
        else
            mYNote.getSyncManager().startSync(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if(!mYNote.isFullLicense())
            return;

        String action = intent.getAction();

        if (ACTION_SYNC.equals(action)) {
            L.d(this, "sync");
            try {
                // The extra defaults to false, so a plain ACTION_SYNC runs without the background
                // listener.
                if (mYNote.isLogin()) {
                    boolean isSyncForSaveNote = intent.getBooleanExtra(SYNC_FOR_SAVE_NOTE,false);
                    startSync(isSyncForSaveNote);
                }
            } catch (Exception e) {
                // Errors are only logged, so the service goes on to the next queued intent.
                L.e(this, "Failed to sync", e);
            }
        } else if (ACTION_SYNC_CHECK.equals(action)) {
            L.d(this, "sync check");
            // This branch has no login check and no try block, unlike the ACTION_SYNC branch.
            mYNote.getSyncManager().checkSync();
        }
    }
}
