/*
 * Saves each picked image Uri as an image resource through ImageUtils.saveImage, using the owner,
 * the app's image quality and the picFrom code. The callbacks stay abstract for the caller.
 */
package com.youdao.note.task.local;

import android.net.Uri;

import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.utils.image.ImageUtils;

public abstract class AddImageResourceTask extends
		AbsAddResourceTask<ImageResourceMeta> {

	private int picFrom;
	private String ownerId;
	
	public AddImageResourceTask(Uri[] uris, int picFrom, String ownerId, long size) {
		super(uris);
		this.picFrom = picFrom;
		this.ownerId = ownerId;
		// A size of -1 keeps the limit set by the base constructor, and any other value replaces
		// it.
		if(size != -1){
			limit = size;
		}
	}

	@Override
	protected ImageResourceMeta doAddResource(Uri uri) throws Exception {
		return ImageUtils.saveImage(uri, ownerId, ynote.getImageQuality(),picFrom,
				true);
	}


}
