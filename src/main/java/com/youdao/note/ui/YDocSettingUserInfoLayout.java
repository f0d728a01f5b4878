/*
 * Shows the account header on the settings screen, which includes a rounded avatar, the names, and
 * the login and VIP controls. updateInfo fills the text views for the login and senior-account
 * state, then calls load. load looks up the current user's GroupUserMeta, decodes the cached
 * avatar or a default head image, and makes it round and 130 by 130 pixels through processBitmap.
 * When the avatar file is missing, load asks LoadUserPhotoManager to fetch it. The layout listens
 * to that manager only while attached, and onSucceed reruns load for the matching user. Clicks are
 * forwarded to an OnClickViewListener.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.IPullListener;
import com.youdao.note.ui.group.LoadUserPhotoManager;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.image.BitmapUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class YDocSettingUserInfoLayout extends LinearLayout implements IPullListener<GroupUserMeta> {

    /**
     * Output avatar size in pixels. It is also the size requested from the photo loader.
     */
    private static final int DEFAULT_WIDTH = 130;
    private static final int DEFAULT_HEIGHT = 130;

    private ImageView mArrowView;
    private ImageView mUserPhotoView;
    private TextView mUserNameView;
    private TextView mUserAccountView;
    private Button mLoginButton;
    private Button mVipButton;
    private TextView mVipAdTextView;

    private GroupUserMeta mMeta;
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    /**
     * Shared singleton. This layout is one of possibly many listeners.
     */
    private LoadUserPhotoManager mLoadManager;

    public YDocSettingUserInfoLayout(Context context) {
        this(context, null);
    }

    public YDocSettingUserInfoLayout(Context context, AttributeSet attr) {
        super(context, attr);
        inflate(context, R.layout.ydoc_setting_user_info_layout, this);
        initview();
        mLoadManager = LoadUserPhotoManager.getInstance();
    }

    private void initview() {
        mUserPhotoView = (ImageView) findViewById(R.id.user_head);
        mUserPhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click handler checks the listener at click time, so a listener registered
                // after inflation still receives clicks.
                if (mOnClickViewListener != null) {
                    mOnClickViewListener.onClickUserPhotoView();
                }
            }
        });
        mUserNameView = (TextView) findViewById(R.id.user_name);
        mUserAccountView = (TextView) findViewById(R.id.user_account);
        mLoginButton = (Button) findViewById(R.id.login);
        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickViewListener != null) {
                    mOnClickViewListener.onClickLoginButton();
                }
            }
        });

        mVipButton = (Button) findViewById(R.id.vip_new);
        mVipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickViewListener != null) {
                    mOnClickViewListener.onClickVipButton();
                }
            }
        });
        mVipAdTextView = (TextView) findViewById(R.id.vip_ad);
        mArrowView = (ImageView) findViewById(R.id.arrow_right);
    }

    public void setArrowViewVisible(boolean flag) {
        mArrowView.setVisibility(flag ? VISIBLE : GONE);
    }

    public void registerOnClickListener(OnClickViewListener onClickListener) {
        mOnClickViewListener = onClickListener;
    }

    public interface OnClickViewListener {
        public void onClickVipButton();

        public void onClickUserPhotoView();

        public void onClickLoginButton();

        public void onClickSignInButton();
    }

    private OnClickViewListener mOnClickViewListener;

    private void registerListener() {
        mLoadManager.registerListener(this);
    }

    private void unregisterListener() {
        mLoadManager.unRegisterListener(this);
    }

    /**
     * Registering on attach and unregistering on detach keeps the singleton manager from calling
     * back into a detached layout.
     */
    @Override
    protected void onAttachedToWindow() {
        registerListener();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterListener();
        super.onDetachedFromWindow();
    }

    public void load() {
        load(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * The download request and processBitmap both use DEFAULT_WIDTH and DEFAULT_HEIGHT.
     */
    public void load(int width, int height) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        // Reloads the meta on every call, so the layout follows whichever user id the application
        // currently reports.
        mMeta = ynote.getDataSource().getGroupUserMetaById(ynote.getUserId_2());
        Bitmap bitmap = null;
        String path = null;
        // A path is computed only when the user is logged in and has a meta. Otherwise the default
        // image is used directly.
        if (mMeta != null && ynote.isLogin()) {
            path = mDataSource.getUserInfoCache().getAbsolutePath(mMeta.genRelativePath());
            // The download is started, but this call still goes on with the missing file. Decoding
            // fails, the default image is shown, and onSucceed later calls load again.
            if (!new File(path).exists()) {
                mLoadManager.load(mMeta, DEFAULT_WIDTH, DEFAULT_HEIGHT);
            }
        }
        // A missing or unreadable file is caught silently and leaves bitmap null.
        if (path != null) {
            try {
                bitmap = ImageUtils.getBitmapFromUri(path, true);
            } catch (FileNotFoundException e) {
            }
        }
        // The fallback image depends on the login state, so a logged-in user without a photo gets
        // a different placeholder from a logged-out user.
        if (bitmap == null) {
            if (ynote.isLogin()) {
                bitmap = ImageUtils.getBitmapFromRes(R.drawable.setting_default_head_image_login);
            } else {
                bitmap = ImageUtils.getBitmapFromRes(R.drawable.setting_default_head_image_unlogin);
            }
        }

        // Every path, both the real photo and the defaults, goes through the same rounding and
        // resizing.
        Bitmap result = processBitmap(bitmap);
        mUserPhotoView.setImageBitmap(result);
    }

    /**
     * Rounds the head image with BitmapUtils.genRoundUserHeadImage, passing a null mask. The
     * result is drawn onto a fresh 130 by 130 ARGB_8888 bitmap, which is returned.
     */
    private Bitmap processBitmap(Bitmap headUser) {

        Bitmap mask = null;
        boolean flag = false;

        Bitmap bitmap = BitmapUtils.genRoundUserHeadImage(headUser, mask);
        Bitmap output = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
        Rect dst = new Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        // Clears the new canvas to fully transparent (alpha 0), so the area outside the rounded
        // shape stays see-through.
        canvas.drawARGB(0, 255, 255, 255);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAlpha(255);
        // A null source rect draws the whole rounded bitmap scaled into dst, with filtering and
        // anti-aliasing. The rounded intermediate is then recycled, so only output may be used
        // afterwards. The headUser argument is not recycled here.
        canvas.drawBitmap(bitmap, null, dst, paint);

        // 图片释放回收
        bitmap.recycle();
        if (flag) {
            mask.recycle();
        }

        return output;
    }

    /**
     * Chooses among three mask drawables: senior account, logged-in ordinary account, and logged
     * out.
     */
    private Bitmap getVipMaskBitmap() {
        Bitmap mask;
        if (YNoteApplication.getInstance().isLogin()) {
            if (YNoteApplication.getInstance().isSeniorAccount()) {
                mask = ImageUtils.getBitmapFromRes(R.drawable.setting_account_vip_mask);
            } else {
                mask = ImageUtils.getBitmapFromRes(R.drawable.setting_account_unvip_mask);
            }
        } else {
            mask = ImageUtils.getBitmapFromRes(R.drawable.setting_account_unlogin_mask);
        }
        return mask;
    }

    /**
     * Refreshes all text and control state for the current account, then reloads the avatar
     * through load.
     */
    public void updateInfo() {
        final YNoteApplication ynote = YNoteApplication.getInstance();
        // When logged in, the account line shows the login user name. The name line shows the
        // group display name, but only if a meta exists, and otherwise keeps its previous text.
        if (ynote.isLogin()) {
            GroupUserMeta meta = mDataSource.getGroupUserMetaById(ynote.getUserId_2());
            mUserAccountView.setVisibility(VISIBLE);
            mUserAccountView.setText(ynote.getUserName());
            mLoginButton.setVisibility(GONE);
            if (meta != null) {
                mUserNameView.setText(meta.getName());
            }
        } else {
            mUserNameView.setText(R.string.not_login);
            mUserAccountView.setVisibility(GONE);
            mLoginButton.setVisibility(GONE);
        }

        // The senior deadline comes from the user meta, is formatted by
        // StringUtils.getDateWithoutHour and is inserted into the ydoc_vip_deadline string. Other
        // accounts get the purchase texts.
        if (ynote.isSeniorAccount()) {
            String deadlineTime = StringUtils.getDateWithoutHour(mDataSource.getUserMeta().getSeniorAccountDeadLine());
            mVipAdTextView.setText(String.format(ynote.getResources().getString(R.string.ydoc_vip_deadline), deadlineTime));
            mVipButton.setText(R.string.renew);
        } else {
            mVipAdTextView.setText(R.string.purchase_vip_expansion_space);
            mVipButton.setText(R.string.purchase_space_expansion_package);
        }
        // Both VIP views are hidden after their texts are set. Showing them elsewhere reveals the
        // text for the current account type.
        mVipAdTextView.setVisibility(GONE);
        mVipButton.setVisibility(GONE);
        load();
    }

    @Override
    public void onSucceed(GroupUserMeta userMeta) {
        // Only a finished download for the user this layout last loaded triggers a reload. Results
        // for other users are ignored.
        if (mMeta != null && mMeta.getUserID().equals(userMeta.getUserID())) {
            load();
        }
    }

    @Override
    public void onFailed(GroupUserMeta r, Exception exception) {

    }

    @Override
    public void onProgress(GroupUserMeta r, int progress) {

    }
}
