/*
 * Shows a single settings screen chosen by the intent action: it swaps the matching fragment into
 * the container and sets the title. An empty action finishes the activity. Any other action leaves
 * the container empty but still enables Up navigation. The offline-notebook screen also adds a
 * SyncbarDelegate and sets no title.
 */
package com.youdao.note.activity2;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.fragment.OfflineNoteBookSettingFragment;
import com.youdao.note.fragment.preference.AccountInfoFragment;
import com.youdao.note.fragment.preference.AutoSyncFragment;
import com.youdao.note.fragment.preference.FontSettingFragment;
import com.youdao.note.fragment.preference.NoteSettingFragment;
import com.youdao.note.fragment.preference.PreferenceFragment;
import com.youdao.note.fragment.preference.PrivacyProtectFragment;
import com.youdao.note.utils.L;

public class PreferenceActivity extends LockableActivity {
	
	public static final String ACTION_PRIVACY_PROTECT = "com.youdao.note.setting.privacy_protect";
	public static final String ACTION_ACCOUNT_INFO = "com.youdao.note.setting.account";
	public static final String ACTION_AUTO_SYNC = "com.youdao.note.setting.autosync";
	public static final String ACTION_OFFLINE_NOTEBOOK = "com.youdao.note.setting.offline_notebook";
	public static final String ACTION_NOTE_SETTING = "com.youdao.note.setting.note_setting";
	public static final String ACTION_FONT_SETTING = "com.youdao.note.setting.font_setting";
	public static final String ACTION_IMAGE_UPLOAD_QUALITY = "com.youdao.note.setting.image_upload_quality";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_preference);
		Intent intent = this.getIntent();
		String action = intent.getAction();
		// finish() does not return early, so the error log after it still runs and onCreate then
		// ends normally.
		if(TextUtils.isEmpty(action)){
			finish();
			L.e(this, "action should not be empty here");
		}else{
			if(ACTION_PRIVACY_PROTECT.equals(action)){
				initPravicyProtectPreference();
			}else if(ACTION_ACCOUNT_INFO.equals(action)){
				initAccountPreference();
			}else if(ACTION_AUTO_SYNC.equals(action)){
				initAutoSyncPreference();
			}else if(ACTION_OFFLINE_NOTEBOOK.equals(action)){
				// The sync-bar delegate is added before the fragment transaction.
				initDelegate();
				initOfflineNotebookPreference();
			} else if (ACTION_NOTE_SETTING.equals(action)) {
				initNoteSettingPreference();
			} else if (ACTION_FONT_SETTING.equals(action)) {
				initFontSettingPreference();
			}
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	private void initDelegate() {
		SyncbarDelegate syncDelegate = new SyncbarDelegate();
		addDelegate(syncDelegate);
	}

	private void initNoteSettingPreference() {
		PreferenceFragment noteSetting = new NoteSettingFragment();
		innerInit(noteSetting, R.string.note_setting);
	}

	/**
	 * Java picks this overload for arguments whose static type is PreferenceFragment. replace
	 * removes any fragment already in the container, and tagging by simple class name lets the
	 * fragment be looked up later.
	 */
	private void innerInit(PreferenceFragment fragment, int titleId) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
		ft.commit();
		setTitle(titleId);
	}
	
	private void innerInit(Fragment fragment, int titleId) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
		ft.commit();
		setTitle(titleId);
	}

	private void initAutoSyncPreference(){
		PreferenceFragment autoSync = new AutoSyncFragment();
		innerInit(autoSync, R.string.auto_sync);
	}
	
	private void initAccountPreference(){
		PreferenceFragment accountInfo = new AccountInfoFragment();
		innerInit(accountInfo, R.string.account_info);
	}
	
	private void initPravicyProtectPreference(){
		PrivacyProtectFragment pinlock = new PrivacyProtectFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.container, pinlock, pinlock.getClass().getSimpleName());
		ft.commit();
		setTitle(R.string.privacy_protect);
	}
	
	private void initFontSettingPreference(){
	    FontSettingFragment pinlock = new FontSettingFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, pinlock, pinlock.getClass().getSimpleName());
        ft.commit();
        setTitle(R.string.font_setting);
    }
	
	/**
	 * Unlike the other screens, this one leaves the title unchanged.
	 */
	private void initOfflineNotebookPreference(){
		OfflineNoteBookSettingFragment offlineNotebook = new OfflineNoteBookSettingFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.container, offlineNotebook, offlineNotebook.getClass().getSimpleName());
		ft.commit();
	}
}
