/*
 * Base for POST requests: switchHttpMethod asks the subclass for a body through getRequestBody and
 * posts it. Extra arguments are kept as a flat array of alternating names and values;
 * getExtraParams turns them into pairs and appends the general and login-device params from the
 * application's log recorder. Constructors build the URL from prefix, base path and method, with
 * "yws/mapi/" as the prefix in the shorter forms.
 */
package com.youdao.note.task.network.base;

import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class PostHttpRequest<T> extends BaseHttpRequest<T> {


    public static final String MIME_BINARY = "application/octet-stream";
	public static final String MIME_YNOTE_BINARY = "application/ynote-stream";
	
	/**
	 * Even indexes hold names and odd indexes values; null means no caller params.
	 */
	protected Object[] mArgs = null;
	
	public PostHttpRequest(String requestUrl, boolean needAuth) {
		super(requestUrl, needAuth);
	}
	
	public PostHttpRequest(String requestUrl) {
		this(requestUrl, true);
	}
	
	public PostHttpRequest(String requestUrl, Object[] extraArgs, boolean needAuth) {
		this(requestUrl, needAuth);
		this.mArgs = extraArgs;
	}
	
    public PostHttpRequest(String prefixPath, String basePath, String method, Object[] extraArgs, boolean needAuth) {
		this(NetworkUtils.constructRequestUrl(prefixPath + basePath, method, null), extraArgs, needAuth);
	}
    
    // mapi基类
    public PostHttpRequest(String basePath, String method, Object[] extraArgs, boolean needAuth) {
    	this("yws/mapi/", basePath, method, extraArgs, needAuth);
	}
    
    public PostHttpRequest(String basePath, String method, Object... extraArgs) {
		this(basePath, method, extraArgs, true);
	}
	
	@Override
	protected void switchHttpMethod(Request.Builder requestBuilder) {
		requestBuilder.post(getRequestBody());
	}

	protected List<NameValuePair> getExtraParams() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (mArgs != null) {
			// The array needs an even length, since i+1 is read for each name. Example: {"id", 7,
			// "tag", null} adds id=7 and drops tag.
			for(int i = 0; i < mArgs.length; i+=2){
				if (mArgs[i+1] != null) {
					nvps.add(new BasicNameValuePair(mArgs[i].toString(), mArgs[i+1].toString()));
				}
			}
		}
		LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
		// Both calls add to the same list, after the caller's pairs, so these params are sent even
		// when mArgs is null.
		logRecorder.addGeneralParameter(nvps);
		logRecorder.addLoginDeviceParameter(nvps);
		return nvps;
	}
	
	protected abstract RequestBody getRequestBody();
}
