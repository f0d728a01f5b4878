/*
 * Shows a markdown file as a read-only rendered preview in a WebView that loads a bundled HTML
 * parser page. It also offers opening the file in another app, saving a copy, editing and sharing.
 * The file lives in the note cache; when the cached content version differs from the meta version
 * or the file is missing, it is fetched through the shared download manager, whose listener
 * callbacks report progress and the result here. Three boolean flags record why each download
 * started, so the success callback can resume viewing externally, saving a copy, or refreshing the
 * preview. Content is pushed to the page by JavaScript calls only after the page has loaded, and
 * the page calls back through a JavaScript interface to close the loading dialog.
 */
package com.youdao.note.activity2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogType;
import com.youdao.note.task.LocalTask;
import com.youdao.note.task.local.DownloadFileTaskManager;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.dialog.DownloadProgressDialog;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.network.TrustHttpsUtils;

import java.io.File;

public class YDocMarkdownViewerActivity extends BaseFileViewActivity implements DownloadFileTaskManager.DownloadYDocFileListener{

    /**
     * Shared singleton; this activity registers as its listener in onCreateIfNeed and unregisters
     * in onDestroyIfNeed.
     */
    private DownloadFileTaskManager mDownloadFileManager;
    private YNoteProgressDialog mIsSavingDialog = null;
    /**
     * Each download path sets exactly one of these three flags to true before starting, and
     * onDownloadYDocFileSucceed checks them in this order to decide how to continue.
     */
    private boolean mIsViewOrDownloadFile = false;
    private boolean mIsSaveOrDownloadFile = false;
    private boolean mIsDownloadAndPreviewFileOffline = false;
    /**
     * Target of a pending save-copy, kept so the save can be retried once the download completes.
     */
    private String mDstFilePath = null;

    private ViewGroup mFooter;
    private View mMenuEdit;
    private YNoteWebView mPreviewWebView;
    private boolean mIsFullScreen = false;
    /**
     * Set once the bundled preview page has finished loading; refreshView sends content only after
     * this is true.
     */
    private boolean mMarkdownParserLoaded = false;
    /**
     * lastModified of the file last sent to the preview, with 0 meaning nothing has been sent yet;
     * reloadContentIfNeed uses it to skip resending an unchanged file.
     */
    private long mLoadedFileTimestamp = 0L;

