/*
 * Shows the picture for a group or an organization, taken from the local info cache or, for a
 * group without a photo, from a default asset. load() records the icon and tries the local copy
 * through innerLoad. If that gives no bitmap, it hands the icon to the shared
 * LoadGroupPhotoManager. The view listens to that manager only while attached to a window, and
 * onSucceed sets a delivered bitmap only when it belongs to the icon this view was last asked to
 * load.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.IGroupIcon;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.group.GroupPhotoWrapper;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;

public class GroupPhotoImageView extends ImageView implements IPullListener<GroupPhotoWrapper> {
    
    /**
     * Both innerLoad methods decode cached photos at this size.
     */
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 100;

    private LoadGroupPhotoManager mLoadManager;
    private IGroupIcon mIcon;

    public GroupPhotoImageView(final Context context) {
        this(context, null);
    }

    public GroupPhotoImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Every view gets the same manager instance, so a result reaching this listener need not
        // be for this view's icon, which is why onSucceed checks the file ID.
        mLoadManager = LoadGroupPhotoManager.getInstance();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment, so only attached views receive results;
        // onDetachedFromWindow removes the registration again.
        mLoadManager.registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mLoadManager.unRegisterListener(this);
        super.onDetachedFromWindow();
    }
    
    public void load(final IGroupIcon icon, final boolean isSetDefaultImage) {
        load(icon, DEFAULT_WIDTH, DEFAULT_HEIGHT, isSetDefaultImage, null);
    }

    public void load(final IGroupIcon icon, final boolean isSetDefaultImage, final String loadTaskKeyMixin) {
        load(icon, DEFAULT_WIDTH, DEFAULT_HEIGHT, isSetDefaultImage, loadTaskKeyMixin);
    }

    public void load(final IGroupIcon icon, final int size, final boolean isSetDefaultImage) {
        load(icon, size, size, isSetDefaultImage, null);
    }

    public void load(final IGroupIcon icon, final int size, final boolean isSetDefaultImage, final String loadTaskKeyMixin) {
        load(icon, size, size, isSetDefaultImage, loadTaskKeyMixin);
    }

    public void load(final IGroupIcon icon, final int width, final int height, final boolean isSetDefaultImage) {
        load(icon, width, height, isSetDefaultImage, null);
    }

    public void load(final IGroupIcon icon, final int width, final int height, final boolean isSetDefaultImage, final String loadTaskKeyMixin) {
        // mIcon must be set before innerLoad runs, because both innerLoad methods read the
        // relative photo path from mIcon, and onSucceed compares later results against it.
        mIcon = icon;
        Bitmap bitmap;

        // Cache type 8 is handled as a Group and 10 as an Organization. The icon must really be of
        // that class or the cast throws ClassCastException, and any other type throws
        // IllegalArgumentException before any image is set.
        switch(icon.getCacheType()) {
            case 8:
                Group group = (Group) icon;
                bitmap = innerLoad(group);
                break;
            case 10:
                Organization org = (Organization) icon;
                bitmap = innerLoad(org);
                break;
            default:
                throw new IllegalArgumentException("Not support type");
        }

        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            if (isSetDefaultImage) {
                // Only a Group has a default asset; for any other icon the placeholder is a null
                // bitmap, which clears the previous picture while the manager load is pending.
                setImageBitmap(icon instanceof Group
                        ? ImageUtils.getBitmapFromAssets(((Group) icon).getDefaultAssetsFilePath(), false) : null);
            }
            //加入下载列表
            mLoadManager.load(icon, loadTaskKeyMixin);
        }
    }

    // Cached group photo if the group has one, otherwise the default image from assets
    private Bitmap innerLoad(Group group) {
        boolean isDefault = false;
        String path = null;
        // A group with no photo always takes its default asset, so load only queues a manager
        // request for it if decoding that asset yields null.
        if (!TextUtils.isEmpty(group.getPhoto())) {
            path = YNoteApplication.getInstance().getDataSource().getGroupInfoCache().getAbsolutePath(mIcon.genPhotoRelativePath());
        } else {
            path = group.getDefaultAssetsFilePath();
            isDefault = true;
        }
        
        Bitmap bitmap = null;
        if (isDefault) {
            bitmap = ImageUtils.getBitmapFromAssets(path, false);
        } else if (FileUtils.exist(path)) {
            try {
                bitmap = ImageUtils.getBitmapFromUri(path, DEFAULT_WIDTH, DEFAULT_HEIGHT, false);
            } catch (FileNotFoundException e) {
                // A file that cannot be opened is logged and treated like a missing one.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    // Cached organization photo, or null if it is not available locally
    private Bitmap innerLoad(Organization org) {
        Bitmap bitmap = null;
        // An organization without a photo has no fallback image, so innerLoad returns null and
        // load() always sends it to the manager.
        if (!TextUtils.isEmpty(org.getOrgPhoto())) {
            String absolutePath = YNoteApplication.getInstance().getDataSource().getOrgInfoCache().getAbsolutePath(mIcon.genPhotoRelativePath());
            if (FileUtils.exist(absolutePath)) {
                try {
                    bitmap = ImageUtils.getBitmapFromUri(absolutePath, DEFAULT_WIDTH, DEFAULT_HEIGHT, true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    public void onSucceed(final GroupPhotoWrapper groupWrapper) {
        // Results are matched by file ID against the icon last passed to load, so a result
        // arriving after the view was given another icon is ignored, as is a result with a null
        // bitmap.
        if (mIcon != null && groupWrapper.icon.getFileID() == mIcon.getFileID()
                && groupWrapper.bitmap != null) {
            setImageBitmap(groupWrapper.bitmap);
        }
    }

    @Override
    public void onProgress(GroupPhotoWrapper group, int progress) {
    }

    /**
     * A failed load leaves whatever load() set: the cached, default or null image.
     */
    @Override
    public void onFailed(GroupPhotoWrapper group, Exception e) {
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }
}
