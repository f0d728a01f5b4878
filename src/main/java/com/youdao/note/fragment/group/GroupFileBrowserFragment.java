/*
 * Shows one directory of a group's shared files as a paged list, and drives browsing, uploading,
 * creating, renaming, moving, deleting and sharing them in one of three modes chosen by the
 * launching intent. Navigation keeps mCurrentPath (the directories below the entrance level) and
 * mDirPath (one LoadRecord of scroll and page state per level) in step. Each change restarts
 * FILE_LOADER, whose GroupFileLoader reads rows from the local DataSource, while pullData fetches
 * the directory from the server and reloads when the fetch finishes. Upload, download, note-sync
 * and task callbacks post messages to mUiHandler, which reloads or redraws the list and shows
 * toasts. Edit and target modes run as separate activities whose results return through
 * onActivityResult, and the static dialog classes reach this fragment through the fragment manager
 * or their arguments.
 */
package com.youdao.note.fragment.group;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.AlbumListActivity;
import com.youdao.note.activity2.FileBrowserActivity;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.group.GroupConvertNoteActivity;
import com.youdao.note.activity2.group.GroupFileRevisionListActivity;
import com.youdao.note.activity2.group.GroupFileViewerActivity;
import com.youdao.note.activity2.group.GroupFilesEditModeActivity;
import com.youdao.note.activity2.group.GroupFilesTargetModeActivity;
import com.youdao.note.activity2.group.GroupImageFileViewerActivity;
import com.youdao.note.activity2.group.GroupNoteCommentActivity;
import com.youdao.note.activity2.group.GroupNoteEditActivity;
import com.youdao.note.activity2.group.GroupNoteViewerActivity;
import com.youdao.note.activity2.group.GroupTableFileViewerActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupRoleAccess;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.AlertDialogFragment;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.permission.FileAccessPermission;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.share.GroupDocSharer;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.DeleteGroupFileTaskManager;
import com.youdao.note.task.group.DownloadGroupFileTaskManager;
import com.youdao.note.task.group.GroupNoteSyncManager;
import com.youdao.note.task.group.MoveGroupFileTaskManager;
import com.youdao.note.task.group.PullGroupFilesTask;
import com.youdao.note.task.group.UploadGroupFileTaskManager;
import com.youdao.note.task.network.DownloadGroupFileTask;
import com.youdao.note.ui.DrawableCenterTextView;
import com.youdao.note.ui.YNotePopupWindow;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.RememberMyChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.GroupFileIconView;
import com.youdao.note.ui.group.GroupFileMoreBtnBar;
import com.youdao.note.ui.group.GroupFileNewMoreBtnBar;
import com.youdao.note.ui.group.GroupFileUploadMoreBtnBar;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class GroupFileBrowserFragment extends YNoteFragment implements LoaderManager.LoaderCallbacks<List<GroupFileMeta>>,
        View.OnClickListener, UploadGroupFileTaskManager.PushGroupFileListener, DownloadGroupFileTask.PullGroupFileListener,
        AdapterView.OnItemClickListener, GroupFileMoreBtnBar.OnButtonClickListener, GroupNoteSyncManager.GroupNoteUploadListener,
        RememberMyChoiceDialogBuilder.OnDialogButtonClickListener, GroupDocSharer.IGroupSharerThumbnailMaker,
        AbsListView.OnScrollListener {

    /**
     * Modes come from the KEY_MODE intent extra. NORMAL_MODE browses and opens files, EDIT_MODE
     * shows checkboxes and acts on a selection, and TARGET_MODE lists only directories so one can
     * be picked as a move destination. Each mode wires a different action bar in
     * initActionMenuListener and enables different buttons in checkDirAuthCode.
     */
    public static final int NORMAL_MODE = 0;
    public static final int EDIT_MODE = 1;
    public static final int TARGET_MODE = 2;

    /**
     * Intent action that opens the browser at a given directory. EXTRA_GO_TO_DIR_META carries the
     * directory, EXTRA_GO_TO_DIR_FULL_PATH (default true) asks for the path from the root to be
     * rebuilt, and EXTRA_GO_TO_DIR_FILE_ID names a file to scroll to once the rows are loaded.
     */
    public static final String INTENT_ACTION_GO_TO_DIR = "INTENT_ACTION_GO_TO_DIR";
    public static final String EXTRA_GO_TO_DIR_META = "EXTRA_GO_TO_DIR_META";
    public static final String EXTRA_GO_TO_DIR_FULL_PATH = "GO_TO_DIR_FULL_PATH";
    public static final String EXTRA_GO_TO_DIR_FILE_ID = "EXTRA_GO_TO_DIR_FILE_ID";
    /**
     * Default read back from the intent when no file ID was supplied; onActivityCreated then calls
     * gotoDir instead of gotoDirOfFile.
     */
    public static final long EXTRA_GO_TO_DIR_DEFAULT_FILE_ID = -2L;

    private static final int DEFLAUT_POPUP_WINDOW_WIDTH_DP = 122;
    /**
     * Custom result code that onMenuSelect returns from a target-mode activity and that
     * onActivityResult expects for REQUEST_MOVE; the chosen directory ID travels under
     * KEY_DIR_NAME.
     */
    private static final int RESULT_TARGET_SELECT = 1000;

    /**
     * Markers passed to GroupFileUpdateDialog under KEY_PRE_FILE_CODE, so a dialog reopened after
     * an error keeps the directory or file layout; 0 means not yet known.
     */
    private static final byte NOT_DIR_CODE = 0x02;
    private static final byte DIR_CODE = 0x01;
    private static final String KEY_DIR_NAME = "dir_name";
    private static final String KEY_PRE_FILE_CODE = "previous";
    private static final String KEY_ERROR_MSG = "error";
    private static final String KEY_FILE_META = "meta";
    private static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_MODE = "mode";
    public static final String KEY_ENTRANCE_DIR_ID = "entrance_dir_id";
    public static final String KEY_CURRENT_DIRECTORY = "currentDir";
    private static final String KEY_FILTER = "filter";
    private static final String KEY_SPECIFIED_FILE = "specifiedFile";

    /**
     * Loader IDs within this fragment's LoaderManager; they must stay distinct so the list loader
     * and the one-shot move and delete loaders never replace each other.
     */
    private static final int FILE_LOADER = 1001;
    private static final int MOVE_FILE_LOADER = 1002;
    private static final int DELETE_FILE_LOADER = 1003;

    /**
     * One LoadRecord per directory level, with the top record for the directory now shown. It must
     * stay the same depth as mCurrentPath plus one for the entrance level: entering a directory
     * pushes, going back pops, and gotoDir/gotoRootDir rebuild both together. Each instance keeps
     * its own stack; GroupFileLoader writes only the record it was created with.
     */
    private Stack<LoadRecord> mDirPath = new Stack<LoadRecord>();

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult.
     */
    private static final int REQUEST_EDIT = 10000;
    private static final int REQUEST_MOVE = 10001;
    private static final int REQUEST_NEW_NOTE = 10002;
    private static final int REQUEST_REFRESH = 10003;
    private static final int REQUEST_COMMENT = 10004;

    /**
     * Message codes for mUiHandler; they share a number range with the request codes but are only
     * ever compared with Message.what, so the overlap does no harm.
     */
    private static final int MSG_UPDATE_DATA = 10001;
    private static final int MSG_LOAD_DATA = 10000;
    private static final int MSG_DELETE_DATA = 10002;
    private static final int MSG_CREATE_DATA = 10003;
    private static final int MSG_OVER_MAX_LIMIT_FILE_REMIND = 10004;
    private static final int MSG_OVER_MAX_ALLOW_FILE_REMIND = 10005;
    private static final int MSG_HAS_FORBIDDEN_ATTACHMENT = 10006;
    private static final int MSG_SHOW_MOVE_RESULT = 10007;
    private static final int MSG_DIR_NOT_EXIST = 10008;
    private static final int MSG_UPDATE_EDITMODE_FOOTER = 10009;
    /**
     * Sort orders stored in mOrderOption; the values also serve as row positions in the order
     * popup, which compares its position with mOrderOption to mark the checked row.
     */
    public static final int ORDER_MODE_TIME = 0;
    public static final int ORDER_MODE_NAME = 1;
    public static final int ORDER_MODE_SIZE = 2;

    /**
     * Must equal the number of TYPE_ values, 0 to 2, so the list recycles a row only into a view
     * of the same type and the holder casts in fillView hold.
     */
    private static final int VIEW_TYPE_COUNT = 3;

    private static final int TYPE_FILE = 0;
    private static final int TYPE_PREVIOUS = 1;
    private static final int TYPE_DIR = 2;

    /**
     * Rows per page: the loader asks for pageCount * SIZE_PER_PAGE rows, so each load-more adds 24
     * rows to the query.
     */
    private static final int SIZE_PER_PAGE = 24;

    /**
     * getAbsolutePath shows at most this many trailing directory names before eliding the rest.
     */
    private static final int MAX_PATH_VIEW_SHOW_LEVEL = 4;
    /**
     * The last factor is a long, so the product is computed as 2,147,483,648 bytes without int
     * overflow; startUploadFiles caps each file at the smaller of this and the group's single-file
     * limit.
     */
    private static final long MAX_FILE_SIZE_FOR_MOBILE = 2 * 1024 * 1024 * 1024L;
    private static final int MAX_FILE_NAME_SHOW_LEN = 10;

    public static final String KEY_PATH = "path";
    /**
     * Static and public, so the chosen order is shared by every instance and read by the static
     * GroupFileLoader on its background thread.
     */
    public static int mOrderOption = ORDER_MODE_TIME;

    /**
     * Sentinel meta whose file ID tracks the directory now shown: set from the intent in onCreate,
     * then from the loader's resolved directory in onLoadFinished. New notes, uploads, mkdir and
     * edit or target launches use it as the parent, and the adapter compares rows with it by
     * reference.
     */
    private GroupFileMeta PREVIOUS = new GroupFileMeta();

    /**
     * Directories opened below the entrance level, outermost first; the last entry is the current
     * directory, and an empty list means the entrance directory (mEntranceDirID, 0 for the group
     * root).
     */
    private ArrayList<GroupFileMeta> mCurrentPath;

    private ListView mListView;

    private GroupFilesAdapter mAdapter;

    private TextView pathView;

    private DrawableCenterTextView authHintView;

    /**
     * Rows of the last finished load; the adapter reads it directly, so it is only replaced on the
     * main thread in updateListView.
     */
    private List<GroupFileMeta> mDatas;

    private View uploadBtn;

    private View newBtn;

    private View deleteBtn;

    private View shareBtn;

    private View renameBtn;

    private View moveBtn;

    private View editBtn;

    private View mkdirBtn;

    private View selectBtn;

    /**
     * Load-more row, attached and removed by preChangeListCursor; mMoreFooterVisibility records
     * whether it is attached.
     */
    private View mMoreFooter;

    /**
     * Kept so onPositiveButtonClick can rerun uploadFiles with the same paths after the large-file
     * confirm dialog.
     */
    private String mToUploadFilePaths[] ;

    /**
     * True only during the rerun from onPositiveButtonClick, so the large-file gate is skipped
     * exactly once.
     */
    private boolean mLargeFileConfirmed = false;

    /**
     * Selected rows keyed by file ID, so selecting the same file twice keeps one entry; edit-mode
     * actions, sharing, thumbnails and rename results all read it.
     */
    private Map<Long, GroupFileMeta> mSelectedFiles;

    private View mEmptyView;

    private Group mGroupInfo;

    private GroupRoleAccess mGroupRoleAccess;

    /**
     * Directory shown when mCurrentPath is empty; 0 stands for the group root, which the loader
     * resolves to the root's real ID.
     */
    private long mEntranceDirID = 0L;

    private GroupFileNewMoreBtnBar mGroupFileNewMoreBtnBar;

    private GroupFileUploadMoreBtnBar mGroupFileUploadMoreBtnBar;

    private UploadGroupFileTaskManager mUploadManager;
    private DownloadGroupFileTaskManager mDownloadManager;

    private YNoteProgressDialog mIsLoadingPd;

    /**
     * Launch source from the intent; handleGroupFileClick and handleGroupTableFileClick forward it
     * to the viewer only for one specific value.
     */
    private int mEnterFrom = -1;

    /**
     * Set by onScrollStateChanged before a load-more reload; getNeedLoadCount asks for one extra
     * page while it is set, and postChangeListCursor commits that page and clears it.
     */
    private boolean mLoadingMore = false;

    /**
     * True from onCreateLoader until onLoadFinished; onScrollStateChanged starts no load-more
     * while a load runs, so pages are not requested twice.
     */
    private boolean mLoadingData  = false;

    /**
     * Mirrors whether mMoreFooter is attached, so preChangeListCursor adds or removes it only
     * once.
     */
    private boolean mMoreFooterVisibility = false;

    private int mode = NORMAL_MODE;

    private YNotePopupWindow orderPopMenu;

    /**
     * Stays false until 200 ms after the order popup is dismissed; meanwhile onClick and
     * onItemClick only dismiss the popup, so the tap that closes it triggers nothing else.
     */
    private boolean mIsPopupMenuClosed = true;
    /**
     * True while the loading dialog shown for an uncached directory is up; onListViewEmpty leaves
     * the list and empty view alone during that time.
     */
    private boolean mShowingForNoCache = false;

    /**
     * In target mode, the IDs of the files being moved; directories among them cannot be opened as
     * destinations.
     */
    private Set<Long> filterFiles;

    private GroupDocSharer mEntrySharer;

    private GroupNoteSyncManager mGroupNoteSyncManager = GroupNoteSyncManager.getInstance();

    /**
     * Reads the group, mode, filter and entrance directory from the intent and finishes at once
     * when no group is given. The first LoadRecord is pushed here for the entrance level, because
     * getCurrentRecord peeks mDirPath and would throw on an empty stack when the first loader is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Intent intent = getIntent();
        mGroupInfo = (Group)intent.getSerializableExtra("group");
        if(mGroupInfo == null) {
            finish();
        } else {
            mEnterFrom = intent.getIntExtra("enter_from", -1);

            mSelectedFiles = new HashMap<Long, GroupFileMeta>();
            // The mode decides which action bar is wired, whether checkboxes show and whether the
            // loader returns only directories.
            mode = intent.getIntExtra(GroupFileBrowserFragment.KEY_MODE, GroupFileBrowserFragment.NORMAL_MODE);

            // init filter files
            if (mode == TARGET_MODE) {
                filterFiles = (Set<Long>) intent.getSerializableExtra(KEY_FILTER);
            }

            // With GO_TO_DIR and a full path wanted, the entrance stays the root and gotoDir later
            // rebuilds the path; otherwise the given directory itself becomes the entrance, so
            // meta must be present.
            if(intent != null && INTENT_ACTION_GO_TO_DIR.equals(intent.getAction())) {
                GroupFileMeta meta = (GroupFileMeta)intent.getSerializableExtra(EXTRA_GO_TO_DIR_META);
                boolean needFullPath = intent.getBooleanExtra(EXTRA_GO_TO_DIR_FULL_PATH, true);
                mEntranceDirID = needFullPath ? 0L : meta.getFileID();
            } else {
                mEntranceDirID = intent.getLongExtra(KEY_ENTRANCE_DIR_ID, 0L);
            }
            // Until the first load finishes, the current directory comes from
            // KEY_CURRENT_DIRECTORY, which an edit-mode launch sets to the directory the normal
            // browser was showing.
            PREVIOUS.setFileID(intent.getLongExtra(KEY_CURRENT_DIRECTORY, mEntranceDirID));

            // Registered here and removed in onDestroy, so note uploads drive MSG_CREATE_DATA only
            // while this fragment exists.
            mGroupNoteSyncManager.registerUploadGroupNoteListener(this);

            mEntrySharer = new GroupDocSharer(this, this);

            mDirPath.push(new LoadRecord(0, 0, 1));
        }
    }

    /**
     * Inflates the path bar, permission hint, list and the two button bars, and attaches a static
     * footer; the load-more footer is inflated here but attached only later by
     * preChangeListCursor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_groupfile_browser, container, false);
        pathView = (TextView)view.findViewById(R.id.current_path);
        authHintView = (DrawableCenterTextView)view.findViewById(R.id.auth_hint);
        mListView = (ListView) view.findViewById(android.R.id.list);
        UIUtilities.setNeverOverScroll(mListView);
        mEmptyView = view.findViewById(android.R.id.empty);
        mListView.setOnItemClickListener(this);

        View footerView = inflater.inflate(R.layout.group_file_browse_list_footer, null);
        mListView.addFooterView(footerView);

        mGroupFileNewMoreBtnBar = (GroupFileNewMoreBtnBar)view.findViewById(R.id.groupfile_new_more_btn_bar);
        mGroupFileUploadMoreBtnBar =
                (GroupFileUploadMoreBtnBar)view.findViewById(R.id.groupfile_upload_more_btn_bar);
        if (mode == NORMAL_MODE) {
            // In normal mode any touch on the list closes the new and upload button bars;
            // returning false lets the list still scroll and handle the tap.
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setNewMoreBtnBarVisibility(View.GONE);
                    setUploadMoreBtnBarVisibility(View.GONE);
                    return false;
                }
            });
        }

        mMoreFooter = inflater.inflate(R.layout.list_loadmore, null);

        mListView.setOnScrollListener(this);
        return view;
    }

    /**
     * Order matters here: the progress dialog must exist before initData, whose pullData may show
     * it, and the buttons are wired before any load can finish and call checkDirAuthCode. The
     * upload and download managers are registered before GO_TO_DIR navigation starts loads.
     */
    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsLoadingPd = new YNoteProgressDialog(getActivity());

        initData();
        initActionMenuListener();
        initOrderPopMenu();
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
        mUploadManager = UploadGroupFileTaskManager.getInstance();
        mDownloadManager = DownloadGroupFileTaskManager.getInstance();
        mUploadManager.registerListener(this);
        mDownloadManager.registerListener(this);

        // Open the directory requested by the intent
        Intent intent = getIntent();
        if (intent != null && INTENT_ACTION_GO_TO_DIR.equals(intent.getAction())) {
            GroupFileMeta meta = (GroupFileMeta)intent.getSerializableExtra(EXTRA_GO_TO_DIR_META);
            long fileId = intent.getLongExtra(EXTRA_GO_TO_DIR_FILE_ID, EXTRA_GO_TO_DIR_DEFAULT_FILE_ID);
            boolean needFullPath = intent.getBooleanExtra(EXTRA_GO_TO_DIR_FULL_PATH, true);

            // A file ID in the intent means open its directory and scroll to that file; without
            // one only the directory is opened.
            if (fileId != EXTRA_GO_TO_DIR_DEFAULT_FILE_ID) {
                gotoDirOfFile(fileId, meta, needFullPath);
            } else {
                gotoDir(meta, needFullPath);
            }
        }

        // Role access is read last; onUpdate re-reads it when a GROUP_MY_STATE_REFRESH for this
        // group arrives after the refresh requested next.
        updateTitle();
        initGroupRoleAccessData();
        mTaskManager.refreshMyStateInGroup(mGroupInfo.getGroupID(), null, true);
    }

    /**
     * Edit and target modes get a cancel action that finishes the hosting activity without setting
     * a result; normal mode adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mode == EDIT_MODE || mode == TARGET_MODE) {
            inflater.inflate(R.menu.group_files_editmode_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_cancel);
            TextView textView = (TextView)item.getActionView().findViewById(R.id.title);
            textView.setText(R.string.cancel);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the current intent to the sharer on every resume.
        mEntrySharer.handleShareCallback(getIntent());
    }

    /**
     * Unregisters the listeners added in onCreate and onActivityCreated so the managers stop
     * calling back into this fragment; dismissing the dialog can throw if its window is gone, so
     * any failure is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mUploadManager.unRegisterListener(this);
        mDownloadManager.unRegisterListener(this);
        mGroupNoteSyncManager.unRegisterUploadGroupNoteListener(this);
        try {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup is shown again after 100 ms so it is positioned against the new layout.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orderPopMenu.isShowing()) {
                    orderPopMenu.show();
                }
            }
        }, 100);
    }

    /***
     *
     * @param fileId the file to scroll to after loading
     * @param dirMeta the directory containing the file, or null
     * @param needFullPath whether to rebuild the path from the root directory
     */
    public void gotoDirOfFile(long fileId, GroupFileMeta dirMeta, boolean needFullPath) {
        // Both path lists are rebuilt together so mDirPath stays exactly one record deeper than
        // mCurrentPath.
        if (dirMeta != null && !dirMeta.isDir()) {
            throw new IllegalArgumentException("dirMeta should either be null or isDir");
        }

        mCurrentPath.clear();
        mDirPath.clear();

        // Walks parent IDs up from dirMeta, adding each ancestor at the front with a fresh
        // LoadRecord. Example: D under P, P under root R whose parent is 0: the loop gives [R, P]
        // and two records; R is dropped because the entrance level stands for it, D is appended,
        // and the push below makes three records for the path [P, D].
        if (needFullPath) {
            long parentId = dirMeta != null ? dirMeta.getParentID() : 0L;
            while (parentId > 0L) {
                GroupFileMeta parentFile = mDataSource.getGroupFileMetaById(parentId);
                mCurrentPath.add(0, parentFile);
                mDirPath.add(0, new LoadRecord(0, 0, 1));
                parentId = parentFile.getParentID();
            }
            if (!mCurrentPath.isEmpty()) {
                mCurrentPath.remove(0);
            }
            if (dirMeta != null) {
                if (dirMeta.getParentID() > 0L) {
                    mCurrentPath.add(dirMeta);
                }
            }
        }

        // Record for the entrance level; with needFullPath false the path stays empty and the
        // entrance directory set in onCreate is shown.
        mDirPath.push(new LoadRecord(0, 0, 1));

        // The file ID makes the loader widen its page size to reach that file and report its
        // position, which onLoadFinished scrolls to.
        loadData(true, fileId);
    }

    /**
     * Same path rebuild as gotoDirOfFile without a file to scroll to; a null dirMeta leaves the
     * path empty and shows the entrance directory.
     */
    public void gotoDir(GroupFileMeta dirMeta, boolean needFullPath) {
        if (dirMeta != null && !dirMeta.isDir()) {
            throw new IllegalArgumentException("dirMeta should either be null or isDir");
        }

        mCurrentPath.clear();
        mDirPath.clear();

        if (needFullPath) {
            long parentId = dirMeta != null ? dirMeta.getParentID() : 0L;
            while (parentId > 0L) {
                GroupFileMeta parentFile = mDataSource.getGroupFileMetaById(parentId);
                mCurrentPath.add(0, parentFile);
                mDirPath.add(0, new LoadRecord(0, 0, 1));
                parentId = parentFile.getParentID();
            }
            if (!mCurrentPath.isEmpty()) {
                mCurrentPath.remove(0);
            }
            if (dirMeta != null) {
                if (dirMeta.getParentID() > 0L) {
                    mCurrentPath.add(dirMeta);
                }
            }
        }

        mDirPath.push(new LoadRecord(0, 0, 1));

        loadData(true);
    }

    /**
     * Builds the sort popup once; choosing a row sets the static mOrderOption, redraws the check
     * mark and reloads with a server pull. Positions 0 to 2 match ORDER_MODE_TIME, NAME and SIZE,
     * and any other position falls back to time.
     */
    private void initOrderPopMenu() {
        orderPopMenu = new YNotePopupWindow(getActivity()) {
            @Override
            public void show() {
                final int yOffset = -10;
                final int xOffset = 10;

                show(xOffset, yOffset, YNotePopupWindow.GravityType.RIGHT);
            }
        };
        orderPopMenu.setContentWidthDip(DEFLAUT_POPUP_WINDOW_WIDTH_DP);
        orderPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The delay keeps mIsPopupMenuClosed false for the tap that dismissed the popup,
                // which onClick and onItemClick then swallow.
                mUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsPopupMenuClosed = true;
                    }
                }, 200);
            }
        });

        final OrderMenuAdapter adapter = new OrderMenuAdapter() ;

        orderPopMenu.setAdapter(adapter);

        orderPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        orderPopMenu.dismiss();
                        mOrderOption = ORDER_MODE_TIME;
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        orderPopMenu.dismiss();
                        mOrderOption = ORDER_MODE_NAME;
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        orderPopMenu.dismiss();
                        mOrderOption = ORDER_MODE_SIZE;
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        orderPopMenu.dismiss();
                        mOrderOption = ORDER_MODE_TIME;
                        adapter.notifyDataSetChanged();
                        break;
                }
                loadData(true);
            }
        });
    }

    /**
     * Updates the path bar, then restartLoader drops any running list load and starts one for the
     * directory now at the end of mCurrentPath. needPull also asks the server for fresh rows,
     * which reload the list again when they arrive. Does nothing while the fragment is detached.
     */
    public void loadData(boolean needPull) {
        if(isAdded()){
            pathView.setText(getAbsolutePath());
            getLoaderManager().restartLoader(FILE_LOADER, null, this);
            if (needPull) {
                pullData(true);
            }
        }
    }

    /**
     * Variant used by gotoDirOfFile: the bundle carries the file to scroll to, which
     * onCreateLoader reads back under KEY_SPECIFIED_FILE.
     */
    public void loadData(boolean needPull, long specifiedFileId) {
        pathView.setText(getAbsolutePath());
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_SPECIFIED_FILE, specifiedFileId);
        getLoaderManager().restartLoader(FILE_LOADER, bundle, this);
        if (needPull) {
            pullData(true);
        }
    }

    /**
     * Fetches the current directory from the server when the network is up; offline it does
     * nothing and the cached rows stay. The loading dialog appears only when the local cache holds
     * no rows for the directory, because otherwise cached rows are already on screen.
     */
    public void pullData(boolean showLoadingDlg) {
        if(mYNote.isNetworkAvailable()){
            long groupId = mGroupInfo.getGroupID();
            long dirId = mEntranceDirID;
            if(mCurrentPath.size() > 0) {
                dirId = (mCurrentPath.get(mCurrentPath.size() - 1)).getFileID();
            }
            int cachedCount = mDataSource.getGroupFilesCountInDir(groupId, dirId);
            if(cachedCount == 0 && showLoadingDlg){
                mIsLoadingPd.setMessage(StringUtils.getString(R.string.is_loading));
                mIsLoadingPd.show();
                mShowingForNoCache = true;
            }
            PullGroupFilesTask pullTask = new PullGroupFilesTask(mGroupInfo.getGroupID(), dirId) {
                @Override
                protected void onSucceed(Boolean result) {
                    // The directory is read again here because the user may have navigated while
                    // the pull ran; only a match with getCurrentDirId() reloads, and that reload
                    // does not pull again.
                    long dirId = (mCurrentPath.size() > 0) ? (mCurrentPath.get(mCurrentPath.size() - 1)).getFileID() : mEntranceDirID;
                    if (dirId == getCurrentDirId()) {
                        loadData(false);
                    }
                    if(mIsLoadingPd != null && mIsLoadingPd.isShowing()){
                        mIsLoadingPd.dismiss();
                        mShowingForNoCache = false;
                    }
                }

                @Override
                protected void onFailed(Exception e) {
                    // A failed pull leaves the cached rows in place and only closes the loading
                    // dialog.
                    if(mIsLoadingPd != null && mIsLoadingPd.isShowing()){
                        mIsLoadingPd.dismiss();
                        mShowingForNoCache = false;
                    }
                }
            };
            pullTask.execute();
        }
    }

    /**
     * A KEY_PATH extra, sent by onMenuEdit, restores the path of the launching browser; otherwise
     * the browser starts at the entrance level. initLoader starts the first list load and pullData
     * refreshes it from the server.
     */
    private void initData() {
        Serializable pathObj = getIntent().getSerializableExtra(KEY_PATH);
        if(pathObj == null) {
           mCurrentPath = new ArrayList<GroupFileMeta>();
        } else {
            mCurrentPath = (ArrayList<GroupFileMeta>) pathObj;
            pathView.setText(getAbsolutePath());
        }
        getLoaderManager().initLoader(FILE_LOADER, null, this);
        pullData(true);
    }

    /**
     * Looks up the current user's role in this group and that role's access rules for group files,
     * then re-evaluates the buttons. Without a membership row or role, mGroupRoleAccess keeps its
     * previous value and checkDirAuthCode falls back to directory permissions alone.
     */
    private void initGroupRoleAccessData() {
        GroupMember groupMember = mDataSource.getGroupMemberMetaById(mYNote.getUserId_2(), mGroupInfo.getGroupID());
        if(groupMember != null) {
            String role = groupMember.getRole();
            if(!TextUtils.isEmpty(role)) {
                mGroupRoleAccess = mDataSource.getGroupRoleAccessByRoleAndAccessTarget(role, "GROUP_FILE");
                checkDirAuthCode();
            }
        }
    }

    /**
     * Rows come from a string array resource in the order matching the ORDER_MODE_ constants; the
     * row at mOrderOption is drawn blue with a check mark and the rest white, and the first row
     * hides its divider.
     */
    private class OrderMenuAdapter extends YNotePopupWindow.PopupWindowAdapter {

        public OrderMenuAdapter() {
            for (String s : GroupFileBrowserFragment.this.getResources().getStringArray(R.array.group_file_order_option)){
                add(s);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(GroupFileBrowserFragment.this.getActivity()).inflate(
                        R.layout.pop_menu_item2, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.checkedMarkView = (ImageView) convertView.findViewById(R.id.checked_mark);
                holder.checkedMarkView.setVisibility(View.INVISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            YNoteFontManager.setTypeface(convertView);

            holder.titleView.setText(getItem(position));
            if(position == mOrderOption) {

                holder.checkedMarkView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(GroupFileBrowserFragment.this.getResources().getColor(R.color.group_file_popup_window_select_blue));
            } else {
                holder.titleView.setTextColor(Color.WHITE);
                holder.checkedMarkView.setVisibility(View.INVISIBLE);
            }

            if(position == 0) {
                convertView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView titleView;
            public ImageView checkedMarkView;
        }
    }

    /**
     * Title is the current directory's name; at the entrance level it is the entrance directory's
     * name, or the generic prefix when the entrance is the root, has parent 0 or is not found.
     */
    private void updateTitle() {
        if(mCurrentPath.size() > 0) {
            getYNoteActivity().setYNoteTitle((mCurrentPath.get(mCurrentPath.size() - 1)).getFileName());
        } else {
            GroupNoteMeta entranceDirMeta = null;
            if (mEntranceDirID != 0L) {
                entranceDirMeta = mDataSource.getGroupNoteMetaById(mEntranceDirID);
            }
            if (entranceDirMeta != null) {
                getYNoteActivity().setYNoteTitle(entranceDirMeta.getParentID() == 0L ? StringUtils.getString(R.string.group_file_pathview_prefix) : entranceDirMeta.getFileName());
            } else {
                getYNoteActivity().setYNoteTitle(StringUtils.getString(R.string.group_file_pathview_prefix));
            }
        }
    }

    /**
     * Builds the path bar text from the last MAX_PATH_VIEW_SHOW_LEVEL entries of mCurrentPath,
     * cutting names over 10 characters to 10 plus "...". Fewer levels get the root prefix;
     * otherwise "..." stands for the hidden part. Example: [Docs, QuarterlyReports] gives prefix +
     * " > Docs > QuarterlyR...". It also refreshes the title, so each loadData updates both.
     */
    private String getAbsolutePath() {

        int size = mCurrentPath.size();
        int dirLevel = size > MAX_PATH_VIEW_SHOW_LEVEL ? MAX_PATH_VIEW_SHOW_LEVEL : size;
        StringBuilder buffer = new StringBuilder();
        for(int i = size - 1; i  >=  size - dirLevel; i --) {
            String name = mCurrentPath.get(i).getFileName();
            if(name.length() > MAX_FILE_NAME_SHOW_LEN) {
                name = name.substring(0, MAX_FILE_NAME_SHOW_LEN) + "...";
            }
            buffer.insert(0, name);
            buffer.insert(0, " > ");
        }
        if (dirLevel < MAX_PATH_VIEW_SHOW_LEVEL) {
            buffer.insert(0, StringUtils.getString(R.string.group_file_pathview_prefix));
        } else {
            buffer.insert(0, "...");
        }
        updateTitle();
        return buffer.toString();
    }

    /**
     * Resets both path stacks and the entrance to the group root; used when a note viewer returns
     * asking to go to the root.
     */
    private void gotoRootDir() {
        // Clear all path records
        mCurrentPath.clear();
        mDirPath.clear();
        mDirPath.push(new LoadRecord(0, 0, 1));
        mEntranceDirID = 0;
        loadData(true);
    }

    /**
     * Callers pop mDirPath first; this drops the matching path entry and reloads, so the parent
     * reloads with its own saved page count.
     */
    private void onPreviousDir() {
        if(mCurrentPath.size() > 0) {
            mCurrentPath.remove(mCurrentPath.size() - 1);
        }
        loadData(true);
    }

    /**
     * Toggles one row in mSelectedFiles by file ID and sets the tapped row's checkbox directly
     * instead of redrawing the whole list.
     */
    private void onItemSelected(int position, boolean selected, View view) {
        GroupFileMeta meta = mAdapter.getItem(position);
        if (selected) {
            mSelectedFiles.put(meta.getFileID(), meta);
        } else {
            mSelectedFiles.remove(meta.getFileID());
        }
        if (mode == EDIT_MODE) {
            updateEditModeFooterBar();
        }
        CheckBox cb = getCheckBox(view);
        cb.setChecked(selected);
    }

    /**
     * The edit bar appears only with a selection; rename and share stay visible only for exactly
     * one entry, since both act on a single file. Example: two selected shows move and delete
     * only.
     */
    private void updateEditModeFooterBar() {
        int count = mSelectedFiles.size();
        if (count > 0) {
            findViewById(R.id.actions_edit).setVisibility(View.VISIBLE);
            if (count > 1) {
                findViewById(R.id.menu_rename).setVisibility(View.GONE);
                findViewById(R.id.menu_share).setVisibility(View.GONE);
            } else {
                findViewById(R.id.menu_rename).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_share).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.actions_edit).setVisibility(View.GONE);
        }
    }

    private boolean hasSelectedFile() {
        return mSelectedFiles != null && !mSelectedFiles.isEmpty();
    }

    /**
     * Builds a GroupFileLoader for the directory at the end of mCurrentPath or the entrance,
     * asking for getNeedLoadCount() rows and handing over the top LoadRecord, which the loader may
     * enlarge when scrolling to a file. -1 means no file to scroll to.
     */
    @Override
    public Loader<List<GroupFileMeta>> onCreateLoader(int id, Bundle bundle) {
        long specifiedFileId = -1l;
        if (bundle != null) {
            specifiedFileId = bundle.getLong(KEY_SPECIFIED_FILE, -1l);
        }
        long dirId = mEntranceDirID;
        if(mCurrentPath.size() > 0) {
            dirId = (mCurrentPath.get(mCurrentPath.size() - 1)).getFileID();
        }
        mLoadingData  = true;
        return createLoader(getApplicationContext(), mGroupInfo.getGroupID(), dirId, mode, specifiedFileId, getNeedLoadCount(), getCurrentRecord());
    }

    /**
     * PREVIOUS takes the loader's resolved directory ID before checkDirAuthCode reads it, so
     * permissions match the rows shown. The footer decision uses the new row count before the
     * adapter is updated, and postChangeListCursor then commits any pending load-more page.
     */
    @Override
    public void onLoadFinished(Loader<List<GroupFileMeta>> loader, List<GroupFileMeta> data) {
        int selectionPosition = -1;
        if (loader instanceof GroupFileLoader) {
            PREVIOUS.setFileID(((GroupFileLoader)loader).getCurrentDirId());
            selectionPosition = ((GroupFileLoader)loader).getSpecifiedFilePosition();

        }

        if (mCurrentPath.size() > 0 && (mode == NORMAL_MODE ||mode == TARGET_MODE) && data == null) {
            data = new LinkedList<GroupFileMeta>();
        }
        checkDirAuthCode();

        preChangeListCursor(data != null ? data.size() : 0);

        updateListView(data, false);
        mLoadingData  = false;
        postChangeListCursor();
        if (data != null && data.size() > 0) {
            // The loader's position is 1-based, so a file at position 3 selects index 2 and is
            // placed at the top of the list.
            if (selectionPosition >= 0 && data.size() >= selectionPosition) {
                mListView.setSelectionFromTop(selectionPosition - 1, 0);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<GroupFileMeta>> loader) {
    }

    private static GroupFileLoader createLoader(Context context, long groupId, long dirId, int mode, long specifiedFileId, int limits, LoadRecord record) {
        return new GroupFileLoader(context, groupId, dirId, mode, specifiedFileId, limits, record);
    }

    /**
     * Wires only the bar for the current mode; buttons of other modes stay null, which is why
     * checkDirAuthCode enables only the current mode's buttons. In edit mode the edit bar starts
     * hidden until updateEditModeFooterBar sees a selection.
     */
    private void initActionMenuListener() {
        if(mode == NORMAL_MODE) {
            findViewById(R.id.actions_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.actions_edit).setVisibility(View.GONE);
            findViewById(R.id.actions_target).setVisibility(View.GONE);
            editBtn = findViewById(R.id.menu_edit);
            editBtn.setOnClickListener(this);
            uploadBtn = findViewById(R.id.menu_upload);
            uploadBtn.setOnClickListener(this);
            newBtn = findViewById(R.id.menu_new);
            newBtn.setOnClickListener(this);
            findViewById(R.id.menu_reorder).setOnClickListener(this);
            mGroupFileNewMoreBtnBar.setButtonOnClickListener(this);
            mGroupFileUploadMoreBtnBar.setButtonOnClickListener(this);
        } else if(mode == EDIT_MODE) {
            findViewById(R.id.actions_edit).setVisibility(View.GONE);
            findViewById(R.id.actions_detail).setVisibility(View.GONE);
            findViewById(R.id.actions_target).setVisibility(View.GONE);
            moveBtn = findViewById(R.id.menu_move);
            moveBtn.setOnClickListener(this);
            deleteBtn = findViewById(R.id.menu_delete);
            deleteBtn.setOnClickListener(this);
            renameBtn = findViewById(R.id.menu_rename);
            renameBtn.setOnClickListener(this);
            shareBtn = findViewById(R.id.menu_share);
            shareBtn.setOnClickListener(this);
        } else if(mode == TARGET_MODE) {
            findViewById(R.id.actions_target).setVisibility(View.VISIBLE);
            findViewById(R.id.actions_edit).setVisibility(View.GONE);
            findViewById(R.id.actions_detail).setVisibility(View.GONE);
            mkdirBtn = findViewById(R.id.menu_mkdir_targetmode);
            mkdirBtn.setOnClickListener(this);
            selectBtn = findViewById(R.id.menu_select);
            selectBtn.setOnClickListener(this);
        }
    }

    /**
     * A tap while the sort popup is open only closes it. Reorder always runs; every other action
     * first checks that neither the organization nor the group has expired.
     */
    @Override
    public void onClick(View v) {
        if (!mIsPopupMenuClosed && orderPopMenu != null) {
            orderPopMenu.dismiss();
        } else if (v.getId() == R.id.menu_reorder || (!Group.checkOrgExpired(mGroupInfo, getActivity()) && !Group.checkGroupExpired(mGroupInfo, getActivity()))) {
            switch (v.getId()) {
                case R.id.menu_move:
                    onMenuMove();
                    break;
                case R.id.menu_edit:
                    onMenuEdit();
                    break;
                case R.id.menu_delete:
                    onMenuDelete();
                    break;
                case R.id.menu_share:
                    onMenuShare();
                    break;
                case R.id.menu_rename:
                    onMenuRename();
                    break;
                case R.id.menu_new:
                    onMenuNew();
                    break;
                case R.id.menu_upload:
                    onMenuUpload();
                    break;
                case R.id.menu_reorder:
                    onMenuReorder(v);
                    break;
                case R.id.menu_mkdir_targetmode:
                    onMenuMkdir();
                    break;
                case R.id.menu_select:
                    onMenuSelect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens an edit-mode copy of this browser at the same directory, path and entrance; its
     * REQUEST_EDIT result reloads this list with a pull.
     */
    private void onMenuEdit() {
        setNewMoreBtnBarVisibility(View.GONE);
        setUploadMoreBtnBarVisibility(View.GONE);

        Intent intent = new Intent(getActivity(), GroupFilesEditModeActivity.class);
        intent.putExtra("group", mGroupInfo);
        intent.putExtra(KEY_MODE, EDIT_MODE);
        intent.putExtra(KEY_CURRENT_DIRECTORY, PREVIOUS.getFileID());
        intent.putExtra(KEY_PATH, mCurrentPath);
        intent.putExtra(KEY_ENTRANCE_DIR_ID, mEntranceDirID);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * The dialog gets the group and the current directory as parent through its arguments, so it
     * needs no reference to this fragment.
     */
    private void onMenuMkdir() {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_GROUP_ID, mGroupInfo.getGroupID());
        bundle.putLong(KEY_CURRENT_DIRECTORY, PREVIOUS.getFileID());
        showDialog(GroupDirectoryCreateDialog.class, bundle);
    }

    private void onMenuUpload() {
        toggleUploadMoreBtnBar();
    }

    private void onMenuNew() {
        toggleNewMoreBtnBar();
    }

    /**
     * The group object carries the current directory to the editor through setCurDirID.
     */
    private void onMenuNewNote() {
        Intent intent = new Intent(getActivity(), GroupNoteEditActivity.class);
        mGroupInfo.setCurDirID(PREVIOUS.getFileID());
        intent.putExtra("group", mGroupInfo);
        startActivityForResult(intent, REQUEST_NEW_NOTE);
    }

    private void onMenuImportNote() {
        Intent intent = new Intent(getActivity(), GroupConvertNoteActivity.class);
        mGroupInfo.setCurDirID(PREVIOUS.getFileID());
        intent.putExtra("group", mGroupInfo);
        startActivityForResult(intent, REQUEST_NEW_NOTE);
    }

    private void onMenuImageUpload() {
        Intent intent = new Intent(getActivity(), AlbumListActivity.class);
        // request code for picking images
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKPHOTO);
    }

    private void onMenuFileUpload() {
        Intent intent = new Intent(getYNoteActivity(), FileBrowserActivity.class);
        // request code for picking files
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.ATTACHMENT);
    }

    /**
     * Closes both button bars, anchors the popup to the normal action bar and marks it open, so
     * the next tap elsewhere only dismisses it.
     */
    private void onMenuReorder(View v) {
        setNewMoreBtnBarVisibility(View.GONE);
        setUploadMoreBtnBarVisibility(View.GONE);

        orderPopMenu.setAnchorView(findViewById(R.id.actions_detail));
        orderPopMenu.show();
        mIsPopupMenuClosed = false;

    }

    /**
     * DeleteConfirmDlg posts MSG_DELETE_DATA back to this fragment when confirmed.
     */
    private void onMenuDelete() {
        if (hasSelectedFile()) {
            showDialog(DeleteConfirmDlg.class);
        }
    }

    /**
     * The selected IDs go along as the filter so the picker will not open a directory being moved;
     * the chosen target comes back under REQUEST_MOVE.
     */
    private void onMenuMove() {
        if (hasSelectedFile()) {
            Intent intent = new Intent(getActivity(), GroupFilesTargetModeActivity.class);
            intent.putExtra("group", mGroupInfo);
            intent.putExtra(GroupFileBrowserFragment.KEY_MODE, TARGET_MODE);
            HashSet<Long> filterFiles = new HashSet<Long>();
            filterFiles.addAll(mSelectedFiles.keySet());
            intent.putExtra(KEY_FILTER, filterFiles);
            startActivityForResult(intent, REQUEST_MOVE);
        }
    }

    /**
     * Renames the one selected entry, since the footer hides rename unless exactly one is
     * selected; the outcome returns as GROUP_UPDATEDIR in onUpdate.
     */
    private void onMenuRename() {
        if (hasSelectedFile()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_FILE_META, mSelectedFiles.values().iterator().next());
            showDialog(GroupFileUpdateDialog.class, bundle);
        }
    }

    /**
     * Shares only the first non-null selected entry; getThumbnail walks the same map the same way
     * for the share image.
     */
    private void onMenuShare() {
        for (Map.Entry<Long, GroupFileMeta> entry : mSelectedFiles.entrySet()) {
            if (entry.getValue() != null) {
                mEntrySharer.shareGroupDoc(entry.getValue());
                break;
            }
        }
    }

    /**
     * Returns the shown directory as the move target; IDs of 0 or below, such as an unresolved
     * root, are sent as -1.
     */
    private void onMenuSelect() {
        Intent data = new Intent();
        long targetId = PREVIOUS.getFileID();
        if (targetId <= 0L) {
            targetId = -1L;
        }
        data.putExtra(KEY_DIR_NAME, targetId);
        setResult(RESULT_TARGET_SELECT, data);
        finish();
    }

    /**
     * The sharer gets first claim on every result; the rest reload the list, run a move, or start
     * uploads from picked images or files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "OnActivityResult called.");
        if (mEntrySharer.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        switch(requestCode) {
            // Edit and new-note results reload with a server pull; a successful result is also
            // logged as a note creation.
            case REQUEST_EDIT:
            case REQUEST_NEW_NOTE:
                if (resultCode == Activity.RESULT_OK) {
                    mLogRecorder.addTime("CreatnoteTimes");
                    mLogReporter.addLog(LogType.ACTION, "Creatnote");
                }
                loadData(true);
                break;
            case REQUEST_MOVE:
                if (resultCode == RESULT_TARGET_SELECT) {
                if (NetworkUtils.checkNetworkInService()) {
                    final long targetDirID = data.getLongExtra(KEY_DIR_NAME, -1L);
                    // Moving into the directory the files already sit in is refused with a toast.
                    if (targetDirID == PREVIOUS.getFileID()) {
                        UIUtilities.showToast(mYNote, R.string.move_group_file_failed_same_dir);
                    } else {
                        // initLoader with a fixed ID plus destroyLoader on finish make each move a
                        // fresh one-shot loader; without the destroy, the next initLoader would
                        // reuse the old loader and its old result.
                        getLoaderManager().initLoader(MOVE_FILE_LOADER, null, new LoaderManager.LoaderCallbacks<List<Long>>() {
                            @Override
                            public Loader<List<Long>> onCreateLoader(int id, Bundle args) {
                                List<GroupFileMeta> toMovedFileList = new ArrayList<GroupFileMeta>(mSelectedFiles.values());
                                return new MoveGroupFileTaskManager(getYNoteActivity(), toMovedFileList, targetDirID);
                            }

                            @Override
                            public void onLoadFinished(Loader<List<Long>> loader, List<Long> movedFileIds) {
                                getLoaderManager().destroyLoader(MOVE_FILE_LOADER);

                                // Moved IDs leave the selection, so what remains is the failed
                                // part. Example: three selected and two moved leaves one, and
                                // MSG_SHOW_MOVE_RESULT reports one failure.
                                if (movedFileIds.size() > 0) {
                                    for (long fileID : movedFileIds) {
                                        mSelectedFiles.remove(fileID);
                                    }
                                    sendWLActionData("FILE_MOVE", movedFileIds);
                                }
                                mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
                                if (isAdded()) {
                                    Message msg = mUiHandler.obtainMessage(MSG_SHOW_MOVE_RESULT);
                                    msg.obj = mSelectedFiles.isEmpty();
                                    mUiHandler.sendMessage(msg);
                                }

                                if (mode == EDIT_MODE) {
                                    mUiHandler.sendEmptyMessage(MSG_UPDATE_EDITMODE_FOOTER);
                                }
                            }

                            @Override
                            public void onLoaderReset(Loader<List<Long>> loader) {

                            }
                        });
                    }
                }
            }
            break;
            case REQUEST_REFRESH:
                // A viewer that returns cancelled with is_goto_root_dir sends the browser to the
                // root; any other result only rereads the cache.
                if (resultCode == Activity.RESULT_CANCELED && data != null
                        && data.getBooleanExtra("is_goto_root_dir", false)) {
                    gotoRootDir();
                    break;
                }

                loadData(false);
                break;
            case REQUEST_COMMENT:
                loadData(true);
                break;
            case ActivityConsts.REQUEST_CODE.PICKPHOTO:
                // images picked from the album
                if(!mYNote.isNetworkAvailable()){
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                    break;
                }
                // The picker returns a list of image paths; a missing or empty list shows the
                // no-image toast and uploads nothing.
                if (data != null && data.getSerializableExtra("com.youdao.note.key.ImageList") != null) {
                    List<String> imageList = (List<String>)data.getSerializableExtra("com.youdao.note.key.ImageList");
                    if(imageList.isEmpty()){
                        UIUtilities.showToast(getActivity(), R.string.no_image_selected);
                        break;
                    }
                    mToUploadFilePaths = new String[imageList.size()];
                    imageList.toArray(mToUploadFilePaths);
                    uploadFiles(mToUploadFilePaths);
                } else {
                    UIUtilities.showToast(getActivity(), R.string.no_image_selected);
                }
                break;
            case ActivityConsts.REQUEST_CODE.ATTACHMENT:
                // files picked from the file browser
                if(!mYNote.isNetworkAvailable()){
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                    break;
                }
                // Only a confirmed pick carries the resource_uris array handed to uploadFiles.
                if (resultCode == Activity.RESULT_OK) {
                    mToUploadFilePaths = data.getStringArrayExtra("resource_uris");
                    uploadFiles(mToUploadFilePaths);
                }
                break;
        }
    }

    /**
     * Two gates run before any file is copied. First, off Wi-Fi, with large-resource checks not
     * switched off, any file above the remind size raises a confirm dialog; confirming reruns this
     * method from onPositiveButtonClick without the first gate. Second, sizes of the non-forbidden files are
     * summed, and the first time the running total passes the group's remaining space, a quota
     * dialog for the group type is shown and nothing is uploaded. Example: 100 MB left with files
     * of 60 MB and 50 MB reaches 110 MB on the second file, so the method stops.
     */
    private void uploadFiles(String [] paths) {
        if(!mLargeFileConfirmed && !mYNote.isWifiAvailable() && !mYNote.noNeedCheckSyncLargeResource() && hasOverRemindFileSizeNotUnderWifi(paths)) {
                RememberMyChoiceDialogBuilder dialog = new RememberMyChoiceDialogBuilder(getActivity(),
                        null,
                        getString(R.string.large_groupfile_sync_alarm),
                        getString(R.string.button_upload),
                        getString(R.string.cancel),
                        this);
                dialog.show();
        } else {
            long totalSize = 0;
            for (int i = 0; i < paths.length; ++i) {
                // Forbidden files only schedule a toast and are left out of the total;
                // startUploadFiles skips them again.
                if (FileUtils.isForbiddenAttachment(paths[i])) {
                    mUiHandler.sendEmptyMessageDelayed(MSG_HAS_FORBIDDEN_ATTACHMENT, 100);
                } else {
                    totalSize += FileUtils.getFileSize(paths[i]);
                    if (totalSize > mGroupInfo.getRemainSpace()) {
                        // The quota dialog depends on the group type: experience groups are
                        // offered an upgrade screen, team groups see their quota, and other groups
                        // see the remaining space.
                        if (mGroupInfo.getGroupType().equals("experience")) {
                            String message = StringUtils.formatString(R.string.experience_group_exceed_quote_limit, mGroupInfo.getMaxQuotaLimitAsString());
                            new YDocDialogBuilder(getActivity())
                                    .setTitle(R.string.hits)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.upgrade_group_at_once, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LogReporter.getInstance().addLog(LogType.ACTION, "Viewbuyteamingroupsize");
                                            Intent intent = new Intent(GroupFileBrowserFragment.this.getActivity(), LearnSenior.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show(getFragmentManager());
                        } else if (mGroupInfo.getGroupType().equals("team")) {
                            String message = StringUtils.formatString(R.string.team_group_exceed_quote_limit, mGroupInfo.getMaxQuotaLimitAsString());
                            new YDocDialogBuilder(getActivity())
                                    .setTitle(R.string.normal_group_exceed_quote_limit)
                                    .setMessage(message)
                                    .setNegativeButton(R.string.ok, null)
                                    .show(getFragmentManager());
                        } else {
                            String message = StringUtils.formatString(R.string.large_groupfile_add_alarm_over_quota_limit, mGroupInfo.getRemainSpaceAsString());
                            new YDocDialogBuilder(getActivity())
                                    .setTitle(R.string.hits)
                                    .setMessage(message)
                                    .setNegativeButton(R.string.i_know, null)
                                    .show(getFragmentManager());
                        }
                        return;
                    }
                }
            }
            startUploadFiles(paths);
        }
    }

    /**
     * True as soon as one file exceeds the app's size threshold for uploads off Wi-Fi; later files
     * are not measured.
     */
    private boolean hasOverRemindFileSizeNotUnderWifi(String [] paths) {
        boolean hasOverRemindFileSizeNotUnderWifi = false;

        for (int i = 0; i < paths.length; i++) {
            long fileSize = FileUtils.getFileSize(paths[i]);
            L.d(this, "file size is " + fileSize);
            if (fileSize > mYNote.getRemindGroupFileSizeNotUnderWifi()) {
                hasOverRemindFileSizeNotUnderWifi = true;
                break;
            }
        }

        return hasOverRemindFileSizeNotUnderWifi;
    }

    /**
     * Copies each accepted file into the group file cache, records it as a dirty GroupFileMeta
     * under the current directory and hands the batch to the upload manager, all off the main
     * thread. UI work is posted through mUiHandler because doInBackground runs on a worker thread,
     * and the dialog opened in onPreExecute is closed by MSG_CREATE_DATA.
     */
    private void startUploadFiles(final String [] paths) {
        new AsyncTask<Void, Integer, Boolean>() {
            private boolean hasOverAllowedLimitFile = false;
            @Override
            protected void onPreExecute() {
                mIsLoadingPd.setMessage(StringUtils.getString(R.string.is_loading));
                mIsLoadingPd.show();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                hasOverAllowedLimitFile = false;
                int count = paths.length;
                List<GroupFileMeta> toUploadMetas = new ArrayList<GroupFileMeta>();
                for (int i = 0; i < count; ++i) {
                    if (FileUtils.isForbiddenAttachment(paths[i])) {
                        mUiHandler.sendEmptyMessageDelayed(MSG_HAS_FORBIDDEN_ATTACHMENT, 100);
                    } else {
                        long fileSize = FileUtils.getFileSize(paths[i]);
                        L.d(this, "file size is " + fileSize);
                        // Per-file cap is the smaller of the group limit and 2 GiB. Example: a 5
                        // GB group limit caps at 2 GiB, a 200 MB limit at 200 MB. Oversized files
                        // are skipped and reported once after the loop.
                        if (fileSize > Math.min(mGroupInfo.getSingleFileLimit(), MAX_FILE_SIZE_FOR_MOBILE)) {
                            hasOverAllowedLimitFile = true;
                            continue;
                        }
                        File file = new File(paths[i]);
                        GroupFileMeta groupFileMeta = new GroupFileMeta();
                        groupFileMeta.setGroupID(mGroupInfo.getGroupID());
                        // Negative temporary ID built from the clock; subtracting i keeps files
                        // handled in the same millisecond apart.
                        groupFileMeta.setFileID(-System.currentTimeMillis() - i);
                        groupFileMeta.setVersion(0);
                        GroupUserMeta creator = new GroupUserMeta();
                        creator.setUserID(mYNote.getUserId_2());
                        groupFileMeta.setCreator(creator);
                        groupFileMeta.setModifier(creator);
                        groupFileMeta.setFileName(file.getName());
                        groupFileMeta.setLength(file.length());
                        groupFileMeta.setParentID(PREVIOUS.getFileID());
                        groupFileMeta.setCreateTime(System.currentTimeMillis());
                        groupFileMeta.setLastUpdateTime(System.currentTimeMillis());
                        groupFileMeta.setDirty(true);

                        try {
                            // The copy goes to the cache path derived from the meta, and only
                            // metas whose copy and database write both succeed are uploaded; a
                            // failed copy is logged and that file dropped.
                            FileUtils.copyFile(file.getAbsolutePath(), mDataSource.getGroupFileCache().getAbsolutePath(groupFileMeta.genRelativePath()));
                            if (mDataSource.insertOrUpdateGroupFileMeta(groupFileMeta)) {
                                toUploadMetas.add(groupFileMeta);
                            }
                        } catch (IOException e) {
                            L.e(this, e.toString());
                        }
                    }
                }
                // VIP and other groups get different messages; the two handler cases choose the
                // text.
                if (hasOverAllowedLimitFile) {
                    if (mGroupInfo.isVIPGroup()) {
                        mUiHandler.sendEmptyMessageDelayed(MSG_OVER_MAX_LIMIT_FILE_REMIND, 100);
                    } else {
                        mUiHandler.sendEmptyMessageDelayed(MSG_OVER_MAX_ALLOW_FILE_REMIND, 100);
                    }
                }
                try {
                    mUploadManager.upload(toUploadMetas);
                    // The progress dialog is dismissed and the list reloaded by MSG_CREATE_DATA,
                    // which is sent whether or not upload() throws.
                    mUiHandler.sendEmptyMessage(MSG_CREATE_DATA);
                } catch (Exception e) {
                    L.e(this, e.toString());
                    mUiHandler.sendEmptyMessage(MSG_CREATE_DATA);
                    // A missing-entry error is shown with the directory-not-exist toast after the
                    // reload.
                    if (e instanceof ServerException) {
                        ServerException se = (ServerException)e;
                        if (se.getErrorCode() == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                            mUiHandler.sendEmptyMessage(MSG_DIR_NOT_EXIST);
                        }
                    }
                }
                return true;
            }
        }.execute();
    }

    /**
     * Task results arrive here and are ignored unless this fragment's activity is on top.
     * GROUP_MKDIR and GROUP_UPDATEDIR map server error types to toasts: duplicate names and
     * invalid parameters get their own messages, anything else a generic failure.
     */
    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        if (isActivityAtTop()) {
            switch (dataType) {
                case Consts.DATA_TYPE.GROUP_USER_UPDATE:
                case Consts.DATA_TYPE.GROUP_NOTE_UPDATE:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case Consts.DATA_TYPE.GROUP_MY_STATE_REFRESH:
                    // the user's membership in the group was refreshed
                    if (succeed && data != null) {
                        GroupMember member = (GroupMember) data;
                        if (member.getGroupID() == mGroupInfo.getGroupID()) {
                            initGroupRoleAccessData();
                        }
                    }
                    break;
                case Consts.DATA_TYPE.GROUP_MKDIR:
                    // a directory was created
                    if(succeed) {
                        mLogRecorder.addTime("CreatfolderTimes");
                        mLogReporter.addLog(LogType.ACTION, "Creatfolder");
                        UIUtilities.showToast(mYNote, R.string.mkdir_succeed);
                        loadData(true);
                        return;
                    }
                    int failedStr = R.string.mkdir_failed;
                    if (data != null && data instanceof RemoteErrorData) {
                        int errType = ((RemoteErrorData) data).getErrorType();
                        if (errType == ServerException.ERROR_CODE.DUPLICATE_FILE_NAME) {
                            failedStr = R.string.group_dir_conflict;
                        } else if (errType == ServerException.ERROR_CODE.GROUP_API_INVALID_PARAMETER) {
                            failedStr = R.string.invaild_xss_name;
                        }
                    }
                    UIUtilities.showToast(mYNote, failedStr);
                    break;
                case Consts.DATA_TYPE.GROUP_UPDATEDIR:
                    // a file or directory was renamed
                    if (!succeed) {
                        int strId = R.string.groupfile_rename_failed_unknown;
                        if (data != null && data instanceof RemoteErrorData) {
                            int errType = ((RemoteErrorData) data).getErrorType();
                            if (errType == ServerException.ERROR_CODE.DUPLICATE_FILE_NAME) {
                                // The duplicate message depends on whether the selected entry
                                // being renamed is a directory.
                                boolean isDir = mSelectedFiles.values().iterator().next().isDir();
                                if (isDir) {
                                    strId = R.string.group_dir_conflict;
                                } else {
                                    strId = R.string.groupfile_rename_failed_duplicate;
                                }
                            } else if (errType == ServerException.ERROR_CODE.GROUP_API_INVALID_PARAMETER) {
                                strId = R.string.invaild_xss_name;
                            }
                        }
                        UIUtilities.showToast(mYNote, strId);
                    } else if (data != null) {
                        String newName = "";
                        long lastUpdateTime = -1l;
                        long fileId = -1l;
                        if (data instanceof GroupNoteMeta) {
                            newName = ((GroupNoteMeta)data).getFileName();
                            lastUpdateTime = ((GroupNoteMeta)data).getLastUpdateTime();
                            fileId = ((GroupNoteMeta)data).getFileID();
                        } else if (data instanceof GroupFileMeta) {
                            newName = ((GroupFileMeta)data).getFileName();
                            lastUpdateTime = ((GroupFileMeta)data).getLastUpdateTime();
                            fileId = ((GroupFileMeta)data).getFileID();
                        }
                        // The new name and time are applied to the selected meta in place so the
                        // row updates without a reload; the selection is then cleared.
                        mSelectedFiles.values().iterator().next().setFileName(newName);
                        mSelectedFiles.values().iterator().next().setLastUpdateTime(lastUpdateTime);
                        mSelectedFiles.clear();
                        mAdapter.notifyDataSetChanged();
                        sendWLActionData("FILE_EDIT", fileId);
                    }
                    if (mode == EDIT_MODE) {
                        mUiHandler.sendEmptyMessage(MSG_UPDATE_EDITMODE_FOOTER);
                    }
                    break;
                case Consts.DATA_TYPE.GROUP_FILE_UPDATED:
                    // Other modes skip this reload.
                    if (mode == NORMAL_MODE) {
                        loadData(false);
                    }
                    break;
            }
        }
    }

    /**
     * The returned text is only the relative form of the last update time.
     */
    private String composeModifierStr(GroupFileMeta meta) {
        int version = meta.getVersion();
        String author = mDataSource.getGroupUserAliasName(meta.getModifier().getUserID());
        if (TextUtils.isEmpty(author)) {
            author = meta.getModifier().getName();
        }
        return StringUtils.getPrettyTime(meta.getLastUpdateTime());
    }

    /**
     * Upload and download callbacks only post to mUiHandler, which does the list work; progress
     * just redraws rows so the percentages refresh.
     */
    @Override
    public void onPushGroupFileProgressUpdate(long fileId, int version,
                                              long uploadSize) {
        mUiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
    }

    /**
     * Reloads so the row leaves the uploading state and picks a toast by error code; the toast is
     * skipped once detached.
     */
    @Override
    public void onPushGroupFileFailed(long fileId, int version, ServerException se) {
        L.i(this, "Upload failed: " + fileId);
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
        if (isAdded()) {
            if (se != null && se.getErrorCode() == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                UIUtilities.showToast(getActivity(), R.string.dir_not_exist);
            } else {
                UIUtilities.showToast(getActivity(), R.string.upload_failed);
            }
        }
    }

    /**
     * The cached copy of the uploaded version is removed through a meta built from the IDs alone,
     * then the list reloads and the upload is reported to the watch list.
     */
    @Override
    public void onPushGroupFileSucceed(long fileId, int version) {
        L.i(this, "Upload succeed: " + fileId);
        GroupFileMeta meta = new GroupFileMeta();
        meta.setGroupID(mGroupInfo.getGroupID());
        meta.setFileID(fileId);
        meta.setVersion(version);
        mDataSource.deleteGroupFileCache(meta);
        mUiHandler.sendEmptyMessage(MSG_CREATE_DATA);
        sendWLActionData("FILE_UPLOAD", fileId);
    }

    /**
     * A cancelled upload removes its local entry, if still present, and reloads.
     */
    @Override
    public void onPushGroupFileCancel(long fileId, int version) {
        GroupFileMeta meta = mDataSource.getGroupFileMetaById(fileId, version);
        if (meta != null) {
            mDataSource.deleteGroupFile(meta);
        }
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }

    /**
     * Created on the thread that builds the fragment, normally the main thread, so worker-thread
     * code and manager callbacks route loads, redraws and toasts through it.
     */
    private Handler mUiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_LOAD_DATA:
                    loadData(true);
                    break;
                case MSG_UPDATE_DATA:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_DELETE_DATA:
                    // Delete the selected files
                    if (hasSelectedFile()) {
                        // Same one-shot pattern as the move loader: a fixed ID created now and
                        // destroyed when done. Deleted IDs leave the selection, the list reloads
                        // and the edit footer is refreshed.
                        getLoaderManager().initLoader(DELETE_FILE_LOADER, null, new LoaderManager.LoaderCallbacks<List<Long>>() {
                            @Override
                            public Loader<List<Long>> onCreateLoader(int id, Bundle args) {
                                List<GroupFileMeta> toDeleteFiles = new ArrayList<GroupFileMeta>(mSelectedFiles.values());
                                return new DeleteGroupFileTaskManager(getYNoteActivity(), toDeleteFiles);
                            }

                            @Override
                            public void onLoadFinished(Loader<List<Long>> loader, List<Long> deletedFileIds) {
                                getLoaderManager().destroyLoader(DELETE_FILE_LOADER);

                                if (deletedFileIds.size() > 0) {
                                    for (long fileID : deletedFileIds) {
                                        mSelectedFiles.remove(fileID);
                                    }
                                    sendWLActionData("FILE_DELETE", deletedFileIds);
                                }
                                mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);

                                if (mode == EDIT_MODE) {
                                    mUiHandler.sendEmptyMessage(MSG_UPDATE_EDITMODE_FOOTER);
                                }
                            }

                            @Override
                            public void onLoaderReset(Loader<List<Long>> loader) {

                            }
                        });

                    }
                    break;
                // Closes the loading dialog from startUploadFiles or an uncached pull, then
                // rereads the cache without pulling.
                case MSG_CREATE_DATA:
                    if (mIsLoadingPd != null && mIsLoadingPd.isShowing()) {
                        mIsLoadingPd.dismiss();
                    }
                    loadData(false);
                    break;
                case MSG_OVER_MAX_LIMIT_FILE_REMIND:
                    // When the group allows more than the 2 GiB mobile cap, the cap is what
                    // stopped the file, so the toast names both sizes; otherwise the group's own
                    // limit is shown with team or generic wording.
                    if (mGroupInfo.getSingleFileLimit() > MAX_FILE_SIZE_FOR_MOBILE) {
                        UIUtilities.showToast(mYNote,
                                              getString(R.string.large_groupfile_add_alarm_for_mobile_without_extend_hint,
                                                        UnitUtils.getSize(MAX_FILE_SIZE_FOR_MOBILE, new DecimalFormat("##0")),
                                                        mGroupInfo.getSingleFileLimitAsString()), true);
                        break;
                    }

                    String showText;

                    if (mGroupInfo.getGroupType().equals("team")) {
                        showText = getString(R.string.team_group_beyond_max_file_size,
                                mGroupInfo.getSingleFileLimitAsString());
                    } else {
                        showText = getString(R.string.large_groupfile_add_alarm_without_extend_hint,
                                             mGroupInfo.getSingleFileLimitAsString());
                    }

                    UIUtilities.showToast(mYNote, showText, true);
                    break;
                case MSG_OVER_MAX_ALLOW_FILE_REMIND:
                    // Here too the mobile cap gets a toast when it is the tighter limit; otherwise
                    // a dialog explains the group limit and, for non-team groups, offers an
                    // upgrade.
                    if (mGroupInfo.getSingleFileLimit() > MAX_FILE_SIZE_FOR_MOBILE) {
                        UIUtilities.showToast(mYNote,
                                              getString(R.string.large_groupfile_add_alarm_without_extend_hint,
                                                        UnitUtils.getSize(MAX_FILE_SIZE_FOR_MOBILE, new DecimalFormat("##0"))), true);
                        break;
                    }
                    new LargeGroupFileAddAlarmDialog().show(getFragmentManager(), LargeGroupFileAddAlarmDialog.class.getSimpleName());
                    break;
                case MSG_HAS_FORBIDDEN_ATTACHMENT:
                    UIUtilities.showToast(getActivity(), R.string.forbidden_attachment, true);
                    break;

                case MSG_SHOW_MOVE_RESULT:
                    // msg.obj is true when every selected file moved; otherwise the count still
                    // selected goes into the failure message.
                    boolean result = (Boolean)msg.obj;
                    String movedResultStr = getString(R.string.move_group_file_succeed);
                    if (!result) {
                        movedResultStr = String.format(getString(R.string.move_group_file_failed), mSelectedFiles.size());
                    }
                    UIUtilities.showToast(getActivity(), movedResultStr);
                    break;
                case MSG_DIR_NOT_EXIST:
                    if (isAdded()) {
                        UIUtilities.showToast(getActivity(), R.string.dir_not_exist);
                    }
                    break;
                case MSG_UPDATE_EDITMODE_FOOTER:
                    if (isAdded()) {
                        updateEditModeFooterBar();
                    }
                    break;
            }
        }

    };

    /**
     * Message and buttons depend on the group type: team groups get the size limit and an OK
     * button, other groups the limit with cancel and an upgrade button that opens a page in
     * SingleWebViewActivity.
     */
    public static class LargeGroupFileAddAlarmDialog extends AlertDialogFragment {
        // Static, as the fragment manager requires: the group is read from the browser, which is
        // hosted under R.id.fragment_file_browser like DeleteConfirmDlg expects.
        private Group group() {
            return ((GroupFileBrowserFragment) getFragmentManager()
                    .findFragmentById(R.id.fragment_file_browser)).mGroupInfo;
        }

        final String GROUP_CORP_WEBVIEW_URL = "http://corp.example/biz/?keyfrom=offline";
        @Override
        protected String getTitle() {
            return getString(R.string.group_dialog_hint);
        }

        @Override
        protected String getMessage() {
            if (group().getGroupType().equals("team")) {
                return getString(R.string.team_group_beyond_max_file_size, group().getSingleFileLimitAsString());
            } else {
                return getString(R.string.large_groupfile_add_alarm,
                        group().getSingleFileLimitAsString());
            }
        }

        @Override
        protected void onPositiveButtonClick() {
            super.onPositiveButtonClick();
            mYNote.getLogRecorder().addTime("ExpansionFromAttach");
            Intent intent = new Intent(getYNoteActivity(), SingleWebViewActivity.class);
            intent.putExtra("key_title", getYNoteActivity().getString(R.string.group_corp));
            intent.putExtra("key_url", GROUP_CORP_WEBVIEW_URL);
            getYNoteActivity().startActivity(intent);
        }

        @Override
        protected void onNegativeButtonClick() {
            super.onNegativeButtonClick();
        }

        @Override
        protected String getPositiveButtonLabel() {
            return group().getGroupType().equals("team") ? null : getString(R.string.upgrade_group_at_once);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return group().getGroupType().equals("team") ? getString(R.string.ok) : getString(R.string.cancel);
        }
    }

    /**
     * Stores the rows and switches between list and empty view; the adapter is created on the
     * first result and afterwards only notified. unselectedAll clears the selection only when rows
     * are present.
     */
    private void updateListView(List<GroupFileMeta> datas, boolean unselectedAll) {
        mDatas = datas;
        if (mDatas == null) {
            onListViewEmpty(true);
        } else if (mDatas.isEmpty() && mEmptyView != null) {
            onListViewEmpty(true);
            if(mAdapter == null){
                mAdapter = new GroupFilesAdapter();
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            onListViewEmpty(false);
            if(unselectedAll){
                mSelectedFiles.clear();
            }
            if(mAdapter == null){
                mAdapter = new GroupFilesAdapter();
                mListView.setAdapter(mAdapter);
            } else{
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Skipped while the no-cache loading dialog is up, so an empty first read does not flash the
     * empty view before the pull fills it.
     */
    private void onListViewEmpty(boolean isEmpty){
        if(!mShowingForNoCache){
            if(isEmpty){
                mListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                if(mEmptyView != null){
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads mDatas directly and builds three row types, keeping view holders in each row's tag to
     * avoid repeated findViewById. Because getItemViewType and getViewTypeCount agree, a recycled
     * convertView always has the holder class its fill method casts to.
     */
    private class GroupFilesAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(getYNoteActivity());

        @Override
        public int getItemViewType(int position) {
            int type = TYPE_FILE;
            // Reference comparison: only the PREVIOUS sentinel itself counts as a back row.
            if (getItem(position) == PREVIOUS) {
                type = TYPE_PREVIOUS;
            } else {
                GroupFileMeta meta = getItem(position);
                if (meta.isDir()) {
                    type = TYPE_DIR;
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getCount() {
            // A null row list counts as empty, which also makes isEmpty true.
            return mDatas != null ? mDatas.size() : 0;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public GroupFileMeta getItem(int position) {
            return mDatas != null ? mDatas.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return mDatas != null ? mDatas.get(position).getFileID() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getItemViewType(position);
            int viewType = getItemViewType(position);
            if (convertView == null) {
                convertView = inflateView(viewType, parent);
            }

            GroupFileMeta meta = getItem(position);
            if (meta != null) {
                fillView(viewType, convertView, meta, position);
            }

            YNoteFontManager.setTypeface(convertView);

            return convertView;
        }

        /**
         * Picks the layout and holder for the row type; only file and directory rows get holders.
         */
        private View inflateView(int type, ViewGroup parent) {
            View view = null;
            switch (type) {
                case TYPE_FILE:
                    view = inflateFileView(parent);
                    break;
                case TYPE_PREVIOUS:
                    view = inflatePreviewView(parent);
                    break;
                case TYPE_DIR:
                    view = inflateDirView(parent);
                    break;
            }

            return view;
        }

        private void fillView(int type, View view, GroupFileMeta meta, int pos) {
            switch (type) {
                case TYPE_FILE:
                    fillBase(view, meta, pos);
                    fillFile(view, meta);
                    break;
                case TYPE_PREVIOUS:
                    fillPrevious(view, meta);
                    break;
                case TYPE_DIR:
                    fillBase(view, meta, pos);
                    fillDir(view, meta);
                    break;
            }
        }

        /**
         * Checkboxes show only in edit mode and take their state from mSelectedFiles by the row's
         * file ID, so a recycled view never keeps another row's check.
         */
        private void fillBase(View view, GroupFileMeta meta, int pos){
            BaseHolder holder = (BaseHolder)view.getTag();
            if (mode == EDIT_MODE) {
                holder.checkedView.setVisibility(View.VISIBLE);
                holder.checkedView.setChecked(isItemSelected(pos));
            } else {
                holder.checkedView.setVisibility(View.GONE);
            }
        }

        private void fillPrevious(View view, GroupFileMeta meta){

        }

        /**
         * Listeners are set on every bind because they capture this row's meta. The state label
         * shows the version when synced, a publishing or transfer state with progress when busy,
         * and for unsent entries any version plus a waiting prefix on the name.
         */
        private void fillFile(View view, final GroupFileMeta meta) {
            FileHolder holder = (FileHolder)view.getTag();
            holder.stateView.setVisibility(View.VISIBLE);
            holder.commentView.setVisibility(View.VISIBLE);

            holder.commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GroupNoteCommentActivity.class);
                    intent.putExtra("BUNDLE_GROUP_FILE_META", meta);
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });
            holder.stateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Notes open their history; plain files open the revision list.
                    if (meta.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
                        YDocDialogUtils.pullAndShowGroupNoteHistory(getActivity(), meta);
                    } else if (GroupFileMeta.DOMAIN_FILE == meta.getDomain()) {
                        Intent intent = new Intent(getActivity(), GroupFileRevisionListActivity.class);
                        intent.putExtra("meta", meta);
                        startActivity(intent);
                    }
                }
            });

            int commentNum = meta.getCommentNum();
            // Zero comments hides the label; it was made visible at the top of this method so a
            // recycled row shows it again when needed.
            if (commentNum > 0) {
                String commentStr = getString(R.string.n_note_comment, String.valueOf(commentNum));
                holder.commentView.setText(commentStr);
            } else {
                holder.commentView.setVisibility(View.GONE);
            }
            holder.iconView.load(meta);
            holder.sizeView.setText(UnitUtils.getSize(meta.getLength()));
            String fileName = meta.getFileName();
            // domain 0: group note
            if (meta.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
                if (!meta.isDirty() && !meta.isDraft()) {
                    holder.stateView.setText(StringUtils.formatString(R.string.file_version_text, meta.getVersion()));
                    holder.stateView.setBackgroundResource(R.drawable.group_file_item_version_bg);
                    setPaddingForStateView(holder.stateView);
                    holder.modifierView.setText(composeModifierStr(meta));
                } else {
                    // Only the note the sync manager is uploading right now shows as publishing;
                    // other dirty or draft notes show as waiting.
                    if (String.valueOf(meta.getFileID()).equals(mGroupNoteSyncManager.getCurUploadNoteId())) {
                        holder.stateView.setBackgroundDrawable(null);
                        holder.stateView.setText(R.string.group_note_publishing);
                        holder.modifierView.setText(composeModifierStr(meta));
                    } else {
                        if (meta.getVersion() != 0) {
                            // The absolute value is shown, so a negative version appears positive;
                            // version 0 hides the label.
                            holder.stateView.setText(StringUtils.formatString(R.string.file_version_text, Math.abs(meta.getVersion())));
                            holder.stateView.setBackgroundResource(R.drawable.group_file_item_version_bg);
                            setPaddingForStateView(holder.stateView);
                        } else {
                            holder.stateView.setVisibility(View.GONE);
                        }
                        holder.modifierView.setText(composeModifierStr(meta));
                        fileName = getString(R.string.group_note_wait_to_publish) + fileName;
                    }
                }
            } else {
                if (!meta.isDirty()) {
                    if (mDownloadManager.isDownloading(meta)) {
                        holder.stateView.setBackgroundDrawable(null);
                        holder.stateView.setText(R.string.file_state_downloading);
                        holder.modifierView.setText(StringUtils.formatString(R.string.downloaded_progress ,
                                mDownloadManager.getDownloadedProgress(meta) + "%"));
                    } else {
                        holder.stateView.setText(StringUtils.formatString(R.string.file_version_text, meta.getVersion()));
                        holder.stateView.setBackgroundResource(R.drawable.group_file_item_version_bg);
                        setPaddingForStateView(holder.stateView);
                        holder.modifierView.setText(composeModifierStr(meta));
                    }
                } else {
                    holder.stateView.setBackgroundDrawable(null);
                    if (mUploadManager.isUploading(meta)) {
                        holder.stateView.setText(R.string.file_state_uploading);
                        long uploadSize = mUploadManager.getUploadedSize(meta);
                        long fileLength = meta.getLength();
                        // Percent uses long arithmetic, so large files do not overflow. Example:
                        // 512 of 2048 bytes gives 25; a zero length shows 100.
                        int percent = 100;
                        if (fileLength > 0) {
                            percent = (int)(uploadSize * 100 / fileLength);
                        }
                        holder.modifierView.setText(StringUtils.formatString(R.string.uploaded_progress, percent + "%"));
                    } else {
                        if (meta.getVersion() != 0) {
                            holder.stateView.setText(StringUtils.formatString(R.string.file_version_text, Math.abs(meta.getVersion())));
                            holder.stateView.setBackgroundResource(R.drawable.group_file_item_version_bg);
                            setPaddingForStateView(holder.stateView);
                        } else {
                            holder.stateView.setVisibility(View.GONE);
                        }
                        holder.modifierView.setText(composeModifierStr(meta));
                        fileName = getString(R.string.group_note_wait_to_publish) + fileName;
                    }
                }
            }
            if (!TextUtils.isEmpty(fileName)) {
                // The pattern matches a backslash followed by a slash and turns it into one slash,
                // so a\/b shows as a/b.
                fileName = fileName.replaceAll("\\\\/", "/");
            }
            holder.nameView.setText(fileName);

            // Edit mode keeps only name, icon, modifier line and checkbox.
            if (mode == EDIT_MODE) {
                holder.stateView.setVisibility(View.GONE);
                holder.sizeView.setVisibility(View.GONE);
                holder.commentView.setVisibility(View.GONE);
            }
        }

        /**
         * The permission icon reflects the user's rights: no read access shows the hidden icon,
         * read without write shows read-only, and full access hides it.
         */
        private void fillDir(View view, GroupFileMeta meta) {
            DirHolder holder = (DirHolder)view.getTag();
            holder.nameView.setText(meta.getFileName());
            holder.modifierView.setText(composeModifierStr(meta));
            if (!meta.allowUserRead()) {
                holder.authStateView.setVisibility(View.VISIBLE);
                holder.authStateView.setImageResource(R.drawable.invisible);
            } else if (!meta.allowUserWrite()) {
                holder.authStateView.setVisibility(View.VISIBLE);
                holder.authStateView.setImageResource(R.drawable.read_only);
            } else {
                holder.authStateView.setVisibility(View.GONE);
            }
        }

        private View inflatePreviewView(ViewGroup parent) {
            // use previous view
            View view = mInflater.inflate(R.layout.group_file_previousitem, parent, false);
            return view;
        }

        private View inflateDirView(ViewGroup parent) {

            View view = mInflater.inflate(R.layout.fragment_group_dir_item, parent, false);

            DirHolder holder = new DirHolder();
            holder.nameView = (TextView) view.findViewById(R.id.file_name);
            holder.modifierView = (TextView) view.findViewById(R.id.file_modifier);
            holder.iconView = (GroupFileIconView) view.findViewById(R.id.file_icon);
            holder.checkedView = getCheckBox(view);
            holder.authStateView = (ImageView) view.findViewById(R.id.group_dir_auth_state);
            view.setTag(holder);
            return view;
        }

        private View inflateFileView(ViewGroup parent) {
            View view = mInflater.inflate(R.layout.fragment_group_file_item, parent, false);

            FileHolder holder = new FileHolder();
            holder.nameView = (TextView) view.findViewById(R.id.file_name);
            holder.modifierView = (TextView) view.findViewById(R.id.file_modifier);
            holder.iconView = (GroupFileIconView) view.findViewById(R.id.file_icon);
            holder.checkedView = getCheckBox(view);
            holder.sizeView = (TextView)view.findViewById(R.id.file_size);
            holder.stateView = (TextView)view.findViewById(R.id.file_state);
            holder.commentView = (TextView)view.findViewById(R.id.file_comment);
            view.setTag(holder);
            return view;
        }

        class DirHolder extends BaseHolder {
            ImageView authStateView;
        }

        class FileHolder extends BaseHolder {
            TextView sizeView;
            TextView stateView;
            TextView commentView;
        }

        class BaseHolder {
            TextView nameView;
            GroupFileIconView iconView;
            CheckBox checkedView;
            TextView modifierView;
        }
    }

    /**
     * Both row layouts use the platform checkbox ID, so one lookup serves file and directory rows.
     */
    private CheckBox getCheckBox(View itemView) {
        CheckBox cb = (CheckBox)itemView.findViewById(android.R.id.checkbox);
        return cb;
    }

    /**
     * Looks up by the row's file ID rather than position, so a selection stays with its file when
     * a reload reorders rows.
     */
    private boolean isItemSelected(int position) {
        long itemId = mAdapter.getItemId(position);
        return mSelectedFiles.keySet().contains(itemId);
    }

    /**
     * 5 dp of padding on every side of the version badge, converted to pixels for this screen.
     */
    private void setPaddingForStateView(View stateView) {
        int padding = ScreenUtils.dip2px(getActivity(), 5);
        stateView.setPadding(padding, padding, padding, padding);
    }


    /**
     * Download progress and failure only redraw rows; success or cancel reloads so the row's state
     * is read again.
     */
    @Override
    public void onPullGroupFileProgressUpdate(long fileId, int version,
                                              int progress) {
        mUiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
    }

    @Override
    public void onPullGroupFileFailed(long fileId, int version) {
        mUiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
    }

    @Override
    public void onPullGroupFileSucceed(long fileId, int version) {
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }

    @Override
    public void onPullGroupFileCancel(long fileId, int version) {
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }

    /**
     * Taps close the sort popup first, ignore footer rows, toggle selection in edit mode, and
     * otherwise go back, open a directory or open a file by its domain.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!mIsPopupMenuClosed && orderPopMenu != null) {
            orderPopMenu.dismiss();
        } else if (position >= mAdapter.getCount()) {
            // Footer rows have no entry behind them, so taps on them are ignored.
        } else if (mode == EDIT_MODE) {
            GroupFileMeta meta = mAdapter.getItem(position);
            // Rows being uploaded or downloaded cannot be selected.
            if (!mUploadManager.isUploading(meta) && !mDownloadManager.isDownloading(meta)) {
                onItemSelected(position, !isItemSelected(position), view);
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfiles_op_ing);
            }
        } else {
            int type = mAdapter.getItemViewType(position);
            if (type == TYPE_PREVIOUS) {
                try {
                    // The pop pairs with onPreviousDir's path removal to keep both stacks in step;
                    // an empty stack is only logged.
                    mDirPath.pop();
                } catch (EmptyStackException e) {
                    L.e(this, e);
                }
                onPreviousDir();
            } else if (type == TYPE_DIR) {
                GroupFileMeta meta = mAdapter.getItem(position);
                if (mode == TARGET_MODE &&
                        filterFiles != null && filterFiles.contains(meta.getFileID())) {
                    return;
                }
                // Entering a directory appends it and pushes a fresh record, so the new level
                // starts at page one while the parent's record keeps its page count for the way
                // back.
                mCurrentPath.add(meta);
                mDirPath.push(new LoadRecord(0, 0, 1));
                loadData(true);
            } else {
                GroupFileMeta meta = mAdapter.getItem(position);
                int fileDomain = meta.getDomain();
                // domain 0: group note, domain 2: group table
                if (fileDomain == GroupFileMeta.DOMAIN_NOTE) {
                    handleGroupNoteClick(meta);
                } else if (fileDomain == GroupFileMeta.DOMAIN_TABLE){
                    handleGroupTableFileClick(meta);
                } else {
                    handleGroupFileClick(meta);
                }
            }
        }
    }

    /**
     * A synced file opens in the image or generic viewer with its meta reread from the database;
     * if that row is gone the list reloads. A dirty file goes to the upload manager again, so
     * tapping it retries the upload.
     */
    private void handleGroupFileClick(GroupFileMeta meta) {
        // File
        if (!meta.isDirty()) {
            GroupFileMeta groupFileMetaById = mDataSource.getGroupFileMetaById(meta.getFileID(), meta.getVersion());
            if(groupFileMetaById != null) {

                Class<?> fileViewActivity = groupFileMetaById.isImage() ? GroupImageFileViewerActivity.class : GroupFileViewerActivity.class;

                Intent intent = new Intent(this.getActivity(), fileViewActivity);
                intent.putExtra("BUNDLE_GROUP_FILE_META", groupFileMetaById);
                if (mEnterFrom == 119) {
                    intent.putExtra("enter_from", mEnterFrom);
                }
                startActivityForResult(intent, REQUEST_EDIT);
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
                loadData(true);
            }
        }else {
            try {
                mUploadManager.upload(meta);
            } catch (ServerException se) {
                if (se != null && se.getErrorCode() == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                    mUiHandler.sendEmptyMessage(MSG_DIR_NOT_EXIST);
                }
            }
        }
    }

    /**
     * Drafts and published notes come from different lookups. Offline, a note opens only if its
     * content is already stored locally; a missing meta reloads the list.
     */
    private void handleGroupNoteClick(GroupFileMeta meta) {
        GroupNoteMeta noteMeta = null;
        if (meta.isDraft()) {
            noteMeta = mDataSource.getGroupDraftNoteMetaById(String.valueOf(meta.getFileID()));
        } else {
            noteMeta = mDataSource.getGroupNoteMetaById(String.valueOf(meta.getFileID()), meta.getVersion());
        }
        if (noteMeta != null) {
            if (!YNoteApplication.getInstance().isNetworkAvailable() && mDataSource.getGroupNote(noteMeta) == null) {
                UIUtilities.showToast(getActivity(), R.string.network_error);
                return;
            }
            Intent noteIntent = new Intent(this.getActivity(), GroupNoteViewerActivity.class);
            noteIntent.putExtra("BUNDLE_GROUP_NOTE_META", noteMeta);
            startActivityForResult(noteIntent, REQUEST_REFRESH);
        } else {
            UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            loadData(true);
        }
    }

    /**
     * Like handleGroupFileClick for tables, but tapping a dirty table does nothing.
     */
    private void handleGroupTableFileClick(GroupFileMeta meta) {
        // Table
        if (!meta.isDirty()) {
            GroupFileMeta groupFileMetaById = mDataSource.getGroupFileMetaById(meta.getFileID(), meta.getVersion());
            if(groupFileMetaById != null) {
                Intent intent = new Intent(this.getActivity(), GroupTableFileViewerActivity.class);
                intent.putExtra("BUNDLE_GROUP_FILE_META", groupFileMetaById);
                if (mEnterFrom == 119) {
                    intent.putExtra("enter_from", mEnterFrom);
                }
                startActivityForResult(intent, REQUEST_EDIT);
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
                loadData(true);
            }
        }
    }

    /**
     * Compares the class name of the top activity in the current task with the hosting activity
     * and also requires the fragment to be attached.
     */
    private boolean isActivityAtTop() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        String topActivtyName= am.getRunningTasks(1).get(0).topActivity.getClassName();
        return isAdded() && topActivtyName.equals(getActivity().getComponentName().getClassName());
    }

    /**
     * Opening the bar is logged as a create click; closing it is not.
     */
    private void toggleNewMoreBtnBar() {
        if (mGroupFileNewMoreBtnBar.getVisibility() == View.VISIBLE) {
            setNewMoreBtnBarVisibility(View.GONE);
        } else {
            setNewMoreBtnBarVisibility(View.VISIBLE);
            mLogRecorder.addTime("ClickCreateTimes");
            mLogReporter.addLog(LogType.ACTION, "ClickCreate");
        }
    }

    private void toggleUploadMoreBtnBar() {
        if (mGroupFileUploadMoreBtnBar.getVisibility() == View.VISIBLE) {
            setUploadMoreBtnBarVisibility(View.GONE);
        } else {
            setUploadMoreBtnBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the new-items bar and swaps the button icon to match; showing it also hides
     * the upload bar, so at most one bar is open. Returns false when the bar was already in that
     * state, which onBackPressed uses to tell whether back closed a bar.
     */
    private boolean setNewMoreBtnBarVisibility(int visibilty) {
        boolean tag = (visibilty == View.VISIBLE);
        boolean changed = true;
        if (mGroupFileNewMoreBtnBar.getVisibility() != visibilty) {
            mGroupFileNewMoreBtnBar.setVisibility(visibilty);
            ((TextView)findViewById(R.id.menu_new)).setCompoundDrawablesWithIntrinsicBounds(0,
                    tag ? R.drawable.groupfile_action_new_active : R.drawable.groupfile_action_new_normal, 0, 0);
            if (tag) {
                setUploadMoreBtnBarVisibility(View.GONE);
            }
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Mirror of setNewMoreBtnBarVisibility; the nested call only ever passes GONE, so the two
     * never recurse back and forth.
     */
    private boolean setUploadMoreBtnBarVisibility(int visibilty) {
        boolean tag = visibilty == View.VISIBLE;
        boolean changed = true;
        if (mGroupFileUploadMoreBtnBar.getVisibility() != visibilty) {
            mGroupFileUploadMoreBtnBar.setVisibility(visibilty);
            ((TextView)findViewById(R.id.menu_upload)).setCompoundDrawablesWithIntrinsicBounds(0,
                    tag ? R.drawable.groupfile_action_upload_active : R.drawable.groupfile_action_upload_normal, 0, 0);
            if (tag) {
                setNewMoreBtnBarVisibility(View.GONE);
            }
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Back first closes an open button bar, then climbs one directory level, and only at the
     * entrance level finishes the activity.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (!setNewMoreBtnBarVisibility(View.GONE) && !setUploadMoreBtnBarVisibility(View.GONE)) {
            if (mCurrentPath.size() > 0) {
                try {
                    mDirPath.pop();
                } catch (EmptyStackException e) {
                    L.e(this, e);
                }
                onPreviousDir();
            } else {
                finish();
                handled = super.onBackPressed();
            }
        }
        return handled;
    }

    private boolean isGoBack() {
        if (mEntranceDirID == 0) {
            return mCurrentPath.size() > 0;
        } else {
            return mCurrentPath.size() > 1;
        }
    }

    /**
     * Button bar entries identify themselves by their drawable resource IDs.
     */
    @Override
    public void onButtonClick(int id) {
        switch(id) {
            case R.drawable.groupfile_more_file:
                onMenuFileUpload();
                break;
            case R.drawable.groupfile_more_image:
                onMenuImageUpload();
                break;
            case R.drawable.groupfile_more_note_import:
                onMenuImportNote();
                break;
            case R.drawable.groupfile_more_note_new_dir:
                onMenuMkdir();
                break;
            case R.drawable.groupfile_more_note_new_note:
                onMenuNewNote();
                break;
            default:
                break;
        }
    }

    /**
     * Note sync start and finish both close any loading dialog and reread the list so the
     * publishing state updates.
     */
    @Override
    public void onGroupNoteUploading(String noteId) {
        mUiHandler.sendEmptyMessage(MSG_CREATE_DATA);
    }

    @Override
    public void onGroupNoteUploadFinished(String noteId, GroupNoteMeta meta) {
        mUiHandler.sendEmptyMessage(MSG_CREATE_DATA);
    }

    /**
     * The flag is set only for this rerun of uploadFiles and cleared straight after, so the next
     * batch is checked again; the cancel button does nothing, leaving the files unuploaded.
     */
    @Override
    public void onPositiveButtonClick(DialogInterface dialog) {
        mLargeFileConfirmed = true;
        uploadFiles(mToUploadFilePaths);
        mLargeFileConfirmed = false;
    }

    @Override
    public void onNegativeButtonClick(DialogInterface dialog) {

    }

    /**
     * On confirm with the network in service, finds the browser under R.id.fragment_file_browser
     * and posts MSG_DELETE_DATA to its handler, which runs the delete loader on the current
     * selection.
     */
    public static class DeleteConfirmDlg extends YNoteDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new YNoteDialogBuilder(getActivity())
                    .setTitle(R.string.delete_group_files_confirm_title)
                    .setMessage(R.string.delete_group_files_confirm_msg)
                    .setPositiveButton(R.string.delete_group_files_confirm_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (NetworkUtils.checkNetworkInService()) {
                                GroupFileBrowserFragment fragment = (GroupFileBrowserFragment)getFragmentManager().findFragmentById(R.id.fragment_file_browser);
                                fragment.mUiHandler.sendEmptyMessage(MSG_DELETE_DATA);
                            }
                        }
                    })
                    .setNegativeButton(R.string.delete_group_files_confirm_cancel, null)
                    .create();
        }
    }

    /**
     * Collects a new directory name; the group and parent arrive as arguments, and after an empty
     * name the dialog is shown again with the text and an error toast. A valid name goes to the
     * task manager, whose result reaches the browser as GROUP_MKDIR.
     */
    public static class GroupDirectoryCreateDialog extends YNoteDialogFragment implements DialogInterface.OnClickListener {

        private EditText mNewDirectoryName;
        private Handler mHandler = new Handler();

        private long mGroupId;
        private long mCurrentDirId;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String dirName = null;
            String error = null;
            if (getArguments() != null) {
                dirName = getArguments().getString(KEY_DIR_NAME);
                error = (String)getArguments().getSerializable(KEY_ERROR_MSG);
                mGroupId = getArguments().getLong(KEY_GROUP_ID);
                mCurrentDirId = getArguments().getLong(KEY_CURRENT_DIRECTORY);
            }
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_dir_dialog, null);
            mNewDirectoryName = (EditText) view.findViewById(R.id.input_box);
            if (!TextUtils.isEmpty(dirName) ) {
                mNewDirectoryName.setText(dirName);
            }
            mNewDirectoryName.setSelection(mNewDirectoryName.getText().length());
            if (!TextUtils.isEmpty(error)) {
                UIUtilities.showToast(getActivity(), error);
            }
            showKeyboard(mNewDirectoryName);
            return new YNoteDialogBuilder(getActivity())
                    .setView(view)
                    .setTitle(R.string.new_group_dir)
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                hideKeyboard(mNewDirectoryName.getWindowToken());
                dismiss();
            } else {
                hideKeyboard(mNewDirectoryName.getWindowToken());
                String dirName = mNewDirectoryName.getText().toString().trim();
                // Passes when the name is empty or not invalid; emptiness is caught below after
                // backslashes are stripped. Example: a lone backslash becomes empty and reopens
                // the dialog with the error.
                if ((dirName == null || dirName.isEmpty()) || !StringUtils.isInvalidFileName(dirName)) {
                    dirName = dirName.replace("\\","");
                    if (TextUtils.isEmpty(dirName)){
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(KEY_DIR_NAME, dirName);
                        bundle.putCharSequence(KEY_ERROR_MSG, getString(R.string.dir_empty_error));
                        bundle.putLong(KEY_GROUP_ID, mGroupId);
                        bundle.putLong(KEY_CURRENT_DIRECTORY, mCurrentDirId);
                        showDialog(GroupDirectoryCreateDialog.class, bundle);
                    } else {
                        // Without the network in service nothing is created and no toast is shown
                        // here.
                        if (NetworkUtils.checkNetworkInService()) {
                            GroupFileMeta meta = new GroupFileMeta();
                            meta.setFileName(dirName);
                            meta.setGroupID(mGroupId);
                            meta.setDir(true);
                            meta.setParentID(mCurrentDirId);

                            mYNote.getTaskManager().createGroupDirectory(meta, true, true);
                        }
                    }
                } else {
                    UIUtilities.showToast(mYNote, R.string.wrong_file_name);
                }
            }
        }

        /**
         * Deferred by 200 ms; the null check covers the dialog being detached by then.
         */
        private void showKeyboard(final TextView mNewNoteBookName) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        InputMethodManager im = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (im != null) {
                            im.showSoftInput(mNewNoteBookName, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 200);
        }

        private void hideKeyboard(IBinder binder) {
            InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(binder, 0);
        }
    }

    /**
     * Renames one entry; mMeta comes from the arguments and mPreDirCode selects the directory or
     * file layout and title.
     */
    public static class GroupFileUpdateDialog extends YNoteDialogFragment implements DialogInterface.OnClickListener {
        private EditText mEditFileName;
        private GroupFileMeta mMeta;
        private byte mPreDirCode = 0;
        private Handler mHandler = new Handler();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String dirName = "";
            String error = null;
            if (getArguments() != null) {
                error = (String)getArguments().getSerializable(KEY_ERROR_MSG);
                mMeta = (GroupFileMeta) getArguments().getSerializable(KEY_FILE_META);
                mPreDirCode = getArguments().getByte(KEY_PRE_FILE_CODE);
            }
            int titleId = R.string.edit_group_file;
            View view;
            // A code of 0 means a first opening: the name is prefilled and the directory flag
            // recorded. A reopen after an error carries the code and starts with an empty box.
            if (mPreDirCode == 0) {
                dirName = mMeta.getFileName();
                mPreDirCode = mMeta.isDir() ? DIR_CODE : NOT_DIR_CODE;
            }
            if (mPreDirCode == DIR_CODE) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.group_dir_dialog, null);
                titleId = R.string.edit_group_dir;
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.group_file_dialog, null);
            }
            mEditFileName = (EditText)view.findViewById(R.id.input_box);
            if (!TextUtils.isEmpty(dirName)) {
                mEditFileName.setText(dirName);
            }

            // The cursor goes before the extension. Example: report.pdf puts it at 6, while a
            // leading dot as in .profile puts it at the end.
            int lastDotPos = dirName.lastIndexOf(".");
            int i = lastDotPos > 0 ? lastDotPos : dirName.length();

            mEditFileName.setSelection(i);

            if (!TextUtils.isEmpty(error)) {
                UIUtilities.showToast(getActivity(), error);
            }
            showKeyboard(mEditFileName);
            return new YNoteDialogBuilder(getActivity())
                    .setView(view)
                    .setTitle(titleId)
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                hideKeyboard(mEditFileName.getWindowToken());
                dismiss();
            } else {
                hideKeyboard(mEditFileName.getWindowToken());
                String dirName = mEditFileName.getText().toString().trim();
                // Same validation as GroupDirectoryCreateDialog; the rename result reaches the
                // browser as GROUP_UPDATEDIR.
                if ((dirName == null || dirName.isEmpty()) || !StringUtils.isInvalidFileName(dirName)) {
                    dirName = dirName.replace("\\","");
                    if (TextUtils.isEmpty(dirName)) {
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence(KEY_DIR_NAME, dirName);
                        bundle.putCharSequence(KEY_ERROR_MSG, getString(R.string.dir_empty_error));
                        bundle.putByte(KEY_PRE_FILE_CODE, mPreDirCode);
                        bundle.putSerializable(KEY_FILE_META, mMeta);
                        showDialog(GroupFileUpdateDialog.class, bundle);
                    } else {
                        if (NetworkUtils.checkNetworkInService()) {
                            mYNote.getTaskManager().updateGroupFileName(mMeta, dirName, true, true);
                        }
                    }
                } else {
                    UIUtilities.showToast(mYNote, R.string.wrong_file_name);
                }
            }
        }

        private void showKeyboard(final TextView mNewNoteBookName) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        InputMethodManager im = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (im != null) {
                            im.showSoftInput(mNewNoteBookName, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 200);
        }

        private void hideKeyboard(IBinder binder) {
            InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(binder, 0);
        }
    }


    /**
     * Reads one directory's rows from the local database off the main thread, in the order set by
     * mOrderOption, or only directories by time in target mode. A directory ID of 0 is resolved to
     * the group's root, and getCurrentDirId reports the resolved ID back to onLoadFinished.
     */
    public static class GroupFileLoader extends AsyncTaskLoader<List<GroupFileMeta>> {
        private List<GroupFileMeta> mList;

        private long mGroupId;

        private long mCurrentDirId;

        private int mMode;

        /**
         * 1-based position of mSpecifiedFileId in the full sorted list, or -1 when not found or
         * not requested.
         */
        private int mSpecifiedFilePosition = -1;

        private long mSpecifiedFileId;

        private int mLimits;

        private LoadRecord mRecord;

        public long getCurrentDirId() {
            return mCurrentDirId;
        }

        public int getSpecifiedFilePosition() {
            return mSpecifiedFilePosition;
        }

        /**
         * Each loader captures the directory, mode, row limit and record at creation;
         * restartLoader is how the fragment changes any of them.
         */
        public GroupFileLoader(Context context, long groupId, long dirId, int mode, long specifiedFileId, int limits, LoadRecord record) {
            super(context);
            mGroupId = groupId;
            mCurrentDirId = dirId;
            mMode = mode;
            mSpecifiedFileId = specifiedFileId;
            mLimits = limits;
            mRecord = record;
        }

        /**
         * Walks the whole unlimited cursor, records the 1-based index of the specified file, and
         * closes the cursor.
         */
        private int getSpecialPosition(YNoteApplication app, DataSource dataSource, Cursor cursor) {
            int specialPostion = -1;
            if (cursor != null && cursor.moveToFirst()){
                LinkedList<GroupFileMeta> list = new LinkedList<GroupFileMeta>();
                do {
                    GroupFileMeta meta = GroupFileMeta.fromCursor(cursor);
                    list.addLast(meta);
                    if (meta.getFileID() == mSpecifiedFileId) {
                        specialPostion = list.size();
                    }
                } while(cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return specialPostion;
        }

        @Override
        public List<GroupFileMeta> loadInBackground() {
            YNoteApplication app = YNoteApplication.getInstance();
            DataSource dataSource = app.getDataSource();

            // Without a cached root row the ID stays 0 and the query runs with it.
            if (mCurrentDirId == 0L) {
                GroupFileMeta rootMeta = dataSource.getRootGroupFileMetaByGroupId(mGroupId);
                if (rootMeta != null) {
                    mCurrentDirId = rootMeta.getFileID();
                }
            }

            Cursor cursor = null;
            // Target mode ignores the sort option and any specified file.
            if (mMode == TARGET_MODE) {
                cursor = dataSource.getAllGroupDirMetaCursorByGroupIdAndDirIdOrderByTime(mGroupId, mCurrentDirId, mLimits);
            } else {
                switch (mOrderOption) {
                    case ORDER_MODE_TIME:
                        // A first pass with no limit (-1) finds where the specified file falls in
                        // this order.
                        if (mSpecifiedFileId >= 0L) {
                            Cursor specialCursor = dataSource.getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByTime(mGroupId, mCurrentDirId, -1);
                            mSpecifiedFilePosition = getSpecialPosition(app, dataSource, specialCursor);
                            // Widens the row limit to whole pages that reach the specified file,
                            // and stores the page count in its LoadRecord so later loads
                            // keep that size. Example: position 50 gives 50 / 24 = 2, then (2 + 1)
                            // * 24 = 72 rows and pageCount 3. With no match (-1), the limit is
                            // left unchanged.
                            mLimits = mSpecifiedFilePosition == -1 ? mLimits : (mSpecifiedFilePosition / SIZE_PER_PAGE + 1) * SIZE_PER_PAGE;
                            mRecord.pageCount = mLimits / SIZE_PER_PAGE;
                        }
                        cursor = dataSource.getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByTime(mGroupId, mCurrentDirId, mLimits);
                        break;
                    // Same steps as the time order, with name ordering for both queries.
                    case ORDER_MODE_NAME:
                        if (mSpecifiedFileId >= 0L) {
                            Cursor specialCursor = dataSource.getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByName(mGroupId, mCurrentDirId, -1);
                            mSpecifiedFilePosition = getSpecialPosition(app, dataSource, specialCursor);
                            mLimits = mSpecifiedFilePosition == -1 ? mLimits : (mSpecifiedFilePosition / SIZE_PER_PAGE + 1) * SIZE_PER_PAGE;
                            mRecord.pageCount = mLimits / SIZE_PER_PAGE;
                        }
                        cursor = dataSource.getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByName(mGroupId, mCurrentDirId, mLimits);
                        break;
                    // Same steps again, with size ordering for both queries.
                    case ORDER_MODE_SIZE:
                        if (mSpecifiedFileId >= 0L) {
                            Cursor specialCursor = dataSource.getAllGroupFileMetaCursorByGroupIdAndDirIdOrderBySize(mGroupId, mCurrentDirId, -1);
                            mSpecifiedFilePosition = getSpecialPosition(app, dataSource, specialCursor);
                            mLimits = mSpecifiedFilePosition == -1 ? mLimits : (mSpecifiedFilePosition / SIZE_PER_PAGE + 1) * SIZE_PER_PAGE;
                            mRecord.pageCount = mLimits / SIZE_PER_PAGE;

                        }
                        cursor = dataSource.getAllGroupFileMetaCursorByGroupIdAndDirIdOrderBySize(mGroupId, mCurrentDirId, mLimits);
                        break;
                }
            }

            // Always returns a list, empty when the cursor is null or has no rows.
            LinkedList<GroupFileMeta> list = new LinkedList<GroupFileMeta>();

            if (cursor != null && cursor.moveToFirst()){
                do {
                    GroupFileMeta meta = GroupFileMeta.fromCursor(cursor);
                    list.addLast(meta);
                } while(cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            return list;
        }

        /**
         * Caches the result so onStartLoading can hand it over again without requerying; delivery
         * happens only while started.
         */
        @Override
        public void deliverResult(List<GroupFileMeta> data) {
            mList = data;

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        /**
         * Redelivers the cached rows at once and reloads only when content changed or nothing is
         * cached yet.
         */
        @Override
        protected void onStartLoading() {
            if (mList != null) {
                deliverResult(mList);
            }

            if (takeContentChanged() || mList == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();
        }
    }

    /**
     * Reports one file action to the watch list with the group, current time and acting user.
     */
    private void sendWLActionData(String actionType, long fileId) {
        WatchListActionData actionData = new WatchListActionData();
        actionData.setActionType(actionType);
        actionData.addFileId(fileId);
        actionData.setGroupId(mGroupInfo.getGroupID());
        actionData.setOpTime(System.currentTimeMillis());
        actionData.setSubjUserId(mYNote.getUserId_2());
        WatchListUtils.sendWatchListActionDataToServer(actionData);
    }

    /**
     * List variant; a null or empty list sends the action without file IDs.
     */
    private void sendWLActionData(String actionType, List<Long> fileIds) {
        WatchListActionData actionData = new WatchListActionData();
        actionData.setActionType(actionType);
        if (fileIds != null && fileIds.size() > 0) {
            actionData.setFileIds(fileIds);
        }
        actionData.setGroupId(mGroupInfo.getGroupID());
        actionData.setOpTime(System.currentTimeMillis());
        actionData.setSubjUserId(mYNote.getUserId_2());
        WatchListUtils.sendWatchListActionDataToServer(actionData);
    }

    /**
     * Share image for the first selected entry: the folder icon for directories, otherwise an icon
     * chosen from the file name.
     */
    @Override
    public Bitmap getThumbnail() {
        String title = null;
        boolean isDir = false;
        for (Map.Entry<Long, GroupFileMeta> entry : mSelectedFiles.entrySet()) {
            if (entry.getValue() != null) {
                title = entry.getValue().getFileName();
                isDir = entry.getValue().isDir();
                break;
            }
        }
        int i = isDir ? R.drawable.group_folder : FileUtils.getIconResouceId(title);
        return BitmapFactory.decodeResource(getResources(), i);
    }

    /**
     * Recomputes the permission hint and enabled buttons for the directory in PREVIOUS. At ID 0
     * full rights are assumed and the hint is hidden; otherwise the membership checker supplies
     * read and write rights. Normal mode also needs the role's group-file permission when
     * mGroupRoleAccess is known; edit and target modes use directory rights alone.
     */
    private void checkDirAuthCode() {
        long currentDirId = PREVIOUS.getFileID();
        boolean showAuthHintView = false;
        FileAccessPermission accessPermission = new FileAccessPermission(true, true);
        if (currentDirId != 0L) {
            GroupFileMeta currentDir = mDataSource.getGroupFileMetaById(currentDirId);

            accessPermission = GroupMembershipChecker.getInstance().getFileAccessPermission(currentDir, mYNote.getUserId_2(), mGroupInfo.getGroupID(), mDataSource);
            // The hint text prefers the hidden message when read is denied and the read-only
            // message when only write is denied.
            if(currentDir != null && (!currentDir.allowUserWrite() || !currentDir.allowUserRead()) ) {
                showAuthHintView = true;
            } else {
                showAuthHintView = false;
            }
            if (currentDir != null) {
                if(!currentDir.allowUserRead()) {
                    authHintView.setText(R.string.group_dir_hide_authhint);
                } else if(!currentDir.allowUserWrite()) {
                    authHintView.setText(R.string.group_dir_readonly_authhint);
                }
            }
        }

        authHintView.setVisibility(showAuthHintView ? View.VISIBLE : View.GONE);

        boolean canEdit;
        if(mGroupRoleAccess != null) {
            canEdit = mGroupRoleAccess.roleCanOperateGF() && accessPermission.canWrite && accessPermission.canRead;
        } else {
            canEdit = accessPermission.canWrite && accessPermission.canRead;
        }

        if (mode == NORMAL_MODE) {
            editBtn.setEnabled(canEdit);
            uploadBtn.setEnabled(canEdit);
            newBtn.setEnabled(canEdit);
        } else if (mode == EDIT_MODE) {
            moveBtn.setEnabled(accessPermission.canWrite && accessPermission.canRead);
            deleteBtn.setEnabled(accessPermission.canWrite && accessPermission.canRead);
            renameBtn.setEnabled(accessPermission.canWrite && accessPermission.canRead);
            shareBtn.setEnabled(accessPermission.canWrite && accessPermission.canRead);
        } else if (mode == TARGET_MODE) {
            mkdirBtn.setEnabled(accessPermission.canWrite && accessPermission.canRead);
            selectBtn.setEnabled(accessPermission.canWrite && accessPermission.canRead);
        }

    }

    /**
     * Only the top record, the current level, is ever written.
     */
    private void updateCurrentRecord(int firstVisibleItemIndex, int lastVisibleItemIndex, int pageCount) {
        LoadRecord record = getCurrentRecord();
        record.firstVisibleItemIndex = firstVisibleItemIndex;
        record.lastVisibleItemIndex = lastVisibleItemIndex;
        record.pageCount = pageCount;
    }

    /**
     * peek throws on an empty stack, so every path that clears mDirPath pushes a record straight
     * after.
     */
    private LoadRecord getCurrentRecord() {
        return mDirPath.peek();
    }

    /**
     * Attaches the load-more footer when a load filled the whole requested count, since more rows
     * may exist, and removes it when the load fell short. Example: need 48 and got 48 shows it;
     * got 30 hides it. The flag prevents attaching it twice.
     */
    private void preChangeListCursor(int nextCount) {
        int needLoadCount = getNeedLoadCount();
        if (nextCount < needLoadCount && mMoreFooterVisibility) {
            mListView.removeFooterView(mMoreFooter);
            mMoreFooterVisibility = false;
        }else if (nextCount >= needLoadCount && !mMoreFooterVisibility) {
            mListView.addFooterView(mMoreFooter);
            mMoreFooterVisibility = true;
        }
    }

    /**
     * After a load-more result the extra page becomes part of this level's page count, so later
     * reloads keep the longer list.
     */
    private void postChangeListCursor() {
        if (mLoadingMore) {
            getCurrentRecord().pageCount++;
            mLoadingMore = false;
        }
    }

    /**
     * Example: pageCount 2 asks for 48 rows, or 72 while a load-more is pending.
     */
    private int getNeedLoadCount() {
        LoadRecord currentRecord = getCurrentRecord();
        return (mLoadingMore ? currentRecord.pageCount + 1 : currentRecord.pageCount) * SIZE_PER_PAGE;
    }

    /**
     * Per-level list state: the visible row range from onScroll and how many pages of
     * SIZE_PER_PAGE rows to load for that level.
     */
    public static class LoadRecord {
        public LoadRecord(int firstIndex, int lastIndex, int count) {
            firstVisibleItemIndex = firstIndex;
            lastVisibleItemIndex = lastIndex;
            pageCount = count;
        }
        public int firstVisibleItemIndex = 0;
        public int lastVisibleItemIndex = 0;
        public int pageCount = 1;
    }

    /**
     * Starts a load-more when scrolling stops with the last row visible, the footer shown and no
     * load running. With footers added, the list's adapter wraps GroupFilesAdapter and its count
     * includes the footer rows, so the last index is the load-more footer.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int lastIndex = view.getAdapter().getCount() - 1;
        if(mMoreFooterVisibility && scrollState == SCROLL_STATE_IDLE && getCurrentRecord().lastVisibleItemIndex == lastIndex && !mLoadingData) {
            mLoadingMore = true;
            loadData(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the top record's visible range current; lastVisibleItemIndex is what
        // onScrollStateChanged compares with the last index.
        updateCurrentRecord(firstVisibleItem, firstVisibleItem + visibleItemCount - 1, getCurrentRecord().pageCount);
    }
}
