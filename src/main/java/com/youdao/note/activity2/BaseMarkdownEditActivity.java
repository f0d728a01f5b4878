/*
 * Runs a Markdown note editor whose text lives in a WebView page loaded from the app's assets.
 * Native code drives the page through "javascript:" URLs, and the page answers through the "ynote"
 * interface object. Reading the text is a round trip: getContent() is called and the page hands
 * the text back to receiveFileContent. That method picks one of three paths from shared flags:
 * switch to preview (mOnlyPreview), write a draft (mIsSavingDraft), or save the note file and
 * close (mIsSavingLocalFile). A Handler repeats a draft check every ten seconds once its first
 * message arrives. Title edits and undo availability set mIsFileChanged, which decides whether
 * back or the timer saves anything.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.MarkdownDraft;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.MarkdownEditFooterBar;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.network.TrustHttpsUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.IOException;

public class BaseMarkdownEditActivity extends LockableActivity implements View.OnClickListener{

    /**
     * The bundled page that hosts both editing and preview; onPageFinished and
     * shouldOverrideUrlLoading compare URLs with this exact string.
     */
    private static final String LOCAL_MARKDOWN_PREVIEW_HTML = "file:///android_asset/markdown/index.html";
    /**
     * Used by formatTitle: with "Plan" and "" it gives "Plan.md"; with an empty title it joins the
     * default title text, a time string and ".md".
     */
    private static final String FILE_TITLE_FORMATTER = "%s%s.md"; // title + file = .md

    /**
     * Which layout the page shows; PREVIEW hides the footer bar and makes the title read-only.
     */
    public enum MD_MODE {EDIT, PREVIEW}

    /**
     * Starts in EDIT; it becomes PREVIEW only in receiveFileContent after a preview request, and
     * returns to EDIT in onMenuClosePreviewClick.
     */
    protected MD_MODE mMode = MD_MODE.EDIT;

    // PREVIEW <-> EDIT
    protected boolean mIsSavingLocalFile = false;
    /**
     * Set by the title watcher, by hasUndo and by draft recovery; cleared only after a successful
     * file save. It gates both the draft timer and the save on back press.
     */
    protected boolean mIsFileChanged = false;

    // PREVIEW <-> EEDIT 过程中显示，文件保存等待
    private YNoteProgressDialog mIsSavingDialog = null;

    /**
     * True only when the intent carries neither a note id nor a draft extra; it makes the save set
     * a create time and changes the title-change test.
     */
    protected boolean mIsNewNote = false;
    protected boolean mMarkdownParserLoaded = false; // js、css、html全部加载完毕，可以调用parse或者setMarkdown()

    protected EditText mTitleView;
    protected YNoteWebView mEditWebView; // 用来做编辑和预览

    protected MarkdownDialogActionListener mMarkdownDialogActionListener;
    protected MarkdownEditActionListener mMarkdownEditActionListener;

    protected MarkdownEditFooterBar mMarkdownEditFooterBar;
    protected NoteMeta mNoteMeta;
    protected Note mNote;
    /**
     * Note id taken from the "noteid" extra, or from the draft during recovery.
     */
    protected String mNoteId;
    /**
     * One-shot flag: set by onMenuPreviewClick so that the next content delivery switches the page
     * to preview instead of saving; it is cleared on the UI thread.
     */
    private boolean mOnlyPreview = false;


    /**
     * Filled from a recovered draft and reset to null after a successful save.
     */
    protected String mEditingFileContent = null; // 需要被编辑的内容

    /**
     * Only message type the draft handler reacts to.
     */
    protected static final int MESSAGE_SAVE_DRAFT = 1;

    private static final String MARKDOWN_EXTENSION = ".md";

    /**
     * 10 * 1000 = 10000 ms between draft checks.
     */
    protected static final long CHECK_SAVE_DRAFT_INTERVAL = 10 * 1000; //保存草稿检查间隔时间

    /**
     * Message ids that clearHandlerMSG removes in onDestroy, which ends the self-rescheduling
     * loop.
     */
    private static final int MSG_TYPE_ARRAY_SAVE_HANDLER[] = {MESSAGE_SAVE_DRAFT};
    /**
     * Each MESSAGE_SAVE_DRAFT may ask the page for its content and then schedules the next check,
     * so one message keeps the loop running until onDestroy.
     */
    protected Handler mSaveDraftHandler = new Handler() {  //定时检查并保存草稿
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SAVE_DRAFT) {
                // Skips the request when nothing changed, when a file save or draft write is
                // already pending, or when the parser page is not ready to answer getContent().
                if (mIsFileChanged && !mIsSavingLocalFile && !mIsSavingDraft && mMarkdownParserLoaded) {
                    // Set before calling the page so that receiveFileContent routes the returned
                    // text to saveDraft; saveDraft's background task resets it.
                    mIsSavingDraft = true;
                    // 调用js，获取内容
                    mEditWebView.loadUrl("javascript: getContent()");
                    L.d(this, "msg.what == MESSAGE_SAVE_DRAFT");
                }
            }
            // Reschedules whether or not a draft was requested, so the check repeats every 10 s.
            mSaveDraftHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFT, CHECK_SAVE_DRAFT_INTERVAL);
            L.d(this, "mSaveDraftHandler.sendEmptyMessageDelayed() in handleMessage()");
        }

    };

    /**
     * True from a draft request until saveDraft's task ends, which keeps draft writes from
     * overlapping.
     */
    private boolean mIsSavingDraft = false;
    /**
     * Marks that the editor was filled from a saved draft; a successful file save resets it.
     */
    protected boolean mIsDraftReEdit = false;

    private View mIntroLayoutView;
    /**
     * Last undo/redo availability reported by the page, kept so that a rebuilt action bar shows
     * the same enabled state.
     */
    protected boolean mMenuUndoState = false;
    protected boolean mMenuRedoState = false;
    /**
     * Null until onCreateOptionsMenu runs in EDIT mode; hasUndo and hasRedo do nothing while these
     * are null.
     */
    private ImageView mMenuUndo;

    private ImageView mMenuRedo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.activity_ydoc_markdown_edit);

        // Runs before initViews so that mNoteMeta is set before the listeners that read it are
        // attached.
        initNote();
        initViews();

        // Keeps the keyboard hidden on open; focusing the title switches the window to resize
        // mode.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reads the stored Markdown draft into mNoteMeta, mNoteId and mEditingFileContent. A missing
     * draft, or any exception, deletes the draft file. It returns false on each path, so its
     * effect is the fields it sets.
     */
    private boolean recoverFromDraft() {
        try {
            MarkdownDraft draftFromFile = DraftManager.readMarkdownFromDraftFile();

            if (draftFromFile == null) {
                DraftManager.clearMarkdownDraft();
                return false;
            } else {
                // Reuses the stored meta when the draft's note exists locally, otherwise a fresh
                // one; the draft's id, notebook, title and domain then overwrite it either way.
                mNoteMeta = mDataSource.getNoteMetaById(draftFromFile.getNoteId());
                if (mNoteMeta == null) {
                    mNoteMeta = new NoteMeta(false);
                }
                mNoteMeta.setNoteId(draftFromFile.getNoteId());
                mNoteMeta.setNoteBook(draftFromFile.getNoteBook());
                mNoteMeta.setTitle(draftFromFile.getTitle());
                mNoteMeta.setDomain(draftFromFile.getDomain());
                mNoteId = draftFromFile.getNoteId();
                mEditingFileContent = draftFromFile.getContent();

                // Both flags mark the restored text as unsaved, so the timer and the back key will
                // save it.
                mIsDraftReEdit = true;
                mIsFileChanged = true;
            }
        } catch (Exception e) {
            DraftManager.clearMarkdownDraft();
        }
        return false;
    }

    protected void initDataIfNeed() {
    }

    /**
     * Chooses among three starting states: an existing note by "noteid", recovery from a draft
     * when "draft_markdown" is present, or a new note in the file domain.
     */
    private void initNote() {
        Intent intent = getIntent();
        String markdownDraftString = intent.getStringExtra("draft_markdown");
        mNoteId = intent.getStringExtra("noteid");

        // Subclass hook; it runs after mNoteId is read and before the three-way choice below.
        initDataIfNeed();

        if (!TextUtils.isEmpty(mNoteId)) {
            mNoteMeta = mDataSource.getNoteMetaById(mNoteId);
        } else if (!TextUtils.isEmpty(markdownDraftString)) { // 从草稿恢复
            // Reset here; recoverFromDraft sets it back to true when a draft is actually read.
            mIsDraftReEdit = false;
            String draftString = getIntent().getStringExtra("draft_markdown");

            // The extra's text is only checked for null; the draft content itself comes from
            // DraftManager's file.
            if (draftString != null && recoverFromDraft()) {
            }
        } else {
            // New note: the notebook comes from the "noteBook" extra, or from the mobile default
            // folder when that extra is missing.
            mNote = new Note(false);
            mNoteMeta = mNote.getNoteMeta();
            mIsNewNote = true;

            mNoteMeta.setDomain(NoteMeta.DOMAIN_FILE_DIR);
            String noteBookId = getIntent().getStringExtra("noteBook");
            if (noteBookId == null) {
                mNoteMeta.setNoteBook(mYNote.getMobileDefaultFolderId());
            } else {
                mNoteMeta.setNoteBook(noteBookId);
            }
        }
    }

    /**
     * Resolves the note's absolute file path from the cache of its domain and its relative path;
     * mNoteMeta must not be null.
     */
    protected String getFilePath() {
        return YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain()).
                getAbsolutePath(mNoteMeta.genRelativePath());
    }

    /**
     * Default hook for the page's local-load callback; it closes the loading dialog.
     */
    protected void onLocalLoadComplete() {
        dismissDialog(YDocDialogUtils.LoadingNoteDialog.class);
    }

    /**
     * Subclass hook, called when the bundled page finishes loading.
     */
    protected void onWebViewPageFirstFinished() {
    }

    /**
     * Subclass hook for filling the title; it runs before the text watcher is attached, so text
     * set here does not mark the note changed.
     */
    protected void initTitleIfNeed() {

    }

    private void initViews() {
        mTitleView = (EditText) findViewById(R.id.note_title);
        initTitleIfNeed();
        mTitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A new note counts as changed once its title is non-empty. An existing note is
                // compared with its stored title minus ".md": stored "Plan.md", typed "Plan" is no
                // change, "Plan2" is a change. The flag is only ever set here, never cleared.
                if (mIsNewNote && !TextUtils.isEmpty(s)) {
                    mIsFileChanged = true;
                } else if (!mIsNewNote && !TextUtils.equals(s.toString(), getShowingFileTitleInViewOrEditPage(mNoteMeta.getTitle()))) {
                    mIsFileChanged = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the edited title, with ".md" added, into the cached Note; for example
                // "Plan" becomes "Plan.md".
                if (mNoteMeta != null) {
                    Note note = mDataSource.getNote(mNoteMeta);
                    if (note != null) {
                        //当修改窗口时去掉后缀名，保存时加上
                        note.setTitle(formatTitle(s.toString()));
                    } else {
                        L.e(this, "saving title, title changed, but not == null");
                    }
                }
            }
        });

        mMarkdownEditFooterBar = (MarkdownEditFooterBar) findViewById(R.id.markdown_edit_bar);
        mMarkdownEditFooterBar.setVisibility(View.VISIBLE);
        mMarkdownEditActionListener = new MarkdownEditActionListener();
        mMarkdownEditFooterBar.setMarkdownEditActionListener(mMarkdownEditActionListener);

        mMarkdownDialogActionListener = new MarkdownDialogActionListener();
        // Registers with YDocDialogUtils so that results from the insert-link dialog reach this
        // activity.
        YDocDialogUtils.setMarkdownDialogActionListener(mMarkdownDialogActionListener);

        //所有对话框，页面加载完dismiss
        showDialog(YDocDialogUtils.LoadingNoteDialog.class);
        // Shown and dismissed by saveLocalFile around the file write.
        mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(this);

        initWebView();

        mIntroLayoutView = findViewById(R.id.markdown_edit_intro_layout);
        View closeView = mIntroLayoutView.findViewById(R.id.close_intro);
        closeView.setOnClickListener(this);
        // Swipes on the intro panel switch modes like swipes on the editor; the panel shows only
        // until the first-time flag is cleared.
        setGestureDetector(mIntroLayoutView.findViewById(R.id.md_intro));
        mIntroLayoutView.setVisibility(mYNote.isFirstTimeMarkdownEdit() ? View.VISIBLE : View.GONE);

        mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the title has focus the formatting bar is hidden and the window resizes
                // for the keyboard.
                if (hasFocus) {
                    mMarkdownEditFooterBar.setVisibility(View.GONE);
                    mTitleView.requestFocus();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    mMarkdownEditFooterBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets up the WebView: JS bridge, link routing, SSL handling and swipe gestures, and then
     * loads the bundled page.
     */
    private void initWebView() {
        YNoteWebView.initWebCookie();

        mEditWebView = (YNoteWebView) findViewById(R.id.edit_webview);
        // The page calls methods of LoadProgressJSInterface through the object name "ynote".
        mEditWebView.addJavascriptInterface(new LoadProgressJSInterface(), "ynote");

        mEditWebView.getSettings().setSupportZoom(true);
        mEditWebView.setInitialScale(100);
        mEditWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 转义掉以https://www.baidu.com 格式出现的url
                if (!TextUtils.equals(url, LOCAL_MARKDOWN_PREVIEW_HTML) && !url.startsWith("javascript:")) {
                    url = url.replace("file:///android_asset/markdown/", "");

                    if (NetworkUtils.isVaildLink(url)) {
                        if (!url.startsWith("http://") && !url.startsWith("https://")) { //加上http://，解决的基本问题：www.www.baidu.com
                            url = "http://" + url;
                        }
                    }
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        UIUtilities.showToast(mYNote, R.string.link_invalid);
                    }
                } else {
                    // The bundled page and "javascript:" URLs stay in the WebView; returning true
                    // means the WebView never navigates by itself.
                    mEditWebView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // With warnings enabled the user decides through TrustHttpsUtils; otherwise the
                // default WebViewClient handling cancels the load.
                if (mYNote.isSslWarnningEnabled()) {
                    TrustHttpsUtils.alertUserWhenReceivedSSLErrorFromWebViewClient(BaseMarkdownEditActivity.this, handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                L.d(this, "page finished " + url);
                // Only the bundled page triggers the hook; other finished URLs are only logged.
                if (TextUtils.equals(url, LOCAL_MARKDOWN_PREVIEW_HTML)) {  // 页面加载完成
                    onWebViewPageFirstFinished();

                }
            }
        });

        mEditWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        setGestureDetector(mEditWebView);

        // Appends "/YnoteAndroid/Android " and the app version to the default user agent.
        mEditWebView.getSettings().setUserAgentString(mEditWebView.getSettings().getUserAgentString() + "/YnoteAndroid/Android " + mYNote.getPackageVersionName());
        //load html
        mEditWebView.loadUrl(LOCAL_MARKDOWN_PREVIEW_HTML);
    }

    /**
     * TYPE_NULL stops keyboard input into the title while previewing.
     */
    protected void setTitleEditable(boolean editable) {
        if (mTitleView != null) {
            mTitleView.setInputType(editable ? EditorInfo.TYPE_CLASS_TEXT : EditorInfo.TYPE_NULL);
        }
    }

    /**
     * Sends the view's touch events only to a swipe detector and returns its result, so an
     * unhandled touch is reported as not consumed.
     */
    private void setGestureDetector(View view) {
        if (view != null) {
            final GestureDetector gestureDetector = new GestureDetector(new SwipeGesturesDetector());
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Gestures Detector class.
     */
    private class SwipeGesturesDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Treats a one-finger horizontal fling as a mode switch; null events and multi-touch are
         * ignored.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }

            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }

            try {
                // Swipe left: more than 100 px horizontal travel, under 100 px vertical drift and
                // over 400 px/s. For example, x going from 500 to 350, y drift 20 and velocityX
                // -900 enter preview. The fling is consumed even when already in the target mode.
                if (e1.getX() - e2.getX() > 100 && Math.abs(e1.getY() - e2.getY()) < 100 && Math.abs(velocityX) > 400) {
                    if (mMode == MD_MODE.EDIT) {
                        onMenuPreviewClick();
                        UIUtilities.showToast(BaseMarkdownEditActivity.this, R.string.switch_to_preview_mode_already);
                    }
                    return true;
                } else if (e2.getX() - e1.getX() > 100 && Math.abs(e1.getY() - e2.getY()) < 100 && Math.abs(velocityX) > 400) {
                    if (mMode == MD_MODE.PREVIEW) {
                        onMenuClosePreviewClick();
                        UIUtilities.showToast(BaseMarkdownEditActivity.this, R.string.switch_to_edit_mode_already);
                    }
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                L.e(this, "detect swipe gestures failed.");
            }

            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        if (mMode == MD_MODE.EDIT) {
            actionBar.setDisplayShowCustomEnabled(true);
            View fileEditMenuView = getLayoutInflater().inflate(R.layout.actionbar_file_edit_menu, null);
            mMenuUndo = (ImageView) fileEditMenuView.findViewById(R.id.actionbar_undo_view);
            mMenuRedo = (ImageView) fileEditMenuView.findViewById(R.id.actionbar_redo_view);
            TextView complete = (TextView) fileEditMenuView.findViewById(R.id.actionbar_complete_text);
            TextView preview = (TextView) fileEditMenuView.findViewById(R.id.actionbar_preview_text);

            // Restores the availability last reported by hasUndo and hasRedo.
            mMenuRedo.setEnabled(mMenuRedoState);
            mMenuUndo.setEnabled(mMenuUndoState);
            mMenuRedo.setOnClickListener(this);
            mMenuUndo.setOnClickListener(this);
            YNoteFontManager.setTypeface(complete);
            complete.setOnClickListener(this);
            YNoteFontManager.setTypeface(preview);
            preview.setOnClickListener(this);

            ActionBar.LayoutParams lParams = new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            lParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            actionBar.setCustomView(fileEditMenuView, lParams);
            // The mask DISPLAY_SHOW_CUSTOM limits the change to that one bit, turning the custom
            // view on and leaving the other options as they were.
            int flags = ActionBar.DISPLAY_SHOW_CUSTOM | actionBar.getDisplayOptions();
            actionBar.setDisplayOptions(flags, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        } else {
            actionBar.setDisplayShowCustomEnabled(false);
            getMenuInflater().inflate(R.menu.markdown_preview_close_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Home acts like back, which in preview returns to edit.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_close:
                onMenuClosePreviewClick();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Checks the file name and the SD card, then requests content. Only one save runs, and only in
     * EDIT mode. receiveFileContent passes the text to saveLocalFile, which closes the activity
     * when done.
     */
    private void doSave() {
        String title = mTitleView.getText().toString().trim();
        if (StringUtils.isInvalidFileName(title)) {
            UIUtilities.showToast(mYNote, R.string.wrong_file_name);
        } else if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
        } else {
            UIUtilities.hideInputMethod(this, mEditWebView);
            if (!mIsSavingLocalFile && mMode == MD_MODE.EDIT) {
                mIsSavingLocalFile = true;
                mEditWebView.loadUrl("javascript: getContent()");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Preview returns to edit. In edit, unsaved changes start a save that finishes the
        // activity later; with no changes the normal back runs.
        if (mMode == MD_MODE.PREVIEW) {
            onMenuClosePreviewClick();
        } else {
            if (mIsFileChanged) {//无修改则不存盘
                doSave();
            } else {
                super.onBackPressed();
            }
            // Leaving edit mode this way also dismisses the first-time intro for good.
            if (mYNote.isFirstTimeMarkdownEdit() && mMode == MD_MODE.EDIT) {
                mYNote.setIsFirstTimeMarkdownEdit(false);
                if (null != mIntroLayoutView) {
                    mIntroLayoutView.setVisibility(View.GONE);
                }
            }
            UIUtilities.hideInputMethod(this, mEditWebView);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.actionbar_undo_view:
                mEditWebView.loadUrl("javascript: undo()");
                break;
            case R.id.actionbar_redo_view:
                mEditWebView.loadUrl("javascript: redo()");
                break;
            // "Complete" follows the same path as the back key.
            case R.id.actionbar_complete_text:
                onBackPressed();
                break;
            case R.id.actionbar_preview_text:
                onMenuPreviewClick();
                break;
            case R.id.close_intro:
                mYNote.setIsFirstTimeMarkdownEdit(false);
                mIntroLayoutView.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Does not switch mode right away: it marks the next content delivery as a preview request,
     * and receiveFileContent makes the switch. No request is made while a file save is pending.
     */
    private void onMenuPreviewClick() {
        if (mMode == MD_MODE.EDIT) {
            mOnlyPreview = true;
            setTitleEditable(false);
            mMarkdownEditFooterBar.setVisibility(View.GONE);
            UIUtilities.hideInputMethod(this, mEditWebView);

            if (!mIsSavingLocalFile) {
                mEditWebView.loadUrl("javascript: getContent()");
            }
        }
    }

    /**
     * Switches back at once, rebuilds the action bar and tells the page to show its edit layout.
     */
    private void onMenuClosePreviewClick() {
        mMode = MD_MODE.EDIT;
        setTitleEditable(true);
        invalidateOptionsMenu();
        mMarkdownEditFooterBar.setVisibility(View.VISIBLE);
        mEditWebView.loadUrl("javascript: setMobileLayout('edit')");
    }

    /**
     * Writes the draft on a background task after saving the title, with ".md" added, into
     * mNoteMeta. If a file save is in progress, the draft just written is cleared again. Both
     * paths reset mIsSavingDraft, and any failure deletes the draft file.
     */
    public synchronized void saveDraft(final String content) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String title = mTitleView.getText().toString().trim();
                    mNoteMeta.setTitle(formatTitle(title));

                    MarkdownDraft draft = new MarkdownDraft(mNoteMeta, content);
                    draft.saveToFile();

                    if (mIsSavingLocalFile) {
                        DraftManager.clearMarkdownDraft(); //清除草稿
                    }

                    mIsSavingDraft = false;
                    L.d(this, "saveDraft(), mIsSavingDraft = false.");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    DraftManager.clearMarkdownDraft();  // 保存异常，清理
                    mIsSavingDraft = false;
                    return false;
                }
            }
        };
        task.execute();
    }

    /**
     * Saves the text as the note file and records it in the database in the background, then
     * reports the result and closes the activity.
     */
    private void saveLocalFile(final String content) {
        AsyncTask<Void, Void, Consts.SAVE_FILE_RESULT> task = new AsyncTask<Void, Void, Consts.SAVE_FILE_RESULT>() {

            @Override
            protected Consts.SAVE_FILE_RESULT doInBackground(Void... params) {
                Consts.SAVE_FILE_RESULT result = Consts.SAVE_FILE_RESULT.RESULT_FAIED;

                // Size in bytes in the platform default charset, compared with a limit chosen by
                // account type.
                int contentSize = content.getBytes().length;
                boolean isTooBig = false;
                if (mYNote.isSeniorAccount() && contentSize > mYNote.getMaxResourceSize()) {
                    isTooBig = true;
                } else if (!mYNote.isSeniorAccount() && contentSize > mYNote.getSeniorMaxResourceSize()) {
                    isTooBig = true;
                }

                if (isTooBig) {
                    result = Consts.SAVE_FILE_RESULT.RESULT_FAILED_TOO_BIG;
                } else {
                    Note note = mDataSource.getNote(mNoteMeta);
                    String path = getFilePath();

                    String title = mTitleView.getText().toString().trim();
                    // Title, timestamps, a transaction id (kept if already set) and the dirty flag
                    // are set on the meta before writing.
                    mNoteMeta.setTitle(formatTitle(title));

                    long time = System.currentTimeMillis();
                    if (mIsNewNote) {
                        mNoteMeta.setCreateTime(time);
                    }
                    mNoteMeta.setModifyTime(time);
                    if (TextUtils.isEmpty(mNoteMeta.getTransactionId())) {
                        mNoteMeta.setTransactionId(IdUtils.genTransactionId());
                    }
                    mNoteMeta.setTransactionTime(mNoteMeta.getModifyTime());
                    mNoteMeta.setDirty(true);

                    // The note row commits only if the file exists after writing and
                    // insertOrUpdateNote succeeds; otherwise endTransaction rolls the database
                    // changes back.
                    mDataSource.beginTransaction();
                    try {
                        FileUtils.saveToFile(path, content);
                        // The stored length is the size of the file on disk, not of the string.
                        mNoteMeta.setLength(FileUtils.getFileSize(path));

                        if (FileUtils.exist(path) && mDataSource.insertOrUpdateNote(note)) {
                            result = Consts.SAVE_FILE_RESULT.RESULT_SUCCEED;
                            mDataSource.setTransactionSuccessful();
                        }
                    } catch (IOException e) {
                        result = Consts.SAVE_FILE_RESULT.RESULT_FAIED;
                        e.printStackTrace();
                    } finally {
                        mDataSource.endTransaction();
                    }
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                // The saving dialog is shown through a post on the WebView.
                if (mIsSavingDialog != null && !mIsSavingDialog.isShowing()) {
                    mEditWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsSavingDialog.show();
                        }
                    });
                }
            }

            @Override
            protected void onPostExecute(Consts.SAVE_FILE_RESULT result) {
                // mIsSavingLocalFile is reset here, and only while the saving dialog is showing.
                if (mIsSavingLocalFile && mIsSavingDialog != null && mIsSavingDialog.isShowing()) {
                    //还原状态
                    mIsSavingLocalFile = false;
                    mEditWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsSavingDialog.dismiss();
                        }
                    });
                }
                // On success the unsaved-change state is cleared, a sync broadcast goes out if
                // sync is allowed now, the entry-saved broadcast is sent, and the draft file is
                // deleted on the UI thread.
                if (result == Consts.SAVE_FILE_RESULT.RESULT_SUCCEED) {
                    mIsDraftReEdit = false;
                    mIsFileChanged = false;
                    mEditingFileContent = null;
                    if (isSyncNoteEnable()) {
                        Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                        sendBroadcast(intent);
                    }
                    YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.NEW_ENTRY_SAVED", mNoteMeta.getNoteId(), false);
                    setResult(RESULT_OK);
                    mEditWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            DraftManager.clearMarkdownDraft();
                        }
                    });
                } else if (result == Consts.SAVE_FILE_RESULT.RESULT_FAILED_TOO_BIG) {
                    UIUtilities.showToast(mEditWebView.getContext(), R.string.too_big_file_warning);
                } else {
                    UIUtilities.showToast(mEditWebView.getContext(), R.string.save_modification_failed);
                }
                // Finishes on every result, so a failed or oversized save closes the editor after
                // its toast.
                finish();
            }
        };
        task.execute();
    }

    /**
     * Methods called by the page's scripts. They run off the UI thread, so each view change is
     * posted to a view.
     */
    public class LoadProgressJSInterface {
        @JavascriptInterface
        public void loadComplete(final String igoreId, final String fileId) {
            // Only a callback for this note's id closes the loading dialog, 2000 ms later.
            if (fileId.equals(String.valueOf(mNoteMeta.getNoteId()))) {
                mEditWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(YDocDialogUtils.LoadingNoteDialog.class);
                    }
                }, 2000);
            }
        }

        @JavascriptInterface
        public void localLoadComplete() {
            // After 50 ms it closes the loading dialog and runs the onLocalLoadComplete hook.
            mEditWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog(YDocDialogUtils.LoadingNoteDialog.class);
                    onLocalLoadComplete();
                }
            }, 50);
        }

        @JavascriptInterface
        public void onTextClick() {
        }

        @JavascriptInterface
        public void receiveFileContent(String content) {
            // Routes one content delivery: a preview request first, then a draft write, then a
            // file save; only one branch runs per delivery.
            if (mOnlyPreview) {
                mEditWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnlyPreview = false;
                        mMode = MD_MODE.PREVIEW;
                        invalidateOptionsMenu();
                        mEditWebView.loadUrl("javascript: setMobileLayout('view')");
                    }
                });
            } else if (mIsSavingDraft) {
                saveDraft(content);
                L.d(this, "saveDraft, content:" + content);
            } else if (mIsSavingLocalFile) {
                saveLocalFile(content);
            }
        }

        @JavascriptInterface
        public void hasUndo(final boolean mHasUndo) {
            if (mMenuUndo != null) {
                mMenuUndo.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once true, mIsFileChanged stays true; any available undo marks the note
                        // as changed.
                        mIsFileChanged = mIsFileChanged ? mIsFileChanged : mHasUndo;
                        mMenuUndo.setEnabled(mHasUndo);
                        mMenuUndoState = mHasUndo;
                    }
                });
            }
        }

        @JavascriptInterface
        public void hasRedo(final boolean mHasRedo) {
            if (mMenuRedo != null) {
                mMenuRedo.post(new Runnable() {
                    @Override
                    public void run() {
                        mMenuRedo.setEnabled(mHasRedo);
                        mMenuRedoState = mHasRedo;
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        YNoteWebView.clearWebCookie();
        clearHandlerMSG();

        if (mIsSavingDialog != null && mIsSavingDialog.isShowing()) {
            mIsSavingDialog.dismiss();
        }

        super.onDestroy();
    }

    private boolean isSyncNoteEnable() {
        // Sync runs only with auto sync on and either no Wi-Fi-only rule or Wi-Fi available; for
        // example, Wi-Fi-only with no Wi-Fi gives false.
        return mYNote.isAutoSyncEnable() && (!mYNote.syncOnlyUnderWifi() || mYNote.isWifiAvailable());

    }

    private void clearHandlerMSG() {
        for (int msgID : MSG_TYPE_ARRAY_SAVE_HANDLER) {
            mSaveDraftHandler.removeMessages(msgID);
        }
    }

    /**
     * Each footer button calls the matching page function; most also record a usage count and an
     * action log.
     */
    private class MarkdownEditActionListener implements MarkdownEditFooterBar.MarkdownEditActionListener {

        @Override
        public void onHeading() {
            mEditWebView.loadUrl("javascript: onHeadClick()");
            mLogRecorder.addTime("MdHeaderTimes");
            mLogReporter.addLog(LogType.ACTION, "MdHeader");
        }

        @Override
        public void onBold() {
            mEditWebView.loadUrl("javascript: onBoldClick()");
            mLogRecorder.addTime("MdBoldTimes");
            mLogReporter.addLog(LogType.ACTION, "MdBold");
        }

        @Override
        public void onHorizontalRule() {
            mEditWebView.loadUrl("javascript: onHrClick()");
            mLogRecorder.addTime("MdHorizontalRuleTimes");
            mLogReporter.addLog(LogType.ACTION, "MdHorizontalRule");
        }

        @Override
        public void onQuoto() {
            mEditWebView.loadUrl("javascript: onQuoteClick()");
            mLogRecorder.addTime("MdQuoteTimes");
            mLogReporter.addLog(LogType.ACTION, "MdQuoteTimes");
        }

        @Override
        public void onUnorderedList() {
            mEditWebView.loadUrl("javascript: onUlClick()");
            mLogRecorder.addTime("MdDisorderedListTimes");
            mLogReporter.addLog(LogType.ACTION, "MdDisorderedList");
        }

        @Override
        public void onInsertImage() {
            // The URL is encoded so it can sit inside the single-quoted JS argument.
            String url = "http://note.example/favicon.ico";
            url = EncryptUtils.encodeJsParameter(url);
            mEditWebView.loadUrl("javascript: onImageClick('" +
                    url + "')");
        }

        @Override
        public void onInsertLink() {
            YDocDialogUtils.showInsertLinkDialog(BaseMarkdownEditActivity.this);
            mLogRecorder.addTime("MdLinkTimes");
            mLogReporter.addLog(LogType.ACTION, "MdLink");
        }
    }

    public class MarkdownDialogActionListener implements YDocDialogUtils.MarkdownDialogActionListener {
        @Override
        public void onInsertLink(String linkName, String linkDesc) {
            if (NetworkUtils.isVaildLink(linkDesc)) {
                if (!linkDesc.startsWith("http://") && !linkDesc.startsWith("https://")) { //加上http://，解决的基本问题：www.www.baidu.com
                    linkDesc = "http://" + linkDesc;
                }
            }
            linkDesc = EncryptUtils.encodeJsParameter(linkDesc);
            if (linkName != null) {
                linkName = EncryptUtils.encodeJsParameter(linkName);
            }
            mEditWebView.loadUrl("javascript: onLinkClick('" +
                    linkName + "','" + linkDesc + "')");
        }
    }

    /**
     * An empty or blank title gets the default title text plus the current time; any other title
     * just gets ".md" added.
     */
    private String formatTitle(String title) {
        return TextUtils.isEmpty(title) ?
                String.format(FILE_TITLE_FORMATTER, getString(R.string.empty_markdown_title), StringUtils.getHMSTime()) :
                String.format(FILE_TITLE_FORMATTER, title, "");
    }

    /**
     * Removes a trailing ".md" for display: "notes.v2.md" gives "notes.v2" because the cut is at
     * the last dot. Null, empty, or "readme.txt" is returned unchanged.
     */
    protected String getShowingFileTitleInViewOrEditPage(String origFileTitle){
        String title = origFileTitle;
        if (!TextUtils.isEmpty(title) && title.endsWith(MARKDOWN_EXTENSION)) {
            int endPos = title.lastIndexOf(".");
            title = title.substring(0, endPos);
        }
        return title;
    }

}
