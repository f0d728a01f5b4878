/*
 * Shows a swipeable full-size preview of the scanned images passed in the launching intent, and
 * lets the user re-edit, retake, delete, OCR or save to the public directory the image at the
 * current position. The gallery asks for bitmaps through the DrawableRectProvider methods, which
 * resolve each item's render image to the best local file and start a download when the full-size
 * file is missing. Edits, retakes and deletions change the in-memory list and set a modified flag.
 * On back or home the list goes back to the caller with RESULT_OK only when that flag is set.
 * Download results arrive through a listener on a shared pull manager, and saving runs in a loader
 * whose callbacks report the outcome as a toast.
 */
package com.youdao.note.scan;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.camera.CameraActivity;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.loader.OneTimeAsyncTaskLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullResourceTaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.network.ocr.OcrTask;
import com.youdao.note.ui.ScaleImageGallery;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.scale.CanvasView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描图像大图预览
 */
public class ScanImageResPreviewAvtivity<T extends ScanImageResData> extends YNoteActivity implements
        View.OnClickListener, CanvasView.DrawableRectProvider, LoaderManager.LoaderCallbacks<String> {

    /**
     * Bundle key that carries the source file path from the save-menu click into onCreateLoader.
     */
    private static final String KEY_BITMAP_SAVING_PATH = "key_bitmap_saving_path";
    /**
     * File name pattern for the edit screen's output; the %s is filled with
     * System.currentTimeMillis() when the temp path is first needed.
     */
    private static final String RESULT_TMP_FILE_FORMAT = "scan_result_%s.jpg";
    private static final int LOADER_ID_SAVING_BITMAP = 0x3332;
    /**
     * Result code the edit screen can return; onActivityResult treats it as a request to delete
     * the current image without asking the user again.
     */
    public static final int RESULT_DELETE_IMAGE = 8497; // 删除

    /**
     * Intent extra keys read in handleIntent; IMAGE_RES_DATA_LIST is also the key under which the
     * possibly changed list is returned to the caller.
     */
    public static final String IMAGE_RES_DATA_LIST = "image_res_data_list";
    public static final String IMAGE_CURRENT_INDEX = "image_current_index";
    public static final String HIDE_FOOTER = "hide_footer";
    public static final String OCR_ENABLE = "ocr_enable";

    private String mOwnerId;
    /**
     * Index into mImageResDatas of the image shown; every action button works on it, and
     * setPosition updates it when the user swipes.
     */
    private int mCurrentPosition = 0;
    private String mNoteBookId;
    private ArrayList<T> mImageResDatas;
    /**
     * Each path a bitmap was decoded from, kept without duplicates so onDestroy recycles each one
     * once.
     */
    private List<String> mBitmapsPath = new ArrayList<String>();
    private boolean mShouldHideFooter;
    /**
     * Set by any edit, retake or delete; finishing returns the list with RESULT_OK only when this
     * is true.
     */
    private boolean mIsMotify = false;
    private boolean mIsOcrEnable = true;
    private ScaleImageGallery mImageGallery;
    /**
     * File the edit screen writes its result into; created on the first edit and then reused,
     * since refreshData deletes the file after importing it.
     */
    private String mTempPath;
    /**
     * Listener and manager are created together on the first download; onDestroy unregisters the
     * listener only when the manager exists.
     */
    private IPullListener<BaseResourceMeta> mPullResourceListener;
    private PullResourceTaskManager mPullResourceTaskManager; // 图片下载
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must be read before the views are built, because initView sets the title from
        // the list size and picks footer and OCR visibility from the extras.
        super.onCreate(savedInstanceState);
        handleIntent();
        initContentView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit menu item is reused as a text button labelled save to local; its click is
        // handled on the action view, not in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.custom_edit_menu, menu);
        TextView menuView = (TextView) menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.title);
        YNoteFontManager.setTypeface(menuView);
        menuView.setText(R.string.scan_view_save_to_local);
        menuView.setTextColor(getResources().getColor(R.color.blue_text));
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mYNote.hasSdCard()) {
                    UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
                } else {
                    // Saves whatever file getImagePath picks for the current image, which can be a
                    // thumbnail while the full render is still downloading, or null when no file
                    // exists, in which case the loader reports failure.
                    String path = getImagePath(getPosition());
                    Bundle args = new Bundle();
                    args.putString(KEY_BITMAP_SAVING_PATH, path);
                    // restartLoader is used so each click starts a fresh BitmapSavingLoader
                    // instead of reusing one that already delivered its result.
                    getLoaderManager().restartLoader(LOADER_ID_SAVING_BITMAP, args,
                            ScanImageResPreviewAvtivity.this);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation takes the same path as back, so a changed list is returned in both
                // cases.
                dispatchFinishPreviewImage();
                break;
            default :
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        dispatchFinishPreviewImage();
    }

    @Override
    public void onDestroy() {
        // The listener reads mImageResDatas and shows dialogs on this activity, so it is removed
        // from the shared manager before the activity goes away.
        if (mPullResourceTaskManager != null) {
            mPullResourceTaskManager.removePullListener(mPullResourceListener);
        }
        super.onDestroy();
        // Decoded bitmaps are released by their source path once the activity itself is torn down.
        for (String path : mBitmapsPath) {
            ImageUtils.recycleBitmapFromUri(path);
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Unchecked cast: the extra is expected to be an ArrayList of the item type this activity
        // was declared with.
        mImageResDatas = (ArrayList<T>) intent.getSerializableExtra(IMAGE_RES_DATA_LIST);
        mCurrentPosition = intent.getIntExtra(IMAGE_CURRENT_INDEX, 0);
        mOwnerId = intent.getStringExtra("ownerId");
        mShouldHideFooter = intent.getBooleanExtra(HIDE_FOOTER, false);
        mNoteBookId = intent.getStringExtra("noteBook");
        mIsOcrEnable = intent.getBooleanExtra(OCR_ENABLE, true);
        // A missing or empty list closes the screen; finish only schedules the close, so onCreate
        // still goes on to build the views.
        if (null == mImageResDatas || mImageResDatas.isEmpty()) {
            finish();
        }
    }

    private void initContentView() {
        setContentView(R.layout.activity_scan_image_res_preview);
        initView();
    }

    private void initView() {
        mImageGallery = (ScaleImageGallery) findViewById(R.id.scale_gallery);
        refreshView();

        // Footer buttons all route through onClick; the whole footer is hidden when the caller
        // asked for it.
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.take_photo).setOnClickListener(this);

        View footer = findViewById(R.id.res_preview_footer);
        if (mShouldHideFooter) {
            footer.setVisibility(View.GONE);
        }

        final View ocrView = findViewById(R.id.ocr);
        // OCR is offered only when the caller allows it, the bulb editor is available and no owner
        // id was passed, where null and empty both count as none.
        boolean shouldShowOcr = mIsOcrEnable && mYNote.isBulbEditorAvailable() && TextUtils.isEmpty(mOwnerId);
        ocrView.setVisibility(shouldShowOcr ? View.VISIBLE : View.GONE);
        ocrView.setOnClickListener(this);
    }

    private int getImageCount() {
        return mImageResDatas.size();
    }

    /**
     * Picks the best local file for the render image, in the order full resource, big thumbnail,
     * thumbnail. Any outcome other than the full file also starts a download of the render image,
     * whose success refreshes the gallery; when none of the files exists, the download starts and
     * null is returned.
     */
    private String getImagePath(int position) {
        ScanImageResourceMeta imageResourceMeta = mImageResDatas.get(position).getRenderImageResourceMeta();
        String path = null;
        if (FileUtils.exist(mDataSource.getResourcePath(imageResourceMeta))) {
            path = mDataSource.getResourcePath(imageResourceMeta);
        } else if (FileUtils.exist(mDataSource.getBigResourceThumbnailPath(imageResourceMeta))){
            pullRenderImg(imageResourceMeta);
            path = mDataSource.getBigResourceThumbnailPath(imageResourceMeta);
        } else if (FileUtils.exist(mDataSource.getThumbnailPath(imageResourceMeta))) {
            pullRenderImg(imageResourceMeta);
            path = mDataSource.getThumbnailPath(imageResourceMeta);
        } else {
            pullRenderImg(imageResourceMeta);
        }
        return path;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.edit:
                dispatchEditImage();
                break;
            case R.id.take_photo:
                dispatchTakePhoto();
                break;
            case R.id.delete:
                dispatchDeleteImage();
                break;
            case R.id.ocr:
                dispatchOcr();
                break;
        }
    }

    /**
     * Edits the image at the current position, downloading its original first if needed.
     */
    private void dispatchEditImage() {
        tryToEditImage(mCurrentPosition);
    }

    /**
     * Hands the original image, the file to write the result into, and the item's current
     * enhancement type and quad to the processing screen; its answer comes back in
     * onActivityResult under EDIT_SCAN_IMAGE.
     */
    private void editImage(String originImagePath, String targetImagePath, int enhanceType, ScanQuad scanQuad) {
        Intent intent = new Intent(this, ScanImgProcessActivity.class);
        intent.putExtra("com.youdao.note.image.IMAGE_PATH", originImagePath);
        intent.putExtra("com.youdao.note.image.RESULT_IMAGE_PATH", targetImagePath);
        intent.putExtra("com.youdao.note.image.enhance_type", enhanceType);
        intent.putExtra("com.youdao.note.image.scan_quad", scanQuad);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_SCAN_IMAGE);
    }

    /**
     * Deletion runs only after the user confirms; cancel just closes the dialog.
     */
    private void dispatchDeleteImage() {
        new YDocDialogBuilder(this)
                .setTitle(getString(R.string.confirm_remove))
                .setMessage(getString(R.string.remove_tips))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrImage();
                    }
                }).setNegativeButton(R.string.cancel, null).show(getFragmentManager());
    }

    /**
     * Without a change the caller gets the default result and no list.
     */
    private void dispatchFinishPreviewImage() {
        if (mIsMotify) {
            Intent intent = getResultIntent();
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Updates the title and sets this activity as the gallery's provider again, which is done
     * after every change to the list or to an image file.
     */
    private void refreshView() {
        setTitle();
        mImageGallery.setDrawableRectProvider(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ActivityConsts.REQUEST_CODE.EDIT_SCAN_IMAGE:
                if (RESULT_OK == resultCode) {
                    // The edit screen returns the chosen enhancement type, 0 if absent, and the
                    // quad; refreshData imports the result file before the view is refreshed.
                    int enhanceType = data.getIntExtra("com.youdao.note.image.enhance_type", 0);
                    ScanQuad scanQuad = (ScanQuad)data.getSerializableExtra("com.youdao.note.image.scan_quad");
                    refreshData(enhanceType, scanQuad);
                    refreshView();
                } else if (RESULT_DELETE_IMAGE == resultCode) {
                    // Deletion requested from the edit screen skips the confirmation dialog used
                    // by the delete button.
                    deleteCurrImage();
                }
                break;
            case ActivityConsts.REQUEST_CODE.LOGIN:
                if (RESULT_OK == resultCode) {
                    // After a successful login, the login result is posted to the task manager, a
                    // sync runs if needed, and a toast tells the user OCR needs a sync first.
                    mTaskManager.updateResult(Consts.DATA_TYPE.LOGIN_SUCC, EmptyInstance.EMPTY_DATA, false);
                    getDelegate(SyncbarDelegate.class).syncIfNeed();
                    UIUtilities.showToast(this, R.string.ocr_needs_sync);
                } else {
                    UIUtilities.showToast(this, R.string.ocr_login_failed);
                }
                break;
            case ActivityConsts.REQUEST_CODE.GET_SCAN_IMAGE:
                // A retaken photo replaces both the origin and render metas of the current item in
                // place; its enhancement type and quad are left as they were.
                if (RESULT_OK == resultCode && null != data) {
                    mIsMotify = true;
                    ScanImageResData datas = (ScanImageResData) data.getSerializableExtra("image-datas");
                    ScanImageResData oldDatas = mImageResDatas.get(mCurrentPosition);
                    oldDatas.setOriginImageResourceMeta(datas.getOriginImageResourceMeta());
                    oldDatas.setRenderImageResourceMeta(datas.getRenderImageResourceMeta());
                    refreshView();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Deletes the current item and clamps the position. Example with three images at index 2:
     * after removal the count is 2, 2 <= 2, so the position becomes 1 and the title reads 2/2.
     * Deleting the last image leaves count 0 and position -1, and the screen finishes returning
     * the empty list.
     */
    private void deleteCurrImage() {
        if (deleteImage(mCurrentPosition)) {
            mIsMotify = true;
            int imageCount = getImageCount();
            if (imageCount <= mCurrentPosition) {
                mCurrentPosition = imageCount - 1;
            }
            refreshView();
            UIUtilities.showToast(ScanImageResPreviewAvtivity.this, R.string.delete_successed);

            if (getImageCount() == 0) {
                dispatchFinishPreviewImage();
            }
        } else {
            UIUtilities.showToast(ScanImageResPreviewAvtivity.this, R.string.delete_failed);
        }
    }

    /**
     * The render image counts as uploaded when it has a server version above zero and no unsynced
     * local change: version 3 with dirty false passes, version 0 fails.
     */
    private boolean isImageUploaded() {
        ScanImageResourceMeta imageMeta = mImageResDatas.get(getPosition()).getRenderImageResourceMeta();
        return imageMeta.getVersion() > 0 && !imageMeta.isDirty();
    }

    /**
     * Checks run in order: login first, then upload state, and only then network and account
     * checks in preOcr.
     */
    private void dispatchOcr() {
        if (!mYNote.isLogin()) {
            YDocDialogUtils.showOcrNeedsLoginDialog(this);
        } else if (!isImageUploaded()) {
            YDocDialogUtils.showOcrNeedsUploadedDialog(this);
        } else {
            preOcr();
        }
    }

    private void preOcr() {
        // Does nothing without a network. Senior accounts, or users who turned off the upgrade
        // tip, go straight to recognition; others see a reminder dialog whose confirm runs it.
        if (mYNote.checkNetworkAvailable()) {
            if (mYNote.isSeniorAccount() || mYNote.isNoMoreOcrUpgradeTip()) {
                ocrRecognizing(); // just do ocr
            } else {
                YDocDialogUtils.showOcrReminderDialog(this, new YDocDialogUtils.OcrReminderListener() {
                    @Override
                    public void dispatchOcr() {
                        ocrRecognizing();
                    }
                });
            }
        }
    }


    /**
     * Retakes the current image after confirmation; the camera is started with is_once set, and
     * its result arrives under GET_SCAN_IMAGE.
     */
    private void dispatchTakePhoto() {
        new YDocDialogBuilder(this)
                .setMessage(R.string.confirm_take_photo_again)
                .setPositiveButton(R.string.take_photo_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ScanImageResPreviewAvtivity.this, CameraActivity.class);
                        intent.putExtra("ownerId", mOwnerId);
                        intent.putExtra("is_once", true);
                        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.GET_SCAN_IMAGE);
                    }
                }).setNegativeButton(R.string.cancel, null).show(getFragmentManager());
    }

    /**
     * Sends only the current render image, as a one-element list, to the OCR task; the progress
     * dialog shown here is dismissed by both callbacks before any result or error is shown.
     */
    public void ocrRecognizing() {
        ScanImageResourceMeta imageMeta = mImageResDatas.get(getPosition()).getRenderImageResourceMeta();
        if (null == imageMeta) {
            UIUtilities.showToast(this, R.string.scan_ocr_single_failed);
        } else {
            List<ScanImageResourceMeta> metas = new ArrayList<ScanImageResourceMeta>();
            metas.add(imageMeta);

            YDocDialogUtils.showProgressInfoDialog(this, getString(R.string.scan_ocr_recognizing));

            mLogRecorder.addTime("OCRSingleImageTimes");
            mLogReporter.addLog(LogType.ACTION, "OCRSingleImage");

            mTaskManager.ocrForScanImageResourceMetas(metas, new OcrTask.OcrCallBack() {
                @Override
                public void onSuccess(OcrResult result) {
                    YDocDialogUtils.dismissProgressInfoDialog(ScanImageResPreviewAvtivity.this);
                    showOcrResult(result);
                }

                @Override
                public void onFail(Exception exception) {
                    YDocDialogUtils.dismissProgressInfoDialog(ScanImageResPreviewAvtivity.this);

                    if (exception instanceof ServerException) {
                        ServerException se = (ServerException) exception;
                        L.e(ScanImageResPreviewAvtivity.this, "Ocr failed " + se.toString());
                        // Hitting the OCR usage limit gets its own dialog and skips the generic
                        // failure toast.
                        if (se.getErrorCode() == ServerException.ERROR_CODE.OCR_USE_LIMIT) {
                            YDocDialogUtils.showOcrNotAvailableDialog(ScanImageResPreviewAvtivity.this);
                            return;
                        }
                    }

                    UIUtilities.showToast(ScanImageResPreviewAvtivity.this, R.string.scan_ocr_single_failed);
                }
            });
        }
    }

    /**
     * Opens the recognised text in ScanOcrResultActivity as an ACTION_SEND text, together with the
     * notebook id from the intent, so it can be used there.
     */
    private void showOcrResult(OcrResult ocrResult) {
        List<OcrResult.FailOcrData> failedData = ocrResult.getFailOcrDatas();
        String content = ocrResult.getContent();
        // Any failed entry, or empty text, counts as failure; text that OcrUtils judges empty gets
        // its own message instead.
        if ((null != failedData && failedData.size() > 0) || TextUtils.isEmpty(content)) {
            UIUtilities.showToast(this, getString(R.string.scan_ocr_single_failed));
        } else if (OcrUtils.isOcrResultEmpty(content)) {
            UIUtilities.showToast(this, R.string.ocr_result_empty);
        } else {
            Intent intent = new Intent(this, ScanOcrResultActivity.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putExtra("extra_flag_ocr", true);
            intent.putExtra("noteBook", mNoteBookId);
            startActivity(intent);
        }
    }

    /**
     * Only a toast is shown, because the gallery keeps showing a thumbnail or the default bitmap
     * while the render image downloads.
     */
    private void pullRenderImg(ScanImageResourceMeta imageResourceMeta) {
        if (null == mPullResourceTaskManager) {
            initPullResourceTaskManager();
        }
        UIUtilities.showToast(this, R.string.scan_download_render_img);
        mPullResourceTaskManager.pull(imageResourceMeta, mPullResourceTaskManager, imageResourceMeta.getResourceId(),
                hashCode());
    }

    /**
     * Blocks with a loading dialog, because editing cannot start until the original arrives; the
     * listener dismisses it when a result for the current item's original comes back.
     */
    private void downloadResource(ScanImageResourceMeta imageResourceMeta) {
        if (null == mPullResourceTaskManager) {
            initPullResourceTaskManager();
        }
        YDocDialogUtils.showLoadingDialog(this);
        mPullResourceTaskManager.pull(imageResourceMeta, mPullResourceTaskManager, imageResourceMeta.getResourceId(),
                hashCode());
    }

    /**
     * Results are matched by resource id against the item at the current position when the
     * callback runs, so a result for another item is ignored. An original image opens the editor
     * on success or shows download failed; a render image refreshes the gallery on success or
     * shows its own failure toast.
     */
    private void initPullResourceTaskManager() {
        mPullResourceListener = new IPullListener<BaseResourceMeta>() {
            @Override
            public void onSucceed(BaseResourceMeta data) {
                ScanImageResData resourceData = mImageResDatas.get(mCurrentPosition);
                if (data instanceof ScanImageResourceMeta) {
                    String resId = data.getResourceId();
                    if (resId.equals(resourceData.getOriginImageResourceMeta().getResourceId())) {
                        YDocDialogUtils.dismissLoadingDialog(ScanImageResPreviewAvtivity.this);
                        editImage(resourceData);
                    } else if (resId.equals(resourceData.getRenderImageResourceMeta().getResourceId())) {
                        refreshView();
                    }
                }
            }

            @Override
            public void onProgress(BaseResourceMeta data, int percentage) {}

            @Override
            public void onFailed(BaseResourceMeta data, Exception exception) {
                ScanImageResData resourceData = mImageResDatas.get(mCurrentPosition);
                if (data instanceof ScanImageResourceMeta) {
                    String resId = data.getResourceId();
                    if (resId.equals(resourceData.getOriginImageResourceMeta().getResourceId())) {
                        YDocDialogUtils.dismissLoadingDialog(ScanImageResPreviewAvtivity.this);
                        UIUtilities.showToast(ScanImageResPreviewAvtivity.this, R.string.download_failed);
                    } else if (resId.equals(resourceData.getRenderImageResourceMeta().getResourceId())) {
                        UIUtilities.showToast(ScanImageResPreviewAvtivity.this,
                                R.string.scan_download_render_img_failed);
                    }
                }
            }
        };
        // The manager comes from getInstance and outlives this screen, which is why onDestroy must
        // remove the listener added here.
        mPullResourceTaskManager = PullResourceTaskManager.getInstance(mDataSource);
        mPullResourceTaskManager.addPullListener(mPullResourceListener);
    }

    /**
     * Opens the editor on the item's original image file, writing to mTempPath.
     */
    private void editImage(ScanImageResData resourceMeta) {
        if (null == mTempPath) {
            // The temp name is fixed on first use, e.g. scan_result_ followed by the current
            // milliseconds and .jpg, under the data source's temp cache.
            mTempPath = mDataSource.getTempFileCache().getAbsolutePath(
                    String.format(RESULT_TMP_FILE_FORMAT,
                            System.currentTimeMillis()));
        }
        editImage(mDataSource.getResourcePath(resourceMeta.getOriginImageResourceMeta()), mTempPath,
                resourceMeta.getEnhanceType(), resourceMeta.getScanQuad());
    }

    private Intent getResultIntent() {
        Intent intent = new Intent();
        intent.putExtra(IMAGE_RES_DATA_LIST, mImageResDatas);
        return intent;
    }

    /**
     * Deletes both the origin and render resources from the data source, then removes the list
     * entry; the method returns true in every case.
     */
    private boolean deleteImage(int index) {
        T resData = mImageResDatas.get(index);
        mDataSource.deleteResource(resData.getOriginImageResourceMeta());
        mDataSource.deleteResource(resData.getRenderImageResourceMeta());
        mImageResDatas.remove(index);
        return true;
    }

    /**
     * A missing original is downloaded first, and the pull listener opens the editor once it
     * arrives; otherwise the editor opens at once.
     */
    private void tryToEditImage(int position) {
        ScanImageResData resourceData = mImageResDatas.get(position);
        ScanImageResourceMeta originResourceMeta = resourceData.getOriginImageResourceMeta();
        String path = mDataSource.getResourcePath(originResourceMeta);
        if (!FileUtils.exist(path)) {
            // 如果原图不存在，需要更新原图
            downloadResource(originResourceMeta);
        } else {
            editImage(resourceData);
        }
    }

    /**
     * Imports the edited temp file as a new scan image resource at the user's image quality,
     * deletes the temp file, and points the current item's render meta, enhancement type and quad
     * at the new values. Nothing changes when no temp file exists; an IOException leaves the item
     * untouched and shows a save-failure toast.
     */
    private void refreshData(int enhanceType, ScanQuad scanQuad) {
        if (null != mTempPath && FileUtils.exist(mTempPath)) {
            try {
                ScanImageResourceMeta imageResourceMeta = ImageUtils.saveScanImage(
                        Uri.fromFile(new File(mTempPath)), mOwnerId, mYNote.getImageQuality(), true);
                FileUtils.deleteFile(mTempPath);
                ScanImageResData resourceData = mImageResDatas.get(mCurrentPosition);
                resourceData.setRenderImageResourceMeta(imageResourceMeta);
                resourceData.setEnhanceType(enhanceType);
                resourceData.setScanQuad(scanQuad);
                mIsMotify = true;
            } catch (IOException e) {
                e.printStackTrace();
                UIUtilities.showToast(this, R.string.save_image_fail);
            }
        }
    }

    /**
     * Returns null for positions outside the list, so getPrevDrawableRect at index 0 and
     * getNextDrawableRect at the last index yield null. The bitmap is decoded at the size
     * computeHighResImageSize picks; a null path or a missing file falls back to the default
     * bitmap.
     */
    private CanvasView.DrawableRectProvider.DrawableRect getDrawableRect(int position) {
        CanvasView.DrawableRectProvider.DrawableRect drawableRect = null;
        if (position >= 0 && position < getImageCount()) {
            String uriPath = getImagePath(position);
            Bitmap bitmap = null;
            if (uriPath != null) {
                try {
                    ImageUtils.Size size = ImageUtils.Size.computeHighResImageSize(uriPath);
                    bitmap = ImageUtils.getBitmapFromUri(uriPath, size.width, size.height, true);
                    // Remembered only after the decode call returns, so onDestroy can recycle it.
                    if (!mBitmapsPath.contains(uriPath)) {
                        mBitmapsPath.add(uriPath);
                    }
                } catch (FileNotFoundException e) {
                    L.e(this, e.toString());
                }
            }
            if (bitmap == null) {
                bitmap = ImageUtils.getDefaultBitmap();
            }
            drawableRect = new TransitDrawableRect(bitmap);
        }
        return drawableRect;
    }

    private void setTitle() {
        // Title is one-based position over count, e.g. index 0 of 3 images shows 1/3.
        setYNoteTitle((mCurrentPosition + 1) + "/" + getImageCount());
    }

    /**
     * Wraps a decoded bitmap for the gallery and reports its pixel size; a null bitmap gives 0 by
     * 0 and draws nothing.
     */
    private class TransitDrawableRect implements CanvasView.DrawableRectProvider.DrawableRect {
        private Bitmap bitmap;
        private int width;
        private int height;
        
        public TransitDrawableRect(Bitmap bm) {
            bitmap = bm;
            if (bitmap == null) {
                width = height = 0;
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
        public void draw(Canvas canvas, Rect destRect, Paint paint) {
            if (bitmap != null) {
                // Bitmaps 720 pixels wide or narrower are drawn 1.5 times larger around the centre
                // of destRect. Example: destRect 0,0,100,200 has centre 50,100 and maps to
                // -25,-50,125,250, so the image overflows the target by a quarter on each side.
                if (width <= 720) {
                    Matrix matrix = new Matrix();
                    float px = destRect.exactCenterX();
                    float py = destRect.exactCenterY();
                    matrix.postTranslate(-px, -py);
                    matrix.postScale(1.5f, 1.5f);
                    matrix.postTranslate(px, py);
                    RectF rect = new RectF(destRect);
                    matrix.mapRect(rect);
                    canvas.drawBitmap(bitmap, null, rect, paint);
                } else {
                    canvas.drawBitmap(bitmap, null, destRect, paint);
                }
            }
        }     
    }

    /**
     * The three provider methods give the current image and its neighbours at index minus one and
     * plus one.
     */
    @Override
    public CanvasView.DrawableRectProvider.DrawableRect getDrawableRect() {
        return getDrawableRect(mCurrentPosition);
    }

    @Override
    public CanvasView.DrawableRectProvider.DrawableRect getPrevDrawableRect() {
        return getDrawableRect(mCurrentPosition - 1);
    }

    @Override
    public CanvasView.DrawableRectProvider.DrawableRect getNextDrawableRect() {
        return getDrawableRect(mCurrentPosition + 1);
    }

    /**
     * Called with the new index when the gallery changes image; keeps the shared index and the
     * title in step.
     */
    @Override
    public void setPosition(int position) {
        mCurrentPosition = position;
        setTitle();
    }

    @Override
    public int getPosition() {
        return mCurrentPosition;
    }

    /**
     * Only the saving loader id with arguments yields a loader; any other request returns null.
     */
    @Override
    public Loader<String> onCreateLoader(final int id, final Bundle args) {
        Loader<String> loader = null;
        if (LOADER_ID_SAVING_BITMAP == id && args != null) {
            String path = args.getString(KEY_BITMAP_SAVING_PATH);
            loader = new BitmapSavingLoader(this, path);
        }
        return loader;
    }

    /**
     * A null result means there was no source path or the copy failed.
     */
    @Override
    public void onLoadFinished(final Loader<String> loader, final String data) {
        if (null != data) {
            UIUtilities.showToast(getBaseContext(), R.string.save_image_sucess);
        } else {
            UIUtilities.showToast(getBaseContext(), R.string.save_image_fail);
        }
    }

    @Override
    public void onLoaderReset(final Loader<String> loader) {

    }

    /**
     * Copies an image file into the public directory on a background thread and registers it with
     * the media store, reporting the saved path or null.
     */
    static class BitmapSavingLoader extends OneTimeAsyncTaskLoader<String> {
        private YNoteActivity mActivity;

        private String mPath;

        /**
         * True until a result has been delivered; guards onStartLoading so the save is not
         * repeated.
         */
        private boolean mIsNewTask;

        public BitmapSavingLoader(YNoteActivity context, String path) {
            super(context);
            mActivity = context;
            mPath = path;
            mIsNewTask = true;
        }

        @Override
        protected void onStartLoading() {
            // The progress dialog and the load start only for a new task; a later start after
            // delivery does nothing.
            if (mIsNewTask) {
                YDocDialogUtils.showProgressInfoDialog(mActivity, mActivity.getString(R.string.scan_saving_bitmap));
                super.onStartLoading();
            }
        }

        @Override
        public String loadInBackground() {
            String savedPath = null;
            if (null != mPath) {
                try {
                    // The copy is named after the current time with a .jpg ending; a null source
                    // path or an IOException yields null.
                    savedPath = ((ScanImageResPreviewAvtivity) mActivity).mYNote.getPublicDir()
                            + File.separator + StringUtils.currentTimeStr() + ".jpg";
                    FileUtils.copyFile(mPath, savedPath);
                    ImageUtils.addImageToMedia(mActivity, savedPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    savedPath = null;
                }
            }
            return savedPath;
        }

        @Override
        public void deliverResult(String data) {
            // The dialog is dismissed before delivering so it closes whatever the outcome, and the
            // task is marked done so later starts do not reload.
            YDocDialogUtils.dismissProgressInfoDialog(mActivity);
            mIsNewTask = false;
            super.deliverResult(data);
        }
    }
}
