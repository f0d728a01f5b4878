/*
 * Shows another user's profile from a GroupUserMeta passed in the intent and offers two actions on
 * it: inviting that user into the group also passed in, or opening a one-to-one chat. The invite
 * runs as an InviteJoinGroupTask whose callbacks pick a toast or, when the server rejects the
 * invite for the member limit, a dialog chosen by group type. The waiting dialog and any other
 * dialog are kept in fields so onDestroy can dismiss them if the activity goes away first.
 */
package com.youdao.note.activity2.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.InviteJoinGroupTask;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

public class MemberInfoActivity extends LockableActivity implements ActivityConsts.INTENT_EXTRA {

	private Group mGroup;
	private UserPhotoImageView mHeadImage;
	private TextView mNickNameText;
	private TextView mSexText;
	private TextView mDistrictText;
	private TextView mSignatureText;
	private Button mAddMemberButtion;
	private GroupUserMeta mUserMeta;
	private YNoteProgressDialog mIsLoadingPd;
	private YNoteDialog mDialog;

	private Button mP2PChatButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_group_member_add);
		
		setYNoteTitle(getString(R.string.detail_info));
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mHeadImage = (UserPhotoImageView) findViewById(R.id.head_image);
		mNickNameText = (TextView) findViewById(R.id.nickname_text);
		mSexText = (TextView) findViewById(R.id.sex_text);
		mDistrictText = (TextView) findViewById(R.id.district_text);
		mSignatureText = (TextView) findViewById(R.id.signature_text);
		mAddMemberButtion = (Button) findViewById(R.id.add_group_member_btn);
		
		mAddMemberButtion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invitMember();
			}
		});

		mP2PChatButton = (Button) findViewById(R.id.p2p_chat);
		mP2PChatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openP2PChatSession();
			}
		});

		mUserMeta = (GroupUserMeta) getIntent().getSerializableExtra("group_user_meta");
		mGroup = (Group) getIntent().getSerializableExtra("group");

		// Without a user meta that has a user ID there is nothing to show, so the activity closes
		// at once; the group extra is not checked here, though the invite and the limit dialog
		// read it later.
		if (mUserMeta != null && mUserMeta.getUserID() != null) {
			showUserInfo();
		} else {
			finish();
			L.e(this, "get user meta extra failed");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismiss failures are logged rather than thrown, so teardown always completes.
		try{
			if (mIsLoadingPd != null) {
				mIsLoadingPd.dismiss();
			}
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}catch (Exception e) {
			L.e(this, e);
		}
	}
	
	private void showUserInfo(){
		if (mUserMeta != null) {
			// Each empty field falls back to this same placeholder, so blank name, location and
			// signature look alike to the user.
			String unSetting = getResources().getString(R.string.un_setting);

			mHeadImage.load(mUserMeta);

			String nickName = mUserMeta.getName();
			if (TextUtils.isEmpty(nickName)) {
				nickName = unSetting;
			}
			mNickNameText.setText(nickName);

			// 0 = male, 1 = female, anything else = not set
			String sex = unSetting;
			if (mUserMeta.getSex() == 0) {
				sex = getResources().getString(R.string.male);
			} else if (mUserMeta.getSex() == 1) {
				sex = getResources().getString(R.string.female);
			}
			mSexText.setText(sex);

			String district = mUserMeta.getLocation();
			if (TextUtils.isEmpty(district)) {
				district = unSetting;
			}
			mDistrictText.setText(district);

			String signature = mUserMeta.getSignature();
			if (TextUtils.isEmpty(signature)) {
				signature = unSetting;
			}
			mSignatureText.setText(signature);
		}
	}
	
	private void openP2PChatSession() {
        // Records a count and an action log entry before the chat screen opens, whether or not the
        // chat then starts.
        mLogRecorder.addTime("ViewchatTimes");
		mLogReporter.addLog(LogType.ACTION, "Viewchat");

		Intent intent = new Intent(this, P2PActivity.class);
		intent.putExtra("param", mUserMeta);
		// The user meta travels under the key "param" and the screen is started for a result with
		// the P2P session request code.
		startActivityForResult(intent, ActivityConsts.REQUEST_CODE.OPEN_P2P_SESSION);
	}

	private void invitMember() {
		
		// The dialog is held both in a final local, so the task's callback dismisses exactly the
		// one it showed, and in mIsLoadingPd, so onDestroy can dismiss it if the activity ends
		// first.
		final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(this, getResources()
				.getString(R.string.sending_invit));
		mIsLoadingPd = dialog;
		dialog.show();
		InviteJoinGroupTask task = new InviteJoinGroupTask(mGroup.getGroupID(), mUserMeta.getUserID(), "") {
			@Override
			protected void onPostExecute(Boolean succeed) {
				super.onPostExecute(succeed);
				dialog.dismiss();
			}

			@Override
			protected void onSucceed(Boolean succeed) {
				// A successful request with a false result gets the other hint rather than the
				// sent message.
				if (succeed)
					UIUtilities.showToast(MemberInfoActivity.this, R.string.group_hint_invitation_sent);
				else
					UIUtilities.showToast(MemberInfoActivity.this, R.string.group_hint_send_user_in_group);
			}

			@Override
			protected void onFailed(Exception e) {
				// Only a ServerException carrying the member-limit code opens the dialog; a null
				// exception, any other type or any other code falls through to the generic failure
				// toast.
				if (e != null && e instanceof ServerException) {
					ServerException se = (ServerException) e;
					// 10026: group member limit exceeded
					if (se.getErrorCode() == ServerException.ERROR_CODE.GROUP_MEMBER_NUMBER_EXCEED_LIMIT) {
						showMemberLimitDialog();
						return;
					}
				}
				UIUtilities.showToast(MemberInfoActivity.this, R.string.group_hint_send_invitation_failed);
			};
		};
		task.execute();
	}
	
	/**
	 * 显示组可用成员已满的弹框
	 */
	private void showMemberLimitDialog() {
		// Three cases by group type: "experience" offers an upgrade, "team" only reports the
		// limit, and any other type shows a generic message without the number.
		if (mGroup.getGroupType().equals("experience")) {
			// The group's maximum member count is formatted into the message text.
			String limitString = StringUtils.formatString(R.string.experience_group_member_number_exceed,
					mGroup.getMaxMemberLimit());
			new YDocDialogBuilder(this)
					.setTitle(R.string.group_member_number_exceed)
					.setMessage(limitString)
					.setPositiveButton(R.string.upgrade_group_at_once, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						    // Logs the upgrade tap, then opens LearnSenior with no extras.
						    mLogReporter.addLog(LogType.ACTION, "Viewbuyteamingroupmember");
							Intent intent = new Intent(MemberInfoActivity.this, LearnSenior.class);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.cancel, null)
					.show(getFragmentManager());
		} else if (mGroup.getGroupType().equals("team")) {
			String limitString = StringUtils.formatString(R.string.team_group_member_number_exceed,
					mGroup.getMaxMemberLimit());
			new YDocDialogBuilder(this)
					.setTitle(R.string.group_member_number_exceed)
					.setMessage(limitString)
					.setNegativeButton(R.string.ok, null)
					.show(getFragmentManager());
		}
		else{
			new YDocDialogBuilder(this).setTitle(R.string.group_member_number_exceed)
					.setMessage(R.string.group_hint_group_member_exceed_tips).setNegativeButton(R.string.ok, null)
					.show(getFragmentManager());
		}
	}
}
