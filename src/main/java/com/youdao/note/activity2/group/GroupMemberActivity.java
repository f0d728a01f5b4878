/*
 * Shows a group member's profile: nickname, alias, location, signature, the real name, office
 * email and phone, and a list of organisation/department entries. onCreate reads the member from
 * the intent extra "group_user_meta" and builds header and footer views around the department
 * ListView. initDataAndUI reloads the member and department data off the UI thread, draws it with
 * showUserInfo, and asks the task manager for a refresh when the network is up. Refresh results
 * come back through onUpdate, which stores the new data and calls showUserInfo again. Clicks open
 * a chat, the alias editor, an email chooser, a copy/dial dialog or a department detail screen.
 */
package com.youdao.note.activity2.group;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.ModifyMyInfoActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.adapter.GroupOrgDeptInfoAdapter;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.group.GroupOrgDeptInfo;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.GroupUserRealInfo;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogParams;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class GroupMemberActivity extends LockableActivity implements View.OnClickListener, ActivityConsts.INTENT_EXTRA {
	/**
	 * 办公电话点击后的选项：复制，拨打电话
	 */
	private final static int OFFICE_PHONE_COPY = 0;
	private final static int OFFICE_PHONE_CALL = 1;
	private TextView mNickNameText;
	private TextView mLocationText;
	private TextView mDescText;
	private TextView mCommentText;
	private TextView mRealNameText;
	private TextView mOfficeEmailText;
	private TextView mOfficePhoneText;
	private YNoteProgressDialog mIsLoadingPd;
	// 用户信息有三个来源，服务器，传过来的，数据库。
	private GroupUserMeta mUserMeta;
	/**
	 * Assigned only in showUserInfo, and only when the department list is non-empty; until then
	 * the email and phone clicks do nothing.
	 */
	private GroupUserRealInfo mGroupUserRealInfo;
	private GroupOrgDeptInfo mGroupOrgDeptInfo;
	private UserPhotoImageView mHeadImage;
	private ImageView mHeadAreaSexMale;
	private ImageView mHeadAreaSexFemale;
	private TextView mHeadAreaNameText;
	private View realNameArea;
	private View officeEmailArea;
	private View officePhoneArea;
	private View realInfoCollectionGap;
	private View realInfoDivider;
	private View descArea;
	private ListView mListView;
	private View mRealAndOrgDeptInfoArea;
	private ImageView mDescAreaDivider;
	/**
	 * Kept across showUserInfo calls, so a later call with null department info still uses the
	 * previous list.
	 */
	private List<Object> groupOrgDeptList;
	private GroupOrgDeptInfoAdapter mGroupOrgDeptInfoAdapter;
	private Button mP2PChatButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_group_member);
		setYNoteTitle(getString(R.string.detail_info));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// initView must run before the check below, because it is what reads mUserMeta from the
		// intent.
		initView();

		// Without a user ID nothing can be loaded or refreshed, so the screen closes at once.
		if (mUserMeta == null || mUserMeta.getUserID() == null) {
			finish();
			L.e(this, "get user meta extra failed");
		} else {
			initDataAndUI();
		}
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.group_org_dept_listview);
		mListView.setFocusable(false);
		LayoutInflater mListHeadLayoutInflater = getLayoutInflater();
		// Header and footer are added here, before showUserInfo calls setAdapter, which older
		// Android versions require.
		View headViewLayout = mListHeadLayoutInflater.inflate(R.layout.activity2_group_member_headview, null);
		mListView.addHeaderView(headViewLayout);

		LayoutInflater mListFooterLayoutInflater = getLayoutInflater();
		View footerViewLayout = mListFooterLayoutInflater.inflate(R.layout.activity2_group_member_footerview, null);
		mListView.addFooterView(footerViewLayout);

		mHeadImage = (UserPhotoImageView) headViewLayout.findViewById(R.id.head_image);
		mP2PChatButton = (Button) headViewLayout.findViewById(R.id.p2p_chat);
		mP2PChatButton.setOnClickListener(this);

		View nicknameArea = footerViewLayout.findViewById(R.id.nickname_area);
		nicknameArea.setOnClickListener(this);
		((TextView) nicknameArea.findViewById(R.id.text)).setText(R.string.nickname);
		mNickNameText = (TextView) nicknameArea.findViewById(R.id.tips);
		// Each row starts with a placeholder label, which showUserInfo replaces once data is
		// loaded.
		mNickNameText.setText(R.string.un_setting);

		View commentArea = footerViewLayout.findViewById(R.id.comment_area);
		commentArea.setOnClickListener(this);
		((TextView) commentArea.findViewById(R.id.text)).setText(R.string.comment);
		mCommentText = (TextView) commentArea.findViewById(R.id.tips);
		mCommentText.setText(R.string.un_setting);

		View loactionArea = footerViewLayout.findViewById(R.id.location_area);
		loactionArea.setOnClickListener(this);
		((TextView) loactionArea.findViewById(R.id.text)).setText(R.string.area);
		mLocationText = (TextView) loactionArea.findViewById(R.id.tips);
		mLocationText.setText(R.string.un_setting);

		descArea = footerViewLayout.findViewById(R.id.desc_area);
		descArea.setOnClickListener(this);
		((TextView) descArea.findViewById(R.id.text)).setText(R.string.personal_signature);
		mDescText = (TextView) descArea.findViewById(R.id.tips);
		mDescText.setText(R.string.un_writing);

		mIsLoadingPd = new YNoteProgressDialog(this);
		mIsLoadingPd.setMessage(getString(R.string.is_loading));
		mIsLoadingPd.setCancelable(false);
		mHeadImage.setDefaultPhotoType(UserPhotoImageView.DEFAULT_PHOTO_TYPE_SQUARE);
		mUserMeta = (GroupUserMeta) getIntent().getSerializableExtra("group_user_meta");

		realInfoCollectionGap = footerViewLayout.findViewById(R.id.real_info_collection_gap);
		realInfoDivider = footerViewLayout.findViewById(R.id.real_info_divider);

		realNameArea = headViewLayout.findViewById(R.id.real_name_area);
		realNameArea.setOnClickListener(this);
		((TextView) realNameArea.findViewById(R.id.text)).setText(R.string.real_name);
		mRealNameText = (TextView) realNameArea.findViewById(R.id.tips);
		mRealNameText.setText(R.string.un_writing);

		officeEmailArea = headViewLayout.findViewById(R.id.office_email_area);
		officeEmailArea.setOnClickListener(this);
		((TextView) officeEmailArea.findViewById(R.id.text)).setText(R.string.office_email);
		mOfficeEmailText = (TextView) officeEmailArea.findViewById(R.id.tips);
		mOfficeEmailText.setText(R.string.un_writing);

		officePhoneArea = headViewLayout.findViewById(R.id.office_phone_area);
		officePhoneArea.setOnClickListener(this);
		((TextView) officePhoneArea.findViewById(R.id.text)).setText(R.string.office_phone);
		mOfficePhoneText = (TextView) officePhoneArea.findViewById(R.id.tips);
		mOfficePhoneText.setText(R.string.un_writing);

		mHeadAreaNameText = (TextView) headViewLayout.findViewById(R.id.head_area_username);
		mHeadAreaSexFemale = (ImageView) headViewLayout.findViewById(R.id.head_area_female);
		mHeadAreaSexMale = (ImageView) headViewLayout.findViewById(R.id.head_area_male);
		mRealAndOrgDeptInfoArea = headViewLayout.findViewById(R.id.real_org_dept_Info_area);
		mDescAreaDivider = (ImageView) footerViewLayout.findViewById(R.id.desc_area_divider);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (mIsLoadingPd != null) {
				mIsLoadingPd.dismiss();
			}
		} catch (Exception e) {
			L.e(this, e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onUpdate(int dataType, BaseData data, boolean succeed) {
		super.onUpdate(dataType, data, succeed);
		// Only the two group refresh types started by initDataAndUI are handled; other data types
		// are left to the superclass.
		switch (dataType) {
		case Consts.DATA_TYPE.GROUP_USER_REFRESH:
			onGroupUserRefresh(data, succeed);
			break;
		case Consts.DATA_TYPE.GROUP_ORG_DEPT_REFRESH:
			onGroupOrgDeptInfoRefresh(data, succeed);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.p2p_chat: {
				if (NetworkUtils.checkNetwork()) {
					openP2PChatSession();
				}
				break;
			}
			// Opens the alias editor. Its result comes back under request code MODIFY_ALIAS_NAME
			// in onActivityResult.
			case R.id.comment_area: {
				if (NetworkUtils.checkNetwork() && mUserMeta != null) {
					Intent intent = new Intent(this, ModifyMyInfoActivity.class);
					intent.setAction("com.youdao.note.action.MODIFY_ALIAS_NAME");
					intent.putExtra("group_user_meta", mUserMeta);
					startActivityForResult(intent, ActivityConsts.REQUEST_CODE.MODIFY_ALIAS_NAME);
				}
				break;
			}
			case R.id.office_email_area: {
				if (mGroupUserRealInfo != null) {
					String email = mGroupUserRealInfo.getEmail();
					if (!TextUtils.isEmpty(email)) {
						onOfficeEmailAreaClick(email);
					}
				}
				break;
			}
			case R.id.office_phone_area: {
				if (mGroupUserRealInfo != null) {
					// Phone and email rows react only when real info was loaded and the value is
					// non-empty, so the placeholder label is never dialled or mailed.
					final String phone = mGroupUserRealInfo.getPhone();
					if (!TextUtils.isEmpty(phone)) {
						onOfficePhoneAreaClick(phone);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Shows a two-item dialog: item 0 copies the number to the clipboard and shows a toast, item 1
	 * opens the dialer with the number filled in.
	 */
	private void onOfficePhoneAreaClick(final String phone) {
		YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(this,
				YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
		builder.setItems(R.array.click_group_office_phone_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == OFFICE_PHONE_COPY) {
					// copy
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(phone);
					UIUtilities.showToast(GroupMemberActivity.this, R.string.office_phone_copy_success);
				} else if (which == OFFICE_PHONE_CALL) {
					// call
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// 表示打开拨号布局界面
					startActivity(intent);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void onOfficeEmailAreaClick(String email) {
		// The URI scheme comes from a string resource, and the chooser lets the user pick which
		// mail app handles the SENDTO intent.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(getString(R.string.mail_to), email, null));
		startActivity(Intent.createChooser(emailIntent, getString(R.string.chose_email_app)));
	}

	private void openP2PChatSession() {
		// Records a timing and an action log entry before the P2P chat screen is opened for this
		// member.
		mLogRecorder.addTime("ViewchatTimes");
		mLogReporter.addLog(LogType.ACTION, "Viewchat");
		Intent intent = new Intent(this, P2PActivity.class);
		intent.putExtra("param", mUserMeta);
		startActivityForResult(intent, ActivityConsts.REQUEST_CODE.OPEN_P2P_SESSION);
	}

	/**
	 * 后台读取用户信息和组织部门信息，然后显示并在有网络时刷新
	 */
	private void initDataAndUI() {
		// The background result is always null and onPostExecute ignores it; success is judged
		// only by whether the fields were updated.
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Looks the member up again by ID, replacing the copy passed in the intent.
					mUserMeta = GroupUserMeta.getGroupUserMetaById(mUserMeta.getUserID());
					mGroupOrgDeptInfo = mDataSource.getGroupDeptInfo(mUserMeta.getUserID(), null);
				} catch (Exception e) {
					e.printStackTrace();
					L.e(this, "doInBackground failed");
				}
				// Exceptions are caught and logged, so onPostExecute still runs and draws whatever
				// fields are set.
				return null;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				try {
					showUserInfo();
					// Refresh is requested only when online. Its results arrive later through
					// onUpdate, and each success calls showUserInfo again.
					if (mYNote.isNetworkAvailable()) {
						mTaskManager.refreshGroupUserMeta(mUserMeta, true);
						mTaskManager.refreshGroupOrgDeptInfo(mGroupOrgDeptInfo, true);
					}

				} catch (Exception e) {
					e.printStackTrace();
					L.e(this, "onPostExecute failed");
				}
			}
		};

		// From Honeycomb on, execute() runs tasks one at a time on a shared thread. A fresh cached
		// pool lets this load run without waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}

	private void onGroupUserRefresh(final BaseData data, boolean succeed) {
		if (succeed) {
			L.d(this, "onGroupUserRefresh succeed.");
			try {
				GroupUserMeta refreshMeta = (GroupUserMeta) data;
				// A refresh for a different user ID is ignored, so another member's data can't
				// overwrite this screen.
				if (refreshMeta != null && mUserMeta.getUserID().equals(refreshMeta.getUserID())) {
					mUserMeta = refreshMeta;
					// If the refreshed member still has no real info set, another refresh is
					// requested instead of redrawing the screen.
					if (mUserMeta.getRealInfoState() == GroupUserMeta.REAL_INFO_NOT_SETTING) {
						mTaskManager.refreshGroupUserMeta(mUserMeta, true);
					} else {
						showUserInfo();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			L.d(this, "onGroupUserRefresh failed.");
		}
	}

	private void onGroupOrgDeptInfoRefresh(final BaseData data, boolean succeed) {
		if (succeed) {
			// On failure the previously loaded department info stays in place.
			mGroupOrgDeptInfo = (GroupOrgDeptInfo) data;
			showUserInfo();
		}
	}

	/**
	 * Redraws every field from mUserMeta, mGroupOrgDeptInfo and the real info. It can be called
	 * repeatedly, from the initial load, from each refresh and after an alias edit. Empty values
	 * fall back to the un_setting or un_writing labels.
	 */
	private void showUserInfo() {
		if (mUserMeta != null) {
			mHeadImage.load(mUserMeta);
			String unSetting = getString(R.string.un_setting);
			String unWritting = getString(R.string.un_writing);

			String nickName = mUserMeta.getName();
			String location = mUserMeta.getLocation();
			String desc = mUserMeta.getSignature();
			String comment = mUserMeta.getAliasName();

			if (TextUtils.isEmpty(nickName)) {
				nickName = unSetting;
			}
			if (TextUtils.isEmpty(comment)) {
				comment = unWritting;
			}
			if (TextUtils.isEmpty(location)) {
				location = unSetting;
			}

			// An empty signature hides the whole row and its divider instead of showing a
			// placeholder.
			if (TextUtils.isEmpty(desc)) {
				descArea.setVisibility(View.GONE);
				mDescAreaDivider.setVisibility(View.GONE);
			} else {
				descArea.setVisibility(View.VISIBLE);
				mDescAreaDivider.setVisibility(View.VISIBLE);
				mDescText.setText(desc);
			}

			mNickNameText.setText(nickName);
			mLocationText.setText(location);
			mCommentText.setText(comment);

			// A new adapter is built from the department info on every call, replacing the list
			// contents.
			if (mGroupOrgDeptInfo != null) {
				groupOrgDeptList = mGroupOrgDeptInfo.getmOrgDeptInfoList();
				mGroupOrgDeptInfoAdapter = new GroupOrgDeptInfoAdapter(this, groupOrgDeptList,
						R.layout.ydoc_account_tips_arrow_item);
				mListView.setAdapter(mGroupOrgDeptInfoAdapter);
			}

			String realName = null;
			if (groupOrgDeptList != null && groupOrgDeptList.size() > 0) {
				// With header views attached, parent.getAdapter() wraps the list adapter, so
				// position also counts the header. Header and footer items are not ArrayLists, so
				// the instanceof check skips them along with any other non-list rows.
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (parent.getAdapter().getItem(position) instanceof ArrayList) {
							ArrayList<GroupDeptMeta> mDeptList = (ArrayList<GroupDeptMeta>) parent.getAdapter()
									.getItem(position);

							if (mDeptList != null) {
								Intent intent = new Intent(GroupMemberActivity.this, GroupOrgDeptInfoActivity.class);
								intent.putExtra("one_org_dept_info", mDeptList);
								startActivityForResult(intent, ActivityConsts.REQUEST_CODE.GROUP_ORG_DEPT_INFO);
							}
						}
					}
				});

				// Real name, email and phone are filled in only when the member has department
				// entries. Otherwise the whole real-info and department area is hidden.
				mGroupUserRealInfo = new GroupUserRealInfo();
				mGroupUserRealInfo = mUserMeta.getRealInfo();
				if (mGroupUserRealInfo != null) {
					realName = mGroupUserRealInfo.getName();
					String officeEmail = mGroupUserRealInfo.getEmail();
					String officePhone = mGroupUserRealInfo.getPhone();

					if (TextUtils.isEmpty(realName)) {
						realName = unSetting;
					}
					if (TextUtils.isEmpty(officeEmail)) {
						officeEmail = unSetting;
					}
					if (TextUtils.isEmpty(officePhone)) {
						officePhone = unSetting;
					}

					mRealNameText.setText(realName);
					mOfficeEmailText.setText(officeEmail);
					mOfficePhoneText.setText(officePhone);
				}
				mRealAndOrgDeptInfoArea.setVisibility(View.VISIBLE);
				realInfoCollectionGap.setVisibility(View.VISIBLE);
				realInfoDivider.setVisibility(View.VISIBLE);
			} else {
				mRealAndOrgDeptInfoArea.setVisibility(View.GONE);
				realInfoCollectionGap.setVisibility(View.GONE);
				realInfoDivider.setVisibility(View.GONE);
			}

			// Picks the header title in order: alias, then real name, then nickname. For example,
			// with an empty alias, comment holds the un_writing label, so the first branch is
			// skipped and a set real name is shown. If none of the branches applies, the
			// un_setting label stays.
			String headAreaName = unSetting;
			if (!TextUtils.isEmpty(comment) && !comment.equals(unWritting)) {
				headAreaName = comment;
			} else if (!TextUtils.isEmpty(realName) && !realName.equals(unSetting)) {
				headAreaName = realName;
			} else if (!TextUtils.isEmpty(nickName) && !comment.equals(unSetting)) {
				headAreaName = nickName;
			}

			mHeadAreaNameText.setText(headAreaName);

			// Sex 0 shows the male icon and 1 the female icon; any other value hides both.
			if (mUserMeta.getSex() == 0) {
				mHeadAreaSexFemale.setVisibility(View.GONE);
				mHeadAreaSexMale.setVisibility(View.VISIBLE);
			} else if (mUserMeta.getSex() == 1) {
				mHeadAreaSexFemale.setVisibility(View.VISIBLE);
				mHeadAreaSexMale.setVisibility(View.GONE);
			} else {
				mHeadAreaSexFemale.setVisibility(View.GONE);
				mHeadAreaSexMale.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ActivityConsts.REQUEST_CODE.MODIFY_ALIAS_NAME:
			// Only the alias editor's result is handled; results from the chat and department
			// screens are ignored.
			onAliasNameFinished(resultCode, data);
			break;
		default:
			break;
		}

	}

	/**
	 * Copies only the alias from the returned member into the current one, keeping its other
	 * fields, then redraws. Any result other than RESULT_OK leaves the screen unchanged.
	 */
	private void onAliasNameFinished(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			GroupUserMeta meta = (GroupUserMeta) data.getSerializableExtra("group_user_meta");
			mUserMeta.setAliasName(meta.getAliasName());
			showUserInfo();
		}
	}

}
