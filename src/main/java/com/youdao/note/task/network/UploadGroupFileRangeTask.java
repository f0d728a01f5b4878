/*
 * Resumes a group file upload part way through. It reuses the parent's URL with the transmit id
 * stored in the file's meta. It replaces the headers with a Content-Range covering the rest of the
 * file.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFile;

import okhttp3.Request;

import org.apache.http.entity.mime.MultipartUploadListener;

public class UploadGroupFileRangeTask extends UploadGroupFileTask {

	private long mStartPoint;

	public UploadGroupFileRangeTask(GroupFile groupFile,
			MultipartUploadListener listener, final long startPoint) {
		super(groupFile, groupFile.getMeta().getTransmitId(), listener);
		// startPoint is taken as the last byte already sent, so sending resumes one byte later;
		// for a 5000-byte file and startPoint 999 the headers become "bytes 1000-4999/5000" with a
		// length of 4000.
		mStartPoint = startPoint + 1;
	}

	@Override
	protected void appendRequestHeader(Request.Builder builder) {
		builder.header("Content-Type", "application/octet-stream");
		builder.header("Content-Range", "bytes " + mStartPoint + "-" + (mFile.length() - 1) + "/" + mFile.length());
		builder.header("Content_Length", String.valueOf(mFile.length() - mStartPoint));
	}

	@Override
	protected long getStartPoint() {
		return mStartPoint;
	}
}
