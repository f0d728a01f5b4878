/*
 * Runs one third-party sign-in, chosen by the BUNDLE_LOGIN_MODE extra, on a translucent titleless
 * screen, and returns the outcome to its caller. Some modes use the SinaSsoUtils, CqqSsoUtils or
 * WXUtils helpers, whose listener callbacks here pass the received token to
 * mTaskManager.ssoLoginWithHttps. Other modes start ThirdPartyLoginActivity for a result and
 * forward its data. The server reply comes back through onUpdate, which sets a result carrying the
 * login info under "logininfo" and finishes. While no server login is in progress, a check delayed
 * one second after each window focus change closes the screen when the user returns from an
 * abandoned sign-in.
 */
package com.youdao.note.activity2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.CqqSsoUtils;
import com.youdao.note.utils.social.SinaSsoUtils;
import com.youdao.note.utils.social.WXUtils;
import com.youdao.note.utils.social.WqqSsoUtils;

public class SsoLoginActivity extends YNoteActivity implements 
	SinaSsoUtils.SinaSsoLoginListener, CqqSsoUtils.CqqSsoLoginListener, WqqSsoUtils.WqqSsoLoginListener,
	ActivityConsts.INTENT_EXTRA, WXUtils.WXSsoLoginListener {
	
	public static final String BUNDLE_LOGIN_MODE = "bundle_login_mode";
	
	private SinaSsoUtils mSinaSsoUtils;
	private CqqSsoUtils mCqqSsoUtils;
	private WqqSsoUtils mWqqSsoUtils;
	private WXUtils.WXGetCodeResult mWXGetCodeResult;
	
	/**
	 * The chosen mode decides the start path in onCreate, the resume handling in onResume and the
	 * cancel rule in checkIfIsCancel.
	 */
	private int mLoginMode = LoginResult.MODE_NONE;
	/**
	 * Both values are read from the start intent and passed unchanged to every server login call;
	 * is_modify_login_status is also forwarded to ThirdPartyLoginActivity.
	 */
	private boolean mJustVerify;
	private boolean mIsModifyLoginStatus;
	/**
	 * True once a token has been handed to the server or a delegated login has succeeded; while it
	 * is set, focus changes never finish the screen.
	 */
	private boolean mIsAccountServerLogining;
	/**
	 * Latest focus state in MODE_QQ_WEIBO, rewritten on every focus change.
	 */
	private boolean mWqqLastFous;
	/**
	 * Lets onResume skip the resume that follows onCreate, so the MODE_WX code result is read only
	 * after returning from the other app.
	 */
	private boolean mIsFirstEnter = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window.
		super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		try{
			// Hiding the action bar is best effort; any exception is ignored.
			if (getActionBar() != null) {
				getActionBar().hide();
			}
		} catch(Exception e) {}
		setContentView(R.layout.activity2_sso_login);
		initLoginDialog();
		Intent srcIntent = getIntent();
		// Defaults: not verify-only, and the login status is modified.
		mJustVerify = srcIntent.getBooleanExtra("is_just_verify", false);
		mIsModifyLoginStatus = srcIntent.getBooleanExtra("is_modify_login_status", true);
		mIsAccountServerLogining = false;
		mWqqLastFous = false;
		mLoginMode = getIntent().getIntExtra(BUNDLE_LOGIN_MODE, LoginResult.MODE_NONE);
		if (mLoginMode == LoginResult.MODE_SINA) {
			mSinaSsoUtils = new SinaSsoUtils();
			mSinaSsoUtils.setLoginListener(this);
			// A stored token that needs refreshing is renewed instead of starting a new sign-in;
			// this activity is the helper's listener in both cases.
			if (mYNote.isNeedRefreshToken()) {
				mSinaSsoUtils.refreshAuthMeta(this);
			} else {
				mSinaSsoUtils.ssoLogin(this);
			}
		} else if(mLoginMode == LoginResult.MODE_QQ_CQQ) {
			mCqqSsoUtils = new CqqSsoUtils();
			// Both the package and SSO support must be present; otherwise a toast is shown and the
			// screen closes.
			if (isPkgInstalled("com.tencent.mobileqq") && mCqqSsoUtils.isSupportSSO(this)) {
				mCqqSsoUtils.setLoginListener(this);
				mCqqSsoUtils.ssoLogin(this, getApplicationContext());
			} else {
				UIUtilities.showToast(this, R.string.not_install_qq_client_for_login);
				finish();
			}
		} else if(mLoginMode == LoginResult.MODE_QQ_WEIBO) {
			// Each mode handled by ThirdPartyLoginActivity gets the same three extras, and its
			// result arrives in onActivityResult.
			Intent intent = new Intent(this, ThirdPartyLoginActivity.class);
			intent.putExtra("shouldPutOnTop", shouldPutOnTop());
			intent.putExtra(BUNDLE_LOGIN_MODE, LoginResult.MODE_QQ_WEIBO);
			intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
			startActivityForResult(intent, ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH);
		} else if (mLoginMode == LoginResult.MODE_HUAWEI) {
			Intent intent = new Intent(this, ThirdPartyLoginActivity.class);
			intent.putExtra("shouldPutOnTop", shouldPutOnTop());
			intent.putExtra(BUNDLE_LOGIN_MODE, LoginResult.MODE_HUAWEI);
			intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
			startActivityForResult(intent, ActivityConsts.REQUEST_CODE.HUAWEI_AUTH);
		} else if (mLoginMode == LoginResult.MODE_WX) {
			mWXGetCodeResult = WXUtils.WXGetCodeResult.getInstance();
			// The code request goes out to the other app; its outcome is read in onResume when
			// this screen comes back.
			if(WXUtils.isWXSupported()) {
				WXUtils.applyCode();
			} else {
				UIUtilities.showToast(this, R.string.not_install_wx_client);
				finish();
			}
		}else if (mLoginMode == LoginResult.MODE_ENTERPRISE_EMAIL) {
			Intent intent = new Intent(this, ThirdPartyLoginActivity.class);
			intent.putExtra("shouldPutOnTop", shouldPutOnTop());
			intent.putExtra(BUNDLE_LOGIN_MODE, LoginResult.MODE_ENTERPRISE_EMAIL);
			intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
			startActivityForResult(intent, ActivityConsts.REQUEST_CODE.ENTERPRISE_EMAIL_AUTH);
		}else if (mLoginMode == LoginResult.MODE_DINGDING) {
			Intent intent = new Intent(this, ThirdPartyLoginActivity.class);
			intent.putExtra("shouldPutOnTop", shouldPutOnTop());
			intent.putExtra(BUNDLE_LOGIN_MODE, LoginResult.MODE_DINGDING);
			intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
			startActivityForResult(intent, ActivityConsts.REQUEST_CODE.DINGDING_AUTH);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		L.d(this, "SsoLoginActivity : onResume");
		// If the returned result has no code, the user is taken to have cancelled and the screen
		// closes. Otherwise the loading dialog is shown and the code is exchanged, with this
		// activity as the listener.
		if (!mIsFirstEnter && mLoginMode == LoginResult.MODE_WX && mWXGetCodeResult != null) {
			if(!mWXGetCodeResult.isGetCodeSuccess()){
				//取消登录
				L.d(this, "weixin login: cancelWXLogin");
				finish();
				return;
			}
			L.d(this, "weixin login code received");
			showLogingDialog();
			WXUtils.loginWithCode(mWXGetCodeResult.getLoginCode(), SsoLoginActivity.this);
		}
		mIsFirstEnter = false;
	}
	
	private void checkIfIsCancel(boolean hasFocus) {
		// The whole check is skipped while a server login is in progress, so a token being
		// exchanged is never abandoned.
		if(!mIsAccountServerLogining) {
			// For MODE_SINA and MODE_QQ_CQQ, the screen closes on regaining focus only when the
			// client package is missing.
			if (mLoginMode == LoginResult.MODE_SINA) {
				if(!isPkgInstalled("com.sina.weibo")){
					if(hasFocus){
						L.d(this, "sina to finish");
						finish();
					}
				} 
			} else if (mLoginMode == LoginResult.MODE_QQ_WEIBO) {
				if(!isPkgInstalled("com.tencent.WBlog")){
					if(hasFocus){
						L.d(this, "wqq to finish");
						finish();
					}
				} else {
					// With the client installed, mWqqLastFous is read when the check runs, not
					// when it was queued. For example, if focus is gained and then lost within a
					// second, hasFocus is true but mWqqLastFous is false, so the screen stays.
					if (hasFocus && mWqqLastFous) {
						L.d(this, "wqq to finish");
						finish();
					}
				}
			} else if (mLoginMode == LoginResult.MODE_QQ_CQQ) {
				if(!isPkgInstalled("com.tencent.mobileqq")) {
					if(hasFocus){
						L.d(this, "qq to finish");
						finish();
					}
				} 
			} else if( mLoginMode == LoginResult.MODE_HUAWEI || mLoginMode == LoginResult.MODE_ENTERPRISE_EMAIL || mLoginMode == LoginResult.MODE_DINGDING) {
				if(hasFocus){
					finish();
				}
			}

		}
	}
	
	private boolean isPkgInstalled(String packageName){
		PackageInfo packageInfo = null;
		try{
			// Only NameNotFoundException is caught, and it yields false.
			packageInfo = getPackageManager().getPackageInfo(packageName, 16384);
		} catch(PackageManager.NameNotFoundException nfe){
			packageInfo = null;
			nfe.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}		
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		L.d(this, "onWindowFocusChanged, hasFocus = " + hasFocus);
		if (mLoginMode == LoginResult.MODE_QQ_WEIBO) {
			mWqqLastFous = hasFocus;
		}
		// hasFocus is captured when the check is posted, but mIsAccountServerLogining and
		// mWqqLastFous are read when it runs 1000 ms later, so state set by callbacks in between
		// is seen.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkIfIsCancel(hasFocus);
			}
		}, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key event is consumed; the back key also closes the screen without setting a
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mWqqSsoUtils != null){
			mWqqSsoUtils.unregister();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(this, "requestCode = "+requestCode);
		switch (requestCode) {
		// Results from ThirdPartyLoginActivity: SINA_AUTH is the Sina retry, QQ_WEIBO_AUTH is
		// mode 3 or the Weibo fallback, and HUAWEI_AUTH, ENTERPRISE_EMAIL_AUTH and DINGDING_AUTH
		// are modes 4, 6 and 7. A successful result's data is passed on unchanged to this
		// activity's caller.
		case ActivityConsts.REQUEST_CODE.SINA_AUTH:
		case ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH:
		case ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH:
		case ActivityConsts.REQUEST_CODE.HUAWEI_AUTH:
		case ActivityConsts.REQUEST_CODE.ENTERPRISE_EMAIL_AUTH:
		case ActivityConsts.REQUEST_CODE.DINGDING_AUTH:
			if(resultCode == RESULT_OK && data != null){
				// The flag is set before finishing, so a focus check queued earlier does not act
				// on this screen.
				mIsAccountServerLogining = true;
				setResult(RESULT_OK, data);
				finish();
			} else {
				finish();
			}
			break;
		// Request code 32973 goes to the MODE_SINA helper only when the result is OK and carries
		// data; anything else closes the screen.
		case 32973:
			if (resultCode == RESULT_OK && data != null) {
				mSinaSsoUtils.ssoCallBack(requestCode, resultCode, data);
			} else {
				finish();
			}
			break;
		case 11101:
			// Request code 11101 is passed to the CQQ helper whatever the result code is.
			mCqqSsoUtils.onActivityResultData(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void sinaOnComplete() {
		showLogingDialog();
		// Set so that the delayed focus check leaves the screen open during the server call; the
		// refresh-token and openId arguments are empty for this mode.
		mIsAccountServerLogining = true;
		L.d(this, "sina sso access token received");
		String accessToken = mSinaSsoUtils.getAccessToken();
		String expiresIn = mSinaSsoUtils.getExpiresIn();
		mTaskManager.ssoLoginWithHttps(accessToken, "", expiresIn, "", LoginResult.MODE_SINA, mJustVerify, mIsModifyLoginStatus);
	}

	@Override
	public void sinaOnFail() {
		UIUtilities.showToast(getApplicationContext(), R.string.login_error);
		finish();
	}

	@Override
	public void sinaOnCancel() {
		finish();
	}
	
	@Override
	public void cqqOnComplete() {
		showLogingDialog();
		mIsAccountServerLogining = true;
		L.d(this, "qq sso access token received");
		String accessToken = mCqqSsoUtils.getAccessToken();
		String openId = mCqqSsoUtils.getOpenId();
		String expiresIn = mCqqSsoUtils.getExpiresIn();
		// Unlike MODE_SINA, the openId is sent along with the token.
		mTaskManager.ssoLoginWithHttps(accessToken, "", expiresIn, openId, LoginResult.MODE_QQ_CQQ, mJustVerify, mIsModifyLoginStatus);
	}
	
	@Override
	public void cqqOnCancel() {
		finish();
	}
	@Override
	public void cqqOnError() {
		UIUtilities.showToast(this, R.string.login_failed);
		finish();
	}
	
	@Override
	public void wqqOnSsoUnavailable() {
		L.d(this, "wqqOnSsoUnavailable");
		// Falls back to ThirdPartyLoginActivity under the same request code that onCreate uses for
		// MODE_QQ_WEIBO.
		Intent intent = new Intent(this, ThirdPartyLoginActivity.class);
		intent.putExtra(BUNDLE_LOGIN_MODE, LoginResult.MODE_QQ_WEIBO);
		intent.putExtra("shouldPutOnTop", shouldPutOnTop());
		intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
		startActivityForResult(intent, ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH);
	}

	@Override
	public void wqqOnAuthPassed(String name, String accessToken, String openId,
			String expiresIn) {
		showLogingDialog();
		L.d(this, "wqqOnAuthPassed");
		mIsAccountServerLogining = true;
		L.d(this, "is account server loging");
		mTaskManager.ssoLoginWithHttps(accessToken, "", expiresIn, openId, LoginResult.MODE_QQ_WEIBO, mJustVerify, mIsModifyLoginStatus);
	}

	@Override
	public void wqqOnFailed(int arg0, String arg1) {
		L.d(this, "wqqOnFailed");
		// Only a toast is shown; the screen is not closed here.
		UIUtilities.showToast(getApplicationContext(), R.string.login_error);
	}

	@Override
	public void onWXSsoLoginCompleted(WXUtils.WXLoginResult loginResult) {
		L.d(this, "SsoLoginActivity: onWXSsoLoginCompleted");
		// The loading dialog was already shown in onResume; MODE_WX is the only mode that sends a
		// refresh token.
		mTaskManager.ssoLoginWithHttps(loginResult.getAccessToken(), loginResult.getRefreshToken(), loginResult.getExpiresIn(), loginResult.getOpenId(), 
				LoginResult.MODE_WX, mJustVerify, mIsModifyLoginStatus);
	}
	
	@Override
	public void onWXSsoLoginFailed() {
		L.d(this, "SsoLoginActivity: onWXSsoLoginFailed");
		// The dialog shown in onResume is dismissed before closing.
		dismissLogingDialog();
		UIUtilities.showToast(getApplicationContext(), R.string.login_error);
		finish();
	}
	
	@Override
	public void onUpdate(int catalog, BaseData result, boolean isSuccessful) {
		switch (catalog) {
		case Consts.DATA_TYPE.SSO_LOGIN_RESULT:
			// A success sets a result only for the listed modes; any other mode finishes with the
			// default canceled result.
			if (isSuccessful) {
				LoginResult loginResult = (LoginResult)result;
				int loginMode = loginResult.getLoginMode();
				if (loginMode == LoginResult.MODE_SINA || loginMode == LoginResult.MODE_QQ_CQQ
						|| loginMode == LoginResult.MODE_QQ_WEIBO || loginMode == LoginResult.MODE_HUAWEI
						|| loginMode == LoginResult.MODE_WX || loginMode == LoginResult.MODE_ENTERPRISE_EMAIL
						|| loginMode == LoginResult.MODE_DINGDING) {
					Intent intent = new Intent();
					intent.putExtra("logininfo", result);
					setResult(RESULT_OK, intent);
				}
			} else {
				RemoteErrorData error = (RemoteErrorData)result;
				Exception exception = error.getException();
				if (exception instanceof ServerException) {
					ServerException se = (ServerException)exception;
					L.d(this, "loginFailed, result code = "+se.getErrorCode());
					// A third-party error in MODE_SINA retries through ThirdPartyLoginActivity.
					// break skips the reset and finish below, so the screen stays open and
					// mIsAccountServerLogining stays true while the retry runs.
					if(se.getEcode() == ServerException.E_CODE.THIRD_PARTY_ERROR && mLoginMode == LoginResult.MODE_SINA) {
						dismissLogingDialog();
						tryToLoginSinaAgain();
						break;
					}
					// REQUEST_DELETE errors close the screen without a toast.
					if(se.getEcode() != ServerException.E_CODE.REQUEST_DELETE){
						UIUtilities.showToast(this, R.string.auth_failed);
					}
				} else {
					UIUtilities.showToast(getApplicationContext(), R.string.login_error);
				}
			}
			// Every other outcome resets the flag, hides the dialog and closes the screen.
			mIsAccountServerLogining = false;
			dismissLogingDialog();
			finish();
		}

	}
	
	private void tryToLoginSinaAgain() {
		L.d(this, "sina login to server fail, appkey not working, use webview to login again");
		Intent intent = new Intent(this, ThirdPartyLoginActivity.class);
		intent.putExtra("shouldPutOnTop", shouldPutOnTop());
		intent.putExtra(BUNDLE_LOGIN_MODE, LoginResult.MODE_SINA);
		intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
		// Its result arrives under SINA_AUTH in onActivityResult, which forwards successful data
		// to the caller.
		startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SINA_AUTH);
	}
		
	/**
	 * Created in onCreate before any login path starts, so show and dismiss can rely on it; the
	 * user cannot cancel it.
	 */
	private YNoteProgressDialog loginDialog;
	
	private void initLoginDialog() {
		loginDialog = new YNoteProgressDialog(this);
		loginDialog.setMessage(getResources().getString(R.string.loging));
		loginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loginDialog.setCancelable(false);
	}
	
	private void showLogingDialog() {
		loginDialog.show();
	}
	
	private void dismissLogingDialog() {
		loginDialog.dismiss();
	}

}
