/*
 * Like the multipart file request, but the file part is built from an in-memory string that
 * StringFileRequestBody encodes as UTF-8. That part is always added, so subclasses must return a
 * non-null string from getTargetStringFile. Extra params with non-null values follow it, and when
 * a listener is set the whole body is wrapped in ProgressRequestBody. A cancelled request yields a
 * null body.
 */
package com.youdao.note.task.network.base;

import android.text.TextUtils;

import com.youdao.note.task.network.ProgressRequestBody;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartUploadListener;

public abstract class StringFilePostHttpRequest<T> extends PostHttpRequest<T> {

	protected MultipartUploadListener mListener;
	
	public StringFilePostHttpRequest(String requestUrl) {
		this(requestUrl, true);
	}
	
	public StringFilePostHttpRequest(String requestUrl, boolean needAuth) {
		super(requestUrl, needAuth);
	}
	
	public StringFilePostHttpRequest(String requestUrl, Object[] extraArgs, boolean needAuth) {
		this(requestUrl, needAuth);
		this.mArgs = extraArgs;
	}
	
    public StringFilePostHttpRequest(String requestUrl, Object... extraArgs) {
    	this(requestUrl, extraArgs, true);
	}
    
    public StringFilePostHttpRequest(String prefixPath, String basePath, String method, Object[] extraArgs, boolean needAuth) {
		this(NetworkUtils.constructRequestUrl(prefixPath + basePath, method, null), extraArgs, needAuth);
	}

    @Override
	protected RequestBody getRequestBody() {
    	RequestBody requestBody = null;
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		// The listener is null here; progress for the whole body comes from ProgressRequestBody
		// further down.
		StringFileRequestBody fileBody = new StringFileRequestBody(getTargetStringFile(), getMimeType(), null);
		String targetFileParaName = getTargetFileParamName();
		// With an empty or null name the string goes in as a bare part with no headers.
		if (TextUtils.isEmpty(targetFileParaName)) {
			builder.addPart(fileBody);
		} else {
			builder.addFormDataPart(getTargetFileParamName(), getTargetFileName(), fileBody);
		}
		// The string body is built before this check, so getTargetStringFile is called even for a
		// cancelled request.
		if (!isCancelled()) {
			// 封装Post Params
			setPostParams(builder);
			// 封装进度监听
			if (mListener != null) {
				requestBody = new ProgressRequestBody(builder.build(), mListener);
			} else {
				requestBody = builder.build();
			}
		}
		return requestBody;
    }
    
	private void setPostParams(MultipartBody.Builder builder) {
		List<NameValuePair> postParams = getExtraParams();
		if (postParams != null && postParams.size() > 0) {
			for (NameValuePair param : postParams) {
				// Pairs with a null value are skipped.
				if (param.getValue() != null) {
					builder.addFormDataPart(param.getName(), param.getValue());
				}
			}
		}
	}

	/**
	 * The default null reaches String.getBytes in the body's constructor, so a subclass has to
	 * override this.
	 */
	protected String getTargetStringFile() {
		return null;
	}

	/**
	 * 目标文件名称
	 */
	protected String getTargetFileName() {
		return "";
	}

	/**
	 * 目标文件参数名称
	 */
	protected String getTargetFileParamName() {
		return "";
	}

	protected String getMimeType() {
		return "application/octet-stream";
	}

	public void setListener(MultipartUploadListener mListener) {
		this.mListener = mListener;
	}
	
	
	@Override
	protected void onFailed(Exception exception) {
	}

	@Override
	protected void onSucceed(T result) {
	}
}
