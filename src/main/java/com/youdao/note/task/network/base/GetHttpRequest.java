/*
 * Issues a plain GET: switchHttpMethod sets the method, no headers are added, and the success and
 * failure hooks do nothing unless overridden.
 */
package com.youdao.note.task.network.base;

import okhttp3.Request;

public class GetHttpRequest<T> extends BaseHttpRequest<T> {
	
	public GetHttpRequest(String requestUrl) {
		this(requestUrl, true);
	}
	
	public GetHttpRequest(String requestUrl, boolean needAuth) {
		super(requestUrl, needAuth);
	}

	@Override
	protected void onFailed(Exception exception) {
	}

	@Override
	protected void onSucceed(T result) {
	}

	@Override
	protected void appendRequestHeader(Request.Builder requestBuilder) {
	}

	@Override
	protected void switchHttpMethod(Request.Builder requestBuilder) {
		requestBuilder.get();
	}
}
