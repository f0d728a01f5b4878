/*
 * Performs an asynchronous login through a Retrofit call and reports the outcome to the subclass
 * through onSucceed or onFailed. execute enqueues the call. A 2xx reply goes to handleResponse,
 * which sets the session cookie field and then parses username, userid and, if asked, YNOTE-PC
 * from the body into mResult before calling onSucceed. A non-2xx reply becomes a ServerException
 * carrying the error body. Transport or parsing errors go to onFailed.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.utils.L;

import java.io.IOException;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AccountServerLoginTask {
	
	/**
	 * One result object per task instance; a second execute writes into the same object.
	 */
	private AccountServerLoginResult mResult = new AccountServerLoginResult();
	private boolean mIsRequestToken = false;
	private boolean mIsRequestCookie = false;
	private boolean mIsUrsMode = false;
	private String mLo = null;
	private String mRequestUrl = null;
	private String mUsername = null;
	private String mPassword = null;

	public AccountServerLoginTask(String requestUrl, String ursUsername, String ursPassowrd, boolean ursMode, String lo, String params, boolean isRequestToken, boolean isRequestCookie) {
		mIsRequestToken = isRequestToken;
		mIsRequestCookie = isRequestCookie;
		mIsUrsMode = ursMode;
		mLo = lo;
		// The params query text is glued directly onto the URL with no separator added.
		mRequestUrl = requestUrl + params;
		mUsername = ursUsername;
		mPassword = ursPassowrd;
	}
	
	public AccountServerLoginTask (String requestUrl, boolean ursMode, String lo, String params, boolean isRequestToken, boolean isRequestCookie) {
		// Username and password are null here and are passed to login as null.
		this(requestUrl, null, null, ursMode, lo, params, isRequestToken, isRequestCookie);
	}
	
	public void execute() {
		// In URS mode over https, lo is dropped and login receives null for it.
		if (mIsUrsMode && mRequestUrl.startsWith("https")) mLo = null;
		Call<String> call = IAccountServerService.Instance.getLoginService().login(mRequestUrl, mLo, mUsername, mPassword);
		call.enqueue(new Callback<String>() {
			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// Throwables that are not Exceptions, such as Errors, reach neither callback.
				if (t instanceof Exception) {
					onFailed((Exception) t);
				}
			}

			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				try {
					int statusCode = response.code();
					L.d(this, "AccountServerLoginTask, statusCode = " + statusCode);
					// Only 200 to 299 count as success. For example, a 302 or 401 becomes a
					// ServerException sent to onFailed.
					if (200 <= statusCode && statusCode < 300) {
						handleResponse(response);
					} else {
						onFailed(extractException(response, statusCode));
					}
				} catch (Exception e) {
					onFailed(e);
				}
			}
		});
	}

	private ServerException extractException(Response<String> response, int statusCode) throws IOException {
		ServerException exception = new ServerException(statusCode, response.errorBody().string());
		return exception;
	}
	
	protected abstract  void onFailed(Exception e);
	
	private void handleResponse(Response<String> response) throws JSONException {
		if (mIsRequestCookie) {
			// When no matching cookie is found, getCookie returns "", so the stored pair is just
			// "YNOTE_SESS=".
			String cookie = "YNOTE_SESS=" + getCookie(response, "YNOTE_SESS");
			mResult.setSessionCookie(cookie);
		} else {
			mResult.setSessionCookie("");
		}
		
		handleResponse(response.body());
	}

	/**
	 * Scans each Set-Cookie header and each ";"-separated part of it. The first part that starts
	 * with key decides the result. That part is cut after the index of the first "=" in the whole
	 * header value. For "YNOTE_SESS=abc; Path=/" the first part yields "abc". With no match the
	 * result is "".
	 */
	private String getCookie(Response<String> response, String key) {
		Headers headers = response.headers();
		for (int i = 0, size = headers.size(); i < size; i++) {
			if ("Set-Cookie".equals(headers.name(i))) {
				String cookie = headers.value(i);
				String[] parts = cookie.split(";");
				for (String part : parts) {
					if (part.startsWith(key)) {
						int idxEq = cookie.indexOf("=");
						return part.substring(idxEq + 1);
					}
				}
			}
		}
		return "";
	}
	
	public void handleResponse(String response) throws JSONException {
		JSONObject result = new JSONObject(response);
		// getString throws JSONException when username or userid is missing, and that failure
		// reaches onFailed.
		mResult.setUserName(result.getString("username"));
		mResult.setUserId(result.getString("userid"));
		
		if (mIsRequestToken) {
		    // optString gives "" when YNOTE-PC is absent.
		    String pc = result.optString("YNOTE-PC");
		    mResult.setPersistCookie(pc);
		} else {
			mResult.setPersistCookie("");
		}

		onSucceed(mResult);
	}
	
	protected abstract void onSucceed(AccountServerLoginResult result);
	
}
