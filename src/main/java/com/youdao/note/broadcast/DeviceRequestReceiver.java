/*
 * Handles the offline and delete requests for this device. It ignores the broadcast while an app
 * activity is in front or an account switch is running. Otherwise it takes the shared process
 * authority from LoginDeviceData, clears the stored record, records the request data and releases
 * the authority for these two actions.
 */
package com.youdao.note.broadcast;

import android.content.Context;
import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.YNoteRemoteCommandUtils;

public class DeviceRequestReceiver extends YNoteReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Must run first, because it sets mYNote, which the next check reads.
		super.onReceive(context, intent);
		if(LaunchUtils.isYNoteActivityOnTop(context) || mYNote.isAccountSwitchTaskExecuting) {
			return;
		}
		
		// If another handler already holds the authority, the request is dropped without clearing
		// the record.
		if(!YNoteApplication.LoginDeviceData.holdProcessAuthority()) {
			return;
		}
		YNoteApplication.LoginDeviceData.clearRecord();
		String ACTION_REQUEST_OFFLINE = BroadcastIntent.ACTION_REQUEST_OFFLINE;
		String ACTION_REQUEST_DELETE = BroadcastIntent.ACTION_REQUEST_DELETE;
		String action = intent.getAction();
		if(ACTION_REQUEST_DELETE.equals(action)) {
			YNoteRemoteCommandUtils.recordDeleteData(intent);
		}
		else if(ACTION_REQUEST_OFFLINE.equals(action)) {
			YNoteRemoteCommandUtils.recordOfflineData(intent);
		}
		
		// Authority is released only after the matching record call, so the record is written
		// while the authority is still held.
		if(ACTION_REQUEST_DELETE.equals(action)) {
			YNoteApplication.LoginDeviceData.releaseProcessAuthority();
		}
		else if(ACTION_REQUEST_OFFLINE.equals(action)) {
			YNoteApplication.LoginDeviceData.releaseProcessAuthority();
		}
	}

}
