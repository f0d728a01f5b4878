/*
 * Shows a synced code file either as a syntax-highlighted page loaded into a web view from the
 * note server, or as a summary card (icon, title, size and time) with buttons to preview online or
 * open the local copy in another app. refreshView compares the cached file's timestamp with the
 * last one handled and calls reloadDataIfNeed, which picks the web preview only when no earlier
 * preview failed, Wi-Fi is up and the note has no local changes. Opening or saving a file that
 * isn't cached starts a download through the shared DownloadFileTaskManager. Its callbacks,
 * filtered by note id, close the progress dialog and re-enter the open or save path chosen by two
 * flags. Page errors set mIsPreviewOnlineSucceed to false, so later reloads fall back to the
 * summary card.
 */
package com.youdao.note.activity2;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Spannable;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class YDocCodeHighlightViewerActivity extends BaseFileViewActivity implements
    DownloadFileTaskManager.DownloadYDocFileListener {
  private ImageView mIconView;

  private TextView mTitleView;

  private TextView mDescriptView;

  private ViewGroup mFooter;

  private View mLoadingView;

  private TextView mCannotPreviewTips;

  private YNoteProgressDialog mIsLoadingPd = null;
  /**
   * Shown while saveFile copies the file, and dismissed in both the success and failure callbacks
   * of the copy task.
   */
  private YNoteProgressDialog mIsSavingDialog = null;

  /**
   * Records which action to resume once a download finishes. viewOrDownloadFile and
   * saveOrDownloadFile each set one flag true and the other false before downloading, and the
   * success callback checks the view flag first.
   */
  private boolean mIsViewOrDownloadFile = false;
  private boolean mIsSaveOrDownloadFile = false;
  /**
   * Destination of a pending save, kept so the save can finish after the download completes.
   */
  private String mDstFilePath = null;

  /**
   * True while the action bar and footer are hidden; a back press leaves full screen instead of
   * closing the activity.
   */
  private boolean mIsFullScreen = false;
  /**
   * Starts true and is reset to true by updateMeta; either tips method sets it false, after which
   * reloadDataIfNeed shows the summary card instead of retrying the preview.
   */
  private boolean mIsPreviewOnlineSucceed = true;

  private View mPreviewLoadingLayout;

  private YNoteWebView mPreviewWebView;
  private ViewGroup mSummaryView;

  /**
   * Timestamp seen at the last reload: the cached file's last-modified time, or the note's modify
   * time when no cached file exists. The initial 0 makes the first refreshView reload.
   */
  private long mLoadedFileTimestamp = 0L;

  private Button mPreviewFileBtn;

  //下载进度条
  private DownloadProgressDialog mDownloadingPd = null;
  /**
   * Process-wide singleton; it reports progress for every download, which is why each callback
   * checks the note id.
   */
  private DownloadFileTaskManager mDownloadFileManager;

  /**
   * Registers for download callbacks, sets up the progress dialog as a determinate 0 to 100 bar,
   * then fills the summary and possibly starts the preview.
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.share_webview_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    // The share item shares the note meta; every other item is left to the base class, whose
    // result is returned.
    if (item.getItemId() == R.id.menu_share) {
      mEntrySharer.shareNoteMeta(mNoteMeta);
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Cancels this note's download and unregisters before destroying the web view, so the singleton
   * sends no more callbacks to a dead activity.
   */
  @Override
  public void onDestroyIfNeed() {
    super.onDestroyIfNeed();
    clearWebCookie();
    if (null != mDownloadFileManager) {
      mDownloadFileManager.cancel(mNoteMeta);
      mDownloadFileManager.unRegisterListener(this);
    }
    mPreviewWebView.destroy();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // The title, icon and description children of the summary card all open the file, as does
      // the footer's open item.
      case R.id.title:
      case R.id.icon:
      case R.id.descript:
        onMenuIconClick();
        break;
      case R.id.btn_preview_file:
        if (mYNote.checkNetworkAvailable()) {
          // A note with unsynced local changes isn't previewed; the user only gets a toast asking
          // to sync first.
          if (!mNoteMeta.isDirty()) {
            loadPreviewCodeHighlightingPage();
          } else {
            UIUtilities.showToast(this, R.string.preview_need_sync_first);
          }
        }

      break;
      case R.id.menu_open:
        onMenuOpenClick();
        break;
      default:
        super.onClick(view);
        break;
    }
  }

  private void onMenuOpenClick() {
    viewOrDownloadFile();
  }

  private void onMenuIconClick() {
    viewOrDownloadFile();
  }

  @Override
  protected void updateMeta() {
    if (mNoteMeta != null) {
      mIsPreviewOnlineSucceed = true;
      refreshView();
    } else {
      finish();
    }
  }

  private void initView() {
    mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
    View menuOpen = findViewById(R.id.menu_open);
    menuOpen.setOnClickListener(this);
    mPreviewLoadingLayout = findViewById(R.id.preview_loading_layout);

    mSummaryView = (ViewGroup) findViewById(R.id.content);
    // Every direct child of the summary container gets this activity as its click listener, which
    // is how the title, icon, description and preview-button cases in onClick are reached.
    for (int i = 0; i < mSummaryView.getChildCount(); i++) {
      mSummaryView.getChildAt(i).setOnClickListener(this);
    }

    mIconView = (ImageView) findViewById(R.id.icon);
    mTitleView = (TextView) findViewById(R.id.title);
    mDescriptView = (TextView) findViewById(R.id.descript);

    mCannotPreviewTips = (TextView) findViewById(R.id.cannot_preview_tips);

    mPreviewFileBtn = (Button) findViewById(R.id.btn_preview_file);
    mPreviewFileBtn.setOnClickListener(this);

    mLoadingView = (ViewGroup) findViewById(R.id.loading);
    mLoadingView.setBackgroundColor(getResources().getColor(R.color.ydoc_code_file_webview_color));

    mDownloadingPd = new DownloadProgressDialog(this);
    mDownloadingPd.setIndeterminate(false);
    mDownloadingPd.setMax(100);

    mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(YDocCodeHighlightViewerActivity.this);

    // The web view must exist before refreshView runs, because reloadDataIfNeed may load the
    // preview URL into it.
    initWebView();

    mIsLoadingPd = new YNoteProgressDialog(this);
    mIsLoadingPd.setMessage(YDocCodeHighlightViewerActivity.this.getResources().getString(R.string.is_loading));
    mIsLoadingPd.setCancelable(false);
  }

  /**
   * Updates the summary card, then reloads only if the cached file changed. For example, a
   * download rewriting the cached file changes its last-modified time, so the next call reloads.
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

    // File.lastModified returns 0 for a missing file, so the note's modify time is compared
    // instead.
    if (!file.exists()) {
      lastModifiedTs = mNoteMeta.getModifyTime();
    }

    // On the first call the stored value is 0, so any nonzero timestamp triggers a reload.
    if (mLoadedFileTimestamp != lastModifiedTs) {
      reloadDataIfNeed();
      mLoadedFileTimestamp = lastModifiedTs;
    }
  }

  /**
   * Leaves full screen, then picks one of four layouts: the web preview, the tips for a note that
   * needs syncing, the preview button, or the tips left by an earlier preview failure.
   */
  private void reloadDataIfNeed() {
    setFullScreen(false);

    if (mIsPreviewOnlineSucceed && mYNote.isWifiAvailable() && !mNoteMeta.isDirty()) {
      mPreviewLoadingLayout.setVisibility(View.VISIBLE);
      mSummaryView.setVisibility(View.GONE);
      mCannotPreviewTips.setVisibility(View.GONE);
      mPreviewFileBtn.setVisibility(View.GONE);
      loadPreviewCodeHighlightingPage();
    } else {
      mPreviewLoadingLayout.setVisibility(View.GONE);
      mSummaryView.setVisibility(View.VISIBLE);

      if (mNoteMeta.needSync()) {
        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mPreviewFileBtn.setVisibility(View.GONE);
        setCannotPreviewTipsWithoutSync();
      } else if (mIsPreviewOnlineSucceed) {
        mCannotPreviewTips.setVisibility(View.GONE);
        mPreviewFileBtn.setVisibility(View.VISIBLE);
      } else {
        // The preview already failed; the tips text set by refreshViewWhileLoadingPreviewPageError
        // stays on screen.
        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mPreviewFileBtn.setVisibility(View.GONE);
      }
    }
  }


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

  @Override
  protected void initContentView() {
    setContentView(R.layout.activity_ydoc_file_viewer);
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

  /**
   * Path of this note's copy in the note cache of its domain. Whether a file exists here decides
   * between opening or saving directly and downloading first.
   */
  private String getFilePath() {
    return YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain()).getAbsolutePath(mNoteMeta.genRelativePath());
  }

  @Override
  protected Bitmap getIconForShare() {
    return BitmapFactory.decodeResource(getResources(), FileUtils.getYdocTypeResouceId(mNoteMeta.getTitle()));
  }

  /**
   * 不在这里进行CodeHighlighting的加载
   */
  @Override
  protected void loadDataIfNeed() {

  }

  /**
   * Resets the dialog before each download. Both a back-press cancel and the cancel button, whose
   * label is colored across its full length, cancel this note's download.
   */
  private void initDownloadDialog() {
    mDownloadingPd.setTotalFormatSize(mNoteMeta.getFormatSize());
    mDownloadingPd.resetProgress();
    SpannableString cancelText = new SpannableString(getString(R.string.cancel_download));
    cancelText.setSpan(new ForegroundColorSpan(getResources()
        .getColor(R.color.sync_progress)), 0, cancelText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    mDownloadingPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        mDownloadFileManager.cancel(mNoteMeta);
      }
    });
    mDownloadingPd.setButton(ProgressDialog.BUTTON_POSITIVE, cancelText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        mDownloadFileManager.cancel(mNoteMeta);
      }
    });

  }

  private void showDownloadDialog() {
    initDownloadDialog();
    mDownloadingPd.show();
  }

  /**
   * A cached file is opened with an ACTION_VIEW intent whose MIME type comes from the title's
   * extension. A missing file is downloaded, and the success callback calls this method again once
   * the file exists.
   */
  private void viewOrDownloadFile() {
    final String filePath = getFilePath();
    final File file = new File(filePath);
    if (file != null && file.exists()) {
      try {
        final String title = mNoteMeta.getTitle();
        final String extension = FileUtils.getFileExtension(title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri;
        if ("application/vnd.android.package-archive".equals(mimeType)) {
          // apk文件直接使用文件Uri
          uri = Uri.fromFile(file);
        } else {
          // The MediaStore row's content Uri is what the viewer app receives.
          uri = FileUtils.getMediaStoreUri(getContentResolver(), filePath, title, mimeType);
        }
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Open statistics are logged only when some app accepted the intent; with no handler the
        // user gets a toast instead.
        boolean successful = true;
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
          anfe.printStackTrace();
          successful = false;
          UIUtilities.showToast(this, R.string.no_application);
        }
        if (successful) {
          mLogRecorder.addTime("OpenOnThirdTimes");
          mLogReporter.addLog(LogType.ACTION, "OpenOnThird");
        }
      } catch (final Exception e) {
        L.e(this, e.toString());
        UIUtilities.showToast(this, R.string.no_application);
      }
    } else { // no file, we need to download it
      // With no network, nothing happens: no dialog is shown and no flags change.
      if (!NetworkUtils.checkNetwork()) {
        return;
      }

      showDownloadDialog();
      try {
        // The flags must be set before download starts, so the success callback knows to open the
        // file rather than save it.
        mIsViewOrDownloadFile = true;
        mIsSaveOrDownloadFile = false;
        mDownloadFileManager.download(mNoteMeta);
      } catch (ServerException e) {
        UIUtilities.showToast(this, R.string.dir_not_exist);
      }
    }
  }


  /**
   * Works like viewOrDownloadFile, but copies the cached file to dstFilePath, downloading it first
   * when needed.
   */
  private void saveOrDownloadFile(final String dstFilePath) {
    String path = getFilePath();
    if (FileUtils.exist(path)) {
      saveFile(path, dstFilePath);
    } else {
      if (!NetworkUtils.checkNetwork()) {
        return;
      }

      showDownloadDialog();

      try {
        mIsViewOrDownloadFile = false;
        mIsSaveOrDownloadFile = true;
        mDstFilePath = dstFilePath;
        mDownloadFileManager.download(mNoteMeta);
      } catch (ServerException e) {
        UIUtilities.showToast(this, R.string.dir_not_exist);
      }
    }
  }

  private void saveFile(final String srcFilePath, final String dstFilePath) {
    // Copying runs in a LocalTask. A media scan follows the copy so other apps can see the new
    // file, and both callbacks close the saving dialog.
    LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {

      @Override
      protected Boolean onExecute() throws Exception {
        File file = new File(srcFilePath);

        if (file != null && file.exists()) {
          FileUtils.copyFile(srcFilePath, dstFilePath);
          FileUtils.forceScanFile(YDocCodeHighlightViewerActivity.this, dstFilePath);
          return true;
        }
        return null;
      }

      @Override
      protected void onFailed(Exception e) {
        mIsSavingDialog.dismiss();
        UIUtilities.showToast(YDocCodeHighlightViewerActivity.this.mYNote, R.string.ydocfile_save_failed);
        L.e(this, e);
      }

      @Override
      protected void onSucceed(Boolean result) {
        mIsSavingDialog.dismiss();
        if (result) {
          File dstFile = new File(dstFilePath);
          // The toast names the folder that holds the copy; for example, a destination of
          // /sdcard/Download/a.java gives /sdcard/Download.
          String text = YDocCodeHighlightViewerActivity.this.getString(R.string.ydocfile_save_succeed) + dstFile.getParentFile().getAbsolutePath();
          UIUtilities.showToast(YDocCodeHighlightViewerActivity.this, text);
        } else {
          UIUtilities.showToast(YDocCodeHighlightViewerActivity.this.mYNote, R.string.ydocfile_save_failed);
        }
      }

    };

    mIsSavingDialog.show();
    task.execute();
  }

  @Override
  public void onDownloadYDocFileProgressUpdate(String fileId, int version, int progress) {
    // Progress values fit the dialog's 0 to 100 range set in onCreateIfNeed.
    if (null != mNoteMeta && fileId.equals(mNoteMeta.getNoteId()) && null != mDownloadingPd) {
      mDownloadingPd.setProgress(progress);
    }
  }

  @Override
  public void onDownloadYDocFileFailed(String fileId, int version) {
    // On failure only the dialog closes; the pending-action flags are left as they were.
    if (null != mNoteMeta && fileId.equals(mNoteMeta.getNoteId()) && null != mDownloadingPd) {
      mDownloadingPd.dismiss();
    }
  }

  @Override
  public void onDownloadYDocFileSucceed(String fileId, int version) {
    // Closes the dialog and resumes the pending action. The cached file now exists, so the open or
    // save method takes its direct branch.
    if (null != mNoteMeta && fileId.equals(mNoteMeta.getNoteId()) && null != mDownloadingPd) {
      if (null != mDownloadingPd) {
        mDownloadingPd.dismiss();
      }
      if (mIsViewOrDownloadFile) {
        viewOrDownloadFile();
      } else if (mIsSaveOrDownloadFile) {
        saveOrDownloadFile(mDstFilePath);
      }
    }
  }

  @Override
  public void onDownloadYDocCancel(String id, int version) {

  }

  /**
   * Switches to the preview layout. After 50 ms, and only if the web view is then on screen, it
   * shows the loading overlay and loads the highlighting page.
   */
  private void loadPreviewCodeHighlightingPage() {
    mSummaryView.setVisibility(View.GONE);
    mPreviewLoadingLayout.setVisibility(View.VISIBLE);
    mPreviewWebView.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mPreviewWebView.isShown()) {
          mLoadingView.setVisibility(View.VISIBLE);
          // Inner API path: myShare is true when the note isn't the user's own, and the width,
          // version and general log parameters are appended. The whole path is URL-encoded into
          // the file parameter of the server's code-highlight page.
          String codeMethodUrl = String.format("/yws/api/personal/file/%s?method=read&myShare=%s&width=%s&version=%s",
              mNoteMeta.getNoteId(), !mNoteMeta.isMyData(),
              YNoteApplication.DEFAULT_SCREEN_WIDTH, mNoteMeta.getVersion()) + "&" + mYNote.getLogRecorder().getGeneralParameter();
          try {
            codeMethodUrl = URLEncoder.encode(codeMethodUrl, "UTF-8");
          } catch (UnsupportedEncodingException e) {

          }
          String url = NetworkUtils.constructRequestUrl("code-highlight/index.html?file=" + codeMethodUrl, false);
          mPreviewWebView.loadUrl(url);
        }
      }
    }, 50);
  }

  private void initWebCookie() {
    // CookieSyncManager must be created before CookieManager is used on older Android releases.
    CookieSyncManager.createInstance(this);

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    String isLogin = String.valueOf(mYNote.isLogin() ? 1 : 0);
    String sessionCookie = mYNote.getYNoteSession();
    // Login and session cookies are set for the note host only when a session exists, so requests
    // from the page carry the user's login.
    if (!TextUtils.isEmpty(sessionCookie)) {
      String url = "http://" + mYNote.getHost();
      cookieManager.setCookie(url, "YNOTE_LOGIN=" + isLogin);
      cookieManager.setCookie(url, sessionCookie);
    }
  }

  private void clearWebCookie() {
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
  }

  private void initWebView() {
    initWebCookie();
    mPreviewWebView = (YNoteWebView) findViewById(R.id.preview_online);
    // The page calls loadComplete through the object registered under the name PreView.
    mPreviewWebView.addJavascriptInterface(new LoadProgressJSInterface(), "PreView");
    mPreviewWebView.getSettings().setSupportZoom(true);
    mPreviewWebView.setInitialScale(100);
    mPreviewWebView.setBackgroundColor(getResources().getColor(R.color.ydoc_code_file_webview_color));
    mPreviewWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The page reports failure by navigating to a URL ending in "error". That navigation falls
        // back to the summary card; any other URL loads in the same view.
        if (null != url && url.endsWith("error")) {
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
        // With SSL warnings enabled the user decides through TrustHttpsUtils; otherwise the
        // default handler cancels the load.
        if (mYNote.isSslWarnningEnabled()) {
          TrustHttpsUtils.alertUserWhenReceivedSSLErrorFromWebViewClient(YDocCodeHighlightViewerActivity.this, handler, error);
        } else {
          super.onReceivedSslError(view, handler, error);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A network-level load error gets the same fallback as a page reporting "error".
        super.onReceivedError(view, errorCode, description, failingUrl);
        refreshViewWhileLoadingPreviewPageError();
        mPreviewLoadingLayout.setVisibility(View.GONE);
        mSummaryView.setVisibility(View.VISIBLE);
      }
    });

    // Appends the app marker and version to the default user agent.
    mPreviewWebView.getSettings().setUserAgentString(
        mPreviewWebView.getSettings().getUserAgentString() + "/YnoteAndroid/Android" + mYNote.getPackageVersionName());
  }

  private void setFullScreen(boolean fullScreen) {
    mIsFullScreen = fullScreen;
    if (fullScreen) {
      getActionBar().hide();
      mFooter.setVisibility(View.GONE);
    } else {
      getActionBar().show();
      mFooter.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hides the loading overlay and replaces the "[icon]" placeholder in the message with the footer
   * open icon. It also marks the preview as failed, so later reloads skip the web view.
   */
  private void refreshViewWhileLoadingPreviewPageError() {
    mLoadingView.setVisibility(View.GONE);
    String text = getString(R.string.cannot_preview_file);
    String replaceString = "[icon]";
    SpannableString span = new SpannableString(text);
    int start = text.indexOf(replaceString);
    Drawable d = getResources().getDrawable(R.drawable.footer_send_open);
    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), start, start + replaceString.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    mCannotPreviewTips.setText(span);
    mPreviewFileBtn.setVisibility(View.GONE);
    mCannotPreviewTips.setVisibility(View.VISIBLE);
    mIsPreviewOnlineSucceed = false;
  }


  /**
   * Same placeholder substitution, but with the text for a note that needs syncing first; the
   * caller hides the preview button.
   */
  private void setCannotPreviewTipsWithoutSync() {
    String text = getString(R.string.cannot_preview_file_without_sync);
    String replaceString = "[icon]";
    SpannableString span = new SpannableString(text);
    int start = text.indexOf(replaceString);
    Drawable d = getResources().getDrawable(R.drawable.footer_send_open);
    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), start, start + replaceString.length(),
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    mCannotPreviewTips.setText(span);
    mCannotPreviewTips.setVisibility(View.VISIBLE);
    mIsPreviewOnlineSucceed = false;
  }

  @Override
  protected void onPasswordVerified() {
    // After a password check, the preview loads under the same three conditions used in
    // reloadDataIfNeed.
    if (mIsPreviewOnlineSucceed && mYNote.isWifiAvailable() && !mNoteMeta.isDirty()) {
      loadPreviewCodeHighlightingPage();
    }
  }

  /**
   * JavaScript bridge methods run off the UI thread, so loadComplete posts its view change through
   * the web view. The overlay is hidden 2 seconds later, and only when the page's file id matches
   * this note; the first argument is ignored.
   */
  public class LoadProgressJSInterface {

    @JavascriptInterface
    public void loadComplete(String igoreId, String fileId) {
      if (fileId.equals(String.valueOf(mNoteMeta.getNoteId()))) {
        mPreviewWebView.postDelayed(new Runnable() {
          @Override
          public void run() {
            mLoadingView.setVisibility(View.GONE);
          }
        }, 2000);
      }
    }
  }
}
