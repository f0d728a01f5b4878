/*
 * Shows an office document attached to a note as a summary card with icon, title, size and
 * modification time. From the card the user can preview the file online in a WebView, open it in
 * another app, or open it with WPS. When the cached copy is missing, each action starts a download
 * through the shared DownloadFileTaskManager and sets one of three flags to mark which action
 * asked for it. The download success callback reads those flags and runs the same action again,
 * which then finds the file. refreshView resets the preview controls only when a stored timestamp
 * no longer matches the file or note, and load errors from the preview page switch the screen back
 * to the summary with a hint.
 */
package com.youdao.note.activity2;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import com.youdao.note.data.StatePopMenuItem;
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
import com.youdao.note.utils.WpsShareHelper;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.network.TrustHttpsUtils;

import java.io.File;
import java.util.List;

public class YDocOfficeViewerActivity extends BaseFileViewActivity implements DownloadFileTaskManager.DownloadYDocFileListener {

    /**
     * Popup menu id for the human translation entry. onPopupMenuItemClick passes every id to the
     * base class as well, so this value has to stay clear of the ids the base class adds.
     */
    private static final int ID_POP_MENU_HUMAN_TRASLATION = 1009;

    private ViewGroup mFooter;

    /**
     * Container of the summary card. initView makes this activity the click listener of each
     * direct child, so tapping the icon, title or description opens the file.
     */
    private ViewGroup mSummaryView;

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mDescriptView;
    private TextView mCannotPreviewTips;
    private Button mPreviewFileBtn;
    private Button mDownloadFileBtn;
    private View mPreviewLoadingLayout;
    private View mLoadingView;
    private YNoteWebView mPreviewWebView;

    private DownloadFileTaskManager mDownloadFileManager;
    private YNoteProgressDialog mIsLoadingPd = null;
    private YNoteProgressDialog mIsSavingDialog = null;

    /**
     * Exactly one of these three flags is set before each download starts.
     * onDownloadYDocFileSucceed tests them in this order to choose which action to resume.
     */
    private boolean mIsViewOrDownloadFile = false;
    private boolean mIsSaveOrDownloadFile = false;
    private boolean mIsDownloadAndPreviewFileOffline = false;
    /**
     * Destination kept across a download, so saveOrDownloadFile can do the copy once the file has
     * arrived.
     */
    private String mDstFilePath = null;

    /**
     * Cleared by both error-tip methods and set back to true by updateMeta. reloadDataIfNeed reads
     * it to choose between the preview button and the tip.
     */
    private boolean mIsPreviewOnlineSucceed = true;
    /**
     * Timestamp the view was last built for: the cached file's modification time, or the note's
     * when no file exists. It starts at zero, so the first refreshView reloads unless the
     * timestamp it computes is also zero.
     */
    private long mLoadedFileTimestamp = 0l;
    private DownloadProgressDialog mDownloadingPd = null;

    private WpsShareHelper mWpsShareHelper;
    
