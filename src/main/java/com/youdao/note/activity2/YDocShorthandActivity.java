/*
 * Runs a voice shorthand document. It records audio sections while appending the text the record
 * bar delivers, plays sections back with a cursor that moves down the list, allows the text to be
 * edited, and exports the text as a new note. The activity moves among VIEW, EDIT and RECORD
 * modes, and each mode shows a different set of bars, cursors and card margins through
 * switchViewForMode and switchToCardStyle. Opening an existing document first compares the local
 * copy with the note version, downloading through DownloadFileTaskManager when they differ, then
 * parses it with a loader and fetches any missing audio resources. During recording, the record
 * bar's callbacks fill the current list item, close sections and persist each section's resource
 * together with a rewritten JSON file, keyed by mPosition and mSaveItemPosition. Most view updates
 * go through mHandler messages, and leaving after edits saves through a loader that then finishes
 * the activity.
 */
package com.youdao.note.activity2;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ShorthandMeta;
import com.youdao.note.data.ShorthandViewFileData;
import com.youdao.note.data.StatePopMenuItem;
import com.youdao.note.data.adapter.ShortHandRecyclerAdapter;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ShorthandResourceMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.loader.YDocShorthandFileCheckLoader;
import com.youdao.note.loader.YDocShorthandSaveFileLoader;
import com.youdao.note.loader.YDocShorthandViewFileLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.task.LocalTask;
import com.youdao.note.task.local.DownloadFileTaskManager;
import com.youdao.note.task.network.GetResourceTask;
import com.youdao.note.ui.audio.ShorthandPlayerBar;
import com.youdao.note.ui.audio.ShorthandRecordBar;
import com.youdao.note.ui.audio.ShorthandRecordHeadView;
import com.youdao.note.ui.audio.ShorthandRecyclerView;
import com.youdao.note.ui.dialog.DownloadProgressDialog;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.audio.AudioUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to three sources at once: file download progress from the shared download manager, play,
 * pause and undo events from the player bar, and accent switching from the record head view; the
 * record bar and list adapter get their own inner listener classes below.
 */
