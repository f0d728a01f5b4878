/*
 * Shows a group user's photo cropped to a circle. load remembers the user in mMeta and tries the
 * cached file. If that fails, it shows a circle or square default head, chosen by
 * mDefaultPhotoType, and asks the shared LoadUserPhotoManager to fetch the photo. While attached,
 * the view is registered with that manager, and onSucceed reloads the now cached file only for the
 * user this view shows.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.IPullListener;
import com.youdao.note.utils.image.ImageUtils;

import java.io.FileNotFoundException;

public class UserPhotoImageView extends ImageView implements IPullListener<GroupUserMeta> {
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 100;
    private GroupUserMeta mMeta;
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    public static final int DEFAULT_PHOTO_TYPE_CIRCLE = 1;
    public static final int DEFAULT_PHOTO_TYPE_SQUARE = 2;
    /**
     * Any value other than DEFAULT_PHOTO_TYPE_CIRCLE selects the square default, so square is also
     * the fallback for unknown values.
     */
    private int mDefaultPhotoType = DEFAULT_PHOTO_TYPE_SQUARE;
    private LoadUserPhotoManager mLoadManager = LoadUserPhotoManager.getInstance();
    
    public void setDefaultPhotoType(int photoType) {
        this.mDefaultPhotoType = photoType;
    }
    
    public int getDefaultPhotoType() {
        return mDefaultPhotoType;
    }

    public UserPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public UserPhotoImageView(Context context) {
        this(context, null);
    }

    public UserPhotoImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLoadManager.registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mLoadManager.unRegisterListener(this);
        super.onDetachedFromWindow();
    }
    
    public void setGroupUserMeta(GroupUserMeta userMeta) {
        mMeta = userMeta;
    }
    
    public GroupUserMeta getGroupUserMeta() {
        return mMeta;
    }
    
    /**
     * Needs mMeta from load or setGroupUserMeta first; with none it throws NullPointerException.
     */
    public String getUserId() {
        return mMeta.getUserID();
    }
    
    public void load(GroupUserMeta userMeta) {
        setGroupUserMeta(userMeta);
        load(userMeta, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }
    
    public void load(GroupUserMeta userMeta, int size) {
        setGroupUserMeta(userMeta);
        load(userMeta, size, size);
    }
    
    /**
     * Any exception while decoding, including a missing file, is swallowed and leads to the
     * default image and a download request sized width by height.
     */
    public void load(GroupUserMeta meta, int width, int height) {
        setGroupUserMeta(meta);
        Bitmap bitmap = null;
        String path = mDataSource.getUserInfoCache().getAbsolutePath(meta.genRelativePath());
        try {
            bitmap = ImageUtils.getBitmapFromUri(path, width, height, false);
        } catch (Exception e) {
            
        }

        if (bitmap != null) {
            setImageBitmap(getRoundBitmap(bitmap));
        } else {
            // Either default head is still passed through getRoundBitmap before display.
            if (mDefaultPhotoType == DEFAULT_PHOTO_TYPE_CIRCLE){
                setImageBitmap(getRoundBitmap(ImageUtils.getDefaultUserHeadBitmap()));
            } else {
                setImageBitmap(getRoundBitmap(ImageUtils.getDefaultUserHeadSquareBitmap()));
            }
            mLoadManager.load(meta, width, height);
        }
    }
    
    /**
     * Same circular crop as RoundGroupPhotoImageView.getRoundBitmap: a transparent canvas, a
     * filled circle of radius width / 2 at the center, and SRC_IN to keep source pixels inside it.
     * A 100 by 100 bitmap gets a circle at (50, 50) with radius 50. Null or recycled input gives
     * null.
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
    public void onSucceed(GroupUserMeta userMeta) {
        // Ignores results for other users or before any load, since many views share the manager.
        if (mMeta == null || !userMeta.getUserID().equals(mMeta.getUserID())) {
            return;
        }
        // With no file in the user cache there is nothing to show yet, so the current image stays.
        if (!mDataSource.getUserInfoCache().exist(userMeta.genRelativePath())) {
            return;
        }
        Bitmap bm = null;
        try {
            bm = ImageUtils.getBitmapFromUri(
                    mDataSource.getUserInfoCache().getAbsolutePath(userMeta.genRelativePath()),
                    DEFAULT_WIDTH, DEFAULT_HEIGHT, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the file is gone between the check and the decode, the default head of the chosen
            // type is shown instead.
            if (mDefaultPhotoType == DEFAULT_PHOTO_TYPE_CIRCLE){
                bm = ImageUtils.getDefaultUserHeadBitmap();
            } else {
                bm = ImageUtils.getDefaultUserHeadSquareBitmap();
            }
        }
       setImageBitmap(getRoundBitmap(bm));
    }

    /**
     * Failures and progress leave the current image in place.
     */
    @Override
    public void onFailed(GroupUserMeta group, Exception e) {
        
    }
    
    @Override
    public void onProgress(GroupUserMeta group, int progress) {
        
    }
}
