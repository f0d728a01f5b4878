/*
 * Schedules periodic sync alarms and runs at most one Syncer at a time for the whole process. The
 * running Syncer is held in a static field guarded by a static lock, so every SyncManager instance
 * shares it. startSync creates and executes a Syncer only when none is held, and the finish
 * callback, stopSync, stopAutoSync and the stale check in checkSync clear it again. Two repeating
 * alarms start SyncService with a sync action and a sync-check action; resetTime replaces them and
 * stopAutoSync cancels them. Status queries read the current Syncer under the lock and return
 * neutral values when none runs.
 */
package com.youdao.note.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.youdao.note.YNoteApplication;
import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.service.HeartBeatService;
import com.youdao.note.service.SyncService;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

public class SyncManager implements Consts.DATA_TYPE {
    /**
     * Static, so the lock and the running Syncer are shared by all instances.
     */
    private static Object lock = new Object();
    private static Syncer syncer = null;

    /**
     * Both PendingIntents use this request code; their different actions keep them distinct, and
     * FLAG_CANCEL_CURRENT replaces any earlier intent with the same action.
     */
    private static final int SYNC_SERVICE_REQ = 1000;

    /**
     * One minute in milliseconds: the delay before the first alarm and the unit that the chosen
     * interval is multiplied by.
     */
    private static final long DELAY = 60 * 1000L;

    /**
     * A background Syncer older than this (two minutes) is cancelled by checkSync.
     */
    private static final long SYNCER_CHECK_INTERVAL = 2 * 60 * 1000L;

    private TaskManager mTaskManager = null;
    private DataSource mDataSource = null;

    private AlarmManager mAlarmManager = null;
    private PendingIntent mSyncIntent = null;
    private PendingIntent mSyncCheckingIntent = null;
    private YNoteApplication mYNote;

