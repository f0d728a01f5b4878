/*
 * Runs the privacy settings screen, which holds a pin lock switch, a change-pin item and the
 * reading password items. onCreateView builds the views. initListeners wires the pin lock controls
 * and stores them in fields that onActivityResult and onBroadcast use later, so those two must not
 * run before the view exists. Each switch toggle or item click starts an activity for a result,
 * and onActivityResult applies that result to the stored pin lock flag and the views.
 * updateDynamicView rebuilds the reading password items from the user meta, both at creation and
 * after every activity result.
 */
package com.youdao.note.fragment.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.PinlockActivity;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.activity2.RetrievePassword;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.LoginResult;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.NeedLoginDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.utils.UIUtilities;

public class PrivacyProtectFragment extends YNoteFragment implements CompoundButton.OnCheckedChangeListener, BroadcastConfig.BroadcastCallback {

	private View mSetPasswordView, mForgetPasswordView;

	private View mRootView;

	private YNotePreference mPinlock;
	private YNotePreference mModifyPinlock;

	@Override
	protected BroadcastConfig onCreateBroadcastConfig() {
		// Adds the pin lock update action to the base config, so onBroadcast brings the switch and
		// the change item back in line with the stored flag whenever that action arrives.
		return super.onCreateBroadcastConfig().addConfig("com.youdao.note.action.PINLOCK_ENABLE_UPDATED", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with no parent, and the root is kept so that onActivityResult can
		// run updateDynamicView on it again.
		mRootView = inflater.inflate(R.layout.fragment_privacy_protect, null);
		initListeners(mRootView);
		updateDynamicView(mRootView);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mYNote.isLogin()) {
			updateNewImageItem();
		}
	}

	private void updateNewImageItem() {
	}

