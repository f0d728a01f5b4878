/*
 * Shows the image notes of the current note's notebook as a swipeable, zoomable gallery. The
 * current image can be saved to the public directory, opened at full size (after downloading the
 * original if needed) or sent for OCR. The gallery pulls each bitmap through a
 * DrawableRectProvider that reads the cached thumbnail, then the cached original. When neither
 * decodes, it asks the thumbnail manager to load the file and installs a fresh provider when that
 * load succeeds. mCurrentPos, mImageList and mNoteMeta are shared: swiping moves mNoteMeta to the
 * shown image, so share, save, OCR and download all act on it. Listeners registered in
 * onCreateIfNeed are removed in onDestroyIfNeed.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.data.NoteBitmapWrapper;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.StatePopMenuItem;
import com.youdao.note.data.YDocImageFileUtil;
import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogType;
import com.youdao.note.scan.OcrUtils;
import com.youdao.note.scan.ScanOcrResultActivity;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.LocalTask;
import com.youdao.note.task.local.DownloadFileTaskManager;
import com.youdao.note.task.network.ocr.OcrTask;
import com.youdao.note.task.network.ydoc.LoadYDocImageFileThumbnailManager;
import com.youdao.note.ui.ScaleImageGallery;
import com.youdao.note.ui.dialog.DownloadProgressDialog;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.scale.CanvasView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives two kinds of callbacks: IPullListener for thumbnail loads and DownloadYDocFileListener
 * for original-file downloads. Each handler acts only when the event's id matches the note
 * currently shown.
 */
