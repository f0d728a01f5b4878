package com.youdao.note.activity2;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.broadcast.intent.DialogCancelIntent;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.ErrorData;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.StatePopMenuItem;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.sdk.openapi.EditNoteRequest;
import com.youdao.note.sdk.openapi.YNoteContent;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullResourceTaskManager;
import com.youdao.note.task.PullThumbnailTaskManager;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.local.UnzipTask;
import com.youdao.note.task.network.GetResourceTask;
import com.youdao.note.ui.SingleNoteViewerActionBar;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.audio.AudioPlayerBar;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.richeditor.ITodoJsInterface;
import com.youdao.note.ui.richeditor.NoteReaderHelper;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the audio bar listener, the push-resource listener for uploads and the thumbnail pull
 * listener; resource downloads use the separate mPullResourceListener field instead.
 */
public class SingleNoteActivity extends BaseFileViewActivity implements AudioPlayerBar.AudioPlayListener,
        TaskManager.PushResourceListener, IPullListener<Thumbnail> {
    /**
     * Read back into mKeyword on restore; initContentView falls back to the "keyword" intent extra
     * only while mKeyword is still null.
     */
    private static final String BUNDLE_KEY_WORD = "BUNDLE_KEY_WORD";
    /**
     * Ids for the overflow items added in addNotePopMenuItemsIfNeed; onPopupMenuItemClick lets the
     * superclass see each click first, then dispatches on these values.
     */
    private static final int ID_POP_MENU_SWITCH_MODE = 1009;
    private static final int ID_POP_MENU_COUNT_WORDS = 1010;
    private static final int ID_POP_MENU_HISTORY = 1011;
    private static final int ID_POP_MENU_SET_BACKGROUND = 1012;
    private static final int ID_POP_MENU_HUMAN_TRASLATION = 1013;

    private SingleNoteViewerActionBar mActionView;
    private View mFooterView;
    private ViewGroup mActionsFooterBar;
    private TextView mTitleTextView;
    private AudioPlayerBar mPlayer = null;
    /**
     * Schedules and cancels mShowSavingDialogRunnable; created with the activity, so its runnables
     * run on the main thread.
     */
    private Handler mHander = new Handler();
    private PullThumbnailTaskManager mPullThumbnailTaskManager;
    private ProgressDialog mSavingDialog;

    /**
     * The note currently shown, with its body already converted for display; showNote, the word
     * counter and onBodyFetched all read it.
     */
    protected Note mCachedNote;

    private boolean mNoteContentChanged = false;
    private TextView mMenuHistoryView;

    /**
     * Makes the normal page pass its current body HTML to the "View" interface's onBodyFetched.
     */
    private final static String JS_GETBODY = "javascript:window.View.onBodyFetched(document.body.innerHTML)";
    /**
     * Format strings for normal-page calls: the first takes a resource id and progress text, the
     * second a JSON object mapping ids to percents (used for XML notes), the third an id and an
     * icon URL.
     */
    private final static String JS_UPDATE_PROGRESS_TEXT = "javascript:updateResourceDownloadProgress(\"%s\", \"%s\")";
    private final static String JS_UPDATE_RESOURCE_BUTTON_FROM_XML = "javascript:setAttachmentsState(%s)";
    private final static String JS_UPDATE_RESOURCE_BUTTON = "javascript:updateResourceButtonImage(\"%s\", \"%s\")";
    private String mKeyword;
    private List<String> mSearchResourceList;
    private String mStartId;
    private String mSearchHit;

    private YNoteProgressDialog mYNoteProgressDialog = null;
    private PullResourceTaskManager mPullResourceTaskManager;
    private Intent mIntent = null;
    private boolean mImgSelected = false;
    /**
     * Main-thread handler used to move work off the WebView JavaScript threads and to defer
     * activity-result work.
     */
    private final Handler handler = new Handler();
    /**
     * Volatile because it is written from callbacks and read in refreshFromRemote;
     * showRefreshingUI sets it, dismissRefreshingUI clears it, and while it is set a new refresh
     * is skipped.
     */
    private volatile boolean isRefreshing = false;
    /**
     * Set by showNote. Before the first load, onResumeIfNeed schedules a refresh and a failed pull
     * ends the activity through showError; after it, failures keep the shown note.
     */
    private boolean everLoad = false;
    /**
     * Replaced in initContentView by the shorter screen side and sent to the reader page when it
     * reports Ready.
     */
    private int mDisplayWidth = 480;
    private boolean mAllowEdit = true;
    /**
     * Chosen per body in showNote; updateResourceState uses it to pick the JavaScript API that
     * matches how the page was built.
     */
    private boolean mIsXml = false;
    
    /**
     * Posted with a one-second delay by showSavingDialog, so a body fetch that finishes sooner
     * never shows the dialog. The isShowing check keeps a second run from opening a second dialog.
     */
    private Runnable mShowSavingDialogRunnable = new Runnable() {
        public void run() {
            if(mSavingDialog != null && mSavingDialog.isShowing()) {
                return;
            }
            mSavingDialog = YNoteProgressDialog.show(SingleNoteActivity.this, null, getString (R.string.saving));
        }
    };

    /**
     * Resource id to meta cache. It is filled from the data source on first use when empty,
     * cleared in showNote so a reloaded note starts fresh, and updateResourceMap only replaces ids
     * already present.
     */
    private Map<String, BaseResourceMeta> mResourcesMap = new HashMap<String, BaseResourceMeta>();

    /**
     * Download callbacks, registered in onResumeIfNeed and removed in onPauseIfNeed. Each returns
     * early once mNormalView is gone, because every branch writes into that page.
     */
    private IPullListener<BaseResourceMeta> mPullResourceListener = new IPullListener<BaseResourceMeta>() {

        @Override
        public void onSucceed(BaseResourceMeta meta) {
            if (mNormalView == null) {
                return;
            }
            mLogRecorder.addGetAttachTimes();
            mLogReporter.addLog(LogType.ACTION, "GetAttach");
            updateResourceMap(meta);
            // mImgSelected is set by openResource when the user asked to open an image file; on
            // arrival the progress dialog closes and the file opens using the intent that
            // viewOrDownloadResource prepared in mIntent.
            if (mImgSelected) {
                if(mYNoteProgressDialog != null) {
                   mYNoteProgressDialog.dismiss();
                }
                sendToViewResource();
            } else if(! (meta instanceof AbstractImageResourceMeta)) {
                updateResourceState(meta.getResourceId(), meta.getLength(), 101);
            }
            // Zip attachments are unpacked into the resource cache as "<id>-<name without .zip>";
            // for id "r1" and "docs.zip" the target is the cache path followed by "r1-docs". The
            // meta is read again from the data source before the path is built.
            if (meta.getFileName().endsWith(".zip")) {
                BaseResourceMeta rMeta = mDataSource.getResourceMeta(meta.getResourceId(), mNoteMeta.getNoteId());
                try {
                    String sourePath = mDataSource.getResourcePath(rMeta);
                    String desPath = FileUtils.getResourceCacheStorage()
                            + rMeta.getResourceId() + "-"
                            + rMeta.getFileName().substring(0, rMeta.getFileName().length()-4);
                    upZipFile(sourePath, desPath);
                } catch (ZipException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onProgress(BaseResourceMeta meta, int progress) {
            // Image downloads show no progress here; their feedback comes from the progress dialog
            // only when mImgSelected led to one.
            if (mNormalView == null || meta instanceof AbstractImageResourceMeta) {
                return;
            }
            String resourceId = meta.getResourceId();
            updateResourceState(resourceId, meta.getLength(), progress);
            updateReaderDownloadStatus(resourceId, progress);
            if (mYNoteProgressDialog != null) {
                mYNoteProgressDialog.setProgress(progress);
            }
        }

        @Override
        public void onFailed(BaseResourceMeta meta, Exception e) {
            if (mNormalView == null) {
                return;
            }

            mLogRecorder.addGetAttachTimes();
            mLogReporter.addLog(LogType.ACTION, "GetAttach");

            if (mYNoteProgressDialog != null && mYNoteProgressDialog.isShowing()) {
                mYNoteProgressDialog.dismiss();
            }
            UIUtilities.showToast(SingleNoteActivity.this, R.string.failed_save_resource);
            // Minus one marks the failure both in the reader page and, through
            // updateResourceState, as the download icon in the normal page.
            updateReaderDownloadStatus(meta.getResourceId(), -1);
            updateResourceState(meta.getResourceId(), meta.getLength(), -1);
        }

    };

    @Override
    protected void handleActivityResultIfNeed(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.EDIT:
            if (RESULT_OK == resultCode) {
                Note note = (Note) data.getSerializableExtra("note");
                mCachedNote = note;
                mNoteMeta = note.getNoteMeta();
                float posYPercent = data.getFloatExtra("posY", 0);
                // A percent of 0 (also the default when "posY" is absent) keeps the previously
                // stored scroll position.
                if(posYPercent > 0) {
                    mNoteMeta.setPosYPercent(posYPercent);
                }
                L.d(this, "Note edit ok. notebook is " + note.getNoteBook());
                showNote();
                mLogRecorder.updateNote(mNoteMeta);
            } else {
                L.d(this, "Note edit cancled.");
            }
            break;
        case ActivityConsts.REQUEST_CODE.EDIT_TODO:
            todoResourceOnActivityResult(requestCode, resultCode, data);
            break;
        case ActivityConsts.REQUEST_CODE.NOTE_BG_SETTING:
            // A background result without data or with a non-OK code changes nothing.
            if (RESULT_OK != resultCode || data == null) {
                break;
            }
            final String backgroundId = data.getStringExtra("noteBgId");
            // Choosing the same non-blank background is a no-op; a blank id still continues, so
            // clearing the background is saved.
            if (!StringUtils.isBlank(backgroundId) && backgroundId.equals(mNoteMeta.getBackgroundId())) {
                break;
            }
            // The persistence and reload run on the next main-loop turn, after the result callback
            // has returned. The meta is marked dirty and saved, and the id is remembered as the
            // last background chosen.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mNoteMeta.setBackgroundId(backgroundId);
                    mNoteMeta.setMetaDirty(true);
                    mDataSource.insertOrUpdateNoteMeta(mNoteMeta);
                    mYNote.setLastNoteBackgroundId(backgroundId);
                    // Usage is logged only for a real background: the id is non-blank and is not
                    // the reserved id that loadBackGround also treats as plain white.
                    if (!StringUtils.isBlank(backgroundId) && !backgroundId.equals("d-00")) {
                        // 为笔记设置背景的操作
                        if (!mYNote.isSeniorAccount()) {
                            mLogRecorder.addTime("BackgroundTimes");
                            mLogReporter.addLog(LogType.ACTION, "Background");
                        } else {
                            mLogRecorder.addTime("VIPBackgroundTimes");
                            mLogReporter.addLog(LogType.ACTION, "VIPBackground");
                        }

                    }
                    NoteBackground background = mDataSource.getNoteBackgroundById(backgroundId);
                    // An unknown background or one whose file is already on disk is applied now;
                    // otherwise a loading dialog is shown and the pull is started, and onUpdate's
                    // NOTE_BG_PULLED branch dismisses the dialog and shows the image.
                    if (background == null || (background.isDownload() && FileUtils.exist(mDataSource.getNoteBackGroundPath(background)))) {
                        loadBackGround();
                    } else {
                        YDocDialogUtils.showLoadingDialog(SingleNoteActivity.this);
                        mTaskManager.pullNoteBackground(background);
                    }
                    if (mYNote.isSyncNoteEnable()) {
                        Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                        sendBroadcast(intent);
                    }
                }
            });
            break;
        default:
            super.handleActivityResultIfNeed(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    protected void restoreFromSavedInstanceIfNeed(Bundle savedInstanceState) {
        super.restoreFromSavedInstanceIfNeed(savedInstanceState);
        mKeyword = savedInstanceState.getString(BUNDLE_KEY_WORD);
    }

    /**
     * Builds the views in a fixed order. checkAllowToEdit must run before updateEditState, and
     * mActionView is still null at that point, so updateEditState only sets the title icon; the
     * edit menu is then set explicitly at the end. The push-resource listener registered here is
     * removed in onDestroyIfNeed.
     */
    @Override
    protected void initContentView() {
        setContentView(R.layout.activity2_single_note);

        mNoteViewLayout = findViewById(R.id.note_view_layout);
        mTitleTextView = (TextView) findViewById(R.id.note_title);
        mFooterView = findViewById(R.id.viewer_footer_bar);
        mActionsFooterBar = (ViewGroup) findViewById(R.id.note_detail_footer);
        View edit = mActionsFooterBar.findViewById(R.id.menu_edit);
        if (edit != null) {
            edit.setOnClickListener(this);
        }

        mTaskManager.registerPushResourceListener(this);

        Intent intent = getIntent();
        if(mKeyword == null) {
            mKeyword = intent.getStringExtra("keyword");
        }
        mStartId = intent.getStringExtra("start_resid");
        mSearchResourceList = intent.getStringArrayListExtra("resourceMetaList");
        // Formatted even when mKeyword is null; updateDownloadProgress only uses it when the
        // keyword is non-empty.
        mSearchHit = getString(R.string.attachment_contains, mKeyword);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Keeps the shorter side so the value does not depend on orientation; a 1080x1920 display
        // gives 1080 whether held upright or sideways.
        mDisplayWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        checkAllowToEdit();
        updateEditState();
        updateLabel();
        initNormalView();
        initReaderView();
        
        mActionView = (SingleNoteViewerActionBar) findViewById(R.id.actions);
        boolean isMyNote = ( mNoteMeta != null && mNoteMeta.isMyData() );
        if(isMyNote) {
            mActionView.showOrHideMoveMenu(true);
        } else {
            mActionView.showOrHideMoveMenu(false);
        }
        mActionView.showOrHideEditMenu(mAllowEdit);
        YNoteFontManager.setTypeface(mActionView);
    }

    /**
     * The user's own notes are always editable. A shared note is editable only when collaboration
     * is enabled on it, the editor check on mYNote passes and its editor type is 1.
     */
    private void checkAllowToEdit() {
        boolean isMyNote = (mNoteMeta != null && mNoteMeta.isMyData());
        if(isMyNote) {
            mAllowEdit = true; 
        } else {
          mAllowEdit = (mNoteMeta.isCollabEnabled() && mYNote.isBulbEditorAvailable() && 1 == mNoteMeta.getEditorType());
        }
    }

    /**
     * The audio bar lives in a ViewStub that can only be inflated once, so the mPlayer null check
     * guards the inflate.
     */
    private void initAudioPlayerIfNeed() {
        if (mPlayer == null) {
            ViewStub playerStub = (ViewStub) findViewById(R.id.audio_player_stub);
            playerStub.inflate();
            mPlayer = (AudioPlayerBar) findViewById(R.id.audio_player);
            mPlayer.setAudioPlayListener(this);
        }
    }

    /**
     * The normal page loads the thumbnail directly. The reader page gets the JSON array
     * [resourceId, thumbnailPath, false] encoded for its replaceImage call.
     */
    private void loadThumbnail(Thumbnail thumbnail) {
        if(mNormalView != null) {
            mNormalView.loadThumbnail(thumbnail);
        }
        if(mReaderView != null) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(thumbnail.getImageMeta().getResourceId());
            jsonArray.put(mDataSource.getThumbnailPath(thumbnail.getImageMeta()));
            jsonArray.put(false);
            mReaderView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_UPDATE_ATTACHMENT_SRC, jsonArray.toString()));
        }
        
    }
    
    /**
     * Determinate 0 to 100 dialog, fed by mPullResourceListener.onProgress. Cancelling it stops
     * GetResourceTask work in the shared task manager by class, not only this resource's download.
     */
    public void initYNoteProgressDialog(BaseResourceMeta selectedImg) {
        mYNoteProgressDialog = new YNoteProgressDialog(this);
        mYNoteProgressDialog.setMessage(selectedImg.getFileName());
        mYNoteProgressDialog.setIndeterminate(false);
        mYNoteProgressDialog.setMax(100);
        mYNoteProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mYNoteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                mTaskManager.stopTask(GetResourceTask.class);
            }
        });
        mYNoteProgressDialog.show();
    }

    private void initNormalView() {
        if (mNormalView != null) {
            return;
        }
        ViewStub normalViewStub = (ViewStub) findViewById(R.id.mode_normal_stub);
        normalViewStub.inflate();
        mNormalViewLayout = findViewById(R.id.normal_view_layout);
        mNormalView = (YNoteWebView) findViewById(R.id.mode_normal);
        mNormalView.addJavascriptInterface(new MyJavaScriptInteface(), "View");
        mNormalView.addJavascriptInterface(new TodoJsInterface(), "Todo");
        mNormalView.setBackgroundColor(Color.TRANSPARENT);
        mNormalView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mNormalView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                highlightKeyword(view);
                recoverTodos(view);
                // With a start resource id, such as one from a search hit, the page scrolls to
                // that element; otherwise the saved percent is restored after a short delay so the
                // content height is known.
                if (!TextUtils.isEmpty(mStartId)) {
                    view.loadUrl("javascript:scrollToElement(\"" + mStartId + "\")");
                } else {
                    mNormalView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mNormalView.scrollTo(0, getPosYFromNoteMeta(mNormalView));
                            Log.d("pos y percent", mNoteMeta.getPosYPercent() + "");
                        }
                    }, WEBVIEW_POSISTION_TIME_DELAY);
                }
                updateResourcesButton();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mYNote.sendUrl(SingleNoteActivity.this, url);
                return true;
            }

        });
    }

    /**
     * Inflates the reader view once and loads the bundled reader page. Content is not pushed until
     * that page calls NativeApis.Ready. Link navigation inside the page is swallowed, since
     * shouldOverrideUrlLoading returns true without loading anything.
     */
    private void initReaderView() {
        if(mReaderView != null) {
            return;
        }
        ViewStub readerViewStub = (ViewStub) findViewById(R.id.mode_reader_stub);
        readerViewStub.inflate();
        mReaderView = (YNoteWebView) findViewById(R.id.mode_reader);
        mReaderBackButton = (ImageButton) findViewById(R.id.read_mode_back_button);

        mReaderView.addJavascriptInterface(new NativeReaderApis(), "NativeApis");
        mReaderView.setBackgroundColor(Color.TRANSPARENT);
        mReaderView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mReaderView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        mReaderView.setOnTouchIntercepter(new YNoteWebView.TouchEventIntercepter() {
            public void onTouch(MotionEvent event) {
                touchYNoteWebView(mReaderView, event, true);
            }
        });

        mReaderView.loadUrl("file:///android_asset/reader/android-readMod.html");

        mReaderBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    /**
     * Minimum milliseconds between two accepted bar toggles.
     */
    private static long EFFECTIVE_TOUCH_INTERVAL = 200;

    private float mTouchX;
    private float mTouchY;
    private long mLastTouchTime = 0;
    /**
     * Treats a touch as a vertical swipe when, at ACTION_UP, the vertical travel is more than
     * twice the horizontal. For a down at (100,500) and an up at (120,400), dx is -20 and dy is
     * 100; 40 is less than 100, so it counts, and dy > 0 (finger moved up) hides the bars. The
     * interval check allows at most one toggle every 200 ms, and mLastTouchTime changes only on
     * accepted swipes.
     */
    public void touchYNoteWebView(YNoteWebView webView, MotionEvent event, boolean isReaderMode) {
        if (mFooterView == null) {
            return;
        }
        int action = ScreenUtils.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
        }
        else if (action == MotionEvent.ACTION_UP) {
            float dx = mTouchX - event.getRawX();
            float dy = mTouchY - event.getRawY();

            if (System.currentTimeMillis() - mLastTouchTime > EFFECTIVE_TOUCH_INTERVAL && 2 * Math.abs(dx) < Math.abs(dy)) {
                mLastTouchTime = System.currentTimeMillis();

                if (dy < 0) {//finger moved down: show bars
                    if (mFooterView.getVisibility() == View.GONE) {
                        UIUtilities.makeViewVisiable(mFooterView);
                        // In reader mode the floating back button stands in for the action bar, so
                        // it is toggled instead.
                        if (isReaderMode) {
                            UIUtilities.makeViewVisiable(mReaderBackButton);
                        } else {
                            ActionBar ab = getActionBar();
                            if (ab != null)
                                ab.show();
                        }
                        webView.invalidate();
                    }
                } else {//finger moved up: hide bars
                    if (mFooterView.getVisibility() == View.VISIBLE) {
                        UIUtilities.makeViewGone(mFooterView);
                        if (isReaderMode) {
                            UIUtilities.makeViewGone(mReaderBackButton);
                        } else {
                            ActionBar ab = getActionBar();
                            if (ab != null)
                                ab.hide();
                        }
                        webView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * The history item uses a custom action view with its own click listener, so it is not
     * dispatched through onOptionsItemSelected. It starts hidden and onNoteContentChange shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_note_menu, menu);
        mMenuHistoryView = (TextView) menu.findItem(R.id.menu_history).getActionView().findViewById(R.id.title);
        mMenuHistoryView.setText(R.string.note_has_change);
        mMenuHistoryView.setBackgroundResource(R.drawable.menu_history_background);
        mMenuHistoryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onHistoryMenuClick();
                // Own notes and shared notes are counted under separate log keys, and each click
                // records two events.
                if (mNoteMeta.isMyData()) {
                    mLogRecorder.addTime("ClickUpdateTimes");
                    mLogReporter.addLog(LogType.ACTION, "ClickUpdate");

                    mLogRecorder.addTime("MyFileHistoryTimes");
                    mLogReporter.addLog(LogType.ACTION, "MyFileHistory");
                } else {
                    mLogRecorder.addTime("MyShareClickUpdateTimes");
                    mLogReporter.addLog(LogType.ACTION, "MyShareClickUpdate");

                    mLogRecorder.addTime("MyShareFileHistoryTimes");
                    mLogReporter.addLog(LogType.ACTION, "MyShareFileHistory");
                }
            }
        });
        updateHistoryFlagStateInActionBar(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;

        case R.id.menu_share:
            onShareMenuClick();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Adds the two body-fetched actions that onBodyFetched broadcasts and the dialog-cancel action
     * that ends the activity when the loading dialog is cancelled.
     */
    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.body_fetched_to_destroy", this)
                .addConfig("com.youdao.note.action.body_fetched_to_edit", this)
                .addConfig("com.youdao.note.action.DIALOG_CANCELED", this);
    }

    /**
     * The first resume schedules a refresh 50 ms later. The listeners added here are paired with
     * the removals in onPauseIfNeed; the thumbnail listener is re-added only if pullThumbnail has
     * already created its manager.
     */
    @Override
    public void onResumeIfNeed() {
        super.onResumeIfNeed();
        if (!everLoad) {
            mEventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFromRemote();
                }
            }, 50);
        }

        if (mPullResourceTaskManager == null) {
            mPullResourceTaskManager = PullResourceTaskManager.getInstance(mDataSource);
        }
        mPullResourceTaskManager.addPullListener(mPullResourceListener);
        if (mPullThumbnailTaskManager != null) {
            mPullThumbnailTaskManager.addPullListener(this);
        }
    }

    /**
     * Pulls are queued with this activity's hashCode as group, so removing that group drops the
     * downloads this screen still had pending.
     */
    @Override
    public void onPauseIfNeed() {
        if (mPullResourceTaskManager != null) {
            mPullResourceTaskManager.removePullListener(mPullResourceListener);
            mPullResourceTaskManager.removeGroup(hashCode());
        }
        if (mPullThumbnailTaskManager != null) { // 清除缩略图监听，并移除task
            mPullThumbnailTaskManager.removePullListener(this);
            mPullThumbnailTaskManager.removeGroup(hashCode());
        }
        super.onPauseIfNeed();
    }

    /**
     * Set in onDestroyIfNeed. The async load callbacks check it so they do not touch views after
     * teardown.
     */
    private boolean mOnDestroyCalled = false;
    private boolean mReaderMode = false;
    /**
     * mReaderReady is set when the reader page calls Ready. mLoadBeforeReady records that content
     * arrived earlier, so Ready loads it then.
     */
    private boolean mReaderReady = false;
    private boolean mLoadBeforeReady = false;
    private View mNoteViewLayout;
    private View mNormalViewLayout;
    private YNoteWebView mNormalView;
    private YNoteWebView mReaderView;
    private Handler mEventHandler = new Handler();
    private ImageButton mReaderBackButton;

    /**
     * Stores the scroll percent of the visible view on a fresh meta from the data source, so the
     * next opening can restore it. The audio player is stopped, and the push listener registered
     * in initContentView is removed.
     */
    @Override
    public void onDestroyIfNeed() {
        super.onDestroyIfNeed();
        mOnDestroyCalled = true;
        destroyNoteReaderHelper();
        NoteMeta meta = mDataSource.getNoteMetaById(mNoteId);
        if (meta != null) {
            YNoteWebView view = getCurrentWebView();
            meta.setPosYPercent(getPosYPercent(view));
            mDataSource.insertOrUpdateNoteMeta(meta);
        }
        if (mPlayer != null) {
            mPlayer.stop();
        }
        System.gc();
        mTaskManager.unRegistPushResourceListener(this);
    }

    /**
     * Keeps the note id for recreation and sets the scroll percent on a meta read from the data
     * source.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("noteid", mNoteId);
        YNoteWebView webView = getCurrentWebView();
        if (webView != null && mNoteId != null) {
            NoteMeta noteMeta = mDataSource.getNoteMetaById(mNoteId);
            noteMeta.setPosYPercent(getPosYPercent(webView));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The flag is not read; every call logs a read-mode event and toggles between the two views.
     */
    private void onFullScreenChanged(boolean isFullScreen) {
        //try to switch mode here.
        mLogRecorder.addTime("ReadModeTimes");
        mLogReporter.addLog(LogType.ACTION, "ReadMode");
        switchMode();
    }

    /**
     * Converts dp to pixels with round-half-up. At density 2.0, a height of 50 gives a bottom
     * margin of int(100.5), which is 100 px, and the fixed left margin of 10 dp becomes 20 px.
     */
    public void moveUpFullView(int height) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        float scale = getResources().getDisplayMetrics().density;
        layoutParams.setMargins((int) (10 * scale + 0.5f), 0, 0, (int) (height * scale + 0.5f)); // left, top, right, bottom
        findViewById(R.id.fullscreen).setLayoutParams(layoutParams);
    }

    public NoteMeta getCurrentNoteMeta() {
        return mNoteMeta;
    }

    /**
     * Inserts at fixed positions in the list built by the superclass, so each index depends on the
     * items added before it: history goes to 0, then for own notes read mode goes to 3, count
     * words to 6, and background to 0, which moves history to 1. List.add throws
     * IndexOutOfBoundsException if the superclass supplied too few items for these indexes.
     */
    @Override
    protected void addNotePopMenuItemsIfNeed(List<StatePopMenuItem> items) {
        super.addNotePopMenuItemsIfNeed(items);
        items.add(0, new StatePopMenuItem(ID_POP_MENU_HISTORY, R.string.pop_menu_history, R.drawable.note_history_menu));
        if (mNoteMeta.isMyData()) {//if my note
            items.add(3, new StatePopMenuItem(
                    ID_POP_MENU_SWITCH_MODE,
                    R.string.pop_menu_viewer_reading_mode,
                    R.drawable.single_note_overflow_read_mode,
                    R.string.pop_menu_viewer_normal_mode,
                    R.drawable.single_note_overflow_read_mode,
                    new StatePopMenuItem.StateChecker() {
                        @Override
                        public boolean getStateOn() {
                            return isReaderMode();
                        }
                    }));
            items.add(6, new StatePopMenuItem(ID_POP_MENU_COUNT_WORDS, R.string.pop_menu_viewer_count_words, R.drawable.single_note_overflow_count_words));
            items.add(0, new StatePopMenuItem(ID_POP_MENU_SET_BACKGROUND, R.string.pop_menu_viewer_set_background, R.drawable.single_note_overflow_set_background));
        } else {//not my note
            items.add(3, new StatePopMenuItem(ID_POP_MENU_COUNT_WORDS, R.string.pop_menu_viewer_count_words, R.drawable.single_note_overflow_count_words));
        }
        // Puts translation just before the last two items; with 9 items it goes to index 7.
        if (mNoteMeta.isMyData() && 1 == mNoteMeta.getEditorType() && items.size() >= 2) {
            items.add(items.size() - 2, new StatePopMenuItem(ID_POP_MENU_HUMAN_TRASLATION, R.string.mine_human_translation_title, R.drawable.single_note_overflow_translation));
        }
    }

    @Override
    protected void onPopupMenuItemClick(int itemId) {
        super.onPopupMenuItemClick(itemId);
        switch (itemId) {
        case ID_POP_MENU_SWITCH_MODE:
            onFullScreenChanged(true);
            break;
        case ID_POP_MENU_COUNT_WORDS:
            onCountWordMenuClick();
            break;
        case ID_POP_MENU_HISTORY:
            onHistoryMenuClick();
            if (mNoteMeta.isMyData()) {
                mLogRecorder.addTime("MyFileHistoryTimes");
                mLogReporter.addLog(LogType.ACTION, "MyFileHistory");
            } else {
                mLogRecorder.addTime("MyShareFileHistoryTimes");
                mLogReporter.addLog(LogType.ACTION, "MyShareFileHistory");
            }
            break;
        case ID_POP_MENU_SET_BACKGROUND:
            onSetBackgroundClick();
            break;
        case ID_POP_MENU_HUMAN_TRASLATION:
            onHumanTranslationMenuClick();
            break;
        default:
            break;
        }
    }

    /**
     * For a background with permission state 1 and a non-senior account, the user is offered an
     * upgrade; "not now" still saves. Any other case saves at once.
     */
    @Override
    public void onSaveMenuClick() {
        if (!StringUtils.isBlank(mNoteMeta.getBackgroundId())) {
            NoteBackground background = mDataSource.getNoteBackgroundById(mNoteMeta.getBackgroundId());
            if (background != null && background.getPermissionState() == 1 && !mYNote.isSeniorAccount()) {
                YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
                builder.setMessage(R.string.be_senior_to_get_share_background);
                builder.setPositiveButton(R.string.be_senior, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountUtils.beSenior(SingleNoteActivity.this);
                    }
                });
                builder.setNegativeButton(R.string.be_senior_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveToMyNote();
                    }
                });
                builder.create().show();
                return;
            }
        }
        saveToMyNote();
    }

    /**
     * Gives the dialog listener a way to call the superclass save, which the override above would
     * otherwise hide.
     */
    private void saveToMyNote() {
        super.onSaveMenuClick();
    }

    /**
     * The history flag appears only for collaborative or shared notes; each time it is shown, an
     * event is logged under the own-note or shared-note key.
     */
    private void updateHistoryFlagStateInActionBar(boolean state) {
        if (mMenuHistoryView != null) {
            if (mNoteMeta != null && (mNoteMeta.isCollabEnabled() || !mNoteMeta.isMyData())) {
                mMenuHistoryView.setVisibility(state ? View.VISIBLE : View.GONE);
                if (state) {
                    if (mNoteMeta.isMyData()) {
                        mLogRecorder.addTime("ShowUpdateTimes");
                        mLogReporter.addLog(LogType.ACTION, "ShowUpdate");
                    } else {
                        mLogRecorder.addTime("MyShareShowUpdateTimes");
                        mLogReporter.addLog(LogType.ACTION, "MyShareShowUpdate");
                    }
                }
            } else {
                mMenuHistoryView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.menu_edit:
            onEditMenuClick();
            break;
        case R.id.menu_share:
            onShareMenuClick();
            break;
        case R.id.menu_fullscreen:
            onFullScreenChanged(true);
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    /**
     * Confirms downloading missing attachments before a third-party edit. On confirm, the
     * downloading dialog is shown and downloadNoteResources runs.
     */
    private void showDownloadResourceConfirmDialog() {
        YNoteDialogBuilder bd = new YNoteDialogBuilder(this);
        bd.setMessage(getString(R.string.need_to_download_resource))
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(DownloadingDialog.class);
                        downloadNoteResources();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private boolean isResourcesAllDownloaded() {
        if (mNoteMeta != null) {
            List<BaseResourceMeta> rms = mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId());
            for (BaseResourceMeta meta : rms) {
                if (meta.getType() != ResourceConsts.TYPE_TODO
                        && !mDataSource.existResource(meta)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void downloadNoteResources() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mNoteMeta != null) {
                    List<BaseResourceMeta> rms = mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId());
                    for (BaseResourceMeta meta : rms) {
                        if (meta.getType() != ResourceConsts.TYPE_TODO
                                && !mDataSource.existResource(meta)) {
                            pullResource(meta);
                        }
                    }
                    dismissDialog(DownloadingDialog.class);
                    if (isResourcesAllDownloaded()) {
                        editByThirdPartyApp();
                    } else {
                        UIUtilities.showToast(SingleNoteActivity.this, R.string.download_resource_failed);
                    }
                }
            }
        }).start();
    }

    /**
     * Only versioned resources are fetched, and only when the network is available. Errors are
     * swallowed so the loop in downloadNoteResources goes on to the next resource.
     */
    private void pullResource(BaseResourceMeta meta) {
        try {
            if (meta.getVersion() > 0 && mYNote.isNetworkAvailable()) {
                GetResourceTask task = new GetResourceTask(mDataSource.getResourcePath(meta), meta, 0, 0);
                task.syncExecute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载缩略图
     */
    private void pullThumbnail() {
        if (mNoteMeta != null) {
            if (mPullThumbnailTaskManager == null) {
                mPullThumbnailTaskManager  = PullThumbnailTaskManager.getInstance(mDataSource);
            }
            mPullThumbnailTaskManager.addPullListener(this);
            // Queues every resource of type 0 for a thumbnail, grouped under this activity's
            // hashCode; results come back through onSucceed(Thumbnail).
            List<BaseResourceMeta> rms = mDataSource.getResourceMetasByNoteIdAndType(mNoteMeta.getNoteId(), 0);
            for (BaseResourceMeta meta : rms) {
                mPullThumbnailTaskManager.pull(meta, null, meta.getResourceId(), hashCode());
            }
        }
    }

    private void localEdit() {
        if (!updateNoteContentIfDirty("com.youdao.note.action.body_fetched_to_edit")) {
            startEdit();
        } else {
            L.i(this, "show saving dialog for edit");
            showSavingDialog();
        }
    }

    /**
     * Removing before posting restarts the one-second delay, so repeated calls still produce a
     * single dialog.
     */
    private void showSavingDialog() {
        mHander.removeCallbacks(mShowSavingDialogRunnable);
        mHander.postDelayed(mShowSavingDialogRunnable, 1000);
    }

    /**
     * Cancels the pending saving dialog and closes a shown one. It passes the current scroll
     * percent so the editor can open at the same place, and the result comes back under
     * REQUEST_CODE.EDIT.
     */
    private void startEdit() {
        mHander.removeCallbacks(mShowSavingDialogRunnable);
        if(mSavingDialog != null) {
            mSavingDialog.dismiss();
        }
        Intent intent = new Intent(this, EditNoteActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("noteid", mNoteId);
        intent.putExtra("posY", getPosYPercent(getCurrentWebView()));
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT);
    }

    @Override
    protected boolean handleBackPressed() {
        boolean consumed = true;
        if (super.handleBackPressed()) {
            consumed = true;
        } else if (updateNoteContentIfDirty("com.youdao.note.action.body_fetched_to_destroy")) {
            L.i(this, "show saving dialog for back");
            showSavingDialog();
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Finishes when the loading dialog is cancelled, and completes the deferred back or edit after
     * a body fetch. After a sync it warns about deletion or lost collaboration, then adopts the
     * synced meta; an entry update reloads the title only for this note's id.
     */
    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.youdao.note.action.DIALOG_CANCELED".equals(action)){
            DialogCancelIntent cancelIntent = new DialogCancelIntent(intent);
            if (cancelIntent.isDialog(YDocDialogUtils.LoadingNoteDialog.class)) {
                finish();
            }
        }
        else if ("com.youdao.note.action.body_fetched_to_destroy".equals(action)) {
            mHander.removeCallbacks(mShowSavingDialogRunnable);
            if(mSavingDialog != null) {
                mSavingDialog.dismiss();
            }
            finish();
        } else if("com.youdao.note.action.body_fetched_to_edit".equals(action)) {
            startEdit();
        } else if ("com.youdao.note.action.SYNC_SUCCEED".equals(action)) {
            NoteMeta noteMeta = mDataSource.getNoteMetaById(mNoteId);
            if (noteMeta == null || noteMeta.isDeleted()) {
                showDeletedWarningDialog();
            } else if (mNoteMeta != null && !mNoteMeta.isMyData() && mNoteMeta.isCollabEnabled() && mNoteMeta.isDirty()) {
                if (noteMeta.getSharedState() != 0 || !noteMeta.isCollabEnabled()) {
                    showCannotCorpEditDialog();
                }
            }
            if (noteMeta != null) {
                mNoteMeta = noteMeta;
                updateLabel();
                checkAllowToEdit();
                updateEditState();
                updateCommentEnableState();
            }
        } else if ("com.youdao.note.action.YDOC_ENTRY_UPDATED".equals(action) && intent.hasExtra("operate_entry_id")) {
            String operateId = intent.getStringExtra("operate_entry_id");
            if (operateId != null && operateId.equals(mNoteId)) {
                NoteMeta meta = mDataSource.getNoteMetaById(mNoteId);
                if (meta != null) {
                    mNoteMeta = meta;
                    updateLabel();
                }
            }
        }
    }

    private void showDeletedWarningDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
        builder.setMessage(R.string.my_share_doc_deleted);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SingleNoteActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showCannotCorpEditDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
        builder.setMessage(R.string.cannot_corp_edit);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Prefers the app key and falls back to the SDK key. Returns true only when a package name is
     * known and resolves to an installed component.
     */
    private boolean isPackageExist() {
        AppKeyToPackage.PackageInfo pi = null;
        if (!TextUtils.isEmpty(mNoteMeta.getAppKey())) {
            pi = AppKeyToPackage.getPackageInfo(mNoteMeta.getAppKey());
        } else {
            pi = AppKeyToPackage.getPackageInfo(mNoteMeta.getSDKKey());
        }
        if (pi != null) {
            String packageName = pi.mPackage;
            if (!TextUtils.isEmpty(packageName)) {
                ComponentName cn = LaunchUtils.getAppComponentName(this, packageName);
                if (cn != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 使用第三方应用编辑
     */
    private boolean editByThirdPartyApp() {
        AppKeyToPackage.PackageInfo pi = null;
        if (!TextUtils.isEmpty(mNoteMeta.getAppKey())) {
            pi = AppKeyToPackage.getPackageInfo(mNoteMeta.getAppKey());
        } else {
            pi = AppKeyToPackage.getPackageInfo(mNoteMeta.getSDKKey());
        }
        if (pi == null) {
            L.e(this, "lost app info attached to readonly note : " + mNoteMeta.getTitle());
        } else {
            String packageName = pi.mPackage;
            if (TextUtils.isEmpty(packageName)) {
                UIUtilities.showToast(SingleNoteActivity.this, R.string.no_application);
            } else {
                ComponentName cn = LaunchUtils.getAppComponentName(this, packageName);
                if (cn == null) {
                    String appName = pi.mAppName;
                    String appSrc = pi.mAppSrc;
                    showDownloadAppDialog(appName, appSrc);
                } else {
                    Intent intent = new Intent();
                    // The target is an explicit class inside the other app, named by appending
                    // ".ynoteapi.YNoteEntryActivity" to its package name.
                    intent.setClassName(packageName, packageName + ".ynoteapi.YNoteEntryActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    try {
                        EditNoteRequest editRequest = new EditNoteRequest();
                        YNoteContent noteContent = new YNoteContent();
                        if (mNoteMeta != null) {
                            Note note = mDataSource.getNote(mNoteMeta);
                            if (note != null) {
                                noteContent.setTitle(note.getTitle());
                                noteContent.setContentId(mNoteMeta.getNoteId());
                                HTMLUtils.extractYNoteContent(note, noteContent, mDataSource);
                            }
                            editRequest.setYNoteContent(noteContent);
                        }
                        Bundle extras = new Bundle();
                        editRequest.toBundle(extras);
                        intent.putExtras(extras);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        UIUtilities.showToast(SingleNoteActivity.this, "read only!");
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void showDownloadAppDialog(final String appName, final String appSrc) {
        YNoteDialogBuilder bd = new YNoteDialogBuilder(this);
        // The app name fills both placeholders of the message.
        bd.setMessage(getString(R.string.need_download_app, appName, appName))
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApp(appName, appSrc);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void downloadApp(String appName, String appSrc) {
        mYNote.sendUrl(this, appSrc);
    }

    //menu click handlers
    private void onEditMenuClick() {
        if (mNoteId != null) {
            if (!mNoteMeta.isReadOnly()) {
                localEdit();
            } else {
                if (!isResourcesAllDownloaded() && isPackageExist()) {
                    showDownloadResourceConfirmDialog();
                } else if (!editByThirdPartyApp()) {
                    localEdit();
                }
            }
        }
    }

    private void onShareMenuClick() {
        // A shared note that is no longer shared (shared state not 0) gets a hint instead of the
        // share sheet.
        if (!mNoteMeta.isMyData() && mNoteMeta.getSharedState() != 0) {
            YDocEntryMeta entryMeta = mDataSource.getYDocEntryById(mNoteId);
            mEntryOperator.showInvalidSharedNoteHint(entryMeta, null);
        } else {
            mEntrySharer.shareNoteMeta(mNoteMeta);
        }
    }

    /**
     * Opening the history screen hides the change flag. Without a login only a toast is shown.
     */
    private void onHistoryMenuClick() {
        if (mYNote.isLogin()) {
            Intent it = new Intent(this, NoteDiffActivity.class);
            it.putExtra("bundle_meta", mNoteMeta);
            startActivity(it);
            updateHistoryFlagStateInActionBar(false);
        } else {
            UIUtilities.showToast(this, R.string.not_login_now);
        }

    }

    /**
     * Counts words in the cached body through the hidden helper WebView; the count arrives
     * asynchronously.
     */
    private void onCountWordMenuClick() {
        initNoteReaderHelper();
        mNoteReaderHelper.countWords(mCachedNote.getBody(), new NoteReaderHelper.CountWordsCallback() {
            @Override
            public void onCountWords(int count) {
                showCountWordDialog(count);
            }
        });
    }

    private void onSetBackgroundClick() {
        Intent intent = new Intent(this, NoteBackGroundSettingActivity.class);
        intent.putExtra("noteBgId", mNoteMeta.getBackgroundId());
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.NOTE_BG_SETTING);
    }

    private void onHumanTranslationMenuClick() {
        Intent intent = new Intent(this, HumanTranslationActivity.class);
        intent.putExtra("fileId", mNoteId);
        startActivity(intent);
        mLogRecorder.addTime("ClickfanyiTimes");
        mLogReporter.addLog(LogType.ACTION, "Clickfanyi");
    }

    private void showCountWordDialog(int count) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
        builder.setMessage(StringUtils.formatString(R.string.count_wrods_num, count));
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    private void updateLabel() {
        if (mNoteMeta != null) {
            mTitleTextView.setText(YdocUtils.getShowingNoteTitleInViewOrEditPage(mNoteMeta.getTitle()));
        }
    }

    private NoteReaderHelper mNoteReaderHelper;
    /**
     * The action remembered by updateNoteContentIfDirty and broadcast by onBodyFetched once the
     * page body has been stored.
     */
    private String mBodyFetchAction;

    /**
     * Converts the XML body in the helper WebView and shows the first returned string as the HTML
     * body, built into a new Note with the current meta. The callback does nothing after
     * onDestroyIfNeed.
     */
    private void convertXmlToHtmlAndLoad(final Note note) {
        initNoteReaderHelper();
        mNoteReaderHelper.xml2html(note.getBody(), new NoteReaderHelper.XMLConvertorCallback() {
            @Override
            public void onReceive(List<String> textList) {
                if (mOnDestroyCalled) {
                    return;
                }
                Note mapped = new Note(mNoteMeta, textList.get(0));
                updateLabel();
                mCachedNote = mapped;
                dismissRefreshingUI();
                loadContentForNormalView(mapped);
                loadContentForReaderView(mapped);
            }
        });
    }

    /**
     * Inflates the hidden helper WebView once and installs the converter; destroyNoteReaderHelper
     * uninstalls it and drops the reference.
     */
    private void initNoteReaderHelper() {
        if (mNoteReaderHelper == null) {
            mNoteReaderHelper = new NoteReaderHelper((WebView) ((ViewStub) findViewById(R.id.webview_note_reader_helper_stub)).inflate());
            mNoteReaderHelper.installConvertor();
        }
    }

    private void destroyNoteReaderHelper() {
        if (mNoteReaderHelper != null) {
            mNoteReaderHelper.uninstallConvertor();
            mNoteReaderHelper = null;
        }
    }

    private void initWebViewIfNeed() {
    }

    /**
     * Called from JavaScript threads, so the work is posted to the main handler. Image metas open
     * the gallery. Other files get an ACTION_VIEW intent whose MIME type comes from the file
     * extension; it is stored in mIntent for sendToViewResource and then openResource decides
     * between opening and downloading.
     */
    private void viewOrDownloadResource(final String resourceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    L.d(SingleNoteActivity.this, "resourceId is " + resourceId);
                    BaseResourceMeta rm = mDataSource.getResourceMeta(resourceId, mNoteMeta.getNoteId());
                    if (rm instanceof AbstractImageResourceMeta) {
                        if (mNoteMeta != null) {
                            Intent intent = new Intent(SingleNoteActivity.this, ImageGalleryActivity.class);
                            intent.putExtra("noteid", mNoteMeta.getNoteId());
                            intent.putExtra("resourceid", resourceId);
                            startActivity(intent);
                        } else {
                            L.e(this, "Notemeta lost");
                        }
                    } else if (rm != null) {
                        Uri uri = Uri.fromFile(new File(mDataSource.getResourcePath(rm)));
                        mIntent = new Intent();
                        mIntent.setAction(Intent.ACTION_VIEW);
                        // The URI is decoded first so the extension is read from the plain file
                        // name rather than its percent-escaped form.
                        String realUri = URLDecoder.decode(uri.toString(), "utf8");
                        String format = FileUtils.getFileExtension(realUri);
                        String mimType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(format);
                        mIntent.setDataAndType(uri, mimType);
                        openResource(rm);
                    }
                } catch (Exception e) {
                    L.e(this, "no application.", e);
                }
            }

            // Handles a file whose path looks like an image (its meta is not an image meta) by
            // opening it when present, or by showing the progress dialog. Other files are unzipped
            // or opened when present. A missing file is marked at 0 percent. Every branch where
            // the file exists returns early.
            private void openResource(final BaseResourceMeta rm) throws IOException {
                if (FileUtils.isImage(rm.genRelativePath())) {
                    mImgSelected = true;
                    if (mDataSource.existResource(rm)) {
                        sendToViewResource();
                        return;
                    } else {
                        initYNoteProgressDialog(rm);
                    }
                } else {
                    mImgSelected = false;
                    if (mDataSource.existResource(rm)) {
                        if (rm.getFileName().endsWith(".zip")) {
                            String sourePath = mDataSource.getResourcePath(rm);
                            String desPath = FileUtils.getResourceCacheStorage()
                                    + rm.getResourceId() + "-"
                                    + rm.getFileName().substring(0, rm.getFileName().length() - 4);

                            upZipFile(sourePath, desPath);
                            return;
                        } else {
                            sendToViewResource();
                            updateResourceState(rm.getResourceId(), rm.getLength(), 101);

                            mLogRecorder.addTime("ViewAttachTimes");
                            mLogReporter.addLog(LogType.ACTION, "ViewAttach");
                            return;
                        }
                    } else {
                        updateResourceState(rm.getResourceId(), rm.getLength(), 0);
                    }
                }
                // Only reached when the file is missing, so the pull is always queued, grouped
                // under this activity for cleanup in onPauseIfNeed.
                if (rm.getVersion() > 0 || !mDataSource.existResource(rm)) {
                    mPullResourceTaskManager.pull(rm, null, rm.getResourceId(), hashCode());
                }
            }
        });
    }

    public void updateResourcesButton() {
        if (mNoteMeta != null) {
            if (mResourcesMap.size() == 0) {
                for (BaseResourceMeta meta : mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId())) {
                    mResourcesMap.put(meta.getResourceId(), meta);
                }
            }
            Collection<BaseResourceMeta> metas = mResourcesMap.values();
            for (BaseResourceMeta meta : metas) {
                try {
                    if ( (!(meta instanceof AbstractImageResourceMeta) )   && ! (meta instanceof TodoResourceMeta) ){
                        if (mDataSource.existResource(meta)) {

                            updateResourceState(meta.getResourceId(), meta.getLength(), 101);
                        } else {

                            updateResourceState(meta.getResourceId(), meta.getLength(), -1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only refreshes entries already present, so a callback for another note's resource does not
     * enter this note's map.
     */
    private void updateResourceMap(BaseResourceMeta meta) {
        BaseResourceMeta originMeta = mResourcesMap.get(meta.getResourceId());
        if(originMeta != null) {
            mResourcesMap.put(meta.getResourceId(), meta);
        }
    }

    /**
     * Uses the intent prepared in mIntent and shows a toast when no activity in the default
     * category can handle it.
     */
    private boolean checkIntent() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.isEmpty()) {
            UIUtilities.showToast(SingleNoteActivity.this, R.string.no_application);
            return false;
        }
        return true;
    }

    /**
     * Returns the dirty flag at once. When it is true the body arrives asynchronously in
     * onBodyFetched, which then broadcasts the given action, so callers must wait for that
     * broadcast before leaving or editing.
     */
    public boolean updateNoteContentIfDirty(String bodyFetchedAction) {
        if (mNoteContentChanged) {
            mBodyFetchAction = bodyFetchedAction;
            mNormalView.loadUrl(JS_GETBODY);
        }
        return mNoteContentChanged;
    }

    /**
     * Percent convention: 101 means the file is present (arrow icon, full-size text), -1 means
     * absent or failed (download icon, zero progress), and any other value shows the spinner with
     * that progress. XML notes instead get one setAttachmentsState call with an object such as
     * {"r1":101}.
     */
    private void updateResourceState(String resourceId, long length, int percent) {
        if (mIsXml) {
            try {
                JSONObject js = new JSONObject();
                js.put(resourceId, percent);
                mNormalView.loadUrl(String.format(JS_UPDATE_RESOURCE_BUTTON_FROM_XML, js.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String src = null;
            if (percent == 101) {
                src = "file:///android_asset/arrow.png";
                updateDownloadProgress(resourceId, length, 100);
            } else if (percent == -1) {
                src = "file:///android_asset/download.png";
                updateDownloadProgress(resourceId, length, 0);
            } else {
                src = "file:///android_asset/juhua.gif";
                updateDownloadProgress(resourceId, length, percent);
            }
            mNormalView.loadUrl(String.format(JS_UPDATE_RESOURCE_BUTTON, resourceId, src));
        }

    }

    private void updateDownloadProgress(String resourceId, long length, int percent) {
        String textToSet = UnitUtils.getSize(length, percent);
        // When the opening search matched this attachment, the highlighted hit text is appended
        // after the size.
        if (!TextUtils.isEmpty(mKeyword) && mSearchResourceList != null && mSearchResourceList.contains(resourceId)) {
            textToSet = String.format("%s   <span class='ynote-highlight'>%s</span>", textToSet, mSearchHit);
        }
        mNormalView.loadUrl(String.format(JS_UPDATE_PROGRESS_TEXT, resourceId, textToSet));
    }
    /**
     * Sends ["id", percent, false] to the reader page's setAttachmentState; the upload variant
     * below differs only in its last element, true.
     */
    private void updateReaderDownloadStatus(String resourceId, int percent) {
        JSONArray jsonArrayt = new JSONArray();
        jsonArrayt.put(resourceId);
        jsonArrayt.put(percent);
        jsonArrayt.put(false);
        String reader_progress = jsonArrayt.toString();
        mReaderView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_SET_ATTACHMENT_STATUS, reader_progress));
    }
    private void updateReaderUploadStatus(String resourceId, int percent) {
        JSONArray jsonArrayt = new JSONArray();
        jsonArrayt.put(resourceId);
        jsonArrayt.put(percent);
        jsonArrayt.put(true);
        String reader_progress = jsonArrayt.toString();
        mReaderView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_SET_ATTACHMENT_STATUS, reader_progress));
    }

    private void upZipFile(String sourePath, String desPath) throws ZipException, IOException {
        UnzipTask task = new UnzipTask(this);
        task.execute(sourePath, desPath);
    }

    /**
     * Depends on mIntent having been set by viewOrDownloadResource. Playable files go to the
     * in-page audio bar, with the footer shown, the action view hidden and the fullscreen button
     * raised 50 dp. If playback throws, the bar is hidden and the external viewer is used.
     */
    private void sendToViewResource() {
        if(checkIntent() == false) {
            return;
        }
        Uri uri = mIntent.getData();

        if (FileUtils.isPlayable(uri.toString())) {
            initAudioPlayerIfNeed();
            mFooterView.setVisibility(View.VISIBLE);
            mPlayer.setVisibility(View.VISIBLE);
            if (findViewById(R.id.fullscreen).getVisibility() == View.VISIBLE) {
                moveUpFullView(50);
            }
            try {
                mPlayer.stop();
                mActionView.setVisibility(View.GONE);
                mPlayer.play(uri);
                return;
            } catch (Exception e) {
                mPlayer.setVisibility(View.GONE);
                L.e(this, "Failed to play uri " + uri.toString(), e);
            }
        }
        startActivity(mIntent);
    }

    private void todoResourceOnActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_CANCELED || data == null) {
            return;
        }
        TodoResource tr = (TodoResource) data.getSerializableExtra("resource");
        if(tr == null) {
            return;
        }
        Li("Result code : " + resultCode);
        if(resultCode == ActivityConsts.RESULT_CODE.DELETE) {//remove
            tr.remove(mDataSource);
            dirtyNoteMeta();
            recoverTodos(mNormalView);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(tr.getResourceId());
            String removeId = jsonArray.toString();
            mReaderView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_REMOVE_TODO, removeId));
        } else if(resultCode == ActivityConsts.RESULT_CODE.SAVE && ActivityConsts.REQUEST_CODE.EDIT_TODO == requestCode) {//persist
            tr.persist(mDataSource);
            dirtyNoteMeta();
            recoverTodos(mNormalView);
            setReaderTodoInfo(tr);
        }
    }
    /**
     * Reader page calls. Each takes one argument, the base64-encoded JSON built by
     * EncryptUtils.formatAndEncodeWithBase64.
     */
    private static  String JS_SET_READER_TITLE_AND_CONTENT = "javascript:window.Reader.setTitleAndContent('%s')";
    private static String JS_SET_ATTACHMENT_STATUS = "javascript:window.Reader.setAttachmentState('%s')";
    private static String JS_UPDATE_ATTACHMENT_SRC = "javascript:window.Reader.replaceImage('%s')";
    private static String JS_REMOVE_TODO = "javascript:window.Reader.removeTodo('%s')";
    private static String JS_SET_TODO_INFO = "javascript:window.Reader.setTodoInfo('%s')";
    private static String JS_SET_DEVICE_INFO = "javascript:window.Reader.setDeviceInfo('%s')";
    private static String JS_SET_BACKGROUND = "javascript:window.Reader.setBackground('%s')";


    /**
     * Keys of the JSON objects sent to the reader page; RequestSetTodoInfo reads the id and
     * checked keys back from the page.
     */
    private static String JS_TODO_ID="todoId";
    private static String JS_TODO_CHECKED="checked";
    private static String JS_TODO_CONTENT="content";
    private static String JS_TODO_START_TIME="startTime";
    private static String JS_DEVICE_INFO_SCREEN_WIDTH="screenWidth";
    private void setReaderTodoInfo(TodoResource tr) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonArray.put(jsonObject);
            jsonObject.put(JS_TODO_ID, tr.getResourceId());
            jsonObject.put(JS_TODO_CHECKED, tr.isChecked());
            jsonObject.put(JS_TODO_CONTENT, tr.getContentUnescaped());
            long alarm_time = tr.getNextAlarmTime();
            if( alarm_time < 0) {
                alarm_time = 0;
            }
            jsonObject.put(JS_TODO_START_TIME, alarm_time);
            mReaderView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_SET_TODO_INFO, jsonArray.toString()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks local content as changed so back and edit fetch the body first, and saves the meta as
     * dirty with the current time as its modify time.
     */
    private void dirtyNoteMeta() {
        mNoteContentChanged = true;
        mNoteMeta.setDirty(true);
        mNoteMeta.setModifyTime(System.currentTimeMillis());
        mDataSource.insertOrUpdateNoteMeta(mNoteMeta);
    }

    /**
     * Turns the stored percent into pixels: content height 2000, scale 1.5 and percent 0.25 give a
     * scroll of 750. Without a meta the result is 0.
     */
    private int getPosYFromNoteMeta(WebView view) {
        return mNoteMeta != null ? (int) (view.getContentHeight() * view.getScale() * mNoteMeta.getPosYPercent()) : 0;
    }

    /**
     * Inverse of getPosYFromNoteMeta: scrollY 750 over 1.5 times 2000 gives 0.25. A content height
     * of 0 makes the float division give NaN or infinity instead of throwing.
     */
    public float getPosYPercent(YNoteWebView curView) {
        float percentY = 0;
        if(curView != null) {
            percentY = curView.getScrollY() / (curView.getScale() * curView.getContentHeight());
        }
        return percentY;
    }

    public YNoteWebView getCurrentWebView() {
        return mReaderMode ? mReaderView : mNormalView;
    }

    /**
     * Saves the visible view's percent before toggling, so the other view can scroll to the same
     * relative place once its delay has passed.
     */
    public synchronized void switchMode(){
        mNoteMeta.setPosYPercent(getPosYPercent(getCurrentWebView()));
        mReaderMode = !mReaderMode;
        changeMode(mReaderMode);
        scrollToPosYPercent();
        if(mReaderMode) {
            UIUtilities.showToast(this, R.string.switch_to_read_mode);
        } else {
            UIUtilities.showToast(this, R.string.switch_to_normal_mode);
        }
    }

    public boolean isReaderMode(){
        return mReaderMode;
    }

    public void scrollToPosYPercent() {
        if(mReaderMode) {
            mReaderView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mReaderView.scrollTo(0, getPosYFromNoteMeta(mReaderView));
                    Log.d("mReaderView pos y percent", mNoteMeta.getPosYPercent() + "");
                }
            }, WEBVIEW_POSISTION_TIME_DELAY);
        } else {
            mNormalView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNormalView.scrollTo(0, getPosYFromNoteMeta(mNormalView));
                    Log.d("mNormalView pos y percent", mNoteMeta.getPosYPercent() + "");
                }
            }, WEBVIEW_POSISTION_TIME_DELAY);
        }
    }

    /**
     * The normal layout is made INVISIBLE rather than GONE, so it keeps its size while the reader
     * view is on top.
     */
    private void changeMode(boolean readmode)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if(readmode){
                actionBar.hide();
            }else{
                actionBar.show();
            }
        }
        if(readmode){
            mNormalViewLayout.setVisibility(View.INVISIBLE);
            mReaderView.setVisibility(View.VISIBLE);
            mReaderBackButton.setVisibility(View.VISIBLE);
        }else{
            mNormalViewLayout.setVisibility(View.VISIBLE);
            mReaderView.setVisibility(View.INVISIBLE);
            mReaderBackButton.setVisibility(View.GONE);
        }
        mReaderMode = readmode;
    }

    private String convertLocalToReader(String content) {
        return HTMLUtils.convertLocalToReaderHtml(content, mNoteMeta.getNoteId());
    }

    /**
     * Sends [title, reader HTML] only after the reader page is ready; an earlier call just sets
     * mLoadBeforeReady, and Ready then reloads the note from the data source.
     */
    private void loadContentForReaderView(Note note) {
        if(mReaderReady && mReaderView != null) {
            L.d(this, "load content for reader");
            if(note != null) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(note.getTitle());
                jsonArray.put(convertLocalToReader(note.getBody()));
                String jContent = jsonArray.toString();
                mReaderView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_SET_READER_TITLE_AND_CONTENT, jContent));
            }
        } else {
            mLoadBeforeReady = true;
        }
    }


    private void loadContentForNormalView(Note note) {
        if (mNormalView != null) {
            mNormalView.clearCache(true);
            // The asset base URL lets the generated HTML refer to bundled files; the recover()
            // call that follows is a separate load queued after the page.
            mNormalView.loadDataWithBaseURL("file:///android_asset/", HTMLUtils.getHtml(note.getBody()), "text/html", "utf-8", null);
            mNormalView.loadUrl("javascript:recover()");
        }
    }

    /**
     * Messages at or above 100 show only the size. Lower values add the upload-running prefix, so
     * 40 shows that text followed by the size at 40 percent. The resource map is filled on first
     * use, as in updateResourcesButton.
     */
    @Override
    public void onPushResourceProgressUpdate(String resourceId, int progress) {
        if(!isVisible() || mNoteMeta == null) {
            return;
        }
        if (mResourcesMap.size() == 0) {
            for (BaseResourceMeta meta : mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId())) {
                mResourcesMap.put(meta.getResourceId(), meta);
            }
        }
        BaseResourceMeta meta = mResourcesMap.get(resourceId);
        if(meta != null && mNormalView != null) {
            long length = meta.getLength();
            String progressMsg = progress > 99 ? UnitUtils.getSize(length, progress) : getString(R.string.upload_running) + UnitUtils.getSize(meta.getLength(), progress);
            mNormalView.loadUrl(String.format(JS_UPDATE_PROGRESS_TEXT, resourceId, progressMsg));
            updateResourceState(resourceId, length, progress);
            updateReaderUploadStatus(resourceId, progress);
        }
    }

    @Override
    public void onPushResourceFailed(String resourceId) {
        if(!isVisible()) {
            return;
        }
        // A failed upload is drawn at 100 in the normal page; the reader page alone is told -1.
        onPushResourceProgressUpdate(resourceId, 100);
        updateReaderUploadStatus(resourceId, -1);
    }

    @Override
    public void onPushResourceSucceed(String resourceId) {
        if(!isVisible()) {
            return;
        }
        onPushResourceProgressUpdate(resourceId, 100);
        updateReaderUploadStatus(resourceId, 100);
    }

    @Override
    public void onSucceed(Thumbnail thumbnail) {
        if (thumbnail != null) {
            loadThumbnail(thumbnail);
        }
    }

    @Override
    public void onFailed(Thumbnail thumbnail, Exception e) {
    }

    @Override
    public void onProgress(Thumbnail thumbnail, int progress) {
    }

    /**
     * Exposed to the normal page as "View". Its methods run on a WebView thread, so UI work is
     * posted to the main handler.
     */
    private class MyJavaScriptInteface {

        @JavascriptInterface
        public void log(final String log) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    L.d(this, log);
                }
            });
        }

        /**
         * Stores the page body into the local cache copy of the note. The remembered action is
         * then broadcast locally, and onBroadcast finishes or starts editing when it receives it.
         */
        @JavascriptInterface
        public void onBodyFetched(String noteBody) {
            L.d(this, "Note content updated.");
            Note note = loadNoteFromLocalCache();
            note.setBody(noteBody);
            try {
                mDataSource.updateNoteCache(note);
            } catch (IOException e) {
                L.e(this, e);
            }
            if (!TextUtils.isEmpty(mBodyFetchAction)) {
                Intent intent = new Intent(mBodyFetchAction);
                LocalBroadcastManager.getInstance(SingleNoteActivity.this).sendBroadcast(intent);
            }
        }

        @JavascriptInterface
        public void viewResource(String resourceId) {
            viewOrDownloadResource(resourceId);
        }

    }

    /**
     * Shows the deleted toast for the user's own notes or when no meta is known, and finishes in
     * every case.
     */
    @Override
    protected void onNoteAlreadyDeleted() {

        if (mNoteMeta !=null){
            if (mNoteMeta.isMyData())
                UIUtilities.showToast(this, R.string.note_deleted_on_server);
        }
        else
            UIUtilities.showToast(this, R.string.note_deleted_on_server);
        finish();
    }

    private void highlightKeyword(WebView view) {
        if (!TextUtils.isEmpty(mKeyword) && view != null) {
            // quote the keyword as a JS string literal so it cannot break out of the call
            view.loadUrl("javascript:highlightKeyword(" + JSONObject.quote(mKeyword) + ")");
        }
    }

    private void recoverTodos(WebView view) {
        view.loadUrl("javascript:recoverTodo();");
        highlightKeyword(view);
    }

    private void recoverTodos(YNoteWebView view) {
        view.loadUrl("javascript:recoverTodo();");
        highlightKeyword(view);
    }
    
    /**
     * Adds links to the HTML body off the main thread; onPostExecute then loads both views unless
     * the activity is being destroyed.
     */
    private class LoadAsyncTask extends AsyncTask<Note, Integer, String>
    {
        private Note note;
        
        @Override
        protected String doInBackground(Note... note)
        {
            this.note = note[0];
            return HTMLUtils.addLinkToHtml(note[0].getBody());
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            if (mOnDestroyCalled) {
                return;
            }
            note.setBody(result);
            updateLabel();
            mCachedNote = note;
            dismissRefreshingUI();
            loadContentForNormalView(note);
            loadContentForReaderView(note);
        }
    }

    /**
     * Skips a new refresh while the loading dialog of a previous one is still up.
     */
    @Override
    protected void refreshFromRemote() {
        L.d(this, "refreshNote()");
        if (!isRefreshing) {
            refreshNote();
        }
    }

    /**
     * Shows nothing and ends the loading UI when no note is cached. A cached note with a different
     * id is reported and not shown. Otherwise the resource map is cleared and the body is loaded
     * through the XML or the HTML path.
     */
    private void showNote() {
        if (mCachedNote == null) {
            dismissRefreshingUI();
            return;
        } else if (!mCachedNote.getNoteId().equals(mNoteMeta.getNoteId())) {
            L.e(this, "load note failed, !note.getNoteId().equals(mNoteMeta.getNoteId())");
            UIUtilities.showToast(this, R.string.loading_note_error);
            return;
        }
        checkAllowToEdit();
        updateEditState();

        mResourcesMap.clear();
        mIsXml = EditorUtils.isXMLNote(mCachedNote.getBody());
        if (mIsXml) {
            convertXmlToHtmlAndLoad(mCachedNote);
        } else {
            LoadAsyncTask loadTask = new LoadAsyncTask();
            loadTask.execute(mCachedNote);
        }
        everLoad = true;
    }

    private void showRefreshingUI() {
        isRefreshing = true;
        showDialog(YDocDialogUtils.LoadingNoteDialog.class);
    }

    /**
     * Also used on error paths, so it clears isRefreshing before closing the dialog.
     */
    private void dismissRefreshingUI() {
        isRefreshing = false;
        dismissDialog(YDocDialogUtils.LoadingNoteDialog.class);
    }

    /**
     * The loading spinner and the edit button share one slot in the action view; enableEdit shows
     * the button and disableEdit shows the spinner.
     */
    private void enableEdit() {
        if(mActionView != null) {
            View loading = mActionView.findViewById(R.id.loading);
            View edit = mActionView.findViewById(R.id.menu_edit);
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            if (edit != null) {
                edit.setVisibility(View.VISIBLE);
            }
        }
    }

    private void disableEdit() {
        if(mActionView != null) {
            View loading = mActionView.findViewById(R.id.loading);
            View edit = mActionView.findViewById(R.id.menu_edit);
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
            if (edit != null) {
                edit.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Network errors show a toast only when no local copy exists. A missing shared entry and other
     * errors get their own messages, and each case finishes the activity.
     */
    private void showError(ErrorData data) {
        Exception exception = data.getException();
        L.e(this, exception);
        if (isRefreshing) {
            dismissRefreshingUI();
        }
        if (exception instanceof IOException) {
            if(loadNoteFromLocalCache() == null) {
                UIUtilities.showToast(this, R.string.network_error);
            }
        } else if(ServerExceptionUtils.isSharedEntryNotExist(exception)) {
            UIUtilities.showToast(this, R.string.note_deleted_on_server);
        } else {
            UIUtilities.showToast(this, R.string.loading_note_error);
        }
        finish();
    }

    /**
     * Reads the note from the data source only when nothing is cached yet; later calls return the
     * same object.
     */
    private Note loadNoteFromLocalCache() {
        if (mCachedNote == null && mNoteMeta != null) {
            mCachedNote = mDataSource.getNote(mNoteMeta);
        }
        return mCachedNote;
    }

    /**
     * With no local copy, the note is pulled and onUpdate shows it. With a local copy it is shown
     * at once, and editing is allowed without a pull when the copy is dirty and not older than the
     * server version, or when the note has no server version. Meta version 5 with content version
     * 5 and a dirty copy enables editing with no pull.
     */
    public final void refreshNote() {
        L.d(this, "loader.refreshNote()");
        if (mNoteMeta == null) {
            return;
        }

        showRefreshingUI();
        disableEdit();
        loadNoteFromLocalCache();
        if (mCachedNote == null) {
            mTaskManager.pullNoteIfNeed(mNoteMeta, true);
        } else {
            showNote();

            if ((mCachedNote.isDirty() && mNoteMeta.getVersion() <= mDataSource.getNoteContentVersion(mNoteMeta.getNoteId()))
                    || mNoteMeta.getVersion() <= 0) {
                enableEdit();
            }
            else {
                mTaskManager.pullNoteIfNeed(mNoteMeta, true);
            }
            pullThumbnail();
            loadBackGround();
            checkBackgroundUpdate();
        }
    }

    /**
     * Handles note and meta pull results, recording start, and background events. A result for
     * another note id is ignored, a deleted note finishes the activity, and a new checksum shows
     * the history flag. After an update while hidden, the password check waits for resume.
     */
    @Override
    public void onUpdate(int operation, BaseData result, boolean succeed) {
        switch (operation) {
        case Consts.DATA_TYPE.DATA_TYPE_NOTE:
            enableEdit();
            if (succeed) {
                Note note = (Note) result;
                if (mNoteMeta != null && !note.getNoteId().equals(mNoteMeta.getNoteId())) {
                    return;
                }
                YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", mNoteId, false);
                boolean hasContentChanged = false;
                NoteMeta newMeta = note.getNoteMeta();
                if (!TextUtils.equals(newMeta.getChecksum(), mNoteMeta.getChecksum())) {
                    hasContentChanged = true;
                }
                mNoteMeta = newMeta;
                if (mNoteMeta.isDeleted()) {
                    onNoteAlreadyDeleted();
                    return;
                }
                if (hasContentChanged) {
                    onNoteContentChange();
                }
                mCachedNote = note;
                showNote();
                if (isVisible()) {
                    verifyReadingPasswordAgainIfNeeded();
                } else {
                    checkPasswordWhenResume();
                }
            } else {
                dismissRefreshingUI();
                // Errors only end the activity before the first successful load; afterwards the
                // note already shown stays.
                if (!everLoad) {
                    showError((RemoteErrorData) result);
                }
            }
            pullThumbnail();
            loadBackGround();
            checkBackgroundUpdate();
            break;
        case Consts.DATA_TYPE.NOTE_META:
            enableEdit();
            if (succeed) {
                if (result != null) {
                    NoteMeta noteMeta = ((NoteMeta) result);
                    if (mNoteMeta != null && !mNoteMeta.getNoteId().equals(noteMeta.getNoteId())) {
                        return;
                    }
                    YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", mNoteId, false);
                    if (noteMeta.isDeleted()) {
                        onNoteAlreadyDeleted();
                        return;
                    }
                    mNoteMeta = (NoteMeta) result;
                    Note note = mDataSource.getNote(mNoteMeta);
                    mCachedNote = note;
                    showNote();
                    updateCommentEnableState();
                }
            } else {
                RemoteErrorData errorData = (RemoteErrorData) result;
                // For shared notes, a missing server entry finishes the activity. Other meta
                // errors still show whatever is cached.
                if (errorData != null && !mNoteMeta.isMyData() && ServerExceptionUtils.isSharedEntryNotExist(errorData.getException())) {
                    UIUtilities.showToast(SingleNoteActivity.this, R.string.note_deleted_on_server);
                    finish();
                } else {
                    showNote();
                    if (!everLoad) {
                        showError((RemoteErrorData) result);
                    }
                }
            }
            break;
        case Consts.DATA_TYPE.START_RECORD:
            if (mPlayer != null) {
                mPlayer.stop();
            }
            break;
        case Consts.DATA_TYPE.NOTE_BG_UPDATE:
            if (succeed) {
                loadBackGround();
            }
            break;
        case Consts.DATA_TYPE.NOTE_BG_PULLED:
            YDocDialogUtils.dismissLoadingDialog(this);
            if (succeed && result != null) {
                NoteBackground background = (NoteBackground) result;
                // A pulled background is applied only if it is still the one chosen for this note.
                if (background.getId().equals(mNoteMeta.getBackgroundId())) {
                    showBackGround(background);
                }
            }
            break;
        default:
           super.onUpdate(operation, result, succeed);
           break;
        }
    }

    /**
     * White is used when no background is set, when the id is the reserved one, or when the note
     * is shared and its owner's VIP state is not 1. A downloaded background is shown; otherwise it
     * is pulled and shown on NOTE_BG_PULLED. An unknown id leaves the view unchanged.
     */
    private void loadBackGround() {
        String backgroundId = mNoteMeta.getBackgroundId();
        if (StringUtils.isBlank(backgroundId) || backgroundId.equals("d-00") ||
                (!mNoteMeta.isMyData() && mNoteMeta.getOwnerVipState() != 1)) { // 未设置背景，或者笔记所有者不是VIP，则显示默认的白色背景
            mNoteViewLayout.setBackgroundColor(getResources().getColor(R.color.white));
            return;
        }
        NoteBackground background = mDataSource.getNoteBackgroundById(backgroundId);
        if (background != null) {
            if (background.isDownload() && FileUtils.exist(mDataSource.getNoteBackGroundPath(background))) {
                showBackGround(background);
            } else {
                mTaskManager.pullNoteBackground(background);
            }
        }
    }
    /**
     * Tiles the image in both directions. A missing file is logged and leaves the current
     * background.
     */
    private void showBackGround(NoteBackground background) {
        String imagePath = mDataSource.getNoteBackGroundPath(background);
        try {
            Bitmap bitmap = ImageUtils.getBitmapFromUri(imagePath, true);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            drawable.setDither(true);
            mNoteViewLayout.setBackgroundDrawable(drawable);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void checkBackgroundUpdate() {
        mTaskManager.tryToPullNoteBackgroundMetas();
    }

    private void onNoteContentChange() {
        updateHistoryFlagStateInActionBar(true);
    }

    @Override
    protected void loadDataIfNeed() {
    }

    @Override
    protected View getActionBarMoveButton() {
        return findViewById(R.id.menu_move);
    }

    @Override
    protected View getActionBarMoreButton() {
        return findViewById(R.id.menu_overflow);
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
        return mFooterView;
    }

    /**
     * Draws a picture the size of the normal view: a tiled background only for senior accounts
     * with a chosen, downloaded background, otherwise white. The view's drawing cache is drawn on
     * top, then scaled to the square share size, and the intermediate bitmaps are recycled. The
     * view must already be laid out, because Bitmap.createBitmap throws for a zero width or
     * height.
     */
    @Override
    protected Bitmap getIconForShare() {
        Bitmap bitmap = null;
        Bitmap bgSource = null;
        int bitmapWidth = mNormalView.getWidth();
        int bitmapHeight = mNormalView.getHeight();
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String backgroundId = mNoteMeta.getBackgroundId();
        if (mYNote.isSeniorAccount() && !StringUtils.isBlank(backgroundId) && !backgroundId.equals("d-00")) {
            NoteBackground background = mDataSource.getNoteBackgroundById(backgroundId);
            if (background != null) {
                String imagePath = mDataSource.getNoteBackGroundPath(background);
                if (imagePath == null || !FileUtils.exist(imagePath)) {// 为空或者不存在，则直接填充白色
                    canvas.drawColor(Color.WHITE);
                } else {
                    try {
                        bgSource = ImageUtils.getBitmapFromUri(imagePath, true);
                        BitmapShader shader = new BitmapShader(bgSource, android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT);
                        Paint paint = new Paint();
                        paint.setShader(shader);
                        canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                canvas.drawColor(Color.WHITE);
            }
        } else {
            canvas.drawColor(Color.WHITE);
        }
        mNormalView.setDrawingCacheEnabled(true);
        canvas.drawBitmap(mNormalView.getDrawingCache(), 0, 0, new Paint());
        mNormalView.setDrawingCacheEnabled(false);
        int size = (int) getResources().getDimension(R.dimen.weibo_share_thumbnail_size);
        Bitmap source = Bitmap.createScaledBitmap(bitmap, size, size, true);
        bitmap.recycle();
        if(bgSource != null && !bgSource.isRecycled()) {
            bgSource.recycle();
        }
        bitmap = source;
        return bitmap;
    }

    @Override
    protected void updateMeta() {
        updateLabel();
    }

    @Override
    protected void onCreateIfNeed() {
    }

    @Override
    protected void onPasswordVerified() {
    }

    private class TodoJsInterface implements ITodoJsInterface {

        @Override
        public void checkTodo(String gidAndTids, String tid, boolean value) {
            checkTodoItem(tid, value);
        }

        @Override
        public void viewTodoGroup(String gidAndTids, String tid) {
            Li("view todogroup : ", gidAndTids, ", with child id : " + tid);
            viewTodoItem(tid);
        }

        @Override
        public void addNewTodo(String groupId) {
        }

        /**
         * Posts to the main handler because the page calls this off the main thread.
         */
        public void recoverTodoGroup(final String gidAndTids) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    innerRecoverTodoGroup(gidAndTids);
                }
            });
        }

        private void innerRecoverTodoGroup(String gidAndTids) {
            Li("recoverTodoGroup : ", gidAndTids);
            if (!TextUtils.isEmpty(gidAndTids)) {
                String[] arr = gidAndTids.split(":");
                if (arr != null) {
                    String gid = arr[0];
                    if (arr.length < 2) {
                        removeTodoGroup(gid);
                        return;
                    } else {
                        arr = arr[1].split(";");
                        if (arr == null || arr.length < 1) {
                            removeTodoGroup(gid);
                            return;
                        }
                    }
                    List<TodoResource> resources = new ArrayList<TodoResource>();
                    List<String> lostIds = new ArrayList<String>();
                    for (String tid : arr) {
                        BaseResourceMeta rm = mDataSource.getResourceMeta(tid, mNoteMeta.getNoteId());
                        if (rm == null) {
                            lostIds.add(tid);
                        } else {
                            TodoResource tr = TodoResource.fromDb((TodoResourceMeta) rm, mDataSource);
                            resources.add(tr);
                        }
                    }
                    if (resources.isEmpty()) {
                        removeTodoGroup(gid);
                        return;
                    } else {
                        StringBuilder sb = new StringBuilder("javascript:");
                        for (TodoResource tr : resources) {
                            // JSONObject.quote turns each value into a JavaScript string literal;
                            // checked is written as a bare boolean, and the alarm text is empty
                            // when no reminder is set.
                            sb.append(String.format("updateTodoCheckState(%s,%s,%s,%s);",
                                    JSONObject.quote(tr.getResourceId()), tr.isChecked(), JSONObject.quote(tr.getContent()),
                                    JSONObject.quote(tr.isRemind() ? tr.getNextAlarmTimeStr() : "")));
                        }
                        for (String id : lostIds) {
                            sb.append(String.format("removeElementById(%s);", JSONObject.quote(id)));
                        }
                        String js = sb.toString();
                        Li("recover todos : ", js);
                        mNormalView.loadUrl(js);
                        highlightKeyword(mNormalView);
                    }
                }
            }
        }

        private void removeTodoGroup(String gid) {
            mNormalView.loadUrl(String.format("javascript:removeElementById(%s);", JSONObject.quote(gid)));
        }

    }

    /**
     * Exposed to the reader page as "NativeApis". Each argument is base64 text holding a JSON
     * array.
     */
    private class NativeReaderApis {

        /**
         * Sends the screen width first and then, if content arrived earlier, reloads the note from
         * the data source. Both are posted so they run on the main thread in that order.
         */
        @JavascriptInterface
        public void Ready() {
            L.d(this, "reader ready");
            mReaderReady = true;
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(JS_DEVICE_INFO_SCREEN_WIDTH, mDisplayWidth);
                        jsonArray.put(jsonObject);
                        String jContent = jsonArray.toString();
                        mReaderView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_SET_DEVICE_INFO, jContent));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if(mLoadBeforeReady) {
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Note note = mDataSource.getNote(mNoteMeta);
                        loadContentForReaderView(note);
                    }
                });
            }
        }

        /**
         * The first element of the decoded array is the resource id; OpenAttachment below reads
         * its argument the same way.
         */
        @JavascriptInterface
        public void OpenImage(String base64) {
            L.d(this, "reader OpenImage");
            try{
                String input = EncryptUtils.decodeWithBase64(base64);
                OpenResource(new JSONArray(input).getString(0));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void OpenAttachment(String base64) {
            L.d(this, "reader OpenAttachment");
            try{
                String input = EncryptUtils.decodeWithBase64(base64);
                OpenResource(new JSONArray(input).getString(0));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Ignores an empty id; otherwise it opens or downloads the resource, as in the normal
         * page.
         */
        private void OpenResource(String resourceId){
            if(TextUtils.isEmpty(resourceId)){
                return;
            }
            viewOrDownloadResource(resourceId);
        }

        @JavascriptInterface
        public void CheckAttachmentState(String base64) {
            L.d(this, "reader CheckAttachmentState");
        }

        /**
         * Reads [{linkHref, imgId}] and does both: hands the link to sendUrl and opens the image
         * resource.
         */
        @JavascriptInterface
        public void OpenImageLink(String base64) {
            L.d(this, "reader OpenImageLink");
            try{
                String input = EncryptUtils.decodeWithBase64(base64);
                JSONObject jsonObject = new JSONArray(input).getJSONObject(0);
                if(jsonObject != null){
                    mYNote.sendUrl(SingleNoteActivity.this, jsonObject.getString("linkHref"));
                    OpenResource(jsonObject.getString("imgId"));
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void OpenLink(String base64) {
            L.d(this, "reader OpenLink");
            try{
                String input = EncryptUtils.decodeWithBase64(base64);
                JSONArray jsonArray = new JSONArray(input);
                mYNote.sendUrl(SingleNoteActivity.this, jsonArray.getString(0));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void SingleTouch() {
            L.d(this, "reader SingleTouch");
        }

        @JavascriptInterface
        public void RequestReplaceImage(String base64) {
            L.d(this, "reader RequestReplaceImage");
        }

        @JavascriptInterface
        public void RequestGetTodoInfo(String base64) {
            L.d(this, "reader RequestGetTodoInfo");
        }

        @JavascriptInterface
        public void RequestLoadHandwritePackages(String base64) {
            L.d(this, "reader RequestLoadHandwritePackages");
        }

        @JavascriptInterface
        public void SendResult(String base64, String apiName) {
            L.d(this, "reader SendResult");
        }

        /**
         * Expects [level, message].
         */
        @JavascriptInterface
        public void Log(String base64) {
            try{
                String input = EncryptUtils.decodeWithBase64(base64);
                JSONArray jsonArray = new JSONArray(input);
                L.d(this, "Log: (level:" + jsonArray.getString(0) + " msg:" + jsonArray.getString(1));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void RequestSetTodoInfo(String base64) {
            try{
                String input = EncryptUtils.decodeWithBase64(base64);
                JSONObject jsonObject = new JSONArray(input).getJSONObject(0);
                if(jsonObject != null){
                    checkTodoItem(jsonObject.getString(JS_TODO_ID),
                            jsonObject.getBoolean(JS_TODO_CHECKED));
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void RequestEditTodo(String base64) {
            try{
                String input = EncryptUtils.decodeWithBase64(base64);
                JSONArray jsonArray = new JSONArray(input);
                viewTodoItem(jsonArray.getString(0));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    private void checkTodoItem(String tid, final boolean checked) {
        Li("check todo : ", tid, " with value ", checked);
        BaseResourceMeta meta = mDataSource.getResourceMeta(tid, mNoteMeta.getNoteId());
        if(meta == null || meta.getType() != ResourceConsts.TYPE_TODO) {
            L.e(this, "wrong type : " + tid);
        } else {
            final TodoResource todo = TodoResource.fromDb((TodoResourceMeta) meta, mDataSource);
            if(todo != null) {
                todo.setChecked(checked);
                todo.persist(mDataSource);
                dirtyNoteMeta();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTodo(todo);
                        setReaderTodoInfo(todo);
                    }
                });
            }
        }
    }

    private void updateTodo(TodoResource todo) {
        if(todo != null) {
            StringBuilder sb = new StringBuilder("javascript:");
            sb.append(String.format("updateTodoCheckState(%s,%s,%s,%s);",
                    JSONObject.quote(todo.getResourceId()), todo.isChecked(), JSONObject.quote(todo.getContent()),
                    JSONObject.quote(todo.isRemind() ? todo.getNextAlarmTimeStr() : "")));
            String js = sb.toString();
            mNormalView.loadUrl(js);
            highlightKeyword(mNormalView);
        }
    }

    private void viewTodoItem(String tid) {
        BaseResourceMeta meta = mDataSource.getResourceMeta(tid, mNoteMeta.getNoteId());
        if(meta == null || meta.getType() != ResourceConsts.TYPE_TODO) {
            L.e(this, "todo lost or wrong type");
        } else {
            TodoResource todo = TodoResource.fromDb((TodoResourceMeta) meta, mDataSource);
            Intent intent = new Intent(this, TodoEditActivity.class);
            intent.putExtra("resource", todo);
            intent.putExtra("entry_from", "webview");
            intent.putExtra("request_code", ActivityConsts.REQUEST_CODE.EDIT_TODO);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_TODO);
        }
    }

    @Override
    public void onPlay(MediaPlayer mp){
        UIUtilities.makeViewGone(mActionView);
        UIUtilities.makeViewVisiable(mPlayer);
    }
    /**
     * The action view comes back only when the fullscreen button is hidden; otherwise the button
     * is lowered to 20 dp, undoing the 50 dp lift from sendToViewResource.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        UIUtilities.makeViewGone(mPlayer);
        if (findViewById(R.id.fullscreen).getVisibility() == View.GONE) {
            UIUtilities.makeViewVisiable(mActionView);
        }else{
            moveUpFullView(20);
        }
        mActionsFooterBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mActionsFooterBar.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onClose() {
        UIUtilities.makeViewGone(mPlayer);
        if (findViewById(R.id.fullscreen).getVisibility() == View.GONE) {
            UIUtilities.makeViewVisiable(mActionView);
        }else{
            moveUpFullView(20);
        }
        mActionsFooterBar.setVisibility(View.VISIBLE);
    }

    /**
     * Read-only notes show a lock icon left of the title with 16 px padding, and the edit menu
     * follows mAllowEdit once the action view exists.
     */
    private void updateEditState() {
        if(mAllowEdit) {
            mTitleTextView.setCompoundDrawablePadding(0);
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            mTitleTextView.setCompoundDrawablePadding(16);
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_shared_readonly, 0, 0, 0);
        }
        if(mActionView != null) {
            mActionView.showOrHideEditMenu(mAllowEdit);
        }
    }

    /**
     * Shown when attachment download is confirmed and dismissed by downloadNoteResources once its
     * loop ends.
     */
    public static class DownloadingDialog extends ProgressDialogFragment {
        public DownloadingDialog() {
            super(true);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.downloading);
        }
    }

    /**
     * Milliseconds to wait before restoring the scroll position, so the page has a content height
     * to scale against.
     */
    private static final int WEBVIEW_POSISTION_TIME_DELAY = 100;
}
