/*
 * Edits one text property of a group, its name or its description, chosen by the intent action and
 * the group passed in the intent. onCreate reads the intent first because initUI needs the action
 * and group to pick the title and prefill the editor. Saving from the menu changes the group
 * object in place, shows a non-cancelable progress dialog and asks mTaskManager to update it; the
 * outcome comes back through onUpdate, which closes the screen on success or restores the old
 * value and shows a toast on failure. An action that matches neither constant leaves the title and
 * text empty and makes saving do nothing.
 */
package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

public class ModifyGroupInfoActivity extends LockableActivity implements ActivityConsts.INTENT_EXTRA {
	
	/**
	 * Decides, at every later step, whether the name or the description is being edited.
	 */
	private String mAction;
	private Group mGroup;
	private EditText mEdt;
	
	private YNoteProgressDialog mIsLoadingPd;
	/**
	 * Hold the value before the save so a failed server update can put it back on mGroup.
	 */
	private String mOldGroupName;
	private String mOldGroupDesc;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_modify_group_info);
		initData();
		initUI();
		initEdt();

		mIsLoadingPd = new YNoteProgressDialog(this);
		mIsLoadingPd.setMessage(getResources().getString(R.string.is_saving_modification));
		mIsLoadingPd.setCancelable(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			if(mIsLoadingPd!=null) {
				mIsLoadingPd.dismiss();
			}
		}catch (Exception e) {
			L.e(this, e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_save){
			onSaveClick();
		}
		// Every item, save included, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	private void initData(){
		Intent intent = getIntent();
		mAction = intent.getAction();
		mGroup = (Group) intent.getSerializableExtra("group");
	}
	
	private void initUI(){
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		String hint = "";
		if("com.youdao.note.action.MODIFY_GROUP_NAME".equals(mAction)){
			hint = getString(R.string.group_name);
		}else if("com.youdao.note.action.MODIFY_GROUP_DESC".equals(mAction)){
			hint = getString(R.string.group_desc);
		}
		
		String editStr = "";
		
		if("com.youdao.note.action.MODIFY_GROUP_NAME".equals(mAction)){
			editStr = mGroup.getGroupName();
		}else if("com.youdao.note.action.MODIFY_GROUP_DESC".equals(mAction)){
			editStr = mGroup.getGroupDesc();
		}
		if(editStr == null) editStr = "";
		
		setYNoteTitle(hint);
		
		mEdt = (EditText) findViewById(R.id.edt);
		mEdt.setText(editStr);
		// Places the cursor after the prefilled text so typing appends to it.
		mEdt.setSelection(editStr.length());
	}
	
	private void initEdt() {
		UIUtilities.showSoftKeyboard(this, mEdt);

		mEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME actions arrive without a key event; those return false and keep their
				// default behaviour.
				if (event == null) {
					return handled;
				}
				switch (event.getKeyCode()) {
				// Returning true for Enter consumes it, so the default Enter action is not run.
				case KeyEvent.KEYCODE_ENTER:
					handled = true;
				default:
					break;
				}
				return handled;
			}
		});

		mEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				L.d(this, "" + StringUtils.getCharacterLen(s.toString().substring(0)));
				int editStart = mEdt.getSelectionStart();
				int editEnd = mEdt.getSelectionEnd();
				// Deleting from s would trigger afterTextChanged again, so the watcher is removed
				// during the trim and added back afterwards.
				mEdt.removeTextChangedListener(this);
				// trim input back to at most 32 characters
				while (StringUtils.getCharacterLen(s.toString().substring(0)) > 32) {
					// Each pass deletes the character just before the cursor and moves the cursor
					// back one; with 33 units and the cursor at 33, delete(32, 33) removes the
					// last character and one pass ends the loop.
					s.delete(editStart - 1, editEnd);
					editStart--;
					editEnd--;
				}
				mEdt.addTextChangedListener(this);
			}
		});
	}
	
	private void onSaveClick(){
		// Without a network nothing is saved and the screen stays open.
		if(!mYNote.checkNetworkAvailable()) return;
		
		if("com.youdao.note.action.MODIFY_GROUP_NAME".equals(mAction)){
			saveGroupName();
		}else if("com.youdao.note.action.MODIFY_GROUP_DESC".equals(mAction)){
			saveGroupDesc();
		}
	}
	
	private void saveGroupName(){
		
		// A blank or whitespace-only name is rejected, but the text that is compared and saved is
		// the untrimmed text.
		if(TextUtils.isEmpty(mEdt.getText().toString().trim())){
			UIUtilities.showToast(this, R.string.group_name_should_not_be_empty);
			return;
		}
		
		// A null current name skips this check, so any non-blank text counts as a change.
		if(mGroup.getGroupName() != null && mGroup.getGroupName().equals(mEdt.getText().toString())){
			UIUtilities.showToast(this, R.string.nochange);
			return;
		}
		
		mIsLoadingPd.show();
		// mGroup is modified before the server answers and is restored if the update fails.
		mOldGroupName = mGroup.getGroupName();
		mGroup.setGroupName(mEdt.getText().toString());
		mTaskManager.updateGroup(mGroup, 1, true);
	}
	
	private void saveGroupDesc(){
		// Unlike the name, an empty description is accepted and saved.
		if(mGroup.getGroupDesc() != null && mGroup.getGroupDesc().equals(mEdt.getText().toString())){
			UIUtilities.showToast(this, R.string.nochange);
			return;
		}
		
		mIsLoadingPd.show();
		mOldGroupDesc = mGroup.getGroupDesc();
		mGroup.setGroupDesc(mEdt.getText().toString());
		mTaskManager.updateGroup(mGroup, 2, true);
	}

	@Override
	public void onUpdate(int dataType, BaseData data, boolean succeed) {
		switch (dataType) {
		// Only group update results are handled; other data types are ignored.
		case Consts.DATA_TYPE.GROUP_UPDATE:
			onGroupUpdate(data,succeed);
			break;
		default:
			break;
		}
	}
	
	private void onGroupUpdate(BaseData data, boolean succeed) {
		// The dialog is dismissed on both outcomes; on failure the screen stays open with the
		// typed text so the user can retry.
		mIsLoadingPd.dismiss();
		if (succeed) {
			finish();
		}
		else {
			if ("com.youdao.note.action.MODIFY_GROUP_NAME".equals(mAction)) {
				mGroup.setGroupName(mOldGroupName);
			} else if ("com.youdao.note.action.MODIFY_GROUP_DESC".equals(mAction)) {
				mGroup.setGroupDesc(mOldGroupDesc);
			}
			try {
				// Any exception thrown while reading the server error is caught below and leads to
				// the generic failure toast.
				ServerException e = ServerException.extractFromBaseData(data);
				// 10008: invalid group name or description
				if (e.getErrorCode() == ServerException.ERROR_CODE.STRING_INVALID) {
					showModifyInvaildToast();
				} else {
					showModifyFailedToast();
				}
			} catch (Exception e) {
				showModifyFailedToast();
			}
		}
	}
	
	private void showModifyInvaildToast() {
		// No toast appears when the action is neither the name nor the description action.
		if ("com.youdao.note.action.MODIFY_GROUP_NAME".equals(mAction)) {
			UIUtilities.showToast(this, R.string.groupname_string_invaild);
		}
		else if ("com.youdao.note.action.MODIFY_GROUP_DESC".equals(mAction)) {
			UIUtilities.showToast(this, R.string.groupdesc_string_invaild);
		}
	}
	
	private void showModifyFailedToast() {
		if ("com.youdao.note.action.MODIFY_GROUP_NAME".equals(mAction)) {
			UIUtilities.showToast(this, R.string.groupname_modify_failed);
		}
		else if ("com.youdao.note.action.MODIFY_GROUP_DESC".equals(mAction)) {
			UIUtilities.showToast(this, R.string.groupdesc_modify_failed);
		}
	}
}
