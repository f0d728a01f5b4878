/*
 * Runs group file downloads through one shared instance, keeping at most one task per group, file
 * and version key. It tells registered listeners about progress, success, failure and
 * cancellation. download builds a DownloadGroupFileTask whose callbacks update runningMap and
 * notify listeners, records it under its key, and reserves the file and its parent directories in
 * a GroupFileOpPool before starting it. Finishing, failing or cancelling removes the key and
 * releases that reservation, so isDownloading, which reads the pool, turns false again.
 */
package com.youdao.note.task.group;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.DownloadGroupFileTask;
import com.youdao.note.task.network.DownloadGroupFileTask.PullGroupFileListener;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DownloadGroupFileTaskManager {

    private static volatile DownloadGroupFileTaskManager sTaskManager;
    /**
     * Tasks in flight, keyed by generateDownloadKey, each holding its latest progress value.
     */
    private Map<String, TaskWrapper> runningMap;
    private LinkedList<PullGroupFileListener> downloadListenerList;
    private GroupFileOpPool mPool;
    private YNoteApplication mApp;

    /**
     * Double-checked lazy creation; the volatile field makes the published instance visible to
     * other threads.
     */
    public static DownloadGroupFileTaskManager getInstance() {
        if (sTaskManager == null) {
            synchronized (DownloadGroupFileTaskManager.class) {
                if (sTaskManager == null) {
                    sTaskManager = new DownloadGroupFileTaskManager();
                }
            }
        }
        return sTaskManager;
    }

    private DownloadGroupFileTaskManager() {
        runningMap = new HashMap<>();
        downloadListenerList = new LinkedList<>();
        mPool = new GroupFileOpPool();
        mApp = YNoteApplication.getInstance();
        sTaskManager = this;
    }

    public void registerListener(PullGroupFileListener listener) {
        if (listener != null) {
            downloadListenerList.add(listener);
        }
    }

    public void unRegisterListener(PullGroupFileListener listener) {
        if (listener != null) {
            downloadListenerList.remove(listener);
        }
    }

    /**
     * Returns quietly when offline or when the same group, file and version is already
     * downloading; throws FILE_ENTRY_NOT_EXIST when a parent directory of the file is missing from
     * the local store.
     */
    public synchronized void download(final GroupFileMeta meta) throws ServerException {
        if (!mApp.isNetworkAvailable()) {
            UIUtilities.showToast(mApp, R.string.network_error);
            return;
        }
        final String key = generateDownloadKey(meta);
        if (runningMap.containsKey(key)) {
            return;
        }
        DownloadGroupFileTask downloadGroupFileTask = new DownloadGroupFileTask(meta) {

            @Override
            protected void onProgressUpdate(int value) {
                super.onProgressUpdate(value);
                // cancel may have removed the key while the task was still reporting, so progress
                // is stored only if the key is still present.
                if (runningMap.containsKey(key)) {
                    runningMap.get(key).progress = value;
                }
                for (PullGroupFileListener listener : downloadListenerList) {
                    listener.onPullGroupFileProgressUpdate(meta.getFileID(), meta.getVersion(), value);
                }
            }

            @Override
            protected void onSucceed(File result) {
                runningMap.remove(key);
                mPool.removeRef(meta);
                for (PullGroupFileListener listener : downloadListenerList) {
                    listener.onPullGroupFileSucceed(meta.getFileID(), meta.getVersion());
                }
                // A successful download is also reported to the server as a FILE_DOWNLOAD
                // watch-list action for this file and group.
                WatchListActionData actionData = new WatchListActionData();
                actionData.setActionType("FILE_DOWNLOAD");
                actionData.addFileId(meta.getFileID());
                actionData.setGroupId(meta.getGroupID());
                actionData.setOpTime(System.currentTimeMillis());
                actionData.setSubjUserId(mApp.getUserId_2());
                WatchListUtils.sendWatchListActionDataToServer(actionData);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                runningMap.remove(key);
                mPool.removeRef(meta);
                for (PullGroupFileListener listener : downloadListenerList) {
                    listener.onPullGroupFileFailed(meta.getFileID(), meta.getVersion());
                }
            }
        };
        TaskWrapper taskWrapper = new TaskWrapper();
        taskWrapper.task = downloadGroupFileTask;
        // The task is registered before addRef so that later calls with the same key return early
        // while it runs.
        runningMap.put(key, taskWrapper);
        // addRef may have counted the file and some parents before reaching a missing parent;
        // removeRef gives back those counts before the exception is thrown.
        if (!mPool.addRef(meta)) {
            mPool.removeRef(meta);
            runningMap.remove(key);
            ServerException se = new ServerException(ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST);
            throw se;
        }
        downloadGroupFileTask.execute();
    }

    /**
     * Listeners are told of the cancel even when no task was running under the key; removeRef on a
     * file with no count returns without change.
     */
    public synchronized void cancel(GroupFileMeta meta) {
        String key = generateDownloadKey(meta);
        TaskWrapper wrapper = runningMap.get(key);
        if (wrapper != null) {
            wrapper.task.cancel();
        }
        runningMap.remove(key);
        mPool.removeRef(meta);
        for (PullGroupFileListener listener : downloadListenerList) {
            listener.onPullGroupFileCancel(meta.getFileID(), meta.getVersion());
        }
    }

    private String generateDownloadKey(GroupFileMeta meta) {
        StringBuilder sb = new StringBuilder();
        // Example: group 5, file 42, version 3 gives 5_42_3, the same form of key the pool builds.
        sb     .append(meta.getGroupID())
                .append("_")
                .append(meta.getFileID())
                .append("_")
                .append(meta.getVersion());
        return sb.toString();
    }

    /**
     * Reads the pool rather than runningMap; because addRef also counts parent directories, this
     * is true for a directory with a download running anywhere beneath it.
     */
    public boolean isDownloading(GroupFileMeta meta) {
        return mPool.hasRef(meta);
    }

    public int getDownloadedProgress(GroupFileMeta meta) {
        String key = generateDownloadKey(meta);
        TaskWrapper wrapper = runningMap.get(key);
        // 0 when nothing is running under the key.
        return wrapper != null ? wrapper.progress : 0;
    }

    private class TaskWrapper {
        int progress;
        DownloadGroupFileTask task;
    }
}