    private static final String MARKDOWN_EXTENSION = ".md";
    /**
     * Compared as an exact string in shouldOverrideUrlLoading and onPageFinished to recognise the
     * preview page itself.
     */
    private static final String LOCAL_MARKDOWN_PREVIEW_HTML = "file:///android_asset/markdown/index.html";
    private TextView mTitleView;
    /**
     * True for the user's own notes; otherwise it follows the note's collaboration flag, see
     * checkAllowToEdit.
     */
    private boolean mAllowEdit = true;
    private DownloadProgressDialog mDownloadingPd = null;
    @Override
    public void onCreateIfNeed() {
        // The listener is registered before downloadDataIfNeed, so progress from a download
        // started here reaches this activity.
        mDownloadFileManager = DownloadFileTaskManager.getInstance();
        mDownloadFileManager.registerListener(this);
        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        // Progress values from the download callbacks are treated as percentages on a 0 to 100
        // scale.
        mDownloadingPd.setMax(100);
        downloadDataIfNeed();
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            mEntrySharer.shareNoteMeta(mNoteMeta);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyIfNeed() {
        super.onDestroyIfNeed();
        if (mDownloadFileManager != null) {
            // Any download still running for this note is cancelled and callbacks stop before the
            // activity goes away.
            mDownloadFileManager.cancel(mNoteMeta);
            mDownloadFileManager.unRegisterListener(this);
        }
        YNoteWebView.clearWebCookie();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_open:
                onMenuOpenClick();
                break;
            case R.id.menu_edit:
                onMenuEditClick();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void onMenuOpenClick() {
        viewOrDownloadFile();
    }

    private void onMenuEditClick() {
        // Editing is offered only once the file is on disk. Request code EDIT is handled
        // in handleActivityResultIfNeed.
        if (FileUtils.exist(getFilePath())) {
            Intent intent = new Intent(this, YDocMarkdownEditAcitivity.class);
            intent.putExtra("noteid", mNoteId);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT);
            mLogRecorder.addTime("EditMarkdownTimes");
            mLogReporter.addLog(LogType.ACTION, "EditMarkdown");
        }
    }

    @Override
    protected void updateMeta() {
        if (mNoteMeta != null) {
            checkAllowToEdit();
            updateEditState();
            refreshView();
        } else {
            finish();
        }
    }

    private void initView() {
        mTitleView = (TextView) findViewById(R.id.note_title);
        mTitleView.setText(getShowingFileTitleInViewOrEditPage(mNoteMeta.getTitle()));
        mTitleView.setInputType(InputType.TYPE_NULL);
        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        mMenuEdit = findViewById(R.id.menu_edit);
        mMenuEdit.setOnClickListener(this);
        updateEditState();
        mActionBarMoreButton = findViewById(R.id.menu_more);
        mActionBarFavoriteButton = findViewById(R.id.menu_favorite);

        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        mDownloadingPd.setMax(100);

        mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(this);
        initWebView();
    }

    private void checkAllowToEdit() {
        boolean isMyNote = mNoteMeta != null && mNoteMeta.isMyData();
        if (isMyNote) {
            mAllowEdit = true;
        } else {
            mAllowEdit = mNoteMeta.isCollabEnabled();
        }
    }

    /**
     * A read-only note gets a lock-style drawable with 16 px padding before the title and no edit
     * button. mMenuEdit is null-checked because it is only assigned in initView.
     */
    private void updateEditState() {
        if(mAllowEdit) {
            mTitleView.setCompoundDrawablePadding(0);
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            mTitleView.setCompoundDrawablePadding(16);
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_shared_readonly, 0, 0, 0);
        }

        if (mMenuEdit != null) {
            mMenuEdit.setVisibility(mAllowEdit ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Either condition triggers a download: for example, cached version 3 against meta version 4
     * downloads even though a file is already on disk.
     */
    private void downloadDataIfNeed() {
        if (mDataSource.getNoteContentVersion(mNoteId) != mNoteMeta.getVersion() ||
                !FileUtils.exist(getFilePath())) {
            downloadAndPreviewFileOffline();
        }
    }

    /**
     * A missing file has lastModified 0. On the first send the stored 0 differs from the file's
     * timestamp, so layout and content are sent; a later call with the file unchanged sends
     * nothing. The layout call precedes setContent on purpose.
     */
    private void reloadContentIfNeed(boolean needShowLoadingDialog) {
        File file = new File(getFilePath());
        long lastModifiedTs = file.lastModified();
        if (mLoadedFileTimestamp != lastModifiedTs) {
            if (needShowLoadingDialog) {
                showDialog(YDocDialogUtils.LoadingNoteDialog.class);
            }
            mLoadedFileTimestamp = lastModifiedTs;
            // The stored timestamp is updated before the JavaScript calls, so a repeat call
            // arriving meanwhile sends nothing again.
            mPreviewWebView.loadUrl("javascript: setMobileLayout('view')");
            mPreviewWebView.loadUrl("javascript: setContent('"+ Uri.fromFile(new File(getFilePath())) +"')");
        }
    }

    private void refreshView() {
        setFullScreen(false);
        // Shows the local file only when its version matches the meta. If the parser page is not
        // loaded yet, onPageFinished loads the content later. Until the first content is sent,
        // loadParser's loading dialog is still up, so no second one is shown.
        if (mDataSource.getNoteContentVersion(mNoteId) == mNoteMeta.getVersion() &&
                FileUtils.exist(getFilePath())) {
            if (mMarkdownParserLoaded) {
                mPreviewWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A dialog is shown only when content was displayed before, as after
                        // returning from the editor; on the first load the dialog from loadParser
                        // is still open.
                        reloadContentIfNeed(mLoadedFileTimestamp != 0L);
                    }
                }, 50);
            }
        } else {
            // When that download succeeds, the offline-preview flag routes back into refreshView,
            // which then finds the current file.
            downloadAndPreviewFileOffline();
        }
        mTitleView.setText(getShowingFileTitleInViewOrEditPage(mNoteMeta.getTitle()));
    }

    @Override
    protected boolean handleBackPressed() {
        // Back leaves full screen first and only closes the screen when already in normal mode.
        if (mIsFullScreen) {
            setFullScreen(!mIsFullScreen);
            return true;
        }

        return super.handleBackPressed();
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_ydoc_markdown_viewer);

        checkAllowToEdit();
        initView();
        // With a password pending, the parser page is loaded only later, in onPasswordVerified.
        if (!needVerifyPasswordWhenStart()) {
            loadParser();
        }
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

    private String getFilePath() {
        // Resolved inside the note cache for the meta's domain, so mNoteMeta must be set before
        // any call.
        return YNoteApplication.getInstance().getDataSource()
                .getNoteCache(mNoteMeta.getDomain()).getAbsolutePath(mNoteMeta.genRelativePath());
    }

    @Override
    protected Bitmap getIconForShare() {
        return BitmapFactory.decodeResource(getResources(), FileUtils.getYdocTypeResouceId(mNoteMeta.getTitle()));
    }

    @Override
    protected void loadDataIfNeed() {

    }

