/*
 * Shows a stored attachment note as a summary card (type icon, title, size and modify time) and,
 * when conditions allow, as an online preview page in a web view. When the file is not yet in the
 * local cache, it is fetched through the shared download manager and then opened in another app or
 * copied to a chosen path. Download callbacks arrive with a file id, so each one is matched
 * against the current note, and two flags record which action a finished download should resume.
 * refreshView compares the cached file's timestamp with the last one it saw to decide whether the
 * summary area needs rebuilding. Session cookies are set before the web view is configured and
 * cleared again on destroy.
 */
package com.youdao.note.activity2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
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
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.network.TrustHttpsUtils;

import java.io.File;

public class YDocFileViewerActivity extends BaseFileViewActivity implements DownloadFileTaskManager.DownloadYDocFileListener{

    private ViewGroup mSummaryView;
    private ViewGroup mFooter;

    private TextView mCannotPreviewTips;
    private Button mPreviewFileBtn;
    private View mLoadingView;

    /**
     * Registers this activity for download callbacks; onDestroyIfNeed must unregister it. It then
     * builds a determinate progress dialog running 0 to 100, replacing the one initView created,
     * and fills the views from mNoteMeta.
     */
    @Override
    public void onCreateIfNeed() {
        mDownloadFileManager = DownloadFileTaskManager.getInstance();
        mDownloadFileManager.registerListener(this);
        this.mDownloadingPd = new DownloadProgressDialog(this);
        this.mDownloadingPd.setIndeterminate(false);
        this.mDownloadingPd.setMax(100);
        refreshView();
    }

    /**
     * Inflates the menu that carries the share item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the share item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_share) {
            this.mEntrySharer.shareNoteMeta(this.mNoteMeta);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDestroyIfNeed() {
        // removeAllCookie clears every cookie in the app-wide CookieManager, not only the two set
        // by initWebCookie.
        super.onDestroyIfNeed();
        clearWebCookie();
        // Any running download for this note is cancelled before unregistering, so no later
        // callback targets this finished activity.
        if (this.mDownloadFileManager != null) {
            this.mDownloadFileManager.cancel(this.mNoteMeta);
            this.mDownloadFileManager.unRegisterListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the title, icon or description all open the file, or download it first.
        switch (v.getId()) {
            case R.id.title:
            case R.id.icon:
            case R.id.descript:
                onMenuIconClick();
                break;
            case R.id.btn_preview_file:
                // Preview is requested only when the note has no pending local changes; a dirty
                // note gets a toast asking the user to sync first.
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
            default:
                super.onClick(v);
                break;
        }
    }

    private void onMenuOpenClick() {
        this.viewOrDownloadFile();
    }

    private void onMenuIconClick() {
        this.viewOrDownloadFile();
    }

    /**
     * A non-null meta clears any earlier preview error so the refresh may try online preview
     * again; a null meta closes the viewer.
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
     * Must run after setContentView, because it looks up views by id from the inflated layout.
     */
    private void initView() {
        mFooter = (ViewGroup)findViewById(R.id.viewer_footer_bar);
        View menuOpen = findViewById(R.id.menu_open);
        menuOpen.setOnClickListener(this);

        mActionBarMoveButton = findViewById(R.id.menu_move);
        mActionBarMoreButton = findViewById(R.id.menu_more);
        mActionBarFavoriteButton = findViewById(R.id.menu_favorite);

        mPreviewLoadingLayout = findViewById(R.id.preview_loading_layout);

        mSummaryView = (ViewGroup)findViewById(R.id.content);
        // Every direct child of the summary container gets this activity as its click listener, so
        // their clicks reach onClick.
        for (int i = 0; i < mSummaryView.getChildCount(); ++i) {
            mSummaryView.getChildAt(i).setOnClickListener(this);
        }

        mIconView = (ImageView)findViewById(R.id.icon);
        mTitleView = (TextView)findViewById(R.id.title);
        mDescriptView = (TextView)findViewById(R.id.descript);
        mCannotPreviewTips = (TextView)findViewById(R.id.cannot_preview_tips);
        mPreviewFileBtn = (Button)findViewById(R.id.btn_preview_file);
        mPreviewFileBtn.setOnClickListener(this);

        mLoadingView = (ViewGroup)findViewById(R.id.loading);

        this.mDownloadingPd = new DownloadProgressDialog(this);
        this.mDownloadingPd.setIndeterminate(false);
        this.mDownloadingPd.setMax(100);
        this.mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(this);
        // initWebView also sets the login cookies, so they are in place before any preview URL is
        // loaded.
        initWebView();

        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
    }

