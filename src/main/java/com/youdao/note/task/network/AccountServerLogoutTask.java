/*
 * Sends a logout form POST with the persistent cookie in a YNOTE-PC header. It reports true for
 * any body the superclass hands to handleResponse.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;

import okhttp3.Request;

public abstract class AccountServerLogoutTask extends FormPostHttpRequest<Boolean> {
	
	private String mPc = null;
	private String mCookie = null;

	public AccountServerLogoutTask(String requestUrl, String params,
			String pc, String cookie) {
		// params is appended to the URL unchanged.
		super(requestUrl + params);
		mPc = pc;
		mCookie = cookie;
	}

	@Override
	protected Boolean handleResponse(String response) throws Exception {
		L.d(this, response);
		// The body text is only logged; its content never changes the result.
		return true;
	}

	@Override
	protected void appendRequestHeader(Request.Builder builder) {
		super.appendRequestHeader(builder);
		builder.header("YNOTE-PC", mPc);
	}
	
}
