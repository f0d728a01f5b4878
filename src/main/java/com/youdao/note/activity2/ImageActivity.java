/*
 * Shows one image resource full screen and lets the user save a copy to the public directory.
 * onCreate reads the resource meta from the intent, picks the group or personal pull manager by
 * group id, registers mPullListener and draws the view. updateImage shows the local file when
 * there is one; otherwise it shows a big or normal thumbnail and starts a download. When the
 * download succeeds, the listener redraws and, if the user pressed save earlier, copies the file
 * then. saveSet links the early save request to the finished download, and onDestroy unregisters
 * the listener and drops this activity's pull group, keyed by hashCode.
 */
package com.youdao.note.activity2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.log.LogType;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullResourceTaskManager;
import com.youdao.note.task.group.PullGroupResourceTaskManager;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ImageActivity extends LockableActivity {
    private AbstractImageResourceMeta mMeta;
    private View mLoading;
    private String mCurrentBitmapUrlInView;
    /**
     * Holds metas the user asked to save before the file was local; the listener saves each one
     * once its download succeeds. Lookups depend on the meta's equals and hashCode.
     */
    private Set<AbstractImageResourceMeta> saveSet = new HashSet<AbstractImageResourceMeta>();

    private ImageView mScaleView;

    private PullResourceTaskManager mPullResourceTaskManager;

    /**
     * This one listener is registered with the pull manager in onCreate or downloadCurrentImage
     * and removed again in onDestroy.
     */
    private IPullListener<BaseResourceMeta> mPullListener = new IPullListener<BaseResourceMeta>() {
        
        @Override
        public void onSucceed(BaseResourceMeta data) {
            // The attachment fetch is counted on success and on failure alike.
            mLogRecorder.addGetAttachTimes();
            // The view is redrawn only if the pulled data has the same resource id as the image on
            // screen.
            updateCenterView(data);

            if(saveSet.contains(data)) {
                try {
                    copyResourceToPublicDir(data);
                    // The meta is removed only after a successful copy; when the copy throws
                    // IOException it stays in the set.
                    saveSet.remove(data);
                } catch (IOException e) {
                    UIUtilities.showToast(mYNote, R.string.failed_save_resource);
                    L.e(this, "Save image failed", e);
                }
            }

        }
        
        @Override
        public void onProgress(BaseResourceMeta data, int progress) {}
        
        @Override
        public void onFailed(BaseResourceMeta data, Exception exception) {
            mLogRecorder.addGetAttachTimes();
            mLogReporter.addLog(LogType.ACTION, "GetAttach");
            // showNetError shows its toast at most once per activity, however many pulls fail.
            showNetError();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Let the action bar overlay the image
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_image);
        
        mScaleView = (ImageView) findViewById(R.id.scale_gallery);
        
        // Without external storage the screen closes before mMeta is read or any listener is
        // registered.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            finish();
            return;
        }
        
        // The extra "resourceMeta" is expected to carry an AbstractImageResourceMeta; the code
        // below reads mMeta directly.
        mMeta = (AbstractImageResourceMeta) getIntent().getSerializableExtra("resourceMeta");

        //Show back icon
        getActionBar().setDisplayHomeAsUpEnabled(true);
        //Set action bar background
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.subtransparent_action_bar));
        //Hide title text
        getActionBar().setTitle(null);
        
        mLoading = findViewById(R.id.loading);
        
        // note create from group, use group resource manager
        if(mMeta.getGroupId() != 0) {
            mPullResourceTaskManager = PullGroupResourceTaskManager.getInstance(mDataSource);
        } else {
            mPullResourceTaskManager = PullResourceTaskManager.getInstance(mDataSource);
        }
        // The listener is registered before updateCenterView, so a download started there reports
        // back to it.
        mPullResourceTaskManager.addPullListener(mPullListener);
        
        mScaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });

        updateCenterView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no SD card, every menu item, home included, is consumed and only a toast is shown.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
        } else if(R.id.menu_save == item.getItemId()) {
                saveCurrentImage();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void downloadCurrentImage() {
        // only download when the resource is not stored locally
        if (!mDataSource.existResource(mMeta)) {
            // In the normal onCreate path the manager is already set; this branch covers the case
            // where it is still null.
            if (mPullResourceTaskManager == null) {
                // note create from group, use group resource manager
                if (mMeta.getGroupId() != 0) {
                    mPullResourceTaskManager = PullGroupResourceTaskManager.getInstance(mDataSource);
                } else {
                    mPullResourceTaskManager = PullResourceTaskManager.getInstance(mDataSource);
                }
                mPullResourceTaskManager.addPullListener(mPullListener);
            }
            // The pull is tagged with this activity's hashCode as its group, and onDestroy passes
            // the same value to removeGroup.
            mPullResourceTaskManager.pull(mMeta, null, mMeta.getResourceId(), hashCode());
        }
    }

    private void saveCurrentImage() {
        // validate image resource file exist
        if (mDataSource.existResource(mMeta)) {
            try {
                copyResourceToPublicDir(mMeta);
                UIUtilities.showToast(this, R.string.save_image_sucess);
            } catch (IOException e) {
                UIUtilities.showToast(mYNote, R.string.failed_save_resource);
                L.e(this, "Save image failed", e);
            }
        }else {
            if(mYNote.isNetworkAvailable()) {
                saveSet.add(mMeta);
                UIUtilities.showToast(this, R.string.will_save_when_downloaded);
            } else {
                showNetError();
            }
        }

    }
    
    private void copyResourceToPublicDir(BaseResourceMeta meta) throws IOException {
        if (meta != null) {
            // Handwriting images get a white background drawn behind them. Other images are copied
            // byte for byte under their own file name. In both cases the result is then added to
            // the media store.
            if(ImageUtils.isHandwrite((AbstractImageResourceMeta) meta)) {
                copyHandwriteToPublicDir((AbstractImageResourceMeta) meta);
            } else {
                String src = mDataSource.getResourcePath(meta);
                String dst = mYNote.getPublicDir() + File.separator + meta.getFileName();
                FileUtils.copyFile(src, dst);
                ImageUtils.addImageToMedia(this, dst);
            }
        }
    }
    
    private void copyHandwriteToPublicDir(AbstractImageResourceMeta meta) throws IOException {
        String src = mDataSource.getResourcePath(meta);
        String dst = mYNote.getPublicDir() + File.separator + meta.getFileName();
        
        // Draw a white background for original bitmap
        Bitmap origin = BitmapFactory.decodeFile(src);
        // The new bitmap matches the original's size, config and density and is filled white; the
        // original is drawn on top, so transparent areas come out white.
        Bitmap result = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), origin.getConfig());
        result.setDensity(origin.getDensity());
        result.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(origin, 0, 0, paint);
        
        // The result is encoded as PNG at quality 100, whatever extension the file name has.
        FileUtils.saveToFile(dst, ImageUtils.bitmap2bytes(result, Bitmap.CompressFormat.PNG, 100));
        
        // Recycle resource
        origin.recycle();
        // Both bitmaps are recycled once the PNG bytes are written, since nothing reads them
        // afterwards.
        result.recycle();
        
        ImageUtils.addImageToMedia(this, dst);
    }

    private void toggleFullScreen() {
        // Tapping the image toggles between action bar shown and hidden; from ICE_CREAM_SANDWICH
        // on, the status bar is hidden or shown too, through the image view's system UI flags.
        if (getActionBar().isShowing()) {
            // fullscreen
            getActionBar().hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mScaleView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mScaleView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            }
            getActionBar().show();
        }
    }

    private void updateCenterView(BaseResourceMeta data) {
        // validate current meta is the data pull from server
        if (data != null && mMeta != null && TextUtils.equals(data.getResourceId(), mMeta.getResourceId())) {
            // validate controller exist
            if (mScaleView != null) {
                updateCenterView();
            }
        }
    }

    @Override
    public void onDestroy(){
        // un-register listener
        if (mPullResourceTaskManager != null) {
            mPullResourceTaskManager.removePullListener(mPullListener);
            // Drops any pulls still queued under this activity's hashCode group.
            mPullResourceTaskManager.removeGroup(hashCode());
        }
        
        super.onDestroy();
    }

    /**
     * Set once and never reset, which limits the network error toast to one showing per activity.
     */
    private boolean mHasShowNetError = false;
    private void showNetError(){
        if (!mHasShowNetError) {
            mHasShowNetError = true;
            UIUtilities.showToast(this, R.string.network_error);
        }
    }



    /**
     * update the view state according current resource
     * 1. resource exist/not exist
     * 2. network available/not available
     * 3.update 'image'、'controller'
     */
    private void updateCenterView() {
        // update image
        if (mScaleView != null) {
            updateImage();
        }

        // update controller
        boolean isResourceExist = mDataSource.existResource(mMeta);
        // The spinner is shown while the file is not local and hidden once it is; with no network
        // it is always hidden, since no download can finish. bringToFront keeps it above the
        // image.
        if (mLoading != null) {
            if (!isResourceExist) {
                mLoading.setVisibility(View.VISIBLE);
                mLoading.bringToFront();
            }else {
                mLoading.setVisibility(View.GONE);
            }
            if (!mYNote.isNetworkAvailable()) {
                mLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * update image view according current resource
     */
    private void updateImage() {
        // resource is exist
        if (mDataSource.existResource(mMeta)) {
            // The full file is preferred. Failing that, the big thumbnail is used, then the normal
            // thumbnail, and a download of the full file is started.
            mCurrentBitmapUrlInView = mDataSource.getResourcePath(mMeta);
        } else {
            // use the big thumbnail if it exists, otherwise the normal thumbnail
            if (mDataSource.existBigResourceThumbnail(mMeta)) {
                mCurrentBitmapUrlInView = mDataSource.getBigResourceThumbnailPath(mMeta);
            } else {
                mCurrentBitmapUrlInView = mDataSource.getThumbnailPath(mMeta);
            }
            downloadCurrentImage();
        }

        Bitmap bm = null;
        try {
            // The target size is computed from the file at the chosen path, and the bitmap is
            // decoded to that size.
            ImageUtils.Size size = ImageUtils.Size.computeSize(mCurrentBitmapUrlInView);
            bm = ImageUtils.getBitmapFromUri(mCurrentBitmapUrlInView, size.width, size.height, true);
            if(bm != null) {
                // Paths ending in ".png" or ".PNG" are drawn onto a white ARGB_8888 bitmap, so
                // transparent pixels show white rather than the view background.
                if(mCurrentBitmapUrlInView != null && (mCurrentBitmapUrlInView.endsWith(".PNG") || mCurrentBitmapUrlInView.endsWith(".png"))) {
                    Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    Canvas cv = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    cv.drawBitmap(bm, 0, 0, paint);
                    bm = bitmap;
                }
            }
        } catch (FileNotFoundException e) {
            L.e(this, "load image failed", e);
        }

        // A failed or missing decode falls back to the default bitmap, so setImageBitmap always
        // gets an image.
        if(bm == null) {
            bm = ImageUtils.getDefaultBitmap();
        }
        mScaleView.setImageBitmap(bm);
    }

}
