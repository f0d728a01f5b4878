/*
 * Shows a setup screen where the user links a Weibo account for at-note collection and one for
 * favorites collection. On creation it asks the task manager for the current bind info of both
 * kinds, and any non-empty reply switches that kind's controls to a bound state: success icon,
 * disabled and faded main button, hidden secondary button. The authorize controls open
 * WeiboCollectionAuthActivity with an action naming the kind. A RESULT_OK reply swaps the config
 * view for a success view showing the returned nickname and photo, and the finish button swaps it
 * back. Both fetches share one progress dialog, which whichever callback arrives first dismisses.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.WeiboAtNoteAccountMeta;
import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.task.network.GetWeiboAtNoteBindInfoTask;
import com.youdao.note.task.network.GetWeiboFavoritesBindInfoTask;
import com.youdao.note.ui.OnlineImageView;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

/**
 * 微博收藏配置页面
 * 
 * 用户可以授权关联@笔记微博账号和收藏夹微博账号
 */
public class WeiboCollectionConfigActivity extends LockableActivity implements View.OnClickListener {
	/**
	 * Alpha passed to the button background's Drawable.setAlpha, on its 0–255 scale, so 150 leaves
	 * a bound account's button partly see-through.
	 */
	private static final int AUTH_SUCCESS_BACKGROUD_TRANSPARENT = 150;
	/**
	 * Page opened in SingleWebViewActivity, under the extra "key_url", when the
	 * function-introduction button is tapped.
	 */
	private static final String FUCTION_INTRODUCTION_URL = "http://app.example/mobilecollection/video-intro/index.html";

	private Button mFuncIntroButton;

	private View mConfigSuccessView;
	private View mConfigView;

	private Button mAtNoteAuthButton;
	private TextView mAtNoteAccountAuthTxt;
	private ImageView mAtNoteAuthSuccessView;

	private Button mFavoritesAuthButton;
	private TextView mFavoritesAccountAuthTxt;
	private ImageView mFavoritesAuthSuccessView;

	private OnlineImageView mPhotoView;
	private TextView mNickNameTxt;
	private TextView mAuthSuccessAboutTxt;
	private TextView mAuthSuccessTipsTxt;
	private Button mFinishConfigButton;