    /**
     * Progress is reset every time the dialog is shown. Both dismissing it with back and pressing
     * its colored button cancel the download for this note.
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
                YDocMarkdownViewerActivity.this.mDownloadFileManager.cancel(mNoteMeta);

            }
        });
        mDownloadingPd.setButton(DialogInterface.BUTTON_POSITIVE, tmp, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                YDocMarkdownViewerActivity.this.mDownloadFileManager.cancel(mNoteMeta);
            }

        });
    }

    private void showDownloadDialog() {
        initDownloadDialog();
        mDownloadingPd.show();
    }

    /**
     * An existing file is opened with ACTION_VIEW using the MIME type looked up from the title's
     * extension. Otherwise, with a network, a download starts with the view flag set, so the
     * success callback calls this method again and it then finds the file. Without a network
     * nothing happens.
     */
    private void viewOrDownloadFile() {
        String filePath = getFilePath();
        File file = new File(filePath);
        if (file != null && file.exists()) {
            try {
                String title = mNoteMeta.getTitle();
                String extension = FileUtils.getFileExtension(title);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                Uri uri = null;
                // Package archives are passed as a plain file URI instead of going through the
                // media store.
                if ("application/vnd.android.package-archive".equals(mimeType)) {
                    uri = Uri.fromFile(file);
                } else {
                    // Register the file in the media store (once) so other apps can open it by content uri
                    uri = FileUtils.getMediaStoreUri(getContentResolver(), filePath, title, mimeType);
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);

                // Usage is logged only when some app accepted the intent.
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
                // Any other failure while opening is logged and the user is told the file could
                // not be opened.
                L.e(this, e.toString());
                UIUtilities.showToast(this, R.string.no_application);
            }
        } else if (NetworkUtils.checkNetwork()) {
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
    }

    /**
     * Mirrors viewOrDownloadFile: copies immediately if the cached file exists, or else downloads
     * and retries the copy from the success callback.
     */
    private void saveOrDownloadFile(String dstFilePath) {
        String srcFilePath = getFilePath();
        if (FileUtils.exist(srcFilePath)) {
            saveFile(srcFilePath, dstFilePath);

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

    private void downloadAndPreviewFileOffline() {
        // Without a network the preview cannot be filled, so the activity finishes instead of
        // showing an empty page.
        if (NetworkUtils.checkNetwork()) {
            showDownloadDialog();
            try {
                mIsViewOrDownloadFile = false;
                mIsSaveOrDownloadFile = false;
                mIsDownloadAndPreviewFileOffline = true;
                mDownloadFileManager.download(mNoteMeta);
            } catch (ServerException e) {
                UIUtilities.showToast(this, R.string.dir_not_exist);
            }
        } else {
            finish();
        }
    }

    /**
     * Copies the cached file on a LocalTask, then passes the copy to FileUtils.forceScanFile. The
     * saving dialog is shown before execute and dismissed in both the success and failure
     * callbacks.
     */
    private void saveFile(final String srcFilePath, final String dstFilePath) {
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                File file = new File(srcFilePath);
                Boolean succeeded = null;
                if (file != null && file.exists()) {
                    FileUtils.copyFile(srcFilePath, dstFilePath);
                    FileUtils.forceScanFile(YDocMarkdownViewerActivity.this, dstFilePath);
                    succeeded = true;
                }
                return succeeded;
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
                    // The toast appends the copy's folder: a target of /storage/Download/a.md
                    // shows the success text followed by /storage/Download.
                    String text = getString(R.string.ydocfile_save_succeed) + dstFile.getParentFile().getAbsolutePath();
                    UIUtilities.showToast(YDocMarkdownViewerActivity.this, text);
                } else {
                    UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                }
            }
        };
        mIsSavingDialog.show();
        task.execute();
    }