    /**
     * Fills the summary card, then picks a timestamp for the content. Example: on the first call
     * mLoadedFileTimestamp is 0, and a cached file modified at 5000 gives reloadDataIfNeed(true).
     * A later call with the same file passes false, so the summary area is left as it is unless
     * the online preview branch applies.
     */
    public void refreshView() {
        String fileName = mNoteMeta.getTitle();
        mTitleView.setText(fileName);
        setYNoteTitle(fileName);

        mDescriptView.setText(String.format("%s   %s", mNoteMeta.getFormatSize(),
                StringUtils.getPrettyTime(mNoteMeta.getModifyTime())));

        int resId = FileUtils.getFilePreviewResouceId(fileName);
        mIconView.setImageBitmap(ImageUtils.decodeResourcesBitmap(getApplicationContext(), resId));

        File file = new File(this.getFilePath());
        long newTimeStamp = file.lastModified();
        // File.lastModified returns 0 for a missing file, so the note's modify time is used
        // instead to keep the comparison meaningful.
        if (!file.exists()) {
            newTimeStamp = mNoteMeta.getModifyTime();
        }
        reloadDataIfNeed(mLoadedFileTimestamp != newTimeStamp);
        mLoadedFileTimestamp = newTimeStamp;
    }

    /**
     * Always leaves full screen first. The online preview branch runs whether or not the file
     * changed; the summary branch runs only when the timestamp changed.
     */
    private void reloadDataIfNeed(boolean isPreviewsFileModified) {
        // 在线预览条件：之前预览未出错、wifi可用、笔记干净
        setFullScreen(false);
        // Online preview needs three things: no earlier preview error, Wi-Fi, and no unsynced
        // local changes.
        if (mIsPreviewOnlineSucceed
                && mYNote.isWifiAvailable()
                && !mNoteMeta.isDirty()){
            mPreviewLoadingLayout.setVisibility(View.VISIBLE);
            mSummaryView.setVisibility(View.GONE);
            mCannotPreviewTips.setVisibility(View.GONE);
            mPreviewFileBtn.setVisibility(View.GONE);
            loadPreviewPage();
        } else if (isPreviewsFileModified) {
            mPreviewLoadingLayout.setVisibility(View.GONE);
            mSummaryView.setVisibility(View.VISIBLE);

            // 需要同步
            if(mNoteMeta.needSync()) {
                mCannotPreviewTips.setVisibility(View.VISIBLE);
                mPreviewFileBtn.setVisibility(View.GONE);
                setCannotPreviewTipsWithoutSync();
            } else if(mIsPreviewOnlineSucceed){
                // 预览没错误
                mCannotPreviewTips.setVisibility(View.GONE);
                mPreviewFileBtn.setVisibility(View.VISIBLE);
            } else{ // 网络预览有错误，显示无法预览提示
                mCannotPreviewTips.setVisibility(View.VISIBLE);
                mPreviewFileBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While in full screen, back only restores the action bar and footer and is consumed here.
     */
    @Override
    protected boolean handleBackPressed() {
        boolean result = true;
        if (mIsFullScreen) {
            setFullScreen(!mIsFullScreen);
        } else {
            result = super.handleBackPressed();
        }
        return result;
    }

    /**
     * The layout has to be inflated before initView runs, since initView finds every view by id.
     */
    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_ydoc_file_viewer);
        initView();
    }

    /**
     * These button getters look the view up by id on every call instead of returning the cached
     * fields.
     */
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

    private String getFilePath(){
        // The cached copy lives in the note cache for the note's domain, at the note's generated
        // relative path.
        return YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain()).getAbsolutePath(mNoteMeta.genRelativePath());
    }

    @Override
    protected Bitmap getIconForShare(){
        return BitmapFactory.decodeResource(getResources(), FileUtils.getYdocTypeResouceId(mNoteMeta.getTitle()));
    }

    /**
     * Left empty; loading is driven by refreshView and loadPreviewPage.
     */
    @Override
    protected void loadDataIfNeed() {
    }

