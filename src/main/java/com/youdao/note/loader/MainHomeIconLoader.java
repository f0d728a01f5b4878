/*
 * Builds the home-screen user icon for DockerMainActivity. load looks up the logged-in user's
 * cached photo; if the file is missing it asks LoadUserPhotoManager to download it and falls back
 * to a default head. storeHomeIcon rounds the image, pads it on the left and keeps it as a
 * BitmapDrawable. Because the loader is a registered pull listener, a finished download for the
 * current user rebuilds the icon. After each store it posts an options-menu refresh to the
 * activity.
 */
package com.youdao.note.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.DockerMainActivity;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.IPullListener;
import com.youdao.note.ui.group.LoadUserPhotoManager;
import com.youdao.note.utils.image.BitmapUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainHomeIconLoader implements IPullListener<GroupUserMeta> {

    private GroupUserMeta mMeta;

    /**
     * Weak, so this loader, which the singleton photo manager holds as a listener, does not keep
     * the activity from being collected.
     */
    private WeakReference<DockerMainActivity> mActivityRef;
    private BitmapDrawable mStoredHomeIcon;

    /**
     * The path and VIP state of the stored icon; storeHomeIcon skips rebuilding when both are
     * unchanged.
     */
    private String mStorePath;
    private boolean mStoreVipState;

    /**
     * Pixel sizes from resources; the final icon is fLeftPadding + fWidth wide and fHeight tall.
     */
    private final int fLeftPadding;
    private final int fWidth;
    private final int fHeight;

    private YNoteApplication mYnote;


    public MainHomeIconLoader(DockerMainActivity activity) {
        mActivityRef = new WeakReference<>(activity);
        // Registered at construction, so onSucceed hears about every finished photo download.
        LoadUserPhotoManager.getInstance().registerListener(this);
        mYnote = YNoteApplication.getInstance();

        Resources resource = mYnote.getResources();
        fLeftPadding = resource.getDimensionPixelOffset(R.dimen.home_head_icon_left_padding);
        fWidth=resource.getDimensionPixelOffset(R.dimen.home_head_icon_width);
        fHeight=resource.getDimensionPixelOffset(R.dimen.home_head_icon_height);

    }

    /* start loading the home icon */
    public void load() {
        //check if the account changed.
        if(mYnote.isLogin()){
            GroupUserMeta last = mMeta;
            mMeta = mYnote.getDataSource().getGroupUserMetaById(mYnote.getUserId_2());
            // The cache is reset on the first login check (last is null) or when the user id
            // differs. When not logged in, mMeta keeps its previous value.
            if(last == null || mMeta == null || !mMeta.getUserID().equals(last.getUserID())){ //changed
                mStoredHomeIcon = null;
                mStorePath = null;
                mStoreVipState = false;
            }
        }

        String path = null;
        if(mMeta != null){
            //if image not exist, schedule a download.
            path = mYnote.getDataSource().getUserInfoCache().getAbsolutePath(mMeta.genRelativePath());
            // The photo is not on disk yet: a download is scheduled and path is nulled, so for now
            // the default branch in storeHomeIcon may apply.
            if(!new File(path).exists()){
                LoadUserPhotoManager.getInstance().load(mMeta, fWidth, fHeight);
                path = null;
            }
        }

        storeHomeIcon(path);

    }

    public BitmapDrawable getStoredHomeIcon() {
        return mStoredHomeIcon;
    }

    public void storeHomeIcon(String path) {
        // A null path never short-circuits here, so default-icon calls always go on to the checks
        // below.
        if (path != null && path.equals(mStorePath) && mStoreVipState ==  mYnote.isSeniorAccount() ) {
            return;
        }
        Bitmap bitmap = null;
        if (path != null) {
            try {
                // Decode errors are swallowed and leave bitmap null.
                bitmap = ImageUtils.getBitmapFromUri((path), fWidth, fHeight, true);
            } catch (Exception e) {
            }
        }
        //path is null, no image is stored , not same vip state
        if (bitmap == null && mStorePath == null && (mStoredHomeIcon == null || (mStoreVipState != mYnote.isSeniorAccount()))) {
            // Example: a freshly reset user whose photo is downloading has a null path, a null
            // mStorePath and a null icon, so the default head is used. An existing default icon
            // with unchanged VIP state is not rebuilt.
            bitmap = ImageUtils.getDefaultUserHeadBitmap();
            path = null;
            //use the default icon
        }
        if (bitmap != null) {
            // The stored path is null for the default head, so a later real photo path never
            // matches it and is always applied.
            Bitmap finalBitmap = processBitmap(bitmap);
            mStoredHomeIcon = new BitmapDrawable(mYnote.getResources(), finalBitmap);
            mStorePath = path;
            mStoreVipState = mYnote.isSeniorAccount();
        }
        // we need update status , and that method need the bitmap like above
        // so schedule a message to update .
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The post runs later, by which time the activity may have been collected; the
                // null check covers that.
                DockerMainActivity mainActivity = mActivityRef.get();
                if (mainActivity != null) {
                    mainActivity.invalidateOptionsMenu();
                }
            }
        });

    }


    @Override
    public void onSucceed(GroupUserMeta data) {
        // Only a download for the current user's id triggers a rebuild; others are ignored.
        if (mMeta != null && mMeta.getUserID().equals(data.getUserID())) {
            //may be this time , the download is completed.
            storeHomeIcon(mYnote.getDataSource().getUserInfoCache().getAbsolutePath(mMeta.genRelativePath()));

        }
    }

    /**
     * A failed download leaves whatever icon is stored, possibly the default.
     */
    @Override
    public void onFailed(GroupUserMeta data, Exception exception) {
    }

    @Override
    public void onProgress(GroupUserMeta meta, int progress) {

    }

    /**
     * Example: padding 8 and size 40x40 give a 48x40 bitmap with a transparent strip at x 0 to 8
     * and the round avatar drawn into x 8 to 48.
     */
    private Bitmap processBitmap(Bitmap bitmap) {
        bitmap = BitmapUtils.genRoundUserHeadImage(bitmap,null);
        //add space
        Bitmap imageBitmap = Bitmap.createBitmap(fLeftPadding + fWidth,fHeight, Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect(fLeftPadding, 0, fLeftPadding + fWidth, fHeight);
        Canvas canvas = new Canvas(imageBitmap);
        Paint paint = new Paint();
        canvas.drawARGB(0, 255, 255, 255);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, null, bounds, paint);
        // Recycles the rounded intermediate once it has been drawn; only the padded copy is
        // returned.
        bitmap.recycle();
        return imageBitmap;
    }

    private Bitmap getVipMaskBitmap() {
        Bitmap vipMask = null;
        if (mYnote.isLogin()) {
            if (mYnote.isSeniorAccount()) {
                vipMask = ImageUtils.getBitmapFromRes(R.drawable.home_vip_mask);
            } else {
                vipMask = ImageUtils.getBitmapFromRes(R.drawable.home_unvip_mask);
            }

        }
        return vipMask;
    }
}
