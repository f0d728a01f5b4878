package com.youdao.note.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.DataFactory;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.WebClippingData;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.datasource.Configs;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.fragment.dialog.TryNoteBackGroundDialog;
import com.youdao.note.log.LogType;
import com.youdao.note.scan.OcrUtils;
import com.youdao.note.sdk.openapi.YNoteAttachment;
import com.youdao.note.sdk.openapi.YNoteContent;
import com.youdao.note.sdk.openapi.YNoteContentObject;
import com.youdao.note.sdk.openapi.YNoteHtmlTextContent;
import com.youdao.note.sdk.openapi.YNoteImageContent;
import com.youdao.note.sdk.openapi.YNotePlainTextContent;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.richeditor.YNoteRichEditor;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.editor.AddDictStyle;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.NoteSaver;
import com.youdao.note.utils.note.ResourceUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Edit fragment for ordinary notes. It sets the notebook and editor before dispatching the launch
 * intent, so every capture flow writes into a note that already has a notebook.
 */
public class TextNoteFragment extends BaseEditNoteFragment {

    /**
     * Key under which onSaveInstanceState serializes the cached Note and initDataIfNeed reads it
     * back after recreation.
     */
    private static final String BUNDLE_NOTE = "BUNDLE_NOTE";

    /**
     * Boolean extra on a send intent. When true, handleActionSendIntent treats the text as an OCR
     * result and falls back to the result stored in OcrUtils if EXTRA_TEXT is empty.
     */
    public static final String EXTRA_FLAG_OCR = "extra_flag_ocr";
    public static final int CREATE_NOTE_TYPE_TEXT  = 0;
    public static final int CREATE_NOTE_TYPE_SNAPSHOT = 1;
    public static final int CREATE_NOTE_TYPE_GALLARY = 2;
    public static final int CREATE_NOTE_TYPE_HANDWRITE = 3;
    public static final int CREATE_NOTE_TYPE_DOODLE = 4;
    public static final int CREATE_NOTE_TYPE_RECORD = 5;
    public static final int CREATE_NOTE_TYPE_TODO = 6;
    public static final int CREATE_NOTE_TYPE_SCAN_TEXT = 7;

    /**
     * typeFrom, noteType and entryFrom are passed together to mLogRecorder.addNote when a note is
     * saved. noteType stays -1 when no create action matched or the camera was missing.
     */
    private String typeFrom = null;
    private int noteType = -1;
    private String entryFrom = null;
    private String mTitle = null;
    private String mContent = null;
    /**
     * Read from the IS_BROWSE_INTENT extra on send intents. On save it adds the web-clip counters.
     */
    private boolean isBrowseIntent = false;
    /**
     * Set when dispatchIntent deferred its work because a login is needed, and cleared once an
     * intent is actually dispatched.
     */
    private boolean mIsIntentPendingDispatch = false;
    /**
     * When set, finishEdit opens the main all-notes view afterwards, unless a pin lock is enabled.
     */
    private boolean isFromNotification = false;
    private boolean mIsFromQingdan = false;
    private boolean mIsFromJizhang = false;
    /**
     * Application name reported by sdkSaveCreateNoteTime in finishEdit for third-party saves.
     */
    private String mAppName = null;
    /**
     * Action of the launching intent. onNoteContentFetched uses it to pick a default title when
     * both title and summary are empty.
     */
    private String fromAction;
    /**
     * Package info of the sending app. When its mPackage equals the literal checked in
     * onPostExecute, the third-party body goes through dictionary styling instead of plain style
     * stripping.
     */
    private AppKeyToPackage.PackageInfo mPackageInfo;

    /**
     * Guards the check-then-create sequence in getThirdPartyFolder, so concurrent callers cannot
     * both find the folder missing and insert two notebooks.
     */
    private final Object LOCK_CREATE_THIRD_PARTY_DIR = new Object();

    /**
     * Note HTML built up by onProgressUpdate of the third-party task. It is read once in
     * onPostExecute.
     */
    private StringBuilder mThirdPartyNoteBody = new StringBuilder();
    /**
     * Raw text and HTML of third-party content, used only to compute the summary in createNote.
     */
    private StringBuilder mThirdPartySummaryBuffer = new StringBuilder();
    /**
     * Existing resources keyed by resource id. updateExistResource reuses and removes matches on
     * re-edit, and finishEdit deletes whatever is still left here.
     */
    private Map<String, BaseResourceMeta> mThirdPartyNoteResourceMap = new HashMap<String, BaseResourceMeta>();

    /**
     * Paid background a non-senior user picked. It is applied in onActivityResult for request 94
     * only if the account became senior.
     */
    private NoteBackground mTriedVipBackground;

    /**
     * Presence of this key in the saved state stops handleActivityCreated from dispatching the
     * intent a second time after the fragment is recreated.
     */
    private static final String RECREATED = "recreated";

