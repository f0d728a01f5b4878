/*
 * Copies an image from a URI into a new image resource for the given owner ID, using the
 * application's image quality setting and the chosen picture form, then deletes the source file. A
 * loading dialog is shown when loading starts and dismissed when the result is delivered, so those
 * two overrides work as a pair.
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

/**
 * 保存图片，返回ImageResourceMeta
 */
public class SaveAsImageResourceMetaLoader extends OneTimeAsyncTaskLoader<ImageResourceMeta> {
    private YNoteActivity mActivity;
    private Uri mUri;
    private int mPicForm;
    private String mOwnerId;


    public SaveAsImageResourceMetaLoader(YNoteActivity context, Uri uri, int picForm, String ownerId) {
        super(context);
        mActivity = context;
        mUri = uri;
        mPicForm = picForm;
        mOwnerId = ownerId;
    }

    @Override
    protected void onStartLoading() {
        YDocDialogUtils.showLoadingDialog(mActivity);
        super.onStartLoading();
    }

    @Override
    public void deliverResult(ImageResourceMeta data) {
        // The dialog is dismissed before delivery, so it closes whether the result is a resource
        // or null.
        YDocDialogUtils.dismissLoadingDialog(mActivity);
        super.deliverResult(data);
    }

    @Override
    public ImageResourceMeta loadInBackground() {
        ImageResourceMeta result;
        try {
            result = ImageUtils.saveImage(mUri, mOwnerId, YNoteApplication.getInstance().getImageQuality(),
                    mPicForm, true);
            // The saved image is already stored locally, so the meta is marked as downloaded.
            result.setDownloaded(true);
            // The source is deleted only after saving succeeds. On FileNotFoundException the
            // source is left in place and null is delivered.
            FileUtils.deleteFile(mUri.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
