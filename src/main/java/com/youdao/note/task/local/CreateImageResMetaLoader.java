/*
 * A loader that saves one image Uri as an image resource meta in the background. It shows a
 * loading dialog from the start of loading until the result is delivered.
 */
package com.youdao.note.task.local;

import android.net.Uri;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.loader.OneTimeAsyncTaskLoader;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;

public class CreateImageResMetaLoader extends
		OneTimeAsyncTaskLoader<ImageResourceMeta> {
	private YNoteActivity mActivity;
	private String mOwnerId;
	private Uri mUri;
	private int mPicForm;
	
	public CreateImageResMetaLoader(YNoteActivity context, String ownerId,
			Uri uri, int picFrom) {
		super(context);
		mActivity = context;
		mOwnerId = ownerId;
		mUri = uri;
		mPicForm = picFrom;
	}

	@Override
	protected void onStartLoading() {
		YDocDialogUtils.showLoadingDialog(mActivity);
		super.onStartLoading();
	}

	@Override
	public void deliverResult(ImageResourceMeta data) {
		// The dialog is dismissed on every delivery, including a null result after a failure.
		YDocDialogUtils.dismissLoadingDialog(mActivity);
		super.deliverResult(data);
	}

	@Override
	public ImageResourceMeta loadInBackground() {
		ImageResourceMeta meta;
		try {
			meta = ImageUtils.saveImage(mUri, mOwnerId, YNoteApplication
					.getInstance().getImageQuality(),mPicForm, true);
			// The meta is marked downloaded because the saved image is now local. The source file
			// at the Uri's path is then deleted, so the caller must not need it afterwards.
			meta.setDownloaded(true);
			FileUtils.deleteFile(mUri.getPath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			meta = null;
		}
		return meta;
	}

}
