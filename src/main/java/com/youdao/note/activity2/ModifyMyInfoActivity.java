/*
 * Lets the user edit one field of their own group profile, picked by the action of the launching
 * intent. onCreate reads that action and a serialized GroupUserMeta from the "group_user_meta"
 * extra, finds the views, attaches length-limiting watchers, and then initUI shows only the
 * matching editor, prefilled from the meta. The save menu item sends control to one save method,
 * which checks the input, shows a progress dialog, writes the value into mMeta or its real-info
 * part, and asks mTaskManager to upload it. The answer comes back through onUpdate. On success the
 * server's meta is returned to the caller as RESULT_OK under the same extra key and the screen
 * finishes; on failure a toast explains what went wrong.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.GroupUserRealInfo;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

public class ModifyMyInfoActivity extends LockableActivity implements ActivityConsts.ACTION,
		ActivityConsts.INTENT_EXTRA {
	/**
	 * Upper bound for the signature, measured with StringUtils.getTotalCharNum rather than
	 * String.length(); it is enforced while typing, when prefilling, and in the visible counter.
	 */
	private static final int MAX_SIGNATURE_COUNT = 60;
	/**
	 * Cap applied to a prefilled real name through makeSureTextLen; the real-name watcher uses its
	 * own limit of 32 while typing.
	 */
	private static final int MAX_REALNAME_COUNT = 32;
	
	private EditText mNickNameEdt;
	private View mSignatureArea;
	private EditText mSignatureEdt;
	private TextView mSignatureNum;
	private View mSexArea;
	private ImageView mMaleCheck;
	private ImageView mFemaleCheck;
	private YNoteProgressDialog mIsLoadingPd;
	/**
	 * The profile being edited; save methods mutate this same object before handing it to the task
	 * manager, and onGroupUserUpdate replaces it with the server's result.
	 */
	private GroupUserMeta mMeta;
	/**
	 * Selects the single field this screen edits; initUI, onOptionsItemSelected and
	 * onGroupUserUpdate all compare it against the same set of action strings.
	 */
	private String mAction;
	/**
	 * Real-info part of mMeta; it stays null until a real name, office email or office phone save
	 * creates one.
	 */
	private GroupUserRealInfo mGroupUserRealInfo = null;
	private EditText mRealNameEdt;
	private EditText mOfficeEmailEdt;
	private EditText mOfficePhoneEdt;
	private EditText mAliasNameEdt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_modify_my_info);
		setYNoteTitle(getString(R.string.group_name));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mAction = intent.getAction();
		// The same key is used when the updated meta is put into the result intent, so the caller
		// reads both directions with one name.
		mMeta = (GroupUserMeta) intent
				.getSerializableExtra("group_user_meta");
		if (mMeta != null) {
			mGroupUserRealInfo = mMeta.getRealInfo();
		}
		
		mNickNameEdt = (EditText) findViewById(R.id.nickname_edt);
		mSignatureArea = findViewById(R.id.signature_area);
		mSignatureEdt = (EditText) findViewById(R.id.signature_edt);
		mSignatureNum = (TextView) findViewById(R.id.signature_text_num);
		mSexArea = findViewById(R.id.sex_area);
		mMaleCheck = (ImageView) findViewById(R.id.male_check);
		mFemaleCheck = (ImageView) findViewById(R.id.female_check);
		mIsLoadingPd = new YNoteProgressDialog(this);
		// Not cancelable, so the user cannot close it while an update is in flight; it is closed
		// by onGroupUserUpdate, by saveSex when no sex is chosen, and in onDestroy.
		mIsLoadingPd.setCancelable(false);
		
		mRealNameEdt = (EditText) findViewById(R.id.real_name_edt);
		mOfficeEmailEdt = (EditText) findViewById(R.id.office_email_edt);
		mOfficePhoneEdt = (EditText) findViewById(R.id.office_phone_edt);
		mAliasNameEdt = (EditText) findViewById(R.id.alias_name_edt);
		mAliasNameEdt.addTextChangedListener(new TextWatcher() {
			// Offset just past the most recent edit, recorded in onTextChanged so afterTextChanged
			// knows which character to cut.
			int changedEnd ;
            static final int MAX_CHAR_CNT = 32;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// If the edit inserted more than it removed, the end of the inserted text is start
				// + count; otherwise it is start. For example, typing one character at offset 5
				// gives before 0 and count 1, so changedEnd is 6.
				if (before < count) {
					changedEnd = start + count;
				}else{
					changedEnd = start;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Over 32 by getTotalCharNum, the character just before changedEnd is removed.
				// Editable.delete runs this watcher again, and onTextChanged then sets changedEnd
				// to the deletion point, so an oversized paste is cut one character per round,
				// backward from where it ended, until it fits.
				int totalCharCount = StringUtils
						.getTotalCharNum(s.toString());
				if (totalCharCount > MAX_CHAR_CNT) { //字符个数超过最大限制, 剪掉尾巴
					UIUtilities.showToast(ModifyMyInfoActivity.this,
                                         R.string.name_too_long_invalid);
					s.delete(changedEnd - 1, changedEnd);
				}
			}
		});
		
		// Same trimming as the alias watcher, with the same 32 limit and the same name-too-long
		// toast.
		mRealNameEdt.addTextChangedListener(new TextWatcher() {
			int changedEnd ;
            static final int MAX_CHAR_CNT = 32;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (before < count) {
					changedEnd = start + count;
				}else{
					changedEnd = start;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int totalCharCount = StringUtils
						.getTotalCharNum(s.toString());
				if (totalCharCount > MAX_CHAR_CNT) { //字符个数超过最大限制, 剪掉尾巴
					UIUtilities.showToast(ModifyMyInfoActivity.this,
                                         R.string.name_too_long_invalid);
					s.delete(changedEnd - 1, changedEnd);
				}
			}
		});
		
		// Same trimming rule as the other name fields, but with the nickname-specific toast.
		mNickNameEdt.addTextChangedListener(new TextWatcher() {
			int changedEnd ;
            static final int MAX_CHAR_CNT = 32;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (before < count) {
					changedEnd = start + count;
				}else{
					changedEnd = start;
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int totalCharCount = StringUtils
						.getTotalCharNum(s.toString());
				if (totalCharCount > MAX_CHAR_CNT) { //字符个数超过最大限制, 剪掉尾巴
					UIUtilities.showToast(ModifyMyInfoActivity.this,
                                         R.string.nickname_too_long_invalid);
					s.delete(changedEnd - 1, changedEnd);
				}
			}
		});
		
		mSignatureEdt.addTextChangedListener(new TextWatcher() {

			// Cursor just past the latest edit, like changedEnd in the name watchers; here the
			// trim loop also moves it back as it deletes.
			int currentPos = 0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(before<count){
					currentPos = start+ count;
				}else{
					currentPos = start;
				}
			}

			@Override
			public void afterTextChanged(final Editable s) {
                //只做补/剪尾巴操作, 不做特殊字符判断
				while (StringUtils.getTotalCharNum(s.toString()) > MAX_SIGNATURE_COUNT) {
					UIUtilities.showToast(ModifyMyInfoActivity.this,
										 R.string.nickname_too_long_invalid);
					// Deletes the character just before currentPos and steps currentPos back, so
					// the next pass removes the character before that. A paste ending at offset 63
					// that pushes the count over 60 loses the characters ending at 63, 62, 61 and
					// so on until it fits.
					s.delete(currentPos - 1, currentPos);
					currentPos--;
				}

                int totalCharCount = StringUtils.getTotalCharNum(s.toString());//字符个数
				// Runs after the trim loop, so the counter, such as "42/60", is never above the
				// cap.
				mSignatureNum.setText(totalCharCount + "/" + MAX_SIGNATURE_COUNT);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});
		
		// Runs after every view is found and every watcher is attached, so a prefilled setText
		// also goes through the watchers; that is how the signature counter gets its first value.
		initUI();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog may still be showing if the activity is destroyed during an update; any
		// exception from dismiss is logged instead of thrown.
		try {
			if (mIsLoadingPd != null) {
				mIsLoadingPd.dismiss();
			}
		} catch (Exception e) {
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
		// Only the save item starts an update; the dispatch matches initUI, so an unrecognized
		// action saves nothing.
		if (item.getItemId() == R.id.menu_save) {
			if ("com.youdao.note.action.MODIFY_NICK_NAME".equals(mAction)) {
				saveNickName();
			} else if ("com.youdao.note.action.MODIFY_SIGNATURE".equals(mAction)) {
				saveSignature();
			} else if ("com.youdao.note.action.MODIFY_SEX".equals(mAction)) {
				saveSex();
			} else if ("com.youdao.note.action.MODIFY_REAL_NAME".equals(mAction)) {
				saveRealName();
			} else if ("com.youdao.note.action.MODIFY_OFFICE_EMAIL".equals(mAction)) {
				saveOfficeEmail();
			} else if ("com.youdao.note.action.MODIFY_OFFICE_PHONE".equals(mAction)) {
				saveOfficePhone();
			} else if ("com.youdao.note.action.MODIFY_ALIAS_NAME".equals(mAction)) {
				saveAliasName();
			}
		}
		// Every item, save included, is also passed to the base class, which receives the
		// home-as-up item enabled in onCreate.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The sex choice exists only as which check mark is visible; saveSex reads these visibilities
	 * back, so they are the record of the selection.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.male_area:
			mMaleCheck.setVisibility(View.VISIBLE);
			mFemaleCheck.setVisibility(View.INVISIBLE);
			break;
		case R.id.female_area:
			mMaleCheck.setVisibility(View.INVISIBLE);
			mFemaleCheck.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onUpdate(final int action, final BaseData res, final boolean succeed) {
		// Plain profile updates and real-info updates both come through here; other action types
		// reach only the base class.
		super.onUpdate(action, res, succeed);
		switch (action) {
		case Consts.DATA_TYPE.GROUP_USER_UPDATE:
		case Consts.DATA_TYPE.GROUP_USER_REAL_INFO_UPDATE:
			onGroupUserUpdate(res, succeed);
			break;
		}
	}
	
	private void onGroupUserUpdate(BaseData res, boolean succeed) {
		String succeedFormat = getString(R.string.modify_succeed_format);
		String failedFormat = getString(R.string.modify_failed_format);
		// -1 marks an action with no field title; in that case nothing below runs.
		int titleId = -1;
		if ("com.youdao.note.action.MODIFY_NICK_NAME".equals(mAction)) {
			titleId = R.string.nickname;
		} else if ("com.youdao.note.action.MODIFY_SEX".equals(mAction)) {
			titleId = R.string.sex;
		} else if ("com.youdao.note.action.MODIFY_SIGNATURE".equals(mAction)) {
			titleId = R.string.personal_notice;
		} else if ("com.youdao.note.action.MODIFY_REAL_NAME".equals(mAction)) {
			titleId = R.string.real_name;
		} else if ("com.youdao.note.action.MODIFY_OFFICE_EMAIL".equals(mAction)) {
			titleId = R.string.office_email;
		} else if ("com.youdao.note.action.MODIFY_OFFICE_PHONE".equals(mAction)) {
			titleId = R.string.office_phone;
		} else if ("com.youdao.note.action.MODIFY_ALIAS_NAME".equals(mAction)) {
			titleId = R.string.alias_name;
		}
		if (titleId != -1) {
			String succeedStr = String.format(succeedFormat,
					getString(titleId));
			String failedStr = String.format(failedFormat,
					getString(titleId));
			if (succeed) {
				mIsLoadingPd.dismiss();
				UIUtilities.showToast(ModifyMyInfoActivity.this, succeedStr);
				// The server's result replaces the local meta, so the caller receives what was
				// stored rather than only what was typed.
				mMeta = (GroupUserMeta) res;
				Intent data = new Intent();
				data.putExtra("group_user_meta", mMeta);
				setResult(RESULT_OK, data);
				finish();
			} else {
				mIsLoadingPd.dismiss();
				// Only nickname and alias failures are examined for error codes: an existing name
				// or an invalid string gets its own message, and any other code falls back to a
				// generic one. For the nickname, an exception while extracting also gives the
				// generic message.
				if ("com.youdao.note.action.MODIFY_NICK_NAME".equals(mAction)) {
					try {
						ServerException e = ServerException
								.extractFromBaseData(res);
						if (e.getErrorCode() == ServerException.ERROR_CODE.NAME_ALREADY_EXIST) {
							UIUtilities.showToast(
									ModifyMyInfoActivity.this,
									R.string.nickname_already_exist);
						} else if (e.getErrorCode() == ServerException.ERROR_CODE.STRING_INVALID) {
							UIUtilities.showToast(
									ModifyMyInfoActivity.this,
									R.string.nickname_string_invaild);
						} else {
							UIUtilities.showToast(ModifyMyInfoActivity.this,
									failedStr);
						}
					} catch (Exception e) {
						UIUtilities.showToast(ModifyMyInfoActivity.this,
								failedStr);
					}
				} else if ("com.youdao.note.action.MODIFY_ALIAS_NAME".equals(mAction)) {
					ServerException e = ServerException
							.extractFromBaseData(res);
					if (e.getErrorCode() == ServerException.ERROR_CODE.NAME_ALREADY_EXIST) {
						UIUtilities.showToast(
								ModifyMyInfoActivity.this,
								R.string.aliasname_already_exist);
					} else if (e.getErrorCode() == ServerException.ERROR_CODE.STRING_INVALID) {
						UIUtilities.showToast(
								ModifyMyInfoActivity.this,
								R.string.aliasname_string_invaild);
					} else {
						UIUtilities.showToast(ModifyMyInfoActivity.this,
								R.string.aliasname_modify_failed);
					}
				} else {
					UIUtilities.showToast(ModifyMyInfoActivity.this,
							failedStr);
				}
			}
		}
	}
	
	/**
	 * 初始化界面
	 */
	private void initUI() {
		// Every editor is hidden first, so only the one matching mAction becomes visible; with no
		// match the screen shows no editor.
		mNickNameEdt.setVisibility(View.GONE);
		mSignatureArea.setVisibility(View.GONE);
		mSexArea.setVisibility(View.GONE);

		mOfficeEmailEdt.setVisibility(View.GONE);
		mOfficePhoneEdt.setVisibility(View.GONE);
		mRealNameEdt.setVisibility(View.GONE);
		mAliasNameEdt.setVisibility(View.GONE);
		
		if ("com.youdao.note.action.MODIFY_NICK_NAME".equals(mAction)) {
			initNickName();
		} else if ("com.youdao.note.action.MODIFY_SIGNATURE".equals(mAction)) {
			initSignature();
		} else if ("com.youdao.note.action.MODIFY_SEX".equals(mAction)) {
			initSex();
		} else if ("com.youdao.note.action.MODIFY_REAL_NAME".equals(mAction)) {
			initRealName();
		} else if ("com.youdao.note.action.MODIFY_OFFICE_EMAIL".equals(mAction)) {
			initOfficeEmail();
		} else if ("com.youdao.note.action.MODIFY_OFFICE_PHONE".equals(mAction)) {
			initOfficePhone();
		} else if ("com.youdao.note.action.MODIFY_ALIAS_NAME".equals(mAction)) {
			initAliasName();
		}
	}
	
	private void initNickName() {
		if (mMeta != null) {
			try {
				mNickNameEdt.setVisibility(View.VISIBLE);
				setYNoteTitle(getString(R.string.nickname));
				String nickName = mMeta.getName();
				if (nickName == null) {
					nickName = "";
				}
				mNickNameEdt.setText(nickName);
				// Puts the cursor after the existing text so typing appends.
				mNickNameEdt.setSelection(nickName.length());
				UIUtilities.showSoftKeyboard(this, mNickNameEdt);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(e, "initNickName failed");
			}
		}
	}
	
	private void initSignature() {
		if (mMeta != null) {
			try {
				mSignatureArea.setVisibility(View.VISIBLE);
				setYNoteTitle(getString(R.string.personal_notice));
				String signature = mMeta.getSignature();
				if (signature == null) {
					signature = "";
				}
				// Trimmed before setText, so the watcher's trim loop and toast do not fire while
				// prefilling, and the counter starts at most at the cap.
				signature = makeSureTextLen(signature, MAX_SIGNATURE_COUNT);
				mSignatureEdt.setText(signature);
				mSignatureEdt.setSelection(signature.length());
				UIUtilities.showSoftKeyboard(this, mSignatureEdt);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(e, "init signature failed");
			}
		}
	}
	
	private void initSex() {
		if (mMeta != null) {
			try {
				mSexArea.setVisibility(View.VISIBLE);
				setYNoteTitle(getString(R.string.sex));
				// Both marks start hidden; a stored value other than 0 (male) or 1 (female) leaves
				// neither shown, which saveSex then rejects.
				int maleVisible = View.GONE;
				int femaleVisible = View.GONE;
				if (mMeta.getSex() == 0) {
					maleVisible = View.VISIBLE;
				} else if (mMeta.getSex() == 1) {
					femaleVisible = View.VISIBLE;
				}
				mMaleCheck.setVisibility(maleVisible);
				mFemaleCheck.setVisibility(femaleVisible);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(e, "init sex failed");
			}
		}
	}

	private void initRealName() {
		if (mMeta != null) {
			mRealNameEdt.setVisibility(View.VISIBLE);
			setYNoteTitle(getString(R.string.real_name));
			String realName = null;
			if (mGroupUserRealInfo != null) {
				realName = mGroupUserRealInfo.getName();
			}
			// An empty or missing real name leaves the field blank; a longer one is cut to
			// MAX_REALNAME_COUNT first.
			if (!TextUtils.isEmpty(realName)) {
				realName = makeSureTextLen(realName, MAX_REALNAME_COUNT);
				mRealNameEdt.setText(realName);
				mRealNameEdt.setSelection(realName.length());
			}
			UIUtilities.showSoftKeyboard(this, mRealNameEdt);
		}
	}
	
	/**
	 * Drops the last character repeatedly until getTotalCharNum of the rest is at most maxSize;
	 * text already within the limit comes back with the same content, and an empty string stays
	 * empty.
	 */
	private String makeSureTextLen(String str, final int maxSize) {
		StringBuilder sb = new StringBuilder(str);
		while (StringUtils.getTotalCharNum(sb.toString()) > maxSize) {
			sb.deleteCharAt(sb.toString().length() - 1);
		}
		return sb.toString();
	}

	private void initOfficeEmail() {
		if (mMeta != null) {
			mOfficeEmailEdt.setVisibility(View.VISIBLE);
			setYNoteTitle(getString(R.string.office_email));
			String officeEmail = null;
			if (mGroupUserRealInfo != null) {
				officeEmail = mGroupUserRealInfo.getEmail();
			}
			if (!TextUtils.isEmpty(officeEmail)) {
				mOfficeEmailEdt.setText(officeEmail);
				mOfficeEmailEdt.setSelection(officeEmail.length());
			}
			UIUtilities.showSoftKeyboard(this, mOfficeEmailEdt);
		}
	}

	private void initOfficePhone() {
		if (mMeta != null) {
			mOfficePhoneEdt.setVisibility(View.VISIBLE);
			setYNoteTitle(getString(R.string.office_phone));
			String officePhone = null;
			if (mGroupUserRealInfo != null) {
				officePhone = mGroupUserRealInfo.getPhone();
			}
			if (!TextUtils.isEmpty(officePhone)) {
				mOfficePhoneEdt.setText(officePhone);
				mOfficePhoneEdt.setSelection(officePhone.length());
			}
			UIUtilities.showSoftKeyboard(this, mOfficePhoneEdt);
		}
	}

	private void initAliasName() {
		if (mMeta != null) {
			mAliasNameEdt.setVisibility(View.VISIBLE);
			setYNoteTitle(getString(R.string.alias_name));
			// Read directly from the meta, not from its real-info part, unlike real name, email
			// and phone.
			String aliasName = mMeta.getAliasName();
			if (!TextUtils.isEmpty(aliasName)) {
				mAliasNameEdt.setText(aliasName);
				mAliasNameEdt.setSelection(aliasName.length());
			}
			UIUtilities.showSoftKeyboard(this, mAliasNameEdt);
		}
	}
	
	private void saveNickName() {
		String name = mNickNameEdt.getText().toString();
		// An empty nickname is rejected locally; without network nothing is sent and no dialog is
		// shown.
		if (TextUtils.isEmpty(name)) {
			UIUtilities.showToast(this, R.string.nickname_invalid_empty);
		} else if (mYNote.checkNetworkAvailable()) {
			String formatStr = getString(R.string.is_modifying_format);
			String message = String.format(formatStr,
					getString(R.string.nickname));
			mIsLoadingPd.setMessage(message);
			mIsLoadingPd.show();
			// The typed value goes into mMeta before the request; on success that object is
			// replaced by the server's copy.
			mMeta.setName(name);
			// Each save sends its own field code: 1 here, 2 for the signature and 16 for sex
			// through updateMyInfo; real-info saves use 1, 2 and 4 through updateMyRealInfo.
			mTaskManager.updateMyInfo(mMeta,
					1, true);
		}
	}

	private void saveSignature() {
		if (mYNote.checkNetworkAvailable()) {
			String formatStr = getString(R.string.is_modifying_format);
			String message = String.format(formatStr,
					getString(R.string.personal_notice));
			mIsLoadingPd.setMessage(message);
			mIsLoadingPd.show();
			// There is no empty check here, so an empty signature is sent like any other.
			mMeta.setSignature(mSignatureEdt.getText().toString());
			mTaskManager.updateMyInfo(mMeta,
					2, true);
		}
	}
	
	private void saveSex() {
		if (mYNote.checkNetworkAvailable()) {
			String formatStr = getString(R.string.is_modifying_format);
			String message = String.format(formatStr,
					getString(R.string.sex));
			mIsLoadingPd.setMessage(message);
			mIsLoadingPd.show();
			// Reads the selection from the check marks set by initSex or onClick: the male mark
			// maps to 0 and the female mark to 1.
			if (mMaleCheck.getVisibility() == View.VISIBLE) {
				mMeta.setSex(0);
			} else if (mFemaleCheck.getVisibility() == View.VISIBLE) {
				mMeta.setSex(1);
			} else {
				UIUtilities.showToast(ModifyMyInfoActivity.this,
                                     R.string.please_choose_sex);
				// With neither mark visible, the dialog just opened is closed again and no request
				// is made.
				mIsLoadingPd.dismiss();
				return;
			}
			mTaskManager.updateMyInfo(mMeta,
					16, true);
		}
	}

	private void saveRealName() {
		String realName = mRealNameEdt.getText().toString();
		if (TextUtils.isEmpty(realName)) {
			UIUtilities.showToast(this, R.string.real_name_invalid_empty);
		} else if(!StringUtils.isValidName(realName))  {
			UIUtilities.showToast(this, R.string.real_name_invalid);
		} else if (mYNote.checkNetworkAvailable()) {
			String formatStr = getString(R.string.is_modifying_format);
			String message = String.format(formatStr,
					getString(R.string.real_name));
			mIsLoadingPd.setMessage(message);
			mIsLoadingPd.show();
			// Real info is created here if the meta had none and is set back on mMeta, so the
			// request carries the new value.
			if (mGroupUserRealInfo == null) {
				mGroupUserRealInfo = new GroupUserRealInfo();
			}
			mGroupUserRealInfo.setName(realName);
			mMeta.setRealInfo(mGroupUserRealInfo);
			mTaskManager.updateMyRealInfo(mMeta,
					1, true);
		}
	}

	private void saveOfficeEmail() {
		String officeEmail = mOfficeEmailEdt.getText().toString();
		if (TextUtils.isEmpty(officeEmail)) {
			UIUtilities.showToast(this, R.string.office_email_invalid_empty);
		} else if (!StringUtils.isEmail(officeEmail)) {
			UIUtilities.showToast(this, R.string.office_email_invalid);
		} else if (mYNote.checkNetworkAvailable()) {
			String formatStr = getString(R.string.is_modifying_format);
			String message = String.format(formatStr,
					getString(R.string.office_email));
			mIsLoadingPd.setMessage(message);
			mIsLoadingPd.show();
			if (mGroupUserRealInfo == null) {
				mGroupUserRealInfo = new GroupUserRealInfo();
			}
			mGroupUserRealInfo.setEmail(officeEmail);
			mMeta.setRealInfo(mGroupUserRealInfo);
			mTaskManager.updateMyRealInfo(mMeta,
					4, true);
		}
	}

	private void saveOfficePhone() {
		String officePhone = mOfficePhoneEdt.getText().toString();
		if (TextUtils.isEmpty(officePhone)) {
			UIUtilities.showToast(this, R.string.office_phone_invalid_empty);
		} else if (!StringUtils.isValidPhone(officePhone)) {
			UIUtilities.showToast(this, R.string.office_phone_invalid);
		} else if (mYNote.checkNetworkAvailable()) {
			String formatStr = getString(R.string.is_modifying_format);
			String message = String.format(formatStr,
					getString(R.string.office_phone));
			mIsLoadingPd.setMessage(message);
			mIsLoadingPd.show();
			if (mGroupUserRealInfo == null) {
				mGroupUserRealInfo = new GroupUserRealInfo();
			}
			mGroupUserRealInfo.setPhone(officePhone);
			mMeta.setRealInfo(mGroupUserRealInfo);
			mTaskManager.updateMyRealInfo(mMeta,
					2, true);
		}
	}
	
	private void saveAliasName() {
		String aliasName = mAliasNameEdt.getText().toString();
		if (TextUtils.isEmpty(aliasName)) {
			UIUtilities.showToast(this, R.string.alias_name_invalid_empty);
		} else {
			// The alias uses the same isValidName check as the real name, but it is sent through
			// its own updateUserAliasName call with no field code.
			if(!StringUtils.isValidName(aliasName)) {
				UIUtilities.showToast(this, R.string.alias_name_invalid);
			} else if (mYNote.checkNetworkAvailable()) {
			    String formatStr = getString(R.string.is_modifying_format);
			    String message = String.format(formatStr,
					getString(R.string.alias_name));
			    mIsLoadingPd.setMessage(message);
			    mIsLoadingPd.show();
			    mMeta.setAliasName(aliasName);
			    mTaskManager.updateUserAliasName(mMeta, true);
			}
		}
	}
}
