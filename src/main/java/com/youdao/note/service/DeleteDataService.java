/*
 * Deletes local data, then tells the server which user ids were removed from this device. After
 * that it resets LoginDeviceData and announces completion with a local broadcast. The steps run in
 * this order on the worker thread. Exceptions in the first two steps are printed and swallowed, so
 * the reset and broadcast still run.
 */
package com.youdao.note.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.youdao.note.YNoteApplication;
import com.youdao.note.task.network.NotifyDeviceDeletedTask;
import com.youdao.note.utils.DataCleaner;
import com.youdao.note.utils.L;

import java.util.ArrayList;

public class DeleteDataService extends YNoteIntentService {

	@Override
	protected void onHandleIntent(Intent intent) {
		L.d(this, "start to delete data in service");
		deleteData();
		
		L.d(this, "start notify server in service");
		notifiyServer();
		
		L.d(this, "clear datar in service");
		// The deleting flag is cleared only after deletion and server notification have both
		// finished, so it stays set while that work runs.
		YNoteApplication.LoginDeviceData.sIsDeletingData = false;
        YNoteApplication.LoginDeviceData.clearRecord();
        YNoteApplication.LoginDeviceData.releaseProcessAuthority();
		
		L.d(this, "send broadcast in serivce");
        Intent broadcastIntent = new Intent("com.youdao.note.action.DELETE_DATA_SERVICE_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	
	private void deleteData() {
		try {
			DataCleaner.deleteData(mYNote);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void notifiyServer() {
		try {
			L.d(this, "notify server");
			ArrayList<String> userIds = YNoteApplication.LoginDeviceData.sNeedDeleteUserIds;
			// Ids are joined with commas, so ["a","b","c"] gives "a,b,c"; an empty list sends no
			// request.
			if (userIds.size() >= 1) {
				String ids = userIds.get(0);
				for (int index = 1; index < userIds.size(); index++) {
					ids = ids + "," + userIds.get(index);
				}
				NotifyDeviceDeletedTask notifyDeletedTask = new NotifyDeviceDeletedTask(ids);
				notifyDeletedTask.syncExecute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
