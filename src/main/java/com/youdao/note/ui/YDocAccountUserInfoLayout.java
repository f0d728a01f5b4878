/*
 * Base header view for the account screen: it shows the user's round, masked head image, name,
 * storage usage and vip and sign-in entries, and forwards taps to a UserInfoClickListener.
 * Subclasses add their layout in inflateView and look up extra views in initViews, and the
 * constructor runs both in that order. The head image comes from the local user-info cache. When
 * that fails, LoadUserPhotoManager fetches it and reports back through onSucceed, which only
 * reaches this view while it is registered as a listener.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.IPullListener;
import com.youdao.note.ui.group.LoadUserPhotoManager;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.image.BitmapUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.io.FileNotFoundException;

public class YDocAccountUserInfoLayout extends LinearLayout implements IPullListener<GroupUserMeta> {

    /**
     * Pixel size used both as the requested decode size and as the exact size of each bitmap
     * processBitmap returns.
     */
    private static final int DEFAULT_WIDTH = 130;
    private static final int DEFAULT_HEIGHT = 130;

    /**
     * Prevents double registration, since both load and onAttachedToWindow may ask to register.
     */
    private boolean mIsListenerRegister = false;
    private LoadUserPhotoManager mLoadManager;
    /**
     * The last non-null meta passed to load. onSucceed ignores results for any other user ID, and
     * ignores every result while this is still null.
     */
    private GroupUserMeta mMeta;

    protected DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    protected YNoteApplication ynote = YNoteApplication.getInstance();
    protected ImageView mUserPhotoRightArrowView;
    protected ImageView mUserPhotoView;
    protected TextView mUserNameView;
    protected ProgressBar mSpaceProgress;
    protected TextView mUsedSpace;
    protected TextView mTotalSpace;
    protected View mVipViewArea;
    protected View mSignInViewArea;
    protected UserInfoClickListener mOnClickListener;

    public YDocAccountUserInfoLayout(Context context) {
        this(context, null);
    }
    public YDocAccountUserInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inflateView must run before initViews so the lookups find the views the subclass has
        // just inflated. Both run before subclass field initializers, which would overwrite
        // anything these overrides assign.
        inflateView(context);
        initViews();
    }

    protected void initViews() {
        mUserNameView = (TextView) findViewById(R.id.user_name);
        mUserPhotoView = (ImageView) findViewById(R.id.user_head);
        mUserPhotoRightArrowView = (ImageView) findViewById(R.id.user_head_arrow);
        mSpaceProgress = (ProgressBar) findViewById(R.id.space_progress);
        mUsedSpace = (TextView) findViewById(R.id.used_space);
        mTotalSpace = (TextView) findViewById(R.id.total_space);
        mLoadManager = LoadUserPhotoManager.getInstance();
        mVipViewArea = findViewById(R.id.vip);
        mSignInViewArea = findViewById(R.id.sign_in);
    }

    private void registerListenerIfNeed() {
        if (!mIsListenerRegister) {
            mLoadManager.registerListener(this);
            mIsListenerRegister = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerListenerIfNeed();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag lets the next attach register again; a detached view receives no photo
        // callbacks.
        mLoadManager.unRegisterListener(this);
        mIsListenerRegister = false;
        super.onDetachedFromWindow();
    }

    private void setGroupUserMeta(GroupUserMeta meta) {
        mMeta = meta;
    }

    private void load(GroupUserMeta userMeta) {
        load(userMeta, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Tries the cached head file first. A null meta, a missing file or a decode error leaves
     * bitmap null, so the default head is shown and the manager is asked to fetch the image, with
     * this view registered so onSucceed can swap it in.
     */
    private void load(GroupUserMeta meta, int width, int height) {
        Bitmap bitmap = null;
        if (meta != null) {
            setGroupUserMeta(meta);
            String absolutePath = mDataSource.getUserInfoCache().getAbsolutePath(meta.genRelativePath());
            try {
                bitmap = ImageUtils.getBitmapFromUri(absolutePath, width, height, false);
            } catch (Exception e) {
                // 忽略错误
            }
        }
        setImageBitmap(bitmap);
        if (bitmap == null) {
            registerListenerIfNeed();
            mLoadManager.load(meta, width, height);
        }
    }

    public void onSucceed(GroupUserMeta userMeta) {
        // Decodes only when the finished download matches the user from the last load and the
        // cache file now exists. A FileNotFoundException leaves bm null, which setImageBitmap
        // turns into the default head.
        if (mMeta != null && userMeta.getUserID().equals(mMeta.getUserID())) {
            if (mDataSource.getUserInfoCache().exist(userMeta.genRelativePath())) {
                Bitmap bm = null;
                try {
                    bm = ImageUtils.getBitmapFromUri(mDataSource.getUserInfoCache().getAbsolutePath(userMeta.genRelativePath()), DEFAULT_WIDTH, DEFAULT_HEIGHT, true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                setImageBitmap(bm);
            }
        }
    }

    public void onFailed(GroupUserMeta userMeta, Exception e) {
    }

    public void onProgress(GroupUserMeta userMeta, int progress) {
    }

    protected void setImageBitmap(Bitmap bm) {
        if (null == bm) {
            bm = ImageUtils.getDefaultUserHeadBitmap();
        }
        Bitmap resultBitmap = processBitmap(bm);
        mUserPhotoView.setImageBitmap(resultBitmap);
    }

    /**
     * Builds the round masked head, then scales the whole of it into a new transparent 130 by 130
     * ARGB_8888 bitmap with filtering and antialiasing. The intermediate image and the mask are
     * recycled right after drawing, so only the returned bitmap stays usable; the input bitmap is
     * not recycled.
     */
    private Bitmap processBitmap(Bitmap headUser) {
        Bitmap mask = getVipMaskBitmap();
        Bitmap bitmap = BitmapUtils.genRoundUserHeadImage(headUser, mask);
        Bitmap output = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
        Rect dst = new Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        canvas.drawARGB(0, 255, 255, 255);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, null, dst, paint);

        bitmap.recycle();
        if (mask != null) {
            mask.recycle();
        }
        return output;
    }

    /**
     * Returns null when nobody is logged in; otherwise it returns the vip or non-vip mask
     * depending on isSeniorAccount. processBitmap recycles whatever this returns.
     */
    private Bitmap getVipMaskBitmap() {
        Bitmap mask = null;
        if (YNoteApplication.getInstance().isLogin()) {
            if (YNoteApplication.getInstance().isSeniorAccount()) {
                mask = ImageUtils.getBitmapFromRes(R.drawable.account_vip_mask);
            } else {
                mask = ImageUtils.getBitmapFromRes(R.drawable.account_unvip_mask);
            }
        }
        return mask;
    }

    public void updateInfo() {
        // Only the logged-in branch fills the name, photo, vip, sign-in and space views, while the
        // photo click listener at the end is set in both cases. Listeners are replaced on each
        // call, and this method only ever hides the vip area.
        if (ynote.isLogin()) {
            // Without a group meta for this user ID, the name falls back to the account user name
            // and the photo to the default head, and no download is started.
            GroupUserMeta meta = mDataSource.getGroupUserMetaById(ynote.getUserId_2());
            mUserNameView.setVisibility(View.VISIBLE);
            if (meta != null) {
                mUserNameView.setText(meta.getName());
                load(meta);
            } else {
                mUserNameView.setText(ynote.getUserName());
                setImageBitmap(null);
            }

            mVipViewArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onVipButtonClick();
                    }
                }
            });
            if (!YNoteApplication.getInstance().isPremiumEnable()) {
                mVipViewArea.setVisibility(View.GONE);
            }

            mSignInViewArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onSignInButtonClick();
                    }
                }
            });

            UserMeta userMeta = mDataSource.getUserMeta();

            if (userMeta != null) {
                // Truncating integer percent of used times 100 over quota: for example, 750 of
                // 1000 gives 75, which selects the yellow bar. Values up to 60 keep the default
                // bar, above 60 through 90 are yellow, and above 90 are red.
                int percent = (int) ((userMeta.getUsedSpace() * 100) / userMeta.getQuotaSpace());

                int progResId = R.drawable.progress_drawable_mine;
                if (percent > 60 && percent <= 90) {
                    progResId = R.drawable.progress_drawable_mine_yellow;
                } else if (percent > 90) {
                    progResId = R.drawable.progress_drawable_mine_red;
                }

                mSpaceProgress.setProgressDrawable(getResources().getDrawable(progResId));
                mSpaceProgress.setProgress(percent);
                mUsedSpace.setText(String.format("%.2fM", UnitUtils.getSizeInMegaByte(userMeta.getUsedSpace())));
                mTotalSpace.setText(String.format("%.2fG", UnitUtils.getSizeInGigaByte(userMeta.getQuotaSpace())));
            }

            mUserPhotoRightArrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onUserPhotoClick();
                    }
                }
            });
        }

        mUserPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onUserPhotoClick();
                }
            }
        });
    }

    /**
     * Empty here; subclasses inflate their own layout into this view, and initViews depends on it
     * having run.
     */
    protected void inflateView(Context context) {

    }

    /**
     * Callbacks for header taps. Every click handler here checks for a null listener, so taps
     * before setOnUserInfoClickListener do nothing.
     */
    public interface UserInfoClickListener {
        void onBackPressed();
        void onUserPhotoClick();
        void onVipButtonClick();
        void onSignInButtonClick();
    }

    public void setOnUserInfoClickListener(UserInfoClickListener listener) {
        mOnClickListener = listener;
    }
}