public class YDocImageFileViewerActivity extends BaseFileViewActivity implements IPullListener<NoteBitmapWrapper>,
        DownloadFileTaskManager.DownloadYDocFileListener {

    /**
     * Index into mImageList of the image on screen. initImageList sets it to the opened note and
     * setPosition moves it on swipe; the provider reads the neighbours at mCurrentPos - 1 and + 1.
     */
    private int mCurrentPos;
    private ScaleImageGallery mImagePreView;
    /**
     * Image notes of the notebook in the order the data source lists them. It holds the opened
     * note even if it is encrypted, but no other encrypted note.
     */
    private LinkedList<ImageWrapper> mImageList;
    private LoadYDocImageFileThumbnailManager mDownloadThumbnailManager;
    private YNoteProgressDialog mIsLoadingPd = null;
    /**
     * Spinner shown while the current image's thumbnail is being fetched; hidden once a bitmap
     * decodes or when the device is offline.
     */
    private View mLoadingView;
    private ViewGroup mFooter;

    /**
     * Id of the OCR popup entry; onPopupMenuItemClick matches it and passes every other id to the
     * base class.
     */
    private static final int ID_POP_MENU_OCR = 1009;

    @Override
    public void onCreateIfNeed() {
        // Reads mNoteMeta.getTitle(), so mNoteMeta must already be set when this runs.
        updatePageWhenMetaChange();
        mDownloadThumbnailManager = LoadYDocImageFileThumbnailManager.getInstance();
        // Both managers are singletons; the registrations here are undone in onDestroyIfNeed so
        // they stop calling into a finished activity.
        mDownloadThumbnailManager.registerListener(this);
        mDownloadFileManager = DownloadFileTaskManager.getInstance();
        mDownloadFileManager.registerListener(this);
        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        // The dialog's scale is 0..100, and onDownloadYDocFileProgressUpdate hands the manager's
        // progress value to it unchanged.
        mDownloadingPd.setMax(100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            // mNoteMeta follows the gallery position, so this shares the image currently shown
            // rather than the one first opened.
            mEntrySharer.shareNoteMeta(mNoteMeta);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyIfNeed() {
        super.onDestroyIfNeed();
        if (mDownloadThumbnailManager != null) {
            mDownloadThumbnailManager.unRegisterListener(this);
        }
        if (mDownloadFileManager != null) {
            // Cancels only the download for the note shown now, before unregistering, so its
            // progress dialog gets no further updates.
            mDownloadFileManager.cancel(mNoteMeta);
            mDownloadFileManager.unRegisterListener(this);
        }
    }

    @Override
    protected void addNotePopMenuItemsIfNeed(List<StatePopMenuItem> menuList) {
        super.addNotePopMenuItemsIfNeed(menuList);

        // The OCR entry is offered only when the bulb editor is available and the note has no
        // owner id (null or empty both count as none).
        if (mYNote.isBulbEditorAvailable() && TextUtils.isEmpty(mNoteMeta.getOwnerId())) {
            // Inserting at size() appends the entry after everything the base class added.
            int position = menuList.size();
            menuList.add(position, new StatePopMenuItem(ID_POP_MENU_OCR, R.string.scan_ocr, R.drawable.scan_ocr));
        }
    }

    @Override
    protected void onPopupMenuItemClick(int itemId) {
        switch (itemId) {
            case ID_POP_MENU_OCR:
                // Gate order is network, then login, then upload state. A failed login or dirty
                // check shows its dialog and breaks without starting OCR.
                if (mYNote.checkNetworkAvailable()) {
                    if (!mYNote.isLogin()) {
                        YDocDialogUtils.showOcrNeedsLoginDialog(this);
                        break;
                    }
                    if (mNoteMeta.isDirty()) {
                        YDocDialogUtils.showOcrNeedsUploadedDialog(this);
                        break;
                    }
                    preOcr();
                }
                break;
            default:
                super.onPopupMenuItemClick(itemId);
                break;
        }
    }

    private void preOcr() {
        // Senior accounts, and users who turned off the upgrade tip, go straight to recognition.
        // Everyone else first sees the reminder dialog, whose dispatchOcr callback starts it.
        if (mYNote.isSeniorAccount() || mYNote.isNoMoreOcrUpgradeTip()) {
            ocrRecognizing();
        } else {
            YDocDialogUtils.showOcrReminderDialog(this, new YDocDialogUtils.OcrReminderListener() {

                @Override
                public void dispatchOcr() {
                    ocrRecognizing();
                }

            });
        }
    }

    private void ocrRecognizing() {
        // Checked again because this may run later from the reminder dialog callback, after
        // connectivity has changed.
        if (!mYNote.checkNetworkAvailable()) {
            return;
        }

        if (mNoteMeta == null) {
            UIUtilities.showToast(this, R.string.scan_ocr_single_failed);
            return;
        }

        // The progress dialog opens before the request is sent, and both onSuccess and onFail
        // dismiss it first.
        YDocDialogUtils.showProgressInfoDialog(this, getString(R.string.scan_ocr_recognizing));
        mLogRecorder.addTime("OCRSingleImageTimes");
        mLogReporter.addLog(LogType.ACTION, "OCRSingleImage");
        // Only the note id is sent, not the local file, which matches onPopupMenuItemClick
        // refusing notes with unsent local changes.
        mTaskManager.ocrForImg(mNoteMeta.getNoteId(), new OcrTask.OcrCallBack() {

            @Override
            public void onSuccess(OcrResult result) {
                YDocDialogUtils.dismissProgressInfoDialog(YDocImageFileViewerActivity.this);
                showOcrResult(result);
            }

            @Override
            public void onFail(Exception e) {
                YDocDialogUtils.dismissProgressInfoDialog(YDocImageFileViewerActivity.this);
                // Only a ServerException carrying OCR_USE_LIMIT gets its own dialog and returns.
                // Any other failure, including a null exception, falls through to the generic
                // failure toast.
                if (null != e && e instanceof ServerException) {
                    ServerException se = (ServerException) e;
                    L.e(YDocImageFileViewerActivity.this, "Ocr failed " + se.toString());
                    // error code for OCR not being available to this account
                    if (se.getErrorCode() == ServerException.ERROR_CODE.OCR_USE_LIMIT) {
                        YDocDialogUtils.showOcrNotAvailableDialog(YDocImageFileViewerActivity.this);
                        return;
                    }
                }
                UIUtilities.showToast(YDocImageFileViewerActivity.this, R.string.scan_ocr_single_failed);
            }

        });
    }

    private void showOcrResult(OcrResult ocrResult) {
        List<OcrResult.FailOcrData> failedData = ocrResult.getFailOcrDatas();
        String content = ocrResult.getContent();
        // Any failed entry counts as failure even with text present. For example, one FailOcrData
        // plus content "abc" still shows the failure toast. Empty content fails as well.
        if ((null != failedData && failedData.size() > 0) || TextUtils.isEmpty(content)) {
            UIUtilities.showToast(this, getString(R.string.scan_ocr_single_failed));
        } else {
            // Content can be non-empty yet judged empty by OcrUtils; that case gets its own
            // message instead of opening the result screen.
            if (OcrUtils.isOcrResultEmpty(content)) {
                UIUtilities.showToast(this, R.string.ocr_result_empty);
            } else {
                // The result screen receives the text as an ACTION_SEND extra, along with the
                // current note's notebook and the OCR flag, so it can act on the recognized text.
                Intent intent = new Intent(this, ScanOcrResultActivity.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.putExtra("noteBook", mNoteMeta.getNoteBook());
                intent.putExtra("extra_flag_ocr", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the footer's save and view-original buttons; every other view id goes to the
        // base class.
        switch (v.getId()) {
            case R.id.menu_save:
                onSaveImageClick();
                break;
            case R.id.menu_view_ori:
                onMenuOriginalImageClick();
                break;
            default:
                super.onClick(v);
                break;
        }

    }

    @Override
    protected void updateMeta() {
        // A non-null meta reinstalls the provider so the gallery decodes again from the cache; a
        // null meta closes the viewer.
        if (mNoteMeta != null) {
            setDrawableRectProvider();
        } else {
            finish();
        }
    }

    private void onSaveImageClick() {
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            return;
        }

        // Prefers the cached thumbnail and falls back to the original. If neither file exists, the
        // method returns with no message.
        String path = mDataSource.getNoteCache(mNoteMeta.getDomain())
                .getAbsolutePath(YDocImageFileUtil.genThumbnailRelativePath(mNoteMeta));
        if (!FileUtils.exist(path)) {
            path = getOriPath(mNoteMeta);
        }

        if (FileUtils.exist(path)) {
            final String existPath = path;
            // The saving dialog opens before the task runs, and both onSucceed and onFailed
            // dismiss it.
            showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
            LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {

                @Override
                protected Boolean onExecute() throws Exception {
                    // The destination is the public directory plus "thumb-" and the note title, so
                    // saving the same image again targets the same file.
                    String dst = mYNote.getPublicDir() + File.separator + "thumb-" + mNoteMeta.getTitle();
                    FileUtils.copyFile(existPath, dst);
                    // Registers the copy with the media store so gallery apps can list it.
                    ImageUtils.addImageToMedia(YDocImageFileViewerActivity.this, dst);
                    return true;
                }

                @Override
                protected void onFailed(Exception e) {
                    // With an exception the copy itself failed. With no exception, an online
                    // device is told the save happens after download, and the reinstalled provider
                    // leads checkMetaLoadedStatus to request the thumbnail if the current image is
                    // unloaded.
                    if (e != null) {
                        UIUtilities.showToast(mYNote, R.string.failed_save_resource);
                        L.e(this, "Save image failed", e);
                    } else if (mYNote.isNetworkAvailable()) {
                        UIUtilities.showToast(mYNote, R.string.will_save_when_downloaded);
                        setDrawableRectProvider();
                    } else {
                        UIUtilities.showToast(mYNote, R.string.network_error);
                    }
                    dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                }

                @Override
                protected void onSucceed(Boolean result) {
                    dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                    mLogRecorder.addTime("SavePhotoTimes");
                    mLogReporter.addLog(LogType.ACTION, "SavePhoto");
                    UIUtilities.showToast(mYNote, R.string.save_image_sucess);
                }
            };
            task.execute();
        }
    }

    private void onMenuOriginalImageClick() {
        // A local original opens at once. Otherwise, when online, a download starts and the
        // progress dialog's dismiss listener opens the image once the file exists.
        String path = getOriPath(mNoteMeta);
        if (FileUtils.exist(path)) {
            viewOriginalImage(path);
        } else {
            if (mYNote.isNetworkAvailable()) {
                showDownloadDialog();
                try {
                    mDownloadFileManager.download(mNoteMeta);
                } catch (ServerException e) {
                    // A ServerException from starting the download is only logged here.
                    L.e(this, e.toString());
                }
            } else {
                UIUtilities.showToast(this, R.string.network_error);
            }
        }
    }

    private void viewOriginalImage(String path) {
        // The viewer receives the title and absolute path through the "imgName" and "imgPath"
        // extras.
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putExtra("imgName", mNoteMeta.getTitle());
        intent.putExtra("imgPath", path);
        startActivity(intent);
        mLogRecorder.addTime("ViewOriPicTimes");
        mLogReporter.addLog(LogType.ACTION, "ViewOriPic");
    }

    private void initImageList() {
        // Recreated on each call, so calling again replaces the list rather than appending to it.
        mImageList = new LinkedList<ImageWrapper>();
        if (mNoteMeta != null) {
            List<NoteMeta> noteMetas = mDataSource.listNotesAsList(mNoteMeta.getNoteBook());
            for (NoteMeta meta : noteMetas) {
                // Only notes whose title is an image name are kept. For example, notebook [a.jpg,
                // b.txt, c.png (opened), d.jpg (encrypted)] yields [a.jpg, c.png] with mCurrentPos
                // = 1.
                if (FileUtils.isImage(meta.getTitle())) {
                    if (meta.getNoteId().equals(mNoteMeta.getNoteId())) {
                        mImageList.add(new ImageWrapper(meta));
                        // If the opened note is never matched, mCurrentPos keeps its previous
                        // value, which is 0 on first use.
                        mCurrentPos = mImageList.size() - 1;
                    } else if (!meta.isEncrypted()) {
                        mImageList.add(new ImageWrapper(meta));
                    }
                }
            }
        }
    }

    private void initView() {
        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        View viewOriButton = findViewById(R.id.menu_view_ori);
        // Both footer buttons route to this activity's onClick, which dispatches on view id.
        viewOriButton.setOnClickListener(this);
        View viewSaveButton = findViewById(R.id.menu_save);
        viewSaveButton.setOnClickListener(this);

        // Cached for the base class, which also looks these ids up again through the
        // getActionBar…Button methods below.
        mActionBarMoveButton = findViewById(R.id.menu_move);
        mActionBarMoreButton = findViewById(R.id.menu_more);
        mActionBarFavoriteButton = findViewById(R.id.menu_favorite);

        mLoadingView = findViewById(R.id.loading);

        mImagePreView = (ScaleImageGallery) findViewById(R.id.scale_gallery);
        // A tap on the gallery toggles full-screen mode instead of opening anything.
        mImagePreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
        setCustomActionBar();
    }

    private void setCustomActionBar() {
        ActionBar bar = getActionBar();
        // Reads mNoteMeta, so the meta must be loaded before the content view is built.
        String title = mNoteMeta.getTitle();
        bar.setTitle(title);
    }

    private void setDrawableRectProvider() {
        // Each call installs a new provider, and the gallery uses it to fetch the current,
        // previous and next images. Every fetch decodes from disk again through
        // innerGetDrawableRect. At the list edges the neighbour index falls out of range and
        // yields null; for example, at mCurrentPos 0 the previous index is -1.
        mImagePreView.setDrawableRectProvider(new CanvasView.DrawableRectProvider() {

            @Override
            public CanvasView.DrawableRectProvider.DrawableRect getDrawableRect() {
                return innerGetDrawableRect(mCurrentPos);
            }

            @Override
            public CanvasView.DrawableRectProvider.DrawableRect getPrevDrawableRect() {
                return innerGetDrawableRect(mCurrentPos - 1);
            }

            @Override
            public CanvasView.DrawableRectProvider.DrawableRect getNextDrawableRect() {
                return innerGetDrawableRect(mCurrentPos + 1);
            }

            @Override
            public void setPosition(int position) {
                // Out-of-range positions are ignored. A valid swipe moves mNoteMeta and mNoteId to
                // the new image, so the title, menus and downloads follow it.
                if (position >= 0 && position < mImageList.size()) {
                    mCurrentPos = position;
                    ImageWrapper wrapper = mImageList.get(position);
                    mNoteMeta = wrapper.meta;
                    mNoteId = mNoteMeta.getNoteId();

                    // Uses the wrapper's loaded flag as set by the last innerGetDrawableRect call
                    // for that position.
                    checkMetaLoadedStatus(wrapper);
                    updatePageWhenMetaChange();
                }
            }

            @Override
            public int getPosition() {
                return mCurrentPos;
            }
        });
    }

    private void updatePageWhenMetaChange() {
        // The screen title follows the note currently shown.
        setYNoteTitle(mNoteMeta.getTitle());
    }

    private Bitmap getBitmap(NoteMeta meta) {
        Bitmap bm = null;

        // Thumbnail first, then the original. If both are missing, decoding throws
        // FileNotFoundException, which is logged and leaves null.
        String path = mDataSource.getNoteCache(meta.getDomain()).getAbsolutePath(
                YDocImageFileUtil.genThumbnailRelativePath(meta));
        if (!FileUtils.exist(path)) {
            path = getOriPath(meta);
        }
        if (!TextUtils.isEmpty(path)) {
            try {
                // Decodes at the size ImageUtils.Size.computeSize reports for the file.
                ImageUtils.Size size = ImageUtils.Size.computeSize(path);
                bm = ImageUtils.getBitmapFromUri(path, size.width, size.height, true);
                // Only the exact endings ".PNG" and ".png" match. Such images are drawn onto an
                // opaque white ARGB_8888 bitmap so transparent areas show white.
                if (bm != null && (path.endsWith(".PNG") || path.endsWith(".png"))) {
                    Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    Canvas cv = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    cv.drawBitmap(bm, 0, 0, paint);

                    bm = bitmap;
                }
            } catch (FileNotFoundException e) {
                L.e(this, "load image failed", e);
            }
        }
        return bm;
    }

    private CanvasView.DrawableRectProvider.DrawableRect innerGetDrawableRect(int position) {
        CanvasView.DrawableRectProvider.DrawableRect rect = null;

        // Returns null for indexes outside the list, which the provider uses to signal that no
        // neighbour exists.
        if (position >= 0 && position < mImageList.size()) {
            ImageWrapper wrapper = mImageList.get(position);
            Bitmap bm = getBitmap(wrapper.meta);
            if (bm == null) {
                // A missing file gives the default placeholder and marks the wrapper unloaded, so
                // a later check requests it.
                bm = ImageUtils.getDefaultBitmap();
                wrapper.loaded = false;
            } else {
                wrapper.loaded = true;
            }
            // Only the current position triggers the loading check, so decoding neighbours for
            // swipe preview does not start network loads.
            if (position == mCurrentPos) {
                checkMetaLoadedStatus(wrapper);
            }
            rect = new TransitDrawableRect(bm);
        }

        return rect;
    }

    private void checkMetaLoadedStatus(ImageWrapper wrapper) {
        // Loaded hides the spinner. Unloaded and online shows it and requests a thumbnail at the
        // default screen size. Unloaded and offline shows a toast and hides it.
        if (wrapper.loaded) {
            mLoadingView.setVisibility(View.INVISIBLE);
        } else {
            if (mYNote.isNetworkAvailable()) {
                mLoadingView.setVisibility(View.VISIBLE);
                mDownloadThumbnailManager.load(wrapper.meta, YNoteApplication.DEFAULT_SCREEN_WIDTH,
                        YNoteApplication.DEFAULT_SCREEN_HEIGHT);
            } else {
                UIUtilities.showToast(this, R.string.network_error);
                mLoadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSucceed(NoteBitmapWrapper data) {
        // Loads for other notes are ignored. A match on the current note hides the spinner and
        // reinstalls the provider so the new cached file is decoded.
        if (mNoteMeta != null && data.resId.equals(mNoteMeta.getNoteId()) && FileUtils.isImage(mNoteMeta.getTitle())) {
            mLoadingView.setVisibility(View.INVISIBLE);
            setDrawableRectProvider();
        }
    }

    @Override
    public void onFailed(NoteBitmapWrapper data, Exception e) {
        // do nothing
    }

    @Override
    public void onProgress(NoteBitmapWrapper data, int progress) {
        // do nothing
    }

    private void toggleFullScreen() {
        AlphaAnimation aa;
        // Action bar visibility decides the direction. Hiding fades the footer out over 500 ms and
        // dims the system bars on API 14+; showing restores both.
        if (getActionBar().isShowing()) {
            aa = new AlphaAnimation(1, 0);
            aa.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The footer stays laid out while fading and is removed only once the fade-out
                    // ends.
                    mFooter.setVisibility(View.GONE);

                }
            });
            getActionBar().hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mImagePreView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mImagePreView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            getActionBar().show();
            aa = new AlphaAnimation(0, 1);
            aa.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFooter.setVisibility(View.VISIBLE);
                }
            });
        }
        aa.setDuration(500);
        // Drops any fade still running before the new one starts, so quick repeated taps do not
        // overlap.
        mFooter.clearAnimation();
        mFooter.startAnimation(aa);
    }

    @Override
    protected void initContentView() {
        // The layout must be set before initView, which looks up every view in it.
        setContentView(R.layout.ydoc_image_note_viewer);
        initView();
    }

    @Override
    protected View getActionBarMoveButton() {
        return findViewById(R.id.menu_move);
    }

    @Override
    protected View getActionBarMoreButton() {
        return findViewById(R.id.menu_more);
    }

    @Override
    protected View getActionBarFavoriteButton() {
        return findViewById(R.id.menu_favorite);
    }

    @Override
    protected View getActionBarCommentButton() {
        return findViewById(R.id.menu_comment);
    }

    @Override
    protected View getFooterView() {
        // The footer built in initView, which toggleFullScreen fades in and out.
        return mFooter;
    }

    @Override
    protected void onPasswordVerified() {
        // do nothing
    }

    /**
     * Pairs a note with whether its last decode found a real file. False means the placeholder was
     * shown and a thumbnail load is needed.
     */
    private static class ImageWrapper {
        boolean loaded = false;
        NoteMeta meta;

        ImageWrapper(NoteMeta meta) {
            this.meta = meta;
        }
    }

    /**
     * Captures the bitmap's size when built. A null bitmap reports 0×0 and draws nothing.
     */
    private class TransitDrawableRect implements CanvasView.DrawableRectProvider.DrawableRect {
        private Bitmap bitmap;
        private int width, height;

        public TransitDrawableRect(Bitmap bm) {
            bitmap = bm;
            if (bitmap == null) {
                this.width = 0;
                this.height = 0;
            } else {
                this.width = bitmap.getWidth();
                this.height = bitmap.getHeight();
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
                // A null source rect scales the whole bitmap into the target rect the gallery
                // supplies.
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
        }
    }

    private String getOriPath(NoteMeta meta) {
        // The original file's location in the note cache for the note's domain. It serves as the
        // fallback in getBitmap and as the existence check after download.
        return mDataSource.getNoteCache(meta.getDomain()).getAbsolutePath(meta.genRelativePath());
    }

    @Override
    protected Bitmap getIconForShare() {
        // Tries the thumbnail, then the original, then the snippet. The first existing file is
        // decoded within 200×200.
        String path = YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain())
                .getAbsolutePath(YDocImageFileUtil.genThumbnailRelativePath(mNoteMeta));

        if (!FileUtils.exist(path)) {
            path = getOriPath(mNoteMeta);
        }

        if (!FileUtils.exist(path)) {
            path = YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain())
                    .getAbsolutePath(YDocImageFileUtil.genSnippetRelativePath(mNoteMeta));
        }

        Bitmap bm = null;
        if (FileUtils.exist(path)) {
            try {
                bm = ImageUtils.getBitmapFromUri(path, 200, 200, true);
            } catch (FileNotFoundException e) {
                // An unreadable or missing file gives the default bitmap, so callers get a bitmap
                // even when every file is absent.
                bm = ImageUtils.getDefaultBitmap();
            }
        } else {
            bm = ImageUtils.getDefaultBitmap();
        }
        return bm;
    }

    @Override
    protected void loadDataIfNeed() {
        // Rebuilds from mNoteMeta's notebook, so mCurrentPos is reset to wherever the current note
        // falls in the new list.
        initImageList();
        // Installing the provider needs mImagePreView (initView) and the image list.
        setDrawableRectProvider();
    }

    // 下载相关
    private void initDownloadDialog() {
        // Sizes the dialog to the current note and clears progress left from an earlier download
        // before the dialog is shown again.
        mDownloadingPd.setTotalFormatSize(mNoteMeta.getFormatSize());
        mDownloadingPd.resetProgress();
        SpannableString tmp = new SpannableString(getString(R.string.cancel_download));
        // The span covers the whole label, coloring the cancel button text with sync_progress.
        tmp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sync_progress)), 0, tmp.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Back-key cancel and the cancel button both cancel the download of the note shown at that
        // moment.
        mDownloadingPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDownloadFileManager.cancel(mNoteMeta);
            }
        });
        mDownloadingPd.setButton(DialogInterface.BUTTON_POSITIVE, tmp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDownloadFileManager.cancel(mNoteMeta);
            }
        });
    }

    private void showDownloadDialog() {
        initDownloadDialog();
        // The dismiss listener runs on any dismissal, including success, failure and cancel. It
        // opens the viewer only when the original exists at that moment.
        mDownloadingPd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String path = getOriPath(mNoteMeta);
                boolean hasOriImage = FileUtils.exist(path);
                if (hasOriImage) {
                    viewOriginalImage(path);
                }
            }
        });
        mDownloadingPd.show();
    }

    /**
     * Set in onCreateIfNeed and used by the download dialog and the original-image path above.
     */
    private DownloadFileTaskManager mDownloadFileManager;
    private DownloadProgressDialog mDownloadingPd = null;

    @Override
    public void onDownloadYDocFileProgressUpdate(String fileId, int version, int progress) {
        // Events for other files are ignored by comparing fileId with the current note id; the
        // version is not used.
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            mDownloadingPd.setProgress(progress);
        }
    }

    @Override
    public void onDownloadYDocFileFailed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            // Dismissing here fires the dismiss listener, which finds no original and opens
            // nothing.
            mDownloadingPd.dismiss();
        }
    }

    @Override
    public void onDownloadYDocFileSucceed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            // Dismissing here fires the dismiss listener, which finds the downloaded original and
            // opens the viewer.
            mDownloadingPd.dismiss();
        }
    }

    @Override
    public void onDownloadYDocCancel(String fileId, int version) {

    }
}
