package com.youdao.note.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.AlbumListActivity;
import com.youdao.note.activity2.FileBrowserActivity;
import com.youdao.note.activity2.ImageGalleryActivity;
import com.youdao.note.activity2.TodoGroupActivity;
import com.youdao.note.activity2.delegate.AddResourceDelegate;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.activity2.resource.DoodleActivity;
import com.youdao.note.activity2.resource.HandwritingActivity;
import com.youdao.note.activity2.resource.ImageNoteActivity;
import com.youdao.note.activity2.resource.ScanImageNoteActivity;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteDataUnderEdit;
import com.youdao.note.data.NoteDraft;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.AudioResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.service.EditNoteBackgroudService;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.EditFooterBar;
import com.youdao.note.ui.EditorKeybordHelper;
import com.youdao.note.ui.NewEditFooterBar;
import com.youdao.note.ui.ResourceButton;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.richeditor.YNoteRichEditor;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorActionListener;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorCommandFactory;
import com.youdao.note.ui.richeditor.bulbeditor.QueryCmdUsableCallback;
import com.youdao.note.ui.richeditor.bulbeditor.TableCellData;
import com.youdao.note.ui.skitch.ISkitchMeta;
import com.youdao.note.ui.skitch.doodle.DoodleMeta;
import com.youdao.note.ui.skitch.handwrite.AdaptEditorLayout;
import com.youdao.note.ui.skitch.handwrite.HandwriteMeta;
import com.youdao.note.ui.skitch.tool.PaintSliderView2;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;
import org.json.JSONObject;

/**
 * Implements the footer, rich-editor, broadcast and background-service callback interfaces, so all
 * of those components call back into this one object. Subclasses only add obtainNote and whatever
 * layout-specific behaviour they need on top.
 */
