/*
 * Builds a URL-encoded form body for a POST from the name/value pairs that getExtraParams returns.
 * The constructors only route the URL, the flat argument array and the auth flag to
 * PostHttpRequest. The success and failure hooks are empty for subclasses to override.
 */
package com.youdao.note.task.network.base;

import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;

public abstract class FormPostHttpRequest<T> extends PostHttpRequest<T> {

	public FormPostHttpRequest(String requestUrl) {
		this(requestUrl, true);
	}
	
	public FormPostHttpRequest(String requestUrl, boolean needAuth) {
		super(requestUrl, needAuth);
	}
	
	public FormPostHttpRequest(String requestUrl, Object[] extraArgs, boolean needAuth) {
		this(requestUrl, needAuth);
		this.mArgs = extraArgs;
	}
	
    /**
     * The varargs alternate names and values, which getExtraParams pairs up; auth is on.
     */
    public FormPostHttpRequest(String requestUrl, Object... extraArgs) {
    	this(requestUrl, extraArgs, true);
	}
    
    public FormPostHttpRequest(String prefixPath, String basePath, String method, Object[] extraArgs, boolean needAuth) {
		// The URL comes from the joined prefix and base path plus the method, with null as the
		// third argument.
		this(NetworkUtils.constructRequestUrl(prefixPath + basePath, method, null), extraArgs, needAuth);
	}
    
    public FormPostHttpRequest(NetRequestObject netRequestObj) {
    	// Takes the URL and argument array from the object, with auth on.
    	this(netRequestObj.url, netRequestObj.requestArgs, true);
    }
    
	@Override
	protected void onFailed(Exception exception) {
	}

	@Override
	protected void onSucceed(T result) {
	}

	@Override
	protected RequestBody getRequestBody() {
		FormBody.Builder builder = new FormBody.Builder();
		setPostParams(builder);
		return builder.build();
	}
	
	private void setPostParams(FormBody.Builder builder) {
		List<NameValuePair> postParams = getExtraParams();
		if (postParams != null && postParams.size() > 0) {
			for (NameValuePair param : postParams) {
				String value = param.getValue();
				// Pairs with a null value are left out of the form rather than sent as empty
				// fields.
				if (value != null) {
					builder.add(param.getName(), value);
				}
			}
		}
	}
}