    @Override
    public void onCreateIfNeed() {
        // The manager is a shared instance, so every listener callback below first checks that the
        // note id is this note's before acting.
        mDownloadFileManager = DownloadFileTaskManager.getInstance();
        mDownloadFileManager.registerListener(this);
        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        mDownloadingPd.setMax(100);
        // refreshView fills the summary card and, on this first pass, usually resets the preview
        // controls, because the stored timestamp is still zero.
        refreshView();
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
            return true ;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyIfNeed() {
        // Clears every WebView cookie, not only the ones initWebCookie set. It then cancels any
        // download still running for this note before the listener is removed.
        super.onDestroyIfNeed();
        clearWebCookie();
        if (mDownloadFileManager != null) {
            mDownloadFileManager.cancel(mNoteMeta);
            mDownloadFileManager.unRegisterListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
            case R.id.icon:
            case R.id.descript:
                onMenuIconClick();
                break;
            case R.id.btn_preview_file:
                // Preview needs a network connection and no unsynced local edits, because the
                // preview page is requested for the server's copy at the note's current version.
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
     * Called when note metadata changes. It resets the preview flag so a preview that failed
     * earlier can be offered again. A null note closes the screen.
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
     * The action bar fields belong to the base class. initWebView runs before the first page load,
     * so the session cookies are already in place when loadPreviewPage fires.
     */
    private void initView() {
        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        View openInBtn = findViewById(R.id.menu_open);
        openInBtn.setOnClickListener(this);

        mActionBarMoveButton = findViewById(R.id.menu_move);
        mActionBarMoreButton = findViewById(R.id.menu_more);
        mActionBarFavoriteButton = findViewById(R.id.menu_favorite);

        mPreviewLoadingLayout = findViewById(R.id.preview_loading_layout);

        mSummaryView = (ViewGroup) findViewById(R.id.content);
        // Only direct children get the listener; onClick handles the title, icon and descript ids
        // and passes the rest to the base class.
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
        mLoadingView = (ViewGroup) findViewById(R.id.loading);

        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        mDownloadingPd.setMax(100);

        mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(this);

        initWebView();

        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
    }

    /**
     * Fills the card from the metadata, then compares timestamps. Example: no cached file, note
     * modified at 1000, stored value 0, so reloadDataIfNeed runs and 1000 is stored. A repeat call
     * with unchanged metadata skips the reload. Once a download creates the file, its own
     * modification time differs and the controls reset again.
     */
    public void refreshView() {
        String fileName = mNoteMeta.getTitle();
        mTitleView.setText(fileName);
        setYNoteTitle(fileName);
        // Size and pretty-printed modification time, separated by three spaces.
        mDescriptView.setText(String.format("%s   %s", mNoteMeta.getFormatSize(), StringUtils.getPrettyTime(mNoteMeta.getModifyTime())));
        int resId = FileUtils.getFilePreviewResouceId(fileName);
        mIconView.setImageBitmap(ImageUtils.decodeResourcesBitmap(getApplicationContext(), resId));

        File file = new File(getFilePath());
        // File.lastModified returns 0 for a missing file, so the note's modify time is used in
        // that case instead.
        long lastModifiedTs = file.lastModified();
        if (!file.exists()) {
            lastModifiedTs = mNoteMeta.getModifyTime();
        }
        // 在笔记内容有更新或者文件有更新时需要重新加载数据
        if (mLoadedFileTimestamp != lastModifiedTs) {
            reloadDataIfNeed();
            mLoadedFileTimestamp = lastModifiedTs;
        }

    }

    /**
     * Brings back the summary state by hiding the WebView layout. A note that needs syncing always
     * gets the sync tip, whatever the preview flag says. When the flag is false, the tip keeps
     * whichever text was set last.
     */
    private void reloadDataIfNeed(){
        mPreviewLoadingLayout.setVisibility(View.GONE);
        mDownloadFileBtn.setVisibility(View.VISIBLE);
        mSummaryView.setVisibility(View.VISIBLE);

        if (mNoteMeta.needSync()) {
            mCannotPreviewTips.setVisibility(View.VISIBLE);
            mPreviewFileBtn.setVisibility(View.GONE);
            setCannotPreviewTipsWithoutSync();
        } else {
            if (mIsPreviewOnlineSucceed) {
                mCannotPreviewTips.setVisibility(View.GONE);
                mPreviewFileBtn.setVisibility(View.VISIBLE);
            } else {
                mCannotPreviewTips.setVisibility(View.VISIBLE);
                mPreviewFileBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void addNotePopMenuItemsIfNeed(List<StatePopMenuItem> popMenuList) {
        super.addNotePopMenuItemsIfNeed(popMenuList);
        
        // Inserts the entry two places before the end, so the last two existing items stay at the
        // bottom. Example: with 5 items it goes in at index 3 and becomes the 4th of 6. Lists with
        // fewer than two items get no entry.
        if (mNoteMeta.isMyData() && FileUtils.isWordFile(mNoteMeta.getTitle()) &&
                popMenuList.size() >= 2) {
            popMenuList.add(popMenuList.size()-2, new StatePopMenuItem(ID_POP_MENU_HUMAN_TRASLATION,
                    R.string.mine_human_translation_title, R.drawable.single_note_overflow_translation));
        }
    }

    @Override
    protected void onPopupMenuItemClick(int id) {
        // The base class handles every id first; this switch adds only the translation action.
        super.onPopupMenuItemClick(id);
        
        switch (id) {
        case ID_POP_MENU_HUMAN_TRASLATION:
            onHumanTranslationMenuClick();
            break;
        default:
            break;
        }
    }    
    
    private void onHumanTranslationMenuClick() {
        // The note id is passed under the "fileId" extra; the click is counted and reported as an
        // action log.
        Intent intent = new Intent(this, HumanTranslationActivity.class);
        intent.putExtra("fileId", mNoteId);
        startActivity(intent);  
        mLogRecorder.addTime("ClickfanyiTimes");
        mLogReporter.addLog(LogType.ACTION, "Clickfanyi");
    }
    
    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_ydoc_office_viewer);
        initView();
    }

    /**
     * These getters look the view up by id on every call instead of returning the cached fields.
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


    /**
     * Absolute path of this note's cached copy inside the note cache for its domain. Every file
     * action checks whether this path exists to decide if it must download first.
     */
    private String getFilePath() {
        return YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain()).getAbsolutePath(mNoteMeta.genRelativePath());
    }

    @Override
    protected Bitmap getIconForShare() {
        // The share icon is chosen from the file type implied by the title.
        return BitmapFactory.decodeResource(getResources(), FileUtils.getYdocTypeResouceId(mNoteMeta.getTitle()));
    }

    @Override
    protected void loadDataIfNeed() {
    }

    /**
     * Called before every show, so the total size and progress start fresh each time. Both the
     * back-key cancel and the coloured "cancel download" button cancel this note's download.
     */
    private void initDownloadDialog() {
        mDownloadingPd.setTotalFormatSize(mNoteMeta.getFormatSize());
        mDownloadingPd.resetProgress();
        SpannableString spanText = new SpannableString(getString(R.string.cancel_download));
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sync_progress)), 0, spanText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mDownloadingPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDownloadFileManager.cancel(mNoteMeta);
            }
        });
        mDownloadingPd.setButton(Dialog.BUTTON_POSITIVE, spanText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDownloadFileManager.cancel(mNoteMeta);
            }
        });
    }

    /**
     * Every download path calls this just before asking the manager to download.
     */
    private void showDownloadDialog(){
        initDownloadDialog();
        mDownloadingPd.show();
    }


    /**
     * With no cached file and a network connection, starts a download flagged for viewing.
     * Otherwise it builds an ACTION_VIEW intent: an APK mime type gets a plain file Uri, and any
     * other type gets a Uri from FileUtils.getMediaStoreUri. The usage log is written only when
     * startActivity did not throw.
     */
    private void viewOrDownloadFile() {
        String filePath = getFilePath();
        File file = new File(filePath);
        if (file == null || (!file.exists())) {
            if (NetworkUtils.checkNetwork()) {
                showDownloadDialog();
                try {
                    // Flags are set before download() is called, so they are in place when the
                    // success callback arrives.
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
                String fileName = mNoteMeta.getTitle();
                String extension = FileUtils.getFileExtension(fileName);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(extension);
                Uri uri = null;
                // Plain string comparison; a null mime type from an unknown extension takes the
                // MediaStore branch.
                if ("application/vnd.android.package-archive".equals(mimeType)) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = FileUtils.getMediaStoreUri(getContentResolver(), filePath, fileName, mimeType);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                boolean hasExternalPermission = true;
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    hasExternalPermission = false;
                    UIUtilities.showToast(this, R.string.no_application);
                }
                if (hasExternalPermission) {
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
     * Copies the cached file to dstFilePath. If there is no cached copy yet, it first downloads
     * with the save flag set, and the success callback calls this method again with the remembered
     * path.
     */
    private void saveOrDownloadFile(String dstFilePath) {
        String filePath = getFilePath();
        if (!FileUtils.exist(filePath)) {
            if (NetworkUtils.checkNetwork()) {
                showDownloadDialog() ;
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
        } else {
            saveFile(filePath, dstFilePath);
        }
    }


    /**
     * Opens with WPS only when the stored content version equals the metadata version and the file
     * exists. This is stricter than viewOrDownloadFile, which checks existence alone. In every
     * other case it downloads with the offline flag set, and the success callback calls this
     * method again.
     */
    private void downloadAndPreviewFileOffline() {
        // The helper is created lazily on first use and then reused.
        if(mWpsShareHelper == null){
            mWpsShareHelper = new WpsShareHelper(this);
        }
        String filePath = getFilePath();
        if(mDataSource.getNoteContentVersion(mNoteId) == mNoteMeta.getVersion() && FileUtils.exist(filePath)){
            mWpsShareHelper.openByWps(filePath, mNoteMeta.getTitle());
        } else {
            if (mYNote.checkNetworkAvailable()) {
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
    }
    
    /**
     * Copies the file in a LocalTask and forces a media scan of the copy. The saving dialog is
     * shown before execute and dismissed in both onFailed and onSucceed.
     */
    private void saveFile(final String srcFilePath, final String dstFilePath) {
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                Boolean result = null;
                File file = new File(srcFilePath);
                if (file != null && file.exists()) {
                    FileUtils.copyFile(srcFilePath, dstFilePath);
                    FileUtils.forceScanFile(YDocOfficeViewerActivity.this, dstFilePath);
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
                    // The success message ends with the destination's parent directory, not the
                    // full file path.
                    String message = getString(R.string.ydocfile_save_succeed) + dstFile.getParentFile().getAbsolutePath();
                    UIUtilities.showToast(YDocOfficeViewerActivity.this, message);
                } else {
                    UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                }
            }
        };
        mIsSavingDialog.show();
        task.execute();
    }


    /**
     * Progress for other notes is ignored. The dialog's maximum is 100, so the value is read as a
     * percentage.
     */
    @Override
    public void onDownloadYDocFileProgressUpdate(String noteId, int version,
            int progress) {
        if (mNoteMeta == null || !noteId.equals(mNoteMeta.getNoteId())){
            return ;
        }

        if (mDownloadingPd != null) {
            mDownloadingPd.setProgress(progress);
        }
    }

    @Override
    public void onDownloadYDocFileFailed(String noteId, int version) {
        if (mNoteMeta == null || !noteId.equals(mNoteMeta.getNoteId())){
            return ;
        }

        if (mDownloadingPd != null) {
            mDownloadingPd.dismiss();
        }
    }

    /**
     * Dismisses the dialog, then resumes the action the flags point to; that action now finds the
     * cached file. The flags stay set, so they also steer any later success callback for this note
     * until another action changes them.
     */
    @Override
    public void onDownloadYDocFileSucceed(String noteId, int version) {
        if (mNoteMeta == null || !noteId.equals(mNoteMeta.getNoteId()) || mDownloadingPd == null){
            return ;
        }
        if (mDownloadingPd != null) {
            mDownloadingPd.dismiss();
        }
        if (mIsViewOrDownloadFile) {
            viewOrDownloadFile();
        } else if (mIsSaveOrDownloadFile) {
            saveOrDownloadFile(mDstFilePath);
        }else if(mIsDownloadAndPreviewFileOffline){
            downloadAndPreviewFileOffline();
        }
    }

    /**
     * Nothing happens on cancel; the download dialog's own cancel handlers have already run.
     */
    @Override
    public void onDownloadYDocCancel(String noteId, int version) {
    }

    /**
     * Exposed to the preview page as "PreView". Bridge methods are not called on the UI thread, so
     * they post to the WebView before touching views. The 2000 ms delay keeps the spinner up for
     * two more seconds after the page reports it is done.
     */
    public class LoadProgressJSInterface {
        @JavascriptInterface
        public void loadComplete(String igoreId, String fileId) {
            // The first argument is ignored. fileId is compared with the note id as a string, so
            // completions reported for other files leave the spinner up.
            if (fileId.equals(String.valueOf(mNoteMeta.getNoteId()))) {
                mPreviewWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        }
        
        /**
         * Unlike loadComplete, this hides the spinner without any id check.
         */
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
     * Swaps the summary for the preview layout, then builds the URL after 50 ms. Example: note
     * "abc", owned by the user, version 3 gives
     * "yws/api/personal/preview/abc?method=preview&myShare=false&width=W&version=3", where W is
     * the default screen width. The result goes through constructRequestUrl, and the log
     * recorder's general parameters are appended after "&".
     */
    private void loadPreviewPage() {
        mSummaryView.setVisibility(View.GONE);

        mPreviewLoadingLayout.setVisibility(View.VISIBLE);

        mPreviewWebView.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // If the WebView is no longer on screen when the delay ends, nothing is loaded and
                // the spinner stays hidden.
                if (mPreviewWebView.isShown()) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    String base = "yws/api/personal/preview/%s?method=preview&myShare=%s&width=%s&version=%s";
                    String loadUrl = String.format(base, mNoteMeta.getNoteId(), !mNoteMeta.isMyData(), YNoteApplication.DEFAULT_SCREEN_WIDTH, mNoteMeta.getVersion());
                    loadUrl = NetworkUtils.constructRequestUrl(loadUrl, false);
                    mPreviewWebView.loadUrl(loadUrl + "&" + mYNote.getLogRecorder().getGeneralParameter());
                }
            }
        }, 50);    
    }
    
    /**
     * Sets cookies for the host over http, and only when a session string exists. YNOTE_LOGIN is
     * "1" or "0" from the login state, and the session string is stored as given, so it must
     * already be in name=value form.
     */
    private void initWebCookie() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String ynotelogin = String.valueOf(mYNote.isLogin() ? 1 : 0);
        String webSession = mYNote.getYNoteSession();
        if(!TextUtils.isEmpty(webSession)) {
            String ynoteUrl = "http://" + mYNote.getHost();
            cookieManager.setCookie(ynoteUrl, "YNOTE_LOGIN=" + ynotelogin);
            cookieManager.setCookie(ynoteUrl, webSession);
        }
    }
    
    /**
     * Removes every cookie in the app's WebView cookie store; the next initWebCookie call starts
     * from empty.
     */
    private void clearWebCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }    
    
    /**
     * Order matters: cookies first, then the JavaScript bridge, zoom support, 100% initial scale,
     * the WebViewClient and a user agent ending in "/YnoteAndroid/Android" plus the app version.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    private void initWebView() {
        initWebCookie();
        
        mPreviewWebView = (YNoteWebView) findViewById(R.id.preview_online);
        mPreviewWebView.addJavascriptInterface(new LoadProgressJSInterface(), "PreView");
        mPreviewWebView.getSettings().setSupportZoom(true);
        mPreviewWebView.setInitialScale(100);
        mPreviewWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL ending in "error" is how the preview page signals failure: the screen
                // returns to the summary with the tip. Any other URL loads in this same WebView.
                // Returning true in both cases keeps navigation out of external browsers.
                if(url != null && url.endsWith("error")){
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
                // With SSL warnings enabled, the helper asks the user what to do. Otherwise the
                // default WebViewClient behaviour cancels the load.
                if (mYNote.isSslWarnningEnabled()) {
                    TrustHttpsUtils.alertUserWhenReceivedSSLErrorFromWebViewClient(YDocOfficeViewerActivity.this, handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Any load error falls back to the summary exactly as the "error" URL does.
                super.onReceivedError(view, errorCode, description, failingUrl);
                refreshViewWhileLoadingPreviewPageError();
                mPreviewLoadingLayout.setVisibility(View.GONE);
                mSummaryView.setVisibility(View.VISIBLE);
            }
        });
        mPreviewWebView.getSettings().setUserAgentString(mPreviewWebView.getSettings().getUserAgentString() + "/YnoteAndroid/Android" + mYNote.getPackageVersionName());
    }

    /**
     * Replaces the "[icon]" placeholder in the tip with the open-in drawable, drawn at its natural
     * size on the text baseline. The string must contain that placeholder, because otherwise
     * indexOf returns -1 and setSpan rejects the range. Clearing the preview flag keeps the tip in
     * place on later reloads.
     */
    private void refreshViewWhileLoadingPreviewPageError() {
        mLoadingView.setVisibility(View.GONE);
        String tips = getString(R.string.cannot_preview_file);
        String openRefString = "[icon]";
        SpannableString spanText = new SpannableString(tips);
        int loc = tips.indexOf(openRefString);
        Drawable drawable = getResources().getDrawable(R.drawable.footer_send_open);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spanText.setSpan(span, loc, loc + openRefString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mCannotPreviewTips.setText(spanText);
        mPreviewFileBtn.setVisibility(View.GONE);
        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mIsPreviewOnlineSucceed = false;
    }
    
    /**
     * Same placeholder handling with the sync-required text. This one leaves the preview button
     * alone, since its caller reloadDataIfNeed hides it.
     */
    private void setCannotPreviewTipsWithoutSync() {
        String tips = getString(R.string.cannot_preview_file_without_sync);
        String openRefString = "[icon]";
        SpannableString spanText = new SpannableString(tips);
        int loc = tips.indexOf(openRefString);
        Drawable drawable = getResources().getDrawable(R.drawable.footer_send_open);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spanText.setSpan(span, loc, loc + openRefString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mCannotPreviewTips.setText(spanText);
        mCannotPreviewTips.setVisibility(View.VISIBLE);
        mIsPreviewOnlineSucceed = false;
    }

    /**
     * After the password is verified, the card is rebuilt; the preview controls reset only if the
     * timestamp changed.
     */
    @Override
    protected void onPasswordVerified(){
        refreshView();
    }
}
