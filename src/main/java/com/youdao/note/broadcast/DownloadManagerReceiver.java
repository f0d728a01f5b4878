/*
 * Reacts to the system DownloadManager finishing a download. It only acts on the download whose id
 * matches the one the application stored for its own package download. It then hands the result to
 * PkgDownloadUtils once that result is marked completed.
 */
package com.youdao.note.broadcast;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.youdao.note.utils.DownloadManageResult;
import com.youdao.note.utils.L;
import com.youdao.note.utils.PkgDownloadUtils;

public class DownloadManagerReceiver extends YNoteReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Gives -1 when the extra is missing, so a broadcast without an id cannot match a
			// stored id that is not -1.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			long yNoteDownloadId = mYNote.getYNotePkgDownloadingId();
			// Downloads started by anything else finish with other ids and are ignored here.
			if(yNoteDownloadId == downloadId) {
				DownloadManageResult downloadResult = PkgDownloadUtils.getDownloadResult(context, downloadId);
				// When completed is false, nothing is done and no log is written.
				if(downloadResult.completed) {
					PkgDownloadUtils.completeYNoteDownload(context, downloadResult);
					L.d(context, "Download complete, is = " + downloadId + ", isSucceed = " + downloadResult.isSucceed);
				}
			}
		}
	}

}
