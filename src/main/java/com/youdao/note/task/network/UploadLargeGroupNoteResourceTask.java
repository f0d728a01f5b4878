/*
 * Streams a group note resource's file as a raw octet-stream body to that group's noteresource
 * "uploadProgress" API. The transmit id is carried in the query string. Unlike the multipart
 * upload, it sends no form fields and no part name, only the bytes and a length header.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.task.network.base.FilePostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import okhttp3.Request;

import org.apache.http.entity.mime.MultipartUploadListener;

/**
 * Upload big file for a group
 *
 */
public class UploadLargeGroupNoteResourceTask extends FilePostHttpRequest<String> {

	protected File mFile;

    public UploadLargeGroupNoteResourceTask(final AbstractResource<? extends IResourceMeta> resource,
                                            long groupId, String trans_id, final MultipartUploadListener listener) {
        // The transmit id travels in the URL because the request body is taken up entirely by the
        // file bytes.
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/noteresource", groupId),
                "uploadProgress", new Object[] { "transmitId", trans_id}));

        String path = resource.getAbslutePath();
        mFile = new File(path);
        mListener = listener;
        
	}

	@Override
	protected void appendRequestHeader(Request.Builder builder) {
		builder.header("Content-Type", "application/octet-stream");
		// The length header reports the whole file size, read when the headers are built.
		builder.header("Content_Length", String.valueOf(mFile.length()));
	}

	@Override
	protected File getTargetFile() {
		return mFile;
	}
}
