/*
 * Shows a group or organization photo cropped to a circle. load stores the icon in mIcon and tries
 * a local bitmap: a cache file, or a bundled asset for groups without a photo. If none is found,
 * it shows the default head image when asked to and requests a download from the shared
 * LoadGroupPhotoManager. While the view is attached it is registered with that manager, and
 * onSucceed swaps in a downloaded bitmap only when it belongs to the icon this view last loaded.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.IGroupIcon;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.group.GroupPhotoWrapper;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;

public class RoundGroupPhotoImageView extends ImageView implements IPullListener<GroupPhotoWrapper> {
    private IGroupIcon mIcon;
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 100;
    private Bitmap mDefaultBmp;
    /**
     * One manager serves every instance of this view, so onSucceed has to filter results by file
     * ID.
     */
    private LoadGroupPhotoManager mLoadManager = LoadGroupPhotoManager.getInstance();
    
    public RoundGroupPhotoImageView(Context context) {
        this(context, null);
    }

    public RoundGroupPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Decoded once per view; if decoding yields null, getRoundBitmap returns null and the view
        // shows no image.
        mDefaultBmp = BitmapFactory.decodeResource(getResources(), R.drawable.head_default_icon);
        setImageBitmap(getRoundBitmap(mDefaultBmp));
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unRegisterListener in onDetachedFromWindow, so the view is registered only
        // while attached.
        mLoadManager.registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mLoadManager.unRegisterListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Loads the icon according to its cache type
     */
    public void load(IGroupIcon icon, boolean isSetDefaultImage) {
        load(icon, DEFAULT_WIDTH, DEFAULT_HEIGHT, isSetDefaultImage, null);
    }
    
    /**
     * Sets a org
     */
    public void load(IGroupIcon icon, boolean isSetDefaultImage, String applicantId) {
        load(icon, DEFAULT_WIDTH, DEFAULT_HEIGHT, isSetDefaultImage, applicantId);
    }
    
    /**
     * size is used as both width and height.
     */
    public void load(IGroupIcon icon, int size, boolean isSetDefaultImage) {
        load(icon, size, size, isSetDefaultImage, null);
    }
    
    public void load(IGroupIcon icon, int size, boolean isSetDefaultImage, String applicantId) {
        load(icon, size, size, isSetDefaultImage, applicantId);
    }
    
    public void load(IGroupIcon icon, int width, int height, boolean isSetDefaultImage) {
        load(icon, width, height, isSetDefaultImage, null);
    }
    
    
    /**
     * mIcon must be set first, because both innerLoad variants build the cache path from mIcon,
     * not from their argument. An unknown cache type throws IllegalArgumentException before any
     * image changes. With isSetDefaultImage false and nothing found locally, the old image stays
     * shown while the manager is asked to load.
     */
    public void load(IGroupIcon icon, int width, int height, boolean isSetDefaultImage, String applicantId) {
        mIcon = icon;
        Bitmap bitmap;
        switch (icon.getCacheType()) {
        case 8:
            final Group group = (Group) icon;
            bitmap = innerLoad(group);
            break;
        case 10:
            final Organization org = (Organization) icon;
            bitmap = innerLoad(org);
            break;
        default:
            throw new IllegalArgumentException("Not support type");
        }
        
        if (bitmap != null) {
            setImageBitmap(getRoundBitmap(bitmap));
        } else {
            if (isSetDefaultImage) {
                setImageBitmap(getRoundBitmap(mDefaultBmp));
            }
            mLoadManager.load(icon, applicantId);
        }
    }

    private Bitmap innerLoad(Group group) {
        Bitmap bitmap = null;
        String localPath;
        boolean isFromAssets = false;
        // Groups with a photo read from the group cache; groups without one use their default
        // asset and never reach the file check.
        if (!TextUtils.isEmpty(group.getPhoto())) {
            localPath = YNoteApplication.getInstance().getDataSource().getGroupInfoCache().getAbsolutePath(mIcon.genPhotoRelativePath());
        } else {
            localPath = group.getDefaultAssetsFilePath();
            isFromAssets = true;
        }
        if (isFromAssets) {
            bitmap = ImageUtils.getBitmapFromAssets(localPath, false);
        } else {
            if (FileUtils.exist(localPath)) {
                try {
                    // A missing file or a FileNotFoundException leaves bitmap null, so load falls
                    // back to the default and requests a download.
                    bitmap = ImageUtils.getBitmapFromUri(localPath, DEFAULT_WIDTH,
                            DEFAULT_HEIGHT, false);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    
    private Bitmap innerLoad(Organization org) {
        Bitmap bitmap = null;
        // An organization without a photo returns null, so load still shows the default and calls
        // the manager.
        if (TextUtils.isEmpty(org.getOrgPhoto())) {
            return bitmap;
        }
        String path = YNoteApplication.getInstance().getDataSource().getOrgInfoCache().getAbsolutePath(mIcon.genPhotoRelativePath());
        if (FileUtils.exist(path)) {
            try {
                bitmap = ImageUtils.getBitmapFromUri(path, DEFAULT_WIDTH, DEFAULT_HEIGHT, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    
    /**
     * Crops to a circle: the canvas is cleared to transparent, a filled circle of radius width / 2
     * is drawn at the center, and SRC_IN then keeps source pixels only where the circle is. For
     * 120 by 80 the circle sits at (60, 40) with radius 60, so it spills past the top and bottom
     * and only the left and right ends are rounded. Null or recycled input gives null.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        Bitmap result;
        if (bitmap == null || bitmap.isRecycled()) {
            result = null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, width, height);
            paint.setAntiAlias(true);
            canvas.drawARGB(0,0,0,0);
            paint.setColor(YNoteApplication.getInstance().getResources().getColor(R.color.white));
            canvas.drawCircle(width / 2, height / 2, width / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSucceed(GroupPhotoWrapper groupWrapper) {
        // Ignores results that arrive before any load or whose file ID differs from mIcon's; a
        // null bitmap leaves the current image.
        if (mIcon == null || groupWrapper.icon.getFileID() != mIcon.getFileID()) {
            return;
        }
        Bitmap bitmap = groupWrapper.bitmap;
        if (bitmap != null) {
            bitmap = getRoundBitmap(bitmap);
            setImageBitmap(bitmap);
        }
    }

    /**
     * Failures and progress change nothing, so the view keeps its default or previous image.
     */
    @Override
    public void onFailed(GroupPhotoWrapper group, Exception e) {
        
    }
    
    @Override
    public void onProgress(GroupPhotoWrapper group, int progress) {
        
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }
}
