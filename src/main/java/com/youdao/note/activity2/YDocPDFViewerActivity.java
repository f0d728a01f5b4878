/*
 * Shows one stored file and picks one of three ways to present it: an on-device PDF render in a
 * DocumentView backed by a decode service, an online preview page in a WebView, or a summary panel
 * with preview and download buttons. refreshView compares the local file's timestamp with the one
 * last loaded and calls reloadDataIfNeed only when it differs; that method chooses the panel from
 * offline support, content version, wifi and dirty state. Downloads go through the shared
 * DownloadFileTaskManager, and three flags record which action started a download so the success
 * callback can run that action again. The decode service is swapped under a lock on the activity,
 * and a released flag set on destroy makes a decode that finishes later recycle its own service.
 * The file also offers server OCR of the PDF, jumping to a typed page, and a full-screen mode that
 * flashes the page index.
 */
package com.youdao.note.activity2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogType;
import com.youdao.note.scan.OcrUtils;
import com.youdao.note.scan.ScanOcrResultActivity;
import com.youdao.note.task.LocalTask;
import com.youdao.note.task.local.DownloadFileTaskManager;
import com.youdao.note.task.network.ocr.OcrTask;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.DownloadProgressDialog;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.network.TrustHttpsUtils;

import java.io.File;
import java.util.List;

import org.vudroid.core.DecodeService;
import org.vudroid.core.DecodeServiceBase;
import org.vudroid.core.DocumentView;
import org.vudroid.core.events.CurrentPageListener;
import org.vudroid.core.events.DecodingProgressListener;
import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;
import org.vudroid.pdfdroid.codec.PdfContext;