public abstract class BaseEditNoteFragment extends YNoteFragment implements
        EditFooterBar.EditActionListener, View.OnClickListener, AddResourceDelegate.IAddResource,
        BroadcastConfig.BroadcastCallback, EditFooterBar.HandWriteListener, IEditNoteFragment,
        EditNoteBackgroudService.INoteAutoSaver, YNoteRichEditor.RichEditCallback {

    /**
     * The four format arguments are the thumbnail path, the file length (a long, for %d), the
     * element id and the resource id again for the onclick handler. Only the plain web editor mode
     * uses this template, both when saving and when writing a draft.
     */
    protected static final String THUMBNAIL_TEMPLATE = "<img border=\"0\" src=\"%s\" filelength=\"%d\" id=\"%s\"  class=\"android-resource-img\" onclick=\"window.View.viewResource('%s')\" /></br><span>&nbsp;</br></span>";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and initDataIfNeed.
     */
    private static final String BUNDLE_NOTE_META = "BUNDLE_NOTE_META";
    private static final String BUNDLE_NOTE_ID = "BUNDLE_NOTE_ID";
    private static final String BUNDLE_WAIT_RESULT = "waitForResult";
    /**
     * Period of the draft timer in milliseconds; mSavingHandler re-posts itself with this delay
     * after every tick.
     */
    private static final long CHECK_SAVE_DRAFT_INTERVAL = 10000;
    /**
     * Vertical scroll distance in pixels, measured from the last recorded scroll position.
     * Dragging past it in the native editor hides the soft keyboard.
     */
    private static final int SCROLL_DELTA_HIDE_INPUT = 100;
    private static final int MESSAGE_SAVE_DRAFT = 1;
    /**
     * Message code for mHandler only. It never reaches mSavingHandler or mImageLoadHandler, so its
     * value does not need to differ from theirs.
     */
    private static final int MSG_AUTO_SAVE = 100000;

    protected ScrollView mScrollView;
    protected Note mCachedNote;
    protected YNoteRichEditor mContentView;
    protected TextView mTitleView;
    protected ResourceButton mResourceButton;
    protected EditFooterBar mFooter;
    private EditorKeybordHelper mEditorKeybordHelper;
    protected NewEditFooterBar mNewEditFooterBar;
    private YNoteDialog mWrongFileNameWarningDialog;
    protected NoteDataUnderEdit mNoteDataUnderEdit;
    protected String mNoteID;
    protected NoteMeta mNoteMeta;
    /**
     * When true, a RESULT_CANCELED from any child activity finishes this fragment in
     * onActivityResult. Any other result, and a finished recording, reset it to false.
     */
    protected boolean mIntentDispatehced = false;
    /**
     * Counts how many times photos were added one at a time and in batches. appendResources hands
     * both totals to the log recorder and turns each non-zero total into one log entry.
     */
    private int mAddSinglePhotoTimes = 0;
    private int mAddMultiPhotoTimes = 0;
    /**
     * Draft ticks since the last completed draft. The save-draft tips are broadcast only once
     * mCurSaveDraftTime exceeds SHOW_SAVE_DRAFT_TIPS_INTERVAL, which means from the second timed
     * draft on, and SavingDraftTask resets the counter to 0.
     */
    private int SHOW_SAVE_DRAFT_TIPS_INTERVAL = 1;
    private int mCurSaveDraftTime = 0;
    /**
     * Set by any title or body edit and by most child-activity results. Cleared only by
     * SavingDraftTask. It drives both the timed draft and the choice between saving and discarding
     * on exit.
     */
    protected boolean mContentChanged = false;
    /**
     * Set once a draft has been written. After that, leaving the screen still saves even if
     * nothing was edited since the draft.
     */
    protected boolean mNoteChanged = false;
    protected boolean mCancelled = false;
    /**
     * mSaveNoteCalled blocks further drafts, auto-saves and repeated back presses once a real save
     * has started. mSaveDraftCalled is true only while SavingDraftTask is running.
     */
    private boolean mSaveNoteCalled = false;
    private boolean mSaveDraftCalled = false;
    private boolean mEnableDraftSave = true;
    /**
     * True only between this fragment's first onResume and the next AUTO_SAVE broadcast it
     * receives. This lets the fragment ignore the broadcast it sent itself.
     */
    private boolean mTopEditFragment = false;
    /**
     * Marks a save triggered by a broadcast or the background service rather than by the user. It
     * suppresses the progress dialog, the result toasts, and saving an empty body.
     */
    private boolean mAutoSaving = false;
    private EditNoteBackgroudService mBackgroundService;
    private AdaptEditorLayout mWriteViewLayout = null;
    /**
     * When true, the body is treated as plain text on save. In the native editor newlines become
     * <br />; in non-bulb modes an empty body becomes &nbsp; and links are added.
     */
    protected boolean mContentFromText = true;
    protected boolean mIsFromThirdParty = false;
    protected boolean mIgnoreAutoSaveTipsFirstResume = false;
    /**
     * Set by every startActivityForResult call and kept across recreation. recoverFromStateOrDraft
     * returns it when no draft exists, so a recreated fragment that was waiting for a child result
     * stays open.
     */
    protected boolean mWaitingForResult = false;
    private boolean mHandwriteViewShow = false;
    protected boolean mIsNewNote = false;

    protected EditorUtils.EditorSelector mEditorSelector = new EditorUtils.EditorSelector();

    /**
     * Static, so it is shared by every editor instance. It holds the note id of the editor that
     * resumed most recently, and older editors compare against it when the AUTO_SAVE broadcast
     * arrives.
     */
    private static String gCurrentId;
    private View mRootView = null;
    protected boolean mIsDraftReEdit = false;
    /**
     * True when onCreate received a saved-instance bundle; initNote then recovers from the draft
     * instead of loading by id.
     */
    private boolean mFromState = false;
    /**
     * Editor mode read from a recovered draft. Mode 4 selects the bulb editor, 3 the web editor,
     * and anything else the native editor.
     */
    protected int mDraftEditorType = 0;

    /**
     * Draft timer. Each tick re-posts itself, and it writes a draft through obtainNote(false) only
     * when content changed and no save, draft, cancel or title-focus lock is active.
     * initDataIfNeed starts it and clearHandlerMSG stops it.
     */
    private Handler mSavingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SAVE_DRAFT) {
                if (mContentChanged && !mSaveNoteCalled && !mSaveDraftCalled &&
                        !mCancelled && mEnableDraftSave) {
                    mCurSaveDraftTime ++;
                    // Example trace: the first qualifying tick makes the counter 1, which is not
                    // above 1, so no broadcast. The second makes it 2, and the
                    // ACTION_SAVE_NOTE_DRAFT broadcast goes out.
                    if (mCurSaveDraftTime > SHOW_SAVE_DRAFT_TIPS_INTERVAL) {
                        mYNote.sendLocalBroadcast("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT");
                    }
                    obtainNote(false);
                }
            }
            // Re-posted unconditionally, so the timer keeps running while drafts are blocked and
            // resumes writing as soon as the conditions allow it.
            mSavingHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFT,
                    CHECK_SAVE_DRAFT_INTERVAL);
        }
    };

    private boolean mFirstTimeResume = true;

    /**
     * The most recently started save or draft task; saveDraft and saveNote replace it each time.
     */
    private AsyncTask<Void, Void, Boolean> savingTask = null;

    /**
     * Message codes removed from mSavingHandler in clearHandlerMSG.
     */
    private static final int[] MSG_TYPE_ARRAY_SAVING_HANDLER = {
        MESSAGE_SAVE_DRAFT
    };

    /**
     * Restores the note meta and id from the bundle first. initDataIfNeed must run before
     * initNote, because initNote reads the NoteDataUnderEdit lists that initDataIfNeed obtains
     * from the background service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mNoteMeta = savedInstanceState.containsKey(BUNDLE_NOTE_META) ? (NoteMeta) savedInstanceState
                    .getSerializable(BUNDLE_NOTE_META) : null;
            mNoteID = savedInstanceState.containsKey(BUNDLE_NOTE_ID) ? (String) savedInstanceState
                    .getSerializable(BUNDLE_NOTE_ID) : null;
            mFromState = true;
        }
        setHasOptionsMenu(true);
        initDataIfNeed(savedInstanceState);
        initNote();
    }

    /**
     * Toggled around title focus and table-cell editing. While draft saving is disabled the timer
     * skips drafts, and a running SavingDraftTask deletes the draft file it just wrote.
     */
    public void enableSaveDraft() {
        mEnableDraftSave = true;
    }

    public void disableSaveDraft() {
        mEnableDraftSave = false;
    }

    /**
     * Writes a draft only when getOwnerId is empty, which includes the case where mNoteMeta is
     * null. Synchronized so that concurrent callers do not interleave replacing savingTask.
     */
    public synchronized void saveDraft() {
        if (TextUtils.isEmpty(getOwnerId())) {
            savingTask = newSavingDraftTask();
            savingTask.execute(EmptyInstance.EMPTY_VOIDS);
        }
    }

    /**
     * Rebuilds the editing session from the draft file, passing the four edit lists to the draft
     * reader. Returns true when a draft was found. With no draft it clears the draft file and
     * returns mWaitingForResult; on any exception it clears the draft file and returns false.
     */
    protected boolean recoverFromStateOrDraft() {
        try {
            NoteDraft ndDraft = DraftManager.readNoteFromDraftFile(
                mNoteDataUnderEdit.mResourceMetaList,
                mNoteDataUnderEdit.mRemovedResMetaList, mNoteDataUnderEdit.mNewTodoGroups,
                mNoteDataUnderEdit.mEditedTodogroups);

            if (ndDraft != null) {
                // A draft whose note id is not in the database gets a fresh NoteMeta(false). Its
                // id, notebook, title and background are then copied from the draft.
                mNoteMeta = mDataSource.getNoteMetaById(ndDraft.getNoteId());
                if (mNoteMeta == null) {
                    mNoteMeta = new NoteMeta(false);
                }
                mNoteMeta.setNoteId(ndDraft.getNoteId());
                mNoteMeta.setNoteBook(ndDraft.getNoteBook());
                mNoteMeta.setTitle(ndDraft.getTitle());
                mNoteMeta.setBackgroundId(ndDraft.getBackgroundId());

                for (TodoGroup tg : mNoteDataUnderEdit.mNewTodoGroups) {
                    tg.setNoteMeta(mNoteMeta);
                }
                for (TodoGroup tg : mNoteDataUnderEdit.mEditedTodogroups) {
                    tg.setNoteMeta(mNoteMeta);
                }

                getActionBar().setTitle(mNoteMeta.getTitle());
                Note note = new Note(false);
                note.setNoteMeta(mNoteMeta);
                String body = ndDraft.getBody();
                // A pending recording counts only when its id is not empty, is not "noid" (the
                // value onRecordFinished stores), and no recording is running. Its audio is added
                // only for a draft from the native editor, and only if the audio file exists on
                // disk.
                String currentRecordId = mYNote.getCurrentRecordId();
                if (!TextUtils.isEmpty(currentRecordId)
                        && !"noid".equals(currentRecordId)
                        && !mYNote.isRecording()) {
                    if (!mEditorSelector.isEnableWebViewEditor() &&
                                ndDraft.getEditorMode() != YNoteRichEditor.MODE_RICH_HTML_WEB_EDITOR) {
                        BaseResourceMeta audioMeta = ResourceUtils
                            .genEmptyResourceMeta(ResourceConsts.TYPE_AUDIO,
                                getOwnerId());
                        audioMeta.setResourceId(currentRecordId);
                        audioMeta.setNoteId(note.getNoteId());
                        String absolutePath = mYNote.getDataSource()
                        .getResourcePath(audioMeta);
                        File file = new File(absolutePath);
                        if (file.exists()) {
                            mNoteDataUnderEdit.mResourceMetaList.add(audioMeta);
                            body += HTMLUtils.serilizeHtml(audioMeta, null, null);
                        }
                    }
                }
                note.setBody(body);

                // Caching the rebuilt note makes getNote return the draft body instead of
                // reloading the note from the database.
                mCachedNote = note;

                mIsDraftReEdit = true;
                mDraftEditorType = ndDraft.getEditorMode();

                // Marked as changed so that leaving the screen saves the recovered draft instead
                // of discarding it.
                mContentChanged = true;
                // Example: a draft written in mode 4 stamps editor type 1 on the meta and turns on
                // both web and bulb, so onCreateView inflates the bulb layout and calls
                // initEditorMode(4). Mode 3 turns on web only; other modes turn both off.
                if (mDraftEditorType == 4) {
                    mNoteMeta.setEditorType(1);
                    mEditorSelector.setEnableBulbWebViewEditor(true);
                    mEditorSelector.setEnableWebViewEditor(true);
                } else if (mDraftEditorType == 3) {
                    mEditorSelector.setEnableBulbWebViewEditor(false);
                    mEditorSelector.setEnableWebViewEditor(true);
                } else {
                    mEditorSelector.setEnableBulbWebViewEditor(false);
                    mEditorSelector.setEnableWebViewEditor(false);
                }
                return true;
            } else {
                DraftManager.clearNoteDraft();
                return mWaitingForResult;
            }
        } catch (Exception e) {
            DraftManager.clearNoteDraft();
            return false;
        }
    }

    protected void setEditorDataSource() {
        Map<String, BaseResourceMeta> brMap = new HashMap<String, BaseResourceMeta>();
        for (BaseResourceMeta brm : mNoteDataUnderEdit.mResourceMetaList) {
            brMap.put(brm.getResourceId(), brm);
        }
        Map<String, TodoGroup> tgMap = new HashMap<String, TodoGroup>();
        for (TodoGroup tg : mNoteDataUnderEdit.mNewTodoGroups) {
            tgMap.put(tg.getId(), tg);
        }
        for (TodoGroup tg : mNoteDataUnderEdit.mEditedTodogroups) {
            tgMap.put(tg.getId(), tg);
        }
        mContentView.setEditorDataSource(new YNoteRichEditor.EditorDataSource(brMap, tgMap));
    }

    /**
     * Resolution order: recreated fragments recover from the draft, or finish if recovery fails. A
     * "draft_note" extra tries the draft first. Otherwise the note id comes from the arguments,
     * then the intent. A found id loads its meta, and with no id at all the draft file is tried
     * once more.
     */
    private void initNote() {
        mIsDraftReEdit = false;
        if (mFromState) {
            if (!recoverFromStateOrDraft()) {
                finish();
            }
        } else if (mNoteMeta == null) {
            String noteDraft = getIntent().getStringExtra("draft_note");
            if (noteDraft != null && recoverFromStateOrDraft()) {
                return;
            }
            String noteId = null;
            if (getArguments() != null) {
                noteId = getArguments().getString("noteid");
            }
            if (noteId == null) {
                noteId = getIntent().getStringExtra("noteid");
            }
            if (noteId != null) {
                mNoteMeta = mDataSource.getNoteMetaById(noteId);
                // An id without a database meta returns before mNoteID is assigned, leaving both
                // mNoteMeta and mNoteID null.
                if (mNoteMeta == null) {
                    return;
                }
                L.d(this, "Enter NoteDetail " + mNoteMeta);
                getActionBar().setTitle("");
                YNoteFontManager.setTypeface(getActionBar());
            } else {
                if (recoverFromStateOrDraft()) {
                    return;
                }
            }
            this.mNoteID = noteId;
        }
    }

    /**
     * Registers this fragment with the background service under hashCode(); finish releases it
     * with the same key. On a fresh create mNoteMeta is still null here, so getOwnerId is empty
     * and the draft timer starts.
     */
    protected void initDataIfNeed(Bundle savedInstanceState) {
        mBackgroundService = EditNoteBackgroudService.getInstance();
        if (null == mBackgroundService) {
            finish();
            return;
        } else {
            mNoteDataUnderEdit = mBackgroundService.enterEdit(hashCode(), this);
            if (savedInstanceState != null) {
                mWaitingForResult = savedInstanceState.getBoolean(BUNDLE_WAIT_RESULT);
            }
            if (TextUtils.isEmpty(getOwnerId())) {
                mSavingHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFT,
                        CHECK_SAVE_DRAFT_INTERVAL);
            }
        }
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        // Subscribes to AUTO_SAVE_NOTE, the broadcast each editor sends on its first resume.
        return super.onCreateBroadcastConfig()
            .addConfig("com.youdao.note.action.AUTO_SAVE_NOTE", this);
    }

    /**
     * 收到广播后自动进行自动保存
     *
     * @param intent
     */
    @Override
    public void onBroadcast(Intent intent) {
        // An editor open on the same note id as the newest editor closes. Any other editor saves
        // silently. The sender skips its own broadcast, and the flag is cleared afterwards so it
        // handles later broadcasts.
        if (intent.getAction().equals("com.youdao.note.action.AUTO_SAVE_NOTE") && !mTopEditFragment) {
            // 本地ID和创建ID相同时关闭编辑页面，否者保存笔记
            if (mNoteMeta != null && gCurrentId != null && gCurrentId.equals(mNoteMeta.getNoteId())) {
                finish();
            } else {
                mAutoSaving = true;
                onSaveButtonClick();
            }
        }
        mTopEditFragment = false;
    }

    /**
     * The layout is chosen by subclass type and editor mode. The bulb check comes first because
     * bulb mode also has the web flag set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this instanceof EditNoteFragment) {
            if (mEditorSelector.isEnableBulbWebViewEditor()) {
                mRootView = inflater.inflate(R.layout.fragment_edit_note_linear_bulb, container, false);
            } else if (mEditorSelector.isEnableWebViewEditor()) {
                mRootView = inflater.inflate(R.layout.fragment_edit_note_linear, container, false);
            } else {
                mRootView = inflater.inflate(R.layout.fragment_edit_note, container, false);
            }
        } else if (this instanceof TextNoteFragment) {
            if (mEditorSelector.isEnableBulbWebViewEditor()) {
                mRootView = inflater.inflate(R.layout.fragment_text_note_linear_bulb, container, false);
            } else if (mEditorSelector.isEnableWebViewEditor()) {
                mRootView = inflater.inflate(R.layout.fragment_text_note_linear, container, false);
            } else {
                mRootView = inflater.inflate(R.layout.fragment_text_note, container, false);
            }
        }
        if (mRootView != null) {
            // Only the native layouts contain the scroll view. Returning false leaves the touch
            // for the scroll view to handle normally.
            if (!mEditorSelector.isEnableWebViewEditor()) {
                mScrollView = (ScrollView) mRootView.findViewById(R.id.note_scroll);
                mScrollView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Releasing the finger records the scroll position and starts polling for
                        // the scroll to stop, which then reloads visible images. Moving more than
                        // 100 px from the recorded position hides the keyboard.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            mImageLoadHandler.removeMessages(MSG_CHECK_SCROLL_STOP);
                            mLastScrollY = mScrollView.getScrollY();
                            mImageLoadHandler.sendEmptyMessageDelayed(MSG_CHECK_SCROLL_STOP, TIME_MSG_CHECK_INTERVAL);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (Math.abs(mScrollView.getScrollY() - mLastScrollY) > SCROLL_DELTA_HIDE_INPUT) {
                                // 隐藏软键盘
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);
                            }
                        }
                        return false;
                    }
                });
            }

            mContentView = (YNoteRichEditor) mRootView.findViewById(R.id.note_content);

            // These mode numbers are the same values the draft records, so a reopened draft comes
            // back in the editor it was written with.
            if (mEditorSelector.isEnableBulbWebViewEditor()) {
                mContentView.initEditorMode(4);
            } else if (mEditorSelector.isEnableWebViewEditor()) {
                mContentView.initEditorMode(3);
            } else {
                mContentView.initEditorMode(1);
            }

            mWriteViewLayout = (AdaptEditorLayout) mRootView.findViewById(R.id.write_view_layout);
            // The handwriting area only exists in some layouts. The single or double layout
            // preference is read separately for pads and phones before the area is sized.
            if (mWriteViewLayout != null) {
                if (mWriteViewLayout.isPad()) {
                    mUseDoubleLayout = mYNote.padUseDoubleHandwrite();
                } else {
                    mUseDoubleLayout = mYNote.phoneDoubleHandwrite();
                }
                initHandwriteLayout();
                mWriteViewLayout.setHandWriteCanvas(mContentView);

                PaintSliderView2 sliderView = (PaintSliderView2) mRootView.findViewById(R.id.handwrite_paint_slider);
                sliderView.setSkitchCanvas(mContentView);
            }
        }

        mTitleView = (TextView) mRootView.findViewById(R.id.note_title);
        // New notes keep the layout's empty title instead of showing a formatted stored title.
        if (mTitleView != null && !mIsNewNote) {
            mTitleView.setText(YdocUtils
                    .getShowingNoteTitleInViewOrEditPage(mNoteMeta.getTitle()));
        }
        showBackGround();
        return mRootView;
    }

    /**
     * Shows a custom background only when the id is not blank, is not "d-00", and the note is the
     * user's own or its owner's VIP state is 1. The bitmap is tiled in both directions; a missing
     * file only logs and keeps the default background.
     */
    protected void showBackGround() {
        String backgroundId = mNoteMeta.getBackgroundId();
        if (!StringUtils.isBlank(backgroundId) && !backgroundId.equals("d-00")) {
            if (mNoteMeta.isMyData() || mNoteMeta.getOwnerVipState() == 1) {
                NoteBackground background = mDataSource.getNoteBackgroundById(backgroundId);
                if (background != null) {
                    String path = mDataSource.getNoteBackGroundPath(background);
                    mContentView.setBackGround(path);
                    try {
                        Bitmap bitmap = ImageUtils.getBitmapFromUri(path, true);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        drawable.setDither(true);
                        mRootView.setBackgroundDrawable(drawable);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Final, so subclasses extend handleActivityCreated instead and this super call cannot be
     * skipped.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handleActivityCreated(savedInstanceState);
    }

    protected boolean handleActivityCreated(Bundle savedInstanceState) {
        // Must run before the listeners below, because the focus listener uses the footer bars
        // that initControls looks up.
        initControls();

        mTitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any title keystroke counts as a content change, for both drafts and the save
                // decision.
                mContentChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes the formatted title into the cached note so that drafts and saves pick it
                // up without reading the view.
                Note note = getNote();
                if (note != null) {
                    note.setTitle(YdocUtils.formatTitle(getApplicationContext(), s.toString()));
                }
            }
        });
        mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the title has focus, draft saving is paused and the footer is hidden;
                // losing focus restores both. In non-bulb modes nothing changes while the footer
                // is in its audio state.
                if (mContentView != null && v != null && isVisible()) {
                    if (mEditorSelector.isEnableBulbWebViewEditor()) {
                        if (hasFocus) {
                            disableSaveDraft();
                            mContentView.onFocusTitle();
                            mNewEditFooterBar.setVisibility(View.GONE);
                            mTitleView.requestFocus();
                            // Bulb mode switches the window to adjust-resize while the title is
                            // edited. The new footer's format and insert panels switch it to
                            // adjust-pan.
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else {
                            enableSaveDraft();
                            mNewEditFooterBar.setVisibility(View.VISIBLE);
                        }
                    } else if (!mFooter.inAudioState()) {
                        if (mEditorSelector.isEnableWebViewEditor()) {
                            if (hasFocus) {
                                disableSaveDraft();
                                mContentView.onFocusTitle();
                                if (!mFooter.inAudioState()) {
                                    mFooter.setVisibility(View.GONE);
                                }
                                mTitleView.requestFocus();
                            }  else {
                                enableSaveDraft();
                                mFooter.setVisibility(View.VISIBLE);
                                mContentView.onBlurTitle();
                            }
                        } else {
                            if (hasFocus) {
                                disableSaveDraft();
                                mContentView.onFocusTitle();
                                mFooter.setVisibility(View.GONE);
                            } else {
                                enableSaveDraft();
                                mFooter.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Bulb mode wires the new footer bar and keyboard helper and leaves mFooter null. Every other
     * mode wires EditFooterBar to this fragment and leaves mNewEditFooterBar null, which is why
     * later code checks mFooter before use.
     */
    protected void initControls() {
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
            mNewEditorActionListener = new NewEditorActionListener();
            mNewBulbEditorActionListener = new NewBulbEditorActionListener();
            mNewEditFooterBar = (NewEditFooterBar) findViewById(R.id.edit_bar);
            mNewEditFooterBar.setActivity(getYNoteActivity());
            mNewEditFooterBar.setEditActionListener(mNewEditorActionListener);
            mNewEditFooterBar.setBulbEditorActionListener(mNewBulbEditorActionListener);
            mEditorKeybordHelper = new EditorKeybordHelper(
                getYNoteActivity(), mRootView, mNewEditFooterBar, mContentView);
        } else {
            mFooter = (EditFooterBar) findViewById(R.id.edit_footer);
            mFooter.setActionListener(this);
            mFooter.setHandWriteListener(this);
        }
    }

    /**
     * Discards the session. mCancelled stops later drafts and auto-saves, the draft file is
     * cleared, and every resource added in this session is deleted from the data source.
     */
    public void cancleEdit() {
        try {
            mCancelled = true;
            DraftManager.clearNoteDraft();
            for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                mDataSource.deleteResource(meta);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Undo and redo are logged and sent to the bulb editor as commands. The notebook case falls
     * through to an empty default.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_complete_text:
                mContentView.hideEditMenu();
                getYNoteActivity().onBackPressed();
                break;
            case R.id.actionbar_redo_view:
                mLogRecorder.addRedoTimes();
                mLogReporter.addLog(LogType.ACTION, "Redo");
                mContentView.hideEditMenu();
                mNewBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createRedoCommand());
                break;
            case R.id.actionbar_undo_view:
                mLogRecorder.addUndoTimes();
                mLogReporter.addLog(LogType.ACTION, "Undo");
                mContentView.hideEditMenu();
                mNewBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createUndoCommand());
                break;
            case R.id.notebook:
                if (!mYNote.isLogin()) {
                    break;
                }
            default:
            }
    }

    private ImageView mMenuUndo;

    private ImageView mMenuRedo;

    private NewEditorActionListener mNewEditorActionListener;
    private NewBulbEditorActionListener mNewBulbEditorActionListener;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that repeated invalidation does not stack items. In bulb
        // mode undo and redo start disabled until onBulbEditorStateChange reports them usable.
        menu.clear();
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
            inflater.inflate(R.menu.ydoc_note_edit_bulb_menu, menu);
            mMenuUndo = (ImageView) menu.findItem(R.id.menu_undo).getActionView().findViewById(R.id.actionbar_undo_view);
            mMenuRedo = (ImageView) menu.findItem(R.id.menu_redo).getActionView().findViewById(R.id.actionbar_redo_view);
            mMenuRedo.setEnabled(false);
            mMenuUndo.setEnabled(false);
            mMenuRedo.setOnClickListener(this);
            mMenuUndo.setOnClickListener(this);

            TextView complete = (TextView) menu.findItem(R.id.menu_complete).getActionView()
                .findViewById(R.id.actionbar_complete_text);
            YNoteFontManager.setTypeface(complete);
            complete.setOnClickListener(this);
        } else {
            inflater.inflate(R.menu.ydoc_note_edit_menu, menu);
            TextView complete = (TextView) menu.findItem(R.id.menu_complete).getActionView()
                    .findViewById(R.id.actionbar_complete_text);
            YNoteFontManager.setTypeface(complete);
            complete.setOnClickListener(this);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Three outcomes. Changed content (or an active recording) asks the subclass for the note with
     * obtainNote(true). A notebook move alone updates only the meta in a background task. No
     * change discards the edit and finishes. An invalid title or a missing SD card stops before
     * any of them.
     */
    @Override
    public void onSaveButtonClick() {
        String title = mTitleView.getText().toString().trim();
        if (StringUtils.isInvalidFileName(title)) {
            // The warning dialog is built on first use and reused for later invalid titles.
            if (null == mWrongFileNameWarningDialog) {
                mWrongFileNameWarningDialog = new YNoteDialogBuilder(getYNoteActivity())
                        .setMessage(R.string.wrong_file_name).setPositiveButton(R.string.ok, null)
                        .create();
            }
            mWrongFileNameWarningDialog.show();
        } else if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
        } else {
            if (isAdded()) {
                UIUtilities.hideSoftKeyboard(getActivity());
            }
            if (mNoteChanged || mContentChanged || mYNote.isRecording()) {
                if (!mAutoSaving) {
                    exitHandWrite(false);
                    showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                }
                this.mSaveNoteCalled = true;
                obtainNote(true);
            } else if (mNoteDataUnderEdit.oriNoteBookId != null
                    && !mNoteDataUnderEdit.oriNoteBookId.equals(mNoteDataUnderEdit.mNoteBookId)) {
                if (!mAutoSaving) {
                    showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                }
                // Example: opening in notebook A, moving to B and editing nothing takes this path.
                // A note with version 0 or less has no server copy, so its server notebook moves
                // to B as well.
                final AsyncTask<Void, Void, Boolean> savingTask = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean succeed = true;
                        mNoteMeta.setNoteBook(mNoteDataUnderEdit.mNoteBookId);
                        if (mNoteMeta.getVersion() <= 0) {
                            mNoteMeta.setServerNoteBook(mNoteDataUnderEdit.mNoteBookId);
                        }
                        mNoteMeta.setDirty(true);
                        mNoteMeta.setModifyTime(System.currentTimeMillis());
                        try {
                            Note note = getNote();
                            note.setNoteMeta(mNoteMeta);
                            succeed = mDataSource.insertOrUpdateNote(note,
                                    mNoteDataUnderEdit.oriNoteBookId);
                        } catch (IOException e) {
                            succeed = false;
                            e.printStackTrace();
                        }
                        return succeed;
                    }

                    @Override
                    public void onPostExecute(Boolean succeed) {
                        dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                        finishEdit(succeed);
                    }

                };
                savingTask.execute(EmptyInstance.EMPTY_VOIDS);
            } else {
                cancleEdit();
                finish();
            }
            // Runs after any of the three outcomes, but not when the title was invalid or the SD
            // card was missing.
            mYNote.getSkitchManager().destroy();
        }
    }

    @Override
    public void onDoodle() {
        Intent intent = new Intent(getActivity(), DoodleActivity.class);
        intent.setAction("com.youdao.note.action.DOODLE");
        intent.putExtra("ownerId", getOwnerId());
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.DOODLE);
    }

    @Override
    public void onTodo() {
        Intent intent = new Intent(getActivity(), TodoGroupActivity.class);
        TodoGroupActivity.sGroupNovel = true;
        List<TodoResource> todos = new LinkedList<TodoResource>();
        TodoGroup tg = new TodoGroup(mNoteMeta, todos);
        intent.putExtra("todo_group", tg);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.CREAT_TODO);
    }

    @Override
    public void onAttachment() {
        Intent intent = new Intent(getYNoteActivity(), FileBrowserActivity.class);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.ATTACHMENT);
    }

    @Override
    public void onScanImage() {
        Intent intent = new Intent(getYNoteActivity(), ScanImageNoteActivity.class);
        intent.putExtra("ownerId", getOwnerId());
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SCAN_IMAGE);
    }

    /**
     * All editors except the plain web one handwrite inline. The rich HTML editor waits 160 ms
     * after hiding the keyboard before showing the area. The plain web editor opens
     * HandwritingActivity with request code HANDWRITING.
     */
    @Override
    public void onHandwrite() {
        // The activity branch is also taken when mContentView is null.
        if (mContentView != null && !mContentView.isModePlainWebEditor()) {
            mContentView.hideSoftKeyboard();
            if (mContentView.isModeRichHtmlEditor()) {
                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showHandwriteLayout();
                    }
                }, 160L);
            } else {
                showHandwriteLayout();
            }
        } else {
            Intent intent = new Intent(getActivity(), HandwritingActivity.class);
            intent.setAction("com.youdao.note.action.NEW_HANDWRITE");
            intent.putExtra("ownerId", getOwnerId());
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.HANDWRITING);
        }
    }

    @Override
    public void onHandwritePreCheck() {
        // Moves the caret out of a table only in the rich HTML mode, and only when the editor
        // selector does not limit editing to the web editor.
        if (!mEditorSelector.isOnlyEnableWebViewEditor()) {
            if (mContentView != null && mContentView.isModeRichHtmlEditor()) {
                L.d(this, "onHandwritePreCheck");
                mContentView.moveCaretOutOfTable();
            }
        }
    }

    @Override
    public void onPickPhoto() {
        Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra("ownerId", getOwnerId());
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKPHOTO);
    }

    @Override
    public void onPickVideo() {
        Intent intent = new Intent(getActivity(), AlbumListActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra("request_code", ActivityConsts.REQUEST_CODE.PICKVIDEO);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKVIDEO);
    }

    /**
     * In native mode, images for the current scroll position are invalidated 10 ms after resume.
     * The first resume publishes this note id and tells the other editors to auto-save. A
     * handwriting area hidden in onPause is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        if (!mEditorSelector.isEnableWebViewEditor()) {
            mImageLoadHandler.removeMessages(MSG_LOAD_IMAGE);
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLastInvalidateY = mScrollView.getScrollY();
                    mContentView.invalidateImage(mLastInvalidateY);
                }
            }, 10L);
        }
        // 首次Resume时通知其他编辑页自动保存
        if (mFirstTimeResume) {
            mFirstTimeResume = false;
            if (mNoteMeta != null) {
                gCurrentId = mNoteMeta.getNoteId();
            }
            mTopEditFragment = true;
            mYNote.sendLocalBroadcast("com.youdao.note.action.AUTO_SAVE_NOTE");
        }
        if (mHandwriteViewShow && mWriteViewLayout != null) {
            if (mEditorSelector.isEnableWebViewEditor()) {
                mWriteViewLayout.onResume();
            } else {
                mWriteViewLayout.setVisibility(View.VISIBLE);
                initHandwriteLayout();
                mWriteViewLayout.onResume();
            }
        }
        mIgnoreAutoSaveTipsFirstResume = false;
    }

    /**
     * Remembers whether handwriting was open. Native modes hide the area while paused; onResume
     * re-shows it and re-applies its layout.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mWriteViewLayout != null && mWriteViewLayout.getVisibility() == View.VISIBLE) {
            mHandwriteViewShow = true;
            mWriteViewLayout.onPause();
            if (!mEditorSelector.isEnableWebViewEditor()) {
                mWriteViewLayout.setVisibility(View.GONE);
            }
        } else {
            mHandwriteViewShow = false;
        }
    }

    @Override
    public void onDestroy() {
        // The footer and editor are destroyed before super.onDestroy. Pending handler messages are
        // removed last, so no timed draft or image load runs afterwards.
        if (mFooter != null) {
            mFooter.destroy();
        }
        if (mContentView != null) {
            mContentView.destroy();
        }
        if (null != mWrongFileNameWarningDialog
                && mWrongFileNameWarningDialog.isShowing()) {
            mWrongFileNameWarningDialog.dismiss();
        }
        super.onDestroy();
        L.d(this, "onDestroy, " + toString());
        clearHandlerMSG();
    }

    /**
     * Stops the draft timer. Image-load messages are removed only in native mode, the only mode
     * that posts them.
     */
    private void clearHandlerMSG() {
        for (int msgtype : MSG_TYPE_ARRAY_SAVING_HANDLER) {
            mSavingHandler.removeMessages(msgtype);
        }
        if (!mEditorSelector.isEnableWebViewEditor()) {
            for (int msgtype : MSG_TYPE_ARRAY_IMAGE_LOAD_HANDLER) {
                mImageLoadHandler.removeMessages(msgtype);
            }
        }
    }

    @Override
    public void onTakePhoto() {
        // Either a back or a front camera is enough; without one a toast replaces the capture
        // activity.
        PackageManager pm = getActivity().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("ownerId", getOwnerId());
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SNAPSHOT);
        } else {
            UIUtilities.showToast(getYNoteActivity(), R.string.camera_not_found);
        }
    }

    /**
     * Resets the current record id to "noid", which recoverFromStateOrDraft treats as "no pending
     * recording", so the audio is not appended again from a draft.
     */
    @Override
    public void onRecordFinished(AudioResourceMeta audioMeta) {
        if (mContentView.isModePlainWebEditor()) {
            showToast(R.string.record_added);
        }
        addResource(audioMeta);
        mYNote.setCurrentRecordId("noid");
        mIntentDispatehced = false;
    }

    @Override
    public void onError(int errorCode) {
        L.e(this, "Action error, error code is " + errorCode, null);
    }

    public void onRecord() {
        mTaskManager.updateResult(Consts.DATA_TYPE.START_RECORD, null, true);
        mFooter.startRecord();
    }

    @Override
    public void onMore() {
        if (mContentView != null) {
            mContentView.hideSoftKeyboard();
        }
    }

    /**
     * Builds the save task; onSaveButtonClick sets the flags it depends on, and saveNote runs it.
     */
    private AsyncTask<Void, Void, Boolean> newSavingNoteTask() {
        return new AsyncTask<Void, Void, Boolean>() {

            private void removeResources() {
                for (BaseResourceMeta meta : mNoteDataUnderEdit.mRemovedResMetaList) {
                    mDataSource.deleteResource(meta);
                }
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean succeed = true;
                // Set again on the worker thread so a draft task finishing concurrently skips
                // writing its file.
                mSaveNoteCalled = true;
                Note note = getNote();
                if (note == null ) {
                    return false;
                }
                String noteBody = note.getBody();
                // Example: in the native editor with text content, "a\nb" is stored as "a<br />b".
                if (mContentView.isModeNativieEditor() &&
                            !TextUtils.isEmpty(noteBody) && mContentFromText) {
                    note.setBody(noteBody.replaceAll("\n", "<br />"));
                }
                mNoteMeta.setModifyTime(System.currentTimeMillis());

                mNoteMeta.setNoteBook(mNoteDataUnderEdit.mNoteBookId);
                // In the plain web mode this appends resource HTML to the body, so it has to run
                // before the body is stored or measured.
                appendResources();
                if (mNoteMeta.getVersion() <= 0) {
                    mNoteMeta.setServerNoteBook(mNoteDataUnderEdit.mNoteBookId);
                }
                // A transaction id is generated once per note and kept afterwards. The transaction
                // time is refreshed to the modify time on every save.
                if (TextUtils.isEmpty(mNoteMeta.getTransactionId())) {
                    mNoteMeta.setTransactionId(IdUtils.genTransactionId());
                }
                if (!TextUtils.isEmpty(mNoteMeta.getTransactionId())) {
                    mNoteMeta.setTransactionTime(mNoteMeta.getModifyTime());
                }
                mNoteMeta.setDirty(true);

                // debug title: dump statistics into the note body
                if ("youdao_note_debug_19880222".equals(mNoteMeta.getTitle())) {
                    note.setBody(mLogRecorder.dumpStatistics());
                }

                L.d(this, "edited note meta is " + mNoteMeta);

                mDataSource.beginTransaction();
                try {
                    // A resource with no stored data that was never synced fails the save but lets
                    // the loop continue. A failed write stops the loop. Either way the task
                    // returns before the transaction is marked successful.
                    for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                        if (!mDataSource.existResource(meta) && meta.getVersion() <= 0) {
                            succeed = false;
                            continue;
                        }
                        AbstractResource<?> resource = mDataSource.getResource(meta);
                        if (!mDataSource.insertOrUpdateResource(resource)) {
                            succeed = false;
                            break;
                        }
                    }
                    if (!succeed) {
                        return succeed;
                    }
                    // Removed resources are deleted only after every kept resource was written.
                    removeResources();

                    succeed &= generateSnippet(mNoteMeta);
                    if (!succeed) {
                        return succeed;
                    }

                    persistTodo(note);
                    L.d(this, "note content is " + note.getBody());
                    // For the bulb editor, the meta is stamped with editor type 1, the same value
                    // recoverFromStateOrDraft uses for draft mode 4. For the other editors, with
                    // text content, an empty body becomes "&nbsp;"; a non-empty body gets links
                    // added.
                    if (!mContentView.isModeWebBulbEditor()) {
                        if (mContentFromText) {
                            if (TextUtils.isEmpty(note.getBody())) {
                                note.setBody("&nbsp;");
                            } else {
                                note.setBody(HTMLUtils.addLinkToHtml(note.getBody()));
                            }
                        }
                    } else {
                        mNoteMeta.setEditorType(1);
                    }

                    // Stored length is the total of the note's resource lengths from the database
                    // plus the body's bytes in the default charset. Example: resources of 1000 and
                    // 2000 bytes and a 500-byte body give 3500.
                    long resourceSize = 0;
                    List<BaseResourceMeta> tmpResourceList = mDataSource
                            .getResourceMetasByNoteId(mNoteMeta.getNoteId());
                    for (BaseResourceMeta resMeta : tmpResourceList) {
                        resourceSize += resMeta.getLength();
                    }
                    mNoteMeta.setLength(resourceSize + note.getBody().getBytes().length);
                    // Marked successful only when every earlier step and this write succeeded; the
                    // finally block ends the transaction on every path.
                    succeed &= mDataSource.insertOrUpdateNote(note, mNoteDataUnderEdit.oriNoteBookId);
                    if (succeed) {
                        mDataSource.setTransactionSuccessful();
                    }
                } catch (IOException e) {
                    succeed = false;
                    e.printStackTrace();
                } finally {
                    mDataSource.endTransaction();
                }
                return succeed;
            }

            @Override
            public void onPostExecute(Boolean succeed) {
                dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                finishEdit(succeed);
            }
        };
    }

    /**
     * An auto-save leaves a missing note or a whitespace-only body unsaved. A save the user
     * requests runs regardless.
     */
    protected void saveNote() {
        if (mAutoSaving) {
            final Note note = getNote();
            if (note == null || (TextUtils.getTrimmedLength(note.getBody()) == 0)) {
                return;
            }
        }
        savingTask = newSavingNoteTask();
        savingTask.execute(EmptyInstance.EMPTY_VOIDS);
    }

    @Override
    public void onNotebookChanged(String noteBookId) {
        mNoteDataUnderEdit.mNoteBookId = noteBookId;
    }

    @Override
    public String getNoteBookId() {
        return mNoteDataUnderEdit.mNoteBookId;
    }

    // 产生笔记摘要，最大的img为摘要图片
    private boolean generateSnippet(NoteMeta noteMeta) {
        List<BaseResourceMeta> resourceList = mDataSource
                .getResourceMetasByNoteId(noteMeta.getNoteId());
        noteMeta.setIsSnippetHandwrite(false);
        noteMeta.setSnippetUrl(null);
        if (resourceList.size() > 0) {
            int snippetCandidtaeIdx = -1;
            long maxSize = 6144L;// 6k以上
            for (int i = 0; i < resourceList.size(); i++) {
                if (FileUtils.isImage(resourceList.get(i).getFileName())) {
                    long size = mDataSource.getResourceLength(resourceList.get(i));
                    if (size > maxSize) {
                        snippetCandidtaeIdx = i;
                        maxSize = size;
                    }
                }
            }
            if (snippetCandidtaeIdx > -1) {
                if (resourceList.get(snippetCandidtaeIdx) instanceof AbstractImageResourceMeta) {
                    final AbstractImageResourceMeta imageMeta = (AbstractImageResourceMeta) resourceList
                            .get(snippetCandidtaeIdx);
                    if (ImageUtils.generateSnippet(noteMeta, imageMeta)) {
                        noteMeta.setSnippetFID(imageMeta.getResourceId());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only user-triggered saves show feedback. With note sync enabled a completion broadcast
     * replaces the success toast, and a failure also runs onSaveFailed. Every path then announces
     * the entry, returns the note with a scroll fraction, clears the draft and finishes.
     */
    protected void finishEdit(boolean succeed) {
        if (!mAutoSaving) {
            if (succeed) {
                String msg = getString(R.string.save_succeed);
                // A third-party note shows the save-to-note message only when its SDK key, or else
                // its app key, maps to a known package.
                if (mIsFromThirdParty && mNoteMeta != null) {
                    String key = mNoteMeta.getSDKKey();
                    if (TextUtils.isEmpty(key)) {
                        key = mNoteMeta.getAppKey();
                    }
                    AppKeyToPackage.PackageInfo packageInfo = AppKeyToPackage.getPackageInfo(key);
                    if (null != packageInfo) {
                        msg = getString(R.string.save_to_note_succeed);
                    }
                }
                if (mYNote.isSyncNoteEnable()) {
                    Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                    getActivity().sendBroadcast(intent);
                } else {
                    showToast(msg);
                }
            } else {
                showToast(R.string.save_failed);
                onSaveFailed();
            }
        }
        YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.NEW_ENTRY_SAVED",
                mNoteMeta != null ? mNoteMeta.getNoteId() : mNoteID, false);
        YNoteApplication.getInstance().getSkitchManager().destroy();
        Note note = getNote();
        Intent data = new Intent();
        data.putExtra("note", note);
        // Native mode divides the scroll offset by content plus title height. Example: scrollY
        // 300, content 1400, title 100 gives 0.2. A value of zero or less is left out of the
        // result.
        float posY;
        if (mEditorSelector.isEnableWebViewEditor()) {
            posY = mContentView.getPosYPercent();
        } else {
            posY = (float) mScrollView.getScrollY()
                    / (mContentView.getMeasuredHeight() + mTitleView.getMeasuredHeight());
        }
        if (posY > 0f) {
            data.putExtra("posY", posY);
        }
        setResult(Activity.RESULT_OK, data);
        DraftManager.clearNoteDraft();
        finish();
    }

    /**
     * Adds up the lengths of the removed resources, and warns that the device is full when that
     * total exceeds the free SD card space, before discarding the edit.
     */
    private void onSaveFailed() {
        long size = 0;
        for (BaseResourceMeta meta : mNoteDataUnderEdit.mRemovedResMetaList) {
            size += meta.getLength();
        }
        if (size > FileUtils.getSDCardAvailableSpace()) {
            UIUtilities.showToast(YNoteApplication.getInstance(), R.string.device_space_full);
        }
        cancleEdit();
    }

    private void appendResources() {
        if (mNoteDataUnderEdit.mResourceMetaList.size() > 0
            || mNoteDataUnderEdit.mNewTodoGroups.size() > 0) {
            Note note = getNote();
            StringBuilder sb = new StringBuilder();
            sb.append(note.getBody());
            int cameraCount = 0;
            int handwriteCount = 0;
            int photoCount = 0;
            int scanCount = 0;
            if (mContentView.isModePlainWebEditor()) {
                for (TodoGroup tg : mNoteDataUnderEdit.mNewTodoGroups) {
                    try {
                        sb.append(HTMLUtils.serilizeHtml(tg.toLTagNode(), true));
                    } catch (IOException e) {
                        L.e(this, "failed append todo group");
                    }
                }
            }
            for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                switch (meta.getType()) {
                case ResourceConsts.TYPE_IMAGE:
                    ImageResourceMeta imageMeta = (ImageResourceMeta) meta;
                    // Only FROM_CAMERA, FROM_SCAN and FROM_PHOTO pictures are counted.
                    if (imageMeta.getPicFrom() == ImageResourceMeta.FROM_CAMERA) {
                        cameraCount++;
                    } else if (imageMeta.getPicFrom() == ImageResourceMeta.FROM_SCAN) {
                        scanCount++;
                    } else if (imageMeta.getPicFrom() == ImageResourceMeta.FROM_PHOTO) {
                        photoCount++;
                    }
                    break;
                case ResourceConsts.TYPE_HANDWRITE:
                    handwriteCount++;
                    break;
                default:
                    break;
                }
                if (mContentView.isModePlainWebEditor()) {
                    if (meta instanceof AbstractImageResourceMeta) {
                        sb.append(String.format(THUMBNAIL_TEMPLATE,
                            mDataSource.getThumbnailPath(meta), meta.getLength(), meta
                            .getResourceId(), meta.getResourceId()));
                    } else {
                        try {
                            sb.append(HTMLUtils.serilizeHtml(meta, null, null));
                            note.getNoteMeta().setHasAttachment();
                        } catch (IOException e) {
                            L.e(this, "Failed to append resource " + meta.getFileName(), e);
                        }
                    }
                } else {
                    if (!(meta instanceof AbstractImageResourceMeta)) {
                        note.getNoteMeta().setHasAttachment();
                    }
                }
            }
            note.setBody(sb.toString());

            mLogRecorder.addCameraTimes(cameraCount);
            mLogRecorder.addPhotoTimes(photoCount);
            mLogRecorder.addScanTimes(scanCount);
            mLogRecorder.addSinglePhotoTimes(mAddSinglePhotoTimes);
            mLogRecorder.addMultiPhotoTimes(mAddMultiPhotoTimes);

            // Example: two camera images, one photo and mAddMultiPhotoTimes of 3 log AddCamera,
            // AddCamera, AddPhoto and a single MultiPhoto.
            List<String[]> list = new ArrayList<String[]>();
            for (int i = 0; i < cameraCount; i++) {
                list.add(new String[] {
                    "AddCamera"
                });
            }
            for (int i = 0; i < photoCount; i++) {
                list.add(new String[] {
                    "AddPhoto"
                });
            }
            for (int i = 0; i < scanCount; i++) {
                list.add(new String[] {
                    "AddScan"
                });
            }
            if (mAddSinglePhotoTimes > 0) {
                list.add(new String[] {
                    "SinglePhoto"
                });
            }
            if (mAddMultiPhotoTimes > 0) {
                list.add(new String[] {
                    "MultiPhoto"
                });
            }
            mLogReporter.addMultLogs(LogType.ACTION, list);

            L.d(this, "new body is " + note.getBody());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "OnActivityResult called.");
        // A cancelled child launched for a dispatched intent closes the editor. The switch below
        // still runs, so a cancelled result is still handled there.
        if (resultCode == Activity.RESULT_CANCELED && mIntentDispatehced) {
            finish();
        } else {
            mIntentDispatehced = false;
        }
        // SNAPSHOT, PICKPHOTO, DOODLE and HANDWRITING are the request codes used by onTakePhoto,
        // onPickPhoto, onDoodle and onHandwrite.
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.SNAPSHOT:
        case ActivityConsts.REQUEST_CODE.PICKPHOTO:
        case ActivityConsts.REQUEST_CODE.DOODLE:
        case ActivityConsts.REQUEST_CODE.HANDWRITING:
            L.i(this, "REQUEST_CODE.PICKPHOTO ");
            // The footer position is restored for every photo, doodle and handwriting result, even
            // a cancelled one.
            if (mFooter != null) {
                mFooter.recoverPos();
            }
            if (resultCode == Activity.RESULT_CANCELED) {

            } else if (resultCode == Activity.RESULT_OK) {
                BaseResourceMeta meta = null;
                if (data != null) {
                    meta = (BaseResourceMeta) data
                            .getSerializableExtra("resourceMeta");
                }
                // The result carries either one resourceMeta or a list of image paths. A single
                // meta counts as a single photo only for request PICKPHOTO. A path list with more
                // than one entry counts once as a multi-photo add.
                if (meta != null) {
                    if (requestCode == ActivityConsts.REQUEST_CODE.PICKPHOTO) {
                        mAddSinglePhotoTimes++;
                    }
                    mContentChanged = true;
                    addResource(meta);
                } else {
                    @SuppressWarnings("unchecked")
                    List<String> paths = (List<String>) data
                            .getSerializableExtra("com.youdao.note.key.ImageList");
                    if (paths != null) {
                        if (paths.size() > 1) {
                            mAddMultiPhotoTimes++;
                        } else if (paths.size() > 0) {
                            mAddSinglePhotoTimes++;
                        }
                        // 传递文件到ADDRESOURCE
                        Uri uris[] = new Uri[paths.size()];
                        for (int i = 0; i < uris.length; i++) {
                            File file = new File(paths.get(i));
                            uris[i] = Uri.fromFile(file);
                            L.i(this,
                                    "Selected attachment : " + file.getAbsolutePath());
                        }
                        mContentChanged = true;
                        // Index -1 is passed to the add-resource delegate together with the
                        // selected files.
                        getYNoteActivity().getDelegate(AddResourceDelegate.class).addResource(-1,
                                getOwnerId(), uris);
                    }
                }
                // 500 ms after an accepted result, the bulb editor resumes text editing through
                // the keyboard helper.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mEditorSelector.isEnableBulbWebViewEditor()) {
                            mEditorKeybordHelper.tryToStartEditText();
                        }
                    }
                }, 500);
            }
            break;
        // Replaces both lists with the ones returned by the resource list screen. Only a change in
        // resource count marks content changed. Example: 3 before and 2 after counts as changed.
        // Any returned resourceMeta is then played through the footer.
        case ActivityConsts.REQUEST_CODE.VIEW_RESOURCE_LIST:
            if (resultCode == Activity.RESULT_OK && data != null) {
                mNoteDataUnderEdit.mNewTodoGroups = (ArrayList<TodoGroup>) data
                        .getSerializableExtra("todo_group_list");
                int resouceSize = mNoteDataUnderEdit.mResourceMetaList.size();
                mNoteDataUnderEdit.mResourceMetaList = (ArrayList<BaseResourceMeta>) data
                        .getSerializableExtra("resourceMetaList");
                if (resouceSize != mNoteDataUnderEdit.mResourceMetaList.size()) {
                    mContentChanged = true;
                }
                updateResources();
                Serializable audioToPlay = data.getSerializableExtra("resourceMeta");
                if (audioToPlay != null) {
                    BaseResourceMeta audioMeta = (BaseResourceMeta) audioToPlay;
                    try {
                        mFooter.play(mDataSource.getResourcePath(audioMeta));
                    } catch (Exception e) {
                        L.e(this, "Failed to play resource " + audioMeta.getFileName(), e);
                    }
                }
            }
            break;
        // The scanned metas are added even without checking the result code. One meta counts as a
        // single photo, more than one as one batch.
        case ActivityConsts.REQUEST_CODE.SCAN_IMAGE:
            @SuppressWarnings("unchecked")
            ArrayList<BaseResourceMeta> metas = null;
            if (null != data) {
                metas = (ArrayList<BaseResourceMeta>) data
                        .getSerializableExtra("resourceMeta");
            }
            if (metas != null) {
                if (metas.size() > 1) {
                    mAddMultiPhotoTimes++;
                } else if (metas.size() > 0) {
                    mAddSinglePhotoTimes++;
                }
                mContentChanged = true;
                for (BaseResourceMeta baseResourceMeta : metas) {
                    addResource(baseResourceMeta);
                }
            }
            break;
        case ActivityConsts.REQUEST_CODE.ATTACHMENT:
            if (resultCode == Activity.RESULT_OK) {
                // Forbidden attachments are skipped with a toast; the remaining files go to the
                // add-resource delegate together.
                String[] paths = data.getStringArrayExtra("resource_uris");
                List<Uri> uriList = new LinkedList<Uri>();
                for (int i = 0; i < paths.length; i++) {
                    if (FileUtils.isForbiddenAttachment(paths[i])) {
                        UIUtilities.showToast(getActivity(), R.string.forbidden_attachment, true);
                    } else {
                        File file = new File(paths[i]);
                        uriList.add(Uri.fromFile(file));
                    }
                }
                Uri uris[] = new Uri[uriList.size()];
                uriList.toArray(uris);
                getYNoteActivity().getDelegate(AddResourceDelegate.class).addResource(-1,
                        getOwnerId(), uris);
                mContentChanged = true;
            }
            break;
        // Requests EDIT_TODO and VIEW_RESOURCE return early when nothing matched, which skips the
        // keyboard toggle at the end.
        case ActivityConsts.REQUEST_CODE.EDIT_TODO:
            // Only a returned group that the editor accepts reaches the break; every other outcome
            // returns before the keyboard toggle.
            if (Activity.RESULT_OK == resultCode && data != null
                && (data.getSerializableExtra("todo_group") != null)) {
                TodoGroup tg = (TodoGroup) data.getSerializableExtra("todo_group");
                if (tg != null && mContentView != null) {
                    mContentChanged = true;
                    updateTodoGroup(tg);
                    break;
                }
            }
            return;
        case ActivityConsts.REQUEST_CODE.VIEW_RESOURCE:
            if (Activity.RESULT_OK == resultCode && null != data
                    && "com.youdao.note.action.DELETE_RESOURCE".equals(data.getAction())
                    && !TextUtils.isEmpty(data.getStringExtra("resourceid"))) {
                // The resource is removed from the editor, and its database meta is queued in the
                // removed list so the next save deletes it.
                if (mContentView != null) {
                    String resourceId = data.getStringExtra("resourceid");
                    mContentView.deleteMedia(resourceId);
                    BaseResourceMeta meta = mDataSource.getResourceMeta(resourceId,
                            mNoteMeta.getNoteId());
                    mNoteDataUnderEdit.mRemovedResMetaList.add(meta);
                    mContentChanged = true;
                }
                break;
            }
            return;
        case ActivityConsts.REQUEST_CODE.EDIT_HANDWRITE:
        case ActivityConsts.REQUEST_CODE.EDIT_DOODLE:
            // Redrawn handwriting or doodles replace the existing attachment in place instead of
            // adding a new one.
            if (resultCode == Activity.RESULT_OK && data != null) {
                BaseResourceMeta meta = (BaseResourceMeta) data
                        .getSerializableExtra("resourceMeta");
                if (meta != null) {
                    mContentView.updateAttachment(meta);
                }
                mContentChanged = true;
            }
            break;
        case ActivityConsts.REQUEST_CODE.PICKVIDEO:
            if (resultCode == Activity.RESULT_OK) {
                @SuppressWarnings("unchecked")
                List<String> paths = (List<String>) data
                        .getSerializableExtra("com.youdao.note.key.ImageList");
                if (paths != null) {
                    addVideo(paths);
                } else {
                    UIUtilities.showToast(getActivity(), R.string.no_video_selected);
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.no_video_selected);
            }
            break;
        case ActivityConsts.REQUEST_CODE.CREAT_TODO:
            if (resultCode != Activity.RESULT_CANCELED && data != null) {
                TodoGroup tg = (TodoGroup) data.getSerializableExtra("todo_group");
                if (tg != null && tg.getTodos() != null) {
                    mNoteDataUnderEdit.mNewTodoGroups.add(tg);
                    mContentView.addTodoGroup(tg);
                    mLogRecorder.addTodoListTimes();
                    if (tg.getTodos().size() > 1) {
                        mLogRecorder.addTodoAtListTimes(tg.getTodos().size() - 1);
                    }
                    mContentChanged = true;
                    updateResources();
                }
            }
            break;
        // EDIT_IMAGE_LIST is the request code from onClickImage. Images deleted in the gallery are
        // removed from the editor.
        case ActivityConsts.REQUEST_CODE.EDIT_IMAGE_LIST:
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<String> deleteResIds = data.getStringArrayListExtra("resource_id_list");
                if (deleteResIds != null) {
                    mContentView.deleteImages(deleteResIds);
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
        // The keyboard is toggled only when handwriting was not showing, so returning to the
        // handwriting area does not pop it up.
        if (!mHandwriteViewShow) {
            mContentView.toggleKeyboardtOnActivityResult();
        }
    }

    /**
     * Turns each selected path into a file URI and passes them all to the add-resource delegate in
     * one call.
     */
    private void addVideo(List<String> paths) {
        Uri uris[] = new Uri[paths.size()];
        for (int i = 0; i < uris.length; i++) {
            File file = new File(paths.get(i));
            uris[i] = Uri.fromFile(file);
            L.i(this, "Selected attachment : " + file.getAbsolutePath());
        }
        getYNoteActivity().getDelegate(AddResourceDelegate.class).addResource(-1,
                getOwnerId(), uris);
    }

    @Override
    public void addResource(BaseResourceMeta resourceMeta) {
        Note note = getNote();
        if (resourceMeta == null) {
            Toast.makeText(getActivity(), R.string.add_resource_failed, Toast.LENGTH_SHORT).show();
        } else {
            resourceMeta.setDownloaded(true);
            if (resourceMeta.getType() != ResourceConsts.TYPE_VCARD) {
                resourceMeta.setNoteId(note.getNoteId());
                mNoteDataUnderEdit.mResourceMetaList.add(resourceMeta);
                mContentView.addAttachment(resourceMeta);
                // In native mode, images are reloaded 10 ms later so the new attachment is drawn.
                if (!mEditorSelector.isEnableWebViewEditor()) {
                    mImageLoadHandler.removeMessages(MSG_LOAD_IMAGE);
                    mImageLoadHandler.sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 10L);
                }
            } else {
                String phoneNumberStr = resourceMeta.getSrc();
                if (!TextUtils.isEmpty(phoneNumberStr)) {
                    mTitleView.setText(resourceMeta.getFileName());
                    mContentView.loadNote(resourceMeta.getSrc(), true);
                    mContentChanged = true;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.vcard_nophone_msg),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        updateResources();
    }

    protected void updateResources() {
        if (mContentView == null || mContentView.isModePlainWebEditor()) {
            mResourceButton.updateResourceCount(mNoteDataUnderEdit.mResourceMetaList.size()
                    + mNoteDataUnderEdit.mNewTodoGroups.size());
        }
    }

    @Override
    public boolean onBackPressed() {
        if (hideWriteViewIfNeed()) {

        } else if (completeTableEditIfNeed()) {

        } else {
            triggerSaveClick();
        }
        return true;
    }

    @Override
    public boolean onHomePressed() {
        // Home first finishes a table edit. Otherwise it closes handwriting and saves, all in the
        // same press.
        if (completeTableEditIfNeed()) {

        } else {
            hideWriteViewIfNeed();
            triggerSaveClick();
        }
        return true;
    }

    /**
     * Does nothing once a save has started. Changed content, a recording or a moved notebook
     * saves; anything else discards the session and closes.
     */
    private void triggerSaveClick() {
        if (!mSaveNoteCalled) {
            boolean justSave = false;
            if (mNoteChanged || mContentChanged || mYNote.isRecording()) {
                justSave = true;
            }
            if (mNoteDataUnderEdit.oriNoteBookId != null
                    && !mNoteDataUnderEdit.oriNoteBookId.equals(mNoteDataUnderEdit.mNoteBookId)) {
                justSave = true;
            }
            if (justSave) {
                onSaveButtonClick();
                return;
            }
            cancleEdit();
            finish();
        }
    }

    private boolean hideWriteViewIfNeed() {
        if (mWriteViewLayout != null && mWriteViewLayout.getVisibility() == View.VISIBLE) {
            exitHandWrite(false);
            return true;
        }
        return false;
    }

    private boolean completeTableEditIfNeed() {
        if (mContentView.isModeWebBulbEditor()) {
            return mEditorKeybordHelper.completeEditTableData();
        }
        return false;
    }

    private void persistTodo(Note note) {
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);
        TagNode tn = cleaner.clean(note.getBody());
        final Map<String, TodoResource> todomap = new HashMap<String, TodoResource>();
        for (TodoGroup tg : mNoteDataUnderEdit.mEditedTodogroups) {
            if (tg.getTodos() == null)
                continue;
            for (TodoResource todo : tg.getTodos()) {
                todomap.put(todo.getResourceId(), todo);
            }
        } for (TodoGroup tg : mNoteDataUnderEdit.mNewTodoGroups) {
            if (tg.getTodos() == null)
                continue;
            for (TodoResource todo : tg.getTodos()) {
                todomap.put(todo.getResourceId(), todo);
            }
        }
        final List<TodoResource> untouched = new ArrayList<TodoResource>();
        // A field rather than a local because the anonymous visitor increments it; it is reset on
        // each call.
        todoPos = 0;

        TagNodeVisitor visitor = new TagNodeVisitor() {
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tag = (TagNode) htmlNode;
                    if ("div".equalsIgnoreCase(tag.getName())
                            && "ynote_todo_item".equalsIgnoreCase(tag.getAttributeByName("class"))) {
                        String id = tag.getAttributeByName("id");
                        TodoResource todo = getTodo(id);
                        if (todo != null) {
                            todo.setPos(todoPos++);
                        }
                    }
                }
                return true;
            }

            private TodoResource getTodo(String id) {
                TodoResource todo;
                if (TextUtils.isEmpty(id)) {
                    L.e(this, "todo item lost id : " + id);
                    todo = null;
                } else {
                    todo = todomap.get(id);
                    if (todo == null) {
                        BaseResourceMeta meta = mDataSource.getResourceMeta(id,
                                mNoteMeta.getNoteId());
                        if (meta != null && meta.getType() == ResourceConsts.TYPE_TODO) {
                            todo = TodoResource.fromDb((TodoResourceMeta) meta, mDataSource);
                            untouched.add(todo);
                        } else {
                            L.e(this, "broken meta : " + id + " meta :" + meta);
                            todo = null;
                        }
                    }
                }
                return todo;
            }
        };
        tn.traverse(visitor);
        for (TodoResource todo : untouched) {
            todo.persist(mDataSource);
        }

        // Every new and edited group is persisted after the positions were assigned, so the stored
        // positions match the body.
        for (TodoGroup tg : mNoteDataUnderEdit.mNewTodoGroups) {
            tg.persist(mDataSource);
        }

        for (TodoGroup tg : mNoteDataUnderEdit.mEditedTodogroups) {
            tg.persist(mDataSource);
        }
        todomap.clear();
        untouched.clear();
    }

    private int todoPos = 0;

    /**
     * Only a group the editor accepted is recorded. Removing it before adding keeps the edited
     * list from growing with repeats of the same group.
     */
    protected void updateTodoGroup(TodoGroup group) {
        L.i(this, "update todogroup : " + group.getId());
        if (mContentView.updateTodoGroup(group)) {
            mNoteDataUnderEdit.mEditedTodogroups.remove(group);
            mNoteDataUnderEdit.mEditedTodogroups.add(group);
        }
    }

    public boolean hasContent() {
        return !mContentView.isEmpty();
    }

    private boolean mUseDoubleLayout = false;

    @Override
    public void onHandWriteExit() {
        exitHandWrite(true);
    }

    /**
     * Needs both the handwriting area and the old footer, so it does nothing in bulb mode. The
     * orientation lock from showHandwriteLayout is released even when the area was already hidden.
     */
    private void exitHandWrite(boolean toggleKeyboard) {
        if (mWriteViewLayout != null && mFooter != null) {
            PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.handwrite_paint_slider);
            if (sliderView != null && sliderView.getVisibility() == View.VISIBLE) {
                sliderView.dismiss();
            }

            if (mWriteViewLayout.getVisibility() == View.VISIBLE) {
                mWriteViewLayout.finishWrite();
                mWriteViewLayout.setVisibility(View.GONE);
                mFooter.stopHandwrite();
                // 统一处理切换键盘逻辑
                if (mContentView != null && toggleKeyboard) {
                    mContentView.toggleKeyboardOnHandwriteExit();
                }
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void addHandWriteBlank() {
        if (mContentView != null) {
            mContentView.addBlank();
        }
    }

    @Override
    public void addHandWriteReturn() {
        if (mContentView != null) {
            mContentView.addReturn();
        }
    }

    @Override
    public void changeHandWritePaint() {
        PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.handwrite_paint_slider);
        if (sliderView.getVisibility() == View.VISIBLE) {
            sliderView.dismiss();
        } else {
            sliderView.show();
        }
    }

    @Override
    public void deleteHandWriteCharacter() {
        if (mContentView != null) {
            // In handwriting mode the delete key undoes the last editor action.
            mContentView.undo();
        }
    }

    @Override
    public void onHandWriteSwitch() {
        // Flips between single and double handwriting areas, stores the choice, and re-lays out
        // the visible area.
        mUseDoubleLayout = !mUseDoubleLayout;
        mYNote.setUseDoubleHandwrite(mUseDoubleLayout);
        layoutHandwriteArea();
    }

    @Override
    public void onNoteContentFetched(String noteContent, String summary,
                                     boolean saveOnFecthed) {
    }

    @Override
    public void onContentEdit(String noteSegment) {
    }

    @Override
    public void viewResource(String resourceid) {
    }

    private static final int MSG_CHECK_SCROLL_STOP = 1000;

    private static final int MSG_LOAD_IMAGE = 1001;

    private static final long TIME_MSG_CHECK_INTERVAL = 100;

    private static final int[] MSG_TYPE_ARRAY_IMAGE_LOAD_HANDLER = {
            MSG_CHECK_SCROLL_STOP, MSG_LOAD_IMAGE
    };

    private int mLastScrollY = 0;

    private int mLastInvalidateY = 0;

    /**
     * Native-mode image loader. While scrolling it polls every 100 ms. It reloads once the
     * position stops changing, or when the view has moved more than a page since the last reload.
     * Example: page height 800, last reload at 0, position 900 triggers a reload.
     */
    private Handler mImageLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CHECK_SCROLL_STOP:
                int currentScrollY = mScrollView.getScrollY();
                if (mLastScrollY == currentScrollY) {
                    removeMessages(MSG_LOAD_IMAGE);
                    sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 10L);
                } else {
                    mLastScrollY = currentScrollY;
                    if (Math.abs(mLastScrollY - mLastInvalidateY) > mContentView.getPageHeight()) {
                        removeMessages(MSG_LOAD_IMAGE);
                        sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 10L);
                    }
                    // Polling continues only while the position keeps changing; a stopped scroll
                    // ends the loop after the reload is queued.
                    sendEmptyMessageDelayed(MSG_CHECK_SCROLL_STOP, TIME_MSG_CHECK_INTERVAL);
                }
                break;
            case MSG_LOAD_IMAGE:
                mLastInvalidateY = mScrollView.getScrollY();
                mContentView.invalidateImage(mLastInvalidateY);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onTextChanged() {
        mContentChanged = true;
    }

    @Override
    public void checkTodo(String gidAndTids, String tid, boolean checked) {

    }

    @Override
    public void recoverTodos(WebView view) {

    }

    @Override
    public void AddNewTodo(String gidAndTids) {

    }

    /**
     * The group is re-attached to the current meta before the edit screen opens, and the result
     * returns as EDIT_TODO.
     */
    @Override
    public void onTodoGroupClick(TodoGroup todoGroup) {
        todoGroup.setNoteMeta(mNoteMeta);
        Intent intent = new Intent(getApplicationContext(), TodoGroupActivity.class);
        TodoGroupActivity.sGroupNovel = false;
        intent.putExtra("todo_group", todoGroup);
        mLogRecorder.addEnterTodoListAtEditorTimes();
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_TODO);
    }

    @Override
    public void onImageClick(BaseResourceMeta resourceMeta) {
        YNoteApplication ynoteApp = YNoteApplication.getInstance();
        ISkitchMeta skitchMeta = ynoteApp.getSkitchManager()
                .getSkitchMeta(resourceMeta.getResourceId());
        if (null == skitchMeta) {
            if (resourceMeta.getType() != ResourceConsts.TYPE_IMAGE) {
                String path = resourceMeta.getFileName();
                if (FileUtils.isPlayable(path)) {
                    if (!YNoteApplication.getInstance().isRecording()) {
                        if (mDataSource.existResource(resourceMeta)) {
                            try {
                                if (mFooter != null) {
                                    this.mFooter.play(mDataSource.getResourcePath(resourceMeta));
                                }
                            } catch (Exception e) {
                                L.e(this, e);
                            }
                        } else {
                            UIUtilities.showToast(getActivity(), R.string.ynote_resource_notedownload);
                        }
                    } else {
                        UIUtilities.showToast(getActivity(), R.string.ynote_audio_recording);
                    }
                }
            }
        } else if (skitchMeta instanceof HandwriteMeta) {
            Intent intent = new Intent(getApplicationContext(), HandwritingActivity.class);
            intent.setAction("com.youdao.note.action.EDIT_HANDWRITE");
            intent.putExtra("resourceMeta", resourceMeta);
            intent.putExtra("ownerId", getOwnerId());
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_HANDWRITE);
        } else if (skitchMeta instanceof DoodleMeta) {
            Intent intent = new Intent(getApplicationContext(), DoodleActivity.class);
            intent.setAction("com.youdao.note.action.EDIT_DOODLE");
            intent.putExtra("resourceMeta", resourceMeta);
            intent.putExtra("ownerId", getOwnerId());
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_DOODLE);
        }
    }

    /**
     * A removed group leaves the new list and is kept once in the edited list, so persistTodo
     * still persists it.
     */
    @Override
    public void onTodoGroupRemoved(TodoGroup todoGroup) {
        mNoteDataUnderEdit.mNewTodoGroups.remove(todoGroup);
        mNoteDataUnderEdit.mEditedTodogroups.remove(todoGroup);
        mNoteDataUnderEdit.mEditedTodogroups.add(todoGroup);
        updateResources();
    }

    @Override
    public void onAttachmentRemoved(BaseResourceMeta removedMeta) {
        Iterator<BaseResourceMeta> iterator = mNoteDataUnderEdit.mResourceMetaList.iterator();
        while (iterator.hasNext()) {
            final BaseResourceMeta meta = iterator.next();
            if (meta.getResourceId().equals(removedMeta.getResourceId())) {
                iterator.remove();
            }
        }
        iterator = mNoteDataUnderEdit.mRemovedResMetaList.iterator();
        while (iterator.hasNext()) {
            final BaseResourceMeta meta = iterator.next();
            if (meta.getResourceId().equals(removedMeta.getResourceId())) {
                iterator.remove();
            }
        }
        mNoteDataUnderEdit.mRemovedResMetaList.add(removedMeta);
        updateResources();
    }

    @Override
    public void onAttachmentAdded(BaseResourceMeta addedMeta) {
        Iterator<BaseResourceMeta> iterator = mNoteDataUnderEdit.mResourceMetaList.iterator();
        while (iterator.hasNext()) {
            final BaseResourceMeta meta = iterator.next();
            if (meta.getResourceId().equals(addedMeta.getResourceId())) {
                iterator.remove();
            }
        }
        iterator = mNoteDataUnderEdit.mRemovedResMetaList.iterator();
        while (iterator.hasNext()) {
            final BaseResourceMeta meta = iterator.next();
            if (meta.getResourceId().equals(addedMeta.getResourceId())) {
                iterator.remove();
            }
        }
        if (addedMeta.getNoteId() == null && mNoteMeta != null) {
            addedMeta.setNoteId(mNoteMeta.getNoteId());
        }
        mNoteDataUnderEdit.mResourceMetaList.add(addedMeta);
        updateResources();
    }

    @Override
    public void onCharacterClick() {
        this.showHandwriteLayout();
    }

    @Override
    public void onTextClick() {
        this.exitHandWrite(false);
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
            mEditorKeybordHelper.tryToStartEditText();
        }
    }

    @Override
    public String getNoteId() {
        return (mNoteMeta == null) ? null : mNoteMeta.getNoteId();
    }

    @Override
    public boolean isWriteStarted() {
        return false;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onBulbEditorStateChange(Map<String, Object> stateMap) {
        Set<String> keys = stateMap.keySet();
        for (String key : keys) {
            Object value = stateMap.get(key);
            if ("undo".equals(key) && (value instanceof Boolean)) {
                mMenuUndo.setEnabled((Boolean) value);
            } else if ("redo".equals(key) && (value instanceof Boolean)) {
                mMenuRedo.setEnabled((Boolean) value);
            } else {
                mNewEditFooterBar.updateBulbEditorState(key, value);
            }
        }
    }

    @Override
    public void onClickImage(List<String> resIds, int index) {
        if (null != mNoteMeta) {
            ArrayList<BaseResourceMeta> metas = new ArrayList<BaseResourceMeta>();
            for (String id : resIds) {
                BaseResourceMeta resourceMeta = mDataSource.getResourceMeta(id,
                        mNoteMeta.getNoteId());
                if (resourceMeta == null) {
                    for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                        if (meta.getResourceId().equals(id)) {
                            resourceMeta = meta;
                        }
                    }
                }
                if (null != resourceMeta) {
                    metas.add(resourceMeta);
                }
            }
            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
            intent.putExtra("noteid", mNoteMeta.getNoteId());
            intent.putExtra("resource_list", metas);
            intent.putExtra("resourceid", resIds.get(index));
            intent.putExtra("is_edit_mode", true);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_IMAGE_LIST);
        } else {
            L.e(this, "Notemeta lost");
        }
    }

    @Override
    public void onClickAttachment(String resId) {
        showConfirmDeleteAttachmentDialog(resId);
    }

    @Override
    public void onClickTable(String resId) {
        showConfirmDeleteTableDialog(resId);
    }

    @Override
    public void onCellSelected(TableCellData tableCellData) {
        // Cells containing an image are not edited inline. Draft saving is paused while the
        // keyboard helper edits the cell.
        if (mEditorSelector.isEnableBulbWebViewEditor() && !tableCellData.hasImage()) {
            disableSaveDraft();
            mEditorKeybordHelper.tryToStartEditTable(tableCellData);
        }
    }

    @Override
    public void onLeaveTable() {
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
            mEditorKeybordHelper.leaveTable();
        }
    }

    private void showConfirmDeleteAttachmentDialog(final String resId) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        builder.setMessage(R.string.is_confirm_delete_attchment);
        // The negative button performs the delete and the positive button only dismisses, the
        // reverse of the table dialog below.
        builder.setNegativeButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContentView.deleteAttachment(resId);
                    }
                }
        );
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.create().show();
    }

    private void showConfirmDeleteTableDialog(final String resId) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        builder.setMessage(R.string.is_confirm_delete_table);
        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContentView.deleteTable(resId);
                    }
                }
        );
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Phones are locked to portrait; onHandWriteExit releases the lock. The handwrite mode is 1
     * when OpenGL ES 2 is available and 0 otherwise, and is chosen only when the area was hidden.
     */
    public void showHandwriteLayout() {
        if (mWriteViewLayout != null) {
            if (!mWriteViewLayout.isPad()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            mFooter.startHandwrite();
            if (mWriteViewLayout.getVisibility() != View.VISIBLE) {
                if (mYNote.isOpengGL2Available()) {
                    mWriteViewLayout.switchHandwriteMode(1);
                } else {
                    mWriteViewLayout.switchHandwriteMode(0);
                }
                mWriteViewLayout.setVisibility(View.VISIBLE);
                initHandwriteLayout();
                if (mContentView != null) {
                    mContentView.requestFocus();
                    mContentView.toggleCursor();
                }
            }
            checkToolBar();
        }
    }

    /**
     * Sizes the handwriting area from the current display metrics and the single or double choice,
     * and syncs the footer's switch icon.
     */
    public void initHandwriteLayout() {
        if (mWriteViewLayout != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (mFooter != null) {
                mFooter.updateHandwriteSwitchIcon(mUseDoubleLayout);
            }
            mWriteViewLayout.setLayout(dm, mUseDoubleLayout);
            if (mContentView != null) {
                mContentView.toggleCursor();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutHandwriteArea();
    }

    /**
     * A visible handwriting area finishes its current writing before it is re-laid out for the new
     * size or layout.
     */
    private void layoutHandwriteArea() {
        if (mWriteViewLayout != null && mWriteViewLayout.getVisibility() == View.VISIBLE) {
            mWriteViewLayout.finishWrite();
            mFooter.startHandwrite();
            initHandwriteLayout();
        }
        checkToolBar();
    }

    private void checkToolBar() {
        // The old footer switches to its pad-landscape form only while handwriting is visible on a
        // pad in landscape.
        if (mFooter != null && mWriteViewLayout != null) {
            if (mWriteViewLayout.getVisibility() == View.VISIBLE && mWriteViewLayout.isLandScape()
                    && mWriteViewLayout.isPad()) {
                mFooter.setHandwritePadLandScape(true);
            } else {
                mFooter.setHandwritePadLandScape(false);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every child activity, including those launched from the listener classes, marks the
        // fragment as waiting; the flag is saved with the instance state.
        mWaitingForResult = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNoteMeta != null) {
            outState.putSerializable(BUNDLE_NOTE_META, mNoteMeta);
        }
        if (!TextUtils.isEmpty(mNoteID)) {
            outState.putSerializable(BUNDLE_NOTE_ID, mNoteID);
        }
        outState.putBoolean(BUNDLE_WAIT_RESULT, mWaitingForResult);

        // Unsaved edits make the editor fetch its content before the fragment may be destroyed.
        if (mContentChanged && !mSaveNoteCalled && !mSaveDraftCalled) {
            mContentView.getNoteContent(false, true);
        }
    }

    @Override
    public void autoSave() {
        mHandler.sendEmptyMessage(MSG_AUTO_SAVE);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_AUTO_SAVE:
                if (!mCancelled && !mSaveNoteCalled) {
                    mAutoSaving = true;
                    onSaveButtonClick();
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void finish() {
        // Releases the slot this fragment took from the background service in initDataIfNeed
        // before the activity closes.
        if (null != mBackgroundService) {
            mBackgroundService.exitEdit(hashCode());
        }
        super.finish();
    }

    /**
     * Progress dialog with the edit-loading message, built through ProgressDialogFragment's
     * boolean constructor.
     */
    public static class PrepareEditNoteDialog extends ProgressDialogFragment {
        public PrepareEditNoteDialog() {
            super(true);
        }

        @Override
        protected String getMessage() {
            return getResources().getString(R.string.edit_loading);
        }
    }

    private AsyncTask<Void, Void, Boolean> newSavingDraftTask() {
        return new SavingDraftTask();
    }

    /**
     * true requests a real save (from onSaveButtonClick), false a draft (from the timer and before
     * launching a child activity).
     */
    protected abstract void obtainNote(boolean insertOrUpdateNote);

    /**
     * Stores a draft task that launches the child activity, then requests the note with
     * obtainNote(false). The child starts from that task's onPostExecute only if the draft saved
     * successfully.
     */
    public void startActivityForResultWithDraftSave(final Intent intent, final int requestCode) {
        L.d(this, "DG startActivityForResultWithDraftSave");
        pendingSaveTask = newSavingDraftTaskWithCallBack(intent, requestCode);
        obtainNote(false);
    }

    protected AsyncTask<Void, Void, Boolean> pendingSaveTask = null;

    private AsyncTask<Void, Void, Boolean> newSavingDraftTaskWithCallBack(final Intent intent,
            final int requestCode) {
        return new SavingDraftTask() {
            @Override
            public void onPostExecute(Boolean succeed) {
                if (succeed) {
                    L.d(this, "newSavingDraftTaskWithCallBack succeed and startActivityForResult");
                    startActivityForResult(intent, requestCode);
                }
                super.onPostExecute(succeed);
            }
        };
    }

    /**
     * Writes the draft file. Clearing mContentChanged stops the timer from rewriting until the
     * next edit, and setting mNoteChanged makes a later exit save even without further edits.
     */
    private class SavingDraftTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean succeed = true;
            mNoteChanged = true;
            mContentChanged = false;
            mSaveDraftCalled = true;
            try {
                NoteDraft noteDraft = new NoteDraft(mNoteMeta);
                noteDraft.setEditorMode(mContentView.getCurrentMode());
                Note note = getNote();
                StringBuilder sb = new StringBuilder();
                sb.append(note.getBody());
                // The plain web editor has its resources appended as HTML, the same way a real
                // save does, so the draft shows them.
                if (mContentView.isModePlainWebEditor() && mNoteDataUnderEdit.mResourceMetaList.size() > 0) {
                    for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                        if (meta instanceof AbstractImageResourceMeta) {
                            sb.append(String.format(THUMBNAIL_TEMPLATE,
                                mDataSource.getThumbnailPath(meta), meta.getLength(), meta
                                        .getResourceId(), meta.getResourceId()));
                        } else {
                            try {
                                sb.append(HTMLUtils.serilizeHtml(meta, null, null));
                            } catch (IOException e) {
                                L.e(this, "Failed to append resource " +
                                            meta.getFileName(), e);
                            }
                        }
                    }
                }
                noteDraft.setBody(sb.toString());
                mDataSource.beginTransaction();
                try {
                    // Unlike a real save, a resource with no stored data is skipped without
                    // failing the draft; only a failed write blocks the commit.
                    for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                        if (!mDataSource.existResource(meta)) {
                            continue;
                        }
                        AbstractResource<?> resource = mDataSource.getResource(meta);
                        if (!mDataSource.insertOrUpdateResource(resource)) {
                            succeed = false;
                        }
                    }
                    if (succeed) {
                        mDataSource.setTransactionSuccessful();
                    }
                } finally {
                    mDataSource.endTransaction();
                }
                if (TextUtils.isEmpty(noteDraft.getBody())) {
                    noteDraft.setBody("&nbsp;");
                }
                // The file is not written once a real save started. It is deleted again if a save,
                // cancel or draft lock happened while the task ran.
                if (!mSaveNoteCalled) {
                    noteDraft.saveToFile(mNoteDataUnderEdit.mResourceMetaList,
                            mNoteDataUnderEdit.mRemovedResMetaList,
                            mNoteDataUnderEdit.mNewTodoGroups, mNoteDataUnderEdit.mEditedTodogroups);
                }
                if (mSaveNoteCalled || mCancelled || !mEnableDraftSave) {
                    DraftManager.clearNoteDraft();
                }
            } catch (Exception e) {
                succeed = false;
                DraftManager.clearNoteDraft();
            }
            mSaveDraftCalled = false;
            return succeed;
        }

        @Override
        public void onPostExecute(Boolean succeed) {
            L.d(this, "newSavingDraftTask " + succeed);
            // The completion broadcast and counter reset happen only for a successful draft that
            // crossed the tips threshold.
            if (succeed && mCurSaveDraftTime > SHOW_SAVE_DRAFT_TIPS_INTERVAL) {
                mCurSaveDraftTime = 0;
                mYNote.sendLocalBroadcast("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT_COMPLETED");
            }
        }
    }

    @Override
    public String getOwnerId() {
        return (mNoteMeta == null) ? null : mNoteMeta.getOwnerId();
    }

    /**
     * Loads the note from the database once and caches it. Once a draft recovery has set the
     * cache, it wins over the stored note.
     */
    public final Note getNote() {
        if (mCachedNote == null && mNoteMeta != null) {
            mCachedNote = mDataSource.getNote(mNoteMeta);
        }
        return mCachedNote;
    }

    /**
     * Wires the bulb footer's panels. Each panel switches the window to adjust-pan and hides the
     * keyboard. Taking a photo saves a draft before launching the camera.
     */
    private class NewEditorActionListener implements NewEditFooterBar.EditActionListener {

        @Override
        public void onOpenTextFormatLayout() {
            mNewEditFooterBar.showTextFormatLayout();
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mContentView.hideSoftKeyboard();
        }

        @Override
        public void onOpenGetImageLayout() {
            mNewEditFooterBar.showInsertImageLayout();
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mContentView.hideSoftKeyboard();
        }

        @Override
        public void onOpenInsertHeadingTitleLayout() {
            mNewEditFooterBar.showInsertHeadingTitleLayout();
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mContentView.hideSoftKeyboard();
        }

        @Override
        public void onPickPhoto() {
            Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra("ownerId", getOwnerId());
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKPHOTO);
        }

        @Override
        public void onTakePhoto() {
            PackageManager pm = getActivity().getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("ownerId", getOwnerId());
                startActivityForResultWithDraftSave(intent, ActivityConsts.REQUEST_CODE.SNAPSHOT);
            } else {
                UIUtilities.showToast(getYNoteActivity(), R.string.camera_not_found);
            }
        }

        @Override
        public void onScanImage() {
            Intent intent = new Intent(getYNoteActivity(), ScanImageNoteActivity.class);
            intent.putExtra("ownerId", getOwnerId());
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SCAN_IMAGE);
        }

        @Override
        public void onTableValueChanged(TableCellData data, boolean isMoveToNext) {
            mContentView.setCellValue(data, isMoveToNext);
            // The table keyboard closes unless the value moves on to the next cell.
            if (!isMoveToNext) {
                mEditorKeybordHelper.finishEditTable();
            }
        }
    }

    /**
     * Forwards bulb commands, menu hiding and usability queries to the editor, and does nothing if
     * the editor view is gone.
     */
    private class NewBulbEditorActionListener implements BulbEditorActionListener {

        @Override
        public void onExecCommand(JSONObject cmd) {
            if (mContentView != null) {
                mContentView.execCommand(cmd);
            }
        }

        @Override
        public void onHideEditMenu() {
            if (mContentView != null) {
                mContentView.hideEditMenu();
            }
        }

        @Override
        public void onQueryCmdUsable(String cmd, QueryCmdUsableCallback callback) {
            if (mContentView != null) {
                mContentView.queryCmdUsable(cmd, callback);
            }
        }
    }
}
