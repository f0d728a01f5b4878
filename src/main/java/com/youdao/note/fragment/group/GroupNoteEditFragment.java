/*
 * Runs the screen for creating or editing a note inside a group. It picks one of three editor
 * layouts from the fragment tag and loads a new note, an existing note or a recovered draft. It
 * also inserts photos, scans, handwriting, doodles, attachments and audio. A 10-second handler
 * loop asks the rich editor for its content, and EditorCallBack.onNoteContentFetched then either
 * writes a draft or stores the note and its resources in one transaction and pushes them to the
 * server. Shared flags such as mContentChanged, mSaveNoteCalled, mSaveDraftCalled and mCancelled
 * decide which path runs, and broadcasts or the background service can force an auto save or a
 * cancel.
 */
package com.youdao.note.fragment.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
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
import com.youdao.note.activity2.ViewResourceImageActivity;
import com.youdao.note.activity2.delegate.AddResourceDelegate;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.activity2.resource.DoodleActivity;
import com.youdao.note.activity2.resource.HandwritingActivity;
import com.youdao.note.activity2.resource.ImageNoteActivity;
import com.youdao.note.activity2.resource.ScanImageNoteActivity;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.ErrorData;
import com.youdao.note.data.GroupNoteDraft;
import com.youdao.note.data.NoteDataUnderEdit;
import com.youdao.note.data.NoteDraft;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.PushGroupNoteResult;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.AudioResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.fragment.IEditNoteFragment;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.permission.FileAccessPermission;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.service.EditNoteBackgroudService;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.GroupNoteSyncManager;
import com.youdao.note.task.group.PullGroupFilesTask;
import com.youdao.note.ui.EditFooterBar;
import com.youdao.note.ui.EditorKeybordHelper;
import com.youdao.note.ui.NewEditFooterBar;
import com.youdao.note.ui.config.Consts;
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
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as its own click, IME-action, resource-add, broadcast, upload and auto-save listener.
 * Every one of those callbacks therefore reads and writes the same fragment fields, and the flags
 * declared near the end of the class are what keep them from stepping on each other.
 */
