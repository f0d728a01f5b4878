/*
 * Shows a list of image paths as a strip of square thumbnails and a large scalable view of the
 * selected one, with a menu action that copies that image to the public folder. The thumbnail
 * strip is the single source of position: selecting a cell records its path and hands this
 * activity to the large view again as its DrawableRectProvider, which then pulls bitmaps through
 * getDrawableRect and its prev and next variants. The large view can read or move the strip's
 * selection through getPosition and setPosition. Tapping the large view toggles the action bar,
 * status bar and strip together, and a loading indicator covers the screen only until the first
 * load finishes.
 */
package com.youdao.note.activity2.group;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.task.LocalTask;
import com.youdao.note.ui.AsyncImageView;
import com.youdao.note.ui.SimpleGallery;
import com.youdao.note.ui.group.AsyncCanvasView;
import com.youdao.note.ui.group.AsyncScaleImageGallery;
import com.youdao.note.ui.scale.CanvasView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupImageGalleryActivity extends LockableActivity implements SimpleGallery.OnItemSelectedListener,
        CanvasView.DrawableRectProvider, AsyncCanvasView.LoadListener {
    /**
     * Intent key whose extra must be an ArrayList of image path strings; without it the activity
     * finishes.
     */
    public static final String EXTRA_IMAGE_PATH = "path";
    /**
     * Set only by onItemSelected, so it stays null until the delayed initial selection runs, and
     * saveImage then finds no path to copy.
     */
    private String mCurrentBitmapPathInView;
    private SimpleGallery mGallery;
    private AsyncScaleImageGallery mScaleGallery;
    private List<String> mImageList;
    private View mLoading;
    /**
     * Upper bound passed for both width and height when decoding an image for the large view.
     */
    private static final int MAX_SIZE_FOR_IMAGE = 1600;
    private static final int GALLERY_CELL_PADDING = 5;
    /**
     * Thumbnail side length; starts at 100 and is lowered in initGallary, and the same size is
     * reused in onDestroy when releasing thumbnails.
     */
    private int mGalleryWidth = 100;
    private int mGalleryHeight = mGalleryWidth;
    /**
     * Flipped once by the first onLoadFinished; after that, load callbacks no longer touch the
     * loading indicator.
     */
    private boolean mLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be requested before setContentView; the overlay lets the action bar float over the
        // images, so hiding it does not resize the content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_image_gallary);
        // Without a card the rest of setup is skipped and mImageList stays null, which onDestroy
        // checks for.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            finish();
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.subtransparent_action_bar));
            getActionBar().setTitle(null);
            mLoading = findViewById(R.id.loading);
            Serializable pathObj = getIntent().getSerializableExtra(EXTRA_IMAGE_PATH);
            if (pathObj != null) {
                // The cast assumes the extra is a list of strings; the gallery then opens at the
                // first image.
                mImageList = (ArrayList<String>) pathObj;
                initGallary(mImageList, 0);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_file_viewer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The card is checked again on every menu tap because saving writes to it; with no card
        // every item, including home, is consumed here.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            result = true;
        } else {
            if (R.id.menu_save == item.getItemId()) {
                saveImage();
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Shows the saving dialog and copies the selected image on a LocalTask; the dialog is
     * dismissed in both onSucceed and onFailed.
     */
    private void saveImage() {
        showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {

            @Override
            protected Boolean onExecute() throws Exception {
                Boolean result = null;
                if (!TextUtils.isEmpty(mCurrentBitmapPathInView)) {
                    String prefix = YNoteApplication.getInstance().getDataSource().getGroupChatMsgCache()
                            .getAbsolutePath("");
                    // Strips the group chat cache prefix to keep the relative name, e.g. prefix
                    // "/cache/" and path "/cache/a/b.jpg" give "a/b.jpg" under the public dir; a
                    // path shorter than the prefix makes substring throw.
                    String fileName = mCurrentBitmapPathInView.substring(prefix.length(), mCurrentBitmapPathInView
                            .length());
                    String destPath = mYNote.getPublicDir() + File.separator + fileName;
                    FileUtils.copyFile(mCurrentBitmapPathInView, destPath);
                    ImageUtils.addImageToMedia(GroupImageGalleryActivity.this, destPath);
                    result = true;
                }
                return result;
            }

            @Override
            protected void onFailed(Exception exception) {
                // An exception means the copy itself failed; a failure without one picks its
                // message by network state.
                if (exception != null) {
                    UIUtilities.showToast(mYNote, R.string.failed_save_resource);
                    L.e(this, "Save image failed", exception);
                } else {
                    if (mYNote.isNetworkAvailable()) {
                        UIUtilities.showToast(mYNote, R.string.will_save_when_downloaded);
                        if (mScaleGallery != null) {
                            // Handing the provider over again makes the large view reload the
                            // current image.
                            mScaleGallery.setDrawableRectProvider(GroupImageGalleryActivity.this);
                        }
                    } else {
                        UIUtilities.showToast(mYNote, R.string.network_error);
                    }
                }
                dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
            }

            @Override
            protected void onSucceed(Boolean result) {
                dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                UIUtilities.showToast(mYNote, R.string.save_image_sucess);
            }
        };
        task.execute();

    }

    private void initGallary(List<String> imageInfo, int startPostion) {
        Li("Init gallery at : " + startPostion);
        if (imageInfo == null || imageInfo.isEmpty()) {
            finish();
        } else {
            // Clamps the start into range, e.g. 3 images and start 5 become 2, and a negative
            // start becomes 0.
            if (imageInfo.size() - 1 < startPostion) {
                startPostion = imageInfo.size() - 1;
            }
            startPostion = (startPostion < 0 ? 0 : startPostion);
            final int pos = startPostion;
            mGallery = (SimpleGallery) findViewById(R.id.gallery);
            mGallery.setAdapter(new ImageGallaryAdapter(this));

            Display display = getWindowManager().getDefaultDisplay();
            int height = display.getHeight();

            // 初始化mGallery的child宽度和高度
            mGalleryWidth = Math.min(height / 5, mGalleryWidth);
            mGalleryHeight = mGalleryWidth;
            mGallery.setChildSize(mGalleryWidth, mGalleryHeight);
            mGallery.setOnItemSelectedListener(this);
            // Runs after onCreate returns, so mScaleGallery is assigned by the time setSelection
            // triggers onItemSelected and updateCenterView.
            mInitSelectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGallery.setSelection(pos);

                }
            }, 750);
            mScaleGallery = (AsyncScaleImageGallery) findViewById(R.id.scale_gallery);
            mScaleGallery.setDrawableRectProvider(this);
            mScaleGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFullScreen();
                }

            });
            mScaleGallery.setLoadListener(this);
        }
    }

    /**
     * Uses the action bar's visibility as the full screen state; the status bar flags are only set
     * on API 14 and later.
     */
    private void toggleFullScreen() {

        AlphaAnimation animation;
        // Hiding fades the thumbnail strip out and sets it GONE only when the fade ends. Showing
        // sets it VISIBLE before the fade-in, which a GONE view would not run.
        if (getActionBar().isShowing()) {
            animation = new AlphaAnimation(1, 0);
            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mGallery.setVisibility(View.GONE);
                }
            });
            getActionBar().hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mScaleGallery.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mScaleGallery.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            getActionBar().show();
            // Stops any fade still running before the strip is made visible again.
            mGallery.clearAnimation();
            mGallery.setVisibility(View.VISIBLE);
            animation = new AlphaAnimation(0, 1);
            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mGallery.setVisibility(View.VISIBLE);
                }
            });
        }
        animation.setDuration(500);
        // Clears again so only the newly created fade runs on the strip.
        mGallery.clearAnimation();
        mGallery.startAnimation(animation);
    }

    @Override
    public void onItemSelected(ViewParent parent, View v, int position, Adapter adapter) {

        // The highlight padding and border color are reset only when fillSimpleGalleryView refills
        // a cell.
        v.setBackgroundColor(getResources().getColor(R.color.image_selected_border));
        v.setPadding(5, 5, 5, 5);
        View image = v.findViewById(R.id.image);
        image.bringToFront();
        mCurrentBitmapPathInView = mImageList.get(position);
        // Records the path that saveImage will copy before the large view is asked to reload.
        updateCenterView();
    }



    /**
     * One cell per path with the position as item id, reusing a passed view instead of inflating a
     * new one.
     */
    private class ImageGallaryAdapter extends BaseAdapter {

        protected LayoutInflater mInflater;
        protected Context mContext;

        public ImageGallaryAdapter(Context ctx) {
            super();
            mContext = ctx;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public Object getItem(int position) {
            return mImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.border_image_item, parent, false);
            }
            view = fillSimpleGalleryView(mImageList.get(position), view);
            return view;
        }

    }

    /**
     * Puts a cell back in its unselected look, raises the cover above the image and loads the
     * thumbnail at the strip's cell size; getView never passes null here.
     */
    private View fillSimpleGalleryView(String path, View convertView) {
        if (convertView != null) {
            convertView.setPadding(5, 5, 5, 5);
            convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
            View cover = convertView.findViewById(R.id.cover);
            cover.bringToFront();
            AsyncImageView iv = (AsyncImageView) convertView.findViewById(R.id.image);
            iv.setBackgroundColor(Color.WHITE);
            iv.load(path, mGalleryWidth, mGalleryHeight);
        }
        return convertView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageList != null) {
            for (String path : mImageList) {
                // Uses the same width and height as the thumbnail loads in fillSimpleGalleryView.
                ImageUtils.recycleBitmapFromUri(path, mGalleryWidth, mGalleryHeight);
            }
        }
    }

    private void updateCenterView() {
        if (mScaleGallery != null) {
            // Setting the provider again is how the large view is made to query the current,
            // previous and next images anew; before initGallary the field is null and nothing
            // happens.
            mScaleGallery.setDrawableRectProvider(this);
        }
    }

    /**
     * Wraps a decoded bitmap for the large view; a null bitmap reports 0 by 0 and draws nothing.
     */
    private class TransitDrawableRect implements DrawableRect {
        private Bitmap bitmap;

        private int width;
        private int height;

        public TransitDrawableRect(Bitmap bm) {
            bitmap = bm;
            if (bitmap == null) {
                width = 0;
                height = 0;
            } else {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override

        public void draw(Canvas canvas, Rect rect, Paint paint) {
            if (bitmap != null) {
                // A null source rect draws the whole bitmap scaled into the target rect.
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
        }
    }

    /**
     * Positions outside the list return null, which is what the prev and next calls get at either
     * end. The path saveImage copies is set by onItemSelected, not by loads here.
     */
    private DrawableRect getDrawableRect(int position) {
        DrawableRect rect = null;
        if (position >= 0 && position < mImageList.size()) {
            String path = mImageList.get(position);
            if (!TextUtils.isEmpty(path)) {
                Bitmap sourceBitmap = null;
                try {
                    sourceBitmap = ImageUtils
                            .getBitmapFromUri(path, MAX_SIZE_FOR_IMAGE, MAX_SIZE_FOR_IMAGE, true);
                    // PNGs are flattened onto an opaque white bitmap of the same size so
                    // transparent areas show white; the check matches only ".png" and ".PNG".
                    if (sourceBitmap != null && path != null
                            && (path.endsWith(".PNG") || path.endsWith(".png"))) {
                        Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
                        sourceBitmap = bitmap;
                    }
                } catch (FileNotFoundException e) {
                    L.e(this, "load image failed", e);
                }
                // Any in-range position with a non-empty path therefore yields a non-null rect;
                // only an empty path or an out-of-range position gives null.
                if (sourceBitmap == null) {
                    sourceBitmap = ImageUtils.getDefaultBitmap();
                }
                rect = new TransitDrawableRect(sourceBitmap);
            }
        }
        return rect;
    }

    @Override
    public DrawableRect getDrawableRect() {

        // All three lookups are relative to the strip's selection, e.g. with item 0 selected the
        // previous lookup asks for -1 and gets null.
        return getDrawableRect(mGallery.getSelectedItemPosition());
    }

    @Override
    public DrawableRect getPrevDrawableRect() {
        return getDrawableRect(mGallery.getSelectedItemPosition() - 1);
    }

    @Override
    public DrawableRect getNextDrawableRect() {
        return getDrawableRect(mGallery.getSelectedItemPosition() + 1);
    }

    @Override
    public void setPosition(int position) {
        // Only moves the strip when the requested position differs from its current selection.
        if (mGallery.getSelectedItemPosition() != position) {
            mGallery.setSelection(position);
        }
    }

    @Override
    public int getPosition() {
        return mGallery.getSelectedItemPosition();
    }

    /**
     * Created with the activity, so the delayed initial selection runs on the thread that built
     * it.
     */
    private Handler mInitSelectHandler = new Handler();

    @Override
    public void onLoadStart() {
        // Shows and raises the indicator only for loads before the first one has finished.
        if (!mLoaded) {
            mLoading.setVisibility(View.VISIBLE);
            mLoading.bringToFront();
        }
    }

    @Override
    public void onLoadFinished() {
        if (!mLoaded) {
            mLoading.setVisibility(View.GONE);
            mLoaded = true;
        }
    }
}