public class YDocPDFViewerActivity extends BaseFileViewActivity
        implements DownloadFileTaskManager.DownloadYDocFileListener, DecodingProgressListener, CurrentPageListener,
        DocumentView.LoadDocumentListener {

    // footer
    private ViewGroup mFooter;
    // summary
    private ViewGroup mSummaryView;
    /**
     * Children of the summary panel; initView gives every child this activity as click listener,
     * and taps on the icon, title or description open the file externally through
     * viewOrDownloadFile.
     */
    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mDescriptView;
    private TextView mCannotPreviewTips;
    private Button mPreviewFileBtn;
    private Button mDownloadFileBtn;

    /**
     * Spinner shared by both previews; onInitDone hides it for the offline render, the JavaScript
     * callbacks hide it for the online page, and error paths hide it at once.
     */
    private View mLoadingView;
    /**
     * Container holding both preview surfaces; it is shown in place of the summary panel whenever
     * a preview is being loaded.
     */
    private View mPreviewLoadingLayout;
    // for online preview
    private YNoteWebView mPreviewWebView;

    // for offline preview.
    private DocumentView mPreviewPdfOfflineView;
    /**
     * Page label such as "3/12"; it appears in full screen and on scroll and is hidden again one
     * second later by showPageIndex.
     */
    private TextView mPageIndexView;
    /**
     * Panel with an edit box for jumping to a typed page; while it is visible, back and taps on
     * the document only close it.
     */
    private View mPageIndexSelectLayout;
    private EditText mSelectPageEditView;

    /**
     * Shared download manager; this activity registers as its listener in onCreateIfNeed and
     * unregisters in onDestroyIfNeed, so callbacks for other files also arrive here and are
     * filtered by note id.
     */
    private DownloadFileTaskManager mDownloadFileManager;
    private YNoteProgressDialog mIsLoadingPd = null;
    /**
     * Shown while saveFile copies the file and dismissed from both the success and failure
     * callbacks.
     */
    private YNoteProgressDialog mIsSavingDialog = null;
    /**
     * Download progress dialog with a 0–100 scale; the manager's progress callbacks set its value
     * directly.
     */
    private DownloadProgressDialog mDownloadingPd = null;

    /**
     * Before each download exactly one of these three flags is set to true;
     * onDownloadYDocFileSucceed checks them in this order and re-runs the matching action.
     */
    private boolean mIsViewOrDownloadFile = false;
    private boolean mIsSaveOrDownloadFile = false;
    private boolean mIsDownloadAndPreviewFileOffline = false;
    /**
     * Destination chosen for a save; kept here because the copy can only happen after the download
     * completes.
     */
    private String mDstFilePath = null;
    /**
     * Number of pages in the decoded PDF, set by reloadPdfOffline; used in the page label and
     * compared with the OCR page limit.
     */
    private int mPdfPageCount = 0;
    private TextView mOcrBtn;
    private boolean mIsFullScreen = false;
    /**
     * Cleared for good after a decode failure, which turns isSupportPreviewOffline false for the
     * rest of this activity.
     */
    private boolean mIsDecodePdfSucceed = true;
    /**
     * Cleared when the online preview fails or the file needs syncing; updateMeta sets it back to
     * true so changed metadata gets another online attempt.
     */
    private boolean mIsPreviewOnlineSucceed = true;
    /**
     * Timestamp of the file version last shown; starts at 0, so the first refreshView reloads
     * unless the computed timestamp is also 0.
     */
    private long mLoadedFileTimestamp = 0L;

    /**
     * Current decode service; read and replaced only inside synchronized(this) together with
     * mIsDecodeServiceReleased.
     */
    private DecodeService mDecodeService;
    /**
     * Set on destroy so a background decode that finishes afterwards recycles its service instead
     * of storing it.
     */
    private boolean mIsDecodeServiceReleased = false;

    /**
     * Tip shown next to the download button, only when the file can be previewed offline.
     */
    private View mViewOfflineTipsView;

    /**
     * Registers for download callbacks before refreshView runs, so a download started during the
     * first refresh still reports back here.
     */
    @Override
    public void onCreateIfNeed() {
        mDownloadFileManager = DownloadFileTaskManager.getInstance();
        mDownloadFileManager.registerListener(this);
        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        mDownloadingPd.setMax(100);
        refreshView();
    }

    /**
     * Warns before OCR; when the PDF has more pages than the account's limit the warning text is
     * used, otherwise the plain limit tip. Example: limit 20 and 25 pages gives the warning.
     * Confirming runs ocrRecognizing.
     */
    private void preOcr() {
        int limit = mDataSource.getOcrLimit();
        String message = mPdfPageCount > limit
                ? StringUtils.formatString(R.string.ocr_pdf_limit_warning, limit)
                : StringUtils.formatString(R.string.ocr_limit_tip, limit);
        new YDocDialogBuilder(this).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ocrRecognizing();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show(getFragmentManager());
    }

    /**
     * Runs OCR on the server for this note by its id; without network nothing happens, and a note
     * with local unsynced changes is asked to upload first instead.
     */
    private void ocrRecognizing() {
        if (mYNote.checkNetworkAvailable()) {
            if (mNoteMeta.isDirty()) {
                YDocDialogUtils.showOcrNeedsUploadedDialog(this);
            } else {
                YDocDialogUtils.showProgressInfoDialog(this, getString(R.string.scan_ocr_recognizing));
                mLogRecorder.addTime("OCRMutiImageTimes");
                mLogReporter.addLog(LogType.ACTION, "OCRMutiImage");
                mTaskManager.ocrForPdf(mNoteMeta.getNoteId(), new OcrTask.OcrCallBack() {
                    @Override
                    public void onSuccess(OcrResult result) {
                        YDocDialogUtils.dismissProgressInfoDialog(YDocPDFViewerActivity.this);
                        showOcrResult(result);
                    }

                    @Override
                    public void onFail(Exception e) {
                        YDocDialogUtils.dismissProgressInfoDialog(YDocPDFViewerActivity.this);
                        // Only a ServerException gets a message: the usage-limit code opens the
                        // not-available dialog, any other code shows a failure toast; other
                        // exceptions only dismiss the progress dialog.
                        if (e != null && e instanceof ServerException) {
                            ServerException se = (ServerException) e;
                            if (se.getErrorCode() == ServerException.ERROR_CODE.OCR_USE_LIMIT) {
                                YDocDialogUtils.showOcrNotAvailableDialog(
                                        YDocPDFViewerActivity.this);
                            } else {
                                UIUtilities.showToast(YDocPDFViewerActivity.this, R.string.scan_ocr_failed_imgs);
                            }
                            L.e(YDocPDFViewerActivity.this, "Ocr failed " + se.toString());
                        }
                    }
                });

            }
        }
    }

    /**
     * Any failed page or empty content counts as a failure; content that OcrUtils judges empty
     * gets its own toast. Otherwise the text passes to ScanOcrResultActivity through the OcrUtils
     * singleton, not through the intent extras.
     */
    private void showOcrResult(OcrResult result) {
        List<OcrResult.FailOcrData> failedData = result.getFailOcrDatas();
        String content = result.getContent();
        if ((failedData != null && failedData.size() > 0) || TextUtils.isEmpty(content)) {
            UIUtilities.showToast(this, getString(R.string.scan_ocr_single_failed));
        } else if (OcrUtils.isOcrResultEmpty(content)) {
            UIUtilities.showToast(this, R.string.ocr_result_empty);
        } else {
            OcrUtils.getInstance().setOcrResult(content);
            Intent i = new Intent(this, ScanOcrResultActivity.class);
            i.setAction(Intent.ACTION_SEND);
            i.putExtra("noteBook", mNoteMeta.getNoteBook());
            i.putExtra("extra_flag_ocr", true);
            startActivity(i);
        }
    }

    /**
     * Shown from the OCR button to logged-in accounts that are not senior accounts; both buttons
     * simply dismiss the dialog.
     */
    private void showPdfOcrDialog() {
        new YDocDialogBuilder(this)
                .setMessage(R.string.scan_ocr_pdf_tip)
                .setPositiveButton(R.string.scan_ocr_upgrade, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show(getFragmentManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_webview_menu, menu);
        return true;
    }

    /**
     * The share item shares the note metadata; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_share) {
            mEntrySharer.shareNoteMeta(mNoteMeta);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.LOGIN:
            if (resultCode == RESULT_OK) {
                mTaskManager.updateResult(Consts.DATA_TYPE.LOGIN_SUCC, EmptyInstance.EMPTY_DATA, false);
                getDelegate(SyncbarDelegate.class).syncIfNeed();
                UIUtilities.showToast(this, R.string.ocr_needs_sync);
            } else {
                UIUtilities.showToast(this, R.string.ocr_login_failed);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Clears every cookie of the process-wide CookieManager, cancels this note's download and
     * stops listening; then marks the decode service released under the same lock reloadPdfOffline
     * uses, so a decode still running cannot store a service after this point.
     */
    @Override
    public void onDestroyIfNeed() {
        super.onDestroyIfNeed();
        clearWebCookie();
        if (mDownloadFileManager != null) {
            mDownloadFileManager.cancel(mNoteMeta);
            mDownloadFileManager.unRegisterListener(this);
        }

        synchronized (this) {
            mIsDecodeServiceReleased = true;
            if (mDecodeService != null) {
                mDecodeService.recycle();
                mDecodeService = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The preview button needs network and a clean note; the OCR item needs network, then
        // login, then a senior account, or it falls back to a dialog.
        switch (v.getId()) {
        case R.id.title:
        case R.id.icon:
        case R.id.descript:
            onMenuIconClick();
            break;

        case R.id.btn_preview_file:
            if (mYNote.checkNetworkAvailable()) {
                if (!mNoteMeta.isDirty()) {
                    loadPreviewPage();
                } else {
                    UIUtilities.showToast(this, R.string.preview_need_sync_first);
                }
            }
            break;
        case R.id.menu_open:
            onMenuOpenClick();
            break;
        case R.id.btn_download_and_preview_file_offline:
            onDownloadAndPreviewOfflineBtnClick();
            break;
        case R.id.menu_ocr:
            if (mYNote.checkNetworkAvailable()) {
                if (mYNote.isLogin()) {
                    if (mYNote.isSeniorAccount()) {
                        preOcr();
                    } else {
                        showPdfOcrDialog();
                    }
                } else {
                    YDocDialogUtils.showOcrNeedsLoginDialog(this);
                }
            }
            break;

        default:
            super.onClick(v);
            break;
        }
    }

    private void onMenuOpenClick() {
        viewOrDownloadFile();
    }

    private void onMenuIconClick() {
        viewOrDownloadFile();
    }

    private void onDownloadAndPreviewOfflineBtnClick() {
        downloadAndPreviewFileOffline();
    }

    /**
     * A null meta means the note is gone, so the activity closes; otherwise the online flag is
     * reset and the view is refreshed.
     */
    @Override
    protected void updateMeta() {
        if (mNoteMeta != null) {
            mIsPreviewOnlineSucceed = true;
            refreshView();
        } else {
            finish();
        }
    }

    /**
     * Builds the views once; initWebView and initPreviewOfflineView must run here because
     * refreshView and reloadDataIfNeed use the views they create.
     */
    private void initView() {
        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        View menuOpen = findViewById(R.id.menu_open);
        menuOpen.setOnClickListener(this);
        mActionBarMoveButton = findViewById(R.id.menu_move);
        mActionBarMoreButton = findViewById(R.id.menu_more);
        mActionBarFavoriteButton = findViewById(R.id.menu_favorite);

        mPreviewLoadingLayout = findViewById(R.id.preview_loading_layout);
        mSummaryView = (ViewGroup) findViewById(R.id.content);
        for (int i = 0; i < mSummaryView.getChildCount(); i++) {
            mSummaryView.getChildAt(i).setOnClickListener(this);
        }
        mIconView = (ImageView) findViewById(R.id.icon);
        mTitleView = (TextView) findViewById(R.id.title);
        mDescriptView = (TextView) findViewById(R.id.descript);
        mCannotPreviewTips = (TextView) findViewById(R.id.cannot_preview_tips);
        mPreviewFileBtn = (Button) findViewById(R.id.btn_preview_file);
        mPreviewFileBtn.setOnClickListener(this);
        mDownloadFileBtn = (Button) findViewById(R.id.btn_download_and_preview_file_offline);
        mDownloadFileBtn.setOnClickListener(this);

        mViewOfflineTipsView = findViewById(R.id.view_offline_tips);

        mLoadingView = (ViewGroup) findViewById(R.id.loading);
        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        mDownloadingPd.setMax(100);
        mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(this);
        initWebView();
        initPreviewOfflineView();
        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
        mOcrBtn = (TextView) findViewById(R.id.menu_ocr);
        // OCR is offered only when the editor feature is available and the note has no owner id.
        mOcrBtn.setVisibility(mYNote.isBulbEditorAvailable() && TextUtils.isEmpty(mNoteMeta.getOwnerId())
                ? View.VISIBLE : View.GONE);
        mOcrBtn.setOnClickListener(this);
    }

    /**
     * Fills the summary panel and reloads content only when the file timestamp changed. The file's
     * lastModified is used when it exists, else the meta's modify time; after a download the new
     * file has a new lastModified, so the next call reloads.
     */
    public void refreshView() {
        String fileName = mNoteMeta.getTitle();
        mTitleView.setText(fileName);
        setYNoteTitle(fileName);
        mDescriptView.setText(String.format("%s   %s", mNoteMeta.getFormatSize(),
                StringUtils.getPrettyTime(mNoteMeta.getModifyTime())));
        int resId = FileUtils.getFilePreviewResouceId(fileName);
        mIconView.setImageBitmap(ImageUtils.decodeResourcesBitmap(getApplicationContext(), resId));

        File file = new File(getFilePath());
        long lastModifiedTs = file.lastModified();
        if (!file.exists()) {
            lastModifiedTs = mNoteMeta.getModifyTime();
        }

        if (mLoadedFileTimestamp != lastModifiedTs) {
            boolean isSupportPreviewOffline = isSupportPreviewOffline(fileName);
            reloadDataIfNeed(isSupportPreviewOffline);
            mLoadedFileTimestamp = lastModifiedTs;
        }
    }

    private void reloadDataIfNeed(boolean isSupportPreviewOffline) {
        // Use the local copy when it is current; else preview online over wifi, or show the summary.
        setFullScreen(false);
        mPageIndexView.setVisibility(View.GONE);
        // The offline branch needs a PDF that can be decoded, a cached content version equal to
        // the meta version, and the file present on disk.
        if (isSupportPreviewOffline && mDataSource.getNoteContentVersion(mNoteId) == mNoteMeta.getVersion()
                && FileUtils.exist(getFilePath())) {
            mPreviewLoadingLayout.setVisibility(View.VISIBLE);
            mPreviewFileBtn.setVisibility(View.GONE);
            mDownloadFileBtn.setVisibility(View.GONE);
            mSummaryView.setVisibility(View.GONE);
            mCannotPreviewTips.setVisibility(View.GONE);
            mViewOfflineTipsView.setVisibility(View.GONE);
            mPreviewPdfOfflineView.setVisibility(View.VISIBLE);
            previewPDFOffline();
        } else if (!isSupportPreviewOffline && mIsPreviewOnlineSucceed && mYNote.isWifiAvailable()
                && !mNoteMeta.isDirty()) {
            mPreviewPdfOfflineView.setVisibility(View.GONE);
            mPreviewLoadingLayout.setVisibility(View.VISIBLE);
            mDownloadFileBtn.setVisibility(View.GONE);
            mViewOfflineTipsView.setVisibility(View.GONE);
            mSummaryView.setVisibility(View.GONE);
            mCannotPreviewTips.setVisibility(View.GONE);
            mPreviewFileBtn.setVisibility(View.GONE);
            loadPreviewPage();
        } else {
            // Summary fallback: the download button and its tip appear only for files that can be
            // previewed offline; an unsynced note shows the sync tip instead of the preview
            // button.
            int isShow = isSupportPreviewOffline ? View.VISIBLE : View.GONE;
            mPreviewPdfOfflineView.setVisibility(View.GONE);
            mPreviewLoadingLayout.setVisibility(View.GONE);
            mDownloadFileBtn.setVisibility(isShow);
            mViewOfflineTipsView.setVisibility(isShow);
            mSummaryView.setVisibility(View.VISIBLE);
            if (mNoteMeta.needSync()) {
                mCannotPreviewTips.setVisibility(View.VISIBLE);
                mPreviewFileBtn.setVisibility(View.GONE);
                setCannotPreviewTipsWithoutSync();
            } else if (mIsPreviewOnlineSucceed) {
                mCannotPreviewTips.setVisibility(View.GONE);
                mPreviewFileBtn.setVisibility(View.VISIBLE);
            } else {
                mCannotPreviewTips.setVisibility(View.VISIBLE);
                mPreviewFileBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back first closes the page-jump panel, then leaves full screen, and only then falls through
     * to the base handling.
     */
    @Override
    protected boolean handleBackPressed() {
        boolean result = true;

        if (mPageIndexSelectLayout.getVisibility() == View.VISIBLE) {
            setShowSelectPageIndexLayout(false);
        } else if (mIsFullScreen) {
            mPageIndexView.setVisibility(View.GONE);
            setFullScreen(!mIsFullScreen);
        } else {
            result = super.handleBackPressed();
        }

        return result;
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_ydoc_pdf_viewer);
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
        return mFooter;
    }

    @Override
    protected Bitmap getIconForShare() {
        return BitmapFactory.decodeResource(getResources(), FileUtils.getYdocTypeResouceId(mNoteMeta.getTitle()));
    }

    /**
     * Content loading is driven by refreshView, so nothing is loaded here.
     */
    @Override
    protected void loadDataIfNeed() {
        // do nothing
    }

    /**
     * Path of this note's file in the note cache for its domain; the same path is checked for
     * existence, opened for decoding and copied from.
     */
    private String getFilePath() {
        return YNoteApplication.getInstance().getDataSource()
                .getNoteCache(mNoteMeta.getDomain()).getAbsolutePath(mNoteMeta.genRelativePath());
    }

    /**
     * Resets the dialog for a new download; both dismissing it with back and pressing its colored
     * cancel button cancel this note's download in the manager.
     */
    private void initDownloadDialog() {
        mDownloadingPd.setTotalFormatSize(mNoteMeta.getFormatSize());
        mDownloadingPd.resetProgress();

        SpannableString tmp = new SpannableString(getString(R.string.cancel_download));
        tmp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sync_progress)), 0, tmp.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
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
        mDownloadingPd.show();
    }

    /**
     * If the file is missing and the network is up, it starts a download with the view flag set,
     * and the success callback calls this method again, which then takes the local branch. With a
     * local file it hands the file to another app with ACTION_VIEW.
     */
    private void viewOrDownloadFile() {
        String filePath = getFilePath();
        File file = new File(filePath);
        if (file == null || !file.exists()) {
            if (NetworkUtils.checkNetwork()) {
                showDownloadDialog();
                try {
                    mIsViewOrDownloadFile = true;
                    mIsSaveOrDownloadFile = false;
                    mIsDownloadAndPreviewFileOffline = false;
                    mDownloadFileManager.download(mNoteMeta);
                } catch (ServerException e) {
                    UIUtilities.showToast(this, R.string.dir_not_exist);
                }
            }
        } else {
            try {
                String title = mNoteMeta.getTitle();
                String extension = FileUtils.getFileExtension(title);
                // The type comes from the title's extension and can be null for an unknown
                // extension.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                Uri uri;
                // An APK is passed as a plain file URI. Every other type goes through its
                // MediaStore row (reused, or inserted once) to get a content URI for the viewer.
                if ("application/vnd.android.package-archive".equals(type)) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = FileUtils.getMediaStoreUri(getContentResolver(), filePath, title, type);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                // Usage is logged only when an app accepted the intent.
                boolean success = true;
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    success = false;
                    UIUtilities.showToast(this, R.string.no_application);
                }
                if (success) {
                    mLogRecorder.addTime("OpenOnThirdTimes");
                    mLogReporter.addLog(LogType.ACTION, "OpenOnThird");
                }
            } catch (Exception e) {
                L.e(this, e.toString());
                UIUtilities.showToast(this, R.string.no_application);
            }
        }
    }

    /**
     * Copies the local file to dstFilePath, or downloads it first with the save flag set; the
     * success callback calls this method again with the stored mDstFilePath.
     */
    private void saveOrDownloadFile(String dstFilePath) {
        String path = getFilePath();
        if (FileUtils.exist(path)) {
            saveFile(path, dstFilePath);
        } else if (NetworkUtils.checkNetwork()) {
            showDownloadDialog();
            try {
                mIsViewOrDownloadFile = false;
                mIsSaveOrDownloadFile = true;
                mIsDownloadAndPreviewFileOffline = false;
                mDstFilePath = dstFilePath;
                mDownloadFileManager.download(mNoteMeta);
            } catch (ServerException e) {
                UIUtilities.showToast(this, R.string.dir_not_exist);
            }
        }
    }

    /**
     * When the local copy is current, refreshView shows it; after a download the file's new
     * lastModified makes refreshView reload into the offline branch. Otherwise it downloads with
     * the offline-preview flag set.
     */
    private void downloadAndPreviewFileOffline() {
        String path = getFilePath();
        if (mDataSource.getNoteContentVersion(mNoteId) == mNoteMeta.getVersion() && FileUtils.exist(path)) {
            refreshView();
        } else if (mYNote.checkNetworkAvailable()) {
            showDownloadDialog();
            try {
                mIsViewOrDownloadFile = false;
                mIsSaveOrDownloadFile = false;
                mIsDownloadAndPreviewFileOffline = true;
                mDownloadFileManager.download(mNoteMeta);
            } catch (ServerException e) {
                UIUtilities.showToast(this, R.string.dir_not_exist);
            }
        }
    }

    /**
     * Copies the file through a LocalTask while the saving dialog is up; the result is true only
     * when the source file exists. On success the toast names the destination's parent folder.
     */
    private void saveFile(final String srcFilePath, final String dstFilePath) {
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                Boolean result = null;
                File file = new File(srcFilePath);
                if (file != null && file.exists()) {
                    FileUtils.copyFile(srcFilePath, dstFilePath);
                    FileUtils.forceScanFile(YDocPDFViewerActivity.this, dstFilePath);
                    result = true;
                }
                return result;
            }

            @Override
            protected void onFailed(Exception e) {
                mIsSavingDialog.dismiss();
                UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                L.e(this, e);
            }

            @Override
            protected void onSucceed(Boolean result) {
                mIsSavingDialog.dismiss();
                if (result) {
                    File dstFile = new File(dstFilePath);
                    String text = getString(R.string.ydocfile_save_succeed) + dstFile.getParentFile().getAbsolutePath();
                    UIUtilities.showToast(YDocPDFViewerActivity.this, text);
                } else {
                    UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                }
            }
        };
        mIsSavingDialog.show();
        task.execute();
    }

    /**
     * The manager is shared, so progress for other files is ignored by comparing note ids.
     */
    @Override
    public void onDownloadYDocFileProgressUpdate(String fileId, int version, int progress) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId())) {
            if (mDownloadingPd != null) {
                mDownloadingPd.setProgress(progress);
            }
        }
    }

    @Override
    public void onDownloadYDocFileFailed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId())) {
            if (mDownloadingPd != null) {
                mDownloadingPd.dismiss();
            }
        }
    }

    /**
     * The matching action is chosen by the flag set when the download began; calling it again now
     * finds the file on disk.
     */
    @Override
    public void onDownloadYDocFileSucceed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            if (mDownloadingPd != null) {
                mDownloadingPd.dismiss();
            }
            if (mIsViewOrDownloadFile) {
                viewOrDownloadFile();
            } else if (mIsSaveOrDownloadFile) {
                saveOrDownloadFile(mDstFilePath);
            } else if (mIsDownloadAndPreviewFileOffline) {
                downloadAndPreviewFileOffline();
            }
        }
    }

    /**
     * Cancellation from this screen goes through the dialog's own listeners, so nothing is done
     * here.
     */
    @Override
    public void onDownloadYDocCancel(String fileId, int version) {
    }

    /**
     * Swaps the summary panel for the preview container, then loads 50 ms later, and only if the
     * WebView is actually shown. The URL carries note id, whether the note is shared to us (not my
     * data), screen width and version, plus the logger's general parameters.
     */
    private void loadPreviewPage() {
        mSummaryView.setVisibility(View.GONE);
        mPreviewLoadingLayout.setVisibility(View.VISIBLE);
        mPreviewWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPreviewWebView.isShown()) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    String basePath = String.format(
                            "yws/api/personal/preview/%s?method=preview&myShare=%s&width=%s&version=%s",
                            mNoteMeta.getNoteId(), !mNoteMeta.isMyData(), YNoteApplication.DEFAULT_SCREEN_WIDTH,
                            mNoteMeta.getVersion());
                    String url = NetworkUtils.constructRequestUrl(basePath, false);
                    mPreviewWebView.loadUrl(url + '&' + mYNote.getLogRecorder().getGeneralParameter());
                }
            }
        }, 50);
    }

    /**
     * Login state and session are written as cookies for the note host over http, and only when a
     * session exists, so the preview page loads as this user.
     */
    private void initWebCookie() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String isLogin = String.valueOf(mYNote.isLogin() ? 1 : 0);
        String session = mYNote.getYNoteSession();
        if (!TextUtils.isEmpty(session)) {
            String host = "http://" + mYNote.getHost();
            cookieManager.setCookie(host, "YNOTE_LOGIN=" + isLogin);
            cookieManager.setCookie(host, session);
        }
    }

    private void clearWebCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * The page calls back through the "PreView" JavaScript object to report loading done. A
     * navigation whose URL ends in "error" is treated as a failed preview and shows the summary;
     * any other URL loads in this same WebView.
     */
    @SuppressLint("AddJavascriptInterface")
    private void initWebView() {
        initWebCookie();

        mPreviewWebView = (YNoteWebView) findViewById(R.id.preview_online);
        mPreviewWebView.addJavascriptInterface(new LoadProgressJSInterface(), "PreView");
        mPreviewWebView.getSettings().setSupportZoom(true);
        mPreviewWebView.setInitialScale(100);
        mPreviewWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.endsWith("error")) {
                    refreshViewWhileLoadingPreviewPageError();
                    mPreviewLoadingLayout.setVisibility(View.GONE);
                    mSummaryView.setVisibility(View.VISIBLE);
                } else {
                    mPreviewWebView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // With SSL warnings enabled the user is asked; otherwise the default WebViewClient
                // handling cancels the load.
                if (mYNote.isSslWarnningEnabled()) {
                    TrustHttpsUtils.alertUserWhenReceivedSSLErrorFromWebViewClient(YDocPDFViewerActivity.this,
                            handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                refreshViewWhileLoadingPreviewPageError();
                mPreviewLoadingLayout.setVisibility(View.GONE);
                mSummaryView.setVisibility(View.VISIBLE);
            }
        });
        // Appends the app marker and version to the default user agent.
        mPreviewWebView.getSettings().setUserAgentString(
                mPreviewWebView.getSettings().getUserAgentString() + "/YnoteAndroid/Android"
                        + mYNote.getPackageVersionName());
    }

    /**
     * Methods called by page JavaScript, which runs off the UI thread; each posts to the WebView
     * so the spinner is hidden on the UI thread, 2 seconds later.
     */
    public class LoadProgressJSInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void loadComplete(String igoreId, String fileId) {
            // Only a completion reported for this note's id hides the spinner.
            if (fileId.equals(String.valueOf(mNoteMeta.getNoteId()))) {
                mPreviewWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void localLoadComplete() {
            mPreviewWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    /**
     * Builds a fresh task on each call, because an AsyncTask instance can run only once.
     * doInBackground runs reloadPdfOffline off the UI thread and turns any RuntimeException into
     * false.
     */
    private AsyncTask<Void, Void, Boolean> getPreviewPdfOfflineTask() {
        return new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    reloadPdfOffline();
                } catch (RuntimeException e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A decode failure sets mIsDecodePdfSucceed to false. From then on
                // isSupportPreviewOffline returns false for this activity, so the offline branch
                // is never chosen again and the panels are chosen anew for the same file.
                if (!result) {
                    mLoadingView.setVisibility(View.GONE);
                    UIUtilities.showToast(YDocPDFViewerActivity.this, R.string.cannot_preview_pdf_offline);
                    mIsDecodePdfSucceed = false;
                    reloadDataIfNeed(isSupportPreviewOffline(mNoteMeta.getTitle()));
                }
            }
        };
    }

    /**
     * A visible spinner means a decode is already under way, so a second call does nothing.
     * Decoding needs the document view's size, so it starts at once when the view has one, or else
     * from the first layout pass that gives it a nonzero width and height.
     */
    private void previewPDFOffline() {
        if (mLoadingView.getVisibility() != View.VISIBLE) {
            mLoadingView.setVisibility(View.VISIBLE);
            if (mPreviewPdfOfflineView.getHeight() != 0 && mPreviewPdfOfflineView.getWidth() != 0) {
                getPreviewPdfOfflineTask().execute();
            } else {
                // wait until the document view has been laid out
                mPreviewPdfOfflineView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (mPreviewPdfOfflineView.getWidth() != 0
                                        && mPreviewPdfOfflineView.getHeight() != 0) {
                                    getPreviewPdfOfflineTask().execute();
                                    // The listener is removed after it starts the task so later
                                    // layout passes do not decode again; the removal method was
                                    // renamed in API 16.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        mPreviewPdfOfflineView.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                    } else {
                                        mPreviewPdfOfflineView.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                    }
                                }
                            }
                        });
            }
        }
    }

    private Handler mHandler = new Handler();
    private Runnable mHidePageIndexTask;

    /**
     * Shows the page label and hides it one second after the last call; one runnable is reused and
     * reposted. Example: calls at 0 s and 0.6 s hide the label at 1.6 s.
     */
    private void showPageIndex() {
        mPageIndexView.setVisibility(View.VISIBLE);
        if (mHidePageIndexTask == null) {
            mHidePageIndexTask = new Runnable() {
                @Override
                public void run() {
                    mPageIndexView.setVisibility(View.GONE);
                    mHidePageIndexTask = null;
                }
            };
        } else {
            mHandler.removeCallbacks(mHidePageIndexTask);
        }
        mHandler.postDelayed(mHidePageIndexTask, 1000L);
    }

    /**
     * Offline preview needs a .pdf file name, the feature enabled, and no earlier decode failure
     * in this activity.
     */
    private boolean isSupportPreviewOffline(String fileName) {
        return FileUtils.isPDFFile(fileName) && mYNote.isPdfPreviewOfflineAvailable() && mIsDecodePdfSucceed;
    }

    /**
     * Wires the page label, the page-jump panel and the document view's models; tapping the label
     * opens the jump panel.
     */
    private void initPreviewOfflineView() {
        mPreviewPdfOfflineView = (DocumentView) findViewById(R.id.preview_offline);
        mPageIndexView = (TextView) findViewById(R.id.page_index);
        mPageIndexView.setVisibility(View.GONE);
        mPageIndexView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShowSelectPageIndexLayout(true);
            }
        });
        mPageIndexSelectLayout = findViewById(R.id.page_index_select_layout);
        mPageIndexSelectLayout.setVisibility(View.GONE);
        mSelectPageEditView = (EditText) findViewById(R.id.select_edit_view);

        View selectConfirmBtn = findViewById(R.id.select_confirm_button);
        selectConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = mSelectPageEditView.getText().toString();
                if (str == null || str.isEmpty()) {
                    UIUtilities.showToast(YDocPDFViewerActivity.this, R.string.empty_page_index);
                } else if (str.length() <= String.valueOf(mDecodeService.getPageCount()).length()) {
                    int index = Integer.parseInt(str);
                    if (index <= 0 || index > mDecodeService.getPageCount()) {
                        UIUtilities.showToast(YDocPDFViewerActivity.this, R.string.beyond_max_page_index);
                    } else {
                        setShowSelectPageIndexLayout(false);
                        mPreviewPdfOfflineView.goToPage(index - 1);
                    }
                } else {
                    UIUtilities.showToast(YDocPDFViewerActivity.this, R.string.beyond_max_page_index);
                }
            }
        });

        // The zoom model drives the document view; decoding progress and current page are reported
        // to this activity.
        ZoomModel zoomModel = new ZoomModel();
        zoomModel.addEventListener(mPreviewPdfOfflineView);
        DecodingProgressModel progressModel = new DecodingProgressModel();
        progressModel.addEventListener(this);
        CurrentPageModel currentPageModel = new CurrentPageModel();
        currentPageModel.addEventListener(this);
        mPreviewPdfOfflineView.initModel(zoomModel, progressModel, currentPageModel);
        mPreviewPdfOfflineView.setListener(this);
        // A tap closes the jump panel if it is open; otherwise it toggles full screen and shows or
        // hides the page label to match.
        mPreviewPdfOfflineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPageIndexSelectLayout.getVisibility() == View.VISIBLE) {
                    setShowSelectPageIndexLayout(false);
                } else {
                    setFullScreen(!mIsFullScreen);
                    if (mIsFullScreen) {
                        showPageIndex();
                    } else {
                        mPageIndexView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Runs on the AsyncTask's background thread. A failed open recycles the new service and
     * rethrows so the task reports failure. Under the lock a released activity recycles the new
     * service and stops; otherwise the old service is recycled and replaced.
     */
    private void reloadPdfOffline() {
        DecodeService decodeService = createDecodeService();
        decodeService.setContentResolver(getContentResolver());
        decodeService.setContainerView(mPreviewPdfOfflineView);
        mPreviewPdfOfflineView.setDecodeService(decodeService);
        try {
            decodeService.open(getFilePath());
        } catch (RuntimeException e) {
            decodeService.recycle();
            throw e;
        }
        synchronized (this) {
            if (mIsDecodeServiceReleased) {
                decodeService.recycle();
                return;
            }
            if (mDecodeService != null) {
                mDecodeService.recycle();
            }
            mDecodeService = decodeService;
        }
        // The page count is read before the first page is shown, so the first page label has a
        // total.
        mPdfPageCount = decodeService.getPageCount();

        mPreviewPdfOfflineView.goToPage(0);
        mPreviewPdfOfflineView.showDocument();
    }

    /**
     * Opening the panel focuses the edit box and shows the keyboard; closing it clears the text,
     * hides the keyboard and brings the page label back.
     */
    private void setShowSelectPageIndexLayout(boolean isShow) {
        if (isShow) {
            mPageIndexSelectLayout.setVisibility(View.VISIBLE);
            mPageIndexView.setVisibility(View.GONE);

            mSelectPageEditView.requestFocus();
            UIUtilities.showSoftKeyboard(this, mSelectPageEditView);
        } else {
            mPageIndexSelectLayout.setVisibility(View.GONE);
            mPageIndexView.setVisibility(View.VISIBLE);

            mSelectPageEditView.setText(null);
            UIUtilities.hideInputMethod(this, mSelectPageEditView);
        }
    }

    /**
     * Full screen hides both the action bar and the footer; getActionBar needs API 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
        if (isFullScreen) {
            getActionBar().hide();
            mFooter.setVisibility(View.GONE);
        } else {
            getActionBar().show();
            mFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call builds a new service over the PDF codec; reloadPdfOffline owns it until it is
     * stored or recycled.
     */
    private DecodeService createDecodeService() {
        return new DecodeServiceBase(new PdfContext());
    }

    /**
     * Hides the spinner and shows the can't-preview tip, with the "[icon]" placeholder drawn as
     * the open-with icon; the resource text must contain the placeholder, since the span start
     * comes from indexOf. Clearing the online flag stops reloadDataIfNeed from loading online
     * again or showing the preview button until updateMeta.
     */
    private void refreshViewWhileLoadingPreviewPageError() {
        mLoadingView.setVisibility(View.GONE);
        String text = getString(R.string.cannot_preview_file);
        String replaceString = "[icon]";
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(replaceString);
        Drawable drawable = getResources().getDrawable(R.drawable.footer_send_open);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, start + replaceString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mCannotPreviewTips.setText(span);

        mPreviewFileBtn.setVisibility(View.GONE);
        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mIsPreviewOnlineSucceed = false;
    }

    /**
     * Same icon substitution for the unsynced case; it also clears the online flag, so the preview
     * button stays hidden until updateMeta resets it.
     */
    private void setCannotPreviewTipsWithoutSync() {
        String text = getString(R.string.cannot_preview_file_without_sync);
        String replaceString = "[icon]";
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(replaceString);
        Drawable drawable = getResources().getDrawable(R.drawable.footer_send_open);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, start + replaceString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mCannotPreviewTips.setText(span);

        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mIsPreviewOnlineSucceed = false;
    }

    /**
     * A verified password refreshes the view so the protected content can load.
     */
    @Override
    protected void onPasswordVerified() {
        refreshView();
    }

    /*** DocumentView Listener ***/

    @Override
    public void currentPageChanged(int pageIndex) {
        // pageIndex is zero-based; index 0 of 12 pages is shown as 1 of 12.
        String text = StringUtils.formatString(R.string.page_index, pageIndex + 1, mPdfPageCount);
        mPageIndexView.setText(text);
    }

    @Override
    public void decodingProgressChanged(int currentlyDecoding) {
    }

    /**
     * The document finished its first layout, so the spinner goes and the label starts at page 1.
     */
    @Override
    public void onInitDone() {
        mLoadingView.setVisibility(View.GONE);
        currentPageChanged(0);
    }

    @Override
    public void onPageScroll() {
        // Outside full screen the page label stays hidden while scrolling.
        if (mIsFullScreen) {
            showPageIndex();
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // Adds nothing to the base handling.
        super.onUpdate(dataType, data, succeed);
    }
}
