/*
 * Posts to the given URL, reads the two strings pc and pci from the JSON reply, and stores them in
 * one AccountServerRpResult.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.AccountServerRpResult;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountServerRpTask extends FormPostHttpRequest<AccountServerRpResult> {
	
	private AccountServerRpResult mResult = new AccountServerRpResult();

	public AccountServerRpTask(String requestUrl) {
		super(requestUrl, false);
		L.d(this, "requestUrl = " + requestUrl);
	}
	
	@Override
	public AccountServerRpResult handleResponse(String response) throws JSONException {
		L.d(this, "response = " + response);
		JSONObject result = new JSONObject(response);
		// getString throws JSONException when either field is missing, so a partial reply never
		// produces a result.
		mResult.setPc(result.getString("pc"));
		mResult.setPci(result.getString("pci"));
		return mResult;
	}

}