    @Override
    public void onDownloadYDocFileProgressUpdate(String fileId, int version,
            int progress) {
        // The manager is shared, so callbacks for other notes are ignored by comparing ids.
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            mDownloadingPd.setProgress(progress);
        }
    }

    @Override
    public void onDownloadYDocFileSucceed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            if (mDownloadingPd != null) {
                mDownloadingPd.dismiss();
            }

            // View and save re-enter their own methods, which now find the downloaded file and do
            // the actual work.
            if (mIsViewOrDownloadFile) {
                viewOrDownloadFile();
            } else if (mIsSaveOrDownloadFile) {
                saveOrDownloadFile(mDstFilePath);
            } else if (mIsDownloadAndPreviewFileOffline) {
                refreshView();
            }
        }
    }

    @Override
    public void onDownloadYDocFileFailed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            // On failure only the dialog is closed; the flags keep their values until the next
            // download sets them.
            mDownloadingPd.dismiss();
        }
    }

	@Override
	public void onDownloadYDocCancel(String fileId, int version) {
		
	}

    private void initWebView() {
        YNoteWebView.initWebCookie();
        mPreviewWebView = (YNoteWebView)findViewById(R.id.preview_online);
        // The page reports load completion to the object registered under the name "ynote".
        mPreviewWebView.addJavascriptInterface(new LoadProgressJSInterface(), "ynote");
        mPreviewWebView.getSettings().setSupportZoom(true);
        mPreviewWebView.setInitialScale(100);

        mPreviewWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links clicked inside the preview page are opened in an external app
                if (!TextUtils.equals(url, LOCAL_MARKDOWN_PREVIEW_HTML) && !url.startsWith("javascript:")) {
                    String link = url.replace("file:///android_asset/markdown/", "");
                    if (NetworkUtils.isVaildLink(link) && !link.startsWith("http://") && !link.startsWith("https://")) {
                        link = "http://" + link;
                    }
                    try {
                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }catch (Exception e) {
                        UIUtilities.showToast(mYNote, R.string.link_invalid);
                    }
                } else {
                    // The preview page itself and javascript: URLs stay inside this WebView.
                    mPreviewWebView.loadUrl(url);
                }
                // Returning true in every branch stops the WebView from navigating on its own.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // When SSL warnings are enabled the user is asked through TrustHttpsUtils;
                // otherwise the default WebViewClient handling applies, which cancels the load.
                if (mYNote.isSslWarnningEnabled()) {
                    TrustHttpsUtils.alertUserWhenReceivedSSLErrorFromWebViewClient(YDocMarkdownViewerActivity.this,
                            handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                L.d(this, "page finished " + url);
                // Only the preview page counts as the parser being ready. It passes false because
                // the dialog from loadParser is still open.
                if (TextUtils.equals(url, LOCAL_MARKDOWN_PREVIEW_HTML)) {
                    mMarkdownParserLoaded = true;
                    if (mDataSource.getNoteContentVersion(mNoteId) == mNoteMeta.getVersion() &&
                            FileUtils.exist(getFilePath())) {
                        reloadContentIfNeed(false);
                    }
                }
            }
        });
        mPreviewWebView.getSettings().setUserAgentString(
                mPreviewWebView.getSettings().getUserAgentString() +
                        "/YnoteAndroid/Android" + mYNote.getPackageVersionName());
    }

    private void loadParser() {
        // The dialog stays up until the page calls back through LoadProgressJSInterface.
        showDialog(YDocDialogUtils.LoadingNoteDialog.class);
        mPreviewWebView.loadUrl(LOCAL_MARKDOWN_PREVIEW_HTML);
    }

    private void setFullScreen(boolean isFullScreen) {
        // mIsFullScreen is read by handleBackPressed to leave full screen on back.
        mIsFullScreen = isFullScreen;
        if (isFullScreen) {
            getActionBar().hide();
            mFooter.setVisibility(View.GONE);
        } else {
            getActionBar().show();
            mFooter.setVisibility(View.VISIBLE);
        }
    }
    
    
    @Override
    protected void onPasswordVerified() {
        loadParser();
    }
    
    /**
     * Page JavaScript calls these methods on a background thread, so dialog dismissal is posted to
     * the WebView's UI thread: after 2000 ms for loadComplete, and after 50 ms for
     * localLoadComplete.
     */
    public class LoadProgressJSInterface {
        @JavascriptInterface
        public void loadComplete(String igoreId, String fileId) {
            // Only completion for this note counts; the note id is compared in its string form.
            if (fileId.equals(String.valueOf(mNoteMeta.getNoteId()))) {
                mPreviewWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(YDocDialogUtils.LoadingNoteDialog.class);
                    }
                }, 2000);
            }
        }

        @JavascriptInterface
        public void localLoadComplete() {
            mPreviewWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog(YDocDialogUtils.LoadingNoteDialog.class);
                }
            }, 50);
        }
    }

    protected String getShowingFileTitleInViewOrEditPage(String title) {
        // Only a .md suffix is removed, found via lastIndexOf: "notes.md" becomes "notes", "a.txt"
        // stays the same, and null or empty titles are returned as given.
        if (!TextUtils.isEmpty(title) && title.endsWith(MARKDOWN_EXTENSION)) {
            int endPos = title.lastIndexOf(".");
            title = title.substring(0, endPos);
        }
        return title;
    }

    @Override
    protected void handleActivityResultIfNeed(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.EDIT:
                // After a successful edit, the meta is re-read from the data source and updateMeta
                // refreshes the view; the changed file timestamp makes the preview reload.
                if (resultCode == RESULT_OK) {
                    mNoteMeta = mDataSource.getNoteMetaById(mNoteId);
                    updateMeta();
                }
                break;
            default:
                super.handleActivityResultIfNeed(requestCode, resultCode, data);
        }
    }
}