	private Button mAtNoteAccountAuthButton;
	private Button mFavoritesAccountAuthButton;
	/**
	 * Single dialog used by both bind-info fetches; it is only touched through showLoadingDialog
	 * and dismissLoadingDialog.
	 */
	private YNoteProgressDialog mLoadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weibo_collection_config);
		setYNoteTitle(getString(R.string.weibo_collection_account_config));
		initViews();
		initData();
	}

	/**
	 * Looks up every view once and routes all clickable ones to onClick; the success view starts
	 * hidden, so only the config view shows until an authorization returns RESULT_OK. Each account
	 * kind has two controls that start the same flow.
	 */
	private void initViews() {
		mConfigView = findViewById(R.id.weibo_collection_config_view);
		mConfigSuccessView = findViewById(R.id.weibo_collection_config_success_view);
		mConfigSuccessView.setVisibility(View.GONE);

		mFuncIntroButton = (Button) findViewById(R.id.function_introduction);
		mFuncIntroButton.setOnClickListener(this);

		mAtNoteAuthButton = (Button) findViewById(R.id.weibo_at_note_account_authorize);
		mAtNoteAuthButton.setOnClickListener(this);
		mAtNoteAccountAuthTxt = (TextView) findViewById(R.id.weibo_at_note_account_authorize_txt);
		mAtNoteAuthSuccessView = (ImageView) findViewById(R.id.weibo_at_note_account_authorize_success);

		mFavoritesAuthButton = (Button) findViewById(R.id.weibo_favorites_account_authorize);
		mFavoritesAuthButton.setOnClickListener(this);
		mFavoritesAccountAuthTxt = (TextView) findViewById(R.id.weibo_favorites_account_authorize_txt);
		mFavoritesAuthSuccessView = (ImageView) findViewById(R.id.weibo_favorites_account_authorize_success);

		mPhotoView = (OnlineImageView) findViewById(R.id.weibo_photo_view);
		mNickNameTxt = (TextView) findViewById(R.id.weibo_nick_name);
		mAuthSuccessTipsTxt = (TextView) findViewById(R.id.weibo_account_auth_success_tips);
		mAuthSuccessAboutTxt = (TextView) findViewById(R.id.weibo_account_auth_success_about);
		mFinishConfigButton = (Button) findViewById(R.id.weibo_collection_finish_config);
		mFinishConfigButton.setOnClickListener(this);

		mAtNoteAccountAuthButton = (Button) findViewById(R.id.weibo_at_note_account_auth_btn);
		mAtNoteAccountAuthButton.setOnClickListener(this);
		mFavoritesAccountAuthButton = (Button) findViewById(R.id.weibo_favorites_account_auth_btn);
		mFavoritesAccountAuthButton.setOnClickListener(this);

		mLoadDialog = new YNoteProgressDialog(this);
		mLoadDialog.setMessage(getString(R.string.is_loading));
	}

	/**
	 * With no network it only shows a toast and fetches nothing, so both kinds keep their unbound
	 * look and stay clickable.
	 */
	private void initData() {
		if (NetworkUtils.checkNetwork()) {
			refreshWeiboAtNoteBindInfo();
			refreshWeiboFavoritesBindInfo();
		} else {
			UIUtilities.showToast(this, R.string.network_error);
		}
	}

	@Override
	public void onClick(View v) {
		// Every click is dropped silently while offline, including the finish button, so the
		// success view cannot be closed without a network.
		if (!NetworkUtils.checkNetwork()) {
			return;
		}
		switch (v.getId()) {
			case R.id.function_introduction:
				Intent intent = new Intent(this, SingleWebViewActivity.class);
				intent.putExtra("key_url", FUCTION_INTRODUCTION_URL);
				// Request code WEIBO_COLLECTION_FUNCTION_INTRODUCTION has no case in
				// onActivityResult, so returning from the intro page changes nothing here.
				startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WEIBO_COLLECTION_FUNCTION_INTRODUCTION);
				break;
			case R.id.weibo_at_note_account_authorize:
			case R.id.weibo_at_note_account_auth_btn:
				// A signed-out user is sent to the main activity with the login action, and no
				// authorization is started.
				if (!mYNote.isLogin()) {
					mYNote.sendMainActivity(this, "com.youdao.note.action.login");
					return;
				}
				intent = new Intent(this, WeiboCollectionAuthActivity.class);
				intent.setAction("com.youdao.note.action.WEIBO_AT_NOTE_ACCOUNT_AUTH_ACTION");
				// Request code WEIBO_AT_NOTE_ACCOUNT_AUTHORIZE must match the at-note case in
				// onActivityResult.
				startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WEIBO_AT_NOTE_ACCOUNT_AUTHORIZE);
				break;
			case R.id.weibo_favorites_account_authorize:
			case R.id.weibo_favorites_account_auth_btn:
				if (!mYNote.isLogin()) {
					mYNote.sendMainActivity(this, "com.youdao.note.action.login");
					return;
				}
				intent = new Intent(this, WeiboCollectionAuthActivity.class);
				intent.setAction("com.youdao.note.action.WEIBO_FAVORITES_ACCOUNT_AUTH_ACTION");
				// Request code WEIBO_FAVORITES_ACCOUNT_AUTHORIZE must match the favorites case in
				// onActivityResult.
				startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WEIBO_FAVORITES_ACCOUNT_AUTHORIZE);
				break;
			// Only swaps the visible panel; the bound state already applied to the config view's
			// buttons and texts stays.
			case R.id.weibo_collection_finish_config:
				mConfigSuccessView.setVisibility(View.GONE);
				mConfigView.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Needs a non-null result Intent carrying the nickname and photo extras. An empty nickname
	 * leaves both the nickname label and the at-note bind text as they were, and an empty URL
	 * leaves the photo view as it was, unlike the favorites version, which hides them.
	 */
	private void refreshViewAfterAtNoteAuth(Intent data) {
		String nickName = data.getStringExtra("weibo_user_nick_name");
		String photoURL = data.getStringExtra("weibo_profile_image_url");

		mConfigView.setVisibility(View.GONE);
		mConfigSuccessView.setVisibility(View.VISIBLE);
		mAuthSuccessTipsTxt.setText(R.string.weibo_at_note_account_auth_success_tips);
		mAuthSuccessAboutTxt.setText(R.string.weibo_at_note_account_auth_success_about);
		if (!TextUtils.isEmpty(nickName)) {
			mNickNameTxt.setText(nickName);
			mNickNameTxt.setVisibility(View.VISIBLE);
			// The bind text is a format string filled with the nickname, so it names the linked
			// account.
			mAtNoteAccountAuthTxt.setText(String.format(getString(
					R.string.weibo_at_note_account_had_bind), nickName));
		}
		if (!TextUtils.isEmpty(photoURL)) {
			mPhotoView.setHttpUrl(photoURL);
			mPhotoView.setVisibility(View.VISIBLE);
		}
		mAtNoteAuthSuccessView.setVisibility(View.VISIBLE);
		mAtNoteAuthButton.setEnabled(false);
		mAtNoteAuthButton.getBackground().setAlpha(AUTH_SUCCESS_BACKGROUD_TRANSPARENT);
		// Hiding the secondary button leaves no enabled control that starts at-note authorization
		// again.
		mAtNoteAccountAuthButton.setVisibility(View.GONE);
	}

	/**
	 * Fills the success view for a favorites authorization. An empty nickname or photo URL makes
	 * that view INVISIBLE, so nothing left over from an earlier success screen shows in its place.
	 */
	private void refreshViewAfterAtFavorites(Intent data) {
		String nickName = data.getStringExtra("weibo_user_nick_name");
		String photoURL = data.getStringExtra("weibo_profile_image_url");

		mConfigView.setVisibility(View.GONE);
		mConfigSuccessView.setVisibility(View.VISIBLE);
		mAuthSuccessTipsTxt.setText(R.string.weibo_favorites_account_auth_success_tips);
		mAuthSuccessAboutTxt.setText(R.string.weibo_favorites_account_auth_success_about);
		if (!TextUtils.isEmpty(nickName)) {
			mNickNameTxt.setText(nickName);
			mNickNameTxt.setVisibility(View.VISIBLE);
		} else {
			mNickNameTxt.setVisibility(View.INVISIBLE);
		}
		if (TextUtils.isEmpty(photoURL)) {
			mPhotoView.setVisibility(View.INVISIBLE);
		} else {
			mPhotoView.setHttpUrl(photoURL);
			mPhotoView.setVisibility(View.VISIBLE);
		}
		// The favorites bind text is a fixed string with no nickname in it.
		mFavoritesAccountAuthTxt.setText(R.string.weibo_favorites_account_had_bind);
		mFavoritesAuthSuccessView.setVisibility(View.VISIBLE);
		mFavoritesAuthButton.setEnabled(false);
		mFavoritesAuthButton.getBackground().setAlpha(AUTH_SUCCESS_BACKGROUD_TRANSPARENT);
		mFavoritesAccountAuthButton.setVisibility(View.GONE);
	}

	/**
	 * Asks for the at-note bind info and shows the loading dialog after the request is made.
	 * Success and failure both dismiss the dialog. A failure leaves the unbound look unchanged and
	 * shows nothing.
	 */
	private void refreshWeiboAtNoteBindInfo() {
		mTaskManager.getWeiboAtNoteBindInfo(true, new GetWeiboAtNoteBindInfoTask.AtNoteBindInfoCallBack() {
			@Override
			public void onSucceed(List<WeiboAtNoteAccountMeta> result) {
				// Any non-empty list counts as bound, but only its first entry is read; with two
				// entries, the text names the first one's nickname.
				if (result != null && result.size() >= 1) {
					mAtNoteAuthSuccessView.setVisibility(View.VISIBLE);
					String bindNickName = result.get(0).getWeiboNickName();
					// If the nickname is empty the default authorize text is kept, though the
					// buttons still switch to the bound state.
					if (!TextUtils.isEmpty(bindNickName)) {
						mAtNoteAccountAuthTxt.setText(String.format(
								getString(R.string.weibo_at_note_account_had_bind), bindNickName));
					}
					mAtNoteAuthButton.setEnabled(false);
					mAtNoteAuthButton.getBackground().setAlpha(
							AUTH_SUCCESS_BACKGROUD_TRANSPARENT);
					mAtNoteAccountAuthButton.setVisibility(View.GONE);
				}
				dismissLoadingDialog();
			}

			@Override
			public void onFailed(RemoteErrorData error) {
				dismissLoadingDialog();
			}
		});
		showLoadingDialog();
	}

	/**
	 * Same flow as the at-note fetch, but a bound result only sets the fixed bind text, because no
	 * nickname is read from the returned entries.
	 */
	private void refreshWeiboFavoritesBindInfo() {
		mTaskManager.getWeiboFavoritesBindInfo(true, true, true,
				new GetWeiboFavoritesBindInfoTask.FavoritesBindInfoCallBack() {
					@Override
					public void onSucceed(List<WeiboFavoritesAccountMeta> result) {
						if (result != null && result.size() >= 1) {
							mFavoritesAuthSuccessView.setVisibility(View.VISIBLE);
							mFavoritesAccountAuthTxt
									.setText(getString(R.string.weibo_favorites_account_had_bind));
							mFavoritesAuthButton.setEnabled(false);
							mFavoritesAuthButton.getBackground().setAlpha(
									AUTH_SUCCESS_BACKGROUD_TRANSPARENT);
							mFavoritesAccountAuthButton.setVisibility(View.GONE);
						}
						dismissLoadingDialog();
					}

					@Override
					public void onFailed(RemoteErrorData error) {
						dismissLoadingDialog();
					}
				});
		showLoadingDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ActivityConsts.REQUEST_CODE.WEIBO_AT_NOTE_ACCOUNT_AUTHORIZE:
				if (resultCode == RESULT_OK) {
					refreshViewAfterAtNoteAuth(data);
				}
				break;
			case ActivityConsts.REQUEST_CODE.WEIBO_FAVORITES_ACCOUNT_AUTHORIZE:
				if (resultCode == RESULT_OK) {
					refreshViewAfterAtFavorites(data);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Guarded so that the second of the two back-to-back refreshes does not show the dialog again
	 * while it is already up.
	 */
	private void showLoadingDialog() {
		if (mLoadDialog != null && !mLoadDialog.isShowing()) {
			mLoadDialog.show();
		}
	}

	/**
	 * Guarded so that the second callback to arrive finds the dialog already gone and does
	 * nothing.
	 */
	private void dismissLoadingDialog() {
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
		}
	}
}