    /**
     * Resets progress and total size for this note. Both a back-key cancel and the coloured cancel
     * button stop the same download.
     */
    private void initDownloadDialog() {
        mDownloadingPd.setTotalFormatSize(mNoteMeta.getFormatSize());
        mDownloadingPd.resetProgress();
        SpannableString tmp = new SpannableString(getString(R.string.cancel_download));
        tmp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sync_progress)),
                0, tmp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mDownloadingPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDownloadFileManager.cancel(mNoteMeta);
            }
        });
        mDownloadingPd.setButton(DialogInterface.BUTTON_POSITIVE, tmp,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadFileManager.cancel(mNoteMeta);
                    }
                });
    }

    /**
     * The dialog is reinitialised before each show, so progress from an earlier download does not
     * carry over.
     */
    private void showDownloadDialog() {
        initDownloadDialog();
        mDownloadingPd.show();
    }

    /**
     * With a cached file, this sends an ACTION_VIEW intent. Otherwise it starts a download and
     * sets mIsViewOrDownloadFile, so onDownloadYDocFileSucceed calls this method again; by then
     * the file exists and the intent branch runs.
     */
    private void viewOrDownloadFile() {
        final String filePath = getFilePath();
        File file = new File(filePath);
        if (file != null && file.exists()) {
            try {
                String fileName = mNoteMeta.getTitle();
                String extension = FileUtils.getFileExtension(fileName);
                MimeTypeMap map = MimeTypeMap.getSingleton();
                String mimeType = map.getMimeTypeFromExtension(extension);
                Uri uri;
                // Package archives are handed over as a file Uri; all other types go through a
                // MediaStore Uri.
                if ("application/vnd.android.package-archive".equals(mimeType)) {
                    uri = Uri.fromFile(file);
                } else {
                    // The MediaStore row's Uri is what the viewing app receives.
                    uri = FileUtils.getMediaStoreUri(getContentResolver(), filePath, fileName, mimeType);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                // The open is counted in the logs only when startActivity did not throw.
                boolean success = true;
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    success = false;
                    UIUtilities.showToast(this, R.string.no_application);
                }
                if (success) {
                    mLogRecorder.addTime("OpenOnThirdTimes");
                    mLogReporter.addLog(LogType.ACTION, "OpenOnThird");
                }
            } catch (Exception e) {
                // Any other failure while building or sending the intent is logged and the user
                // is told the file could not be opened.
                L.e(this, e.toString());
                UIUtilities.showToast(this, R.string.no_application);
            }
        } else {
            // When checkNetwork returns false, this method does nothing further.
            if (NetworkUtils.checkNetwork()) {
                showDownloadDialog();
                try {
                    // The flags are set before download() so the success callback knows to reopen
                    // the file rather than copy it.
                    this.mIsViewOrDownloadFile = true;
                    this.mIsSaveOrDownloadFile = false;
                    mDownloadFileManager.download(mNoteMeta);
                } catch (ServerException e) {
                    UIUtilities.showToast(this, R.string.dir_not_exist);
                }
            }
        }
    }

    /**
     * Same pattern as viewOrDownloadFile, but the destination path is kept in mDstFilePath so the
     * success callback can finish the copy.
     */
    private void saveOrDownloadFile(final String dstFilePath) {
        final String srcFilePath = getFilePath();
        if (FileUtils.exist(srcFilePath)) {
            saveFile(srcFilePath, dstFilePath);
        } else {
            if (NetworkUtils.checkNetwork()) {
                showDownloadDialog();
                try {
                    this.mIsViewOrDownloadFile = false;
                    this.mIsSaveOrDownloadFile = true;
                    this.mDstFilePath = dstFilePath;
                    mDownloadFileManager.download(mNoteMeta);
                } catch (ServerException e) {
                    UIUtilities.showToast(this, R.string.dir_not_exist);
                }
            }
        }
    }

    /**
     * Copies the cached file on a background task while the saving dialog is shown; both onFailed
     * and onSucceed dismiss that dialog.
     */
    private void saveFile(final String srcFilePath, final String dstFilePath) {
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                // The result stays null when the source file is missing, and onSucceed reports
                // that as a failed save.
                Boolean result = null;
                File file = new File(srcFilePath);
                if (file != null && file.exists()) {
                    FileUtils.copyFile(srcFilePath, dstFilePath);
                    // The copy is media-scanned so other apps can see it.
                    FileUtils.forceScanFile(YDocFileViewerActivity.this, dstFilePath);
                    result = true;
                }
                return result;
            }
            @Override
            protected void onFailed(Exception ex) {
                mIsSavingDialog.dismiss();
                UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                L.e(this, ex);
            }
            @Override
            protected void onSucceed(Boolean result) {
                mIsSavingDialog.dismiss();
                if (result != null && result) {
                    File dstFile = new File(dstFilePath);
                    // The success toast names the folder the copy went into, not the file.
                    String text = getString(R.string.ydocfile_save_succeed) +
                            dstFile.getParentFile().getAbsolutePath();
                    UIUtilities.showToast(YDocFileViewerActivity.this, text);
                } else {
                    UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                }
            }
        };
        mIsSavingDialog.show();
        task.execute();
    }

    /**
     * Set by viewOrDownloadFile and saveOrDownloadFile just before a download, so the success
     * callback can resume the matching action.
     */
    private boolean mIsViewOrDownloadFile = false;
    private boolean mIsSaveOrDownloadFile = false;
    private String mDstFilePath = null;

    /**
     * Cancellation needs no handling here; the dialog's own cancel paths start it.
     */
    @Override
    public void onDownloadYDocCancel(String fileId, int version) {
    }

    @Override
    public void onDownloadYDocFileProgressUpdate(String fileId, int version, int progress) {
        // Callbacks for other files are ignored; only the note id is compared, and the version is
        // not.
        if (this.mNoteMeta != null && fileId.equals(this.mNoteMeta.getNoteId())) {
            if (mDownloadingPd != null) {
                mDownloadingPd.setProgress(progress);
            }
        }
    }

    @Override
    public void onDownloadYDocFileFailed(String fileId, int version) {
        if (this.mNoteMeta != null && fileId.equals(this.mNoteMeta.getNoteId())) {
            if (mDownloadingPd != null) {
                mDownloadingPd.dismiss();
            }
        }
    }

    @Override
    public void onDownloadYDocFileSucceed(String fileId, int version) {
        // Dismisses progress, then resumes whichever action started the download. The view flag is
        // checked first.
        if (this.mNoteMeta != null && fileId.equals(this.mNoteMeta.getNoteId()) && mDownloadingPd != null) {
            if (mDownloadingPd != null) {
                mDownloadingPd.dismiss();
            }
            if (mIsViewOrDownloadFile) {
                viewOrDownloadFile();
            } else if (mIsSaveOrDownloadFile) {
                saveOrDownloadFile(mDstFilePath);
            }
        }
    }

    // 延迟50毫秒后再加载预览页面
    private void loadPreviewPage() {
        mSummaryView.setVisibility(View.GONE);
        mPreviewLoadingLayout.setVisibility(View.VISIBLE);
        // The delayed runnable checks isShown, so nothing is loaded if the web view is no longer
        // visible when it fires.
        mPreviewWebView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mPreviewWebView.isShown()) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    // myShare is the inverse of isMyData. The width is the app's fixed default
                    // screen width, and the note's version picks the file revision. The logging
                    // parameters are appended after an extra "&".
                    String preViewUrl = String.format("yws/api/personal/preview/%s?method=preview&myShare=%s&width=%s&version=%s",
                            mNoteMeta.getNoteId(),
                            !mNoteMeta.isMyData(),
                            YNoteApplication.DEFAULT_SCREEN_WIDTH,
                            mNoteMeta.getVersion());
                    String url  = NetworkUtils.constructRequestUrl(preViewUrl, false);
                    mPreviewWebView.loadUrl(url + "&" + mYNote.getLogRecorder().getGeneralParameter());
                }
            }
        }, 50);
    }

    private YNoteWebView mPreviewWebView;


    /**
     * The two cookies are set only when a session string exists. YNOTE_LOGIN is 1 when logged in
     * and 0 otherwise, and both are bound to the http URL of the app's host.
     */
    private void initWebCookie()  {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String isLogin = String.valueOf(mYNote.isLogin() ? 1 : 0);
        String sessionCookie = mYNote.getYNoteSession();
        if (!TextUtils.isEmpty(sessionCookie)) {
            String host = "http://" + mYNote.getHost();
            cookieManager.setCookie(host, "YNOTE_LOGIN=" + isLogin);
            cookieManager.setCookie(host, sessionCookie);
        }
    }

    private void clearWebCookie(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void initWebView() {

        initWebCookie();
        mPreviewWebView = (YNoteWebView)findViewById(R.id.preview_online);
        // The page calls back into LoadProgressJSInterface under the JavaScript name "PreView".
        mPreviewWebView.addJavascriptInterface(new LoadProgressJSInterface(), "PreView");  //客户端js交互接口
        mPreviewWebView.getSettings().setSupportZoom(true);
        // Starts at 100 percent scale, with zoom allowed.
        mPreviewWebView.setInitialScale(100);
        mPreviewWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL ending in "error" signals preview failure and switches back to the summary
                // card. Returning true for every URL keeps all navigation inside this web view.
                if (url != null && url.endsWith("error")) {  //在线预览错误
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
                // With SSL warnings enabled, the user is asked how to proceed; otherwise the load
                // is cancelled.
                if (mYNote.isSslWarnningEnabled()) {
                    TrustHttpsUtils.alertUserWhenReceivedSSLErrorFromWebViewClient(YDocFileViewerActivity.this,
                            handler, error);
                } else {
                    handler.cancel();
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error is handled like the "error" URL: the summary returns and online
                // preview is marked as failed.
                refreshViewWhileLoadingPreviewPageError();
                mPreviewLoadingLayout.setVisibility(View.GONE);
                mSummaryView.setVisibility(View.VISIBLE);
            }

        });
        // The user agent gets the app name, platform and package version appended.
        mPreviewWebView.getSettings().setUserAgentString(
                mPreviewWebView.getSettings().getUserAgentString() + "/YnoteAndroid" + "/Android" + mYNote.getPackageVersionName());
    }

    private boolean mIsFullScreen = false; //是否全屏预览

    /**
     * Full screen hides both the action bar and the footer; mIsFullScreen lets handleBackPressed
     * undo it.
     */
    private void setFullScreen(boolean isFullScreen)  {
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
     * Hides the loading overlay and swaps the "[icon]" placeholder in the tip text for an inline
     * icon. For example, "Tap [icon] to open" gives start 4, and the image spans characters 4 to
     * 10. The flag is cleared, so later refreshes skip online preview until updateMeta sets it
     * again.
     */
    private void refreshViewWhileLoadingPreviewPageError() {
        mLoadingView.setVisibility(View.GONE);
        String text = getString(R.string.cannot_preview_file);
        String replaceString = "[icon]";
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(replaceString);
        Drawable drawable = getResources().getDrawable(R.drawable.footer_send_open);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start,
                     start + replaceString.length(),
                     Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mCannotPreviewTips.setText(span);
        mPreviewFileBtn.setVisibility(View.GONE);
        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mIsPreviewOnlineSucceed = false;
    }

    /**
     * 笔记未同步时给出无法预览的提示
     */
    private void setCannotPreviewTipsWithoutSync() {
        // Builds the same inline icon span as refreshViewWhileLoadingPreviewPageError, but on the
        // sync tip text. It does not touch the loading overlay or the preview button, which its
        // caller has already hidden.
        String text = getString(R.string.cannot_preview_file_without_sync);
        String replaceString = "[icon]";
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(replaceString);
        Drawable drawable = getResources().getDrawable(R.drawable.footer_send_open);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start,
                start + replaceString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mCannotPreviewTips.setText(span);
        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mIsPreviewOnlineSucceed = false;
    }

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mDescriptView;

    private View mPreviewLoadingLayout;

    /**
     * Starts true. Either tip method clears it and updateMeta sets it again; it gates online
     * preview in reloadDataIfNeed and onPasswordVerified.
     */
    private boolean mIsPreviewOnlineSucceed = true;
    /**
     * Starting at 0 makes the first refresh count as a modified file.
     */
    private long mLoadedFileTimestamp = 0;
    private DownloadProgressDialog mDownloadingPd = null;

    private DownloadFileTaskManager mDownloadFileManager = null;

    private YNoteProgressDialog mIsLoadingPd = null;
    private YNoteProgressDialog mIsSavingDialog = null;

    /**
     * Page scripts call these methods off the UI thread, so the view change is posted to the web
     * view. The overlay is hidden two seconds after the signal.
     */
    public class LoadProgressJSInterface{
        // 加载载入文件完成的回调
        @JavascriptInterface
        public void loadComplete(String igoreId, String fileId){
            // 屏蔽其他笔记加载完成的回调
            if(fileId.equals(String.valueOf(mNoteMeta.getNoteId()))){
                mPreviewWebView.postDelayed(new Runnable() {
                    public void run() {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        }

        // 加载母版完成的回调
        @JavascriptInterface
        public void localLoadComplete(){
            // Unlike loadComplete, this hides the overlay without checking which note finished.
            mPreviewWebView.postDelayed(new Runnable() {
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    /**
     * Uses the same three conditions as the online branch of reloadDataIfNeed. loadPreviewPage
     * swaps the summary for the loading layout itself.
     */
    @Override
    protected void onPasswordVerified() {
        // 输对密码后尝试进行自动预览
        if(mIsPreviewOnlineSucceed
                && mYNote.isWifiAvailable()
                && !mNoteMeta.isDirty()){
            loadPreviewPage();
        }
    }
}
