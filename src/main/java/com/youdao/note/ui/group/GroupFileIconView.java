/*
 * Shows a small icon for a group file: folders, tables and non-image files get a bundled type
 * icon, and images show a cached thumbnail when one exists. If an image has no thumbnail, load
 * shows a placeholder and queues a load with the shared icon load manager. The view listens to
 * that manager only while attached to a window, and onSucceed puts in the thumbnail once the cache
 * holds it.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupImageFileMetaUtil;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.group.LoadGroupImageFileIconManager;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;

public class GroupFileIconView extends ImageView implements IPullListener<GroupFileMeta>{
    private GroupFileMeta mMeta;
    private LoadGroupImageFileIconManager mLoadManager;
    /**
     * Thumbnail target size of 17 by 18 dp in pixels, computed once when the class loads, from the
     * application's resources.
     */
    private static final int DEFAULT_WIDTH = ScreenUtils.dip2px(YNoteApplication.getInstance(), 17);
    private static final int DEFAULT_HEIGHT = ScreenUtils.dip2px(YNoteApplication.getInstance(), 18);
    
    public GroupFileIconView(Context context) {
        this(context, null);
    }

    public GroupFileIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadManager = LoadGroupImageFileIconManager.getInstance();
    }
    
    public void setGroupFileMeta(GroupFileMeta meta) {
        mMeta = meta;
    }
    
    public GroupFileMeta getGroupFileMeta() {
        return mMeta;
    }

    /**
     * meta must not be null; it also becomes the current file that later onSucceed callbacks are
     * matched against.
     */
    public void load(GroupFileMeta meta) {
        this.setGroupFileMeta(meta);
        Bitmap b = null;
        boolean isImage = false;
        // 1. Try get cached
        
        if (meta.isDir()) {
            b = ImageUtils.decodeResourcesBitmap(getContext(),
                    R.drawable.ydoc_folder_s);
        } else if (meta.getDomain() == GroupFileMeta.DOMAIN_TABLE) {
            b = ImageUtils.decodeResourcesBitmap(getContext(),
                    R.drawable.ydoc_table_s);
        } else {
            isImage = FileUtils.isImage(meta.getFileName());
            if (isImage) {

                // 1.1 Try Read local Cache
                String cachePath = YNoteApplication.getInstance().getDataSource().getGroupFileCache()
                        .getAbsolutePath(GroupImageFileMetaUtil.genIconRelativePath(mMeta));
                // Any decode error is swallowed and leaves b null, so the placeholder and the
                // queued load below take over.
                try {
                    b = ImageUtils.getBitmapFromUri(cachePath,DEFAULT_WIDTH,DEFAULT_HEIGHT,false);
                } catch (Exception e) {
                }
            } else {
                int iconRes = FileUtils.getYdocTypeResouceId(meta.getFileName());
                b = ImageUtils.decodeResourcesBitmap(getContext(),
                        iconRes);
            }
        }
        if (b != null) {
            // 1.1.1 Set icon
            setImageBitmap(b);
        } else {
            // 1.2 Set default Bitmap
            if (isImage) {
                b = ImageUtils.decodeResourcesBitmap(getContext(),
                        R.drawable.file_image);
            } else {
                b = ImageUtils.getDefaultBitmap();
            }
            setImageBitmap(b);
            // Only images are queued; other kinds have nothing to fetch and keep the default
            // bitmap.
            if (isImage) {
                // 2. Add to preload
                mLoadManager.load(this, meta,DEFAULT_WIDTH,DEFAULT_HEIGHT);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLoadManager.registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the manager from calling back into a view that is off
        // screen.
        mLoadManager.unRegisterListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSucceed(GroupFileMeta result) {
        // The manager reports each finished load to all registered views, so a result is used only
        // if it matches the file this view shows now and its icon is in the cache.
        if (mMeta != null && result.getFileID() == mMeta.getFileID() &&
                YNoteApplication.getInstance().getDataSource().getGroupFileCache().exist(
                        GroupImageFileMetaUtil.genIconRelativePath(mMeta))) {
            Bitmap bm;
            try {
                bm = ImageUtils.getBitmapFromUri(
                        YNoteApplication.getInstance().getDataSource().getGroupFileCache()
                                .getAbsolutePath(GroupImageFileMetaUtil.genIconRelativePath(mMeta)), DEFAULT_WIDTH,
                        DEFAULT_HEIGHT, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the file is gone between the existence check and the read, the generic image
                // icon is shown instead.
                bm = ImageUtils.decodeResourcesBitmap(getContext(),
                        R.drawable.file_image);
            }
            setImageBitmap(bm);
            
        }
        
    }

    /**
     * Failures and progress change nothing, so the placeholder stays.
     */
    @Override
    public void onFailed(GroupFileMeta t, Exception exception) {
    }

    @Override
    public void onProgress(GroupFileMeta t, int p) {
    }
}
