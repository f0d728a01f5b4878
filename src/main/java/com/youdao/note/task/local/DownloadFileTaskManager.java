/*
 * Process-wide manager for note downloads keyed by note id and version. It starts at most one
 * GetNoteTask per key and keeps that task's last progress in runningMap. It forwards progress,
 * success, failure and cancel events to every registered listener. A key is removed on success,
 * failure or cancel, which allows a later download of the same version. download and cancel are
 * synchronized, while listener registration and progress queries are not.
 */
package com.youdao.note.task.local;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.GetNoteTask;
import com.youdao.note.utils.UIUtilities;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DownloadFileTaskManager {

	public interface DownloadYDocFileListener {
		void onDownloadYDocFileSucceed(String noteId, int version);

		void onDownloadYDocFileFailed(String noteId, int version);

		void onDownloadYDocFileProgressUpdate(String noteId, int version,
				int progress);
		
		void onDownloadYDocCancel(String noteId,int version);
	}

	/**
	 * Volatile so the double-checked locking in getInstance never publishes a partly built
	 * instance.
	 */
	private static volatile DownloadFileTaskManager sTaskManager;

	/**
	 * Pairs a running task with the last progress it reported, which is read by
	 * getDownloadedProgress.
	 */
	private class TaskWrapper {
		GetNoteTask task;
		int progress;
	}

	private LinkedList<DownloadYDocFileListener> downloadListenerList;

	private Map<String, TaskWrapper> runningMap;

	private YNoteApplication mApp;

	public static DownloadFileTaskManager getInstance() {
		if (sTaskManager == null) {
			synchronized (DownloadFileTaskManager.class) {
				if (sTaskManager == null) {
					sTaskManager = new DownloadFileTaskManager();
				}
			}
		}

		return sTaskManager;
	}

	private DownloadFileTaskManager() {
		runningMap = new HashMap<String, TaskWrapper>();
		downloadListenerList = new LinkedList<DownloadYDocFileListener>();
		mApp = YNoteApplication.getInstance();
		sTaskManager = this;
	}

	public void registerListener(DownloadYDocFileListener listener) {
		if (listener != null) {
			// Duplicates are allowed, so a listener added twice receives every event twice.
			// unRegisterListener removes only one occurrence.
			downloadListenerList.add(listener);
		}
	}

	public void unRegisterListener(DownloadYDocFileListener listener) {
		if (listener != null) {
			downloadListenerList.remove(listener);
		}
	}

	public synchronized void download(final NoteMeta meta) throws ServerException {

		if (meta == null)
			return;

		if (!mApp.isNetworkAvailable()) {
			// When offline, only a toast is shown: no task starts and no listener is called.
			UIUtilities.showToast(mApp, R.string.network_error);
		} else {
			final String key = generateDownloadKey(meta);
			// A download already running for the same key is not started again.
			if (!runningMap.containsKey(key)) {
				GetNoteTask task = new GetNoteTask(meta) {
					
					@Override
					protected void onProgressUpdate(int progress) {
						// After cancel has removed the key, progress is still forwarded to
						// listeners but no longer stored.
						if (runningMap.containsKey(key)) {
							runningMap.get(key).progress = progress;
						}

						for (DownloadYDocFileListener l : downloadListenerList) {
							l.onDownloadYDocFileProgressUpdate(meta.getNoteId(),
									meta.getVersion(), progress);
						}
					}

					@Override
					protected void onSucceed(Note result) {
						for (DownloadYDocFileListener l : downloadListenerList) {
							l.onDownloadYDocFileSucceed(meta.getNoteId(),
									meta.getVersion());
						}
						// Listeners run before the key is removed, so getDownloadedProgress still
						// returns the last progress during their callbacks.
						runningMap.remove(key);
					}

					@Override
					protected void onFailed(Exception e) {
						super.onFailed(e);

						for (DownloadYDocFileListener l : downloadListenerList) {
							l.onDownloadYDocFileFailed(meta.getNoteId(),
									meta.getVersion());
						}
						runningMap.remove(key);
					}

					@Override
					protected void onCancelled() {
						// Listeners are not notified here, because cancel notifies them itself.
						super.onCancelled();
					}

				};

				TaskWrapper wrapper = new TaskWrapper();
				wrapper.task = task;

				runningMap.put(key, wrapper);

				task.execute();

			}
		}
	}
	
	public synchronized void cancel(NoteMeta meta){
		if (meta == null)
			return;
		
		final String key = generateDownloadKey(meta);
		TaskWrapper wrapper = runningMap.get(key);
		if (wrapper != null) {
			// Listeners get the cancel event even when no task was running for the key.
			wrapper.task.cancel();
		}
		runningMap.remove(key);

		for (DownloadYDocFileListener l : downloadListenerList) {
			l.onDownloadYDocCancel(meta.getNoteId(),
					meta.getVersion());
		}
	}
	
	private String generateDownloadKey(NoteMeta meta) {
		// For example, note "abc" at version 3 gives "abc_3".
		return meta.getNoteId() + "_" + meta.getVersion();
	}
	

	public int getDownloadedProgress(NoteMeta meta) {
		String key = generateDownloadKey(meta);
		TaskWrapper task = runningMap.get(key);
		// Returns 0 for any key not currently running.
		return task != null ? task.progress : 0;
	}
}
