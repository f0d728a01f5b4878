/*
 * Adds non-image files by creating an empty meta of the given type, copying the Uri's content to
 * the data source's resource path, and recording the file name and the copied length.
 */
package com.youdao.note.task.local;

import android.net.Uri;

import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.File;

public abstract class AddOtherResourceTask extends
		AbsAddResourceTask<BaseResourceMeta> {

	private int type;
	private String ownerId;

	public AddOtherResourceTask(int type, String ownerId, long size, Uri... uris) {
		super(uris);
		this.type = type;
		this.ownerId = ownerId;
		// As in the other add tasks, -1 keeps the base limit.
		if (size != -1) {
			limit = size;
		}
	}

	@Override
	protected BaseResourceMeta doAddResource(Uri uri) throws Exception {
		BaseResourceMeta meta = ResourceUtils.genEmptyResourceMeta(type,
				ownerId);
		// Image types are rejected with a RuntimeException, which fails the task, so they must go
		// through AddImageResourceTask.
		if (meta instanceof ImageResourceMeta) {
			throw new RuntimeException("You should use AddImageResourceTask");
		} else {
			String fileName = FileUtils.getFileNameFromUri(uri);
			meta.setFileName(fileName);
			// The path is derived from the meta, so the file name must be set before this call.
			String path = datasource.getResourcePath(meta);
			FileUtils.copyFile(uri, path);
			File file = new File(path);
			// The length is taken from the copied file on disk, not from the source Uri.
			meta.setLength(file.length());
		}
		return meta;
	}

}