    public SyncManager(TaskManager taskManager, DataSource dataSource) {
        mTaskManager = taskManager;
        mDataSource = dataSource;

        mYNote = YNoteApplication.getInstance();
        mSyncIntent = PendingIntent.getService(mYNote, SYNC_SERVICE_REQ,
                new Intent(mYNote, SyncService.class).setAction("com.youdao.note.service.sync"), PendingIntent.FLAG_CANCEL_CURRENT);
        mSyncCheckingIntent = PendingIntent.getService(mYNote, SYNC_SERVICE_REQ,
                new Intent(mYNote, SyncService.class).setAction("com.youdao.note.service.sync_check"), PendingIntent.FLAG_CANCEL_CURRENT);
        mAlarmManager = (AlarmManager) mYNote.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Cancels both alarms first so a new interval never stacks on the old one; minute == -1 turns
     * auto sync off. Example: minute 30 gives a period of 1,800,000 ms, with the first alarms
     * about 60,000 ms from now. ELAPSED_REALTIME alarms do not wake a sleeping device.
     */
    public void resetTime(int minute) {
        mAlarmManager.cancel(mSyncIntent);
        mAlarmManager.cancel(mSyncCheckingIntent);
        if (minute != -1) {
            long period = DELAY * minute;
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DELAY, period, mSyncIntent);
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DELAY, period, mSyncCheckingIntent);
            L.d(this, "sync period reset to " + minute + " minutes");
        }
    }

    /**
     * Only background syncs are cut off; a foreground Syncer is left running however long it
     * takes. The start time is compared with wall-clock time, so a background Syncer started
     * 150,000 ms ago is cancelled, while one started 90,000 ms ago is kept.
     */
    public void checkSync() {
        synchronized (lock) {
            if (syncer != null && syncer.isRunInBackGround() && syncer.getStartTime() < System.currentTimeMillis() - SYNCER_CHECK_INTERVAL) {
                syncer.cancelTask(true);
                syncer = null;
                L.d(this, "cancel a background syncer task.");
            }
        }
    }

    /**
     * Background starts also trigger HeartBeatService before delegating; the three short variants
     * differ only in which listener they pass on.
     */
    public boolean startSync(boolean runInBackGround) {
        if (runInBackGround)
            HeartBeatService.beat(YNoteApplication.getInstance(), YNoteApplication.getInstance());
        return startSync(runInBackGround, false, null, null);
    }

    public boolean startSync(boolean runInBackGround, Syncer.BackgroundSyncListener listener) {
        if (runInBackGround)
            HeartBeatService.beat(YNoteApplication.getInstance(), YNoteApplication.getInstance());
        return startSync(runInBackGround, false, null, listener);
    }

    public boolean startSync(boolean runInBackGround, Syncer.SyncListener listener) {
        if (runInBackGround)
            HeartBeatService.beat(YNoteApplication.getInstance(), YNoteApplication.getInstance());
        return startSync(runInBackGround, false, listener, null);
    }

    public boolean startSync(boolean runInBackGround, boolean pullOfflineNoteBooks, Syncer.SyncListener listener, Syncer.BackgroundSyncListener bgListener) {
        return startSync(runInBackGround, pullOfflineNoteBooks, true, true, listener, bgListener);
    }

    /**
     * Returns false and calls onSyncStart(false) when a Syncer is still held or the previous sync
     * thread has not ended; otherwise it starts one and calls onSyncStart(true) right after
     * execution begins.
     */
    public boolean startSync(boolean runInBackGround, boolean pullOfflineNoteBooks, boolean syncMyNotes, boolean syncMyShareNotes,
                             final Syncer.SyncListener listener, Syncer.BackgroundSyncListener bgListener) {
        boolean ret = false;
        synchronized (lock) {
            if (syncer == null && Syncer.isPreThreadOver()) {
                L.d(this, "Start to sync.");
                syncer = new Syncer(mTaskManager, mDataSource, runInBackGround, pullOfflineNoteBooks, syncMyNotes, syncMyShareNotes);
                syncer.setOnTaskFinishListener(new Syncer.TaskFinishListener() {
                    @Override
                    public void onTaskFinished() {
                        // Taking the lock makes clearing the field atomic with respect to
                        // startSync, so a new sync can start as soon as this one is reported
                        // ended.
                        synchronized (lock) {
                            //call it in lock!!!
                            syncer = null;
                            if (listener != null) {
                                listener.onSyncEnd();
                            }

                            // Two notices are sent: a system-wide broadcast that sync finished and
                            // an in-app local broadcast that sync succeeded.
                            final Intent intent = new Intent("com.youdao.note.sync.finished");
                            YNoteApplication.getInstance().sendBroadcast(intent);

                            BroadcastIntent syncIntent = new BroadcastIntent("com.youdao.note.action.SYNC_SUCCEED");
                            YNoteApplication.getInstance().sendLocalBroadcast(syncIntent);
                        }
                    }
                });
                syncer.setOnBackgroundSyncListener(bgListener);
                syncer.execute(EmptyInstance.EMPTY_VOIDS);
                if (listener != null) {
                    listener.onSyncStart(true);
                }
                ret = true;
            } else {
                L.d(this, "syncer is running or pendding, return false.");
                if (listener != null) {
                    listener.onSyncStart(false);
                }
            }
        }
        return ret;
    }

    /**
     * Reads the field under the lock.
     */
    public void clearBackgroundSyncListener() {
        synchronized (lock) {
            if (syncer != null) {
                syncer.setOnBackgroundSyncListener(null);
            }
        }
    }

    /**
     * True only for a foreground sync; a background one is reported by isBackGroundSyncing
     * instead.
     */
    public boolean isSyncing() {
        synchronized (lock) {
            return syncer != null && !syncer.isRunInBackGround();
        }
    }

    public boolean isBackGroundSyncing() {
        synchronized (lock) {
            return syncer != null ? syncer.isRunInBackGround() : false;
        }
    }

    /**
     * The field is cleared and every TaskManager task stopped only when cancelTask reports
     * success; otherwise the Syncer stays held and further starts fail until it finishes.
     */
    public void stopSync(boolean needNotify) {
        synchronized (lock) {
            if (syncer != null) {
                if (syncer.cancelTask(true)) {
                    mTaskManager.stopAll();
                    syncer = null;
                }
            }
        }
    }

    /**
     * Same cancellation as stopSync, plus cancelling both alarms so no new sync is scheduled.
     */
    public void stopAutoSync() {
        synchronized (lock) {
            if (syncer != null) {
                if (syncer.cancelTask(true)) {
                    mTaskManager.stopAll();
                    syncer = null;
                }
            }
            mAlarmManager.cancel(mSyncIntent);
            mAlarmManager.cancel(mSyncCheckingIntent);
        }
    }

    /**
     * Returns 0 when no sync runs; getBarText likewise returns an empty string.
     */
    public int getSyncProgress() {
        synchronized (lock) {
            return syncer != null ? syncer.getTaskProgress() : 0;
        }
    }

    public String getBarText() {
        synchronized (lock) {
            return syncer != null ? syncer.getBarText() : "";
        }
    }
}
