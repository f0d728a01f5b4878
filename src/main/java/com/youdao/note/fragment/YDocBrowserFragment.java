/*
 * Browses one folder's entries as a cursor-backed list with optional header tools,
 * pull-to-refresh, sync controls and an overflow menu, each switched by fragment arguments read in
 * onCreate before the views are built. List style and sort changes come from YDocGlobalListConfig
 * and rebuild the adapter or restart the loader. In edit mode, taps toggle ids in a
 * SelectFolderEntryCollection owned by BatchEditController, and the footer bar's move, delete,
 * share and more actions work on it. Move and delete return through onActivityResult and run
 * background tasks that pause auto sync and resume it afterwards. OverflowFunctionController owns
 * the edit-mode flag that the click, menu and row-binding code checks, and it saves and restores
 * screen state when that flag flips.
 */
package com.youdao.note.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.DockerMainActivity;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.OptMenuAdapter;
import com.youdao.note.data.SelectFolderEntryCollection;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.fragment.dialog.NeedLoginDialog;
import com.youdao.note.loader.YDocEntryListInDirLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.YDocEntryOperator;
import com.youdao.note.logic.YDocOverflowFuncBox;
import com.youdao.note.share.YDocEntrySharer;
import com.youdao.note.task.CheckEncryptedEntryTask;
import com.youdao.note.task.DeleteYDocEntryTask;
import com.youdao.note.task.MoveYDocEntryTask;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.ActionBarSyncButton;
import com.youdao.note.ui.AddNoteFloater;
import com.youdao.note.ui.EditModeFooterBar;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.YDocGlobalListConfig;
import com.youdao.note.ui.config.YDocItemViewFactory;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogParams;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.SyncNotifyPullToRefreshLayout;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers with YDocGlobalListConfig from onAttach to onDetach so that list style and sort events
 * reach onListConfigChanged. The broadcast actions set up in onCreateBroadcastConfig arrive in
 * onBroadcast.
 */