public class YDocShorthandActivity extends BaseFileViewActivity
        implements DownloadFileTaskManager.DownloadYDocFileListener,
        ShorthandPlayerBar.ShorthandPlayListener,
        ShorthandRecordHeadView.HeadViewActionListener {

    /**
     * What codes mHandler dispatches on. Each is posted with sendEmptyMessage or
     * sendEmptyMessageDelayed, and onDestroyIfNeed drops every pending one by removing all
     * callbacks and messages.
     */
    private static final int MESSAGE_ENABLE_SECOND_POPUP_WINDOW = 1001;
    private static final int MESSAGE_DISABLE_SECOND_POPUP_WINDOW = 1002;
    private static final int MESSAGE_PLAY_AUDIO_TIMER = 1003;
    private static final int MESSAGE_REFRESH_VIEW = 1004;
    private static final int MESSAGE_UPDATE_CURSOR = 1005;
    private static final int MESSAGE_ADD_DEFAULT_SHORTHAND_META = 1006;
    private static final int MESSAGE_UPDATE_LIST_LINEAR_HEIGHT = 1007;
    private static final int MESSAGE_UPDATE_RECORD_CURSOR = 1008;
    private static final int MESSAGE_DISMISS_SAVING_DIALOG = 1009;
    private static final int MESSAGE_SHOW_SAVING_DIALOG = 1010;

    /**
     * Keys passed to restartLoader and destroyLoader. Each callbacks object destroys its own
     * loader in onLoadFinished, so the next restartLoader with the same id builds a fresh loader
     * instead of delivering a cached result.
     */
    private static final int LOADER_ID_VIEW_FILE = 13349;
    private static final int LOADER_ID_CHECK_RESOURCE = 10553;
    private static final int LOADER_ID_SAVE_FILE = 13601;
    /**
     * Period in milliseconds of the MESSAGE_PLAY_AUDIO_TIMER loop, which keeps rescheduling itself
     * while playback runs.
     */
    private static final int DURATION_INTERVAL_MIN = 100;
    /**
     * Recording limit in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000, which is two hours.
     * onMenuRecordClick refuses to start past it and onDurationChanged stops recording once it is
     * exceeded.
     */
    private static final long MAX_RECORD_TIME = 2 * 60 * 60 * 1000;

    private ImageView mBackView;
    private TextView mTitleView;
    private ImageView mShareView;
    private TextView mCompleteView;
    private String mFilePath;
    private DownloadFileTaskManager mDownloadFileManager;
    private DownloadProgressDialog mDownloadingPd = null;
    private ProgressDialog mDownloadResourceDialog;
    private YNoteProgressDialog mIsSavingDialog = null;
    private YNoteProgressDialog mLoadingDialog;
    /**
     * Exactly one of these three flags is set to true before each download starts.
     * mCheckResourceMetaLoader reads them once the download succeeds to decide whether to open the
     * file externally, copy it to mDstFilePath, or refresh the view.
     */
    private boolean mIsViewOrDownloadFile = false;
    private boolean mIsSaveOrDownloadFile = false;
    private boolean mIsDownloadAndPreviewFileOffline = false;
    private String mDstFilePath = null;
    private Note mNote;

    private RelativeLayout mContainerView;
    private ShorthandRecyclerView mShorthandListView;
    private List<ShorthandMeta> mShorthandList;
    private ShortHandRecyclerAdapter mListAdapater;
    private ViewGroup mFooter;
    private ShorthandPlayerBar mPlayerBar;
    private ShorthandItemActionListener mItemListener;

    /**
     * In-memory copy of the JSON document written to getFilePath(). saveLocalFile appends one
     * object per recorded section to mShorthandItemList and rewrites the whole file. When an
     * existing file is loaded, the loader's item array replaces the list so new sections are
     * appended after the old ones.
     */
    private JSONObject mShorthandFileObject;
    private JSONArray mShorthandItemList;
    /**
     * mTotalTimeMs is the running length of all recordings in milliseconds, updated by
     * onDurationChanged and restored from the loaded file. mItemPositon is the index of the list
     * item being played or about to be played.
     */
    private long mTotalTimeMs = 0;
    private int mItemPositon = 0;

    private View mFirstSpeakPopWindow;
    private View mSecondSpeakPopWindow;
    private View mActionBarView;

    private View mMenuPlay;
    private View mMenuPause;
    private View mMenuExport;
    private View mMenuRecord;
    /**
     * isEditEnable becomes true after any recording stop or text edit, and onBackPressed then
     * saves instead of leaving directly. isCancelDownload is polled between resources by the
     * background download loop, so cancelling takes effect only after the current resource
     * finishes.
     */
    private boolean isNewNote = false;
    private boolean isEditEnable = false;
    private boolean displayDownloadDialog = false;
    private boolean isCancelDownload = false;
    private View mListFakeHeadView;
    private View mListFakeFooterView;
    private ShorthandRecordHeadView mRecordHeadView;
    private ShorthandRecordBar mRecordBar;
    private RecordActionListener mRecordActionListener;
    /**
     * True once the current recording has been stopped, which keeps onDestroyIfNeed from stopping
     * it twice and keeps onDurationChanged from moving the record cursor afterwards.
     */
    private boolean isOnStopRecord = false;
    /**
     * mLastTime is the total time at which the current section began, so mTotalTimeMs - mLastTime
     * is that section's duration. mPosition is the list index of the section being recorded, and
     * mSaveItemPosition is the index of the section most recently closed, which onSection then
     * saves.
     */
    private long mLastTime = 0;
    private int mPosition = 0;
    private int mSaveItemPosition = 0;
    private ImageView mPlayCursorView;
    private ImageView mRecordCursorView;
    /**
     * mOffset is FIXED_OFFSET_DP (13dp) in pixels and is added to item tops when cursors are
     * placed, since the cursors sit in the parent layout rather than the list. mFileSize is the
     * JSON file size plus mResourceSize, the running sum of saved resource lengths.
     */
    private int mOffset = 0;
    private long mFileSize = 0;
    private long mResourceSize = 0;
    private int mUnitDPSize = 0;

    /**
     * Margins in dp applied in RECORD mode so the list shows as an inset card: 8dp on each side,
     * 100dp from the top and none at the bottom. LIST_FAKE_HEAD_HEIGHT is also where the record
     * line starts and how far the record cursor stays above the fake footer.
     */
    private static final int CARD_STYLE_MARGIN_TOP_DP = 100;
    private static final int CARD_STYLE_MARGIN_BOTTOM_DP = 0;
    private static final int CARD_STYLE_MARGIN_RIGHT_DP = 8;
    private static final int CARD_STYLE_MARGRIN_LEFT_DP = 8;
    private static final int LIST_FAKE_HEAD_HEIGHT = 15;
    private static final int FIXED_OFFSET_DP = 13;

    private View mRecordCursorLinearView;
    private View mScaleView;

    /**
     * VIEW shows the action bar, footer and play cursor; EDIT shows the player bar and the
     * complete button; RECORD shows the head view, the record bar and the record cursor in card
     * style.
     */
    public enum SH_MODE{
        VIEW,
        EDIT,
        RECORD
    }
    private SH_MODE mMode = SH_MODE.VIEW;
    /**
     * mResourcePathList holds one local audio path per saved section, in list order, and is handed
     * whole to the player bar. playOneAudioDurationTimeMs is how far into the current item
     * playback has reached, in the same unit as the item's record duration.
     */
    private List<String> mResourcePathList;
    private long playOneAudioDurationTimeMs = 0;

    /**
     * Length in milliseconds of each short cursor animation. The cursor is moved in a series of
     * these steps instead of one long animation, so pauses and seeks can interrupt it cleanly.
     */
    private static final int SINGLE_ANIMATION_TIME = 100;
    private static final String SHORTHAND_FILE_TYPE = ".audio";

    /**
     * Time accumulated by the play timer since the last cursor animation began.
     * startNextSingleAnimation resets it to 0, and the timer starts a new step once it reaches
     * half of SINGLE_ANIMATION_TIME.
     */
    private long mAnimationStartTime = 0;
    /**
     * Playback is allowed only when this is true. Otherwise onMenuPlayClick starts a resource
     * download instead. mIsDownloadingResource keeps a second download task from starting while
     * one is still running.
     */
    private boolean mIsAllResourceDownload = false;
    private boolean mIsDownloadingResource = false;

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_ydoc_shorthand);
        getActionBar().hide();
        // Keeps the soft keyboard closed on entry, since list items contain edit texts that could
        // otherwise take focus and open it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initViews();
    }

    @Override
    protected void getNoteInfo() {
        // Runs the base lookup first so that mNoteId and mNoteMeta are set before initNote decides
        // between opening a note and creating one.
        super.getNoteInfo();
        initNote();
    }

    /**
     * A non-null mNoteId opens that note in VIEW mode. A null one builds a fresh file-domain note
     * in RECORD mode, placed in the notebook from the "noteBook" intent extra or in the default
     * mobile folder when the extra is missing. initViews reads isNewNote and the title set here,
     * so this has to run before it.
     */
    public void initNote(){
        if (mNoteId != null) {
            mNote = mDataSource.getNote(mNoteMeta);
            mMode = SH_MODE.VIEW;
            this.isNewNote = false;
        } else {
            mNote = new Note(false);
            mNoteMeta = mNote.getNoteMeta();
            mNoteMeta.setDomain(NoteMeta.DOMAIN_FILE_DIR);

            String noteBookId = getIntent().getStringExtra("noteBook");
            if (noteBookId == null) {
                mNoteMeta.setNoteBook(mYNote.getMobileDefaultFolderId());
            } else {
                mNoteMeta.setNoteBook(noteBookId);
            }
            // The title is the localized prefix, the current time and SHORTHAND_FILE_TYPE. For
            // example, a title of "Memo 1200.audio" later becomes "Memo 1200" in
            // getTitleWithoutSuffix when the text is exported.
            String fileName = getString(R.string.ydoc_text_shorthand_note_prefix) + StringUtils.getCurrentTimeForEmptyNoteName()
                    + SHORTHAND_FILE_TYPE;
            mNoteMeta.setTransactionId(IdUtils.genTransactionId());
            mNoteMeta.setTitle(fileName);
            mNoteMeta.setEntryType(5);
            mNoteId = mNoteMeta.getNoteId();
            mMode = SH_MODE.RECORD;
            this.isNewNote = true;
            this.mIsAllResourceDownload = true;//新建的时候，显然资源都已经下载好了
        }
    }

    /**
     * Builds the RecyclerView in code and places it between the fake head and fake footer views.
     * Because of the BELOW and ABOVE rules, the visible fake views in RECORD mode shrink the list
     * area.
     */
    private void initShorthandListView() {
        View mListBgView = findViewById(R.id.shorthand_list_bg);
        BitmapDrawable listViewBg = (BitmapDrawable) getResources().getDrawable(R.drawable.shorthand_list_bg);
        // Only the vertical tile mode is set, so the background image repeats down a long list
        // while its horizontal extent is left to the drawable's default.
        listViewBg.setTileModeY(Shader.TileMode.REPEAT);
        listViewBg.setDither(true);
        mListBgView.setBackgroundDrawable(listViewBg);
        mListFakeHeadView = findViewById(R.id.shorthand_list_fake_head);
        mListFakeFooterView = findViewById(R.id.shorthand_list_fake_footer);

        //显示语音识别列表的控件
        mShorthandListView = new ShorthandRecyclerView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.shorthand_list_fake_head);
        lp.addRule(RelativeLayout.ABOVE, R.id.shorthand_list_fake_footer);
        // Inserted at child index 4 so that its z-order among the container's other children is
        // fixed; overlays added after that index in the layout stay drawn above the list.
        mContainerView.addView(mShorthandListView, 4, lp);
    }

    /**
     * Finds all views and wires the click handlers, then sets the first-use hints, builds the
     * dialogs, adds the touch strip that seeks playback, and applies the layout for the starting
     * mode. onCreateIfNeed uses mShorthandListView, mRecordBar and mUnitDPSize from here, so this
     * has to run first.
     */
    private void initViews() {
        mContainerView = (RelativeLayout) findViewById(R.id.shorthand_list_container_view);
        initShorthandListView();
        mRecordHeadView = (ShorthandRecordHeadView) findViewById(R.id.shorthand_head_view);
        mRecordHeadView.setActionListener(this);
        mRecordCursorLinearView = findViewById(R.id.shorthand_record_cursor_linear);
        mRecordBar = (ShorthandRecordBar) findViewById(R.id.shorthand_record_bar);//录音画面，底部的那部分

        mActionBarView = findViewById(R.id.shorthand_action_bar);
        mBackView = (ImageView) findViewById(R.id.actionbar_back);
        mBackView.setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.actionbar_title);
        mTitleView.setText(mNoteMeta.getTitle());
        mShareView = (ImageView) findViewById(R.id.actionbar_share);
        mShareView.setOnClickListener(this);
        mCompleteView = (TextView) findViewById(R.id.actionbar_complete);
        mCompleteView.setOnClickListener(this);

        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        mPlayerBar = (ShorthandPlayerBar) findViewById(R.id.viewer_play_bar);//播放语音识别的时候，底部那部分
        mPlayerBar.setShorthandPlayListener(this);

        mFirstSpeakPopWindow = findViewById(R.id.shorthand_frist_speak_popup_window);
        mSecondSpeakPopWindow = findViewById(R.id.shorthand_second_speak_popup_window);
        // Hints appear only for a new note with network access. The first-speak popup shows on
        // first ever use. Otherwise the accent-switch dialog is offered once, and its flag is
        // cleared right away so it never repeats.
        if(this.isNewNote && NetworkUtils.checkNetwork()){
            if(mYNote.isFirstTimeShorthandEdit()){
                mFirstSpeakPopWindow.setVisibility(View.VISIBLE);
            } else {
                //显示切换语言的提示
                mFirstSpeakPopWindow.setVisibility(View.GONE);
                if(mYNote.isFirstTimeShorthandSwitchVoice()){
                    showSwitchVoiceToastDialog();
                    mYNote.setIsFirstTimeShorthandSwitchVoice(false);
                }
            }
        }

        mMenuPlay = findViewById(R.id.menu_play);
        mMenuPlay.setOnClickListener(this);
        mMenuPause = findViewById(R.id.menu_pause);
        mMenuPause.setOnClickListener(this);
        mMenuExport = findViewById(R.id.menu_export);
        mMenuExport.setOnClickListener(this);
        mMenuRecord = findViewById(R.id.menu_record);
        mMenuRecord.setOnClickListener(this);
        mActionBarFavoriteButton = findViewById(R.id.menu_favorite);
        mActionBarMoreButton = findViewById(R.id.menu_more);

        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        mDownloadingPd.setMax(100);
        mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(this);

        mPlayCursorView = (ImageView) findViewById(R.id.shorthand_play_cursor);
        mRecordCursorView = (ImageView) findViewById(R.id.shorthand_record_cursor);
        mScaleView = findViewById(R.id.shorthand_scale);

        // The scale strip beside the list acts as a seek bar. Pressing stops playback and the play
        // cursor follows the finger. Releasing maps the finger's y to a list item and an offset
        // inside it, then starts playing from there. Returning true keeps every event of the
        // gesture.
        mScaleView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onMenuStopClick();
                        setViewLocation(mPlayCursorView, (int)event.getY());
                        mLogRecorder.addTime("ASRLeftControlTimes");
                        mLogReporter.addLog(LogType.ACTION, "ASRLeftControl");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setViewLocation(mPlayCursorView, (int)event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        // mOffset is subtracted because the cursor and the strip sit in the parent
                        // layout, while findChildViewUnder expects list coordinates. A release
                        // below the last item gives -1, which rewinds to the start of item 0
                        // without playing.
                        int position = pointToPosition(event.getY() - mOffset);
                        if (position == -1) {
                            playOneAudioDurationTimeMs = 0;
                            mItemPositon = 0;
                            setViewLocation(mPlayCursorView, mOffset);
                        } else {
                            mItemPositon = position;
                            onMenuPlayClick();
                        }
                        break;
                }
                return true;
            }
        });

        // The pixel size of 1dp, multiplied later by the dp constants. For example, on a screen
        // with a density of 3.0 it is 3, so FIXED_OFFSET_DP gives a 39 px offset.
        mUnitDPSize = ScreenUtils.dip2px(this, 1);
        switchViewForMode(mMode);
        initScaleRule();

        // Whenever the list's height changes, for example when mode changes resize the container,
        // the play cursor's running animation is dropped and the cursor is re-placed for the
        // current item. The height comparison keeps ordinary layout passes from restarting the
        // animation.
        final ViewTreeObserver observer = mShorthandListView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private int mOldHeight = 0;
            @Override
            public void onGlobalLayout() {
                if (mShorthandListView.getHeight() != mOldHeight) {
                    mPlayCursorView.clearAnimation();
                    updateCursor(mItemPositon);
                    mOldHeight = mShorthandListView.getHeight();
                }
            }
        });
        mLoadingDialog = new YNoteProgressDialog(this);
    }

    /**
     * Keeps the play cursor attached to the list content while scrolling: scrolling down by dy
     * pixels raises the cursor's top margin by the same dy pixels.
     */
    private void initScaleRule() {
        mShorthandListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPlayCursorView
                        .getLayoutParams();
                lp.topMargin -= dy;
                mPlayCursorView.setLayoutParams(lp);
            }
        });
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
     * The share icon is chosen from the title's file type, so a title ending in ".audio" picks the
     * icon for that extension.
     */
    @Override
    protected Bitmap getIconForShare() {
        return BitmapFactory.decodeResource(
                getResources(), FileUtils.getYdocTypeResouceId(mNoteMeta.getTitle()));
    }

    /**
     * A refresh is posted rather than run inline, so refreshView runs on the main thread after the
     * current callback returns. Losing the meta closes the activity.
     */
    @Override
    protected void updateMeta() {
        if (mNoteMeta != null) {
            mHandler.sendEmptyMessage(MESSAGE_REFRESH_VIEW);
        } else {
            finish();
        }
    }

    /**
     * Cancels this note's download and unregisters from the shared manager, which would otherwise
     * keep calling back into a destroyed activity. A recording still running is stopped, and the
     * list is detached from the container.
     */
    @Override
    public void onDestroyIfNeed() {
        super.onDestroyIfNeed();
        if(mDownloadFileManager != null){
            mDownloadFileManager.cancel(mNoteMeta);
            mDownloadFileManager.unRegisterListener(this);
        }

        if(!isOnStopRecord){
            mRecordBar.stopRecord();
            mRecordHeadView.onStop();
        }
        mShorthandListView.removeAllViews();
        mContainerView.removeView(mShorthandListView);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds the JSON document, the adapter and the listeners. A new note then starts recording at
     * once, unless record permission is missing. An existing note goes through downloadDataIfNeed.
     * Notes that are not the user's own hide the record button and are never editable.
     */
    @Override
    protected void onCreateIfNeed() {
        mDownloadFileManager = DownloadFileTaskManager.getInstance();
        mDownloadFileManager.registerListener(this);
        mDownloadingPd = new DownloadProgressDialog(this);
        mDownloadingPd.setIndeterminate(false);
        mDownloadingPd.setMax(100);
        initDownloadResourceDialog();

        mShorthandList = new ArrayList<>();
        try {
            // Every document starts with "version": "1.0". The "recordList" array is attached only
            // when the first section is saved.
            mShorthandFileObject = new JSONObject();
            mShorthandFileObject.put("version", "1.0");
            mShorthandItemList = new JSONArray();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        mResourcePathList = new ArrayList<>();
        mFilePath = getFilePath();
        mListAdapater = new ShortHandRecyclerAdapter(mShorthandListView, this);
        mListAdapater.setData(mShorthandList);
        mListAdapater.setShorthandMode(mMode);
        // Edit is off for a new note until the first recording stops, and onStopRecord turns it
        // on.
        mListAdapater.setEnableEdit(!isNewNote);
        mOffset = mUnitDPSize * FIXED_OFFSET_DP;
        mShorthandListView.setAdapter(mListAdapater);
        mItemListener = new ShorthandItemActionListener();
        mListAdapater.setShorthandListItemActionListener(mItemListener);
        mRecordActionListener = new RecordActionListener();
        mRecordBar.setShorthandRecordBarActionListener(mRecordActionListener);
        if(!mNoteMeta.isMyData()){
            mMenuRecord.setVisibility(View.GONE);
            mListAdapater.setEnableEdit(false);
        }

        if(mMode == SH_MODE.RECORD){
            // A record state of -1 leads to the permission dialog instead of recording. In RECORD
            // mode, confirming that dialog closes the activity.
            if(AudioUtils.getRecordState() == -1){
                showRequstRecordPermissionDialog();
            } else {
                mRecordHeadView.onStart(mTotalTimeMs);
                addDefaultShorthandMeta();
                try {
                    mRecordBar.init(mNoteMeta.getOwnerId(), getFilePath(), mTotalTimeMs, mPosition);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            downloadDataIfNeed();
        }
    }

    /**
     * Opens a new list item for the section that starts now: its start time is the current total,
     * its text is empty and it becomes mPosition. The message scrolls to the bottom and then
     * re-places the record cursor at the new item.
     */
    public void addDefaultShorthandMeta(){
        mLastTime = mTotalTimeMs;
        ShorthandMeta meta = new ShorthandMeta();
        meta.setRecordStartTime(mLastTime);
        meta.setRecordTextContent("");
        mShorthandList.add(meta);
        mPosition = mShorthandList.size() - 1;
        mHandler.sendEmptyMessage(MESSAGE_ADD_DEFAULT_SHORTHAND_META);
    }

    /**
     * Persists one finished audio section on a LocalTask. It stores the resource identity on the
     * item at saveItemPosition, appends a JSON entry, rewrites the whole file and updates the
     * note's size and times. It then writes the resource meta and the note in a single database
     * transaction. Only when all of that succeeds is the resource's path added to
     * mResourcePathList, which keeps that list in step with the playable items.
     */
    private void saveLocalFile(final ShorthandResourceMeta resourceMeta, final boolean isLastSection, final int saveItemPosition) {
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {

            @Override
            protected Boolean onExecute() {
                long rurationTimeMs = resourceMeta.getDurationTimeMs();
                long resourceLen = resourceMeta.getLength();
                String resourceId = resourceMeta.getResourceId();
                // saveItemPosition is the index captured when the section was closed. mPosition
                // may already point at the next section by the time this task runs.
                ShorthandMeta meta = mShorthandList.get(saveItemPosition);
                meta.setNoteID(mNoteId);
                meta.setRecordSize(resourceLen);
                meta.setRecordID(resourceId);
                boolean success = false;
                try {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("noteID", mNoteId);
                    // Stored in seconds as a double, for example 12345 ms becomes 12.345. The list
                    // items themselves keep milliseconds.
                    itemObject.put("recordDuration", rurationTimeMs * 1.0 / 1000);
                    itemObject.put("recordSize", resourceLen);
                    itemObject.put("recordTextContent", meta.getRecordTextContent());
                    itemObject.put("recordID", resourceId);
                    itemObject.put("recordVersion", meta.getRecordVersion());
                    // The array is shared with mShorthandFileObject, so putting it under
                    // "recordList" again only re-attaches the same array, and the file always
                    // holds every section saved so far.
                    mShorthandItemList.put(itemObject);
                    mShorthandFileObject.put("recordList", mShorthandItemList);
                    FileUtils.saveToFile(getFilePath(), mShorthandFileObject.toString());
                    success = true;
                } catch (JSONException e) {
                    L.e(this, e.getMessage());
                } catch (IOException e) {
                    L.e(this, e.getMessage());
                }

                if (success) {
                    mResourceSize += resourceMeta.getLength();
                    // The note length counts the JSON file plus every resource saved in this
                    // session or loaded with the file. For example, a 2,000-byte file plus
                    // resources of 50,000 and 30,000 bytes gives 82,000.
                    mFileSize = FileUtils.getFileSize(getFilePath()) + mResourceSize;
                    mNoteMeta.setLength(mFileSize);
                    mNoteMeta.setDirty(true);
                    long time=System.currentTimeMillis();
                    mNoteMeta.setTransactionTime(time);
                    mNoteMeta.setModifyTime(time);

                    resourceMeta.setDownloaded(true);
                    resourceMeta.setNoteId(mNoteId);
                    // setTransactionSuccessful is called only when both writes succeed, so
                    // endTransaction rolls back the resource meta if the note insert fails, and
                    // the reverse.
                    mDataSource.beginTransaction();
                    try {
                        if (mDataSource.insertOrUpdateResourceMeta(resourceMeta)) {
                            try {
                                success = mDataSource.insertOrUpdateNote(mNote);
                            } catch (IOException e) {
                                success = false;
                                L.e(this, e.getMessage());
                            }
                        } else {
                            success = false;
                        }
                        if(success) {
                            mDataSource.setTransactionSuccessful();
                        }
                    } finally {
                        mDataSource.endTransaction();
                    }
                    if (success) {
                        String resourcePath = mDataSource.getResourcePath(resourceMeta);
                        mResourcePathList.add(resourcePath);
                    }
                }

                return success;
            }

            @Override
            protected void onFailed(Exception exception) {
            }

            @Override
            protected void onSucceed(Boolean succeed) {
                // The saving dialog shown after the last section is dismissed here whatever the
                // Boolean result. A failure only means the path is not added to the playback list.
                if (isLastSection) {
                    mHandler.sendEmptyMessage(MESSAGE_DISMISS_SAVING_DIALOG);
                }
            }
        };
        task.execute();
    }

    /**
     * Adds up the lengths of this note's resources that have no local file, for the size shown in
     * the download prompt. For example, missing files of 1 MB and 2 MB add up to 3 MB, and a note
     * with no resources gives 0.
     */
    private long getNeedDownloadResourceSize() {
        long resourceSize = 0;
        if (mNoteMeta != null) {
            List<BaseResourceMeta> resources = mDataSource.getResourceMetasByNoteId(mNoteMeta
                    .getNoteId());
            for (BaseResourceMeta resource : resources) {
                if (!mDataSource.existResource(resource)) {
                    resourceSize += resource.getLength();
                }
            }
        }
        return resourceSize;
    }

    /**
     * Used for downloads on a non-Wi-Fi network. The user sees the size before agreeing, and
     * agreeing shows the progress dialog during the download.
     */
    private void showDownloadResourceConfirmDialog() {
        long needDownloadsize = getNeedDownloadResourceSize();
        String toastMsg = String.format(getString(R.string.need_to_download_audio_resource),
                StringUtils.formatFileSize(needDownloadsize));
        new YNoteDialogBuilder(this)
                .setTitle(R.string.need_to_download_audio_resource_title)
                .setMessage(toastMsg)
                .setPositiveButton(R.string.download,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                displayDownloadDialog = true;
                                downloadNoteResources();
                            }
                        })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Pulls every missing resource of the note in the background. Resources are tried one after
     * another, and any failure clears isSucceed, while the download continues with the other
     * resources. If no resources exist, nothing fails and all resources count as downloaded.
     */
    private void downloadNoteResources() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                isCancelDownload = false;
                if (mNoteMeta != null) {
                    boolean isSucceed = true;
                    List<BaseResourceMeta> resources =
                            mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId());
                    for (BaseResourceMeta resource : resources) {
                        // Cancelling is checked only between resources, so a pull already running
                        // finishes first.
                        if(isCancelDownload){
                            break;
                        }
                        if(!mDataSource.existResource(resource)){
                            isSucceed &= pullResource(resource);
                        }
                    }

                    // A cancelled run or any failed pull leaves playback locked, and the next play
                    // press tries again, skipping resources that now exist locally.
                    mIsAllResourceDownload = (!isCancelDownload && isSucceed);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                mIsDownloadingResource = false;
                if (mDownloadResourceDialog.isShowing()) {
                    mDownloadResourceDialog.dismiss();
                }
            }
        };
        // Only the first call starts the task. A later call while it runs can still show the
        // dialog below, which the running task dismisses when it finishes.
        if(!mIsDownloadingResource){
            mIsDownloadingResource = true;
            task.execute();
        }
        // The automatic Wi-Fi download after loading sets this flag to false, so it runs without a
        // dialog. User-started downloads set it to true.
        if(displayDownloadDialog){
            mDownloadResourceDialog.show();
        }
    }

    /**
     * Downloads one resource synchronously, so it must run off the main thread, as in
     * downloadNoteResources. Any exception is swallowed and reported as false.
     */
    private boolean pullResource(BaseResourceMeta meta) {
        boolean result = false;
        try {
            int version = meta.getVersion();
            // The check groups as (version > 0 or (version == -1 and not dirty)) and network
            // available. For example, version 3 with a network is fetched, version -1 that is
            // dirty is not, and nothing is fetched offline.
            if ((version > 0 || version == -1 && !meta.isDirty()) && mYNote.isNetworkAvailable()) {
                GetResourceTask getResource = new GetResourceTask(mDataSource.getResourcePath(meta),
                        meta, 0, 0);
                getResource.syncExecute();
                result = getResource.isSucceed();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Positions a child of a RelativeLayout by its top margin, which the cursors use as their y
     * coordinate. Views passed here must have RelativeLayout params or the cast fails.
     */
    private void setViewLocation(View view, int rawY) {
        RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) view
                .getLayoutParams();
        layoutParams.topMargin = rawY;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Changes only the height of RelativeLayout params. The record line uses it to grow down to
     * the current section.
     */
    private void setViewHeight(View view, int height) {
        RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) view
                .getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Starts one step of the play cursor's animation, scaled so that the cursor would cover
     * distance pixels over the remaining duration. A duration of zero or less leaves the cursor
     * still.
     */
    private void startNextSingleAnimation(int distance, long duration) {
        if (duration > 0) {
            mAnimationStartTime = 0;
            int time = (int) Math.min(SINGLE_ANIMATION_TIME, duration);
            // Distance per step at the current speed. For example, 300 px left with 3000 ms
            // remaining gives a 100 ms step moving 300 * 100 / 3000 = 10 px. setFillAfter keeps
            // the cursor there until the next update places it again.
            int cursorOffset = (int) (distance * SINGLE_ANIMATION_TIME / duration);
            TranslateAnimation mAnim = new TranslateAnimation(0, 0, 0, cursorOffset);
            mAnim.setDuration(time);
            mAnim.setFillAfter(true);
            mPlayCursorView.startAnimation(mAnim);
        }
    }

    /**
     * Nothing plays until at least one resource path and one list item exist. The timer is armed
     * 100 ms ahead and measures elapsed time from mLastPlayTime.
     */
    private void playAudio() {
        if (mResourcePathList.size() == 0 || mShorthandList.size() == 0) {
           return;
        }
        mLastPlayTime = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(MESSAGE_PLAY_AUDIO_TIMER, DURATION_INTERVAL_MIN);
        playAudio(mItemPositon);
    }

    /**
     * Shared by the first play and by advancing to the next item. It highlights the item, starts
     * the player at the item's progress fraction, moves the cursor and swaps play for pause.
     */
    private void playAudio(int itemPosition) {
        mListAdapater.updatePlayingItemPosition(itemPosition);
        // The start point is a fraction of the item. For example, 2,500 ms played in a 10,000 ms
        // item starts at 0.25. The player receives mItemPositon rather than the argument, and both
        // hold the same value at each call in this activity.
        mPlayerBar.play(mItemPositon, (float) (playOneAudioDurationTimeMs * 1.0)
                / mShorthandList.get(itemPosition).getRecordDuration(), mResourcePathList);
        updateCursor(itemPosition);
        mMenuPlay.setVisibility(View.GONE);
        mMenuPause.setVisibility(View.VISIBLE);
    }

    /**
     * Places the play cursor at the point in the item that matches the playback progress. While
     * playing, it also starts the next animation step toward the item's bottom. When the item's
     * view is off screen or not bound, the cursor is hidden.
     */
    private void updateCursor(int itemPosition) {
        ShortHandRecyclerAdapter.ViewHolder viewHolder = (ShortHandRecyclerAdapter.ViewHolder) mShorthandListView.findViewHolderForAdapterPosition(itemPosition);
        if (viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.getVisibility() == View.VISIBLE) {
            ShorthandMeta meta = mShorthandList.get(itemPosition);
            int height = viewHolder.itemView.getHeight();
            // Progress sets both where the cursor starts and how far it still travels. For
            // example, with a 200 px item, 2,500 of 10,000 ms gives 0.25, so the cursor starts 50
            // px below the item's top and 150 px remain.
            float percentage = (float) (playOneAudioDurationTimeMs * 1.0 / meta.getRecordDuration());
            int distance = (int) (height * (1 - percentage));
            int top = viewHolder.itemView.getTop();
            int start = (int) (top + height * percentage);
            mPlayCursorView.setVisibility(View.VISIBLE);
            setViewLocation(mPlayCursorView, mOffset + start);
            if (mPlayerBar.isPlaying()) {
                mPlayCursorView.clearAnimation();
                startNextSingleAnimation(distance, meta.getRecordDuration() - playOneAudioDurationTimeMs);
            }
        } else {
            mPlayCursorView.clearAnimation();
            mPlayCursorView.setVisibility(View.GONE);
        }
    }

    /**
     * Measures the view again without a height limit and returns that height, which can differ
     * from the height the view was given in the last layout.
     */
    private int getViewHeight(View view) {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int deviceWidth = wm.getDefaultDisplay().getWidth();
        int w = View.MeasureSpec.makeMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        return view.getMeasuredHeight();

    }

    private long mLastPlayTime;

    /**
     * Called when the player finishes an item. After the last item, playback stops and the cursor
     * rewinds to the start of item 0. Otherwise the next item plays from its beginning.
     */
    @Override
    public void onPlayNextAudio() {
        if (mItemPositon >= mShorthandList.size() - 1) {
            mHandler.removeMessages(MESSAGE_PLAY_AUDIO_TIMER);
            onMenuStopClick();
            playOneAudioDurationTimeMs = 0;
            mItemPositon = 0;
            updateCursor(mItemPositon);
        } else {
            mItemPositon++;
            playOneAudioDurationTimeMs = 0;
            playAudio(mItemPositon);
        }
    }

    @Override
    public void onAudioPlay() {
        onMenuPlayClick();
    }

    @Override
    public void onAudioPause() {
        onMenuPauseClick();
    }

    /**
     * Leaves EDIT mode for VIEW, hides the keyboard and asks for the options menu to be rebuilt.
     */
    @Override
    public void onHideKeyboard() {
        mMode = SH_MODE.VIEW;
        switchViewForMode(mMode);
        UIUtilities.hideInputMethod(this, mShorthandListView);
        invalidateOptionsMenu();
    }

    @Override
    public void onUndoOperation(){
        mListAdapater.undoOperation();
    }

    @Override
    public void onRedoOperation(){
        mListAdapater.redoOperation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back:
                onBackPressed();
                break;
            // Leaves EDIT mode and rebinds every item so the edit fields show their view state.
            // onHideKeyboard then switches to VIEW again, which repeats the mode switch
            // harmlessly.
            case R.id.actionbar_complete:
                mMode = SH_MODE.VIEW;
                switchViewForMode(mMode);
                mListAdapater.notifyDataSetChanged();
                onHideKeyboard();
                mLogRecorder.addTime("ASREditContentTimes");
                mLogReporter.addLog(LogType.ACTION, "ASREditContent");
                break;
            case R.id.actionbar_share:
                mEntrySharer.shareNoteMeta(mNoteMeta);
                break;
            case R.id.menu_record:
                onMenuRecordClick();
                break;
            case R.id.menu_play:
                onMenuPlayClick();
                break;
            case R.id.menu_pause:
                onMenuPauseClick();
                break;
            case R.id.menu_export:
                onMenuExportClick();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Playback needs every resource locally. If any are missing, it shows an error offline,
     * downloads with a dialog on Wi-Fi, and asks first on other networks. The user then has to
     * press play again after the download.
     */
    private void onMenuPlayClick() {
        if(!mIsAllResourceDownload){
            if(!NetworkUtils.checkNetwork()){
                UIUtilities.showToast(mYNote, R.string.shorthand_can_not_download_resource);
            }else if(mYNote.isWifiAvailable()){
                displayDownloadDialog = true;
                downloadNoteResources();
            }else{
                showDownloadResourceConfirmDialog();
            }
        }else{
            playAudio();
            mLogRecorder.addTime("ASRStartPlayTimes");
            mLogReporter.addLog(LogType.ACTION, "ASRStartPlay");
        }
    }

    /**
     * Pausing keeps mItemPositon and playOneAudioDurationTimeMs, so the next play resumes from the
     * same point. The cursor is frozen by clearing its animation and re-placing it.
     */
    public void onMenuPauseClick() {
        mMenuPlay.setVisibility(View.VISIBLE);
        mMenuPause.setVisibility(View.GONE);
        mPlayerBar.pause();
        mPlayCursorView.clearAnimation();
        updateCursor(mItemPositon);
        mHandler.removeMessages(MESSAGE_PLAY_AUDIO_TIMER);
        mLogRecorder.addTime("ASRStopPlayTimes");
        mLogReporter.addLog(LogType.ACTION, "ASRStopPlay");
    }

    /**
     * Unlike pause, this neither logs nor re-places the cursor. Callers reset the position
     * themselves when they need to, as the end-of-list branch and the scale strip do.
     */
    public void onMenuStopClick() {
        mMenuPlay.setVisibility(View.VISIBLE);
        mMenuPause.setVisibility(View.GONE);
        mPlayerBar.stop();
        mHandler.removeMessages(MESSAGE_PLAY_AUDIO_TIMER);
        mPlayCursorView.clearAnimation();
    }

    /**
     * Exports the text of every item, one line each, into a new regular note in the same notebook.
     * Saved entries are announced with a local broadcast.
     */
    private void onMenuExportClick() {
        String title = getTitleWithoutSuffix();
        StringBuilder content = new StringBuilder();
        for (ShorthandMeta meta : mShorthandList) {
            content.append(meta.getRecordTextContent()).append('\n');
        }
        if (generateNotes(title, content.toString())) {
            sendLocalBroadcast("com.youdao.note.action.NEW_ENTRY_SAVED");
            UIUtilities.showToast(mYNote, R.string.shorthand_note_export_success);
            mLogRecorder.addTime("ASRExportTimes");
            mLogReporter.addLog(LogType.ACTION, "ASRExport");
        } else {
            UIUtilities.showToast(mYNote, R.string.shorthand_note_export_failed);
        }
    }

    /**
     * Strips a single trailing ".audio" from the title, so "Meeting.audio" becomes "Meeting".
     * Other titles come back unchanged, and a null title stays null.
     */
    private String getTitleWithoutSuffix() {
        String title = mNoteMeta.getTitle();
        if (title != null) {
            if (title.endsWith(SHORTHAND_FILE_TYPE)) {
                title = title.substring(0, title.lastIndexOf(SHORTHAND_FILE_TYPE));
            }
        } else {
            title = null;
        }
        return title;
    }

    /**
     * Appends a new recording to the current document. Playback is stopped first, then the
     * permission and two-hour checks run. The new section starts at mTotalTimeMs, so its
     * timestamps continue from the existing recordings.
     */
    private void onMenuRecordClick() {
        if(mPlayerBar.isPlaying()){
            mHandler.removeMessages(MESSAGE_PLAY_AUDIO_TIMER);
            onMenuStopClick();
        }
        mLogRecorder.addTime("ASRAppendRecordTimes");
        mLogReporter.addLog(LogType.ACTION, "ASRAppendRecord");
        if(AudioUtils.getRecordState() == -1){
            showRequstRecordPermissionDialog();
        } else if (mTotalTimeMs > MAX_RECORD_TIME) {
            showRecordOvertimeDialog();
        } else {
            mMode = SH_MODE.RECORD;
            switchViewForMode(mMode);
            updateRecordCursor(mTotalTimeMs);
            mListAdapater.setEnableEdit(false);
            mListAdapater.setShorthandMode(mMode);
            mRecordHeadView.onStart(mTotalTimeMs);
            addDefaultShorthandMeta();
            isOnStopRecord = false;
            try {
                mRecordBar.init(mNoteMeta.getOwnerId(), getFilePath(), mTotalTimeMs, mPosition);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back is ignored while recording, so leaving requires stopping first. After edits,
     * saveLocalFile runs the save loader, whose finish closes the activity. isCancelDownload also
     * stops any resource download between files.
     */
    @Override
    public void onBackPressed() {
        if(mMode != SH_MODE.RECORD){
            onMenuStopClick();
            mPlayerBar.stop();
            UIUtilities.hideInputMethod(this, mShorthandListView);
            isCancelDownload = true;
            if(isEditEnable){
                saveLocalFile();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Maps a y in list coordinates to an item index. As a side effect, it sets the playback offset
     * in proportion to where the point falls inside the item. For example, 50 px into a 200 px
     * item that lasts 8,000 ms gives 2,000 ms.
     */
    private int pointToPosition(float point) {
        View targetView = mShorthandListView.findChildViewUnder(0, point);
        if (null == targetView) {
            return -1;
        } else {
            int height = getViewHeight(targetView);
            float distance = (point - targetView.getTop());
            int position = mShorthandListView.getChildAdapterPosition(targetView);
            if(position < mShorthandList.size()){
                playOneAudioDurationTimeMs = (long) (mShorthandList.get(position).getRecordDuration() * (distance / height));
            }
            return position;
        }
    }

    /**
     * EDIT shows the player bar for undo and redo, and the complete button instead of share. VIEW
     * and RECORD are handled by switchToCardStyle, and VIEW also restores the share button.
     */
    private void switchViewForMode(SH_MODE mode){
        if(mode == SH_MODE.EDIT){
            mPlayerBar.setVisibility(View.VISIBLE);
            mActionBarView.setVisibility(View.VISIBLE);
            mFooter.setVisibility(View.GONE);
            mRecordHeadView.setVisibility(View.GONE);
            mRecordBar.setVisibility(View.GONE);
            mShareView.setVisibility(View.GONE);
            mCompleteView.setVisibility(View.VISIBLE);
        } else if(mode == SH_MODE.VIEW){
            mShareView.setVisibility(View.VISIBLE);
            mCompleteView.setVisibility(View.GONE);
            switchToCardStyle(false);
        } else if(mode == SH_MODE.RECORD){
            switchToCardStyle(true);
        }
    }

    /**
     * Reparses the local file. It is synchronized so that two calls cannot overlap their
     * restartLoader calls.
     */
    private synchronized void viewLocalFile() {
        getLoaderManager().restartLoader(LOADER_ID_VIEW_FILE,
                null,mViewFileLoader);
    }

    /**
     * Saves the current list through a loader. Its completion always sets RESULT_OK and finishes
     * the activity.
     */
    private void saveLocalFile() {
        getLoaderManager().restartLoader(LOADER_ID_SAVE_FILE,
                null,mSaveFileLoader);
    }

    /**
     * generate a note meta,then save to database
     * @return succeed
     */
    private boolean generateNotes(String title, String content) {
        // The note is built and inserted inside one transaction, which is committed only if the
        // insert reports success.
        boolean succeed = true;
        try {
            mDataSource.beginTransaction();
            Note note = new Note(false);
            NoteMeta meta = note.getNoteMeta();
            meta.setDomain(NoteMeta.DOMAIN_NOTE);
            meta.setTitle(YdocUtils.formatTitle(mYNote, title));
            meta.setNoteBook(mNoteMeta.getNoteBook());
            meta.setServerNoteBook(meta.getNoteBook());
            meta.setDirty(true);
            long time=System.currentTimeMillis();
            meta.setModifyTime(time);
            meta.setTransactionId(IdUtils.genTransactionId());
            meta.setTransactionTime(time);
            meta.setSummary(content);
            meta.setEditorType(1);
            // Line breaks become HTML breaks in the body, while the summary keeps the raw text.
            // For example, "a\nb" is stored as "a<br />b".
            String bodyContent= content.replaceAll("\n","<br />");
            note.setBody(bodyContent);
            // Length is the body's byte count in the platform default charset, after the break
            // tags have been added.
            meta.setLength(note.getBody().getBytes().length);
            try {
                succeed &= mDataSource.insertOrUpdateNote(note, note.getNoteBook());
            } catch (IOException e) {
                succeed = false;
                e.printStackTrace();
            }
            if (succeed) {
                mDataSource.setTransactionSuccessful();
            }
        } finally {
            mDataSource.endTransaction();
        }
        return succeed;
    }

    /**
     * The download manager is shared, so each callback checks that the file id is this note's
     * before touching the dialog.
     */
    @Override
    public void onDownloadYDocFileProgressUpdate(String fileId, int version, int progress) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId())
                && mDownloadingPd != null) {
            mDownloadingPd.setProgress(progress);
        }
    }

    @Override
    public void onDownloadYDocFileFailed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId())
                && mDownloadingPd != null) {
            mDownloadingPd.dismiss();
        }
    }

    /**
     * A finished download goes through the check loader, which is created fresh each time, before
     * the activity acts on the file according to the flag set when the download began.
     */
    @Override
    public void onDownloadYDocFileSucceed(String fileId, int version) {
        if (mNoteMeta != null && fileId.equals(mNoteMeta.getNoteId())
                && mDownloadingPd != null) {
            if (mDownloadingPd != null) {
                mDownloadingPd.dismiss();
            }
            getLoaderManager().restartLoader(LOADER_ID_CHECK_RESOURCE,
                                null, mCheckResourceMetaLoader);
        }
    }

    /**
     * Uses the local file only if its stored content version matches the note's version and the
     * file exists. Otherwise it downloads again. The title is refreshed in both cases.
     */
    private void refreshView() {
        if (mDataSource.getNoteContentVersion(mNoteId) == mNoteMeta.getVersion() && FileUtils.exist(mFilePath)) {
            viewLocalFile();
        } else {
            downloadAndPreviewFileOffline();
        }
        setYNoteTitle(mNoteMeta.getTitle());
    }

    /**
     * Runs after each successful download. The three mIs flags, set by whichever method started
     * the download, choose the next step: opening externally, copying, or refreshing, which this
     * time finds the file current and reads it.
     */
    private LoaderManager.LoaderCallbacks<Boolean> mCheckResourceMetaLoader = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new YDocShorthandFileCheckLoader(YDocShorthandActivity.this, mNoteMeta);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            getLoaderManager().destroyLoader(LOADER_ID_CHECK_RESOURCE);
            if (mIsViewOrDownloadFile) {
                viewOrDownloadFile();
            } else if (mIsSaveOrDownloadFile){
                saveOrDownloadFile(mDstFilePath);
            } else if (mIsDownloadAndPreviewFileOffline) {
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_VIEW);
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    /**
     * Parses the local document into the list, the totals, the JSON item array and the resource
     * paths. The loading dialog shows from loader creation until the result arrives.
     */
    private LoaderManager.LoaderCallbacks<ShorthandViewFileData> mViewFileLoader = new LoaderManager.LoaderCallbacks<ShorthandViewFileData>() {
        @Override
        public Loader<ShorthandViewFileData> onCreateLoader(int id, Bundle args) {
            mLoadingDialog.show();
            return new YDocShorthandViewFileLoader(YDocShorthandActivity.this, mNoteMeta);
        }

        @Override
        public void onLoadFinished(Loader<ShorthandViewFileData> loader, ShorthandViewFileData shorthandViewFileData) {
            mLoadingDialog.dismiss();
            getLoaderManager().destroyLoader(LOADER_ID_VIEW_FILE);
            if (shorthandViewFileData != null) {
                // A null result keeps the existing state, so the adapter is refreshed with
                // whatever list was already there.
                mShorthandList = shorthandViewFileData.getShorthandList();
                mTotalTimeMs = shorthandViewFileData.getmTotalTime();

                mResourceSize = shorthandViewFileData.getResourceSize();
                mShorthandItemList = shorthandViewFileData.getmShorthandListItemJosn();
                mResourcePathList = shorthandViewFileData.getFilePaths();
                mIsAllResourceDownload = shorthandViewFileData.isAllResourceDownlloaded();
            }
            mListAdapater.setData(mShorthandList);
            mListAdapater.notifyDataSetChanged();
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_LIST_LINEAR_HEIGHT);
            // On Wi-Fi, missing audio is fetched at once without a dialog, so the play button
            // usually works without asking.
            if(mYNote.isWifiAvailable() && !mIsAllResourceDownload){
                displayDownloadDialog = false;
                downloadNoteResources();
            }
        }

        @Override
        public void onLoaderReset(Loader<ShorthandViewFileData> loader) {

        }
    };

    /**
     * Writes the edited list back to the document. Whatever the Boolean result, completion
     * broadcasts the save, sets RESULT_OK and closes the activity.
     */
    private LoaderManager.LoaderCallbacks<Boolean> mSaveFileLoader = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new YDocShorthandSaveFileLoader(YDocShorthandActivity.this, mNoteMeta,
                    mShorthandList);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // The global save broadcast goes out only when note sync is enabled. The local
            // new-entry broadcast is always sent.
            getLoaderManager().destroyLoader(LOADER_ID_SAVE_FILE);
            if (mYNote.isSyncNoteEnable()) {
                Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                sendBroadcast(intent);
            }
            sendLocalBroadcast("com.youdao.note.action.NEW_ENTRY_SAVED");
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    /**
     * Copies the document to dstFilePath if it is stored locally. Otherwise it downloads first,
     * and the check loader calls this again with the remembered path. Offline with no local copy,
     * nothing happens.
     */
    private void saveOrDownloadFile(String dstFilePath) {
        if (FileUtils.exist(mFilePath)) {
            saveFile(mFilePath,dstFilePath);
        } else if (NetworkUtils.checkNetwork()) {
            showDownloadDialog();
            try {
                mIsViewOrDownloadFile = false;
                mIsSaveOrDownloadFile = true;
                mIsDownloadAndPreviewFileOffline = false;
                mDstFilePath = dstFilePath;
                mDownloadFileManager.download(mNoteMeta);
            } catch (ServerException e) {
                UIUtilities.showToast(YDocShorthandActivity.this, R.string.dir_not_exist);
            }
        }
    }

    /**
     * Copies in the background and then asks the media scanner to index the copy. On success the
     * toast names the destination's parent folder.
     */
    private void saveFile(final String srcFilePath, final String dstFilePath) {
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                File file = new File(srcFilePath);
                Boolean succeedResult = null;
                if( file !=null && file.exists()){
                    FileUtils.copyFile(srcFilePath, dstFilePath);
                    FileUtils.forceScanFile(YDocShorthandActivity.this, dstFilePath);
                    succeedResult = true;
                }
                return succeedResult;
            }

            @Override
            protected void onFailed(Exception exception) {
                mIsSavingDialog.dismiss();
                UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                L.e(this, exception);
            }

            @Override
            protected void onSucceed(Boolean succeed) {
                mIsSavingDialog.dismiss();
                if (succeed) {
                    File dstFile = new File(dstFilePath);
                    String text = getString(R.string.ydocfile_save_succeed)
                            + dstFile.getParentFile().getAbsolutePath();
                    UIUtilities.showToast(YDocShorthandActivity.this, text);
                } else {
                    UIUtilities.showToast(mYNote, R.string.ydocfile_save_failed);
                }
            }
        };
        mIsSavingDialog.show();
        task.execute();
    }

    @Override
    public void onDownloadYDocCancel(String fileId, int version) {
    }

    /**
     * Opens the document in another app if it exists locally. Otherwise it downloads first, and
     * the check loader calls this again. Offline with no local copy, nothing happens.
     */
    private void viewOrDownloadFile() {
        File file = new File(mFilePath);
        if( file !=null && file.exists()){
            try {
                String title = mNoteMeta.getTitle();
                String extension = FileUtils.getFileExtension(title);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                Uri uri;
                // Package files are opened by file URI. Other types are opened by the content URI
                // of the MediaStore row for the same path, inserted if there is none.
                if ("application/vnd.android.package-archive".equals(mimeType)) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = FileUtils.getMediaStoreUri(getContentResolver(), mFilePath, title, mimeType);
                }
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                boolean success = true;
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    success = false;
                    UIUtilities.showToast(YDocShorthandActivity.this, R.string.no_application);
                }
                if (success) {
                    mLogRecorder.addTime("OpenOnThirdTimes");
                    mLogReporter.addLog(LogType.ACTION, "OpenOnThird");
                }
            } catch (Exception e) {
                L.e(this, e.toString());
                UIUtilities.showToast(YDocShorthandActivity.this, R.string.no_application);
            }
        } else if (NetworkUtils.checkNetwork()) {
            showDownloadDialog();
            try {
                mIsViewOrDownloadFile = true;
                mIsSaveOrDownloadFile = false;
                mIsDownloadAndPreviewFileOffline = false;
                mDownloadFileManager.download(mNoteMeta);
            } catch (ServerException e) {
                UIUtilities.showToast(YDocShorthandActivity.this, R.string.dir_not_exist);
            }
        }
    }

    /**
     * The same version and existence check as refreshView. When the file is current, the refresh
     * is posted so that it runs after onCreateIfNeed returns.
     */
    private void downloadDataIfNeed() {
        if (mDataSource.getNoteContentVersion(mNoteId) == mNoteMeta.getVersion() &&  FileUtils.exist(mFilePath)) {
            mHandler.sendEmptyMessage(MESSAGE_REFRESH_VIEW);
        } else {
            downloadAndPreviewFileOffline();
        }
    }

    /**
     * Without a network there is no way to show the document, so the activity closes.
     */
    private void downloadAndPreviewFileOffline() {
        if (NetworkUtils.checkNetwork()) {
            showDownloadDialog();
            try {
                mIsViewOrDownloadFile = false;
                mIsSaveOrDownloadFile = false;
                mIsDownloadAndPreviewFileOffline = true;
                mDownloadFileManager.download(mNoteMeta);
            } catch (ServerException e) {
                UIUtilities.showToast(YDocShorthandActivity.this, R.string.dir_not_exist);
            }
        } else {
            finish();
        }
    }

    private void showDownloadDialog() {
        initDownloadDialog();
        mDownloadingPd.show();
    }

    /**
     * Both ways of dismissing the dialog, the back key and the styled cancel button, only raise
     * isCancelDownload. The running task notices it before its next resource.
     */
    private void initDownloadResourceDialog() {
        mDownloadResourceDialog = new ProgressDialog(this);
        mDownloadResourceDialog.setMessage(getString(R.string.loading_for_download_note_resource));
        SpannableString tmp = new SpannableString(getString(R.string.cancel_download));
        tmp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sync_progress)), 0,
                tmp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mDownloadResourceDialog.setCancelable(true);
        mDownloadResourceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelDownload = true;
            }
        });
        mDownloadResourceDialog.setButton(ProgressDialog.BUTTON_POSITIVE, tmp,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isCancelDownload = true;
                    }
                });
    }

    /**
     * Resets the shared progress dialog for this note. Both its cancel paths stop the file
     * download in the manager.
     */
    private void initDownloadDialog() {
        mDownloadingPd.setTotalFormatSize(mNoteMeta.getFormatSize());
        mDownloadingPd.resetProgress();
        SpannableString tmp = new SpannableString(getString(R.string.cancel_download));
        tmp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sync_progress)), 0,
                tmp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mDownloadingPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDownloadFileManager.cancel(mNoteMeta);
            }
        });
        mDownloadingPd.setButton(ProgressDialog.BUTTON_POSITIVE, tmp,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadFileManager.cancel(mNoteMeta);
                    }
                });
    }

    /**
     * The dialog cannot be cancelled, so the user has to confirm. Confirming closes the activity
     * only in RECORD mode, for example for a new note that cannot record.
     */
    private void showRequstRecordPermissionDialog(){
        new YNoteDialogBuilder(this).setMessage(R.string.request_record_premission_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mMode == SH_MODE.RECORD){
                    YDocShorthandActivity.this.finish();
                }
            }
        }).setCancelable(false).create().show();
    }

    /**
     * Shown when a new recording is refused because the two-hour total is already used, and when a
     * running recording passes that limit.
     */
    private void showRecordOvertimeDialog(){
        YDocDialogBuilder builder = new YDocDialogBuilder(this);
        builder.setMessage(R.string.shorthand_record_had_overtime);
        builder.setPositiveButton(R.string.ok, null);
        builder.show(getFragmentManager());
    }

    /**
     * Confirming passes the accent switch to the head view. Cancelling only closes the dialog.
     */
    private void showSwitchVoiceToastDialog(){
        YDocDialogBuilder builder = new YDocDialogBuilder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.asr_switch_accent_toast_title);
        builder.setMessage(R.string.asr_switch_accent_toast);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRecordHeadView.switchAccent();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show(getFragmentManager());
    }

    /**
     * The document lives in the note cache of the note's domain, at the note's relative path. Both
     * the record bar and the JSON writes use this path.
     */
    private String getFilePath() {
        return YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain())
                .getAbsolutePath(mNoteMeta.genRelativePath());
    }

    /**
     * Receives the record bar's events: volume and duration for the head view, text for the
     * current item, and section boundaries that close items and trigger saving.
     */
    private class RecordActionListener implements ShorthandRecordBar.RecordBarActionListener{

        @Override
        public void onVolumeChange(double v) {
            mRecordHeadView.updateVolumeView(v);
        }

        /**
         * The first text on first use swaps the first hint for the second popup one second later.
         * Text is appended to the item at position. Only the item being recorded gets its duration
         * updated and the list scrolled.
         */
        @Override
        public void onTextChange(int position, String content) {
            if(content.length() > 0 && mYNote.isFirstTimeShorthandEdit()){
                mFirstSpeakPopWindow.setVisibility(View.GONE);
                mYNote.setIsFirstTimeShorthandEdit(false);
                mHandler.sendEmptyMessageDelayed(MESSAGE_ENABLE_SECOND_POPUP_WINDOW, 1000);
            }
            ShorthandMeta meta = mShorthandList.get(position);
            meta.setRecordTextContent(meta.getRecordTextContent() + content);
            if(mPosition == position){
                meta.setRecordDuration(mTotalTimeMs - mLastTime);
                mShorthandListView.scrollToBottom();
            }
            mShorthandList.set(position, meta);
            mListAdapater.notifyDataSetChanged();
        }

        /**
         * Saves the section against mSaveItemPosition, which addDefaultListItem sets to the item
         * it has just closed.
         */
        @Override
        public void onSection(ShorthandResourceMeta resourceMeta, boolean isLastSection) {
            saveLocalFile(resourceMeta, isLastSection, mSaveItemPosition);
        }

        /**
         * Ends recording and returns to VIEW with editing allowed. Setting isEditEnable makes back
         * save the document. The record line is resized after 200 ms, once the list has laid out
         * in view style.
         */
        @Override
        public void onStopRecord() {
            if(mYNote.isFirstTimeShorthandEdit() && isNewNote){
                mYNote.setIsFirstTimeShorthandEdit(false);
                mFirstSpeakPopWindow.setVisibility(View.GONE);
            }
            mMode = SH_MODE.VIEW;
            switchViewForMode(mMode);
            isEditEnable = true;
            isOnStopRecord = true;
            mListAdapater.setEnableEdit(true);
            mListAdapater.setShorthandMode(mMode);
            mListAdapater.notifyDataSetChanged();
            mRecordBar.stopRecord();
            mRecordHeadView.onStop();
            mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LIST_LINEAR_HEIGHT, 200);
            mLogRecorder.addTime("ASRStopRecordTimes");
            mLogReporter.addLog(LogType.ACTION, "ASRStopRecord");
        }

        @Override
        public void onMaualSection() {
            mLogRecorder.addTime("ASRDetachRecordTimes");
            mLogReporter.addLog(LogType.ACTION, "ASRDetachRecord");
        }

        /**
         * Status 1 stops recording and shows the permission dialog. Status 2 shows a low-storage
         * toast and pauses the recording. Any other code is ignored.
         */
        @Override
        public void onError(int statusCode) {
            if(statusCode == 1){
                onStopRecord();
                showRequstRecordPermissionDialog();
            }else if(statusCode == 2){
                UIUtilities.showToast(mYNote, R.string.device_storage_low);
                mRecordBar.pauseRecord();
            }
        }

        /**
         * Each tick stores the new total and, while recording, moves the record cursor, nudges the
         * list and enforces the limit. For example, a tick at 7,200,001 ms stops recording and
         * shows the overtime dialog.
         */
        @Override
        public void onDurationChanged(long time) {
            mTotalTimeMs = time;
            mRecordHeadView.updateTimeView(time);
            if(!isOnStopRecord){
                updateRecordCursor(time);
                // A fixed scroll of (int)(0.02 * 100) = 2 px on each tick keeps the growing item
                // in view.
                mShorthandListView.scrollBy(0, (int) (0.02 * 100));

                if(time > MAX_RECORD_TIME){
                    onStopRecord();
                    showRecordOvertimeDialog();
                }
            }
        }

        /**
         * Closes the current item with its duration, mTotalTimeMs - mLastTime, for example 65,000
         * - 60,000 = 5,000 ms. It then opens the next item, or, on the last section, shows the
         * saving dialog, which saveLocalFile dismisses.
         */
        @Override
        public void addDefaultListItem(final long time, boolean isLastSection) {
            ShorthandMeta meta = mShorthandList.get(mPosition);
            meta.setRecordDuration(mTotalTimeMs - mLastTime);
            mShorthandList.set(mPosition, meta);
            mSaveItemPosition = mPosition;
            if(!isLastSection){
                addDefaultShorthandMeta();
            }else {
                mHandler.sendEmptyMessage(MESSAGE_SHOW_SAVING_DIALOG);
            }
        }
    }

    @Override
    protected void onPasswordVerified() {
    }

    /**
     * Base broadcast handling, which can reload this note, runs only while just viewing an
     * existing, unedited document, so unsaved local changes are not overwritten.
     */
    @Override
    public void onBroadcast(Intent intent) {
        if(mMode == SH_MODE.VIEW && !isNewNote && !isEditEnable){
            super.onBroadcast(intent);
        }
    }

    /**
     * 1007 is the id given to the move item in addNotePopMenuItemsIfNeed. Other ids are left to
     * the base class only.
     */
    @Override
    public void onPopupMenuItemClick(int itemId) {
        super.onPopupMenuItemClick(itemId);
        switch (itemId) {
            case 1007:
                onMenuMoveClick();
                break;
            default:
        }
    }

    /**
     * Move is offered only for the user's own notes and is placed first in the menu.
     */
    @Override
    protected void addNotePopMenuItemsIfNeed(List<StatePopMenuItem> menuItems) {
        super.addNotePopMenuItemsIfNeed(menuItems);
        if(mNoteMeta.isMyData()){
            menuItems.add(0, new StatePopMenuItem(
                    1007, R.string.pop_menu_viewer_move, R.drawable.single_note_overflow_move));
        }
    }

    /**
     * The switch is logged here and passed to the record bar, which handles it.
     */
    @Override
    public void switchAccent() {
        mLogRecorder.addTime("ASRSwitchLanguageTimes");
        mLogReporter.addLog(LogType.ACTION, "ASRSwitchLanguage");
        mRecordBar.switchAccent();
    }

    /**
     * Adapter events: starting an edit, changes in undo and redo availability, and requests to
     * place the play cursor after items are bound.
     */
    class ShorthandItemActionListener implements ShortHandRecyclerAdapter.ShorthandListItemActionListener{

        /**
         * Editing turns on EDIT mode and marks the document for saving. A direct edit while
         * nothing plays stops the player and moves the play start to the edited item's beginning.
         * Undo, redo, or an edit during playback only re-places the cursor.
         */
        @Override
        public void onEditEnable(int positon, boolean isFromUndoRedo) {
            mMode = SH_MODE.EDIT;
            switchViewForMode(mMode);
            isEditEnable = true;
            if (!isFromUndoRedo && !mPlayerBar.isPlaying()) {
                ShortHandRecyclerAdapter.ViewHolder viewHolder = (ShortHandRecyclerAdapter.ViewHolder) mShorthandListView.findViewHolderForAdapterPosition(positon);
                if(viewHolder != null && viewHolder.itemView != null){
                    int top = viewHolder.itemView.getTop();
                    playOneAudioDurationTimeMs = 0;
                    mItemPositon = positon;
                    mPlayCursorView.clearAnimation();
                    mPlayerBar.stop();
                    setViewLocation(mPlayCursorView, mOffset + top);
                }
            } else {
                updateCursor(mItemPositon);
            }
        }

        @Override
        public void onRedoUndoEnable(boolean isUndoEnable, boolean isRedoEnable) {
            mPlayerBar.onUndoRedoEnable(isUndoEnable, isRedoEnable);
        }

        /**
         * Posted rather than run directly so that the cursor is placed after the current bind
         * pass, and only while the cursor is hidden.
         */
        @Override
        public void onUpdateCursorData(int itemPosition) {
            if (mPlayCursorView.getVisibility() != View.VISIBLE) {
                mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_UPDATE_CURSOR, itemPosition));
            }
        }
    }

    /**
     * Main-thread handler for popup timing, the playback timer, refreshes and cursor updates. Each
     * message code is defined at the top of the class.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ENABLE_SECOND_POPUP_WINDOW:
                    mSecondSpeakPopWindow.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_DISABLE_SECOND_POPUP_WINDOW, 3000);
                    break;
                case MESSAGE_DISABLE_SECOND_POPUP_WINDOW:
                    mSecondSpeakPopWindow.setVisibility(View.GONE);
                    if(mYNote.isFirstTimeShorthandSwitchVoice()){
                        mYNote.setIsFirstTimeShorthandSwitchVoice(false);
                        showSwitchVoiceToastDialog();
                    }
                    break;
                // Turns wall-clock time since the last tick into item time and adds it to the
                // playback offset. The timer then schedules itself again, and it stops only when
                // pause, stop or end of list removes its pending message.
                case MESSAGE_PLAY_AUDIO_TIMER:
                    long time = 0;
                    if (mPlayerBar.getDuration() > 0) {
                        // Scales by recorded duration over player duration. For example, 100 ms of
                        // wall time with a 10,000 ms item and a player duration of 5,000 gives 100
                        // * 2 = 200 ms. With no player duration, wall time is used as it is.
                        time = (long) ((System.currentTimeMillis() - mLastPlayTime) * (mShorthandList.get(mItemPositon).getRecordDuration() * 1.0 / mPlayerBar.getDuration()));
                    } else {
                        time = (System.currentTimeMillis() - mLastPlayTime);
                    }
                    mLastPlayTime = System.currentTimeMillis();
                    playOneAudioDurationTimeMs += time;
                    mAnimationStartTime += time;
                    // The condition reduces to mAnimationStartTime >= 50. For example, a single
                    // 100 ms tick passes it, so the cursor is re-placed, and the next step begins
                    // about every tick.
                    if (mAnimationStartTime > SINGLE_ANIMATION_TIME || SINGLE_ANIMATION_TIME - mAnimationStartTime <= SINGLE_ANIMATION_TIME/2) {
                        updateCursor(mItemPositon);
                    }
                    sendEmptyMessageDelayed(MESSAGE_PLAY_AUDIO_TIMER, DURATION_INTERVAL_MIN);
                    break;
                case MESSAGE_REFRESH_VIEW:
                    refreshView();
                    break;
                case MESSAGE_UPDATE_CURSOR:
                    int position = (Integer) msg.obj;
                    updateCursor(position);
                    break;
                // Scrolls first and re-places the record cursor in a second message, so the new
                // item has been laid out when its position is read.
                case MESSAGE_ADD_DEFAULT_SHORTHAND_META:
                    mShorthandListView.scrollToBottom();
                    mHandler.sendEmptyMessage(MESSAGE_UPDATE_RECORD_CURSOR);
                    break;
                case MESSAGE_UPDATE_LIST_LINEAR_HEIGHT:
                    updateListLinearHeight();
                    break;
                case MESSAGE_UPDATE_RECORD_CURSOR:
                    mListAdapater.notifyDataSetChanged();
                    updateRecordCursorPosition(mOffset);
                    break;
                case MESSAGE_DISMISS_SAVING_DIALOG:
                    if (mIsSavingDialog != null) {
                        mIsSavingDialog.dismiss();
                    }
                    break;
                case MESSAGE_SHOW_SAVING_DIALOG:
                    if (mIsSavingDialog != null) {
                        mIsSavingDialog.show();
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Extends the record line down to the last item's bottom plus mOffset. When that item is not
     * on screen, the line reaches the footer's top instead.
     */
    private void updateListLinearHeight(){
        ShortHandRecyclerAdapter.ViewHolder viewHolder = (ShortHandRecyclerAdapter.ViewHolder) mShorthandListView.findViewHolderForAdapterPosition(mShorthandList.size() - 1);
        if (viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.getVisibility() == View.VISIBLE) {
            setViewHeight(mRecordCursorLinearView, viewHolder.itemView.getBottom() + mOffset);
        } else {
            setViewHeight(mRecordCursorLinearView, mFooter.getTop());
        }
    }

    /**
     * Places the record cursor and the end of the record line at the current section's top plus
     * offSet, clamped to 15dp above the fake footer. For example, with the footer at 1,200 px and
     * 1dp = 3 px, the limit is 1,155 px.
     */
    private void updateRecordCursorPosition(int offSet){
        ShortHandRecyclerAdapter.ViewHolder viewHolder = (ShortHandRecyclerAdapter.ViewHolder) mShorthandListView.findViewHolderForAdapterPosition(mPosition);
        if (viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.getVisibility() == View.VISIBLE) {
            int top = viewHolder.itemView.getTop() + offSet;
            int bottomDistance = mListFakeFooterView.getTop() - mUnitDPSize * LIST_FAKE_HEAD_HEIGHT;
            if (top < bottomDistance) {
                setViewLocation(mRecordCursorView, top);
                setViewHeight(mRecordCursorLinearView, top);
            } else {
                setViewLocation(mRecordCursorView, bottomDistance);
                setViewHeight(mRecordCursorLinearView, bottomDistance);
            }
        }
    }

    /**
     * Moves the record cursor 0.02 px per millisecond into the section, which is 20 px per second.
     * For example, 5,000 ms gives 100 px below the section's top, and the item's edit box grows to
     * match.
     */
    private void updateRecordCursor(long time){
        long duration = time - mLastTime;
        int moveDistance = (int) (duration * 0.02);
        updateRecordCursorPosition(mOffset + moveDistance);
        updateRecordItemHeight(moveDistance);
    }

    /**
     * Only raises the edit box's minimum height, never lowers it, so the item keeps the space the
     * cursor has already passed even when the text is short.
     */
    private void updateRecordItemHeight(int offset) {
        ShortHandRecyclerAdapter.ViewHolder viewHolder = (ShortHandRecyclerAdapter.ViewHolder) mShorthandListView.findViewHolderForAdapterPosition(mPosition);
        if(viewHolder != null && viewHolder.editText != null && viewHolder.editText.getVisibility() == View.VISIBLE){
            EditText editText = viewHolder.editText;
            if (offset > editText.getMinHeight()) {
                editText.setMinHeight(offset);
            }
        }
    }

    /**
     * Replaces the view's layout params with new match-parent params that carry only these
     * margins. Size rules from any earlier params are not kept.
     */
    private void setViewMargin(View view, int left, int right, int top, int bottom) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /**
     * true sets RECORD styling: an inset card, the fake head and footer, the record cursor, head
     * and bar, and a locked list scroll. false restores the full-width list with the action bar,
     * footer, scale strip and play cursor. Both cases hide the player bar, which EDIT shows again
     * afterwards.
     */
    private void switchToCardStyle(boolean isSwitch) {
        if (isSwitch) {
            setViewMargin(mContainerView, mUnitDPSize * CARD_STYLE_MARGRIN_LEFT_DP, mUnitDPSize * CARD_STYLE_MARGIN_RIGHT_DP, mUnitDPSize * CARD_STYLE_MARGIN_TOP_DP, mUnitDPSize * CARD_STYLE_MARGIN_BOTTOM_DP);
            setViewLocation(mRecordCursorLinearView, mUnitDPSize * LIST_FAKE_HEAD_HEIGHT);
        } else {
            setViewMargin(mContainerView, 0, 0, 0, 0);
            setViewLocation(mRecordCursorLinearView, 0);
        }
        mContainerView.setEnabled(isSwitch);
        mShorthandListView.setScrollDisable(isSwitch);
        mListFakeHeadView.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        mListFakeFooterView.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        mRecordCursorView.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        mRecordHeadView.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        mRecordBar.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        mActionBarView.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        mPlayCursorView.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        mScaleView.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        mFooter.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        mPlayerBar.setVisibility(View.GONE);
    }

    /**
     * After a resume that requires a password, the record line is resized once the layout settles,
     * 200 ms later.
     */
    @Override
    protected void onResumeIfNeed() {
        super.onResumeIfNeed();
        if (needVerifyPasswordWhenStart()) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LIST_LINEAR_HEIGHT,  200);
        }
    }
}
