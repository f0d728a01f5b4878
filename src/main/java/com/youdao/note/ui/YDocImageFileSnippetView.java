/*
 * Shows a thumbnail for an image-file entry. It takes a local file if one exists and otherwise
 * asks a shared loader to fetch one. load shows the cached snippet, or else the cached source
 * file, decoded to a small size. When neither decodes, it shows the default bitmap and queues a
 * request with LoadYDocImageFileSnippetManager. The view registers as that manager's listener only
 * while attached to a window, and onSucceed swaps in the fetched bitmap when the result's id
 * matches this view's note.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBitmapWrapper;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocImageFileUtil;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.network.ydoc.LoadYDocImageFileSnippetManager;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;

public class YDocImageFileSnippetView extends ImageView implements IPullListener<NoteBitmapWrapper> {

    private NoteMeta mMeta;

    private LoadYDocImageFileSnippetManager mLoadManager = LoadYDocImageFileSnippetManager.getInstance();

    public YDocImageFileSnippetView(Context context) {
        this(context, null);
    }

    public YDocImageFileSnippetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoteMeta(YDocEntryMeta meta) {
        mMeta = meta.toNoteMeta();
    }

    public NoteMeta getNoteMeta() {
        return mMeta;
    }

    public void load(YDocEntryMeta meta) {
        setNoteMeta(meta);
        YNoteApplication app = YNoteApplication.getInstance();
        String localPath = null;
        // The snippet file takes priority. The full source image is the fallback, and both paths
        // are resolved inside the note cache for the entry's domain.
        File snippetFile = new File(app.getDataSource().getNoteCache(meta.getDomain()).getAbsolutePath(YDocImageFileUtil.genSnippetRelativePath(mMeta)));
        if (snippetFile.exists()) {
            localPath = snippetFile.getAbsolutePath();
        } else {
            File srcFile = new File(app.getDataSource().getNoteCache(meta.getDomain()).getAbsolutePath(mMeta.genRelativePath()));
            if (srcFile.exists()) {
                localPath = srcFile.getAbsolutePath();
            }
        }

        // Target decode size, from ScreenUtils.dip2px of 100 by 75. The same size is passed to the
        // loader so that fetched images match.
        final int DEFAULT_HEIGHT = ScreenUtils.dip2px(getContext(), 75);
        final int DEFAULT_WIDTH = ScreenUtils.dip2px(getContext(), 100);

        Bitmap bitmap = null;
        if (localPath != null) {
            try {
                // Any decode exception is swallowed and leaves bitmap null, which falls through to
                // the remote load below.
                bitmap = ImageUtils.getBitmapFromUri(localPath, DEFAULT_WIDTH, DEFAULT_HEIGHT, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            Bitmap defaultBitmap = ImageUtils.getDefaultBitmap();
            setImageBitmap(defaultBitmap);
            // The placeholder appears at once, and the real image arrives later through onSucceed
            // if this view is still registered.
            mLoadManager.load(this, mMeta, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The manager is a singleton shared by many views, so registration follows the attach
        // state. Results that arrive while the view is detached are not delivered here.
        mLoadManager.registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mLoadManager.unRegisterListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSucceed(NoteBitmapWrapper wrapper) {
        // The manager notifies every registered view, so the note id check keeps a view from
        // showing another entry's thumbnail.
        if (mMeta != null && wrapper.resId.equals(mMeta.getNoteId()) && wrapper.bitmap != null) {
            setImageBitmap(wrapper.bitmap);
        }
    }

    /**
     * A failed fetch leaves the default bitmap on screen.
     */
    @Override
    public void onFailed(NoteBitmapWrapper r, Exception exception) {

    }

    @Override
    public void onProgress(NoteBitmapWrapper r, int progress) {

    }

}
