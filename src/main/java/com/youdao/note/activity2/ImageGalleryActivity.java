/*
 * Shows a note's image attachments as a strip of small thumbnails (SimpleGallery) above a zoomable
 * centre view (ScaleImageGallery), fetching missing thumbnails and big thumbnails through pull
 * task managers and letting the user save or delete the current image. onCreate builds the image
 * list from the intent, picks a start position, registers listeners with the pull managers, queues
 * a thumbnail pull for every image and then wires both galleries through initGallary. The strip's
 * selection drives mCurrentMeta and the loading indicator, and the scale gallery fetches its
 * bitmaps from this activity through the DrawableRectProvider methods, keyed on the strip's
 * selected position. Download callbacks redraw the matching strip cell or the centre view, and
 * images the user asked to save wait in saveSet until their big thumbnail arrives. Resource ids
 * deleted here are collected and handed back to the caller as the activity result.
 */
package com.youdao.note.activity2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullBigResourceThumbnailTaskManager;
import com.youdao.note.task.PullResourceTaskManager;
import com.youdao.note.task.PullThumbnailTaskManager;
import com.youdao.note.task.group.PullBigGroupResourceThumbnailTaskManager;
import com.youdao.note.task.group.PullGroupThumbnailTaskManager;
import com.youdao.note.ui.AsyncImageView;
import com.youdao.note.ui.PopUpWindow;
import com.youdao.note.ui.ScaleImageGallery;
import com.youdao.note.ui.SimpleGallery;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.scale.CanvasView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own small-thumbnail pull listener and as the bitmap source for the scale gallery;
 * mImageList is the one list that the adapter, both gallery positions and the delete dialog index
 * into, so every position is meaningful only against its current contents.
 */
