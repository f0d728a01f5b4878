/*
 * Polls the account server with a GET. On a reply it collects the session cookie from the headers,
 * and username, userid and YNOTE-PC from the JSON body, into one shared result. The Response
 * overload runs first to read the cookie, then defers to the superclass for the body.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountServerPollTask extends GetHttpRequest<AccountServerLoginResult> {
	
	private AccountServerLoginResult mResult = new AccountServerLoginResult();
	private String mPc = null;

	public AccountServerPollTask(String requestUrl, String pc, String params) {
		super(requestUrl + params, false);
		mPc = pc;
		L.d(this, "requestUrl = " + requestUrl + params);
	}
	
	@Override
	protected void appendRequestHeader(Request.Builder builder) {
		super.appendRequestHeader(builder);
		// This GET names its header "pc", while the POST tasks send "YNOTE-PC".
		builder.header("pc", mPc);
	}
	
	@Override
	public AccountServerLoginResult handleResponse(Response response)  throws Exception {
		int statusCode = response.code();
		L.d(this, "statuseCode = " + statusCode);
		// An empty cookie value still yields the bare "YNOTE_SESS=" pair; nothing here checks its
		// length.
		String cookie = "YNOTE_SESS=" + NetworkUtils.getCookie(response, "YNOTE_SESS");
		mResult.setSessionCookie(cookie);
		return super.handleResponse(response);
	}

	@Override
	public AccountServerLoginResult handleResponse(String response) throws JSONException {
		
		JSONObject result = new JSONObject(response);
		mResult.setUserName(result.getString("username"));
		mResult.setUserId(result.getString("userid"));
		
	    // Here getString throws when YNOTE-PC is missing, so a body without it fails the poll. The
	    // login task instead uses optString for this field.
	    String pc = result.getString("YNOTE-PC");
	    mResult.setPersistCookie(pc);

		return mResult;
	}
	
}
