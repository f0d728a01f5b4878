/*
 * Routes a home-screen shortcut launch to a concrete screen and then closes itself. After the base
 * class check, initActivityAfterCheck reads the shortcut type extra, falling back to a second
 * create-note extra. It then passes the incoming intent to one of three builders, which retarget
 * it to a target activity and record usage logs. The result is started through mYNote and the
 * activity finishes without a transition. The translucent theme and hidden action bar keep the hop
 * from showing a screen of its own.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.log.LogType;
import com.youdao.note.utils.UIUtilities;

public class ShortcutEntryActivity extends YNoteActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate builds the window, otherwise the
		// normal themed window would briefly appear.
		super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initActivityAfterCheck() {
		super.initActivityAfterCheck();
		mYNote.handleUnSavedNotes();
		try {
			if (getActionBar() != null) {
				getActionBar().hide();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		Intent intent = this.getIntent();
		// The flag is set on the incoming intent before any builder retargets it, so every intent
		// started below through mYNote carries it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String action = intent.getStringExtra("com.youdao.note.action.shortcut.type");
		// Two fallbacks apply: with no type extra, a non-empty create-note extra goes to
		// createNoteShortcut, and with neither extra the launch is treated as a view-note
		// shortcut.
		if (TextUtils.isEmpty(action)) {
			action = intent.getStringExtra("com.youdao.note.action.creatnote.shortcut");
			if (TextUtils.isEmpty(action)) {
				intent = viewNoteShortcut(intent);
			} else {
				intent = createNoteShortcut(intent, action);
			}
		} else if (action.equals("VIEW_NOTE_SHORTCUT")) {
			intent = viewNoteShortcut(intent);
		} else if (action.equals("all_groups")) {
			intent = enterGroupShortcut(intent);
		} else {
			intent = createNoteShortcut(intent, action);
		}
		// disable start animation
		overridePendingTransition(0, 0);
		// The intent is null only when createNoteShortcut rejected an unknown action; the activity
		// finishes in either case.
		if (intent != null) {
			mYNote.startActivity(intent);
		}
		finish();
	}

	private Intent viewNoteShortcut(Intent intent) {
		mLogRecorder.addViewNoteFromHomepageTimes();
		mLogReporter.addLog(LogType.ACTION, "ViewNoteFromHomepage");
		intent.setClass(mYNote, ShortcutActivity.class);
		return intent;
	}

	/**
	 * The scan action goes to YDocScanNoteActivity, while the text, gallery, snapshot and
	 * notification-text actions go to TextNoteActivity with the action kept. The notification-text
	 * action logs no counter of its own. Any other action shows a toast and returns null before
	 * the common HomepageAddNote logging.
	 */
	private Intent createNoteShortcut(Intent intent, String action) {
		if (action.equals("com.youdao.note.action.CREATE_SCAN_TEXT")) { // 创建新的扫描笔记
			mLogRecorder.addTime("HomeScanTimes");
			mLogReporter.addLog(LogType.ACTION, "HomeScan");
			intent.setAction("com.youdao.note.action.CREATE_SCAN_TEXT");
			intent.setClass(mYNote, YDocScanNoteActivity.class);
		} else {
			if (action.equals("com.youdao.note.action.CREATE_TEXT")) { // 创建新的文本笔记
				mLogRecorder.addTime("HomeTextNoteTimes");
				mLogReporter.addLog(LogType.ACTION, "HomeTextNote");
			} else if (action.equals("com.youdao.note.action.CREATE_GALLARY")) { // 插入照片创建笔记
				mLogRecorder.addTime("HomePhotoNoteTimes");
				mLogReporter.addLog(LogType.ACTION, "HomePhotoNote");
			} else if (action.equals("com.youdao.note.action.CREATE_SNAPSHOT")) { // 拍摄照片创建笔记
				mLogRecorder.addTime("HomeCameraNoteTimes");
				mLogReporter.addLog(LogType.ACTION, "HomeCameraNote");
			} else if (!action.equals("com.youdao.note.action.CREATE_TEXT_IN_NOTIFICATION")) {
				UIUtilities.showToast(this, R.string.note_support_note_type);
				return null;
			}
			intent.setAction(action);
			intent.setClass(mYNote, TextNoteActivity.class);
		}

		// Common part
		mLogRecorder.addTime("HomepageAddNoteTimes");
		mLogReporter.addLog(LogType.ACTION, "HomepageAddNote");
		return intent;
	}

	/**
	 * The intent is sent to the transparent main entry with the all_groups action so that screen
	 * can open the group list.
	 */
	private Intent enterGroupShortcut(Intent intent) {
		intent.setAction("all_groups");
		intent.setClass(mYNote, TransparetMainEntryActivity.class);
		return intent;
	}
}
