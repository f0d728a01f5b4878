/*
 * Keeps at most one live controller of each kind in static fields and hands them out by keyfrom.
 * Each reset method builds a fresh controller and replaces any earlier one. It attaches a finish
 * listener that first clears the field and then forwards to the caller's listener. getController
 * returns null for an unknown keyfrom, before any reset and after the controller has finished.
 */
package com.youdao.note.task;

import com.youdao.note.datasource.DataSource;

public class DownloadNoteControllerFactory {

    private static DownloadOfflineNoteController downloadOfflineNoteController = null;
    private static CacheHeadlineTopNoteController cacheHeadlineTopNoteController = null;

    public static BaseDownloadNoteController getController(int keyfrom) {
        BaseDownloadNoteController controller = null;
        // Only the offline and headline-cache keyfrom values map to a controller; any other value
        // yields null.
        switch (keyfrom){
            case NoteDownloader.KEYFROM.KEYFROM_OFFLINE:
                controller = downloadOfflineNoteController;
                break;
            case NoteDownloader.KEYFROM.KEYFROM_HEADLINE_CACHE:
                controller = cacheHeadlineTopNoteController;
                break;
            default:
                break;
        }
        return controller;
    }

    public static void resetDownloadOfflineNoteController(TaskManager taskManager, DataSource dataSource,
                                                          boolean runInBackground,
                                                          final Syncer.TaskFinishListener taskFinishListener) {
        // A new controller replaces any one already stored, even if that one has not finished.
        downloadOfflineNoteController = new DownloadOfflineNoteController(taskManager,
                dataSource,
                runInBackground);
        downloadOfflineNoteController.setOnTaskFinishListener(new Syncer.TaskFinishListener() {
            @Override
            public void onTaskFinished() {
                // The field is cleared before forwarding, so a listener that calls getController
                // gets null for this kind.
                downloadOfflineNoteController = null;

                // The caller's listener is optional.
                if (taskFinishListener != null) {
                    taskFinishListener.onTaskFinished();
                }
            }
        });
    }

    public static void resetCacheHeadlineTopNoteController(TaskManager taskManager, DataSource dataSource,
                                                          boolean runInBackground,
                                                          final Syncer.TaskFinishListener taskFinishListener) {
        cacheHeadlineTopNoteController = new CacheHeadlineTopNoteController(taskManager,
                dataSource,
                runInBackground);
        cacheHeadlineTopNoteController.setOnTaskFinishListener(new Syncer.TaskFinishListener() {
            @Override
            public void onTaskFinished() {
                // Clears the headline controller in the same order as the offline one, before the
                // optional forward.
                cacheHeadlineTopNoteController = null;

                if (taskFinishListener != null) {
                    taskFinishListener.onTaskFinished();
                }
            }
        });
    }
}