public class ImageGalleryActivity extends LockableActivity implements SimpleGallery.OnItemSelectedListener,
        IPullListener<Thumbnail>, CanvasView.DrawableRectProvider {

    /**
     * Padding applied on all four sides of every strip cell, both when a cell is filled as
     * unselected and when it is highlighted.
     */
    private static final int GALLERY_CELL_PADDING = 5;

    private SimpleGallery mGallery;
    private ScaleImageGallery mScaleGallery;
    /**
     * The image at the scale gallery's current position, refreshed by updateCurrentMeta; save,
     * delete, view-original and the loading indicator all act on it.
     */
    private AbstractImageResourceMeta mCurrentMeta;
    /**
     * Image attachments after filtering; the adapter's count and every position lookup read from
     * this list, and the delete dialog removes entries from it.
     */
    private List<AbstractImageResourceMeta> mImageList;
    private GroupNote mGroupNote;
    public static final String IS_EDIT_MODE = "is_edit_mode";
    private DeleteConfirmDialog mDeleteConfirmDialog;
    /**
     * Ids removed in this session; null until the first delete, then returned under
     * "resource_id_list" by backWithDeletedResources.
     */
    private ArrayList<String> mDeleteImageIds;
    private View mLoading;

    /**
     * Upper bound for the square cell size; initGallary lowers it to a fifth of the display
     * height, e.g. a 400 px high display gives 80 px cells.
     */
    private int mGalleryWidth = 100;
    private int mGalleryHeight = mGalleryWidth;
    /**
     * Maps a resource id to the strip cell currently showing it; since SingleValueMap drops an
     * older key bound to the same view, a recycled cell answers only to its latest image, so a
     * finished download redraws a cell only if it still shows that image.
     */
    private SingleValueMap<String, View> mIdToView = new SingleValueMap<String, View>();
    private boolean mIsEditMode = false;

    /**
     * Both managers are chosen in onCreate: the group variants when a group note came with the
     * intent, the plain ones otherwise.
     */
    private PullThumbnailTaskManager mPullThumbnailTaskManager;
    private PullBigResourceThumbnailTaskManager mPullBigResourceThumbnailTaskManager;
    private PullResourceTaskManager mPullResourceTaskManager;
    /**
     * Images the user asked to save before a big thumbnail or full resource was on disk;
     * mPullListener copies each one out when its big thumbnail arrives. Membership relies on the
     * meta's equals and hashCode.
     */
    private Set<AbstractImageResourceMeta> saveSet = new HashSet<AbstractImageResourceMeta>();
    /**
     * Listens to big-thumbnail pulls; on success it counts the fetch, refreshes the loading
     * indicator only when the item is the current image, and completes a pending save.
     */
    private IPullListener<BaseResourceMeta> mPullListener = new IPullListener<BaseResourceMeta>() {
        @Override
        public void onSucceed(BaseResourceMeta data) {
            mLogRecorder.addGetAttachTimes();
            mLogReporter.addLog(LogType.ACTION, "GetAttach");
            updateCenterView(data);
            // The entry is removed only after the copy succeeds, so after an IOException it stays
            // queued and a later success for the same meta tries again.
            if (saveSet.contains(data)) {
                try {
                    if (data instanceof AbstractImageResourceMeta) {
                        copyResourceToPublicDir((AbstractImageResourceMeta) data);
                        saveSet.remove(data);
                    }
                } catch (IOException e) {
                    UIUtilities.showToast(mYNote, R.string.failed_save_resource);
                    L.e(this, "Save image failed", e);
                }
            }
        }

        @Override
        public void onProgress(BaseResourceMeta data, int progress) {

        }

        // Every failed fetch is counted, but showNetError shows its toast only once per activity.
        @Override
        public void onFailed(BaseResourceMeta data, Exception error) {
            mLogRecorder.addGetAttachTimes();
            showNetError();
        }
    };
    /**
     * Set by the first network error so later failures stay silent for the rest of the activity's
     * life.
     */
    private boolean mHasShowNetError = false;

    /**
     * Bundle key for the strip position across recreation; onCreate lets it override the position
     * found from the "resourceid" extra.
     */
    private static final String START_POSITION = "start_position";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Falls back to 0 when the gallery was never set up, as happens when onCreate finished
        // early for lack of an sd card.
        if (mGallery != null) {
            outState.putInt(START_POSITION, mGallery.getSelectedItemPosition());
        } else {
            outState.putInt(START_POSITION, 0);
        }

        // Stored under the same "group_note" key the intent extra uses.
        if (mGroupNote != null)  {
            outState.putSerializable("group_note", mGroupNote);
        }
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set; the overlay makes the action
        // bar float over the image rather than push it down, which lets toggleFullScreen hide and
        // show the bar without resizing the view.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_browse_sync_image_gallary);

        // The gallery needs a mounted sdcard
        if (!mYNote.hasSdCard()) {
            // Finishing and returning here skips all setup, so the galleries and pull managers
            // stay null; onDestroy and onConfigurationChanged check for that.
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            finish();
            return;
        }

        // Presence of a group note decides which task managers are used, stamps group ids on
        // pulled metas and turns on body-based filtering of images.
        if (getIntent().getSerializableExtra("group_note") != null) {
            mGroupNote  = (GroupNote) getIntent().getSerializableExtra("group_note");
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.subtransparent_action_bar));
        getActionBar().setTitle(null);

        // Edit mode shows the delete menu instead of the save menu and disables the group-note
        // filtering in getImageMetaList.
        mIsEditMode = getIntent().getBooleanExtra(IS_EDIT_MODE, false);

        mLoading = findViewById(R.id.loading);

        // Must run after mGroupNote and mIsEditMode are set, because getImageMetaList reads both
        // to decide whether to filter.
        mImageList = getImageMetaList();
        // Position of the requested resource, replaced below by the restored strip position when
        // recreating.
        int pos = getInitialPosition(mImageList);
        if (savedInstanceState != null && savedInstanceState.containsKey(START_POSITION)) {
            pos = savedInstanceState.getInt(START_POSITION);
        }
        if (mGroupNote != null) {  // group note
            mPullThumbnailTaskManager = PullGroupThumbnailTaskManager.getInstance(mDataSource);
            mPullBigResourceThumbnailTaskManager = PullBigGroupResourceThumbnailTaskManager
                    .getInstance(mDataSource);
        } else {
            mPullThumbnailTaskManager = PullThumbnailTaskManager.getInstance(mDataSource);
            mPullBigResourceThumbnailTaskManager = PullBigResourceThumbnailTaskManager
                    .getInstance(mDataSource);
        }
        // Listeners are added before pullImageIfNecessary queues work, so the results of those
        // pulls are delivered to this activity and to mPullListener.
        mPullThumbnailTaskManager.addPullListener(this);
        mPullBigResourceThumbnailTaskManager.addPullListener(mPullListener);
        pullImageIfNecessary(mImageList);

        // initGallary finishes the activity itself when the list is empty.
        initGallary(mImageList, pos);
    }

    /**
     * Rebuilds the strip at the scale gallery's current position because the display height, and
     * with it the cell size, may change on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing to rebuild when onCreate returned early or the list was never built.
        if (mImageList == null || mScaleGallery == null) return;
        initGallary(mImageList, mScaleGallery.getSelectionItemPosition());
    }

    /**
     * Reads "resource_list" from the extras, or loads the metas for "noteid" from the data source
     * when that list is absent, and keeps only image metas. A missing "noteid" finishes the
     * activity and returns an empty list. For a group note outside edit mode an image is kept only
     * when its id appears in the note body, e.g. a body containing
     * window.View.viewResource('abc1') keeps the image with id abc1 and drops an attached image
     * never referenced.
     */
    @SuppressWarnings("unchecked")
    private List<AbstractImageResourceMeta> getImageMetaList(){
        List<AbstractImageResourceMeta> imageList = new ArrayList<AbstractImageResourceMeta>();
        if (getIntent() != null){
            Bundle data = getIntent().getExtras();
            // The result list is still returned empty here, so later callers see no images.
            if (data == null || data.getString("noteid") == null) {
                finish();
            } else {
                String noteId = data.getString("noteid");
                ArrayList<BaseResourceMeta> metas = (ArrayList<BaseResourceMeta>) data
                        .getSerializable("resource_list");
                if (metas == null) {
                    metas = mDataSource.getResourceMetasByNoteId(noteId);
                }
                // 判断noteBook是否在圈子，此时需要读取paper，来判断当前是否还在图集
                if (mGroupNote != null && !mIsEditMode) {
                    // Ids captured by the pattern's single group; sized by the meta count only as
                    // a capacity hint.
                    Set<String> curVerSet = new HashSet<String>(metas.size());
                    Pattern pattern = Pattern.compile("window.View.viewResource\\('([\\w\\d]+)'\\)");
                    Matcher matcher = pattern.matcher(mGroupNote.getBody());
                    while (matcher.find()) {
                        curVerSet.add(matcher.group(1));
                    }
                    for (BaseResourceMeta meta : metas) {
                        if (meta instanceof AbstractImageResourceMeta) {
                            if (curVerSet.contains(meta.getResourceId())) {
                                imageList.add((AbstractImageResourceMeta) meta);
                            }
                        }
                    }
                } else {
                    // Outside the group filter every image meta is kept, in the order the metas
                    // were given.
                    for (BaseResourceMeta meta : metas) {
                        if (meta instanceof AbstractImageResourceMeta) {
                            imageList.add((AbstractImageResourceMeta) meta);
                        }
                    }
                }
            }
        }
        return imageList;
    }

    /**
     * Queues a small-thumbnail pull for every image in the list; the manager is given hashCode()
     * as the group so onDestroy's removeGroup(hashCode()) can drop this activity's pending tasks.
     */
    private void pullImageIfNecessary(List<AbstractImageResourceMeta> list) {
        if (list != null){
            for (int i = 0; i < list.size(); i++) {
                AbstractImageResourceMeta meta = list.get(i);
                if (mGroupNote != null) {
                    meta.setGroupId(mGroupNote.getNoteMeta().getGroupId());
                }
                // Group metas get the group id first, so the group manager can fetch them.
                mPullThumbnailTaskManager.pull(meta, null, meta.getResourceId(), hashCode());
            }
        }
    }

    /**
     * Returns the index of the image whose id matches the "resourceid" extra, else 0; e.g. ids [a,
     * b, c] with extra b give 1, and an unknown id or no extra gives 0.
     */
    public int getInitialPosition(List<AbstractImageResourceMeta> list){
        int result = 0;
        if (getIntent() != null && list != null && !list.isEmpty()){
            Bundle data = getIntent().getExtras();
            // The value is cast to String, so the extra must have been stored as a string.
            if (data != null && data.containsKey("resourceid")) {
                String resid = (String) data.get("resourceid");
                for (int i = 0; i < list.size(); i++){
                    if (resid.equals(list.get(i).getResourceId())){
                        result = i;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Edit mode offers deletion; otherwise the save menu, whose more item opens the top popup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mIsEditMode) {
            getMenuInflater().inflate(R.menu.ab_delete_menu2, menu);
        } else {
            getMenuInflater().inflate(R.menu.ab_save_image_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an sd card every item, including Home, is consumed here with only a toast.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            return true;
        }

        if (android.R.id.home == item.getItemId()) {
            backWithDeletedResources();
        } else if (R.id.menu_more == item.getItemId()) {
            // The popup is built once, anchored to the scale gallery, and each press of the item
            // toggles it.
            if (mTopMenu == null) {
                View contentView = LayoutInflater.from(this).inflate(R.layout.image_gallery_menu, null);
                mTopMenu = new TopMenuPopUpWindow(contentView, mScaleGallery, getActionBar());
            }
            if (mTopMenu.isShowing()) {
                mTopMenu.dismiss();
            } else {
                mTopMenu.show();
            }
            return true;
        } else if (R.id.menu_delete == item.getItemId()) {
            // The dialog fragment is reused, and the visibility check keeps a second press from
            // showing it twice.
            if (mDeleteConfirmDialog == null) {
                mDeleteConfirmDialog = new DeleteConfirmDialog();
            }
            if (!mDeleteConfirmDialog.isVisible()) {
                mDeleteConfirmDialog.show(getFragmentManager(), "delete");
            }
        }
        // Home and delete also fall through to the superclass, while the more item returns early.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the current image from the scale gallery's position; when the gallery or list is
     * missing, or the position is out of range, mCurrentMeta keeps its previous value.
     */
    private void updateCurrentMeta() {
        if (mImageList == null || mScaleGallery == null) {
            return;
        }
        int pos = mScaleGallery.getSelectionItemPosition();
        if (pos >= 0 && pos < mImageList.size()) {
            mCurrentMeta = mImageList.get(pos);
        }
    }

    /**
     * Starts a big-thumbnail pull for the current image only when none exists on disk; the manager
     * is created and mPullListener attached again if it is still null, and the same hashCode()
     * group is used as for the small thumbnails.
     */
    private void downloadCurrentImageBigThumbnail() {
        updateCurrentMeta();
        if (!mDataSource.existBigResourceThumbnail(mCurrentMeta)) {
            if (mPullBigResourceThumbnailTaskManager == null) {
                if (mGroupNote != null) {
                    mPullBigResourceThumbnailTaskManager = PullBigGroupResourceThumbnailTaskManager
                            .getInstance(mDataSource);
                } else {
                    mPullBigResourceThumbnailTaskManager = PullBigResourceThumbnailTaskManager
                            .getInstance(mDataSource);
                }
                mPullBigResourceThumbnailTaskManager.addPullListener(mPullListener);
            }
            // Group metas need their group id before the group manager pulls them.
            if (mGroupNote != null) {
                mCurrentMeta.setGroupId(mGroupNote.getNoteMeta().getGroupId());
            }
            mPullBigResourceThumbnailTaskManager.pull(mCurrentMeta, null,
                    mCurrentMeta.getResourceId(), hashCode());
        }
    }

    /**
     * Saves the current image to the public directory right away when a big thumbnail or full
     * resource is on disk. Otherwise, when online, it only queues the meta in saveSet; the copy
     * then happens when a big-thumbnail pull for this meta succeeds, since this method starts no
     * pull of its own. Offline it shows the network error.
     */
    private void saveCurrentImage() {
        updateCurrentMeta();
        if (mDataSource.existBigResourceThumbnail(mCurrentMeta)
                || mDataSource.existResource(mCurrentMeta)) {
            try {
                copyResourceToPublicDir(mCurrentMeta);
                UIUtilities.showToast(this, R.string.save_image_sucess);
            } catch (IOException e) {
                UIUtilities.showToast(mYNote, R.string.failed_save_resource);
                L.e(this, "Save image failed", e);
            }
        } else {
            // Queuing only makes sense while the network is up, because the save waits on a
            // download.
            if (mYNote.isNetworkAvailable()) {
                saveSet.add(mCurrentMeta);
                UIUtilities.showToast(this, R.string.will_save_when_downloaded);
            } else {
                showNetError();
            }
        }
    }

    /**
     * Copies an image out to the public directory and hands the copy to
     * ImageUtils.addImageToMedia; handwriting goes through copyHandwriteToPublicDir, other images
     * prefer the big thumbnail and fall back to the full resource.
     */
    private void copyResourceToPublicDir(AbstractImageResourceMeta meta) throws IOException {
        if (meta == null) return;

        // Handwriting is taken from its regular thumbnail and flattened onto white.
        if (ImageUtils.isHandwrite(meta)) {
            copyHandwriteToPublicDir(meta);
        } else {
            String src = mDataSource.getBigResourceThumbnailPath(meta);
            if (!FileUtils.exist(src)) {
                src = mDataSource.getResourcePath(meta);
            }
            // The millisecond timestamp keeps repeated saves of one file from colliding, e.g.
            // big-thumbnail-<millis>-photo.jpg for photo.jpg.
            String dst = mYNote.getPublicDir() + File.separator + "big-thumbnail-" + System.currentTimeMillis()
                    + "-" + meta.getFileName();
            FileUtils.copyFile(src, dst);
            ImageUtils.addImageToMedia(this, dst);
        }
    }

    /**
     * Draws the handwriting thumbnail onto an opaque white bitmap with the same size, config and
     * density, so transparent areas come out white, then writes it as a PNG at quality 100. The
     * file name has no timestamp, so saving the same handwriting again writes to the same path.
     */
    private void copyHandwriteToPublicDir(AbstractImageResourceMeta meta) throws IOException {
        String src = mDataSource.getThumbnailPath(meta);
        String dst = mYNote.getPublicDir() + File.separator + "big-thumbnail-" + meta.getFileName();
        Bitmap o = BitmapFactory.decodeFile(src);
        Bitmap d = Bitmap.createBitmap(o.getWidth(), o.getHeight(), o.getConfig());
        d.setDensity(o.getDensity());
        d.eraseColor(Color.WHITE);
        Canvas cv = new Canvas(d);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cv.drawBitmap(o, 0, 0, paint);
        // Both bitmaps are recycled only after the PNG bytes are written, because the encode still
        // reads d.
        FileUtils.saveToFile(dst, ImageUtils.bitmap2bytes(d, Bitmap.CompressFormat.PNG, 100));
        o.recycle();
        d.recycle();
        ImageUtils.addImageToMedia(this, dst);
    }

    /**
     * Callback for small thumbnails: redraws the strip cell currently mapped to this image, if
     * any, and refreshes the loading indicator only when the scale gallery is showing that same
     * image.
     */
    @Override
    public void onSucceed(Thumbnail thb) {
        if (thb != null) {
            AbstractImageResourceMeta meta = thb.getImageMeta();
            if (meta != null) {
                // fillSimpleGalleryView does nothing when no cell is mapped to the id, so
                // off-screen images are skipped.
                if (mIdToView != null) {
                    fillSimpleGalleryView(meta, mIdToView.get(meta.getResourceId()));
                }
                if (mScaleGallery != null) {
                    // only try to get center view when this is current selected meta
                    int cpos = mScaleGallery.getSelectionItemPosition();
                    // Compared by resource id so a finished download for a neighbouring image
                    // leaves the centre view alone.
                    if (cpos >= 0 && cpos < mImageList.size()
                            && meta.getResourceId().equals(mImageList.get(cpos).getResourceId())) {
                        updateCenterView();
                    }
                }
            }
        }
    }

    @Override
    public void onFailed(Thumbnail thb, Exception error) {

    }

    @Override
    public void onProgress(Thumbnail data, int progress) {
    }

    /**
     * Clamps the start position into 0..size-1, e.g. a saved position 5 with 3 images becomes 2,
     * then binds the adapter, sizes the cells, selects the start image and wires the tap and
     * bitmap-provider hooks. An empty or null list finishes the activity.
     */
    private void initGallary(List<AbstractImageResourceMeta> imageInfo, int startPostion){

        Li("Init gallery at : " + startPostion);

        if (imageInfo == null || imageInfo.isEmpty()){
            finish();
            return;
        }

        if (imageInfo.size() - 1 < startPostion){
            startPostion = imageInfo.size() - 1;
        }
        if (startPostion < 0){
            startPostion = 0;
        }

        mGallery = (SimpleGallery) findViewById(R.id.gallery);
        mScaleGallery = (ScaleImageGallery) findViewById(R.id.scale_gallery);

        // A new adapter is set on each call, including calls from onConfigurationChanged.
        mGallery.setAdapter(new ImageGallaryAdapter(this));
        int height = getWindowManager().getDefaultDisplay().getHeight();
        // The previous width is the upper bound, so a later call can only shrink cells, e.g. 80 px
        // from a 400 px display stays 80 px on a 1000 px one.
        mGalleryWidth = Math.min(height / 5, mGalleryWidth);
        mGalleryHeight = mGalleryWidth;
        mGallery.setChildSize(mGalleryWidth, mGalleryHeight);
        mGallery.setOnItemSelectedListener(this);

        // Set before initPos so the current meta matches the start position from the first
        // callback on.
        mCurrentMeta = imageInfo.get(startPostion);
        mGallery.initPos(startPostion);
        mScaleGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });

        mScaleGallery.setDrawableRectProvider(this);
    }


    /**
     * Switches between full-screen viewing and the normal layout based on whether the action bar
     * is showing, fading the strip over 500 ms. Hiding fades the strip out and sets it GONE when
     * the fade ends; showing makes it visible before fading in, so the fade can be seen.
     */
    private void toggleFullScreen() {
        AlphaAnimation aa;
        if (getActionBar().isShowing()) {
            aa = new AlphaAnimation(1.0f, 0.0f);
            aa.setAnimationListener(new Animation.AnimationListener() {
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
            // Low profile dims the system bars; the flags are applied only on API 14 and later.
            getActionBar().hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mScaleGallery.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mScaleGallery.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            getActionBar().show();
            // Any running fade is cleared before the strip is made visible again.
            mGallery.clearAnimation();
            mGallery.setVisibility(View.VISIBLE);
            aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setAnimationListener(new Animation.AnimationListener() {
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
        aa.setDuration(500);
        // Clears any fade still running so the new one starts from its own starting alpha.
        mGallery.clearAnimation();
        mGallery.startAnimation(aa);
    }

    /**
     * Selecting a strip cell highlights it, refreshes mCurrentMeta and updates the loading
     * indicator for the new image.
     */
    @Override
    public void onItemSelected(ViewParent parent, View v, int position, Adapter adapter) {
        updateSeletectView(v);
        updateCurrentMeta();
        updateCenterView();
    }

    /**
     * Marks a cell as selected with the highlight colour behind it and the image raised above the
     * cover; fillSimpleGalleryView reverses both when it redraws a cell.
     */
    private void updateSeletectView(View v) {
        v.setBackgroundColor(getResources().getColor(R.color.image_selected_border));
        v.setPadding(GALLERY_CELL_PADDING, GALLERY_CELL_PADDING,
                GALLERY_CELL_PADDING, GALLERY_CELL_PADDING);

        View image = v.findViewById(R.id.image);
        image.bringToFront();
    }

    /**
     * Refreshes the centre only when the downloaded resource is the current image; other downloads
     * are ignored.
     */
    private void updateCenterView(BaseResourceMeta data) {
        if (data != null && mCurrentMeta != null
                && TextUtils.equals(data.getResourceId(), mCurrentMeta.getResourceId())
                && mScaleGallery != null) {
            updateCenterView();
        }
    }

    /**
     * Fills a strip cell for one image and returns it; a null view is returned untouched. It
     * remaps the id to this cell, resets the unselected look with the cover on top and loads the
     * thumbnail at cell size. If no bitmap loads, a default one is shown and a pull queued, and
     * its success comes back through onSucceed to refill the cell. The highlight is reapplied when
     * this image is the strip's selected one.
     */
    private View fillSimpleGalleryView(AbstractImageResourceMeta meta, View convertView) {
        if (convertView != null) {
            // Removing the id first and then putting through SingleValueMap drops both this id's
            // old cell and any other id bound to this view.
            mIdToView.remove(meta.getResourceId());
            mIdToView.put(meta.getResourceId(), convertView);

            convertView.setPadding(GALLERY_CELL_PADDING, GALLERY_CELL_PADDING,
                    GALLERY_CELL_PADDING, GALLERY_CELL_PADDING);
            convertView.setBackgroundColor(getResources().getColor(R.color.transparent));

            View cover = convertView.findViewById(R.id.cover);
            cover.bringToFront();

            AsyncImageView iv = (AsyncImageView) convertView.findViewById(R.id.image);
            iv.setBackgroundColor(Color.WHITE);
            // The small thumbnail path is used even for images whose full resource is on disk.
            String url = mDataSource.getThumbnailPath(meta);
            Bitmap bm = null;
            try {
                bm = ImageUtils.getBitmapFromUri(url, mGalleryWidth, mGalleryHeight, true);
            } catch (FileNotFoundException e) {
                L.e(this, "load image failed", e);
            }
            if (bm == null) {
                bm = ImageUtils.getDefaultBitmap();
                if (mGroupNote != null) {
                    meta.setGroupId(mGroupNote.getNoteMeta().getGroupId());
                }
                mPullThumbnailTaskManager.pull(meta, null, meta.getResourceId(), hashCode());
            }
            iv.setImageBitmap(bm);

            // Compares against the strip's own selected position, so highlighting survives cell
            // recycling.
            if (meta.getResourceId().equals(mImageList.get(mGallery.getSelectedItemPosition()).getResourceId())) {
                updateSeletectView(convertView);
            }
        }
        return convertView;
    }

    /**
     * The result is set before the superclass finishes, so the caller receives the deleted ids on
     * Back as well.
     */
    @Override
    public void onBackPressed() {
        this.backWithDeletedResources();
        super.onBackPressed();
    }

    /**
     * Sets RESULT_OK with the deleted ids only when at least one image was deleted, then finishes.
     */
    public void backWithDeletedResources(){
        if (mDeleteImageIds != null && mDeleteImageIds.size() != 0){
            Intent intent = new Intent();
            intent.putStringArrayListExtra("resource_id_list", mDeleteImageIds);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Unregisters both listeners from each manager that was created and drops this activity's
     * queued tasks by the hashCode() group used for every pull here.
     */
    @Override
    public void onDestroy(){
        if (mPullThumbnailTaskManager != null) {
            mPullThumbnailTaskManager.removePullListener(this);
            mPullThumbnailTaskManager.removeGroup(hashCode());
        }
        if (mPullBigResourceThumbnailTaskManager != null) {
            mPullBigResourceThumbnailTaskManager.removePullListener(mPullListener);
            mPullBigResourceThumbnailTaskManager.removeGroup(hashCode());
        }
        if (mPullResourceTaskManager != null) {
            mPullResourceTaskManager.removePullListener(mPullListener);
            mPullResourceTaskManager.removeGroup(hashCode());
        }
        super.onDestroy();
        // Releases cached strip thumbnails using the same path and cell size that
        // fillSimpleGalleryView loaded them with.
        if (mImageList != null) {
            for (AbstractImageResourceMeta meta : mImageList) {
                String url = mDataSource.getThumbnailPath(meta);
                ImageUtils.recycleBitmapFromUri(url, mGalleryWidth, mGalleryHeight);
            }
        }
    }

    /**
     * Shows the network error toast at most once per activity.
     */
    private void showNetError() {
        if (!mHasShowNetError) {
            mHasShowNetError = true;
            UIUtilities.showToast(this, R.string.network_error);
        }
    }


    /**
     * Confirms deletion of the current image and edits the host activity's state directly through
     * getActivity.
     */
    public static class DeleteConfirmDialog extends YNoteDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new YNoteDialogBuilder(getActivity())
                    .setTitle(R.string.confirm_remove_resource)
                    .setMessage(R.string.remove_tips)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ImageGalleryActivity a = (ImageGalleryActivity) getActivity();

                            // The first deletion creates the id list that backWithDeletedResources
                            // returns.
                            if (a.mDeleteImageIds == null){
                                a.mDeleteImageIds = new ArrayList<String>();
                            }
                            a.mDeleteImageIds.add(a.mCurrentMeta.getResourceId());
                            // Deleting the last remaining image leaves nothing to show, so the
                            // activity finishes with the result.
                            if (a.mImageList.size() <= 1){
                                a.mImageList.remove(a.mCurrentMeta);
                                a.backWithDeletedResources();
                            } else {
                                // When the deleted image was at the end, the new last index is
                                // selected; e.g. with 4 images deleting index 3 selects index 2.
                                if (a.mScaleGallery.getSelectionItemPosition() == a.mImageList.size() - 1){
                                    a.mImageList.remove(a.mCurrentMeta);
                                    a.mGallery.setSelection(a.mImageList.size() - 1);
                                } else {
                                    // Otherwise the same index is reselected, which now holds the
                                    // following image; e.g. deleting index 1 of 4 selects the
                                    // image that was at index 2.
                                    a.mImageList.remove(a.mCurrentMeta);
                                    a.mGallery.setSelection(a.mScaleGallery.getSelectionItemPosition());
                                }
                                // mCurrentMeta still points at the removed image until it is read
                                // again from the gallery here.
                                a.updateCurrentMeta();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            return dialog;
        }
    }

    /**
     * Carries the action bar to the popup so yOffset reads its height when the popup is
     * positioned.
     */
    private class PopUpWindowOffsetContext {
        public final ActionBar mActionBar;
        public PopUpWindowOffsetContext(ActionBar ab) {
            mActionBar = ab;
        }
    }

    /**
     * Top-right popup over the scale gallery offering view-original and save for the current
     * image.
     */
    private class TopMenuPopUpWindow extends PopUpWindow<PopUpWindowOffsetContext> {
        /**
         * Added to the action bar height in yOffset so the popup sits below the bar.
         */
        private static final int GAP = 42;

        public TopMenuPopUpWindow(View contentView, View parent, ActionBar ab) {
            super(contentView, parent, new PopUpWindowOffsetContext(ab), Gravity.TOP | Gravity.RIGHT);
        }

        @Override
        protected void initListener(View contentView) {
            contentView.findViewById(R.id.menu_view_original).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Opens ImageActivity with the current meta under "resourceMeta".
                    Intent intent = new Intent(ImageGalleryActivity.this, ImageActivity.class);
                    intent.putExtra("resourceMeta", mCurrentMeta);
                    startActivity(intent);
                }
            });

            contentView.findViewById(R.id.menu_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    saveCurrentImage();
                }
            });
        }

        @Override
        protected int yOffset(PopUpWindowOffsetContext context) {
            return context.mActionBar.getHeight() + GAP;
        }
    }

    /**
     * Built lazily by the first press of the more item and reused afterwards.
     */
    private TopMenuPopUpWindow mTopMenu;

    /**
     * Shows the loading indicator while the current image has neither a big thumbnail nor a full
     * resource on disk, and hides it once one exists; without network it is always hidden,
     * whatever is on disk.
     */
    private void updateCenterView() {
        if (mScaleGallery != null) {
            mScaleGallery.setDrawableRectProvider(this);
        }
        boolean isResourceExist = mDataSource.existBigResourceThumbnail(mCurrentMeta)
                || mDataSource.existResource(mCurrentMeta);
        if (mLoading != null) {
            if (!isResourceExist) {
                mLoading.setVisibility(View.VISIBLE);
                mLoading.bringToFront();
            } else {
                mLoading.setVisibility(View.GONE);
            }
            if (!mYNote.isNetworkAvailable()) {
                mLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the bitmap the scale gallery draws at a strip position, preferring the big thumbnail,
     * then the full resource, then the small thumbnail, in which case a big-thumbnail download for
     * the current image is started. An out-of-range position returns null, e.g.
     * getPrevDrawableRect at position 0 asks for -1.
     */
    private DrawableRect getDrawableRect(int position) {
        TransitDrawableRect rect = null;
        if (position >= 0 && position < mImageList.size()) {
            AbstractImageResourceMeta meta = mImageList.get(position);
            if (meta != null) {

                // mCurrentBitmapUrlInView is overwritten on every call, including those for the
                // previous and next images.
                if (mDataSource.existBigResourceThumbnail(meta)) {
                    mCurrentBitmapUrlInView = mDataSource.getBigResourceThumbnailPath(meta);
                } else if (mDataSource.existResource(meta))  {
                    mCurrentBitmapUrlInView = mDataSource.getResourcePath(meta);
                } else{
                    mCurrentBitmapUrlInView = mDataSource.getThumbnailPath(meta);
                    downloadCurrentImageBigThumbnail();
                }

                Bitmap bm = null;
                try {
                    // Decodes at the size computeGallaryImageSize picks for the gallery from that
                    // file.
                    ImageUtils.Size size = ImageUtils.Size.computeGallaryImageSize(mCurrentBitmapUrlInView);
                    bm = ImageUtils.getBitmapFromUri(mCurrentBitmapUrlInView, size.width, size.height, true);

                    // fill background with white color
                    if (bm != null && mCurrentBitmapUrlInView != null &&
                            (mCurrentBitmapUrlInView.endsWith(".PNG") || mCurrentBitmapUrlInView.endsWith(".png"))) {
                        // Only the exact suffixes .png and .PNG get this white backing, so
                        // transparent pixels display white instead of showing through.
                        Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        Canvas cv = new Canvas(bitmap);
                        Paint pt = new Paint();
                        pt.setAntiAlias(true);
                        cv.drawBitmap(bm, 0, 0, pt);
                        bm = bitmap;
                    }
                } catch (FileNotFoundException e) {
                    L.e(this, "load image failed", e);
                }
                // A missing or undecodable file still yields a drawable default bitmap.
                if (bm == null) {
                    bm = ImageUtils.getDefaultBitmap();
                }
                rect = new TransitDrawableRect(bm);
            }
        }
        return rect;
    }

    /**
     * The current, previous and next rects are all keyed on the strip's selected position, shifted
     * by -1 or +1.
     */
    @Override
    public DrawableRect getDrawableRect() {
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

    /**
     * Called by the scale gallery to move the strip; out-of-range positions and the already
     * selected one are ignored, avoiding a redundant setSelection.
     */
    @Override
    public void setPosition(int position) {
        if (position >= 0 && position < mImageList.size()
                && mGallery.getSelectedItemPosition() != position) {
            mGallery.setSelection(position);
        }
    }

    @Override
    public int getPosition() {
        return mGallery.getSelectedItemPosition();
    }


    /**
     * Wraps a bitmap for the scale gallery, caching its size at construction; a null bitmap
     * reports 0 by 0 and draws nothing.
     */
    private class TransitDrawableRect implements DrawableRect{
        private Bitmap bitmap;
        private int width;
        private int height;
        public TransitDrawableRect(Bitmap bm){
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

        /**
         * A null source rect draws the whole bitmap scaled into rt.
         */
        @Override
        public void draw(Canvas canvas, Rect rt, Paint paint) {
            if (bitmap != null)
                canvas.drawBitmap(bitmap, null, rt, paint);
        }
    }

    /**
     * Path of the bitmap most recently loaded by getDrawableRect.
     */
    private String mCurrentBitmapUrlInView;

    /**
     * Strip adapter reading mImageList directly, so removals show up on the next layout pass.
     */
    private class ImageGallaryAdapter extends BaseAdapter {
        protected Context mContext;
        protected LayoutInflater mInflater;

        public ImageGallaryAdapter(Context ctx) {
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

        /**
         * The position serves as the id, so ids shift after a deletion.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the list's end return the given view unfilled, which may be null.
            if (position < mImageList.size()) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.border_image_item, parent, false);
                }
                fillSimpleGalleryView(mImageList.get(position), convertView);
            }
            return convertView;
        }
    }

    /*
     * SingleValueMap that make sure only one value exists.
     * NOTE: Not strictly compatible with HashMap
     */
    private static class SingleValueMap<K, V> extends HashMap<K, V> {
        private static final long serialVersionUID = 8683851534123843436L;

        /**
         * Removes any key already holding this value before storing, so each value sits under at
         * most one key; e.g. put("a", v) then put("b", v) leaves only b mapped to v.
         */
        @Override
        public V put(K key, V value) {
            removeByValue(value);
            return super.put(key, value);
        }

        /**
         * Clears the existing keys for each incoming value before adding the whole map.
         */
        @Override
        public void putAll(Map<? extends K, ? extends V> map) {
            for (V value : map.values()) {
                removeByValue(value);
            }
            super.putAll(map);
        }

        /**
         * Removes the first key whose value equals the given one; the break is needed because
         * removing while iterating keySet would otherwise continue over a modified map and throw
         * ConcurrentModificationException.
         */
        public void removeByValue(V value) {
            if(containsValue(value)) {
                for (K k : keySet()) {
                    if (get(k).equals(value)) {
                        remove(k);
                        break;
                    }
                }
            }
        }
    }

}
