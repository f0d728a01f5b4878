package com.youdao.note.task;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.data.AccountServerRpResult;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.data.UserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.AccountServerLoginTask;
import com.youdao.note.task.network.AccountServerRpTask;
import com.youdao.note.task.network.CheckUpdateTask;
import com.youdao.note.task.network.GetUserMetaTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {
	
	private static final int MESSAGE_RESOURCE_PROGRESS = 1;
	private static final int MESSAGE_RESOURCE_SUCCEED = 2;
	private static final int MESSAGE_RESOURCE_FAILED = 3;
	/**
	 * Bundle keys shared by the push senders and mHandler. Both sides must use the same constants.
	 */
	private static final String sResourceId = "sResourceId";
	private static final String sProgress = "sProgress";
	private static TaskManager mInstance = null;
	private static int LIMIT_NOTE_RESOURCE_NUM = 300;
	private List<DataUpdateListener> listeners = new LinkedList<DataUpdateListener>();
	private DataSource mDataSource = null;
	private YNoteApplication yNote = null;
	private RequestManager mManager = null;
	private LogRecorder mLogRecorder = null;
	private List<PushResourceListener> mPushResourceListeners = new LinkedList<PushResourceListener>();
	public static TaskManager getInstance(){
		return mInstance;
	}
	
	/**
	 * Every new instance replaces the one that getInstance returns. Before the first construction
	 * getInstance returns null.
	 */
	public TaskManager(DataSource dataSource) {
		mDataSource = dataSource;
		yNote = YNoteApplication.getInstance();
		mLogRecorder = yNote.getLogRecorder();
		mManager = new RequestManager();
		mInstance = this;
	}
	
	public void stopAll() {
		mManager.stopAll();
	}
	
	/**
	 * Can be called from any thread. The update is posted to mHandler, and messages are handled in
	 * the order they are sent.
	 */
	public void onPushResourceProgressUpdate(String resourceId,int progress){
		Message msg = mHandler.obtainMessage(MESSAGE_RESOURCE_PROGRESS);
		Bundle bundle = new Bundle();
		bundle.putString(sResourceId, resourceId);
		bundle.putInt(sProgress, progress);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this TaskManager.
	 * Listeners are called on that thread, whichever thread reported the progress. Listeners must
	 * not register or unregister from inside a callback: the for-each over the LinkedList would
	 * then throw ConcurrentModificationException.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_RESOURCE_PROGRESS:{
				Bundle bundle = msg.getData();
				String resourceId = bundle.getString(sResourceId);
				int progress = bundle.getInt(sProgress);
				for(PushResourceListener prl : getPushResourceListeners()) {
					prl.onPushResourceProgressUpdate(resourceId, progress);
				}
			}break;
			case MESSAGE_RESOURCE_SUCCEED:{
				Bundle bundle = msg.getData();
				String resourceIdS = bundle.getString(sResourceId);
				for(PushResourceListener prl : getPushResourceListeners()) {
					prl.onPushResourceSucceed(resourceIdS);
				}
			}break;
			case MESSAGE_RESOURCE_FAILED:{
				Bundle bundle = msg.getData();
				String resourceIdF = bundle.getString(sResourceId);
				for(PushResourceListener prl : getPushResourceListeners()) {
					prl.onPushResourceFailed(resourceIdF);
				}
			}break;
			default:
				break;
			}
		}
		
	};
	
	public void onPushResourceSucceed(String resourceId) {
		Message msg = mHandler.obtainMessage(MESSAGE_RESOURCE_SUCCEED);
		Bundle bundle = new Bundle();
		bundle.putString(sResourceId, resourceId);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
	}
	public void onPushResourceFailed(String resourceId) {
		Message msg = mHandler.obtainMessage(MESSAGE_RESOURCE_FAILED);
		Bundle bundle = new Bundle();
		bundle.putString(sResourceId, resourceId);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Callbacks arrive through mHandler, never on the thread that reported the upload progress.
	 */
	public static interface PushResourceListener {
		public void onPushResourceSucceed(String resourceId);
		public void onPushResourceProgressUpdate(String resourceId,int progress);
		public void onPushResourceFailed(String resourceId);
	}
	
	public void registerPushResourceListener(PushResourceListener prl) {
		mPushResourceListeners.add(prl);
	}
	
	public void unRegistPushResourceListener(PushResourceListener prl) {
		mPushResourceListeners.remove(prl);
	}
	
	private List<PushResourceListener> getPushResourceListeners() {
		return mPushResourceListeners;
	}
	
	/**
	 * Re-checks the password of the signed-in user. It only verifies and leaves the login status
	 * unchanged.
	 */
	public void verifyURSUserPassword(String pwd) {
		loginWithHttps(yNote.getUserName(), pwd, null, true, false);
	}
	
	/**
	 * Tries a direct HTTPS login first. When that fails it may fall back to an RSA-encrypted login
	 * in two steps: fetch a key, then log in with it. justVerify only checks the password; it
	 * requests no token or cookie and reports under type 34 instead of 3.
	 */
	public void loginWithHttps(final String ursUserName, final String ursPassword, String vCodeBody, 
			final boolean justVerify, final boolean isModifyLoginStatus) {
		Object[] vCodeArgs = null;
		if (!TextUtils.isEmpty(vCodeBody)) {
			vCodeArgs = new Object[] {"vcode", vCodeBody};
		}
		String ursCommonUrl = justVerify ? NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=urstoken&cf=1&show=true", vCodeArgs, true) : NetworkUtils.constructRequestUrl("login/acc/urs/verify/check?app=android&product=YNOTE&tp=urstoken&cf=7&show=true", vCodeArgs, true);
		boolean isRequestToken = (justVerify) ? false : true;
		boolean isRequestCookie = (justVerify) ? false : true;
		
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(0);
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		// Device parameters are added only when this login should change the recorded login
		// status.
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHttps = new AccountServerLoginTask(ursCommonUrl, ursUserName, ursPassword, true, null, ursParamString, isRequestToken, isRequestCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "loginWithHttps succeed");
				if (!justVerify) {
					loginResult.setUserId(result.getUserId());
					loginResult.setUserName(result.getUserName());
					loginResult.setYNotePC(result.getPersistCookie());
					loginResult.setYNoteSession(result.getSessionCookie());
					updateResult(3, loginResult, true);
				} else {
					updateResult(34, null, true);
				}
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "loginWithHttps failed");
				// A ServerException during a full login is reported at once as a failure. Every
				// other failure, and any failure while only verifying, falls back to the encrypted
				// login.
				if (!justVerify && (ex instanceof ServerException)) {
					updateResult(3, new RemoteErrorData(ex), false);
				} else {
					prepareForLoginWithHttpHead(ursUserName, ursPassword, vCodeBody, justVerify, isModifyLoginStatus);
				}
			}
		};
		loginHttps.execute();
	}
	
	/**
	 * First step of the fallback. It fetches the persist value pc (a hex-encoded RSA key) and the
	 * session value pci, which loginWithHttpHead needs to encrypt the credentials and build its
	 * URL.
	 */
	private void prepareForLoginWithHttpHead(final String ursUserName, final String ursPassword, final String vCodeBody, 
			final boolean justVerify, final boolean isModifyLoginStatus) {
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(0);
		String RPParams = String.format(NetworkUtils.constructRequestUrl("login/acc/rp?app=android&product=YNOTE&tp=%s&al=rsa", false), "urstoken");
		AccountServerRpTask rpTask = new AccountServerRpTask(RPParams) {
			
			@Override
			protected void onSucceed(AccountServerRpResult result) {
				L.d(this, "prepareForLoginWithHttpHead onSucceed");
				loginResult.setPersistCookie(result.getPc());
				loginResult.setSessionCookie(result.getPci());
				loginWithHttpHead(ursUserName, ursPassword, vCodeBody, loginResult, justVerify, isModifyLoginStatus);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "prepareForLoginWithHttpHead onFailed");
				if (!justVerify)  {
					updateResult(3, new RemoteErrorData(ex), false);
				} else {
					updateResult(34, new RemoteErrorData(ex), false);
				}
			}
		}; 
		executeTask(true, rpTask);
	}
	
	/**
	 * Second step of the fallback. The username and password go in the body, RSA-encrypted with
	 * the key from pc and hex-encoded. pci is URL-encoded into the query string. It must run only
	 * after the key request has filled loginResult.
	 */
	private void loginWithHttpHead(final String ursUserName, final String ursPassword, final String vCodeBody, 
			LoginResult loginResult, final boolean justVerify, final boolean isModifyLoginStatus) {
		String pci = loginResult.getSessionCookie();
		String pc = loginResult.getPersistCookie();
		String ursSpecialUrl = null;
		String body = null;
		Object[] vCodeArgs = null;
		if (!TextUtils.isEmpty(vCodeBody)) {
			vCodeArgs = new Object[] {"vcode", vCodeBody};
		}
		String urlTemplate = justVerify ? NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=urstoken&cf=1&show=true&pci=%s", vCodeArgs, false) : NetworkUtils.constructRequestUrl("login/acc/urs/verify/check?app=android&product=YNOTE&tp=urstoken&cf=7&show=true&pci=%s&vpc=true", vCodeArgs, false);
		boolean isRequestToken = (justVerify) ? false : true;
		boolean isReqeustCookie = (justVerify) ? false : true;
		try {
			body = String.format("username=%s&password=%s", ursUserName, ursPassword);
			// The key arrives as hex text: decode it, encrypt the UTF-8 body, then hex-encode the
			// ciphertext so it can be sent as text.
			body = new String(EncryptUtils.hexEncode(EncryptUtils.rsaEncrypt(body.getBytes("UTF-8"), EncryptUtils.hexDecode(pc.getBytes("UTF-8")))),"UTF-8");
			ursSpecialUrl = String.format(urlTemplate, URLEncoder.encode(pci, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHead = new AccountServerLoginTask(ursSpecialUrl, true, body, ursParamString, isRequestToken, isReqeustCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "loginWithHttpHead onSucceed");
				if (!justVerify) {
					loginResult.setUserId(result.getUserId());
					loginResult.setUserName(result.getUserName());
					loginResult.setYNotePC(result.getPersistCookie());
					loginResult.setYNoteSession(result.getSessionCookie());
					updateResult(3, loginResult, true);
				} else {
					updateResult(34, null, true);
				}
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "loginWithHttpHead onFailed");
				if (!justVerify)  {
					updateResult(3, new RemoteErrorData(ex), false);
				} else {
					updateResult(34, new RemoteErrorData(ex), false);
				}
			}
		};
		loginHead.execute();
	}
	
	/**
	 * Logs in with a third-party access token over HTTPS; on failure falls back to
	 * the RSA-encrypted login through {@link #ssoPrepareForLoginWithHttpHead}.
	 */
	public void ssoLoginWithHttps(final String accessToken, final String refreshToken, final String expiresIn, final String openId,
			final int loginMode, final boolean justVerify, final boolean isModifyLoginStatus) {
		String ssoLoginUrls = null;
		if (justVerify) {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=1&f=1&show=true&acc=%s&access_token=%s", true);
		} else {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=7&f=1&show=true&acc=%s&access_token=%s", true);
		}
		boolean isRequestToken = (justVerify) ? false : true;
		boolean isRequestCookie = (justVerify) ? false : true;
		String loginModeString = null;
		// Maps loginMode to the account type sent as acc. Any other mode leaves it null.
		if (loginMode == 1) {
			loginModeString = "tsina";
		} else if (loginMode == 2) {
			loginModeString = "cqq-group";
		} else if (loginMode==3) {
			loginModeString = "wqq";
		} else if (loginMode == 5) {
			loginModeString = "weixin";
		}
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(loginMode);
		String requestUrl = String.format(ssoLoginUrls, loginModeString, accessToken);
		// Modes 2, 3 and 5 also identify the user by openId. Mode 1 sends only the access token.
		if (loginMode == 2 || loginMode == 3 || loginMode == 5) {
			try {
				requestUrl += "&opid="+URLEncoder.encode(openId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The refresh token and app id are sent only for mode 5, and only when a refresh token
		// exists.
		if (loginMode == 5 && refreshToken != null) {
			requestUrl += "&refresh_token="+refreshToken;
			requestUrl += "&appid=YOUR_WEIXIN_APP_ID";
		}
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHttps = new AccountServerLoginTask(requestUrl, false, null, ursParamString, isRequestToken, isRequestCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "ssologinWithHttps succeed");
				loginResult.setUserId(result.getUserId());
				loginResult.setUserName(result.getUserName());
				loginResult.setYNotePC(result.getPersistCookie());
				loginResult.setYNoteSession(result.getSessionCookie());
				loginResult.setAccessToken(accessToken);
				loginResult.setExpiresIn(expiresIn);
				loginResult.setLoginMode(loginMode);
				loginResult.setOpenId(openId);
				updateResult(14, loginResult, true);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				// Unlike the password login, every SSO HTTPS failure falls back, whatever the
				// exception type.
				L.d(this, "ssologinWithHttps failed");
				ssoPrepareForLoginWithHttpHead(accessToken, refreshToken, expiresIn, openId, loginMode, justVerify, isModifyLoginStatus);
			}
		};
		loginHttps.execute();
	}
	
	public void ssoPrepareForLoginWithHttpHead (final String accessToken, final String refreshToken, final String expiresIn, final String openId,final int loginMode, final boolean justVerify, final boolean isModifyLoginStatus) {
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(loginMode);
		String RPParams = String.format(NetworkUtils.constructRequestUrl("login/acc/rp?app=android&product=YNOTE&tp=tpac&al=rsa", false), "urstoken");
		AccountServerRpTask rpTask = new AccountServerRpTask(RPParams) {
			
			@Override
			protected void onSucceed(AccountServerRpResult result) {
				L.d(this, "onSucceed");
				loginResult.setPersistCookie(result.getPc());
				loginResult.setSessionCookie(result.getPci());
				ssoLoginWithHttpHead(accessToken, refreshToken, expiresIn, openId, loginMode, loginResult, justVerify, isModifyLoginStatus);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				// SSO reports a failure to fetch the key under type 14 even when justVerify is
				// set, unlike the password login.
				L.d(this, "onFailed");
				updateResult(14, new RemoteErrorData(ex), false);
			}
		}; 
		executeTask(true, rpTask);
	}
	
	public void ssoLoginWithHttpHead(final String accessToken, final String refreshToken, final String expiresIn, final String openId,final int loginMode, final LoginResult loginResult, final boolean justVerify, final boolean isModifyLoginStatus) {
		String ssoLoginUrls = null;
		if (justVerify) {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=1&f=1&show=true&acc=%s&pci=%s", false);
		} else {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=7&f=1&show=true&acc=%s&pci=%s", false);
		}
		boolean isRequestToken = (justVerify) ? false :true;
		boolean isRequestCookie = (justVerify) ? false : true;
		String loginModeString = null;
		if (loginMode == 1) {
			loginModeString = "tsina";
		} else if (loginMode == 2) {
			loginModeString = "cqq-group";
		} else if (loginMode==3) {
			loginModeString = "wqq";
		} else if (loginMode == 5){
			loginModeString = "weixin";
		}
		String pci = loginResult.getSessionCookie();
		String pc = loginResult.getPersistCookie();
		String requestUrl = null;
		String mbody = null;
		try {
			// The encrypted body carries the same fields the HTTPS variant puts in the URL. A mode
			// other than 1, 2, 3 or 5 leaves mbody null, so nothing is encrypted and the request
			// is sent without a body.
			if (loginMode == 1) {
				mbody = String.format("access_token=%s", accessToken);
			} else if (loginMode == 2) {
				mbody = String.format("access_token=%s&opid=%s", accessToken, openId);
			} else if (loginMode == 3) {
				mbody = String.format("access_token=%s&opid=%s", accessToken, openId);
			} else if (loginMode == 5) {
				mbody = String.format("access_token=%s&opid=%s&refresh_token=%s&appid=%s", accessToken, openId, refreshToken, "YOUR_WEIXIN_APP_ID");
			}
			//加密。
			if (mbody != null) {
				mbody = new String(EncryptUtils.hexEncode(EncryptUtils.rsaEncrypt(mbody.getBytes("UTF-8"), EncryptUtils.hexDecode(pc.getBytes("UTF-8")))),"UTF-8");
			}
			requestUrl = String.format(ssoLoginUrls, loginModeString, URLEncoder.encode(pci, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHead = new AccountServerLoginTask(requestUrl, true, mbody, ursParamString, isRequestToken, isRequestCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "ssoLoginWithHttpHead onSucceed");
				loginResult.setLoginMode(loginMode);
				loginResult.setUserId(result.getUserId());
				loginResult.setUserName(result.getUserName());
				loginResult.setYNotePC(result.getPersistCookie());
				loginResult.setYNoteSession(result.getSessionCookie());
				loginResult.setAccessToken(accessToken);
				loginResult.setExpiresIn(expiresIn);
				loginResult.setOpenId(openId);
				updateResult(14, loginResult, true);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "ssoLoginWithHttpHead onFailed");
				updateResult(14, new RemoteErrorData(ex),false);
			}
		};
		
		loginHead.execute();
	}
	
	/**
	 * Building CheckUpdateTask can throw NameNotFoundException. That case is reported under type
	 * 16 as a failure, the same way a failed request is.
	 */
	public void checkUpdate() {
		try {
			CheckUpdateTask checkUpdateTask = new CheckUpdateTask() {

				@Override
				public void onSucceed(UpdateCheckResult result) {
					updateResult(16, result, true);
				}

				@Override
				protected void onFailed(Exception ex) {
					updateResult(16, new RemoteErrorData(ex), false);
				}
			};
			executeTask(true, checkUpdateTask);
		} catch (PackageManager.NameNotFoundException e) {
			L.e(this, "Faild to check version update.", e);
			updateResult(16, new RemoteErrorData(e), false);
		}
	}
	
	/**
	 * async is passed straight to executeTask. The result, or a RemoteErrorData on failure, is
	 * reported under type 4.
	 */
	public void pullUserMeta(boolean async) {
		GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
			
			@Override
			public void onSucceed(UserMeta userMeta) {
				updateResult(4, userMeta, true);
			}

			@Override
			protected void onFailed(Exception ex) {
				updateResult(4, new RemoteErrorData(ex), false);
			}
		};
		
		executeTask(async, getUserMetaTask);
	}
	
	/**
	 * On failure, data is a RemoteErrorData wrapping the exception. After a successful
	 * password-only verify (type 34), data is null.
	 */
	public static interface DataUpdateListener {
		public void onUpdate(int dataType, BaseData data, boolean isSuccess);
	}
}