	private void initListeners(View view) {
		mPinlock = (YNotePreference) view.findViewById(R.id.pinlock_setting_button);
		mPinlock.setTitle(R.string.pinlock);
		mPinlock.setSubTitle(R.string.pinlock_tips);
		// The checked state is set before this fragment is registered as the listener.
		mPinlock.setChecked(mYNote.isPinlockEnable());
		mPinlock.setOnCheckedListener(this);

		mModifyPinlock = (YNotePreference) view.findViewById(R.id.pinlock_change_item);
		mModifyPinlock.setTitle(R.string.update_pinlock);
		// The change-pin item is enabled only while the pin lock is on, and the SETUP_PINLOCK
		// result and onBroadcast keep it that way.
		mModifyPinlock.setEnabled(mYNote.isPinlockEnable());
		mModifyPinlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),PinlockActivity.class);
				intent.setAction("com.youdao.note.action.UPDATE_PINLOCK");
				// Request code UPDATE_PINLOCK has no case in onActivityResult, so its result only
				// refreshes the reading password views.
				startActivityForResult(intent, ActivityConsts.REQUEST_CODE.UPDATE_PINLOCK);
			}
		});
	}

	/**
	 * Registers new click listeners on every call, so each handler acts on the password state read
	 * during its own call. With no user meta, tapping set-password opens the login dialog and the
	 * forget area stays hidden.
	 */
	private void updateDynamicView(View view) {
		if (mDataSource.getUserMeta() != null) {
			mSetPasswordView = view.findViewById(R.id.set_reading_password);
			// TextUtils.isEmpty treats both null and "" as no password.
			final boolean hasReadingPassword = !TextUtils.isEmpty(mDataSource.getUserMeta().getPassword());
			if (hasReadingPassword) { // 有阅读密码
				((TextView) mSetPasswordView.findViewById(R.id.reading_password_textview)).setText(R.string.change_reading_password);
			}
			mSetPasswordView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
					// The never-used flag is cleared on every tap, whichever branch runs after it.
					mYNote.setIsSetReadingPasswordNeverUse(false);
					updateNewImageItem();
					if (hasReadingPassword) { // 有阅读密码 修改阅读密码
						intent.setAction("com.youdao.note.action.CHANGE_READING_PASSWORD");
						if (mYNote.isNetworkAvailable()) {
							// Changing the password uses startActivity, so no result comes back
							// and neither the toast nor the view refresh runs.
							startActivity(intent);
						} else {
							UIUtilities.showToast(getActivity(), R.string.network_error);
						}
					} else { // 没有阅读密码 设置阅读密码
						showSetReadingPasswordDialog();
					}

				}
			});

			mForgetPasswordView = view.findViewById(R.id.forget_reading_password);
			mForgetPasswordView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mYNote.isNetworkAvailable()) {
						// MODE_URS uses the reading password forget flow, and other modes use
						// RetrievePassword. Both use request FORGET_READING_PASSWORD, whose OK
						// result chains into a reset.
						if (mYNote.getLoginMode() == LoginResult.MODE_URS) {
							Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
							intent.setAction("com.youdao.note.action.FORGET_READING_PASSWORD");
							startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD);
						} else {
							Intent intent = new Intent(getActivity(), RetrievePassword.class);
							startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD);
						}
					} else {
						UIUtilities.showToast(getActivity(), R.string.network_error);
					}
				}
			});

			View forgetPasswordArea = view.findViewById(R.id.forget_reading_password_area);
			// The forget link is shown only when a reading password exists.
			if (!hasReadingPassword) {
				forgetPasswordArea.setVisibility(View.GONE);
			} else {
				forgetPasswordArea.setVisibility(View.VISIBLE);
			}
		} else {
			mSetPasswordView = view.findViewById(R.id.set_reading_password);
			mSetPasswordView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(NeedLoginDialog.class);
				}
			});

			View forgetPasswordArea = view.findViewById(R.id.forget_reading_password_area);
			// Without user meta there is no password to recover, so the forget area stays hidden.
			forgetPasswordArea.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
		Intent pinlockIntent = new Intent(getActivity(), PinlockActivity.class);
		if (isChecked){
			if (!mYNote.isLogin()) {
				showDialog(NeedLoginDialog.class);
				mPinlock.setChecked(false);
			} else if (!mYNote.isPinlockEnable()) {
				pinlockIntent.setAction("com.youdao.note.action.SETUP_PINLOCK");
				startActivityForResult(pinlockIntent, ActivityConsts.REQUEST_CODE.SETUP_PINLOCK);
			}
		} else {
			if (mYNote.isPinlockEnable()) {
				// Unlike setup, the clear intent has no action, and its result is read under
				// CLEAR_PINLOCK.
				startActivityForResult(pinlockIntent, ActivityConsts.REQUEST_CODE.CLEAR_PINLOCK);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mRootView is null until onCreateView runs, so the refresh is skipped before that.
		if (mRootView != null) {
			updateDynamicView(mRootView);
		}
		switch (requestCode) {
		// Both setting and resetting show the same success toast, and only on RESULT_OK.
		case ActivityConsts.REQUEST_CODE.SET_READING_PASSWORD:
		case ActivityConsts.REQUEST_CODE.RESET_READING_PASSWORD:
			if (Activity.RESULT_OK == resultCode) {
				UIUtilities.showToast(getActivity(), R.string.set_succeed);
			}
			break;
		case ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD:
			// A successful forget flow chains into a reset with request RESET_READING_PASSWORD.
			// Its OK result then shows the success toast above.
			if (Activity.RESULT_OK == resultCode) {
				Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
				intent.setAction("com.youdao.note.action.RESET_READING_PASSWORD");
				startActivityForResult(intent, ActivityConsts.REQUEST_CODE.RESET_READING_PASSWORD);
			}
			break;
		case ActivityConsts.REQUEST_CODE.SETUP_PINLOCK:
			// Only RESULT_CANCELED leaves the pin lock off. Any other result enables it and
			// unlocks the modify item.
			if (resultCode == Activity.RESULT_CANCELED) {
				mYNote.setPinlockEnable(false);
				mPinlock.setChecked(false);
			} else {
				mYNote.setPinlockEnable(true);
				mModifyPinlock.setEnabled(true);
			}
			break;
		case ActivityConsts.REQUEST_CODE.CLEAR_PINLOCK:
			// Any result other than OK keeps the pin lock and turns the switch back on.
			if (resultCode == Activity.RESULT_OK) {
				mYNote.setPinlockEnable(false);
			} else {
				mPinlock.setChecked(true);
			}
			break;
		default:
			break;
		}
	}


	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.youdao.note.action.PINLOCK_ENABLE_UPDATED")) {
			mModifyPinlock.setEnabled(mYNote.isPinlockEnable());
			mPinlock.setChecked(mYNote.isPinlockEnable());
		}
	}

	/**
	 * Shows a guide dialog first, and its confirm button starts the set-password flow. The dialog
	 * is dismissed whether or not the network check passes.
	 */
	private void showSetReadingPasswordDialog() {
		View view = getLayoutInflaterFromActivity().inflate(R.layout.set_reading_password_guide, null);
		View confirmView = view.findViewById(R.id.confirm_button);
		YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
		final AlertDialog aDialog = builder.setView(view).create();
		aDialog.show();
		confirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
				intent.setAction("com.youdao.note.action.SET_READING_PASSWORD");
				if (mYNote.isNetworkAvailable()) {
					startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SET_READING_PASSWORD);
				} else {
					UIUtilities.showToast(getActivity(), R.string.network_error);
				}
				aDialog.dismiss();
			}
		});
	}

}