public class YDocBrowserFragment extends YDocAbsBrowserFragment implements View.OnClickListener,
        BroadcastConfig.BroadcastCallback, YDocGlobalListConfig.YDocListConfigListener {

    /**
     * Argument keys read once in onCreate. When the bundle lacks a key, create and common-overflow
     * default to off, while sync, search and multiple selection default to on.
     */
    public static final String FUNC_CREATE = "func_create";
    public static final String FUNC_SYNC = "func_sync";
    public static final String FUNC_COMMON_OVERFLOW = "func_common_overflow";
    public static final String FUNC_SEARCH = "func_search";
    public static final String FUNC_ENABLE_MUL_SELECTION = "func_mul_selection";
    /**
     * Keys for the empty-list hint, read in initEmptyView. preChangeListCursor uses these values
     * only while the entry directory is shown and falls back to the generic folder hint inside
     * subfolders.
     */
    public static final String EMPTY_PAGE_TITLE = "empty_page_title";
    public static final String EMPTY_PAGE_ICON = "empty_page_icon";
    /**
     * Keys for the starting folder, read by getInitPathRecord. Without a folder id the root folder
     * is shown and any title is dropped.
     */
    public static final String DIRECTORY_ID = "directory";
    public static final String DIRECTORY_TITLE = "title";
    public static final String PAGE_NAME = "page_name";


    public static final String KEY_MOVE_ENTRY = "key_move_entry";
    /**
     * Passed to the detail screen through getBrowsePageName when a non-directory entry is opened.
     */
    private String mPageName;

    // property for empty page
    private int mEmptyIcon;
    /**
     * Both empty-page fields stay null and zero when the fragment has no arguments, because
     * initEmptyView assigns them only from a bundle.
     */
    private String mEmptyTitle;
    private TextView mEmptyTextView;

    // property for data operator set
    protected YDocEntryOperator mEntryOperator;
    /**
     * Created in initContentData. onResume and the share paths use mEntrySharer without a null
     * check, so that setup has to run first.
     */
    protected YDocEntrySharer mEntrySharer;

    // property for entry opt menu operator
    protected OverflowFunctionController mOverflowController;
    /**
     * Popup for the header sort button. It is refilled on each click and destroyed in onDestroy.
     */
    private YDocOverflowFuncBox mSortOverflowBox;

    /**
     * Its tag holds a Boolean that says whether the view is currently attached as a list header.
     * prepareEmptyView reads and flips the tag so the header is never added twice.
     */
    protected View mEmptyHeadView;

    // function switch
    private boolean mSwitchCreate = false ;
    /**
     * Feature switches, overwritten from the arguments in onCreate. mSwitchSync governs both
     * pull-to-refresh and the action-bar sync button, and mSwitchSearch governs the whole header
     * tool row.
     */
    private boolean mSwitchSync = true;
    private boolean mSwitchComOverflow = false;

    // function switch for this page
    private boolean mSwitchSearch = true;
    /**
     * Read through enableMultipleSelection, which subclasses can override. When it is false, a tap
     * in edit mode opens a per-entry menu instead of toggling selection, and the footer bar is not
     * shown.
     */
    protected boolean mEnableMultipleSelection = true;

    /**
     * Created in initContentData. Its selection collection is null until edit mode is first
     * entered or a batch operation finishes.
     */
    private BatchEditController mBatchEditController;
    private EditModeFooterBar mEditModeFooterBar;
    private TextView mEditModeMoveButton;
    private TextView mEditModeMoreButton;
    private TextView mEditModeShareButton;
    private TextView mEditModeDeleteButton;
    private TextView mFinishButton;
    /**
     * Built only in initEditModeFooterViews, so it exists only when the layout has the edit-mode
     * footer. The check, delete and move tasks show it while they run, and onDestroy dismisses it.
     */
    private  YNoteProgressDialog mIsLoadingPd;

    private YDocOverflowFuncBox mEditModeMoreOverflowBox;
    private YDocEntrySharer.OnShareTypeClickListener mOnShareTypeClickListener;

    /**
     * Pull-to-refresh container looked up in initPullToRefreshLayout. changeEditMode disables its
     * refresh while editing and restores the earlier state afterwards.
     */
    SyncNotifyPullToRefreshLayout mRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read before any view is created, because initHeadViews,
        // initPullToRefreshLayout and onCreateOptionsMenu all branch on these switches. With no
        // bundle, the field defaults stay.
        Bundle arg = getArguments();
        if (arg != null) {
            mPageName = arg.getString(PAGE_NAME);
            mSwitchCreate = arg.getBoolean(FUNC_CREATE, false);
            mSwitchSync = arg.getBoolean(FUNC_SYNC, true);
            mSwitchComOverflow = arg.getBoolean(FUNC_COMMON_OVERFLOW, false);
            mSwitchSearch = arg.getBoolean(FUNC_SEARCH, true);
            mEnableMultipleSelection = arg.getBoolean(FUNC_ENABLE_MUL_SELECTION, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the activity's current intent to the sharer on every resume, so mEntrySharer must
        // already exist at this point.
        mEntrySharer.handleShareCallback(getIntent());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        YDocGlobalListConfig.getInstance().registerYDocBrowser(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering on detach stops the global config from calling back into a fragment that
        // has left its activity.
        YDocGlobalListConfig.getInstance().unregisterYDocBrowser(this);
    }

    @Override
    public void onListConfigChanged(String event) {
        // A "list_mode" event only needs the adapter re-added, because getItemViewTypeForList
        // reads the list mode for every row. A "sort_mode" event restarts the loader, because
        // getYDocListLoader fixes the sort mode when the loader is built. Other event strings are
        // ignored.
        if ("list_mode".equals(event)) {
            // 列表样式变更
            reAddAdapterForList();
        } else if ("sort_mode".equals(event)) {
            // 排序方式变更
            restartLoaderForList();
        }
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        // Each of these actions is delivered to onBroadcast on this fragment.
        return new BroadcastConfig()
                .addConfig("com.youdao.note.action.YDOC_ENTRY_UPDATED", this)
                .addConfig("com.youdao.note.action.NEW_ENTRY_SAVED", this)
                .addConfig("com.youdao.note.action.USER_LOG_OUT", this)
                .addConfig("com.youdao.note.action.LOGIN", this)
                ;
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        // Entry updates, new saves and login all reload the list. Except after a new save, a
        // multi-select edit session is also reset through onBatchOperationFinished, which rebuilds
        // the selection from the current folder's entry count.
        if("com.youdao.note.action.YDOC_ENTRY_UPDATED".equals(action)
                || "com.youdao.note.action.NEW_ENTRY_SAVED".equals(action)
                || "com.youdao.note.action.LOGIN".equals(action)) {
            notifyListLoaderChange();
            if (!"com.youdao.note.action.NEW_ENTRY_SAVED".equals(action)) {
                if(mOverflowController.mEnableEditMode && enableMultipleSelection())  {
                    mBatchEditController.onBatchOperationFinished();
                }
            }
        } else if("com.youdao.note.action.USER_LOG_OUT".equals(action)) {
            // 登出时清空列表数据
            clearListData();
        }
    }

    @Override
    protected LoadRecord getInitPathRecord() {
        // Reads the folder to open first. The title is discarded whenever the id falls back to the
        // root folder, so a caller's title never labels the root.
        String id = null;
        String title = null;
        Bundle arg = getArguments();
        if (arg != null) {
            id = arg.getString(DIRECTORY_ID);
            title = arg.getString(DIRECTORY_TITLE);
        }
        if (id == null) {
            // 如果未指定展示哪一个文件夹，默认展示根文件夹下所有内容
            id = YdocUtils.getRootDirID();
            title = null;
        }
        // Wrapped in the same LoadRecord form that enterIntoDirectory builds for subfolders.
        return new LoadRecord(id, title, 0, 1);
    }

    @Override
    protected void initContentViews() {
        // The header tool row is attached to the list here, while the empty view is only inflated
        // and waits for prepareEmptyView. Layouts without R.id.edit_mode_footer skip the footer
        // setup, which leaves its buttons and the progress dialog null.
        initHeadViews();
        initPullToRefreshLayout();
        initEmptyView();
        mEditModeFooterBar = (EditModeFooterBar) findViewById(R.id.edit_mode_footer);
        if (mEditModeFooterBar != null) {
            initEditModeFooterViews();
        }
    }

    @Override
    protected void initContentData() {
        // The base class's data setup runs before these helpers are built. onResume, the click
        // handlers and onActivityResult then use the helpers.
        super.initContentData();
        mEntryOperator = new YDocEntryOperator(this);
        mEntrySharer = new YDocEntrySharer(this, null);
        mOverflowController = new OverflowFunctionController();
        mSortOverflowBox = new YDocOverflowFuncBox();
        //批量编辑的相关设置
        mBatchEditController = new BatchEditController();
        //给分享添加点击监听器
        mOnShareTypeClickListener = new YDocEntrySharer.OnShareTypeClickListener() {
            @Override
            public void onShareTypeClick() {
                // Picking a share type during a multi-select edit session ends the session through
                // onBatchOperationFinished, which resets the selection and refreshes the footer.
                if (mOverflowController.mEnableEditMode && enableMultipleSelection()) {
                    mBatchEditController.onBatchOperationFinished();
                }
            }
        };
        mEntrySharer.setOnShareTypeClickListener(mOnShareTypeClickListener);
    }

    protected void initHeadViews() {
        //判断是否有头部“新建文件夹”等按钮
        mInnerList.setHeaderDividersEnabled(false);
        // The tool row exists only when search is on, so the new-folder and sort buttons also
        // depend on mSwitchSearch. With search on and create off, the new-folder button is present
        // but GONE.
        if(mSwitchSearch) {
            View views = getLayoutInflater().inflate(R.layout.ydoc_browse_top_tool_kit,
                    mInnerList, false);
            mInnerList.addHeaderView(views);
            View addBtn = views.findViewById(R.id.new_folder);
            addBtn.setVisibility(mSwitchCreate?View.VISIBLE:View.GONE);
            // All three header buttons route to onClick, which tells them apart by view id.
            addBtn.setOnClickListener(this);
            views.findViewById(R.id.search).setOnClickListener(this);
            views.findViewById(R.id.sort_btn).setOnClickListener(this);
        }
    }

    /**
     * 下拉刷新是否开启
     */
    private void initPullToRefreshLayout() {
        // The layout must contain R.id.refresh_layout, because both branches below dereference it.
        mRefreshLayout = ((SyncNotifyPullToRefreshLayout) findViewById(R.id.refresh_layout));
        if(mSwitchSync) {
            // A pull-down logs the action and returns startSync's result to the layout, which
            // tells it whether a sync began. The layout is also registered as a notify listener on
            // SyncbarDelegate.
            mRefreshLayout.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
                @Override
                public boolean onRefresh() {
                    mLogRecorder.addPullDownSyncTimes();
                    mLogReporter.addLog(LogType.ACTION, "PullDownSync");
                    return getDelegate(SyncbarDelegate.class).startSync(true);
                }
            });
            getDelegate(SyncbarDelegate.class).registerNotifyListener(mRefreshLayout);
        } else {
            // Without sync, the pull gesture is turned off and the layout stays in place.
            mRefreshLayout.setEnableForRefresh(false);
        }
    }

    private void initEmptyView() {
        // Inflated against mInnerList for its layout params but not attached. Its tag starts at
        // false so that the first empty cursor adds it.
        mEmptyHeadView = getLayoutInflater().inflate(R.layout.ydoc_browser_empty_view, mInnerList, false);
        mEmptyHeadView.setTag(false);
        mEmptyTextView = (TextView) mEmptyHeadView.findViewById(R.id.empty_text);
        if(!mSwitchSearch) {
            // Without the tool row, the hint text fills the header and is pushed down by a
            // 500-pixel top margin. setMargins takes pixels, so this offset is not scaled by
            // screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 500, 0, 0);
            mEmptyTextView.setLayoutParams(params);
        }
        Bundle arg = getArguments();
        if (arg != null) {
            // A bundle that lacks either key falls back to the generic folder hint and the
            // empty_notes icon.
            mEmptyTitle = arg.getString(EMPTY_PAGE_TITLE, getString(R.string.ydoc_empty_folder_hint));
            mEmptyIcon = arg.getInt(EMPTY_PAGE_ICON, R.drawable.empty_notes);
        }
        // The hint is applied once here, and preChangeListCursor replaces it when the shown folder
        // changes.
        changeEmptyViewHint(mEmptyTitle, mEmptyIcon);
    }

    private void initEditModeFooterViews() {
        // Each footer button routes to onClick, and updateEditModeFooterBar sets their enabled
        // states.
        mEditModeMoveButton = (TextView) findViewById(R.id.menu_move);
        mEditModeMoveButton.setOnClickListener(this);
        mEditModeMoreButton = (TextView) findViewById(R.id.menu_more);
        mEditModeMoreButton.setOnClickListener(this);
        mEditModeShareButton = (TextView) findViewById(R.id.menu_share);
        mEditModeShareButton.setOnClickListener(this);
        mEditModeDeleteButton = (TextView) findViewById(R.id.menu_delete);
        mEditModeDeleteButton.setOnClickListener(this);
        mEditModeMoreOverflowBox = new YDocOverflowFuncBox();
        // Made non-cancelable so back cannot dismiss it while a check, delete or move task runs.
        // Each task's onPostExecute dismisses it.
        mIsLoadingPd = new YNoteProgressDialog(getActivity());
        mIsLoadingPd.setCancelable(false);
    }

    protected void prepareEmptyView(boolean showEmpty) {
        // Adds or removes the header only when the state changes. For example, two empty cursors
        // in a row add the header once, and a non-empty cursor after them removes it once. The
        // header is added as non-selectable, so tapping the hint does not fire onItemClick.
        boolean viewAlreadyInUse = (Boolean) mEmptyHeadView.getTag();
        if (showEmpty && !viewAlreadyInUse) {
            mInnerList.addHeaderView(mEmptyHeadView, null, false);
            mEmptyHeadView.setTag(true);
        } else if (!showEmpty && viewAlreadyInUse) {
            mInnerList.removeHeaderView(mEmptyHeadView);
            mEmptyHeadView.setTag(false);
        }
    }


    private void changeEmptyViewHint(String hit, int icon) {
        // Sets the hint text and places the icon above it as a compound drawable.
        mEmptyTextView.setText(hit);
        mEmptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }

    @Override
    protected void preChangeListCursor(Cursor cursor) {
        // Runs before the new cursor is shown. Right after the user enters or returns to a folder,
        // the hint switches between the configured entry-directory hint and the generic folder
        // hint. The empty header then follows whether the cursor, which must be non-null, has
        // rows.
        super.preChangeListCursor(cursor);
        if (isJustGoOrBackToEntry()) {
            String showHint = mEmptyTitle;
            int icon = mEmptyIcon;
            if (!isInEntryDirectory()) {
                showHint = getString(R.string.ydoc_empty_folder_hint);
                icon = R.drawable.empty_notes;
            }
            changeEmptyViewHint(showHint, icon);
        }
        prepareEmptyView(cursor.getCount() == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup group, Bundle bundle) {
        return inflate.inflate(R.layout.ydoc_browser_fragment, group, false);
    }

    @Override
    public void onClick(View v) {
        YDocEntryMeta selectMeta;
        // Move and delete need at least one selected entry and refuse to start while a foreground
        // or background sync runs. More and share need exactly one selected entry, which matches
        // the footer states set by updateEditModeFooterBar.
        switch (v.getId()) {
            case R.id.new_folder:
                // Creating a folder needs a login; without one, the login-required dialog is
                // shown.
                if (mYNote.isLogin()) {
                    onNewFolderClick(v);
                }else{
                    showDialog(NeedLoginDialog.class);
                }
                break;
            case R.id.search:
                onSearchClick(v);
                break;
            case R.id.sort_btn:
                onSortButtonClick(v);
                break;
            case R.id.menu_more:
                if(mBatchEditController.mSelectCollection != null &&
                        mBatchEditController.mSelectCollection.getCount() == 1) {
                    selectMeta = getShareOrEditMoreEntryMeta();
                    mBatchEditController.onEditModeMoreButtonClick(selectMeta);
                }
                break;
            case R.id.menu_move:
                if(mBatchEditController.mSelectCollection != null &&
                        mBatchEditController.mSelectCollection.getCount() > 0) {
                    if(!mYNote.getSyncManager().isSyncing() &&
                            !mYNote.getSyncManager().isBackGroundSyncing()){
                        // The move screen returns with request code 85. onActivityResult handles
                        // that code, using the target folder and any replacement selection it
                        // carries.
                        L.d(this, "in onclick(), start move entry");
                        //跳往移动到界面拿结果
                        YdocUtils.intentMoveEntries(this, getActivity(), mBatchEditController.mSelectCollection,
                                85);
                    } else {
                        UIUtilities.showToast(getActivity(), R.string.ydoc_move_is_syncing);
                    }
                }
                break;
            case R.id.menu_delete:
                if(mBatchEditController.mSelectCollection != null &&
                        mBatchEditController.mSelectCollection.getCount() > 0) {

                    if(!mYNote.getSyncManager().isSyncing() &&
                            !mYNote.getSyncManager().isBackGroundSyncing()) {
                        L.d(this, "start delete entry");
                        // The confirmation dialog runs onEditModeDeleteButtonClick only after the
                        // user confirms. That method first checks the selection for encrypted
                        // entries.
                        YDocEntryOperator.YDocDeleteConfirmDialog dialogFrag = new YDocEntryOperator.YDocDeleteConfirmDialog(true);
                        dialogFrag.mOnConfirm = new Runnable() {
                            @Override
                            public void run() {
                                mBatchEditController.onEditModeDeleteButtonClick(getCurrentDir());
                            }
                        };
                        dialogFrag.show(getYNoteActivity().getFragmentManager(),
                                YDocEntryOperator.YDocDeleteConfirmDialog.class.getSimpleName());
                    } else {
                        UIUtilities.showToast(getActivity(), R.string.ydoc_delete_is_syncing);
                    }
                }
                break;
            case R.id.menu_share:
                // Sharing from the footer needs a login. The single selected entry is resolved by
                // getShareOrEditMoreEntryMeta, because an inverse-mode collection does not store
                // it directly.
                if (mYNote.isLogin()) {
                    if(mBatchEditController.mSelectCollection != null &&
                            mBatchEditController.mSelectCollection.getCount() == 1) {
                        selectMeta = getShareOrEditMoreEntryMeta();
                        mEntrySharer.shareYdocEntry(getCurrentDir(),selectMeta);
                    }
                }else{
                    showDialog(NeedLoginDialog.class);
                }
            default:
                break;
        }
    }

    /**
     * Resolves the one selected entry. It expects a non-null collection with a count of one, which
     * onClick checks before calling.
     */
    private YDocEntryMeta getShareOrEditMoreEntryMeta() {
        YDocEntryMeta ydocEntryMeta = null;
        // In select mode the stored ids are the chosen ones, so the first id is the entry. In
        // inverse mode the stored ids are exclusions, so the query lists the current folder minus
        // those ids. For example, a folder of five entries with four excluded yields one row. When
        // the query returns no row, the method returns null.
        if(mBatchEditController.mSelectCollection.getSelectMode()) {
            ydocEntryMeta = mDataSource.getYDocEntryById(mBatchEditController.mSelectCollection.
                    getSelectEntries()[0]);
        } else {
            //反选模式下，取当前目录中除已记录条目外的唯一条目
            Cursor cursor = mDataSource.getYDocEntriesByParentId(getCurrentDir(), -1,
                    mBatchEditController.mSelectCollection.getSelectEntries());

            if(cursor.moveToFirst()) {
                ydocEntryMeta = YDocEntryMeta.fromCursor(cursor);
            }
            // The cursor is opened and consumed within this method, so it is closed here.
            cursor.close();
        }
        return ydocEntryMeta;
    }

    @Override
    public void onDestroy() {
        // Popups are destroyed before the base teardown. The edit-mode more popup exists only with
        // the footer, which is why the check is on mEditModeFooterBar rather than on the box.
        mOverflowController.onDestroy();
        mSortOverflowBox.onDestory();
        if (mEditModeFooterBar != null) {
            mEditModeMoreOverflowBox.onDestory();
        }
        if (mIsLoadingPd != null) {
            mIsLoadingPd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        boolean se;
        // During a multi-select edit session, back leaves edit mode and consumes the press.
        // Otherwise the base class decides.
        if(mOverflowController.mEnableEditMode && enableMultipleSelection()){
            mOverflowController.changeEditMode();
            se = true;
        } else {
            se = super.onBackPressed();
        }
        return se;
    }

    private void onSearchClick(View v) {
        // Search is scoped to the folder currently shown.
        YdocUtils.intentSearch(this,getActivity(), getCurrentPathRecord().folderId, null);
    }

    private void onNewFolderClick(View v) {
        // New folders are created inside the folder currently shown.
        YDocDialogUtils.showFolderCreateDialog(getYNoteActivity(), getNewFileDir());
    }

    private void onSortButtonClick(View v) {
        // The three sort options are rebuilt on each click, so the tick follows the current global
        // sort mode. Picking one writes it to YDocGlobalListConfig, and the list reloads when the
        // config reports "sort_mode" to onListConfigChanged.
        YDocOverflowFuncBox.OverflowItem[] sortItem = new YDocOverflowFuncBox.OverflowItem[3];
        YDocGlobalListConfig listConfig = YDocGlobalListConfig.getInstance();
        YDocGlobalListConfig.SortMode mode = listConfig.getBrowserSortMode();
        sortItem[0] = new YDocOverflowFuncBox.SelectTitleItem(R.string.ydoc_sort_by_time,
                YDocGlobalListConfig.SortMode.SORT_BY_TIME == mode,
                new SortOverflowFuncCallback(YDocGlobalListConfig.SortMode.SORT_BY_TIME));
        sortItem[1] = new YDocOverflowFuncBox.SelectTitleItem(R.string.ydoc_sort_by_title,
                YDocGlobalListConfig.SortMode.SORT_BY_TITLE == mode,
                new SortOverflowFuncCallback(YDocGlobalListConfig.SortMode.SORT_BY_TITLE));
        sortItem[2] = new YDocOverflowFuncBox.SelectTitleItem(R.string.ydoc_sort_by_create_time,
                YDocGlobalListConfig.SortMode.SORT_BY_CREATE_TIME == mode,
                new SortOverflowFuncCallback(YDocGlobalListConfig.SortMode.SORT_BY_CREATE_TIME));
        mSortOverflowBox.setOverflowData(sortItem);
        // The popup is anchored to the button with an x offset of 0, a 10dp y offset converted to
        // pixels, and the sort item width as its content width.
        int margin = ScreenUtils.dip2px(getActivity(), 10.0F);
        int contextPadding = getResources().getDimensionPixelSize(
                R.dimen.ydoc_sort_button_overflow_item_width);
        mSortOverflowBox.invokePopupWindow(v, 0, margin, contextPadding);
    }

    /**
     * Both this method and getCurrentDir return the folder id of the current path record. Callers
     * use it as the parent for new folders and as the directory for entry operations.
     */
    public String getNewFileDir() {
        return getCurrentPathRecord().folderId;
    }

    public String getCurrentDir() {
        return getCurrentPathRecord().folderId;
    }

    private void updateEditModeFooterBar() {
        if (mEditModeFooterBar != null) {
            // Enables buttons by selection size. Zero disables all four, exactly one enables all
            // four, and two or more enable only move and delete, because share and more act on a
            // single entry. The collection must be non-null whenever the footer exists.
            int selectCount = mBatchEditController.mSelectCollection.getCount();
            if (selectCount > 0) {
                if (selectCount > 1) {
                    mEditModeMoveButton.setEnabled(true);
                    mEditModeDeleteButton.setEnabled(true);
                    mEditModeShareButton.setEnabled(false);
                    mEditModeMoreButton.setEnabled(false);
                } else {
                    mEditModeMoveButton.setEnabled(true);
                    mEditModeDeleteButton.setEnabled(true);
                    mEditModeShareButton.setEnabled(true);
                    mEditModeMoreButton.setEnabled(true);
                }
            } else {
                mEditModeMoveButton.setEnabled(false);
                mEditModeDeleteButton.setEnabled(false);
                mEditModeShareButton.setEnabled(false);
                mEditModeMoreButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //得到唯一标记
        Object ob = view.getTag();
        // Edit mode splits on multiple selection. With it, a tap toggles the entry's selection.
        // Without it, a tap opens the per-entry menu, except that a directory asks for a login
        // first when logged out. Outside edit mode, the tapped entry is opened.
        if (mOverflowController.mEnableEditMode) {
            if (enableMultipleSelection()) {
                //多选模式下更新条目的选中状态
                if (ob != null && ob instanceof YDocItemViewFactory.SelectHolder) {
                    YDocItemViewFactory.SelectHolder selectHolder = (YDocItemViewFactory.SelectHolder) ob;
                    String id1 = selectHolder.mEntryMeta.getEntryId();
                    //设置控件的选中状态并更新选择集合
                    mBatchEditController.onEntryClick(view, id1);
                }
            } else {
                if (ob != null && ob instanceof YDocItemViewFactory.BaseHolder) {
                    YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) ob;
                    //如果未登录，目录弹出登录对话框，否则弹出操作菜单
                    if (holder.mEntryMeta.isDirectory() && !mYNote.isLogin()) {
                        showDialog(NeedLoginDialog.class);
                    } else {
                        showOperateMenu(holder.mEntryMeta);
                    }

                }
            }
            //如果不在编辑状态，则执行如下的打开笔记和文件夹
        } else {
            if (ob instanceof YDocItemViewFactory.BaseHolder) {
                YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) ob;
                // OP_OPEN goes through the operator, which calls back with the entry to open.
                // Directories are pushed onto the path, and other entries open the detail screen
                // with request code VIEW_DETAIL.
                mEntryOperator.performOperation(getCurrentDir(), holder.mEntryMeta,
                        YDocEntryOperator.OP_OPEN, new YDocEntryOperator.OperateCallback() {
                            @Override
                            public void operateEntry(YDocEntryMeta entryMeta) {
                                if (entryMeta.isDirectory()) {
                                    enterIntoDirectory(entryMeta.getEntryId(), entryMeta.getName());
                                } else {
                                    YdocUtils.intentViewEntryDetail(YDocBrowserFragment.this,getActivity(), entryMeta, getBrowsePageName(), ActivityConsts.REQUEST_CODE.VIEW_DETAIL);
                                }
                            }
                        });
            }
        }
    }

    protected String getBrowsePageName() {
        return mPageName;
    }

    protected void enterIntoDirectory(String id, String name) {
        // Starts a new path record for the subfolder, shaped like the initial record from
        // getInitPathRecord.
        invokeDirGoInto(new LoadRecord(id, name, 0, 1));
    }

    protected boolean needVerifyParentPasswordState() {
        // True only when the shown folder's id begins with "dummy_".
        return getCurrentPathRecord().folderId.startsWith("dummy_");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = view.getTag();
        // Only simple and share rows get the long-press menu, so select rows in a multi-select
        // edit session ignore it. Returning true consumes the long press, so the item click does
        // not also fire.
        if (obj instanceof YDocItemViewFactory.SimpleHolder
                || obj instanceof YDocItemViewFactory.ShareHolder) {
            YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) obj;
            //未登录时目录不弹出操作菜单
            if (!holder.mEntryMeta.isDirectory() || mYNote.isLogin()) {
                showOperateMenu(holder.mEntryMeta);
            }
        }
        return true;
    }

    public void resetSelection() {
        // Skipped when the fragment is not added, which leaves the list untouched.
        if (isAdded()) {
            mInnerList.setSelection(0);
        }
    }

    public void scrollToRefresh() {
        // Scrolls to the top first, then asks the refresh layout to refresh.
        resetSelection();
        mRefreshLayout.forceToRefreshAndHover();
    }

    protected void showOperateMenu(final YDocEntryMeta entryMeta) {
        // Builds a single-choice dialog from OptMenuAdapter, which decides the items for this
        // entry. The chosen row's item id selects the action.
        YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(
                getActivity(),
                YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
        final OptMenuAdapter adapter = new OptMenuAdapter(getActivity(), entryMeta);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int index = (int) adapter.getItemId(which);
                // Share goes ahead for the user's own entries or when the shared state is 0.
                // Otherwise a hint is shown.
                if (OptMenuAdapter.OPT_SHARE == index) {
                    if (entryMeta.isMyData() || entryMeta.getSharedState() == 0) {
                        mEntrySharer.shareYdocEntry(getCurrentDir(), entryMeta);
                    } else {
                        mEntryOperator.showInvalidSharedNoteHint(entryMeta, null);
                    }
                } else {
                    // Other menu item ids map to the operation codes passed to performOperation.
                    // Unmapped ids keep OP_NONE and do nothing.
                    int mask = YDocEntryOperator.OP_NONE;
                    // The callback resets any multi-select session once the single-entry operation
                    // reports back.
                    YDocEntryOperator.OperateCallback callback = new CommenOptCallback();
                    // 菜单项映射到对应的操作类型
                    switch (index) {
                        case OptMenuAdapter.OPT_OFFLINE:
                            mask = YDocEntryOperator.OP_OFFLINE;
                            break;
                        case OptMenuAdapter.OPT_PASSWORD:
                            mask = YDocEntryOperator.OP_PASSWORD;
                            break;
                        case OptMenuAdapter.OPT_RENAME:
                            mask = YDocEntryOperator.OP_RENAME;
                            break;
                        case OptMenuAdapter.OPT_MOVE:
                            mask = YDocEntryOperator.OP_MOVE;
                            break;
                        case OptMenuAdapter.OPT_DEL:
                            mask = YDocEntryOperator.OP_DEL;
                            break;
                        case OptMenuAdapter.OPT_SAVE_FROM_SHARE:
                            mask = YDocEntryOperator.OP_SAVE_FROM_SHARE;
                            break;
                        default:
                            break;
                    }
                    if (mask != YDocEntryOperator.OP_NONE) {
                        mEntryOperator.performOperation(getCurrentDir(), entryMeta, mask, callback);
                    }
                }
            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private void createEditModeOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the normal menu with a single finish item whose action view is a text button.
        // Tapping it turns edit mode off through changeEditMode, which then rebuilds the menu.
        inflater.inflate(R.menu.custom_edit_menu, menu);
        TextView finishBtn = (TextView) menu.findItem(R.id.menu_edit).getActionView().findViewById(org.xwalk.core.R.id.title);
        mFinishButton = finishBtn;
        YNoteFontManager.setTypeface(finishBtn);
        finishBtn.setText(R.string.finish);
        finishBtn.setTextColor(getResources().getColorStateList(R.color.edit_mode_option_menu_button_color));
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOverflowController.changeEditMode();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //如果不是编辑模式，创建Menu,否则创建编辑模式的OptionsMenu
        getActionBar().setDisplayShowHomeEnabled(!mOverflowController.mEnableEditMode);
        // Multi-select edit mode swaps the action bar title for a custom view with a select-all
        // toggle. Single-selection edit mode only retitles the screen. Both add the finish button.
        if (mOverflowController.mEnableEditMode) {
            if (enableMultipleSelection()) {
                //添加编辑模式下的actionBar
                ActionBar actionBar = getActionBar();

                if (actionBar != null) {
                    //在编辑模式下使用编辑模式的标题布局
                    View titleView = getLayoutInflater().inflate(R.layout.edit_mode_title, null);
                    TextView editModeTitle = (TextView) titleView.findViewById(R.id.edit_mode_title);
                    editModeTitle.setText(getResources().getString(R.string.edit));

                    final TextView selectAllBtn = (TextView) titleView.findViewById(R.id.select_all);
                    //选中所有按钮
                    selectAllBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //判断是否是全部选择的是否，如果是则setMode(true),并清空，否则先setMode(false),再清空
                            if (mBatchEditController.mSelectCollection.isSelectAll()) {
                                // Select mode with nothing stored means no entry is selected, and
                                // inverse mode with nothing stored means every entry is selected.
                                // Each branch therefore flips the whole list, and the caption
                                // below is read after the change.
                                mBatchEditController.mSelectCollection.setMode(Boolean.TRUE);
                                mBatchEditController.mSelectCollection.clear();
                            } else {
                                mBatchEditController.mSelectCollection.setMode(Boolean.FALSE);
                                mBatchEditController.mSelectCollection.clear();
                            }
                            // The caption changes only when the list has rows. The adapter is
                            // redrawn either way, so row ticks follow the new mode.
                            if (mInnerAdapter.isEmpty() == false) {
                                //根据记录的是否为全部选择转换选择按钮的状态
                                int titleId = mBatchEditController.mSelectCollection.isSelectAll() ?
                                        R.string.select_null : R.string.select_all;
                                selectAllBtn.setText(titleId);
                            }
                            mInnerAdapter.notifyDataSetChanged();
                            //更新编辑模式下底部菜单的状态
                            updateEditModeFooterBar();
                        }
                    });

                    // Applies the app typeface to the custom title.
                    YNoteFontManager.setTypeface(titleView);

                    //添加自定义标题
                    int gravity = 3;
                    int layoutWidth = ActionBar.LayoutParams.MATCH_PARENT;
                    int layoutHeight = ActionBar.LayoutParams.MATCH_PARENT;
                    // The custom title fills the action bar.
                    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(layoutWidth, layoutHeight);
                    lp.gravity = gravity;
                    actionBar.setCustomView(titleView, lp);

                    // Passing DISPLAY_SHOW_CUSTOM as both the value and the mask turns the custom
                    // view on without touching the other display flags.
                    int changeBits = 0;
                    int newBits = ActionBar.DISPLAY_SHOW_CUSTOM;
                    changeBits |= newBits;
                    actionBar.setDisplayOptions(actionBar.getDisplayOptions() | newBits, changeBits);
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
                createEditModeOptionsMenu(menu, inflater);
            } else {
                getYNoteActivity().setYNoteTitle(getResources().getString(R.string.edit));
                createEditModeOptionsMenu(menu, inflater);
            }
        } else {
            // Normal mode adds the sync button only when sync is switched on. It then adds the
            // overflow item and the base class's menu.
            if (mSwitchSync) {
                inflater.inflate(R.menu.ydoc_actionbar_syncbutton_menu, menu);
                MenuItem item = menu.findItem(R.id.menu_sync);
                View actionView = item.getActionView();
                ActionBarSyncButton view = (ActionBarSyncButton) actionView.findViewById(R.id.actionbar_sync_icon_view);
                view.setSyncButtonClickListener(new ActionBarSyncButton.SyncButtonClickListener() {
                    @Override
                    public boolean onSyncButtonStart() {
                        // Returning false tells the button that no sync started. When logged out,
                        // the login screen opens with request code LOGIN.
                        if (!mYNote.isLogin()) {
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            getActivity().startActivityForResult(loginIntent, ActivityConsts.REQUEST_CODE.LOGIN);
                            return false;
                        } else if (mYNote.isNetworkAvailable()) {
                            // With a login and a network, the tap is logged and startSync's result
                            // is returned. Without a network, a toast is shown and false is
                            // returned.
                            mLogRecorder.addIconSyncTimes();
                            mLogReporter.addLog(LogType.ACTION, "IconSync");
                            return getDelegate(SyncbarDelegate.class).startSync(true);
                        } else {
                            UIUtilities.showToast(getActivity(), R.string.network_error);
                            return false;
                        }
                    }

                    @Override
                    public void onSyncButtonCancel() {
                        // Cancelling logs the stop and asks SyncbarDelegate to stop the sync.
                        mLogRecorder.addStopSyncTimes();
                        mLogReporter.addLog(LogType.ACTION, "StopSync");
                        getDelegate(SyncbarDelegate.class).stopSync(true);
                    }
                });
                // The button is registered for sync notifications. A button built while a sync is
                // already running starts in the syncing state.
                getDelegate(SyncbarDelegate.class).registerNotifyListener(view);
                if (mYNote.getSyncManager().isSyncing()) {
                    view.setSyncState(true);
                }
            }
            inflater.inflate(R.menu.single_overflow_menu, menu);

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select = false;
        // The overflow item opens the controller's popup; other items go to the base class.
        switch (item.getItemId()) {
            case R.id.menu_overflow:
                mOverflowController.invoke();
                select = true;
                break;
            default:
                select = super.onOptionsItemSelected(item);
        }
        return select;
    }

    @Override
    protected boolean needShowTitleOnActionBar() {
        // In edit mode the title is suppressed regardless of the base class, because the edit
        // title view or the edit caption takes its place.
        return !mOverflowController.mEnableEditMode && super.needShowTitleOnActionBar();
    }

    @Override
    protected Loader<Cursor> getYDocListLoader(LoadRecord pathRecord, int loaderId) {
        // The sort mode is fixed when the loader is built, which is why a sort change restarts the
        // loader rather than only redrawing.
        YDocEntryListInDirLoader loader = new YDocEntryListInDirLoader(
                getActivity(), pathRecord.folderId, loaderId,
                YDocGlobalListConfig.getInstance().getBrowserSortMode());
        return loader;
    }

    @Override
    protected int getViewTypeCountForList() {
        // getItemViewTypeForList yields values 0 through 6. ListView requires each type to be
        // below this count, and 9 satisfies that.
        return 9;
    }

    @Override
    protected int getItemViewTypeForList(Cursor cursor) {
        // Rows with an ownerId are share rows: type 5 in detail mode and 6 otherwise, even in edit
        // mode. Own rows in detail mode are 1 for notes, 2 for image files and 0 for anything
        // else, while simple mode uses 0. In a multi-select edit session the image type becomes 4
        // and every other own row becomes 3. For example, an own image file in detail mode while
        // selecting gets type 4.
        CursorHelper ch = new CursorHelper(cursor);
        String ownerId = ch.getString("ownerId");
        int viewType;
        if (TextUtils.isEmpty(ownerId)) {
            if (YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL ==
                    YDocGlobalListConfig.getInstance().getBrowserListMode()) {
                int domain = ch.getInt("domain");
                if (domain == YDocEntryMeta.EntryDomain.DOMAIN_NOTE) {
                    viewType = 1;
                    if (mOverflowController.mEnableEditMode && enableMultipleSelection()) {
                        viewType = 3;
                    }
                } else {
                    String entryTitle = ch.getString("name");
                    if (domain == YDocEntryMeta.EntryDomain.DOMAIN_FILE && FileUtils.isImage(entryTitle)) {
                        viewType = 2;
                        if (mOverflowController.mEnableEditMode && enableMultipleSelection()) {
                            viewType = 4;
                        }
                    } else {
                        viewType = 0;
                        if (mOverflowController.mEnableEditMode && enableMultipleSelection()) {
                            viewType = 3;
                        }
                    }
                }
            } else {
                //普通样式（非共享）
                viewType = 0;
                if (mOverflowController.mEnableEditMode && enableMultipleSelection()) {
                    viewType = 3;
                }
            }
        } else {
            //共享样式
            viewType = YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL ==
                    YDocGlobalListConfig.getInstance().getBrowserListMode() ? 5 : 6;
        }
        return viewType;
    }

    @Override
    protected View newViewForList(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The factory inflates the layout for the row's type. This method and
        // getItemViewTypeForList must agree so that recycled rows get the holder that
        // bindViewForList expects.
        return YDocItemViewFactory.newInstance(getLayoutInflater(),
                getItemViewTypeForList(cursor), viewGroup);
    }

    @Override
    protected void bindViewForList(View view, Context context, Cursor cursor) {
        YDocEntryMeta entryMeta = YDocEntryMeta.fromCursor(cursor);
        // Simple and share rows show their edit marker according to edit mode. Select rows show a
        // tick computed from the collection's mode: in inverse mode a stored id is an exclusion,
        // so an id found in the collection is drawn unselected.
        boolean vis = this.mOverflowController.mEnableEditMode;
        YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) view.getTag();
        boolean select = false;
        if (holder instanceof YDocItemViewFactory.SimpleHolder) {
            YDocItemViewFactory.SimpleHolder sHolder = (YDocItemViewFactory.SimpleHolder) holder;
            sHolder.setData(entryMeta, false);
            YDocItemViewFactory.SimpleHolder.setViewVisibility(sHolder.mEdit, vis);
        } else if (holder instanceof YDocItemViewFactory.SelectHolder) {
            YDocItemViewFactory.SelectHolder selectHolder = (YDocItemViewFactory.SelectHolder) holder;
            // The collection is non-null here during a multi-select edit session, because
            // changeEditMode builds it on entry.
            if (mBatchEditController.mSelectCollection.getSelectMode()) {
                select = mBatchEditController.mSelectCollection.isEntrySelected(entryMeta.getEntryId());
            } else {
                select = !mBatchEditController.mSelectCollection.isEntrySelected(entryMeta.getEntryId());
            }
            selectHolder.setData(entryMeta,select);
        } else if (holder instanceof YDocItemViewFactory.ShareHolder) {
            YDocItemViewFactory.ShareHolder sHolder = (YDocItemViewFactory.ShareHolder) holder;
            sHolder.setData(entryMeta, false);
            YDocItemViewFactory.ShareHolder.setViewVisibility(sHolder.mEdit, vis);
        }

        YDocGlobalListConfig.SortMode sortMode = YDocGlobalListConfig.getInstance().getBrowserSortMode();
        // Under creation-time sorting, the time label's text is replaced with the entry's creation
        // time.
        if (sortMode == YDocGlobalListConfig.SortMode.SORT_BY_CREATE_TIME) {
            holder.mTime.setText(StringUtils.getPrettyTime(entryMeta.getCreateTime()));
        }
    }

    protected boolean enableMultipleSelection() {
        return mEnableMultipleSelection;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The operator gets the result first, and the sharer gets it only when the operator did
        // not handle it. This fragment's own request codes are checked afterwards in every case.
        if (!mEntryOperator.onActivityResult(requestCode, resultCode, data)) {
            if (!mEntrySharer.onActivityResult(requestCode, resultCode, data)) {
            }
        }
        // Request code VERIFY_READING_PASSWORD_TO_DELETE_YDOC comes back from the reading-password
        // screen started by onEditModeDeleteButtonClick. Only a confirmed password proceeds to
        // delete.
        if (requestCode == ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD_TO_DELETE_YDOC) {
            if (Activity.RESULT_OK == resultCode) {
                // Auto sync is paused before deleting, and startDelete resumes it when the task
                // ends. A cancelled password screen leaves auto sync untouched.
                mYNote.setAutoSyncPeriod("-1");
                mYNote.getSyncManager().stopAutoSync();
                mBatchEditController.startDelete();
            }
        } else if (requestCode == 85) {
            //得到目标id
            if (Activity.RESULT_OK == resultCode && data != null) {
                // The move screen returns the target folder id and possibly a replacement
                // collection under "new_folders_after_select_all", which replaces the local one
                // before the move. Auto sync is paused here, and every branch of startMove resumes
                // it.
                String newSelectedId = data.getStringExtra("moved_entry_id");
                SelectFolderEntryCollection tempSelectCollection = (SelectFolderEntryCollection)data
                        .getSerializableExtra("new_folders_after_select_all");
                mYNote.setAutoSyncPeriod("-1");
                mYNote.getSyncManager().stopAutoSync();
                //用返回的选择集合覆盖原来的
                if(tempSelectCollection != null) {
                    mBatchEditController.mSelectCollection = tempSelectCollection;
                }
                mBatchEditController.startMove(newSelectedId);
            } else if (Activity.RESULT_CANCELED == resultCode && data != null) {
                //取消时同样更新选择集合
                SelectFolderEntryCollection tempSelectCollection = (SelectFolderEntryCollection)data
                        .getSerializableExtra("new_folders_after_select_all");
                //用返回的选择集合覆盖原来的
                if(tempSelectCollection != null) {
                    mBatchEditController.mSelectCollection = tempSelectCollection;
                }

            }

            // The select-all caption is refreshed because the collection may have been replaced.
            // It is looked up on the activity because the caption lives in the action bar's custom
            // view.
            if(mOverflowController.mEnableEditMode && enableMultipleSelection()) {
                int selectAllTitle = mBatchEditController.mSelectCollection.isSelectAll() ?
                        R.string.select_null : R.string.select_all;
                TextView selectBtn = ((TextView) getActivity().findViewById(R.id.select_all));
                selectBtn.setText(selectAllTitle);
            }
        }
        // The base class sees every result after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUpdate(int actionType, BaseData baseData, boolean inProgress) {
        // Sync refreshes and completions reload the list. A share-permission update also reloads,
        // and it resets the batch selection through onBatchOperationFinished.
        switch (actionType) {
            case Consts.DATA_TYPE.SYNC_REFRESH_LIST:
            case Consts.DATA_TYPE.SYNC_FINISH:
                notifyListLoaderChange();
                break;
            case Consts.DATA_TYPE.SHARE_PERMISSION_UPDATE:
                //删除结束，刷新数据，重置选择的记录
                notifyListLoaderChange();
                mBatchEditController.onBatchOperationFinished();
                break;
            default:break;
        }
        super.onUpdate(actionType,baseData,inProgress);
    }

    protected void onEditModeChange() {
        // Redrawing makes every row pick up the new edit-mode view type and marker.
        if (mInnerAdapter != null) {
            mInnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so it holds no fragment reference. It writes the global sort mode only when it
     * differs, so picking the current mode makes no call to the config.
     */
    private static class SortOverflowFuncCallback implements YDocOverflowFuncBox.OverflowFunctionCallback {
        private final YDocGlobalListConfig.SortMode mMode;

        public SortOverflowFuncCallback(YDocGlobalListConfig.SortMode mode) {
            mMode = mode;
        }

        @Override
        public void excute() {
            YDocGlobalListConfig listConfig = YDocGlobalListConfig.getInstance();
            if(mMode != listConfig.getBrowserSortMode()) {
                listConfig.setBrowserSortMode(mMode);
            }
        }
    }

    protected class CommenOptCallback implements YDocEntryOperator.OperateCallback {
        @Override
        public void operateEntry(YDocEntryMeta entryMeta) {
            // After a single-entry operation during a multi-select edit session, the selection is
            // reset. An inverse-mode collection is switched with switchMode, and a select-mode one
            // is cleared. The rows and footer are refreshed only when an adapter exists.
            if (mOverflowController.mEnableEditMode && enableMultipleSelection()) {
                if(!mBatchEditController.mSelectCollection.getSelectMode()) {
                    mBatchEditController.mSelectCollection.switchMode();
                } else {
                    mBatchEditController.mSelectCollection.clear();
                }

                if (mInnerAdapter != null) {
                    mInnerAdapter.notifyDataSetChanged();
                    updateEditModeFooterBar();
                }
            }
        }
    }

    /**
     * Holds the edit-mode selection and runs the batch actions on it. Delete and move run as
     * background tasks that show mIsLoadingPd, then call onBatchOperationFinished and
     * resumeAutoSync.
     */
    protected class BatchEditController {


        /**
         * 选择的笔记的对象集合，包含模式，存储数据 这样能使选择变得没有局限性，可能是全选，反选，也可能是部分选择 。。。
         */
        public SelectFolderEntryCollection mSelectCollection = null;

        /**
         * 根据点击更新条目的选择状态，并更新编辑模式下的全选按钮和底部操作栏
         */
        public void onEntryClick(View v, String entryId) {
            //获得view的相应的id唯一标记
            Object ob = v.getTag();
            // select is the entry's shown state before the tap. In select mode, a shown-selected
            // id is removed and an unselected one is added. In inverse mode the stored ids are
            // exclusions, so a shown-selected entry is added as an exclusion and an unselected one
            // is removed. Either way the row flips; for example, an unselected entry in select
            // mode is added and then drawn selected.
            boolean select = true;
            boolean selectMode = this.mSelectCollection.getSelectMode();
            if (selectMode) {
                select = this.mSelectCollection.isEntrySelected(entryId);
            } else {
                select = !this.mSelectCollection.isEntrySelected(entryId);
            }
            if (select) {
                if (selectMode) {
                    this.mSelectCollection.remove(entryId);
                } else {
                    this.mSelectCollection.add(getCurrentDir(), entryId);
                }
            } else {
                if (selectMode) {
                    this.mSelectCollection.add(getCurrentDir(), entryId);
                } else {
                    this.mSelectCollection.remove(entryId);
                }
            }
            //更新控件唯一标记状态
            YDocItemViewFactory.SelectHolder selectholder = (YDocItemViewFactory.SelectHolder) ob;
            //根据点击后的选择模式，更新item的选择状态
            selectholder.updateSelection(select ? false : true);
            //设置编辑模式的底部操作栏的状态
            updateEditModeFooterBar();
            //设置标题
            TextView editModeSelectAll = (TextView) getActivity().findViewById(R.id.select_all);
            // The caption reads select-none when everything is selected and select-all otherwise.
            // The view may not be found on the activity, hence the null check before setting it.
            int selectAllTitle = this.mSelectCollection.isSelectAll() ?
                    R.string.select_null : R.string.select_all;
            //更新编辑模式下的标题栏
            if (editModeSelectAll != null) {
                editModeSelectAll.setText(selectAllTitle);
            }
        }

        /**
         * 编辑模式下的批量操作结束后的善后 主要是重置收集到的对象，并且更新底部操作栏
         */
        public void onBatchOperationFinished() {
            // Discards the old selection and builds a fresh instance from the current folder id
            // and its entry count, then redraws the rows and refreshes the footer.
            this.mSelectCollection = null;
            //初始化要移动分类的用户文件夹，not in全选
            Cursor cursor = mDataSource.getYDocEntriesByParentId(getCurrentDir(), -1);
            // The cursor serves only to count the folder's entries and is closed right after.
            this.mSelectCollection = SelectFolderEntryCollection.getInstance(getCurrentDir(), cursor.getCount());
            cursor.close();
            if (mInnerAdapter != null) {
                mInnerAdapter.notifyDataSetChanged();
                updateEditModeFooterBar();
                // The options menu is rebuilt so the select-all caption and action bar match the
                // reset selection, unless the fragment has left its activity meanwhile.
                if (isAdded()) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }

        /**
         * 数据的删除
         */
        public void startDelete() {
            // Deletes the entries in the current collection. Callers pause auto sync first, and
            // mIsLoadingPd must exist, which requires the edit-mode footer. The toast is skipped
            // when the fragment is no longer added, but the selection reset and the auto sync
            // resume still run.
            DeleteYDocEntryTask task = new DeleteYDocEntryTask(this.mSelectCollection) {
                @Override
                protected void onPreExecute() {
                    mIsLoadingPd.setMessage(StringUtils.getString(R.string.is_deleting));
                    mIsLoadingPd.show();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    mIsLoadingPd.dismiss();
                    mBatchEditController.onBatchOperationFinished();
                    if (isAdded()) {
                        int msgId = result ? R.string.delete_successed : R.string.delete_failed;
                        UIUtilities.showToast(mYNote, msgId);
                    }
                    resumeAutoSync();
                }
            };
            task.execute();
        }

        /**
         * Re-enables the auto sync that was set to "-1" before a batch task started.
         */
        private void resumeAutoSync() {
            // Each pause of auto sync in this class is paired with a call here, whether the task
            // finished or the move was refused or cancelled.
            mYNote.setAutoSyncPeriod("15");
            mYNote.getSyncManager().resetTime(15);
        }

        public void startMove(String newSelectedId) {
            // The task is built up front but executed only on the paths that proceed. A move into
            // the folder already shown is refused with a toast. A move out of an encrypted
            // notebook into a non-encrypted one asks for confirmation first. Every refusal or
            // cancel path resumes auto sync.
            final MoveYDocEntryTask moveYDocEntryTask = new MoveYDocEntryTask(mSelectCollection, newSelectedId) {
                @Override
                protected void onPreExecute() {
                    mIsLoadingPd.setMessage(StringUtils.getString(R.string.is_loading));
                    mIsLoadingPd.show();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    mIsLoadingPd.dismiss();
                    mBatchEditController.onBatchOperationFinished();
                    if (isAdded()) {
                        int msgId = result ? R.string.ydoc_move_success : R.string.ydoc_move_failed;
                        UIUtilities.showToast(getYNoteActivity(), msgId);
                    }
                    resumeAutoSync();
                }

            };
            NoteBook srcNoteBook = mDataSource.getNoteBookById(getCurrentDir());
            NoteBook destNoteBook = mDataSource.getNoteBookById(newSelectedId);
            if (getCurrentDir().equals(newSelectedId)) {
                UIUtilities.showToast(getActivity(), R.string.ydoc_move_similar_dir);
                resumeAutoSync();
            } else if (YdocUtils.isEncryptedDir(srcNoteBook) && !YdocUtils.isEncryptedDir(destNoteBook)) {
                // The message starts with the target notebook's title, or with nothing when that
                // notebook is not found.
                String message = (destNoteBook != null ? destNoteBook.getTitle() : "") +
                        StringUtils.getString(R.string.move_out_of_encrypt_notebook);
                YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
                builder.setMessage(message)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resumeAutoSync();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                resumeAutoSync();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moveYDocEntryTask.execute();
                            }
                        }).create().show();
            } else {
                moveYDocEntryTask.execute();
            }
        }

        public void onEditModeMoreButtonClick(final YDocEntryMeta entryMeta) {
            YDocOverflowFuncBox.OverflowItem[] overflowItems;
            int count = 0;
            final YDocEntryOperator.OperateCallback callback = new CommenOptCallback();
            // The notebook lookup is used only for directories. Offline is offered only for a
            // directory without an offline parent, so the array has three slots with it or two
            // without, and count fills them in order. Offline and password need a login; rename
            // does not.
            NoteBook noteBook = mDataSource.getNoteBookById(entryMeta.getEntryId());
            // 添加离线和加密
            if (entryMeta.isDirectory() && !YdocUtils.checkHasOfflineParent(mDataSource, noteBook)) {
                overflowItems = new YDocOverflowFuncBox.OverflowItem[3];
                // The offline caption names the action to take: turn off when the notebook is
                // offline, turn on otherwise. The password caption below follows isEncrypted the
                // same way.
                int titleId = noteBook.isOffline() ? R.string.edit_mode_footer_offline_off_hint :
                        R.string.edit_mode_footer_offline_on_hint;
                overflowItems[count++] = new YDocOverflowFuncBox.SelectTitleItem(titleId, false,
                        new YDocOverflowFuncBox.OverflowFunctionCallback() {
                            @Override
                            public void excute() {
                                if (mYNote.isLogin()) {
                                    mEntryOperator.performOperation(getCurrentDir(),
                                            entryMeta, YDocEntryOperator.OP_OFFLINE, callback);
                                } else {
                                    showDialog(NeedLoginDialog.class);
                                }

                            }
                        });
            } else {
                overflowItems = new YDocOverflowFuncBox.OverflowItem[2];
            }
            //加密和重命名均可用
            int titleId = entryMeta.isEncrypted() ? R.string.edit_mode_footer_password_off_hint :
                    R.string.edit_mode_footer_password_on_hint;
            overflowItems[count++] = new YDocOverflowFuncBox.SelectTitleItem(titleId, false,
                    new YDocOverflowFuncBox.OverflowFunctionCallback() {
                        @Override
                        public void excute() {
                            if (mYNote.isLogin()) {
                                mEntryOperator.performOperation(getCurrentDir(),
                                        entryMeta, YDocEntryOperator.OP_PASSWORD, callback);
                            } else {
                                showDialog(NeedLoginDialog.class);
                            }
                        }
                    });
            overflowItems[count++] = new YDocOverflowFuncBox.SelectTitleItem(R.string.edit_mode_footer_rename_hint, false,
                    new YDocOverflowFuncBox.OverflowFunctionCallback() {
                @Override
                public void excute() {
                    mEntryOperator.performOperation(getCurrentDir(),
                            entryMeta, YDocEntryOperator.OP_RENAME, callback);
                }
            });

            mEditModeMoreOverflowBox.setOverflowData(overflowItems);
            int margin = ScreenUtils.dip2px(getActivity(), 10.0F);
            int contextPadding = getResources().getDimensionPixelSize(
                    R.dimen.ydoc_overflow_item_width);
            int height = ScreenUtils.dip2px(getActivity(), 44.0F);
            // Places the popup above the footer near its right edge. x is the view width minus the
            // item width minus a fifth of the margin. y lifts the popup by the button height, 44dp
            // per item, one pixel per gap between items, and the margin. For example, 3 items, a
            // 100-pixel button, 88-pixel items and a 20-pixel margin give a yOffset of -(100 + 264
            // + 2 + 20) = -386.
            int xOffset = getView().getWidth() - contextPadding - margin / 5;
            int yOffset = -(mEditModeMoreButton.getHeight() + (overflowItems.length * height + (overflowItems.length - 1) * 1) + margin);
            mEditModeMoreOverflowBox.invokePopupWindow(mEditModeFooterBar, xOffset,
                    yOffset, contextPadding);
        }

        public void onEditModeDeleteButtonClick(String opEntryId) {
            // Checks the selection inside folder opEntryId, with the progress dialog shown while
            // the task runs.
            CheckEncryptedEntryTask task = new CheckEncryptedEntryTask(opEntryId, mSelectCollection) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mIsLoadingPd.setMessage(StringUtils.getString(R.string.is_loading));
                    mIsLoadingPd.show();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    mIsLoadingPd.dismiss();
                    // A true result makes deletion wait for the reading password, and the result
                    // comes back as request code VERIFY_READING_PASSWORD_TO_DELETE_YDOC. Otherwise
                    // auto sync is stopped and deletion starts at once.
                    if (result) {
                        Intent i = new Intent(getActivity(), ReadingPasswordActivity.class);
                        i.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
                        i.putExtra(ReadingPasswordActivity.sReadPasswordTitleName,
                                getString(R.string.delete_encrypted_ydoc));
                        i.putExtra("shouldPutOnTop",
                                getYNoteActivity().shouldPutOnTop());
                        startActivityForResult(i, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD_TO_DELETE_YDOC);
                    } else {
                        mYNote.setAutoSyncPeriod("-1");
                        mYNote.getSyncManager().stopAutoSync();
                        BatchEditController.this.startDelete();
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Owns mEnableEditMode and the overflow popup. The mPre fields hold the screen state that
     * changeEditMode overwrote on entering edit mode. Null means nothing was saved, so leaving
     * edit mode restores only what was changed.
     */
    protected class OverflowFunctionController {
        public boolean mEnableEditMode = false;
        private YDocOverflowFuncBox mOverflowWindow;

        private Boolean mPreRefreshState = null;
        private Boolean mPreViewPageState = null;
        private Integer mPreAddFloaterState = null;
        private Integer mPreDockerState = null;


        public OverflowFunctionController() {
            mOverflowWindow = new YDocOverflowFuncBox();
        }

        public YDocOverflowFuncBox.OverflowItem[] getOverflowItems() {
            // Rebuilt on each invoke, so the list-mode item reflects the current mode. The order
            // is edit, list mode, then the optional favourite and tag items, the testing report
            // item, and finally any items appended through addOverflowItem.
            List<YDocOverflowFuncBox.OverflowItem> items = new ArrayList<YDocOverflowFuncBox.OverflowItem>();
            YDocOverflowFuncBox.OverflowItem item = new YDocOverflowFuncBox.IconTitleItem(
                    R.drawable.popup_edit, R.string.edit, new YDocOverflowFuncBox.OverflowFunctionCallback() {
                @Override
                public void excute() {
                    // Without multiple selection, edit mode toggles freely. With it, the toggle is
                    // refused with a toast while any sync runs, as it is for move.
                    if (!enableMultipleSelection() || (!mYNote.getSyncManager().isSyncing() &&
                            !mYNote.getSyncManager().isBackGroundSyncing())) {
                        changeEditMode();
                    } else{
                        UIUtilities.showToast(getActivity(),R.string.ydoc_move_is_syncing);
                    }
                }
            });
            YDocOverflowFuncBox.OverflowItem item1 = new YDocOverflowFuncBox.IconTitleItem(
                    getListModeMenuItemIcon(), getListModeMenuItemHint(),
                    new YDocOverflowFuncBox.OverflowFunctionCallback() {

                        @Override
                        public void excute() {
                            // Toggles the global list mode. The item's icon and hint name the mode
                            // it switches to.
                            YDocGlobalListConfig.getInstance().changeBrowserListMode();
                        }
                    });
            items.add(item);
            items.add(item1);
            // The common items (favourites, tags) follow when FUNC_COMMON_OVERFLOW is on, and the
            // report item in testing builds.
            if (mSwitchComOverflow) {
                items.add(new YDocOverflowFuncBox.IconTitleItem(R.drawable.popup_favorite,
                        R.string.favorite_notebook, new YDocOverflowFuncBox.CommonFavoriteFunctionCallback(getYNoteActivity())));
                items.add(new YDocOverflowFuncBox.IconTitleItem(R.drawable.popup_tag, R.string.ynote_tag,
                        new YDocOverflowFuncBox.CommonTagFunctionCallback(getYNoteActivity())));
            }
            if (mYNote.isTestingBuild()) {
                YDocOverflowFuncBox.OverflowItem item3 = new YDocOverflowFuncBox.IconTitleItem(
                        R.drawable.popup_tag, R.string.send_ydoc_report, new YDocOverflowFuncBox.OverflowFunctionCallback() {
                    @Override
                    public void excute() {
                        mLogRecorder.report();
                        mLogRecorder.sendSdkReport();
                    }
                });
                items.add(item3);
            }
            addOverflowItem(items);
            YDocOverflowFuncBox.OverflowItem[] array = new YDocOverflowFuncBox.OverflowItem[items.size()];
            items.toArray(array);
            return array;
        }

        /**
         * Extension point called after the built-in items and before the array is built, so
         * subclasses can append items. Here it adds nothing.
         */
        protected void addOverflowItem(List<YDocOverflowFuncBox.OverflowItem> items) {
        }

        public void invoke() {
            // The previous popup is destroyed before new data is set, so repeated taps do not
            // leave an older window open.
            cleanLastPopupWindowIfNeed();
            mOverflowWindow.setOverflowData(getOverflowItems());

            int margin = ScreenUtils.dip2px(getActivity(), 5.0F);
            int contextPadding = getResources().getDimensionPixelSize(
                    R.dimen.ydoc_overflow_item_width);
            View view = getView();
            // Offsets are relative to the fragment's root view. For example, a 1080x1600 view,
            // 400-pixel items and a 10-pixel margin give an x of 670 and a y of -1590.
            int xOffset = view.getWidth() - contextPadding - margin;
            int yOffset = margin - view.getHeight();
            mOverflowWindow.invokePopupWindow(view, xOffset, yOffset, contextPadding);
        }

        private void cleanLastPopupWindowIfNeed() {
            mOverflowWindow.onDestory();
        }

        public void onDestroy() {
            cleanLastPopupWindowIfNeed();
        }

        private int getListModeMenuItemHint() {
            int hint;
            // The hint names the other mode: detail mode offers the simple style, and simple mode
            // offers detail.
            if (YDocGlobalListConfig.getInstance().getBrowserListMode() ==
                    YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL) {
                hint = R.string.ydoc_list_mode_simple;
            } else {
                hint = R.string.ydoc_list_mode_detail;
            }
            return hint;
        }

        private int getListModeMenuItemIcon() {
            int drawable;
            // The icon follows the same rule as the hint, showing the mode the item switches to.
            if (YDocGlobalListConfig.getInstance().getBrowserListMode() ==
                    YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL) {
                drawable = R.drawable.popup_simple;
            } else {
                drawable = R.drawable.popup_detail;
            }
            return drawable;
        }

        private void changeEditMode() {
            YNoteActivity activity;
            EditModeFooterBar footer;

            // The flag flips first, so the rest of this method and the later redraws see the new
            // mode.
            this.mEnableEditMode = !this.mEnableEditMode;
            activity = getYNoteActivity();
            footer = (EditModeFooterBar) findViewById(R.id.edit_mode_footer);
            if (mEnableEditMode) {
                // On entering edit mode, each piece of state is saved before it is overridden. The
                // view-pager lock and the docker apply only inside DockerMainActivity, and the
                // floater only when the activity has one.
                mPreRefreshState = mRefreshLayout.isEnableForRefresh();
                mRefreshLayout.setEnableForRefresh(false);
                if (activity instanceof DockerMainActivity) {
                    DockerMainActivity docMainActivity = (DockerMainActivity) activity;
                    mPreViewPageState = docMainActivity.isViewPagerLocked();
                    docMainActivity.setViewPagerLocked(true);
                    View docker = docMainActivity.findViewById(R.id.docker);
                    mPreDockerState = docker.getVisibility();
                    docker.setVisibility(View.GONE);
                }
                AddNoteFloater floater = (AddNoteFloater) activity.findViewById(R.id.add_note_floater);
                if (floater != null) {
                    mPreAddFloaterState = floater.getVisibility();
                    floater.setVisibility(View.GONE);
                }
                //如果是第一次进入编辑模式，重置收集的选择对象 :因为数据变了
                if (enableMultipleSelection() && mBatchEditController.mSelectCollection == null) {
                    //初始化要移动分类的用户文件夹，not in全选
                    Cursor cursor = mDataSource.getYDocEntriesByParentId(getCurrentDir(), -1);
                    // The collection is built only when none exists, so one left by an earlier
                    // batch operation is reused.
                    mBatchEditController.mSelectCollection = SelectFolderEntryCollection.
                            getInstance(getCurrentDir(), cursor.getCount());
                    cursor.close();
                }
                if(enableMultipleSelection()) {
                    if (footer != null) {
                        footer.setVisibility(View.VISIBLE);
                        updateEditModeFooterBar();
                    }
                }
            } else {
                // On leaving edit mode, each saved value is restored and then cleared, and a null
                // means that piece was not changed. The view-pager value is saved only inside
                // DockerMainActivity, so the cast below holds while the fragment stays in that
                // activity.
                if (mPreRefreshState != null) {
                    mRefreshLayout.setEnableForRefresh(mPreRefreshState.booleanValue());
                    mPreRefreshState = null;
                }
                if (mPreViewPageState != null) {
                    ((DockerMainActivity) activity).setViewPagerLocked(mPreViewPageState.booleanValue());
                    mPreViewPageState = null;
                }
                if (mPreAddFloaterState != null) {
                    AddNoteFloater floater = ((AddNoteFloater) activity.findViewById(R.id.add_note_floater));
                    floater.setVisibility(mPreAddFloaterState.intValue());
                    mPreAddFloaterState = null;
                }
                if (mPreDockerState != null) {
                    View docker = activity.findViewById(R.id.docker);
                    docker.setVisibility(mPreDockerState.intValue());
                    mPreDockerState = null;
                }
                //重置数据
                mBatchEditController.mSelectCollection = null;

                // With the selection dropped and the footer hidden, the next entry into edit mode
                // builds a fresh collection.
                if (footer != null) {
                    footer.setVisibility(View.GONE);
                }
            }
            // Rows are redrawn for the new view types, and the menu is invalidated so that
            // onCreateOptionsMenu builds the edit or normal action bar.
            onEditModeChange();
            getActivity().invalidateOptionsMenu();
        }
    }

}