    /**
     * The tag decides the editor: the bulb key enables both the bulb and web editors, the web key
     * enables only the web editor, and a null tag disables the web editor. Any other tag leaves
     * the selector as it was. switchEditorIfNeed must run after this because it can only turn the
     * bulb editor off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getTag();
        String tagWebEditorKey = getString(R.string.config_constant_webeditor);
        String tagBulbWebEditorKey = getString(R.string.config_constant_bulbwebeditor);
        if (tag != null) {
            if (tag.equals(tagBulbWebEditorKey)) {
                mEditorSelector.setEnableBulbWebViewEditor(true);
                mEditorSelector.setEnableWebViewEditor(true);
            } else if (tag.equals(tagWebEditorKey)) {
                mEditorSelector.setEnableBulbWebViewEditor(false);
                mEditorSelector.setEnableWebViewEditor(true);
            }
        } else {
            mEditorSelector.setEnableWebViewEditor(false);
        }
        switchEditorIfNeed();
    }

    /**
     * Without a meta, a blank Note is created and flagged new. With a meta, the Note serialized
     * under BUNDLE_NOTE is reused if present, otherwise a blank one is made. Either way the
     * current meta is attached to it, so the live meta replaces whatever meta was serialized.
     */
    @Override
    protected void initDataIfNeed(Bundle savedInstanceState) {
        super.initDataIfNeed(savedInstanceState);
        Note note = null;
        if (mNoteMeta == null) {
            note = new Note(false);
            mNoteMeta = note.getNoteMeta();
            mIsNewNote = true;
        } else {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(BUNDLE_NOTE)) {
                    note = (Note) savedInstanceState.getSerializable(BUNDLE_NOTE);
                } else {
                    note = null;
                }
            }
            if (note == null) {
                note = new Note(false);
            }
            note.setNoteMeta(mNoteMeta);
        }
        mCachedNote = note;
    }

    /**
     * Handwriting and recording always disable the bulb web editor, whatever the fragment tag
     * selected.
     */
    private void switchEditorIfNeed() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("com.youdao.note.action.CREATE_HANDWRITE".equals(action) || "com.youdao.note.action.CREATE_RECORD".equals(action)) {
            mEditorSelector.setEnableBulbWebViewEditor(false);
        }
    }

    /**
     * RECREATED is stored next to the note so the restored fragment knows the intent was already
     * handled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_NOTE, getNote());
        outState.putBoolean(RECREATED, true);
    }

    /**
     * Runs only when the base class accepted creation. The order is: notebook from the intent or
     * config, editor view and callback, then intent dispatch (skipped on recreation), then draft
     * reload. entry_from is read only on the first resume, so a later resume keeps the value
     * dispatchIntent may have set.
     */
    @Override
    protected boolean handleActivityCreated(Bundle savedInstanceState) {
        if (super.handleActivityCreated(savedInstanceState)) {
            setNoteBook();

            Intent intent = getIntent();
            if(isFristTimeOnResume() && intent != null) {
            	entryFrom = intent.getStringExtra("entry_from");
            }

            mContentView = (YNoteRichEditor) findViewById(R.id.note_content);
            mContentView.setEditCallback(this);

            if (intent != null) {
                fromAction = intent.getAction();
            }
            if (savedInstanceState == null || !savedInstanceState.containsKey(RECREATED)) {
                dispatchIntent(intent);
            }

            // Re-editing a draft loads the cached note into the editor. A missing note shows a
            // toast and closes. A load exception discards the stored draft so it is not retried.
            // The content is always marked changed so the draft is treated as unsaved work.
            if (mIsDraftReEdit) {
                setEditorDataSource();
                // Current and original notebook ids are both reset to the meta's notebook.
                mNoteDataUnderEdit.mNoteBookId = mNoteDataUnderEdit.oriNoteBookId = mNoteMeta.getNoteBook();
                Note note = getNote();
                if (note == null) {
                    UIUtilities.showToast(getActivity(), R.string.cannot_edit_unbuffered_note);
                    finish();
                } else {
                    try {
                        mContentView.loadNote(note, mIsDraftReEdit, mDraftEditorType);
                        updateResources();
                    } catch (Exception e) {
                        DraftManager.clearNoteDraft();
                    }
                }
                mContentChanged = true;
            }
            return true;
        }
        return false;
    }

    /**
     * An explicit "noteBook" extra wins. Otherwise the last used notebook from Configs is used if
     * it still exists, else the mobile default folder, which is then stored as the new last
     * notebook. Example: a saved id whose notebook was deleted fails exsitNoteBook, becomes null,
     * and the default folder id is used and persisted.
     */
    public void setNoteBook() {
        Intent intent = getIntent();
        String noteBookId = intent.getStringExtra("noteBook");
        if (noteBookId != null) {
            mNoteMeta.setNoteBook(noteBookId);
        } else {
            String nbId = Configs.getInstance().getString("last_note_book", null);
            if(!TextUtils.isEmpty(nbId) && !mDataSource.exsitNoteBook(nbId)){ // 判断一下是否存在id对应的记事本，不存在的话就使用默认目录
                nbId = null;
            }
            if (TextUtils.isEmpty(nbId)) {
                nbId = mYNote.getMobileDefaultFolderId();
                Configs.getInstance().set("last_note_book", nbId);
            }
            L.i(this, "use note book id : " + nbId);
            mNoteMeta.setNoteBook(nbId);
        }
        // Current and original notebook ids start equal, matching the meta.
        mNoteDataUnderEdit.mNoteBookId = mNoteDataUnderEdit.oriNoteBookId = mNoteMeta.getNoteBook();
    }

    /**
     * Clamps an indexOf result. -1 (not found) or any index at or past the current limit returns
     * the limit, so chained calls keep the smallest separator position. Example for "Hello
     * world!": start 12, " " at 5 gives 5, "!" at 11 stays 5, so the title is "Hello".
     */
    private int checkIdx(int idx, int curLength) {
        if (idx >= curLength || idx == -1) {
            return curLength;
        }
        return idx;
    }

    /**
     * When saving, an active footer recording is stopped before the editor content is requested.
     */
    @Override
    protected void obtainNote(boolean saveOnObtained) {
        if (saveOnObtained && mFooter != null) {
            mFooter.stopRecord();
        }
        mContentView.getNoteContent(saveOnObtained, false);
    }

    /**
     * Only a user who has logged in before but is now logged out needs to log in. Someone who
     * never logged in can edit freely.
     */
    @Override
    protected boolean needLogin() {
        return mYNote.isEverLogin() && !mYNote.isLogin();
    }
    
    public boolean isIntentPendingDispatch() {
        return mIsIntentPendingDispatch;
    }

    /**
     * When login is needed, only the pending flag and the auto-save-tip suppression are set. The
     * intent must be dispatched again later. Otherwise the action picks the flow.
     * mIntentDispatehced is set for flows that hand off to another capture screen. The note
     * background is tried after every non-deferred dispatch.
     */
    public void dispatchIntent(Intent intent) {
        if (needLogin()) {
            mIgnoreAutoSaveTipsFirstResume = true;
            mIsIntentPendingDispatch = true;
        } else {
            mIsIntentPendingDispatch = false;
            String action = intent.getAction();
            if ("com.youdao.note.action.CREATE_TEXT".equals(action)) {
                typeFrom = "TextNoteTimes";
                noteType = 0;
                showKeyboardIfNeeded();
            }
            else if ("com.youdao.note.action.CREATE_TEXT_IN_NOTIFICATION".equals(action)) {
                typeFrom = "TextNoteTimes";
                noteType = 0;
                isFromNotification = true;
                showKeyboardIfNeeded();
            } else if ("com.youdao.note.action.CREATE_SNAPSHOT".equals(action)) {
                PackageManager pm = getActivity().getPackageManager();
                // Either a rear or a front camera is enough. Without one, only a toast is shown
                // and noteType stays -1.
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    mIntentDispatehced = true;
                    mIgnoreAutoSaveTipsFirstResume = true;
                    onTakePhoto();
                    noteType = 1;
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.camera_not_found);
                }
            } else if ("com.youdao.note.action.CREATE_GALLARY".equals(action)) {
                mIgnoreAutoSaveTipsFirstResume = true;
                mIntentDispatehced = true;
                onPickPhoto();
                noteType = 2;
            } else if (Intent.ACTION_SEND.equals(action)) {
            	entryFrom = "SendNoteToAddTimes";
                isBrowseIntent = intent.getBooleanExtra("IS_BROWSE_INTENT", false);
                handleActionSendIntent(intent);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            	entryFrom = "SendNoteToAddTimes";
                isBrowseIntent = intent.getBooleanExtra("IS_BROWSE_INTENT", false);
                handleActionSendIntent(intent);
            } else if ("com.youdao.note.action.CREATE_RECORD".equals(action)) {
                mIntentDispatehced = true;
                // Publishes a STOP_RECORD result, which this fragment's onUpdate handles by
                // stopping the footer recorder, before a new recording starts.
                mTaskManager.updateResult(Consts.DATA_TYPE.STOP_RECORD, null, true);
                onRecord();
                noteType = 5;
                mContentView.requestFocus();
            } else if ("com.youdao.note.action.CREATE_HANDWRITE".equals(action)) {
                onHandwrite();
                noteType = 3;
            } else if ("com.youdao.note.action.CREATE_DOODLE".equals(action)) {
                mIntentDispatehced = true;
                mIgnoreAutoSaveTipsFirstResume = true;
                onDoodle();
                noteType = 4;
            } else if ("com.youdao.note.action.CREATE_TODO".equals(action)) {
                mIntentDispatehced = true;
                mIgnoreAutoSaveTipsFirstResume = true;
                noteType = 6;
                onTodo();
            } else if ("com.youdao.note.action.CREATE_SCAN_TEXT".equals(action)) {
                mIntentDispatehced = true;
                noteType = 7;
                onScanImage();
            } else {
                showKeyboardIfNeeded();
            }
            tryToSetNoteBackground();
        }
    }

    /**
     * On first use with a network, background metas are pulled and the NOTE_BG_UPDATE result in
     * onUpdate may offer the choice dialog. Otherwise the last chosen background is reapplied, but
     * only if it is free (permission state 0) or the account is senior.
     */
    private void tryToSetNoteBackground() {
        if (!mYNote.hasFirstSetNoteBg() && mYNote.isNetworkAvailable()) {
            mTaskManager.tryToPullNoteBackgroundMetas();
        } else {
            String backgroundId = mYNote.getLastNoteBackgroundId();
            if (!StringUtils.isBlank(backgroundId)) {
                NoteBackground background = mDataSource.getNoteBackgroundById(backgroundId);
                // 如果背景是svip背景,并且用户为普通用户不显示该背景
                if (background != null && (background.getPermissionState() == 0 || mYNote.isSeniorAccount())) {
                    loadBackGround(background);
                }
            }
        }
    }

    /**
     * Marks backgrounds as set as soon as the dialog is shown, so the first-time pull and dialog
     * are not offered again. A free pick, or any pick by a senior user, is applied and remembered.
     * A paid pick by a normal user is kept and starts the upgrade flow with request code 94.
     */
    private void showTryNoteBackgroundDialog() {
        TryNoteBackGroundDialog dialog = new TryNoteBackGroundDialog(new TryNoteBackGroundDialog.TryNoteBackGroundCallback() {
            @Override
            public void onSelectedBackground(NoteBackground background) {
                boolean isSeniorAccount = mYNote.isSeniorAccount();
                if (isSeniorAccount || background.getPermissionState() == 0) {
                    if (!isSeniorAccount) {
                        mLogRecorder.addTime("BackgroundTimes");
                        mLogReporter.addLog(LogType.ACTION, "Background");
                    } else {
                        mLogRecorder.addTime("VIPBackgroundTimes");
                        mLogReporter.addLog(LogType.ACTION, "VIPBackground");
                    }
                    mYNote.setLastNoteBackgroundId(background.getId());
                    loadBackGround(background);
                } else {
                    mTriedVipBackground = background;
                    AccountUtils.beSenior(TextNoteFragment.this, 94);
                }
            }
        });
        dialog.show(getFragmentManager(), TryNoteBackGroundDialog.class.getSimpleName());
        mYNote.setHaveSetNoteBg();
    }

    /**
     * The meta is updated and marked dirty before any download, so the choice is saved even if the
     * pull is still pending. When the file is neither marked downloaded nor present on disk, a
     * loading dialog is shown and the NOTE_BG_PULLED result in onUpdate finishes the job.
     */
    private void loadBackGround(NoteBackground background) {
        mNoteMeta.setBackgroundId(background.getId());
        mNoteMeta.setMetaDirty(true);
        if (!background.isDownload() && 
                !FileUtils.exist(mDataSource.getNoteBackGroundPath(background))) {
            YDocDialogUtils.showLoadingDialog(getYNoteActivity());
            mTaskManager.pullNoteBackground(background);
        } else {
            showBackGround();
        }
    }

    private void showKeyboardIfNeeded() {
        mContentView.showKeyboardIfNeeded();
    }

    /**
     * Clears the previous title and content first. The title comes from EXTRA_TITLE, falling back
     * to EXTRA_SUBJECT. An empty or missing extras bundle leaves the note untouched.
     */
    private void handleActionSendIntent(Intent intent) {
        mTitle = null;
        mContent = null;
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.isEmpty()) {
            return;
        }
        try {
            String tmpTitle = bundle.getString(Intent.EXTRA_TITLE);
            if (!TextUtils.isEmpty(tmpTitle)) {
                mTitle = tmpTitle;
            } else {
                tmpTitle = bundle.getString(Intent.EXTRA_SUBJECT);
                if (!TextUtils.isEmpty(tmpTitle)) {
                    mTitle = tmpTitle;
                }
            }
            boolean isOcr = bundle.getBoolean(EXTRA_FLAG_OCR, false);
            // The OCR text is taken from the intent when present. Otherwise the stored OCR result
            // is taken and then cleared, so it is used only once.
            if(isOcr){
                String tmpContent = bundle.getString(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(tmpContent)) {
                    mContent = tmpContent;
                } else{
                    String ocrContent = OcrUtils.getInstance().getOcrResult();
                    mContent = ocrContent;
                    OcrUtils.getInstance().cleanOcrResult();
                }
                mContentView.setOcrContent(mContent);
                mContentChanged = true;
            } else {
                 mContent = bundle.getString(Intent.EXTRA_TEXT);
                 // Text that NoteSaver recognises as a shared page goes to server-side web
                 // clipping. The local fill-in then happens only if clipping fails.
                 if (NoteSaver.isBrowseIntent(mContent)) {
                    startWebClipping();
                } else {
                    if (mTitle != null) {
                        mTitleView.setText(mTitle);
                    }
                    if (mContent != null) {
                        // Links in the shared text are made clickable before loading. If loading
                        // with the second argument true throws, it is retried with false.
                        mContent = HTMLUtils.addLink(mContent);
                        try {
                            mContentView.loadNote(mContent, true);
                        } catch (Exception e) {
                            mContentView.loadNote(mContent, false);
                        }
                        mContentChanged = true;
                    }
                }
            }
        } finally {
            L.d(this, "Finish extract text notes.");
        }
    }

    private void startWebClipping() {
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = "";
            if (!TextUtils.isEmpty(mContent) && mContent.contains("http"))
                mTitle = mContent.substring(0, mContent.indexOf("http"));
        }
        if (TextUtils.isEmpty(mContent)) {
            mContent = "";
        }
        showDialog(LoadingDialog.class);
        mTaskManager.webClippig(mTitle.trim(), mContent.trim());
    }

    /**
     * Handles task results. Web clipping counts as successful only when the returned type string
     * is "true", and then the screen closes. Any other outcome falls back to putting the shared
     * title and text into the editor and dismissing the loading dialog.
     */
    @Override
    public void onUpdate(int id, BaseData data, boolean succeed) {
        switch (id) {
            case Consts.DATA_TYPE.WEB_CLIPPING:
                if (succeed && ((WebClippingData) data).getType().equals("true")) {
                    L.d(this, "Webclipping in server succeed.");
                    dismissDialog(LoadingDialog.class);
                    UIUtilities.showToast(getActivity(), R.string.webclipping_save_succeed);
                    finish();
                } else {
                    L.d(this, "Webclipping in server failed.");
                    try {
                        if (mTitle != null && mTitleView != null) {
                            mTitleView.setText(mTitle);
                        }
                        if (mContent != null && mContent != null) {
                            mContentView.loadNote(mContent, false);
                        }
                        mContentChanged = true;
                    } finally {
                        L.d(this, "Finish extract text notes.");
                        dismissDialog(LoadingDialog.class);
                    }
                }

                break;
            case Consts.DATA_TYPE.STOP_RECORD:
                mFooter.stopRecord();
                break;
            case Consts.DATA_TYPE.NOTE_BG_UPDATE:
                // The dialog is offered only on first use, after a successful meta pull, and while
                // the fragment is still attached.
                if(!mYNote.hasFirstSetNoteBg() && succeed && isAdded()) {
                    showTryNoteBackgroundDialog();
                }
                break;
            case Consts.DATA_TYPE.NOTE_BG_PULLED:
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                // The pulled background is shown only when it is the one the meta currently points
                // to, so a stale download does not replace a newer choice.
                if(succeed && data != null) {
                    NoteBackground background = (NoteBackground) data;
                    if(background.getId() == mNoteMeta.getBackgroundId()) {
                        showBackGround();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for a null base. Creation happens under LOCK_CREATE_THIRD_PARTY_DIR after
     * re-checking entries. A missing or deleted entry gets a new notebook inserted, and an
     * existing directory is re-read. An existing non-directory entry with that title leaves the
     * result null.
     */
    private NoteBook getThirdPartyFolder(String base, String title) {
        if (base == null) {
            return null;
        }
        NoteBook folder = mDataSource.getNoteBookByTitle(base, title);
        if (folder == null) {
            synchronized (LOCK_CREATE_THIRD_PARTY_DIR) {
                YDocEntryMeta entry = mDataSource.getYDocEntryByTitle(base, title);
                if (entry == null || entry.isDeleted()) {
                    folder = DataFactory.newNotebookMeta(base, title);
                    mDataSource.insertOrUpdateNoteBookMeta(folder);
                } else if (entry.isDirectory()) {
                    folder = mDataSource.getNoteBookByTitle(base, title);
                }
            }
        }
        return folder;
    }

    /**
     * An empty note closes without the base back handling.
     */
    @Override
    public boolean onBackPressed() {
        return checkEmptyContent() ? false : super.onBackPressed();
    }

    @Override
    public boolean onHomePressed() {
        return checkEmptyContent() ? false : super.onHomePressed();
    }
    
    /**
     * A note is empty when the title is blank, no resources are attached, no recording is running,
     * and either the native editor is empty or another editor saw no content or note change. In
     * that case the edit is cancelled and any stored draft is cleared.
     */
    private boolean checkEmptyContent() {
        boolean shouldFinish = false;
        if (mContentView != null) {
            mContentView.hideSoftKeyboard();
        }
        if (TextUtils.isEmpty(mTitleView.getText().toString()) &&
                mNoteDataUnderEdit.mResourceMetaList.size() == 0 && 
                (mFooter == null || !mFooter.isRecording()) &&
                (mContentView.isModeNativieEditor() && mContentView.isEmpty() ||
                (!mContentView.isModeNativieEditor() && !mContentChanged && !mNoteChanged))) {
            shouldFinish = true;
            mCancelled = true;
            DraftManager.clearNoteDraft();
        }
        return shouldFinish;
    }

    /**
     * Without a typed title, the title is the summary up to its first sentence or space separator.
     * With an empty summary, it is a per-action default, with the current time added for
     * handwriting. Other actions get null, which is passed to formatTitle.
     */
    @Override
    public void onNoteContentFetched(String noteContent, String summary, boolean saveOnFecthed) {
        String title = mTitleView.getText().toString();
        L.d(this, "content is " + noteContent);
        if (TextUtils.isEmpty(title)) {
            L.d(this, "title is empty");
            if (!TextUtils.isEmpty(summary)) {
                L.d(this, "content is not empty");
                int idx = summary.length();
                idx = checkIdx(summary.indexOf("\n"), idx);
                idx = checkIdx(summary.indexOf("。"), idx);
                idx = checkIdx(summary.indexOf(" "), idx);
                idx = checkIdx(summary.indexOf("！"), idx);
                idx = checkIdx(summary.indexOf("!"), idx);
                idx = checkIdx(summary.indexOf("？"), idx);
                idx = checkIdx(summary.indexOf("?"), idx);
                title = StringUtils.replaceInvalidTitleChar(summary.substring(0, idx));
            } else {
                Resources res = mYNote.getResources();
                if ("com.youdao.note.action.CREATE_RECORD".equals(fromAction)) {
                    title = res.getString(R.string.empty_record_note);
                } else if ("com.youdao.note.action.CREATE_DOODLE".equals(fromAction)) {
                    title = res.getString(R.string.empty_doodle_note);
                } else if ("com.youdao.note.action.CREATE_GALLARY".equals(fromAction)) {
                    title = res.getString(R.string.empty_gallary_note);
                } else if ("com.youdao.note.action.CREATE_HANDWRITE".equals(fromAction)) {
                    title = res.getString(R.string.empty_handwrite_note) + StringUtils.getCurrentTimeForEmptyNoteName();
                } else if ("com.youdao.note.action.CREATE_SNAPSHOT".equals(fromAction)) {
                    title = res.getString(R.string.empty_camera_note);
                } else if ("com.youdao.note.action.CREATE_TODO".equals(fromAction)) {
                    title = res.getString(R.string.empty_todo_note);
                } else {
                    title = null;
                }
            }
        }
        mNoteMeta.setTitle(YdocUtils.formatTitle(getApplicationContext(), title));
        Note note = getNote();
        note.setBody(noteContent);
        mNoteMeta.setSummary(summary);
        // A save logs how and where the note was created and then saves it. Otherwise a pending
        // web-editor save task runs once and is cleared. In every other case a draft is written.
        if (saveOnFecthed) {
            mLogRecorder.addNote(mNoteMeta, noteType, typeFrom, entryFrom);
            if (isBrowseIntent) {
                mLogRecorder.addWebClipNoteTimes();
                mLogReporter.addLog(LogType.ACTION, "WebClipNote");
            }
            String action = getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action) ||
                    Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                    "com.youdao.note.openapi.THIRD_PARTY_SEND_NOTE".equals(action)){
                mLogRecorder.addTime("SendNoteToAddTimes");
                mLogRecorder.addTime("SendToAddTimes");
                mLogReporter.addLog(LogType.ACTION, "SendNoteToAdd");
                mLogReporter.addLog(LogType.ACTION, "SendToAdd");
            } else {
                mLogReporter.addLog(LogType.ACTION, "AppAdd");
            }
            if ("com.youdao.note.action.CREATE_TEXT".equals(action)
            		|| "com.youdao.note.action.CREATE_TEXT_IN_NOTIFICATION".equals(action)
            		|| "com.youdao.note.action.CREATE_CREATE_TEXT_FROM_THIRD_PARTY".equals(action)) {
                mLogReporter.addLog(LogType.ACTION, "TextNote");
            }
            if("WidgetAddTimes".equals(entryFrom)) {
                mLogReporter.addLog(LogType.ACTION, "WidgetAdd");
            }
            mLogReporter.addLog(LogType.ACTION, "AddFile");
            mLogReporter.addLog(LogType.ACTION, "AddNote");
            saveNote();
        } else if (mEditorSelector.isEnableWebViewEditor() && pendingSaveTask != null) {
            L.d(this, "DG onNoteContentFetched pendingSaveTask execute");
            pendingSaveTask.execute(EmptyInstance.EMPTY_VOIDS);
            pendingSaveTask = null;
        } else {
            saveDraft();
        }
    }

    @Override
    public void viewTodoGroup(String gidAndTids, String tid) {
    }

    /**
     * Builds the import task for third-party content. The background thread disables draft saving
     * and publishes the title and each object. Types 1 and 2 are text and HTML, 3 is an image, and
     * 4 is an attachment that is stored as an image when its path or uri looks like one. Other
     * types are skipped. Any exception makes the result false.
     */
    private AsyncTask<Void, UpdateNoteObject, Boolean> saveThirdPartyNoteTask(
            final YNoteContent thirdPartyContent, final boolean reEdit) {
        return new AsyncTask<Void, UpdateNoteObject, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                disableSaveDraft();

                try {
                    // Update Title
                    String title = thirdPartyContent.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        UpdateNoteObject updateTitleObject = new UpdateNoteObject(UpdateNoteObject.TITLE, title);
                        publishProgress(updateTitleObject);
                    }

                    List<YNoteContentObject> objects = thirdPartyContent.getObjects();
                    for (YNoteContentObject obj : objects) {
                        switch (obj.getType()) {
                            case 1: {
                                YNotePlainTextContent txtContent = (YNotePlainTextContent) obj;
                                UpdateNoteObject updateTextObject = new UpdateNoteObject(
                                        UpdateNoteObject.NORMAL_TEXT, txtContent.getPlainText());
                                publishProgress(updateTextObject);
                                break;
                            }
                            case 2: {
                                YNoteHtmlTextContent htmlContent = (YNoteHtmlTextContent) obj;
                                UpdateNoteObject updateHtmlObject = new UpdateNoteObject(
                                        UpdateNoteObject.HTML_TEXT, htmlContent.getHtmlText());
                                publishProgress(updateHtmlObject);
                                break;
                            }
                            case 3: {
                                YNoteImageContent imgContent = (YNoteImageContent) obj;
                                addImageContent(imgContent.getUri(),imgContent.getPath());
                                break;
                            }
                            case 4: {
                                YNoteAttachment attachment = (YNoteAttachment) obj;
                                Uri attachmentUri = attachment.getUri();
                                if ((attachment.getPath() != null && FileUtils.isImage(attachment.getPath()))
                                    || (attachmentUri != null && FileUtils.isImage(attachmentUri))) {
                                    addImageContent(attachmentUri,attachment.getPath());
                                } else {
                                    addAttachment(attachmentUri, attachment.getPath(), attachment.getName());
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            /**
             * 再次编辑时，分享进来的文件有些需要对对应的资源进行存在检测
             * 如果资源已存在，则直接使用已有的资源
             * */
            private boolean updateExistResource(String path, int resType) {
                // Applies only on re-edit and only to paths inside the resource cache of that
                // type. The id is the text after the cache directory up to the first "-". Example:
                // directory "/res/" and path "/res/ab12-1.jpg" give id "ab12".
                if (null != path && reEdit) {
                    String ynoteResDir = mDataSource.getResourceCache(resType).getDataPath();
                    if (path.startsWith(ynoteResDir)) {
                        String suffix = path.substring(ynoteResDir.length(), path.length());
                        if (!TextUtils.isEmpty(suffix)) {
                            String resourceId = suffix.split("-")[0];
                            // A matched resource is reused without re-downloading. It is published
                            // as ATTACHMENT whatever its type, which works because appendResource
                            // picks the markup from the resource's own type. It is removed from
                            // the map so finishEdit does not delete it.
                            if (mThirdPartyNoteResourceMap.containsKey(resourceId)) {
                                // 替换本地资源为存在的资源
                                BaseResourceMeta resourceMeta = mThirdPartyNoteResourceMap.get(resourceId);
                                resourceMeta.setDirty(true);
                                resourceMeta.setDownloaded(true);
                                UpdateNoteObject updateImageObject = new UpdateNoteObject(
                                        UpdateNoteObject.ATTACHMENT, resourceMeta);
                                publishProgress(updateImageObject);
                                mDataSource.insertOrUpdateResourceMeta(resourceMeta);
                                mThirdPartyNoteResourceMap.remove(resourceId);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            private void addAttachment(Uri attachmentUri, String attachmentPath, String attachmentName) {
              // Needs a uri or a path, and a path alone is turned into a file uri. The size must
              // not exceed getMaxResourceSize and, for non-senior accounts, also
              // getSeniorMaxResourceSize. Oversized files only produce a toast, and a failed copy
              // is printed and skipped.
              if (attachmentUri != null || attachmentPath != null) {
                    // 更新已存在的资源并且不需要在服务器上重新拉去，直接使用
                    if (updateExistResource(attachmentPath, 1)) {
                        return;
                    }

                    if (attachmentUri == null) {
                        File file = new File(attachmentPath);
                        attachmentUri = Uri.fromFile(file);
                    }

                    long fileSize = FileUtils.getFileSize(attachmentUri);
                    if (TextUtils.isEmpty(attachmentName)) {
                        attachmentName = FileUtils.getFileNameFromUri(attachmentUri);
                    }
                    if (fileSize <= mYNote.getMaxResourceSize()
                            && (mYNote.isSeniorAccount() || fileSize <= mYNote.getSeniorMaxResourceSize())) {
                        try {
                            // A new general resource is created, the file is copied to its storage
                            // path, and it is marked downloaded before being published.
                            BaseResourceMeta atta = ResourceUtils.genEmptyResourceMeta(ResourceConsts.TYPE_GENERAL, null);
                            atta.setFileName(attachmentName);
                            String ynotePath = mDataSource.getResourcePath(atta);
                            FileUtils.copyFile(attachmentUri, ynotePath);
                            atta.setLength(fileSize);
                            atta.setDownloaded(true);
                            UpdateNoteObject updateImageObject = new UpdateNoteObject(
                                    UpdateNoteObject.ATTACHMENT, atta);
                            publishProgress(updateImageObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String showText = attachmentName + " " + getResources().getString(R.string.resource_too_large);
                        UIUtilities.showToast(getActivity(), showText, true);
                    }
                }
            }

            // Same checks as addAttachment, but the image is re-saved through ImageUtils with the
            // configured image quality. The toast names the file taken from the uri.
            private void addImageContent(Uri imgUri,final String imagePath) {
                if (null != imgUri || imagePath != null) {
                    // 更新已存在的资源并且不需要在服务器上重新拉去，直接使用
                    if (updateExistResource(imagePath, 0)) {
                        return;
                    }

                    if (null == imgUri) {
                        File file = new File(imagePath);
                        imgUri = Uri.fromFile(file);
                    }

                    long fileSize = FileUtils.getFileSize(imgUri);
                    if (fileSize <= mYNote.getMaxResourceSize() 
                            && (mYNote.isSeniorAccount() || fileSize <= mYNote.getSeniorMaxResourceSize())) {
                        try {
                            BaseResourceMeta img = ImageUtils.saveImage(imgUri, null,
                                    mYNote.getImageQuality(), 1,true);
                            img.setDownloaded(true);
                            UpdateNoteObject updateImageObject = new UpdateNoteObject(
                                    UpdateNoteObject.IMAGE, img);
                            publishProgress(updateImageObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String filename = FileUtils.getFileNameFromUri(imgUri);
                        String showText = filename + " " + getResources().getString(R.string.resource_too_large);
                        UIUtilities.showToast(getActivity(), showText, true);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(UpdateNoteObject... obj) {
                if (obj[0] != null) {
                    switch (obj[0].getContentType()) {
                        case UpdateNoteObject.TITLE:
                            String title = (String) obj[0].getContentObj();
                            mTitleView.setText(title);
                            break;
                        case UpdateNoteObject.NORMAL_TEXT:
                            String txtContent = (String) obj[0].getContentObj();
                            mThirdPartyNoteBody.append("<div class=\"tpynoteplaintext\" >"
                                    + HTMLUtils.escAndEncodeHTMLForPlaneText(txtContent) + "</div>");
                            mThirdPartySummaryBuffer.append(txtContent);
                            break;
                        case UpdateNoteObject.HTML_TEXT:
                            String htmlContent = (String) obj[0].getContentObj();
                            mThirdPartyNoteBody.append("<div class=\"tpynotehtmltext\" >"
                                    + htmlContent + "</div>");
                            mThirdPartySummaryBuffer.append(htmlContent);
                            break;
                        case UpdateNoteObject.IMAGE:
                            BaseResourceMeta imgMeta = (BaseResourceMeta) obj[0].getContentObj();
                            appendResource(imgMeta);
                            break;
                        case UpdateNoteObject.ATTACHMENT: {
                            BaseResourceMeta attachmentMeta = (BaseResourceMeta) obj[0].getContentObj();
                            appendResource(attachmentMeta);
                            break;
                        }
                    }
                }
            }

            // Links the resource to the current note and adds it to the edit list before building
            // markup. Images, doodles and handwriting become an img tag with thumbnail path,
            // length and id. General files and audio are serialized and flag the note as having
            // attachments. A serialization failure, or any other type, appends an empty string.
            private void appendResource(BaseResourceMeta resourceMeta) {
                Note note = getNote();
                resourceMeta.setNoteId(note.getNoteId());
                mNoteDataUnderEdit.mResourceMetaList.add(resourceMeta);
                String attachTag = "";
                switch (resourceMeta.getType()) {
                    case ResourceConsts.TYPE_IMAGE:
                    case ResourceConsts.TYPE_DOODLE:
                    case ResourceConsts.TYPE_HANDWRITE:
                        attachTag = String
                                .format("<img border=\"0\" src=\"%s\" filelength=\"%d\" id=\"%s\"  class=\"android-resource-img\" " +
                                        "onclick=\"window.View.viewResource('%s')\" /></br><span>&nbsp;</br></span>",
                                        mDataSource.getThumbnailPath(resourceMeta), resourceMeta.getLength(),
                                        resourceMeta.getResourceId(), resourceMeta.getResourceId());
                        attachTag = "<div class=\"tpynoteimage\"+> " + attachTag + "</div>";
                        break;
                    case ResourceConsts.TYPE_GENERAL:
                    case ResourceConsts.TYPE_AUDIO:
                        try {
                            attachTag = HTMLUtils.serilizeHtml(resourceMeta, null, null);
                            attachTag = "<div class=\"tpynoteattachment\"+> " + attachTag + "</div>";
                            note.getNoteMeta().setHasAttachment();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                mThirdPartyNoteBody.append(attachTag);
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    // Only for the dictionary package with an existing note id. Notes in the
                    // daily-sentence notebook keep the body as is. Others are styled as "word" in
                    // the net-dictionary notebook and as "article" everywhere else. All other
                    // senders just have a leading style block removed.
                    if( mPackageInfo != null && getNoteId() != null
                        && TextUtils.equals("com.youdao.dict", mPackageInfo.mPackage)){
                        NoteBook nb = mDataSource.getNoteBookById(mNoteDataUnderEdit.mNoteBookId);
                        String type = "article";
                        if(nb != null && TextUtils.equals(getString(R.string.word_net_dict), nb.getTitle())) {
                            type = "word";
                        }
                        if (nb != null && TextUtils.equals(getString(R.string.daily_sentence), nb.getTitle())) {
                            createNote(mThirdPartyNoteBody.toString());
                        } else {
                            fetchDictNoteContent(mThirdPartyNoteBody.toString(), type);
                        }
                    } else {
                        createNote(stripStyle(mThirdPartyNoteBody.toString()));
                    }
                } else {
                    dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                }
            }

            // The leading style block is removed first. AddDictStyle then reads the html and type
            // through the callback and returns styled HTML to createNote.
            private void fetchDictNoteContent(String article, final String type) {
                final String html = HTMLUtils.stripMatcher(pattern,article);
                AddDictStyle.getInstance().addStyle(new AddDictStyle.AddDictStyleCallback() {
                    @Override
                    public void onAddStyle(String html,String type) {
                        createNote(html);
                    }

                    @Override
                    public String getType() {
                        return type;
                    }

                    @Override
                    public String getHtml() {
                        return html;
                    }
                });
            }

            // The summary is extracted with limit 100 from the style-stripped summary buffer.
            // mContentFromText is cleared, and onNoteContentFetched is called with save set to
            // true, so the full title, logging and save path runs.
            private void createNote(String content) {
                String summary = HTMLUtils.extractSummary(stripStyle(mThirdPartySummaryBuffer.toString()), 100);
                mContentFromText = false;
                onNoteContentFetched(content, summary, true);
            }
        };
    }

    /**
     * Matches a text/css style block only at the very start of the string. DOTALL lets it span
     * lines, the lazy match ends at the first closing tag, and case is ignored.
     */
    private static Pattern pattern = Pattern.compile("^<style type=\"text/css\">.*?</style>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private String stripStyle(String str) {
        return HTMLUtils.stripMatcher(pattern, str);
    }

    /**
     * Carries one item from doInBackground to onProgressUpdate. Codes 1 to 4 match the content
     * object types handled in doInBackground, and TITLE is -1.
     */
    private class UpdateNoteObject {
        private int mContentType;
        Object mContentObject;
        public static final int TITLE = -1;
        public static final int NORMAL_TEXT = 1;
        public static final int HTML_TEXT = 2;
        public static final int IMAGE = 3;
        public static final int ATTACHMENT = 4;

        public UpdateNoteObject(int type, Object obj) {
            mContentType = type;
            mContentObject = obj;
        }

        public int getContentType() {
            return mContentType;
        }

        public Object getContentObj() {
            return mContentObject;
        }
    }

    /**
     * After the base finish, third-party resources that were never reused are removed from
     * storage. Third-party saves broadcast success and are logged with the app name.
     */
    @Override
    protected void finishEdit(boolean saveNote) {
        super.finishEdit(saveNote);
        if (!mThirdPartyNoteResourceMap.isEmpty()) {
            for (BaseResourceMeta meta : mThirdPartyNoteResourceMap.values()) {
                meta.remove(mDataSource);
            }
        }
        if (mIsFromThirdParty) {
            sendLocalBroadcast("com.youdao.note.action.THIRD_PARTY_SAVE_NOTE_SUCCESS");
            mLogRecorder.addTime("SdkNoteTimes");
            mLogRecorder.sdkSaveCreateNoteTime(mAppName);
            L.d(this, "sdkSaveCreateNoteTime : " + mAppName);
        }
        // Opening from a notification returns to the main note list, but only without a pin lock
        // and while still attached.
        if(isFromNotification && !mYNote.isPinlockEnable() && isAdded()) {
            LaunchUtils.startMainActivityViewAllNote(getActivity(), true);
        }
    }

    /**
     * Progress dialog shown during web clipping with the saving message.
     */
    public static class LoadingDialog extends ProgressDialogFragment {

        public LoadingDialog() {
            super(true);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.saving_note_running);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Return from the upgrade flow started for a paid background. If the account is now
            // senior, the remembered background is applied and logged. Otherwise nothing changes.
            case 94:
                if(mYNote.isSeniorAccount() && mTriedVipBackground != null) {
                    mLogRecorder.addTime("VIPBackgroundTimes");
                    mLogReporter.addLog(LogType.ACTION, "VIPBackground");
                    mYNote.setLastNoteBackgroundId(mTriedVipBackground.getId());
                    loadBackGround(mTriedVipBackground);
                }
                break;
            case ActivityConsts.REQUEST_CODE.YDOC_MOVE:
                // A successful move that returned data is counted as a folder change.
                if(resultCode == Activity.RESULT_OK && data != null) {
                    mLogRecorder.addTime("ChangeFolderTimes");
                    mLogReporter.addLog(LogType.ACTION, "ChangeFolder");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the root layout and gives it a transparent background.
     */
    public void setFragmentInvisible() {
        View layout = findViewById(R.id.layout);
        layout.setVisibility(View.GONE);
        layout.setBackgroundResource(R.drawable.transparent_selector);
    }

    /**
     * After the base save, the notebook is remembered as the last used one, unless the meta
     * carries a non-empty SDK key.
     */
    @Override
    protected void saveNote() {
        super.saveNote();
        if (mNoteMeta == null || TextUtils.isEmpty(mNoteMeta.getSDKKey())) {
            // save the last note book
            Configs.getInstance().set("last_note_book", getNoteBookId());
            L.i(this, "set last note book : " + getNoteBookId());
        }
    }
}
