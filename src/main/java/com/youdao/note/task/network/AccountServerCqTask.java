/*
 * Runs a form POST to the account server that refreshes the session cookie, fetches an access
 * token, or only records a refresh, chosen by the task type given at construction. The Response
 * overload of handleResponse runs first and copies a cookie from the reply headers into the shared
 * mResult. It then passes on to the superclass. The String overload parses the body JSON and
 * completes the same mResult for the same task type. The class is abstract, so callers use a
 * subclass.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountServerCqTask extends FormPostHttpRequest<AccountServerLoginResult> {
	
	// 请求的主要任务类型
	public interface TaskTypeField {
		// 请求session任务
		public final int TYPE_REFRESH_SESSION = 0;
		
		// 获取accesstoken任务
		public final int TYPE_GET_ACCESS_TOKEN = 1;
		
		/**
		 * Record mode reads no cookie and no body field; it returns mResult unchanged.
		 */
		public final int TYPE_RECORD_REFRESH_SESSION = 2;
	}
	
	private String mPc = null;
	private String mCookie = null;
	private int mTaskType = TaskTypeField.TYPE_REFRESH_SESSION;
	/**
	 * Filled in two steps, headers first and body fields second. Both handleResponse overloads
	 * return this same instance.
	 */
	private AccountServerLoginResult mResult = new AccountServerLoginResult();

	public AccountServerCqTask(String requestUrl, String pc, String cookie, int taskType, String params) {
		// params is appended verbatim, so it must already carry its own "?" or "&" separators and
		// encoding.
		super(requestUrl + params, false);
		mPc = pc;
		mCookie = cookie;
		mTaskType = taskType;
        L.d(this, "AccountServerCqTask, requestUrl = " + requestUrl + params);
	}
	
	@Override
	protected void appendRequestHeader(Request.Builder builder) {
		super.appendRequestHeader(builder);
		// Each request sends the persistent cookie value in a YNOTE-PC header.
		builder.header("YNOTE-PC", mPc);
	}
	
	@Override
	public AccountServerLoginResult handleResponse(Response response) throws Exception {
		if (mTaskType == TaskTypeField.TYPE_GET_ACCESS_TOKEN) {
			String accessToken = NetworkUtils.getCookie(response, "YNOTE_TOKEN");
			mResult.setAccessToken(accessToken);
		} else if (mTaskType == TaskTypeField.TYPE_REFRESH_SESSION) {
			// Stores a full "YNOTE_SESS=value" pair. An empty value leaves just "YNOTE_SESS=" (11
			// characters), which the length check in the String overload treats as failure.
			String sessionCookie = "YNOTE_SESS=" + NetworkUtils.getCookie(response, "YNOTE_SESS");
			if (null == sessionCookie) {
				sessionCookie = "";
			}
			mResult.setSessionCookie(sessionCookie);
		} else if (mTaskType == TaskTypeField.TYPE_RECORD_REFRESH_SESSION) {
			
		}
		return super.handleResponse(response);
	}

	@Override
	public AccountServerLoginResult handleResponse(String response) throws JSONException {
		JSONObject result = new JSONObject(response);
		AccountServerLoginResult ret = null;
		boolean isLogin = result.optBoolean("login");
		if (mTaskType == TaskTypeField.TYPE_REFRESH_SESSION) {
			// Success needs login=true in the body and a non-empty cookie value. optBoolean yields
			// false when "login" is absent. "YNOTE_SESS" plus "=" is 11 characters, so any stored
			// pair of 11 or fewer characters counts as failed.
			if (!isLogin || mResult.getSessionCookie() == null ||
					mResult.getSessionCookie().length() <=  "YNOTE_SESS".length() + 1) {
				mResult.setRefreshSessionSucceed(false);
				ret = mResult;
			} else {
				mResult.setRefreshSessionSucceed(true);
				ret = mResult;
			}
		}  else if (mTaskType == TaskTypeField.TYPE_GET_ACCESS_TOKEN) {
			// optString yields "" for a missing openid or expire, so these fields may be set empty
			// rather than left unset.
			String openId = result.optString("openid");
	    	String expires = result.optString("expire");
	    	mResult.setOpenId(openId);
	    	mResult.setExpiresIn(expires);
			ret = mResult;
		} else if (mTaskType == TaskTypeField.TYPE_RECORD_REFRESH_SESSION) {
			ret = mResult;
		}
		// ret stays null only when mTaskType matches none of the three constants.
		return ret;
	}
	
}
