/*
 * Responds to the app's install action. On the first time, it adds a home-screen shortcut and
 * saves a flag so that the shortcut is not added again. On every such broadcast, it schedules the
 * alarms for the notification-update and check-update services.
 */
package com.youdao.note.broadcast;

import android.content.Context;
import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.service.CheckUpdateService;
import com.youdao.note.service.NotificationUpdateService;
import com.youdao.note.utils.LaunchUtils;

public class YNoteInstalledReceiver extends YNoteReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Any other action reaching this receiver is ignored after the base setup.
		if(intent.getAction().equals("com.youdao.note.Intent.ACTION_YNOTE_INSTALLED")) {
			if(!mYNote.isYNoteAppShortcutInstalled()) {
				addAppShortCut();
				// The flag is set after the shortcut is added, so later install broadcasts skip
				// addAppShortCut.
				mYNote.setYNoteAppShortcutInstalled();
			}
			// These run outside the flag check, so the alarms are set up again on each install
			// broadcast.
			NotificationUpdateService.initAlarmToStartService(context);
			CheckUpdateService.initAlarmToStartService(context);
		}
	}
	
	/**
	 * 添加APP快捷入口
	 */
	public void addAppShortCut() {
		LaunchUtils.addShortcut(mYNote, mYNote.getResources().getString(R.string.app_name), null, R.drawable.launch_icon,LaunchUtils.APP_SHORTCUT,"");
	} 

    public void addCooperationShortCut() {
        LaunchUtils.addShortcut(mYNote, mYNote.getResources().getString(R.string.youdao_cooperation), "all_groups", R.drawable.ic_launcher_cooperation,LaunchUtils.GROUP_SHORTCUT, "");
    }
}