public class GroupNoteEditFragment extends YNoteFragment implements TextView.OnEditorActionListener,
        View.OnClickListener, AddResourceDelegate.IAddResource, BroadcastConfig.BroadcastCallback, IEditNoteFragment,
        GroupNoteSyncManager.GroupNoteUploadListener, EditNoteBackgroudService.INoteAutoSaver {
    /**
     * The group the note is saved into. It comes first from the "group" intent extra. On restore
     * it is reloaded by id from the bundle, and on draft recovery it is reloaded from the draft's
     * group id. Later code reads its id, current directory, remaining space and per-resource size
     * limit.
     */
    private Group mGroupInfo;
    private GroupNoteMeta mNoteMeta = null;
    private GroupNote mNote = null;
    private EditText mEditTextView = null;
    private View mEditView = null;
    private AdaptEditorLayout mWriteViewLayout = null;
    private FooterEditorActionListener mFooterActionListener = new FooterEditorActionListener();
    private HandWriteActionListener mHandWriteActionListener = new HandWriteActionListener();
    private EditorCallBack mEditorCallBack = new EditorCallBack();
    /**
     * Counts single-photo picks (a PICKPHOTO result carrying one meta, or a path or scan list of
     * exactly one). appendResources reports it to the log recorder when the note is saved.
     */
    private int mAddSinglePhotoTimes = 0;
    /**
     * Counts picks that returned more than one path or scanned meta. It is reported by
     * appendResources together with mAddSinglePhotoTimes.
     */
    private int mAddMultiPhotoTimes = 0;
    /**
     * True when onCreate received a saved-state bundle. The fragment then skips creating a blank
     * note and tries to rebuild the note from the draft file instead.
     */
    private boolean mFromState = false;
    private boolean mIsFromDraft = false;
    /**
     * Editor mode stored in the draft. It is passed to loadNote so the body is parsed the way it
     * was written.
     */
    private int mDraftEditorType = 0;
    /**
     * Starts true. checkState clears it when the intent action is ACTION_EDIT, and that check runs
     * after the bundle is read, so ACTION_EDIT wins even when the restored bundle carries
     * RECREATED.
     */
    private boolean mCreateNewNote = true;
    /**
     * Whether handwriting uses the double-area layout. The initial value comes from the pad or
     * phone preference, and the footer's switch button toggles it.
     */
    private boolean mUseDoubleLayout = false;

    private View mRootView = null;
    /**
     * Write permission for the note's directory. It is cleared when a push returns the read-only
     * error or when checkDirAuthCode denies write. While false, saving stops before publishing and
     * the publish menu item is removed.
     */
    private boolean mAllowWrite = true;
    /**
     * Read permission for the note's directory. It is cleared by the hidden error on push or by
     * checkDirAuthCode. While false, every exit sets "is_back_to_file_list" in the result so the
     * caller leaves the directory.
     */
    private boolean mAllowRead = true;
    private static final String BUNDLE_GROUP_ID = "groupId";
    private static final String BUNDLE_WAIT_RESULT = "waitForResult";
    private static final String RECREATED = "recreated";
    /**
     * Set by the startActivityForResult override and carried through the saved bundle.
     * createNoteFromDraft uses it when no draft file exists to decide whether to create a blank
     * note (true) or to clear drafts and fail (false).
     */
    private boolean mWaitingForResult = false;

    /**
     * Draft task waiting for the next content fetch without save. onNoteContentFetched executes it
     * in place of saveDraft and clears it, so it runs at most once.
     */
    private AsyncTask<Void, Void, Boolean> pendingSaveTask = null;
    
    /**
     * Setup order matters here. The editor selector must exist before handlers and layouts are
     * chosen, and the background service must exist before the edit is registered. The draft timer
     * starts only after the note and handlers are in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because every later branch on editor type reads mEditorSelector.
        switchEditorIfNeed();
        mBackgroundService = EditNoteBackgroudService.getInstance();
        // Without the background service the fragment finishes at once. It returns with the
        // handlers and note left null, so nothing after this point runs.
        if (mBackgroundService == null) {
            finish();
            return;
        } else {
            // Registers this fragment under its hashCode. finish() passes the same key to
            // exitEdit.
            mNoteDataUnderEdit = mBackgroundService.enterEdit(hashCode(), this);
        }

        // This value may be replaced by checkState from a restored bundle, or by
        // createNoteFromDraft.
        mGroupInfo = (Group) getIntent().getSerializableExtra("group");

        mSavingHandler = newSaveDraftHandler();
        
        // The image-load handler exists only when the selector reports the web view editor off.
        // Every later use of mImageLoadHandler is guarded by the same check or sits inside
        // native-editor code.
        if (!mEditorSelector.isEnableWebViewEditor()) {
            mImageLoadHandler = newImageLoadHandler();
        }
        checkState(savedInstanceState);
        // A blank note is made only for a fresh start. Restored instances go through
        // createNoteFromDraft in initNote instead.
        if (mCreateNewNote && !mFromState) {
            createNewNote();
        }
        setHasOptionsMenu(true);
        // Starts the self-repeating draft loop. Each MESSAGE_SAVE_DRAFT re-posts itself 10 s later
        // until clearmHandlerMSG removes it in onDestroy.
        mSavingHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFT, CHECK_SAVE_DRAFT_INTERVAL);
        // Lets onGroupNoteUploadFinished swap in the server's meta. The listener is removed again
        // in onDestroy.
        GroupNoteSyncManager.getInstance().registerUploadGroupNoteListener(this);
    }
    
    protected EditorUtils.EditorSelector mEditorSelector;
    /**
     * Maps the fragment tag to an editor. The bulb tag enables the bulb editor, the web editor tag
     * enables the web view editor with bulb off, and a null tag turns the web view editor off. A
     * tag matching neither string leaves the selector's defaults unchanged.
     */
    private void switchEditorIfNeed() {
    	mEditorSelector = new EditorUtils.EditorSelector();
    	String tag = getTag();
    	String tagWebEditorKey = getString(R.string.config_constant_webeditor);
    	String tagBulbWebEditorKey = getString(R.string.config_constant_bulbwebeditor);
        if (tag != null) {
        	if (tag.equals(tagBulbWebEditorKey)) {
        		mEditorSelector.setEnableBulbWebViewEditor(true);
        	} else if (tag.equals(tagWebEditorKey)) {
        		mEditorSelector.setEnableBulbWebViewEditor(false);
        		mEditorSelector.setEnableWebViewEditor(true);
        	}
        } else {
        	mEditorSelector.setEnableWebViewEditor(false);
        }
    }
    
    /**
     * Inflates the layout matching the selected editor. The bulb layout has the new footer bar,
     * and the other two have the classic footer and publish bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	if (mEditorSelector.isEnableBulbWebViewEditor()) {
    		mRootView = inflater.inflate(R.layout.fragment_edit_group_note_linear_bulb, container, false);
    	} else if (mEditorSelector.isEnableWebViewEditor()) {
    		mRootView = inflater.inflate(R.layout.fragment_edit_group_note_linear, container, false);
    	} else {
    		mRootView = inflater.inflate(R.layout.fragment_edit_group_note, container, false);
    	}
    	
        return mRootView;
    }
    
    /**
     * The note must be resolved before its notebook is set, and both must be ready before
     * initViews hands mNote to the editor.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initNote();
        initNoteBook();
        initViews();
        initActionBar();
    }

    /**
     * Shown when saving a note recovered from a draft whose group no longer exists. Dropping it
     * broadcasts a cancel and clears the draft. Saving it moves the draft into the personal
     * default notebook. The dialog cannot be dismissed without choosing one of the two.
     */
    private void createGroupWithDraftNotExistDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        builder.setMessage(R.string.group_note_recover_group_not_exist_tips);
        builder.setNegativeButton(R.string.group_note_recover_group_not_exist_drop_draft,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendLocalBroadcast("com.youdao.note.action.CANCEL_EDIT_GROUP_NOTE");
                        DraftManager.clearGroupNoteDraft();
                    }
                });
        builder.setPositiveButton(R.string.group_note_recover_group_not_exist_save_to_personal,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncTask<Void, Void, Boolean> savingDraftTask = newSavingDraftWithoutGroup();
                        savingDraftTask.execute(EmptyInstance.EMPTY_VOIDS);
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Saves the draft into the default notebook on a background thread, with a saving dialog shown
     * around it. On success it broadcasts ACTION_SAVE_NOTE_COMPLETED. In every case it then
     * destroys the skitch manager, clears the group draft and finishes.
     */
    private AsyncTask<Void, Void, Boolean> newSavingDraftWithoutGroup() {
        return new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return DraftManager.saveDraftNoteToDefaultNoteBook();
            }

            @Override
            public void onPostExecute(Boolean succeed) {
                dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                if (succeed) {
                    String msg = getString(R.string.save_note_to_default_notebook_succeed);
                    Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                    mYNote.sendBroadcast(intent);
                    showToast(msg);
                } else {
                    showToast(R.string.save_failed);
                }
                YNoteApplication.getInstance().getSkitchManager().destroy();
                DraftManager.clearGroupNoteDraft();
                finish();
            }
        };
    }

    /**
     * On every resume in native mode, images are re-invalidated at the current scroll position 10
     * ms later. The first resume also claims this note as the current edit and broadcasts an
     * auto-save request to other open edit fragments.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mEditorSelector.isEnableWebViewEditor()) {
            mImageLoadHandler.removeMessages(MSG_LOAD_IMAGE);
            // The short delay lets the scroll view settle before its scroll position is read for
            // image invalidation.
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLastInvalidateY = mScrollView.getScrollY();
                    mContentView.invalidateImage(mLastInvalidateY);
                }
            }, 10L);
        }

        if (mFirstTimeResume) {
            mFirstTimeResume = false;
            if (mNoteMeta != null) {
                // gCurrentId is static, so every edit fragment instance sees the note most
                // recently opened.
                gCurrentId = mNoteMeta.getNoteId();
            }
            // Marks this fragment as the sender, so its own AUTO_SAVE_NOTE broadcast only clears
            // the flag in onBroadcast and does not make it save or finish itself.
            mTopEditFragment = true;
            mYNote.sendLocalBroadcast("com.youdao.note.action.AUTO_SAVE_NOTE");
        }
        // Restores handwriting if it was visible at the last onPause. Web mode resumes the
        // existing layout, and native mode shows it again and recomputes its size.
        if (mHandwriteViewShow) {
            if (mEditorSelector.isEnableWebViewEditor()) {
                mWriteViewLayout.onResume();
            } else {
                mWriteViewLayout.setVisibility(View.VISIBLE);
                initHandwriteLayout();
            }
        }
    }

    /**
     * Records whether handwriting was on screen so onResume can bring it back. Web mode only
     * pauses the layout, while native mode hides it entirely.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        if (mWriteViewLayout.getVisibility() == View.VISIBLE) {
            mHandwriteViewShow = true;
            if (mEditorSelector.isEnableWebViewEditor()) {
                mWriteViewLayout.onPause();
            } else {
                mWriteViewLayout.setVisibility(View.GONE);
            }
        } else {
            mHandwriteViewShow = false;
        }
        if (mFooter != null) {
            mFooter.pause();
        }
    }

    /**
     * The footer and editor are destroyed before super.onDestroy. Pending draft and image messages
     * are removed afterwards so no tick touches destroyed views.
     */
    @Override
    public void onDestroy() {
        if (mFooter != null) {
            mFooter.destroy();
        }
        if (mContentView != null) {
            mContentView.destroy();
        }
        super.onDestroy();
        L.d(this, "onDestroy, " + toString());
        clearmHandlerMSG();
        GroupNoteSyncManager.getInstance().unRegisterUploadGroupNoteListener(this);
    }

    /**
     * Restored state sets mFromState, keeps the waiting-for-result flag and reloads the group by
     * the saved id. An ACTION_EDIT intent then marks the note as an existing one.
     */
    private void checkState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFromState = true;
            // RECREATED is written only for new notes, so a restored new note keeps mCreateNewNote
            // true.
            if (savedInstanceState.containsKey(RECREATED)) {
                mCreateNewNote = true;
            }
            mWaitingForResult = savedInstanceState.getBoolean(BUNDLE_WAIT_RESULT);
            long groupId = savedInstanceState.getLong(BUNDLE_GROUP_ID);
            mGroupInfo = mDataSource.getGroupById(groupId);
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_EDIT.equals(intent.getAction())) {
                mCreateNewNote = false;
            }
        }
    }

    /**
     * Builds an empty group note tied to mGroupInfo's id. With no group the fragment finishes,
     * leaving mNoteMeta without a group.
     */
    private void createNewNote() {
        mNote = new GroupNote(false);
        mNoteMeta = mNote.getNoteMeta();
        if (mGroupInfo!= null) {
            mNoteMeta.setGroup(mGroupInfo.getGroupID());
        } else {
            finish();
        }
    }

    /**
     * Saves enough to rebuild the edit. RECREATED marks a new note, and the waiting flag and group
     * id are stored for checkState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCreateNewNote) {
            outState.putBoolean(RECREATED, true);
        }
        outState.putBoolean(BUNDLE_WAIT_RESULT, mWaitingForResult);
        // This reads mGroupInfo directly, so the group must have been resolved by this point.
        outState.putLong(BUNDLE_GROUP_ID, mGroupInfo.getGroupID());
        // If edits are unsaved and no save or draft is running, this fetches the content with save
        // off and directly on. The callback then writes a draft, which the restored instance reads
        // back in initNote.
        if (mContentChanged && !mSaveNoteCalled && !mSaveDraftCalled) {
            mContentView.getNoteContent(false, true);
        }
    }

    /**
     * Picks the note source. A restored instance or a "draft_note" extra reads the draft file.
     * ACTION_EDIT takes the meta from the intent and loads the note from the data source.
     * Otherwise the note created in onCreate is kept. Any missing piece finishes the fragment.
     */
    private void initNote() {
        String noteDraft = getIntent().getStringExtra("draft_note");
        if (mFromState || noteDraft != null) {
            if (!createNoteFromDraft()) {
                finish();
                return;
            }
        } else if (!mCreateNewNote) {
            mNoteMeta = (GroupNoteMeta) getIntent().getSerializableExtra("BUNDLE_GROUP_NOTE_META");
            if (mNoteMeta == null) {
                finish();
                return;
            }
            mNote = mDataSource.getGroupNote(mNoteMeta);
            if (mNote == null) {
                finish();
                return;
            }
        }
        // The creator is set only for new notes or when the loaded meta has none. The modifier is
        // always the current user.
        GroupUserMeta userMeta = mDataSource.getGroupUserMetaById(mYNote.getUserId_2());
        if (mCreateNewNote || mNoteMeta.getCreator() == null) {
            mNoteMeta.setCreator(userMeta);
        }
        mNoteMeta.setModifier(userMeta);
    }

    /**
     * Both the working and the original notebook id come from the meta. A new note is first
     * parented to the group's current directory.
     */
    private void initNoteBook() {
        if (!mCreateNewNote) { // if editing an old note
            mNoteDataUnderEdit.mNoteBookId = mNoteDataUnderEdit.oriNoteBookId = mNoteMeta.getNoteBook();
        } else {
            mNoteMeta.setParentID(mGroupInfo.getCurDirID());
            mNoteDataUnderEdit.mNoteBookId = mNoteDataUnderEdit.oriNoteBookId = mNoteMeta.getNoteBook();
        }
    }

    /**
     * Looks up the shared views, then wires either the bulb footer or the classic footer. The
     * scroll view exists only in native mode, and initScrollViewListener and the image handler
     * depend on it.
     */
    private void initViews() {
        mTitleView = (TextView) findViewById(R.id.note_title);
        mContentView = (YNoteRichEditor) findViewById(R.id.note_content);
        mWriteViewLayout = (AdaptEditorLayout) findViewById(R.id.write_view_layout);

        mEditTextView = (EditText) findViewById(R.id.edit_text);
        mEditView = findViewById(R.id.edit_layout);
        mToggle = (ImageView) findViewById(R.id.toggle);
        
        // In bulb mode mFooter stays null. This is why later footer calls check it against null.
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
        	mNewEditorActionListener = new NewEditorActionListener();
        	mNewBulbEditorActionListener = new NewBulbEditorActionListener();
        	mNewEditFooterBar = (NewEditFooterBar) findViewById(R.id.edit_bar);
        	mNewEditFooterBar.setActivity(getYNoteActivity());
        	mNewEditFooterBar.setBulbEditorActionListener(mNewBulbEditorActionListener);
            mNewEditFooterBar.setEditActionListener(mNewEditorActionListener);
            mNewEditFooterBar.setVisibility(View.GONE);
        } else {
        	mFooter = (EditFooterBar) findViewById(R.id.edit_footer);
            mFooter.hideHandWrite();
            mFooter.hideRerord();
            mFooter.setToggleButton(mToggle);
            if (!mEditorSelector.isEnableWebViewEditor()) {
            	mScrollView = (ScrollView) findViewById(R.id.note_scroll);
            }
        }
        
        mPublishBar = findViewById(R.id.publish_bar);
        mPublish = findViewById(R.id.publish);
        mCancelPublish = findViewById(R.id.cancel_publish);

        initViewListener();

        showKeyboardIfNeeded();
    }
    
    /**
     * Opens the keyboard only for a brand-new note that was not restored from a bundle.
     */
    private void showKeyboardIfNeeded() {
        if (mCreateNewNote && !mFromState) {
        	mContentView.showKeyboardIfNeeded();
        }
    }
    
    /**
     * Bulb mode hides the bottom publish bar, because publishing goes through the action bar item.
     * It also creates the keyboard helper that table editing and text restart rely on. Classic
     * mode wires the footer listeners instead.
     */
    private void initViewListener() {
    	if (mEditorSelector.isEnableBulbWebViewEditor()) {
    		mPublishBar.setVisibility(View.GONE);
            mNewEditFooterBar.setVisibility(View.VISIBLE);
            
            // mEditorKeybordHelper exists only in bulb mode. Every use of it is behind a
            // bulb-editor check.
            mEditorKeybordHelper = new EditorKeybordHelper(getYNoteActivity(), 
                    mRootView, mNewEditFooterBar, mContentView);
    	} else {
    		mFooter.setActionListener(mFooterActionListener);
            mFooter.setHandWriteListener(mHandWriteActionListener);
            mFooter.setVisibility(View.VISIBLE);
            mPublishBar.setVisibility(View.VISIBLE);
    	}
    	
        mToggle.setOnClickListener(this);

        mPublish.setOnClickListener(this);
        mCancelPublish.setOnClickListener(this);
        mEditTextView.setOnEditorActionListener(this);

        View okView = findViewById(R.id.ok);
        okView.setOnClickListener(this);
        View cancelView = findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);

        initEditorCallback();
        initTitleViewListener();
        initScrollViewListener();
        initHandwriteViewListener();
    }

    /**
     * Chooses the double or single handwriting layout from the pad or phone preference. It sizes
     * the layout and connects both the writing area and the paint slider to the editor canvas.
     */
    private void initHandwriteViewListener() {
        if (mWriteViewLayout != null) {
            if (mWriteViewLayout.isPad()) {
                mUseDoubleLayout = mYNote.padUseDoubleHandwrite();
            } else {
                mUseDoubleLayout = mYNote.phoneDoubleHandwrite();
            }
            initHandwriteLayout();
            
            mWriteViewLayout.setHandWriteCanvas(mContentView);
            PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.handwrite_paint_slider);
            sliderView.setSkitchCanvas(mContentView);
        }
    }

    /**
     * Native mode only. On finger up it records the scroll position and starts the 100 ms
     * scroll-stop polling in the image handler. On a move of more than 100 px from that position
     * it hides the keyboard.
     */
    private void initScrollViewListener() {
    	if (!mEditorSelector.isEnableWebViewEditor()) {
    		mScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mImageLoadHandler.removeMessages(MSG_CHECK_SCROLL_STOP);
                        mLastScrollY = mScrollView.getScrollY();
                        mImageLoadHandler.sendEmptyMessageDelayed(MSG_CHECK_SCROLL_STOP, TIME_MSG_CHECK_INTERVAL);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(mScrollView.getScrollY() - mLastScrollY) > SCROLL_DELTA_HIDE_INPUT) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);
                        }
                    }
                    // Returning false leaves the touch to the scroll view, so scrolling still
                    // works.
                    return false;
                }
            });
    	}
    	
    }

    /**
     * Hooks the editor callback, sets the group editor type and the mode matching the layout, then
     * loads the note. A null note shows a toast and finishes instead.
     */
    private void initEditorCallback() {
        mContentView.setEditCallback(mEditorCallBack);
        mContentView.setEditorType(YNoteRichEditor.EDITOR_GROUP);
        
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
        	mContentView.initEditorMode(YNoteRichEditor.MODE_WEB_BULBEDITOR);
    	} else if (mEditorSelector.isEnableWebViewEditor()) {
        	mContentView.initEditorMode(YNoteRichEditor.MODE_RICH_HTML_WEB_EDITOR);
    	} else {
    		mContentView.initEditorMode(YNoteRichEditor.MODE_NATIVE_EDITOR);
    	}

        if (mNote == null) {
            UIUtilities.showToast(getActivity(), R.string.cannot_edit_unbuffered_note);
            finish();
        } else {
            if (mIsFromDraft) {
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
                mNoteDataUnderEdit.mNoteBookId = mNoteDataUnderEdit.oriNoteBookId 
                        = mNoteMeta.getNoteBook();
                
                mContentChanged = true;
            }
            // A body that fails to load discards the draft file but leaves the fragment open.
            try {
                mContentView.loadNote(mNote, mIsFromDraft, mDraftEditorType);
                updateResources();
            } catch (Exception e) {
                DraftManager.clearGroupNoteDraft();
            }
        }
    }
    
    private void initActionBar() {
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
            getActionBar().setTitle(R.string.cancel);
        }
    }

    /**
     * Shows the meta title with each backslash-slash pair turned into a slash. For example, the
     * stored title a\/b is shown as a/b.
     */
    private void updateNoteTitle() {
        String title = mNoteMeta.getTitle();
        if (!TextUtils.isEmpty(title)) { // filter out the  "\/"
          title = title.replaceAll("\\\\/","/");
        }
        mTitleView.setText(title);
    }

    /**
     * For an existing note the stored title is shown first. Every title keystroke marks the
     * content changed and copies the text into mNote.
     */
    private void initTitleViewListener() {
        if (!mCreateNewNote) {
            updateNoteTitle();
        }
        mTitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mContentChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mNote != null) {
                    mNote.setTitle(s.toString());
                } else {
                    showError("note == null");
                }
            }
        });

        // Title focus pauses draft saving and hides the footer, except while the classic footer is
        // recording audio. Losing focus resumes drafts and shows the footer again.
        mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mContentView != null && v != null && isVisible()) {
                    if (hasFocus) {
                        disableSaveDraft();
                        mContentView.onFocusTitle();
                        if (mEditorSelector.isEnableBulbWebViewEditor()) {
                        	mNewEditFooterBar.setVisibility(View.GONE);
                        } else {
                        	if (!mFooter.inAudioState()) {
                                mFooter.setVisibility(View.GONE);
                            }
                        }
                        mTitleView.requestFocus();
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        enableSaveDraft();
                        if (mEditorSelector.isEnableBulbWebViewEditor()) {
                        	mNewEditFooterBar.setVisibility(View.VISIBLE);
                        } else {
                        	mFooter.setVisibility(View.VISIBLE);
                        }
                        mContentView.onBlurTitle();
                    }
                }
            }
        });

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
     * Wraps the message in a plain Exception. The overload below finishes only for IOException, so
     * this path shows a toast and nothing more.
     */
    protected final void showError(String msg) {
        Exception exception = new Exception(msg);
        ErrorData errorData = new ErrorData(exception);
        showError(errorData);
    }

    protected final void showError(ErrorData errorData) {
        Exception exception = errorData.getException();
        showToast(R.string.loading_note_error);
        // Only an IOException closes the editor. Any other error leaves the user editing.
        if (exception instanceof IOException) {
            finish();
        }
    }

    /**
     * Shown after a push reports the note read-only. Choosing OK clears mSaveNoteCalled so drafts
     * and a later save can run again. Giving up broadcasts a cancel and clears the draft.
     */
    private void showReadOnlyDialog(){
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getYNoteActivity());
        builder.setMessage(R.string.read_only_dialog_message);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSaveNoteCalled = false;
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.give_up_edit_and_exit, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendLocalBroadcast("com.youdao.note.action.CANCEL_EDIT_GROUP_NOTE");
                DraftManager.clearGroupNoteDraft();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        
    }
    private NewBulbEditorActionListener mNewBulbEditorActionListener;

    /**
     * Forwards bulb footer commands to the editor. Each call is skipped while the editor is null.
     */
    private class NewBulbEditorActionListener implements BulbEditorActionListener {
    	
    	@Override
        public void onExecCommand(final JSONObject cmd) {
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
        public void onQueryCmdUsable(final String cmd, final QueryCmdUsableCallback callback) {
            if (mContentView != null) {
             mContentView.queryCmdUsable(cmd, callback);
            }
        }
    	
    }
    
    /**
     * Handles the classic footer's buttons, mostly by launching a capture or picker activity whose
     * result returns through onActivityResult.
     */
    private class FooterEditorActionListener implements EditFooterBar.EditActionListener {
        @Override
        public void onDoodle() {
            Intent intent = new Intent(getActivity(), DoodleActivity.class);
            intent.setAction("com.youdao.note.action.DOODLE");
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.DOODLE);
        }

        @Override
        public void onHandwrite() {
            // Inline handwriting is used unless the editor is in plain web mode. Rich HTML mode
            // waits 160 ms after hiding the keyboard before showing the pad. Plain web mode opens
            // the separate handwriting activity instead.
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
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.HANDWRITING);
            }
        }

        @Override
        public void onPickPhoto() {
            Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKPHOTO);
        }
        
        /**
         * Requires a back or front camera. The camera launch goes through
         * startActivityForResultWithDraftSave, so it starts only after a draft has been written
         * successfully.
         */
        @Override
        public void onTakePhoto() {
            PackageManager pm = getActivity().getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResultWithDraftSave(intent, ActivityConsts.REQUEST_CODE.SNAPSHOT);
            } else {
                UIUtilities.showToast(getYNoteActivity(), R.string.camera_not_found);
            }
        }

        @Override
        public void onPickVideo() {
            Intent intent = new Intent(getActivity(), AlbumListActivity.class);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra("request_code", ActivityConsts.REQUEST_CODE.PICKVIDEO);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKVIDEO);
        }

        @Override
        public void onAttachment() {
            Intent intent = new Intent(getYNoteActivity(), FileBrowserActivity.class);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.ATTACHMENT);
        }

        /**
         * Adds the finished recording as a resource. It then resets the current record id to
         * "noid", which createNoteFromDraft treats as no pending recording.
         */
        @Override
        public void onRecordFinished(AudioResourceMeta audioMeta) {
            if (mContentView.isModePlainWebEditor()) {
                showToast(R.string.record_added);
            }
            addResource(audioMeta);
            mYNote.setCurrentRecordId("noid");
        }

        @Override
        public void onMore() {
            if (mContentView != null) {
                mContentView.hideSoftKeyboard();
            }
        }

        @Override
        public void onTodo() {
        }

        @Override
        public void onError(int errorCode) {
            L.e(this, "Action error, error code is " + errorCode, null);
        }

        @Override
        public void onScanImage() {
            Intent intent = new Intent(getYNoteActivity(), ScanImageNoteActivity.class);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SCAN_IMAGE);
        }

        /**
         * No owner id is supplied for group notes.
         */
        @Override
        public String getOwnerId() {
            return null;
        }

        @Override
        public void onHandwritePreCheck() {
        }
    }
    private NewEditorActionListener mNewEditorActionListener;
    
    /**
     * Bulb footer actions. Opening any of its panels switches the window to pan mode and hides the
     * keyboard so the panel takes the keyboard's place.
     */
    private class NewEditorActionListener implements NewEditFooterBar.EditActionListener {
        @Override
        public void onOpenTextFormatLayout() {
            mNewEditFooterBar.showTextFormatLayout();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mContentView.hideSoftKeyboard();
        }
        
        @Override
        public void onOpenGetImageLayout() {
            mNewEditFooterBar.showInsertImageLayout();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mContentView.hideSoftKeyboard();
        }
        
        @Override
        public void onPickPhoto() {
            Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKPHOTO);
        }
        
        @Override
        public void onTakePhoto() {
            PackageManager pm = getActivity().getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                Intent intent = new Intent(getActivity(), ImageNoteActivity.class);
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResultWithDraftSave(intent, ActivityConsts.REQUEST_CODE.SNAPSHOT);
            } else {
                UIUtilities.showToast(getYNoteActivity(), R.string.camera_not_found);
            }
        }
        
        @Override
        public void onScanImage() {
            Intent intent = new Intent(getYNoteActivity(), ScanImageNoteActivity.class);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SCAN_IMAGE);
        }
        
        /**
         * Writes the cell value. If the user did not move to the next cell, table editing ends.
         */
        @Override
        public void onTableValueChanged(TableCellData data, boolean isMoveToNext) {
            mContentView.setCellValue(data, isMoveToNext);
            if (!isMoveToNext) {
                mEditorKeybordHelper.finishEditTable();
            }
        }
        
        @Override
        public void onOpenInsertHeadingTitleLayout() {
            mNewEditFooterBar.showInsertHeadingTitleLayout();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mContentView.hideSoftKeyboard();
        }
    }

    /**
     * Home always acts as cancel and is always consumed.
     */
    @Override
    public boolean onHomePressed() {
        cancelPublish();
        return true;
    }

    /**
     * Back first closes handwriting, then asks about unsaved changes, then finishes bulb table
     * editing. Returning false lets the host handle back as usual.
     */
    @Override
    public boolean onBackPressed() {
        return hideWriteViewIfNeed() || isTableEditting();
    }

    /**
     * Closing handwriting does not toggle the keyboard. A changed note opens the cancel
     * confirmation rather than leaving.
     */
    private boolean hideWriteViewIfNeed() {
        boolean handled = false;
        if (mWriteViewLayout != null && mWriteViewLayout.getVisibility() == View.VISIBLE) {
            exitHandWrite(false);
            handled = true;
        } else if (mNoteChanged || mContentChanged) {
            tryToShowCancelConfirmDialog();
            handled = true;
        }
        return handled;
    }
    
    /**
     * Only the bulb editor has a table state. The helper reports whether it consumed back.
     */
    private boolean isTableEditting() {
        if (mContentView.isModeWebBulbEditor()) {
            return mEditorKeybordHelper.completeEditTableData();
        } else {
            return false;
        }
    }

    /**
     * Ignored once a save has started. Otherwise it closes handwriting with the keyboard restored
     * and offers the cancel dialog.
     */
    private void cancelPublish() {
        if (!mSaveNoteCalled) {
            if (mWriteViewLayout != null && mWriteViewLayout.getVisibility() == View.VISIBLE) {
                exitHandWrite(true);
            }
            tryToShowCancelConfirmDialog();
        }
    }

    /**
     * Phones are locked to portrait while writing. The handwrite mode is chosen by OpenGL 2
     * availability the first time the pad is shown, and the toolbar is then adjusted for pad
     * landscape.
     */
    private void showHandwriteLayout() {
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
    
    /**
     * Sizes the writing area from the current display metrics and the double-layout flag, and
     * keeps the footer's switch icon in step with that flag.
     */
    private void initHandwriteLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWriteViewLayout.setHandWriteListener(mHandWriteActionListener);
        if (mFooter != null) {
            mFooter.updateHandwriteSwitchIcon(mUseDoubleLayout);
        }
        mWriteViewLayout.setLayout(dm, mUseDoubleLayout);
        if (mContentView != null) {
            mContentView.toggleCursor();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutHandwriteArea();
    }

    /**
     * Runs after rotation or a layout switch. Pending strokes are committed first, then the area
     * is re-measured. Bulb mode has no footer and does nothing here.
     */
    private void layoutHandwriteArea() {
        if (mFooter != null) {
            if (mWriteViewLayout.getVisibility() == View.VISIBLE) {
                mWriteViewLayout.finishWrite();
                mFooter.startHandwrite();

                initHandwriteLayout();
            }
            checkToolBar();
        }
    }

    /**
     * The footer's pad-landscape layout is used only when handwriting is visible on a pad in
     * landscape.
     */
    private void checkToolBar() {
        if (mWriteViewLayout.getVisibility() == View.VISIBLE && mWriteViewLayout.isLandScape()
                && mWriteViewLayout.isPad()) {
            mFooter.setHandwritePadLandScape(true);
        } else {
            mFooter.setHandwritePadLandScape(false);
        }
    }

    /**
     * Relays handwriting pad buttons to the editor. Deleting a character calls undo.
     */
    private class HandWriteActionListener implements EditFooterBar.HandWriteListener {
        @Override
        public void onHandWriteExit() {
            exitHandWrite(true);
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
            PaintSliderView2 sliderView = (PaintSliderView2) findViewById(
                    R.id.handwrite_paint_slider);
            if (sliderView.getVisibility() == View.VISIBLE) {
                sliderView.dismiss();
            } else {
                sliderView.show();
            }
        }

        /**
         * Flips and persists the layout choice, then rebuilds the area at once.
         */
        @Override
        public void onHandWriteSwitch() {
            mUseDoubleLayout = !mUseDoubleLayout;
            mYNote.setUseDoubleHandwrite(mUseDoubleLayout);
            layoutHandwriteArea();
        }

        @Override
        public void deleteHandWriteCharacter() {
            if (mContentView != null) {
                mContentView.undo();
            }
        }
    }
    
    /**
     * Hides the paint slider and commits strokes, then hides the pad and optionally restores the
     * keyboard. Orientation is released whenever both views exist, even if the pad was already
     * hidden.
     */
    private void exitHandWrite(boolean toggleKeyboard) {
        if (mWriteViewLayout != null && mFooter != null) {
            PaintSliderView2 sliderView = (PaintSliderView2) findViewById(
                    R.id.handwrite_paint_slider);
            if (sliderView != null && sliderView.getVisibility() == View.VISIBLE) {
                sliderView.dismiss();
            }
            if (mWriteViewLayout.getVisibility() == View.VISIBLE) {
                mWriteViewLayout.finishWrite();
                mWriteViewLayout.setVisibility(View.GONE);
                mFooter.stopHandwrite();
                if (mContentView != null && toggleKeyboard) {
                    mContentView.toggleKeyboardOnHandwriteExit();
                }
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * One handler serves the inline edit box, footer toggle, publish and cancel buttons, and the
     * bulb undo, redo and publish action views. Undo and redo are also logged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ok:
            editDone();
            break;
        case R.id.cancel:
            hideEditView();
            break;
        case R.id.toggle:
            if (mFooter != null) {
                mFooter.toggle(mToggle);
            }
            break;
        case R.id.cancel_publish:
            tryToShowCancelConfirmDialog();
            break;
        case R.id.publish:
            onSaveButtonClick();
            break;
        case R.id.actionbar_undo_view:
            mLogRecorder.addUndoTimes();
            mLogReporter.addLog(LogType.ACTION, "Undo");
            mNewBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createUndoCommand());
            break;
        case R.id.actionbar_redo_view:
            mLogRecorder.addRedoTimes();
            mLogReporter.addLog(LogType.ACTION, "Redo");
            mNewBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createRedoCommand());
            break;
        case R.id.actionbar_publish_text:
            onSaveButtonClick();
            break;
        default:
            break;
        }

    }

    /**
     * The IME Done key finishes the inline edit, the same as the OK button.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editDone();
            handled = true;
        }
        return handled;
    }

    private void editDone() {
        // Escapes the text before it reaches the editor. Backslashes are doubled first so the
        // escapes added afterwards are not doubled again. For example, a\b c" becomes a\\b, a
        // non-breaking space, c\".
        String editText = mEditTextView.getText().toString().replace("\\", "\\\\")
                .replace(" ", "\u00A0").replace("\"", "\\\"").replace("\n", "\\n");
        mContentView.finishEdit(editText);
        hideEditView();
        mContentChanged = true;
    }

    /**
     * Hides the inline edit box and closes its keyboard. The text itself is left untouched.
     */
    private void hideEditView() {
        mEditView.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0);
    }
    
    
    /**
     * Read by the draft timer and by SavingDraftTask. While it is false, no timer draft is
     * fetched, and a draft task that does run deletes the draft file.
     */
    public void enableSaveDraft() {
        mEnableDraftSave = true;
    }

    public void disableSaveDraft() {
        mEnableDraftSave = false;
    }

    /**
     * Writes a draft from the current mNote body on a background thread.
     */
    public synchronized void saveDraft() {
        AsyncTask<Void, Void, Boolean> savingTask = newSavingDraftTask();
        savingTask.execute(EmptyInstance.EMPTY_VOIDS);
    }
    
    protected void saveNote() {
        // A manual save always runs. An auto save runs only when the body has non-whitespace text,
        // because of the precedence of || over &&.
        if (!mAutoSaving || mNote != null && TextUtils.getTrimmedLength(mNote.getBody()) != 0) {
            AsyncTask<Void, Void, Boolean> savingTask = newSavingNoteTask();
            savingTask.execute(EmptyInstance.EMPTY_VOIDS);
        }
    }

    /**
     * Builds a GroupNoteDraft from the meta and body, refreshes known resources in the database,
     * writes the draft file with the edit lists, and deletes it again when a save, cancel or draft
     * pause is in effect.
     */
    private class SavingDraftTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the task runs. Clearing mContentChanged stops the 10 s
            // timer from queueing another draft until new edits arrive.
            mNoteChanged = true;
            mContentChanged = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean succeed = true;

            // mSaveDraftCalled blocks the timer while this task runs and is reset at the end
            // whatever happened.
            mSaveDraftCalled = true;
            try {
                // The editor mode is stored so the draft reloads in the same mode. In plain web
                // mode resources are kept outside the body, so their HTML is appended here.
                NoteDraft noteDraft = new GroupNoteDraft(mNoteMeta);
                noteDraft.setEditorMode(mContentView.getCurrentMode());
                StringBuilder sb = new StringBuilder();
                sb.append(mNote.getBody());
                if (mContentView.isModePlainWebEditor()) {
                    if (mNoteDataUnderEdit.mResourceMetaList.size() > 0) {
                        for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                            if (meta instanceof AbstractImageResourceMeta) {
                                sb.append(String.format(THUMBNAIL_TEMPLATE,
                                        mDataSource.getThumbnailPath(meta), meta.getLength(),
                                        meta.getResourceId(), meta.getResourceId()));
                            } else {
                                try {
                                    sb.append(HTMLUtils.serilizeHtml(meta, null, null));
                                } catch (IOException e) {
                                    L.e(this, "Failed to append resource "
                                            + meta.getFileName(), e);
                                }
                            }
                        }
                    }
                } 
                
                noteDraft.setBody(sb.toString());

                // Resources already known to the data source are rewritten in one transaction,
                // committed only if every write succeeded.
                mDataSource.beginTransaction();
                try {
                    for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                        if (mDataSource.existResource(meta)) {
                            AbstractResource<?> resource = mDataSource.getResource(meta);
                            if (!mDataSource.insertOrUpdateResource(resource)) {
                                succeed = false;
                            }
                        }
                    }
                    if (succeed) {
                        mDataSource.setTransactionSuccessful();
                    }
                } finally {
                    mDataSource.endTransaction();
                }

                // Any mode other than bulb stores an empty body as &nbsp;.
                if (!mContentView.isModeWebBulbEditor() &&  TextUtils.isEmpty(noteDraft.getBody())) {
                    noteDraft.setBody("&nbsp;");
                }

                // Once a real save has started, the draft file is not written.
                if (!mSaveNoteCalled) {
                    noteDraft.saveToFile(mNoteDataUnderEdit.mResourceMetaList,
                            mNoteDataUnderEdit.mRemovedResMetaList,
                            mNoteDataUnderEdit.mNewTodoGroups,
                            mNoteDataUnderEdit.mEditedTodogroups);
                }

                // A draft written just before this point is removed again when the edit is saving,
                // cancelled or paused.
                if (mSaveNoteCalled || mCancelled || !mEnableDraftSave) {
                    DraftManager.clearGroupNoteDraft();
                }

            } catch (Exception e) {
                // Any failure while building or writing the draft discards the whole draft rather
                // than leaving part of it, and the task fails.
                succeed = false;
                DraftManager.clearGroupNoteDraft();
            }
            mSaveDraftCalled = false;
            return succeed;
        }
        
        @Override
        public void onPostExecute(Boolean succeed) {
            // mCurSaveDraftTime is counted up by the timer. A successful draft resets it once it
            // passes 3.
            if (succeed && mCurSaveDraftTime > SHOW_SAVE_DRAFT_TIPS_INTERVAL) {
                mCurSaveDraftTime = 0;
            }

            
        }
    }
    
    private AsyncTask<Void, Void, Boolean> newSavingDraftTask() {
        return new SavingDraftTask();
    }

    /**
     * Same draft task, but the activity starts only after the draft succeeds. On failure the
     * activity is never launched.
     */
    private AsyncTask<Void, Void, Boolean> newSavingDraftTaskWithCallBack(final Intent intent, final int requestCode) {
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
     * Reads the draft file into the edit lists. Success rebuilds mNoteMeta and mNote from it. A
     * missing file yields a blank note only while waiting for an activity result, and otherwise
     * clears drafts and returns false. Any exception clears drafts and returns false.
     */
    protected boolean createNoteFromDraft() {
        boolean created = false;
        try {
            GroupNoteDraft ndDraft = DraftManager
                    .readGroupNoteFromDraftFile(mNoteDataUnderEdit.mResourceMetaList,
                            mNoteDataUnderEdit.mRemovedResMetaList,
                            mNoteDataUnderEdit.mNewTodoGroups,
                            mNoteDataUnderEdit.mEditedTodogroups);
            
            if (ndDraft == null) {
                if (!mWaitingForResult) {
                    DraftManager.clearGroupNoteDraft();
                } else {
                    createNewNote();
                    created = true;
                }
            } else {
                // The stored meta is looked up by note id and version. If none is found a fresh
                // one is made. In both cases the draft's id, notebook, title, group and version
                // overwrite it.
                mGroupInfo = mDataSource.getGroupById(ndDraft.getGroupId());
                mNoteMeta = mDataSource.getGroupNoteMetaById(ndDraft.getNoteId(), ndDraft.getVersion());
                if (mNoteMeta == null) {
                    mNoteMeta = new GroupNoteMeta(false);
                }
                mNoteMeta.setNoteId(ndDraft.getNoteId());
                mNoteMeta.setNoteBook(ndDraft.getNoteBook());
                mNoteMeta.setTitle(ndDraft.getTitle());
                mNoteMeta.setGroup(ndDraft.getGroupId());
                mNoteMeta.setVersion(ndDraft.getVersion());
                if (mTitleView != null) {
                    updateNoteTitle();
                }
    
                GroupNote note = new GroupNote(false);
                note.setNoteMeta(mNoteMeta);
                String body = ndDraft.getBody();
                String currentRecordId = mYNote.getCurrentRecordId();
                // A recording left with a real id while nothing is recording is attached to the
                // draft. This happens only in native mode with a draft that is not rich HTML, and
                // only if the audio file still exists.
                if (!TextUtils.isEmpty(currentRecordId) && !"noid".equals(currentRecordId)
                        && !mYNote.isRecording() && !mEditorSelector.isEnableWebViewEditor()
                        && ndDraft.getEditorMode() != YNoteRichEditor.MODE_RICH_HTML_WEB_EDITOR) {
                    BaseResourceMeta audioMeta = ResourceUtils.genEmptyResourceMeta(ResourceConsts.TYPE_AUDIO, null);
                    audioMeta.setResourceId(currentRecordId);
                    audioMeta.setNoteId(note.getNoteId());
                    String absolutePath = mYNote.getDataSource().getResourcePath(audioMeta);
                    File file = new File(absolutePath);
                    if (file.exists()) {
                        mNoteDataUnderEdit.mResourceMetaList.add(audioMeta);
                        body = ndDraft.getBody() + HTMLUtils.serilizeHtml(audioMeta, null, null);
                    }// if audio file non-exist, just recover the draft
                }
                note.setBody(body);
                mNote = note;
                mDraftEditorType = ndDraft.getEditorMode();
                mIsFromDraft = true;
                mContentChanged = true;
                created = true;
            }
        } catch (Exception e) {
            DraftManager.clearGroupNoteDraft();
        }

        return created;
    }

    /**
     * Asks the editor for the current content, and the answer arrives in
     * EditorCallBack.onNoteContentFetched. When saving, any open inline edit is applied first and
     * recording is stopped.
     */
    protected void obtainNote(boolean saveOnObtained, boolean directly) {
        if (mEditView.getVisibility() == View.VISIBLE && saveOnObtained) {
            String editText = mEditTextView.getText().toString().replace("\\", "\\\\")
                    .replace(" ", "\u00A0").replace("\"", "\\\"").replace("\n", "\\n");
            mContentView.finishEdit(editText);
            hideEditView();
        }
        if (saveOnObtained && mFooter != null) {
            mFooter.stopRecord();
        }
        mContentView.getNoteContent(saveOnObtained, directly);
    }

    
    /**
     * Publishing is a non-direct save. Auto saves call saveNote(true) directly.
     */
    @Override
    public void onSaveButtonClick() {
        saveNote(false);
    }
    
    /**
     * Compares the total length of all resources under edit with the group's remaining space. For
     * example, 3 MB plus 2 MB against 4 MB remaining shows the over-quota dialog and returns true.
     */
    private boolean isOverMaxQuotaLimit() {
        boolean overQuota = false;
        long newResourcesSize = 0;
        for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
            newResourcesSize += meta.getLength();
        }
        
        String sizeError;
        if (newResourcesSize > mGroupInfo.getRemainSpace()) {
            overQuota = true;
            sizeError = StringUtils.formatString(
                    R.string.large_groupfile_edit_note_alarm_over_quota_limit, mGroupInfo.getRemainSpaceAsString());
            new YNoteDialogBuilder(getActivity()).setMessage(
                    sizeError).setNegativeButton(R.string.i_know, null).show();
        }
        return overQuota;
    }
    
    /**
     * @param directly if save note,backup and publish,this value is false,otherwise it is true
     */
    private void saveNote(boolean directly) {
        // Refuses to save without an SD card, with a missing group for a draft or with an invalid
        // title. An unchanged note either publishes its existing meta or cancels. A changed note
        // is fetched with save on, and the result goes on to innerSaveNote and publishNote.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            return;
        } else if (getIntent().getStringExtra("draft_note") != null && !DraftManager.groupWithDraftExist()) {
            createGroupWithDraftNotExistDialog();
            mYNote.getSkitchManager().destroy();
            return;
        }

        String title = mTitleView.getText().toString();
        if (title != null && !title.isEmpty() && StringUtils.isInvalidFileName(title)) {
            UIUtilities.showToast(mYNote, R.string.wrong_file_name);
            return;
        }

        // Nothing was edited and no recording is running, so nothing needs to be stored again.
        if (!mNoteChanged && !mNoteMeta.isDirty() && !mContentChanged && !mYNote.isRecording()) {
            // A draft meta is published without being saved again when the user may read and write
            // and the save was not a direct one. Otherwise the edit is cancelled and closed.
            if (mAllowRead && mAllowWrite && (mNoteMeta.isDirty() || mNoteMeta.isDraft()) && !directly) {
                if (isOverMaxQuotaLimit()) {
                    return;
                }
                publishNote();
            } else {
                // cancleEdit deletes the resources under edit. It is safe here only because
                // nothing changed.
                cancleEdit();
                if (!mAllowRead) {
                    Intent intent = new Intent();
                    intent.putExtra("is_back_to_file_list", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                }
                finish();
            }
        } else {
            // Manual saves check quota, close handwriting and show the publishing dialog. Auto
            // saves skip all three.
            if (!mAutoSaving) {
                if (isOverMaxQuotaLimit()) {
                    return;
                }
                exitHandWrite(false);
                showDialog(EditNoteActionBarDelegate.PublishingNoteDialog.class);
            }
            // Set before the fetch so the draft timer and any running draft task stop touching the
            // draft file.
            mSaveNoteCalled = true;
            obtainNote(true, directly);
        }
        // The skitch manager is destroyed on every path that passes the early checks, including
        // while the async save is still pending.
        mYNote.getSkitchManager().destroy();
    }
    
    /**
     * Marks the edit cancelled, which stops draft ticks. It clears the draft and deletes every
     * resource added in this edit from the data source. Any exception is ignored.
     */
    public void cancleEdit() {
        try {
            mCancelled = true;
            DraftManager.clearGroupNoteDraft();
            for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                mDataSource.deleteResource(meta);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the note in the background. A failure ends the edit with a failure toast. An auto
     * save ends quietly. A permitted save goes on to publishNote. An unreadable directory returns
     * to the file list, and a read-only one shows the read-only dialog.
     */
    private AsyncTask<Void, Void, Boolean> newSavingNoteTask() {
        return new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return innerSaveNote();
            }

            @Override
            public void onPostExecute(Boolean succeed) {
                if (!succeed) {
                    finishEdit(false, false);
                } else if (mAutoSaving) {
                    finishEdit(true, false);
                    return;
                } else if (mAllowRead && mAllowWrite) {
                    publishNote();
                } else if (!mAllowRead) {
                    Intent intent = new Intent();
                    intent.putExtra("is_back_to_file_list", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                } else {
                    dismissDialog(EditNoteActionBarDelegate.PublishingNoteDialog.class);
                    showReadOnlyDialog();
                }
            }
        };
    }

    /**
     * Finalizes the body and meta, then writes resources, the note and the directory's dirty count
     * in one transaction. The result is true only when the whole transaction was committed.
     */
    private boolean innerSaveNote() {
        boolean result = false;
        boolean succeed = true;
        mSaveNoteCalled = true;
        // Kept so the directory's dirty counter increases only by the change this save makes.
        int lastDirtyIndex = mNoteMeta.getDirtyNoteIndexNum();

        if (mNote == null) {
            showError("mNote == null");
        } else {
            String noteBody = mNote.getBody();
            // The native editor uses newlines, and they become <br /> tags before storage.
            if (mContentView.isModeNativieEditor() && !TextUtils.isEmpty(noteBody)) {
                mNote.setBody(noteBody.replaceAll("\n", "<br />"));
            }

            // A notebook changed through onNotebookChanged is applied here.
            mNoteMeta.setNoteBook(mNoteDataUnderEdit.mNoteBookId);
            appendResources();

            mNoteMeta.setDirty(true);
            // A positive version is stored negated. A note without a positive version gets editor
            // type 1 instead.
            if (mNoteMeta.getVersion() > 0) {
                mNoteMeta.setVersion(-mNoteMeta.getVersion());
            } else {
                mNoteMeta.setEditorType(1);
            }
            mNoteMeta.setModifyTime(System.currentTimeMillis());
            mNoteMeta.setDownloaded(true);

            // Setting 1 against the earlier value gives a directory increment of max(1 - last, 0).
            // For example, last 0 adds 1 and last 1 adds 0.
            mNoteMeta.setDirtyNoteIndexNum(1);
            L.d(this, "edited note meta is " + mNoteMeta);

            mDataSource.beginTransaction();
            try {
                for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                    // Each resource must already be in the data source or carry a positive
                    // version. Any other resource fails the save.
                    if (mDataSource.existResource(meta) || meta.getVersion() > 0) {
                        AbstractResource<?> resource = mDataSource.getResource(meta);
                        if (!mDataSource.insertOrUpdateResource(resource)) {
                            succeed = false;
                            break;
                        }
                    } else {
                        succeed = false;
                    }
                }

                // add links to the html body unless in bulb editor mode
                if (succeed) {
                    if (!mContentView.isModeWebBulbEditor()) {
                        // An empty body is stored as &nbsp; rather than empty.
                        if (TextUtils.isEmpty(mNote.getBody())) {
                            mNote.setBody("&nbsp;");
                        } else {
                            mNote.setBody(HTMLUtils.addLinkToHtml(mNote.getBody()));
                        }
                    }
                    // The note length is the byte count of the body in the platform charset plus
                    // the stored length of every resource the data source holds for this note id.
                    long resourceSize = 0;
                    for (BaseResourceMeta meta : mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId())) {
                        resourceSize += meta.getLength();
                    }
                    mNoteMeta.setLength(mNote.getBody().getBytes().length + resourceSize);

                    try {
                        // Both writes must succeed for the transaction to be committed.
                        succeed &= mDataSource.insertOrUpdateGroupNote(mNote);
                        succeed &= mDataSource.updateGroupDirectoryDirtyIndexNum(mNoteMeta.getParentID(),
                                Math.max(mNoteMeta.getDirtyNoteIndexNum() - lastDirtyIndex, 0));
                    } catch (IOException e) {
                        succeed = false;
                        e.printStackTrace();
                    }
                    if (succeed) {
                        mDataSource.setTransactionSuccessful();
                    }
                    result = succeed;
                }
            } finally {
                mDataSource.endTransaction();
            }
        }

        return result;
    }

    /**
     * Pushes the saved meta when the network is up, and otherwise reports failure without trying.
     * The result is then matched against the hidden and read-only error codes.
     */
    private void publishNote() {
        AsyncTask<Void, Void, PushGroupNoteResult> task = new AsyncTask<Void, Void, PushGroupNoteResult>() {
            @Override
            protected PushGroupNoteResult doInBackground(Void... params) {
                PushGroupNoteResult pushGroupNoteResult = null;
                if (mYNote.isNetworkAvailable()) {
                    pushGroupNoteResult = GroupNoteSyncManager.getInstance().pushGroupNote(mNoteMeta);
                } else {
                    pushGroupNoteResult = new PushGroupNoteResult();
                    pushGroupNoteResult.setIsSuccess(false);
                }

                return pushGroupNoteResult;
            }

            @Override
            public void onPostExecute(PushGroupNoteResult result) {
                // A hidden note revokes read permission. The cannot-read dialog then leads back to
                // the file list.
                if (!result.isSuccess() && result.getErrorCode() == PushGroupNoteResult.ERROR_CODE_HIDE) {// no read permission
                    mAllowRead = false;
                    dismissDialog(EditNoteActionBarDelegate.PublishingNoteDialog.class);
                    tryToShowCannotReadDialog();
                } else if (!result.isSuccess() && result.getErrorCode() == PushGroupNoteResult.ERROR_CODE_READ_ONLY) {// no write permission
                    // Read-only removes the local group file and revokes write permission. It
                    // rebuilds the menu, which drops the publish item, and shows the read-only
                    // dialog.
                    dismissDialog(EditNoteActionBarDelegate.PublishingNoteDialog.class);
                    mDataSource.deleteGroupFile(mNoteMeta);
                    mAllowWrite = false;
                    getActivity().invalidateOptionsMenu();
                    showReadOnlyDialog();
                } else {// success and other conditions
                    // Any other result, including a failed push without a permission error, counts
                    // as saved. It is published only if the push succeeded.
                    finishEdit(true, result.isSuccess());
                }
            }
        };
        task.execute(new Void[0]);
    }

    /**
     * Shows the outcome unless auto-saving. A newly created note that was published also reports a
     * FILE_CREATE watch-list action. Every path then returns RESULT_OK with the note, clears the
     * draft and finishes.
     */
    protected void finishEdit(boolean saved, boolean published) {
        if (!mAutoSaving) {
            if (published) {
                String msg = getString(R.string.group_note_publish_succeed);
                showToast(msg);
                if (mCreateNewNote) {
                    WatchListActionData actionData = new WatchListActionData();
                    actionData.setActionType("FILE_CREATE");
                    actionData.addFileId(mNoteMeta.getFileID());
                    actionData.setGroupId(mGroupInfo.getGroupID());
                    actionData.setOpTime(System.currentTimeMillis());
                    actionData.setSubjUserId(mYNote.getUserId_2());
                    WatchListUtils.sendWatchListActionDataToServer(actionData);
                }
            } else if (saved) {
                String msg = getString(R.string.group_note_publish_failed);
                showToast(msg);
            } else {
                showToast(R.string.save_failed);
                onSaveFailed();
            }
        }
        YNoteApplication.getInstance().getSkitchManager().destroy();
        Intent data = new Intent();
        data.putExtra("note", mNote);
        setResult(Activity.RESULT_OK, data);
        DraftManager.clearGroupNoteDraft();
        finish();
    }

    /**
     * If the removed resources are larger than the free SD space, the device-full toast is shown.
     * The edit is then cancelled either way, which deletes the resources under edit.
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
        if (mNoteDataUnderEdit.mResourceMetaList.size() > 0 || mNoteDataUnderEdit.mNewTodoGroups.size() > 0) {
            // add resource link to html content.
            StringBuilder sb = new StringBuilder();
            sb.append(mNote.getBody());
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
                    if (imageMeta.getPicFrom() == ImageResourceMeta.FROM_CAMERA) {
                        cameraCount += 1;
                    } else if(imageMeta.getPicFrom() == ImageResourceMeta.FROM_SCAN) {
                        scanCount += 1;
                    } else if (imageMeta.getPicFrom() == ImageResourceMeta.FROM_PHOTO) {
                        photoCount += 1;
                    }
                    break;
                case ResourceConsts.TYPE_HANDWRITE:
                    handwriteCount += 1;
                    break;
                default:
                    break;
                }
                if (mContentView.isModePlainWebEditor()) {
                    if (meta instanceof AbstractImageResourceMeta) {
                        sb.append(String.format(THUMBNAIL_TEMPLATE, mDataSource.getThumbnailPath(meta), meta.getLength(),
                                meta.getResourceId(), meta.getResourceId()));
                    } else {
                        try {
                            sb.append(HTMLUtils.serilizeHtml(meta, null, null));
                        } catch (IOException e) {
                            L.e(this, "Failed to append resource " + meta.getFileName(),
                                    e);
                        }
                    }
                }
            }
            mNote.setBody(sb.toString());
            mLogRecorder.addCameraTimes(cameraCount);
            mLogRecorder.addPhotoTimes(photoCount);
            mLogRecorder.addScanTimes(scanCount);
            mLogRecorder.addSinglePhotoTimes(mAddSinglePhotoTimes);
            mLogRecorder.addMultiPhotoTimes(mAddMultiPhotoTimes);
            // One "AddCamera", "AddPhoto" or "AddScan" entry is added per image. SinglePhoto and
            // MultiPhoto are added once each if their counter is above zero.
            List<String[]> list = new ArrayList<String[]>();
            for (int i = 0; i < cameraCount; ++i) {
                list.add(new String[]{"AddCamera"});
            }
            for (int i = 0; i < photoCount; ++i) {
                list.add(new String[]{"AddPhoto"});
            }
            for (int i = 0; i < scanCount; ++i) {
                list.add(new String[]{"AddScan"});
            }
            if (mAddSinglePhotoTimes > 0) {
                list.add(new String[]{"SinglePhoto"});
            }
            if (mAddMultiPhotoTimes > 0) {
                list.add(new String[]{"MultiPhoto"});
            }
            mLogReporter.addMultLogs(LogType.ACTION, list);
            L.d(this, "new body is " + mNote.getBody());
        }

    }

    /**
     * Adds the auto-save and cancel actions to the inherited broadcast configuration, and
     * onBroadcast handles both.
     */
    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.AUTO_SAVE_NOTE", this)
                .addConfig("com.youdao.note.action.CANCEL_EDIT_GROUP_NOTE", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Another edit fragment has just resumed. If it holds the same note this one finishes, and
        // otherwise this one auto-saves its own note.
        if (intent.getAction().equals("com.youdao.note.action.AUTO_SAVE_NOTE") && !mTopEditFragment) {
            if (mNoteMeta != null && gCurrentId != null && gCurrentId.equals(mNoteMeta.getNoteId())) {
                finish();
            } else {
                mAutoSaving = true;    
                onSaveButtonClick();
            }
            mTopEditFragment = false;
        } else if (intent.getAction().equals("com.youdao.note.action.AUTO_SAVE_NOTE")) {
            // This fragment sent the broadcast itself, so it only clears its sender mark.
            mTopEditFragment = false;
        } else if (intent.getAction().equals("com.youdao.note.action.CANCEL_EDIT_GROUP_NOTE")) {
            // Triggered by any cancel dialog. The edit is discarded and the result says whether to
            // go back to the file list.
            cancleEdit();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("is_back_to_file_list", !mAllowRead);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    /**
     * Timer loop for drafts. A fetch it triggers returns through
     * EditorCallBack.onNoteContentFetched with save off, which runs saveDraft or a pending draft
     * task.
     */
    private Handler newSaveDraftHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // MESSAGE_SAVE_DRAFT is the only code clearmHandlerMSG removes from this
                // handler. Each tick re-posts itself 10 s later whether or not a draft was
                // taken, so the loop runs until onDestroy. A draft is fetched only when content
                // changed and no save, draft, cancel or draft pause is in effect.
                if (msg.what == MESSAGE_SAVE_DRAFT) {
                    if (mContentChanged && !mSaveNoteCalled && !mSaveDraftCalled && !mCancelled
                            && mEnableDraftSave) {
                        ++mCurSaveDraftTime;
                        obtainNote(false, false);
                    }
                }

                mSavingHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFT, CHECK_SAVE_DRAFT_INTERVAL);
            }
        };
    }
    
    /**
     * Native-mode image loading. Scroll-stop checks poll every 100 ms while the position keeps
     * changing, and a load invalidates the images at the current scroll position.
     */
    private Handler newImageLoadHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // While scrolling, images are reloaded early once the view has moved more than a
                // page since the last load. For example, with an 800 px page, a last load at 0 and
                // a scroll at 900, a load is queued. When the position stops changing, a final
                // load is queued.
                case MSG_CHECK_SCROLL_STOP:
                    int currentScrollY = mScrollView.getScrollY();
                    if (mLastScrollY != currentScrollY) {
                        mLastScrollY = currentScrollY;
                        if (Math.abs(mLastScrollY - mLastInvalidateY) > mContentView.getPageHeight()) {
                            mImageLoadHandler.removeMessages(MSG_LOAD_IMAGE);
                            mImageLoadHandler.sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 10L);
                        }

                        mImageLoadHandler.sendEmptyMessageDelayed(MSG_CHECK_SCROLL_STOP,
                                TIME_MSG_CHECK_INTERVAL); 

                    } else {
                        mImageLoadHandler.removeMessages(MSG_LOAD_IMAGE);
                        mImageLoadHandler.sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 10L);
                    }
                    break;
                case MSG_LOAD_IMAGE:
                    mLastInvalidateY = mScrollView.getScrollY();
                    mContentView.invalidateImage(mLastInvalidateY);
                    break;
                }
            }
        };
    }
    
    /**
     * Removes the draft-timer and image-load messages. The image handler exists only in native
     * mode, hence the null check.
     */
    private void clearmHandlerMSG() {
        for (int what : MSG_TYPE_ARRAY_SAVING_HANDLER) {
            mSavingHandler.removeMessages(what);
        }
        if (mImageLoadHandler != null) {
            for (int what : MSG_TYPE_ARRAY_IMAGE_LOAD_HANDLER) {
                mImageLoadHandler.removeMessages(what);
            }
        }
    }

    /**
     * Receives the editor's answers and events. Content fetches set the title, body and summary
     * and then choose between saving, a pending draft task and a plain draft. Other callbacks keep
     * the resource lists and UI in step.
     */
    private class EditorCallBack implements
            YNoteRichEditor.RichEditCallback {

        @Override
        public void onNoteContentFetched(String noteContent, String summary,
                boolean saveOnFecthed) {
            // The title is set before the body so an empty title can be derived from the summary.
            setTitle(noteContent, summary);
            mNote.setBody(noteContent);
            mNoteMeta.setSummary(summary);
            // With save on, the note is stored. With save off, the pending draft task runs if
            // there is one, otherwise a normal draft.
            if (saveOnFecthed) {
                saveNote();
            } else {
                if (pendingSaveTask != null) {
                    L.d(this, "DG onNoteContentFetched pendingSaveTask execute");
                    pendingSaveTask.execute(EmptyInstance.EMPTY_VOIDS);
                    pendingSaveTask = null;
                }
                else {
                    saveDraft();
                }
            }
        }

        /**
         * An empty title is filled from the summary, cut at the first of the listed separators.
         * For example, "Plan\nDetails" gives "Plan", and "Hello world" gives "Hello". An empty
         * summary gives the empty-title string. Invalid characters are then replaced.
         */
        private void setTitle(String noteContent, String summary) {
            String title = mTitleView.getText().toString();
            L.d(this, "content is " + noteContent);
            if (TextUtils.isEmpty(title)) {
                L.d(this, "title is empty");
                if (!TextUtils.isEmpty(summary)) {
                    L.d(this, "content is not empty");
                    int idx = summary.length();
                    idx = checkIdx(summary.indexOf("\n"), idx);
                    idx = checkIdx(summary.indexOf("\u3002"), idx);
                    idx = checkIdx(summary.indexOf(" "), idx);
                    idx = checkIdx(summary.indexOf("\uff01"), idx);
                    idx = checkIdx(summary.indexOf("!"), idx);
                    idx = checkIdx(summary.indexOf("?"), idx);
                    idx = checkIdx(summary.indexOf("\uff1f"), idx);
                    title = summary.substring(0, idx);
                } else {
                    title = mYNote.getResources().getString(R.string.empty_title);
                }

            }

            title = StringUtils.replaceInvalidTitleChar(title);
            mNoteMeta.setTitle(title);
        }

        /**
         * Returns found when it is a real index and earlier than current. A -1 result from indexOf
         * is ignored.
         */
        private int checkIdx(int found, int current) {
            return found < current && found != -1 ? found : current;
        }

        /**
         * Opens the inline edit box with the segment the editor handed over. editDone writes it
         * back.
         */
        @Override
        public void onContentEdit(String noteSegment) {
            mEditTextView.setText(noteSegment);
            if (mEditView.getVisibility() == View.GONE) {
                mEditView.setVisibility(View.VISIBLE);
            }
            mEditTextView.clearFocus();
        };

        /**
         * Opens the viewer only for image resources of this note.
         */
        @Override
        public void viewResource(String resourceId) {
            BaseResourceMeta meta = mDataSource.getResourceMeta(resourceId, mNoteMeta.getNoteId());
            if (mNoteMeta == null || !(meta instanceof AbstractImageResourceMeta)) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(getActivity(), ViewResourceImageActivity.class);
            intent.setAction("com.youdao.note.action.VIEW_RESOURCE");
            intent.putExtra("noteid", mNoteMeta.getNoteId());
            intent.putExtra("resourceid", resourceId);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VIEW_RESOURCE);
        }

        @Override
        public void onReady() {
        	
        }

        @Override
        public void viewTodoGroup(String gidAndTids, String tid) {
        	
        }

        @Override
        public void checkTodo(String gidAndTids, String tid, boolean checked) {
        	
        }

        @Override
        public void onTodoGroupClick(TodoGroup todoGroup) {
        	
        }

        @Override
        public void onTodoGroupRemoved(TodoGroup todoGroup) {
        	
        }

        @Override
        public void recoverTodos(WebView view) {
        	
        }

        @Override
        public void AddNewTodo(String gidAndTids) {
        	
        }

        /**
         * Marks unsaved content so the next draft tick fetches it.
         */
        @Override
        public void onTextChanged() {
            mContentChanged = true;
        }

        /**
         * A resource with no skitch meta that is not an image and can be played is played by the
         * footer, unless something is recording. Handwriting and doodle resources open their
         * editor activities.
         */
        @Override
        public void onImageClick(BaseResourceMeta resourceMeta) {
            YNoteApplication ynoteApp = YNoteApplication.getInstance();
            ISkitchMeta skitchMeta = ynoteApp.getSkitchManager().getSkitchMeta(
                    resourceMeta.getResourceId());
            if (skitchMeta == null) {
                if (resourceMeta.getType() != ResourceConsts.TYPE_IMAGE) {
                    String path = resourceMeta.getFileName();
                    if (FileUtils.isPlayable(path)) {
                        // Bulb mode has no footer, so audio does not play there.
                        if (!YNoteApplication.getInstance().isRecording() && mFooter != null) {
                            try {
                                mFooter.play(mDataSource.getResourcePath(resourceMeta));
                            } catch (Exception e) {
                                L.e(this, e);
                            }    
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.ynote_audio_recording,
                                    Toast.LENGTH_SHORT).show();
                        }
                        
                    }
                }
            } else {
                if (skitchMeta instanceof HandwriteMeta) {
                    Intent intent = new Intent(getApplicationContext(),
                            HandwritingActivity.class);
                    intent.setAction("com.youdao.note.action.EDIT_HANDWRITE");
                    intent.putExtra("resourceMeta", resourceMeta);
                    startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_HANDWRITE);
                } else if (skitchMeta instanceof DoodleMeta) { // Doodle
                    Intent intent = new Intent(getApplicationContext(),
                            DoodleActivity.class);
                    intent.setAction("com.youdao.note.action.EDIT_DOODLE");
                    intent.putExtra("resourceMeta", resourceMeta);
                    startActivityForResult(intent, ActivityConsts.REQUEST_CODE.EDIT_DOODLE);
                }
            }
        }

        /**
         * Drops the removed resource from both lists by id, then records it once in the removed
         * list.
         */
        @Override
        public void onAttachmentRemoved(BaseResourceMeta removedMeta) {
            for (Iterator<BaseResourceMeta> iterator = mNoteDataUnderEdit.mResourceMetaList
                    .iterator(); iterator.hasNext();) {
                BaseResourceMeta meta = iterator.next();
                if (meta.getResourceId().equals(removedMeta.getResourceId())) {
                    iterator.remove();
                }
            }
            for (Iterator<BaseResourceMeta> iterator = mNoteDataUnderEdit.mRemovedResMetaList
                    .iterator(); iterator.hasNext();) {
                BaseResourceMeta meta = iterator.next();
                if (meta.getResourceId().equals(removedMeta.getResourceId())) {
                    iterator.remove();
                }
            }
            mNoteDataUnderEdit.mRemovedResMetaList.add(removedMeta);
            updateResources();
        }

        /**
         * Removes any earlier entry with the same id from both lists before adding, so re-adding a
         * resource never duplicates it. A meta without a note id is bound to this note and marked
         * as a group resource.
         */
        @Override
        public void onAttachmentAdded(BaseResourceMeta addedMeta) {
            for (Iterator<BaseResourceMeta> iterator = mNoteDataUnderEdit.mResourceMetaList
                    .iterator(); iterator.hasNext();) {
                BaseResourceMeta meta = iterator.next();
                if (meta.getResourceId().equals(addedMeta.getResourceId())) {
                    iterator.remove();
                }
            }
            for (Iterator<BaseResourceMeta> iterator = mNoteDataUnderEdit.mRemovedResMetaList
                    .iterator(); iterator.hasNext();) {
                BaseResourceMeta meta = iterator.next();
                if (meta.getResourceId().equals(addedMeta.getResourceId())) {
                    iterator.remove();
                }
            }

            if (addedMeta.getNoteId() == null && mNoteMeta != null) {
                addedMeta.setNoteId(mNoteMeta.getNoteId());
                addedMeta.setGroup(true);
            }
            mNoteDataUnderEdit.mResourceMetaList.add(addedMeta);
            updateResources();
        }

        /**
         * Tapping a handwritten character opens the handwriting pad.
         */
        @Override
        public void onCharacterClick() {
            showHandwriteLayout();
        }

        /**
         * Tapping text closes the pad without restoring the keyboard. Bulb mode then restarts text
         * editing.
         */
        @Override
        public void onTextClick() {
            exitHandWrite(false);
            if (mEditorSelector.isEnableBulbWebViewEditor()) {
                mEditorKeybordHelper.tryToStartEditText();
            }
        }

        /**
         * Cells without images are edited through the helper, and drafts are paused while that
         * happens.
         */
        @Override
        public void onCellSelected(TableCellData data) {
            if (mEditorSelector.isEnableBulbWebViewEditor() && !data.hasImage()) {
                disableSaveDraft();
                mEditorKeybordHelper.tryToStartEditTable(data);
            }  
        }

        @Override
        public void onLeaveTable() {
            if (mEditorSelector.isEnableBulbWebViewEditor()) {
                mEditorKeybordHelper.leaveTable();
            }
        }

        @Override
        public String getNoteId() {
            return mNoteMeta != null ? mNoteMeta.getNoteId() : null;
        }

        @Override
        public boolean isWriteStarted() {
            return false;
        }

        /**
         * Builds the gallery list from the data source, falling back to resources added in this
         * edit. Ids found in neither place are skipped. The gallery opens at the tapped id and
         * returns deletions in REQUEST_EDIT_IMAGE.
         */
        @Override
        public void onClickImage(List<String> resIds, int index) {
            if (mNoteMeta != null) {
                ArrayList<BaseResourceMeta> metas = new ArrayList<BaseResourceMeta>();
                for (String id : resIds) {
                    BaseResourceMeta resourceMeta = mDataSource.getResourceMeta(id, mNoteMeta.getNoteId());
                    // fall back to the resources added during this edit
                    if (resourceMeta == null) {
                        for (BaseResourceMeta meta : mNoteDataUnderEdit.mResourceMetaList) {
                            if (meta.getResourceId().equals(id)) {
                                resourceMeta = meta;
                            }
                        }
                    }
                    if (resourceMeta != null) {
                        metas.add(resourceMeta);
                    }
                }
                Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                intent.putExtra("noteid", mNoteMeta.getNoteId());
                intent.putExtra("resource_list", metas);
                intent.putExtra("resourceid", resIds.get(index));
                intent.putExtra("is_edit_mode", true);
                intent.putExtra("group_note", mNote);
                startActivityForResult(intent, REQUEST_EDIT_IMAGE);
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

        /**
         * The undo and redo keys set the action bar buttons, and every other key goes to the bulb
         * footer. The menu must already be created so mMenuUndo and mMenuRedo exist.
         */
        @Override
        public void onBulbEditorStateChange(final Map<String, Object> stateMap) {
        	for (String key : stateMap.keySet()) {
        		Object value = stateMap.get(key);
        		if ("undo".equals(key) && value instanceof Boolean) {
        			mMenuUndo.setEnabled((Boolean) value);
        		} else if ("redo".equals(key) && value instanceof Boolean) {
        			mMenuRedo.setEnabled((Boolean) value);
        		} else {
        		    mNewEditFooterBar.updateBulbEditorState(key, value);
        		}
        	}
        }
        
        
        @Override
        public String getOwnerId() {
            return null;
        }
    }

    /**
     * Confirms before the editor deletes the attachment. The resource lists are updated later
     * through onAttachmentRemoved.
     */
    private void showConfirmDeleteAttachmentDialog(final String resId) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        builder.setMessage(R.string.is_confirm_delete_attchment);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContentView.deleteAttachment(resId);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * Confirms before the editor deletes the table with the given id.
     */
    private void showConfirmDeleteTableDialog(final String resId) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        builder.setMessage(R.string.is_confirm_delete_table);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContentView.deleteTable(resId);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    
    /**
     * The confirmation is shown only while the user may read and write. Otherwise the edit closes
     * at once and the result flags an unreadable directory.
     */
    public void tryToShowCancelConfirmDialog() {
        if (mAllowRead && mAllowWrite) {
            showCancelConfirmDialog();
        } else {
            if (!mAllowRead) {
                Intent intent = new Intent();
                intent.putExtra("is_back_to_file_list", true);
                setResult(Activity.RESULT_CANCELED, intent);
            }
            
            finish();
        }
    }
    
    /**
     * Confirming the cancel broadcasts CANCEL_EDIT_GROUP_NOTE, which onBroadcast handles by
     * discarding the edit, setting the result and finishing.
     */
    public void showCancelConfirmDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        builder.setTitle(R.string.group_note_cancel_publish);
        builder.setMessage(R.string.group_note_cancel_publish_tips);
        builder.setNegativeButton(R.string.group_note_cancel_publish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendLocalBroadcast("com.youdao.note.action.CANCEL_EDIT_GROUP_NOTE");
                DraftManager.clearGroupNoteDraft();
            }
        });
        builder.setPositiveButton(R.string.group_note_continue_edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    private void tryToShowCannotReadDialog() {
        if (!mAllowRead) {
            showCannotReadDialog();
        }
    }

    /**
     * If no save has started, OK runs a save. Because read permission is now off, that save ends
     * by returning to the file list. If a save has started, OK returns to the file list at once.
     */
    private void showCannotReadDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getYNoteActivity());
        builder.setMessage(YNoteFontManager.getSpannableString(getString(R.string.file_has_been_hide_and_cannot_edit)));
        builder.setPositiveButton(YNoteFontManager.getSpannableString(getString(R.string.ok)), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!mSaveNoteCalled) {
                    onSaveButtonClick();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("is_back_to_file_list", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

   

    /**
     * Turns the picked paths into file URIs and hands them to AddResourceDelegate with the group's
     * single-resource limit.
     */
    private void addVideo(List<String> paths) {
        Uri[] uris = new Uri[paths.size()];
        for (int i = 0; i < uris.length; ++i) {
            File file = new File(paths.get(i));
            uris[i] = Uri.fromFile(file);
            L.i(this, "Selected attachment : " + file.getAbsolutePath());
        }
        getYNoteActivity().getDelegate(AddResourceDelegate.class).addResource(mGroupInfo.getSingleResourceLimit(), null, uris);
    }

    /**
     * Routes each request code to its handler. handled stays true for every code listed here, so
     * super sees only unknown codes. Any case without an early return ends with the keyboard
     * toggle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "OnActivityResult called.");
        boolean handled = true;
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.SNAPSHOT:
        case ActivityConsts.REQUEST_CODE.PICKPHOTO:
        case ActivityConsts.REQUEST_CODE.DOODLE:
        case ActivityConsts.REQUEST_CODE.HANDWRITING: 
            L.i(this, "REQUEST_CODE.PICKPHOTO ");
            if (mFooter != null) {
                mFooter.recoverPos();
            }
            // A result carries either one resourceMeta or a list of image paths. Request PICKPHOTO
            // with a meta counts as a single photo; a path list counts as multi when it holds more
            // than one entry.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The resourceMeta extra takes priority. The image-path list is read only when
                // there is no meta.
                BaseResourceMeta meta = (BaseResourceMeta) data.getSerializableExtra("resourceMeta");
                if (meta != null) {
                    if (requestCode == ActivityConsts.REQUEST_CODE.PICKPHOTO) {
                        mAddSinglePhotoTimes++;
                    }
                    mContentChanged = true;
                    addResource(meta);
                } else {
                    @SuppressWarnings("unchecked")
                    List<String> paths = (List<String>) data.getSerializableExtra("com.youdao.note.key.ImageList");
                    if (paths != null) {
                        if (paths.size() > 1) {
                            mAddMultiPhotoTimes++;
                        } else if (paths.size() > 0) {
                            mAddSinglePhotoTimes++;
                        }
                        Uri[] uris = new Uri[paths.size()];
                        for (int i = 0; i < uris.length; ++i) {
                            File file = new File(paths.get(i));
                            uris[i] = Uri.fromFile(file);
                            L.i(this, "Selected attachment : " + file.getAbsolutePath());
                        }
                        mContentChanged = true;
                        getYNoteActivity().getDelegate(AddResourceDelegate.class).addResource(mGroupInfo.getSingleResourceLimit(), null, uris);
                    }
                }
                
                // After any successful result of these requests, bulb mode restarts text editing
                // 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mContentView.isModeWebBulbEditor()) {
                            mEditorKeybordHelper.tryToStartEditText();
                        }
                    }
                }, 500L);
            }
            break;
        case ActivityConsts.REQUEST_CODE.VIEW_RESOURCE_LIST:
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Both lists are replaced with the viewer's copies. The content counts as changed
                // only when the number of resources differs.
                mNoteDataUnderEdit.mNewTodoGroups = 
                        (ArrayList<TodoGroup>) data.getSerializableExtra("todo_group_list");
                int resouceSize = mNoteDataUnderEdit.mResourceMetaList.size();
                mNoteDataUnderEdit.mResourceMetaList = 
                        (ArrayList<BaseResourceMeta>) data.getSerializableExtra(
                                "resourceMetaList");
                if (resouceSize != mNoteDataUnderEdit.mResourceMetaList.size()) {
                    mContentChanged = true;
                }
                updateResources();
                
                Serializable audioToPlay = 
                        data.getSerializableExtra("resourceMeta");
                // The viewer may also return an audio resource to play. Bulb mode has no footer,
                // so playback is skipped there.
                if (audioToPlay != null && mFooter != null) {
                    BaseResourceMeta audioMeta = (BaseResourceMeta) audioToPlay;
                    try {
                        mFooter.play(mDataSource.getResourcePath(audioMeta));
                    } catch (Exception e) {
                        L.e(this, "Failed to play resource " + audioMeta.getFileName(), e);
                    } 
                }
            }
            break;
        case ActivityConsts.REQUEST_CODE.ATTACHMENT:
            if (resultCode == Activity.RESULT_OK) {
                String[] paths = data.getStringArrayExtra("resource_uris");
                List<Uri> us = new LinkedList<Uri>();
                for (int i = 0; i < paths.length; ++i) {
                    // Forbidden files are skipped with a toast, and the remaining paths are still
                    // added.
                    if (FileUtils.isForbiddenAttachment(paths[i])) {
                        UIUtilities.showToast(getActivity(),
                                R.string.forbidden_attachment, true);
                        continue;
                    } 
                    File file = new File(paths[i]);
                    us.add(Uri.fromFile(file));
                }

                Uri[] uris = new Uri[us.size()];
                us.toArray(uris);
                getYNoteActivity().getDelegate(AddResourceDelegate.class).addResource(mGroupInfo.getSingleResourceLimit(), null, uris);
                mContentChanged = true;
            }
            break;
        case ActivityConsts.REQUEST_CODE.EDIT_HANDWRITE:
        case ActivityConsts.REQUEST_CODE.EDIT_DOODLE:
            if (resultCode == Activity.RESULT_OK && data != null) {
                BaseResourceMeta meta = (BaseResourceMeta) data
                        .getSerializableExtra("resourceMeta");
                if (meta != null) {
                    // The edited drawing replaces the attachment in the editor. The content is
                    // marked changed even when no meta came back.
                    mContentView.updateAttachment(meta);
                }

                mContentChanged = true;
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
        case ActivityConsts.REQUEST_CODE.PICKVIDEO:
            if (resultCode == Activity.RESULT_OK) {
                @SuppressWarnings("unchecked")
                List<String> paths = (List<String>) data
                        .getSerializableExtra("com.youdao.note.key.ImageList");
                // Both a missing list and a cancelled picker show the no-video toast.
                if (paths != null) {
                    addVideo(paths);
                } else {
                    UIUtilities.showToast(getActivity(), R.string.no_video_selected);
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.no_video_selected);
            }

            break;
        
        case ActivityConsts.REQUEST_CODE.VIEW_RESOURCE:
            // Anything other than a delete of a named resource returns early, skipping super and
            // the keyboard toggle at the end.
            if(Activity.RESULT_OK == resultCode && data != null
                    && "com.youdao.note.action.DELETE_RESOURCE".equals(data.getAction()) 
                    && !TextUtils.isEmpty(data.getStringExtra("resourceid"))) {
                if(mContentView != null) {
                    String resourceId = data.getStringExtra("resourceid");
                    mContentView.deleteMedia(resourceId);
                    
                    // The deleted resource is recorded in the removed list.
                    BaseResourceMeta meta = mDataSource.getResourceMeta(resourceId, mNoteMeta.getNoteId());
                    mNoteDataUnderEdit.mRemovedResMetaList.add(meta);
                    
                    mContentChanged = true;
                }
            } else {
                return;
            }
            break;
        case REQUEST_EDIT_IMAGE:
            if(resultCode == Activity.RESULT_OK && data != null) {
                // The gallery returns the ids of images deleted there, and the editor removes
                // them.
                List<String> deleteResIds = data.getStringArrayListExtra("resource_id_list");
                if (deleteResIds != null) {
                    mContentView.deleteImages(deleteResIds);
                }
            }
            break;
        case ActivityConsts.REQUEST_CODE.SCAN_IMAGE: {
            ArrayList<BaseResourceMeta> metas = null;
            if (data != null) {
                metas = (ArrayList<BaseResourceMeta>) data.getSerializableExtra("resourceMeta");
            }
            if (metas != null) {
                // A scan of several pages counts as a multi pick and a single page as a single
                // pick. Each page is added separately.
                if (metas.size() > 1) {
                    mAddMultiPhotoTimes++;
                } else if (metas.size() > 0) {
                    mAddSinglePhotoTimes++;
                }
                mContentChanged = true;
                for (BaseResourceMeta m : metas) {
                    addResource(m);
                }
            }
            break;
        }
        
        default:
            handled = false;
            break;
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs after every handled or forwarded result except the early return for request
        // VIEW_RESOURCE.
        mContentView.toggleKeyboardtOnActivityResult();
    }
    
    /**
     * A non-vCard resource is bound to this note, added to the list and the editor, and triggers
     * an image reload in native mode. A vCard with a number replaces the title and loads its
     * source as the content. Without a number it only shows a toast.
     */
    @Override
    public void addResource(BaseResourceMeta resourceMeta) {
        if (resourceMeta == null) {
            Toast.makeText(getActivity(), R.string.add_resource_failed, Toast.LENGTH_SHORT).show();
        } else {
            resourceMeta.setDownloaded(true);
            resourceMeta.setGroup(true);
            if (resourceMeta.getType() != ResourceConsts.TYPE_VCARD) {
                resourceMeta.setNoteId(mNote.getNoteId());
                mNoteDataUnderEdit.mResourceMetaList.add(resourceMeta);
                mContentView.addAttachment(resourceMeta);
                if (!mEditorSelector.isEnableWebViewEditor()) {
                    mImageLoadHandler.removeMessages(MSG_LOAD_IMAGE);
                    mImageLoadHandler.sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 10L);
                }
            } else {
                //Vcard
                String phoneNumberStr = resourceMeta.getSrc();
                if (!TextUtils.isEmpty(phoneNumberStr)) {
                    mTitleView.setText(resourceMeta.getFileName());
                    mContentView.loadNote(resourceMeta.getSrc(), true);
                    mContentChanged = true;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.vcard_nophone_msg), Toast.LENGTH_LONG).show();
                }
            }
        }
        updateResources();
    }

    protected void updateResources() {
        if (mContentView != null && mContentView.isModePlainWebEditor()) {
        }
    }

    /**
     * True when the title or body changed since the last draft. SavingDraftTask clears it, and it
     * gates both draft ticks and the no-change save path.
     */
    private boolean mContentChanged = false;
    /**
     * Set once a draft has been taken. Like mContentChanged, it makes saves and back presses treat
     * the note as edited.
     */
    private boolean mNoteChanged = false;
    /**
     * Set by cancleEdit. From then on no drafts are taken or kept and no auto save runs.
     */
    private boolean mCancelled = false;
    /**
     * Set when a save starts. It blocks draft ticks and draft file writes, and it makes cancel and
     * back ignore further input. The read-only dialog resets it.
     */
    private boolean mSaveNoteCalled = false;
    /**
     * True only while a draft task runs in the background, so the timer never starts an
     * overlapping draft.
     */
    private boolean mSaveDraftCalled = false;
    private boolean mEnableDraftSave = true;
    /**
     * True from this fragment's first resume until its own AUTO_SAVE_NOTE broadcast comes back to
     * it.
     */
    private boolean mTopEditFragment = false;
    /**
     * Marks a save triggered by broadcast or by the background service. Such a save skips the
     * dialogs, quota check and toasts, and finishes quietly.
     */
    private boolean mAutoSaving = false;
    
    private ScrollView mScrollView;
    private boolean mHandwriteViewShow = false;

    /**
     * Only the first resume claims gCurrentId and sends the auto-save broadcast.
     */
    private boolean mFirstTimeResume = true;
    private TextView mTitleView;
    private YNoteRichEditor mContentView;
    private EditFooterBar mFooter;
    protected NewEditFooterBar mNewEditFooterBar;
    private EditorKeybordHelper mEditorKeybordHelper;
    

    /**
     * Number of draft ticks after which a successful draft resets mCurSaveDraftTime.
     */
    private int SHOW_SAVE_DRAFT_TIPS_INTERVAL = 3;
    private int mCurSaveDraftTime = 0;
    /**
     * Static, so it holds the id of the note in the most recently resumed edit fragment across
     * every instance.
     */
    private static String gCurrentId;
    private Handler mSavingHandler;
    protected NoteDataUnderEdit mNoteDataUnderEdit;
    private EditNoteBackgroudService mBackgroundService;
    
    /**
     * Runs auto saves on the thread that created the fragment. A save is skipped once the edit has
     * been cancelled or a save has already started.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_AUTO_SAVE:
                    if(!mCancelled && !mSaveNoteCalled){
                        mAutoSaving = true;
                        saveNote(true);
                    }
                    break;
            }
        }
    };
    
    private static final int MSG_AUTO_SAVE = 100000;

    private static final long TIME_MSG_CHECK_INTERVAL = 100L;
    /**
     * Period of the draft timer, 10 seconds.
     */
    private static final long CHECK_SAVE_DRAFT_INTERVAL = 10 * 1000L;

    private static final int MESSAGE_SAVE_DRAFT = 1;

    /**
     * HTML for an image thumbnail in plain web mode. The arguments are the thumbnail path, the
     * file length and the resource id twice, once as the element id and once for the click
     * callback.
     */
    private static final String THUMBNAIL_TEMPLATE = "<img border=\"0\" src=\"%s\" filelength=\"%d\" id=\"%s\"  "
            + "class=\"android-resource-img\" onclick=\"window.View.viewResource('%s')\" />"
            + "</br>" + "<span>&nbsp;</br></span>";

    // Image Load Handler message
    private static final int MSG_CHECK_SCROLL_STOP = 1000;
    /**
     * MSG_LOAD_IMAGE is always removed before it is queued again, so at most one load waits at a
     * time.
     */
    private static final int MSG_LOAD_IMAGE = 1001;

    private static final int[] MSG_TYPE_ARRAY_SAVING_HANDLER = { MESSAGE_SAVE_DRAFT };
    private static final int[] MSG_TYPE_ARRAY_IMAGE_LOAD_HANDLER = { MSG_CHECK_SCROLL_STOP,
            MSG_LOAD_IMAGE };
    
    /**
     * Request code for the image gallery opened from onClickImage.
     */
    private static final int REQUEST_EDIT_IMAGE = 1280;
    

    /**
     * Scroll distance in pixels after which a moving finger hides the keyboard in native mode.
     */
    private static final int SCROLL_DELTA_HIDE_INPUT = 100;
    private Handler mImageLoadHandler;

    private ImageView mMenuUndo;
    private View mCancelPublish;
    private View mPublishBar;
    private ImageView mToggle;
    private ImageView mMenuRedo;
    private View mPublish;
    /**
     * Scroll position at the last scroll-stop check. A change means scrolling is still going on.
     */
    private int mLastScrollY = 0;
    /**
     * Scroll position of the last image invalidation. Early reloads are measured against it.
     */
    private int mLastInvalidateY = 0;
    
    /**
     * Bulb mode builds the publish, undo and redo action views. Publish is removed without read
     * and write permission, and undo and redo start disabled until the editor reports its state.
     * Other modes hide the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (mEditorSelector.isEnableBulbWebViewEditor()) {
            inflater.inflate(R.menu.ydoc_group_note_edit_menu, menu);
        
            if (mAllowRead && mAllowWrite) {
                TextView publish = (TextView)menu.findItem(R.id.menu_publish).getActionView().findViewById(R.id.actionbar_publish_text);
                YNoteFontManager.setTypeface(publish);
                publish.setOnClickListener(this);
            } else {
                menu.removeItem(R.id.menu_publish);
            }
            mMenuUndo = (ImageView) menu.findItem(R.id.menu_undo).getActionView().findViewById(R.id.actionbar_undo_view);
            mMenuRedo = (ImageView) menu.findItem(R.id.menu_redo).getActionView().findViewById(R.id.actionbar_redo_view);
            mMenuRedo.setEnabled(false);
            mMenuUndo.setEnabled(false);
            
            mMenuRedo.setOnClickListener(this);
            mMenuUndo.setOnClickListener(this);
        } else {
        	getActionBar().hide();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Called by the background service. It posts to mHandler rather than saving here, so the save
     * runs on the handler's thread.
     */
    @Override
    public void autoSave() {
        mHandler.sendEmptyMessage(MSG_AUTO_SAVE);
    }

    /**
     * The new notebook is applied to the meta in innerSaveNote.
     */
    @Override
    public void onNotebookChanged(String newNoteBookId) {
        mNoteDataUnderEdit.mNoteBookId = newNoteBookId;
    }

    /**
     * Always releases the registration made in onCreate before the host finishes.
     */
    @Override
    public void finish() {
        if (mBackgroundService != null) {
            mBackgroundService.exitEdit(hashCode());
        }
        super.finish();
    }

    @Override
    public String getNoteBookId() {
        return mNoteDataUnderEdit.mNoteBookId;
    }

    /**
     * An update to a group file pulls the directory again and rechecks permissions. A stop-record
     * event stops the classic footer's recorder.
     */
    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        switch (dataType) {
        case Consts.DATA_TYPE.GROUP_FILE_UPDATED:
            if (data instanceof GroupFileMeta) {
                pullData();
            }
            break;
        case Consts.DATA_TYPE.STOP_RECORD:
            if (mFooter != null) {
                mFooter.stopRecord();
            }

            break;
        default:
            break;
        }
    }
    
    /**
     * Recomputes read and write rights for the note's parent directory. Rights stay unchanged when
     * the directory is unknown. The cannot-read dialog is shown if read is now denied.
     */
    private void checkDirAuthCode() {
        GroupFileMeta parentDir = mDataSource.getGroupFileMetaById(mNoteMeta.getParentID());
        if (parentDir != null) {
            GroupMembershipChecker groupMemChecker = GroupMembershipChecker.getInstance();
            FileAccessPermission fileAccessPermission = groupMemChecker.getFileAccessPermission(parentDir, mYNote.getUserId_2(),
                    mGroupInfo.getGroupID(), mDataSource);
            mAllowRead = fileAccessPermission.canRead;
            mAllowWrite = fileAccessPermission.canWrite;
        }
        tryToShowCannotReadDialog();
    }

    /**
     * Pulls the parent directory's files only when online. The permission check runs after the
     * pull succeeds.
     */
    private void pullData() {
        if (mYNote.isNetworkAvailable()) {
            PullGroupFilesTask pullTask = new PullGroupFilesTask(mGroupInfo.getGroupID(), mNoteMeta.getParentID()) {
                @Override
                protected void onSucceed(Boolean result) {
                    checkDirAuthCode();
                }
            };

            pullTask.execute();
        }
    }

    @Override
    public void onGroupNoteUploading(String noteId) {
        
    }

    @Override
    public void onGroupNoteUploadFinished(String noteId, GroupNoteMeta meta) {
        // The server meta is adopted only for this note and only while the local meta is still
        // dirty.
        if (meta != null && mNoteMeta != null && mNoteMeta.isDirty() && noteId.equals(mNoteMeta.getNoteId())) {
            mNoteMeta = meta;
            if (mNote != null) {
                mNote.setNoteMeta(mNoteMeta);
            }
        }
    }

    /**
     * Every launch marks the fragment as waiting. If it is recreated meanwhile, a missing draft
     * then produces a blank note instead of finishing.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        mWaitingForResult = true;
    }

    /**
     * Stores the launch as a pending draft task and fetches the content without save. The callback
     * then runs the pending task, which starts the activity once the draft is written.
     */
    public void startActivityForResultWithDraftSave(final Intent intent, final int requestCode) {
        L.d(this, "DG startActivityForResultWithDraftSave");
        pendingSaveTask = newSavingDraftTaskWithCallBack(intent, requestCode);
        obtainNote(false,false);
        
    }
}
