/*
 * Hosts the group note editing fragment and passes back, home and resource events to it. The
 * layout follows the editor selector, and onCreate turns on both web view editors, so the bulb
 * layout is the one used. Back and home first ask the fragment whether it consumes the press. If
 * it does not, cancleEdit cancels the fragment's edit, returns RESULT_CANCELED and finishes.
 */
package com.youdao.note.activity2.group;

import android.app.Instrumentation;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.delegate.AddResourceDelegate;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.fragment.group.GroupNoteEditFragment;
import com.youdao.note.utils.editor.EditorUtils;

/**
 * 编辑团队笔记
 */
public class GroupNoteEditActivity extends LockableActivity implements
		BroadcastConfig.BroadcastCallback, AddResourceDelegate.IAddResource {

	private EditorUtils.EditorSelector mEditorSelector = new EditorUtils.EditorSelector();

	/**
	 * Cleared once the first back key press has sent the synthetic back key, so that key is sent
	 * at most once.
	 */
	private boolean mFirstTimePressBack = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditorSelector.setEnableBulbWebViewEditor(true);
		mEditorSelector.setEnableWebViewEditor(true);
		if (mEditorSelector.isEnableBulbWebViewEditor()) {
			setContentView(R.layout.activity_group_note_edit_linear_bulb);
		} else if (mEditorSelector.isEnableWebViewEditor()) {
			setContentView(R.layout.activity_group_note_edit_linear);
		} else {
			setContentView(R.layout.activity_group_note_edit);
		}
		initDelegate();
	}

	private void initDelegate() {
		AddResourceDelegate addResourceDelegate = new AddResourceDelegate();
		addDelegate(addResourceDelegate);
	}

	@Override
	public void onBackPressed() {
		if (allowBack()) {
			cancleEdit();
		}
	}

	/**
	 * With no fragment the press is allowed; otherwise it is allowed only when the fragment does
	 * not consume it.
	 */
	private boolean allowBack() {
		GroupNoteEditFragment noteFragment = (GroupNoteEditFragment) getFragmentManager()
				.findFragmentById(R.id.note_fragment);
		return noteFragment == null ? true : !noteFragment.onBackPressed();
	}

	private boolean allowHome() {
		GroupNoteEditFragment noteFragment = (GroupNoteEditFragment) getFragmentManager()
				.findFragmentById(R.id.note_fragment);
		return noteFragment == null ? true : !noteFragment.onHomePressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && allowHome()) {
			cancleEdit();
		}
		// Returning false leaves normal menu handling to the framework.
		return false;
	}

	/**
	 * Expects the fragment to be present, since it is used without a null check.
	 */
	public void cancleEdit() {
		GroupNoteEditFragment noteFragment = (GroupNoteEditFragment) getFragmentManager()
				.findFragmentById(R.id.note_fragment);
		noteFragment.cancleEdit();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& mFirstTimePressBack) {
			// Instrumentation's synchronous key injection cannot run on the main thread, so a
			// worker thread sends the extra back key down and up.
			new Thread() {
				public void run() {
					try {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			mFirstTimePressBack = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void addResource(BaseResourceMeta meta) {
		GroupNoteEditFragment noteFragment = (GroupNoteEditFragment) getFragmentManager()
				.findFragmentById(R.id.note_fragment);
		noteFragment.addResource(meta);
	}

}
