/*
 * Builds a multipart/form-data POST body from an optional file part and the extra params, wrapped
 * in ProgressRequestBody when a listener is set. Subclasses supply the file, part name, file name,
 * MIME type and start offset through the protected hooks; by default no file is sent. A file that
 * is set but missing calls onTargetFileNotExist, which by default cancels, so getRequestBody
 * returns null because it checks isCancelled before adding params.
 */
package com.youdao.note.task.network.base;

import android.text.TextUtils;

import com.youdao.note.task.network.ProgressRequestBody;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartUploadListener;

public abstract class MultipartPostHttpRequest<T> extends PostHttpRequest<T> {

	protected MultipartUploadListener mListener;
	
	/**
	 * When true, getRequestBody skips the file hooks and sends only the params.
	 */
	protected boolean mIgnoreFileAnyway = false;
	
	public MultipartPostHttpRequest(String requestUrl, boolean needAuth) {
		super(requestUrl, needAuth);
	}
	
	public MultipartPostHttpRequest(String requestUrl) {
		this(requestUrl, true);
	}
	
	public MultipartPostHttpRequest(String requestUrl, Object[] extraArgs, boolean needAuth) {
		this(requestUrl, needAuth);
		this.mArgs = extraArgs;
	}
	
    public MultipartPostHttpRequest(String requestUrl, Object... extraArgs) {
    	this(requestUrl, extraArgs, true);
	}
    
    public MultipartPostHttpRequest(String prefixPath, String basePath, String method, Object[] extraArgs, boolean needAuth) {
		this(NetworkUtils.constructRequestUrl(prefixPath + basePath, method, null), extraArgs, needAuth);
	}

    @Override
	protected RequestBody getRequestBody() {
    	RequestBody requestBody = null;
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		if (!mIgnoreFileAnyway) {
			File targetFile = getTargetFile();
			if (targetFile != null) {
				if (!targetFile.exists()) {
					onTargetFileNotExist();
				} else {
					// 封装Post Files
					FileRequestBody fileBody = new FileRequestBody(targetFile, getMimeType(), getStartPoint(), null);
					// 确定Key名称
					String targetFileParaName = getTargetFileParamName();
					// With an empty or null name the file goes in as a bare part with no headers.
					if (TextUtils.isEmpty(targetFileParaName)) { // 不需要Key名称
						builder.addPart(fileBody);
					} else {
						builder.addFormDataPart(getTargetFileParamName(), getTargetFileName(), fileBody);
					}
				}
			}
		}
		// Checked after the file step, so a cancel from onTargetFileNotExist or any earlier cancel
		// yields a null body.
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
				String value = param.getValue();
				if (value != null) {
					builder.addFormDataPart(param.getName(), value);
				}
			}
		}
	}
	
	protected File getTargetFile() {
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
	
	/**
	 * FileRequestBody skips the file's bytes before this offset, and contentLength leaves them
	 * out.
	 */
	protected long getStartPoint() {
		return 0;
	}
	
	protected void onTargetFileNotExist() {
		L.d(this, "Target File not exist.");
		// Cancelling here makes getRequestBody return null.
		cancel();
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
