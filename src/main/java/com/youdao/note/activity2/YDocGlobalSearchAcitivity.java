/*
 * Runs a search screen over document entries: the action-bar search box drives everything through
 * one callback that either shows recent-query suggestions or starts a search. Input is searched
 * only once FileUtils.getWordCount reports at least 2. Typing starts an offline search, and
 * submitting or picking a suggestion starts an online one. Both go through query(), which restarts
 * a loader that returns a YDocSearchResult, and a second loader looks up matching tags. Results
 * pass into SearchResultAdapter, which narrows them by the type picked in FilterPopupWindow on a
 * background thread and then updates the empty view and the top bar owned by SearchTopController.
 * Most classes share the activity's mutable fields (mSearchQuery, mIsOffline, mCurTab,
 * mCurSearchType, mSearchDirId), so the order in which these are set before query() matters.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.provider.SearchSuggestProvider;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.OptMenuAdapter;
import com.youdao.note.data.Tag;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocSearchResult;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.loader.YDocSearchLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.YDocEntryOperator;
import com.youdao.note.share.YDocEntrySharer;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.YDocSearchViewWrapper;
import com.youdao.note.ui.config.MyCollectionConsts;
import com.youdao.note.ui.config.YDocGlobalListConfig;
import com.youdao.note.ui.config.YDocItemViewFactory;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogParams;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as a YDocListConfigListener in onResume and unregisters in onDestroy, so
 * list-mode changes made elsewhere rebuild this screen's result rows.
 */
public class YDocGlobalSearchAcitivity extends LockableActivity implements YDocGlobalListConfig.YDocListConfigListener{

    private static final String LOG_TAG = "YDocGlobalSearchAcitivity";

    /**
     * Id of the search loader, used by restartLoader in query(), by destroyLoader after each
     * result and by SearchingDialog.onDismiss. It must differ from SearchTopController.TAG_LOADER
     * because both loaders live in the same activity LoaderManager.
     */
    private static final int LOADER_SEARCH = 9;
    private static final String BUNDLE_KEYWORD = "bundle_keyword";

    /**
     * Search scope; query() maps TAB_ALL to the root directory, TAB_CURRENT_DIR to mRealEntryId
     * and TAB_FAVORITE to "dummy_favorite_id".
     */
    static enum TAB_TYPE{
        TAB_CURRENT_DIR,
        TAB_ALL,
        TAB_FAVORITE
    }

    static enum SEARCH_TYPE {

        TYPE_ALL,
        TYPE_NOTE,
        TYPE_OFFICE,
        TYPE_PDF,
        TYPE_FOLDER,
        TYPE_AUDIO,
        TYPE_MARKDOWN,
        TYPE_IMAGE,
        TYPE_OTHERS

    }

    private ActionBar mActionBar;
    private YDocSearchViewWrapper mSearchWrapper;
    private ListView mResultListView;
    private View mResultEmptyView;

    /**
     * Static, so each new instance replaces it in initViews. Inner classes reach the controller
     * through this field.
     */
    private static SearchTopController mSearchController;
    private ProgressDialogFragment mSearchingDialog;
    private FilterPopupWindow mFilterPopupWindow;
    private SearchResultAdapter mResultAdapter;

    /**
     * These four are static because SuggestionAdapter is a static nested class and its delete
     * button reaches the box, the adapter and the footer only through these fields.
     * SearchTopController.initSuggestionListView assigns them.
     */
    private static SuggestionAdapter mSuggestionAdapter;
    private static SearchSuggestionBox mSuggestionBox;
    private static ListView mSuggestionListView;
    private static View mSuggestionFooterView;

    /**
     * Directory id handed to the search loader. query() overwrites it on every search according to
     * the tab, so after an all-tab search it holds the root id, not the directory the screen was
     * opened with.
     */
    private String mSearchDirId;
    /**
     * Directory searched by the current-directory tab. It is set only by initRealEntryId, and the
     * dummy headline, favorite and shared ids leave it unchanged.
     */
    private String mRealEntryId;

    /**
     * Kept so a rebuilt options menu can restore the text, and so a tab click can re-run the same
     * search.
     */
    private String mSearchQuery = null;// 搜索关键字

    /**
     * Chooses the loader's offline mode, whether the searching dialog appears, and which rule
     * decides the encrypt layout's visibility.
     */
    private boolean mIsOffline = true;// 是否离线搜索

    /**
     * Set by a suggestion click before the query text is replaced, so the onQueryChange that
     * follows runs an online search instead of an offline one.
     */
    private boolean mIsSuggestionClicked = false;// 搜索建议是否被点击

    /**
     * Writes recent queries; searchSuggest and truncateHistory read and trim them through
     * SearchSuggestProvider.AUTHORITY.
     */
    private SearchRecentSuggestions mSuggestions;

    private YDocEntryOperator mEntryOperator;
    private YDocEntrySharer mEntrySharer;

    /**
     * Default only; initTabViews replaces it with TAB_ALL when the screen opens at the root or
     * headline directory.
     */
    private TAB_TYPE mCurTab = TAB_TYPE.TAB_CURRENT_DIR;

    /**
     * Rows of the filter popup in display order; a popup position indexes this array. The values
     * are string resource ids that serve both as row labels and as the filter keys switched on in
     * getFilteredList.
     */
    private int[] mSearchTypesList = {
            R.string.search_type_all,
            R.string.search_type_note,
            R.string.search_type_office,
            R.string.search_type_pdf,
            R.string.search_type_folder,
            R.string.search_type_audio,
            R.string.search_type_markdown,
            R.string.search_type_image,
            R.string.search_type_others
    };

    /**
     * Holds one entry of mSearchTypesList. It is read by the filter popup's check mark, by
     * getFilteredList and by the tag-row visibility rule.
     */
    private int mCurSearchType = R.string.search_type_all;

    /**
     * Builds the recent-query writer in the constructor, before onCreate. DATABASE_MODE_QUERIES
     * stores only one line per query, which is why saveRecentQuery passes null as the second line.
     */
    public YDocGlobalSearchAcitivity(){
        mSuggestions = new SearchRecentSuggestions(
                this ,
                "com.youdao.corp.provider.GroupSearchRecentSuggestionsProvider" ,
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
        );
    }

    /**
     * initViews must run before initRealEntryId, because the controller it builds is used by every
     * later search call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ydoc_search);

        mActionBar = getActionBar();

        initViews();
        initOthers();

        initRealEntryId();
    }

    @Override
    public void onResume() {
        super.onResume();
        YDocGlobalListConfig.getInstance().registerYDocBrowser(this);
    }

    /**
     * Detaches the suggestion cursor only when the static list view is still this instance's view.
     * A newer instance may already have replaced the statics, and changeCursor(null) also closes
     * the old cursor.
     */
    @Override
    public void onDestroy(){
        if (mSuggestionAdapter != null && mSuggestionListView == findViewById(R.id.suggestion_list)) {
            mSuggestionAdapter.changeCursor(null);
        }
        super.onDestroy();
        YDocGlobalListConfig.getInstance().unregisterYDocBrowser(this);
    }

    /**
     * Setting the same adapter again forces the ListView to drop recycled rows, because
     * getItemViewType depends on the list mode. The first visible position is restored so the
     * scroll position survives.
     */
    @Override
    public void onListConfigChanged(String key) {
        if ("list_mode".equals(key)){
            int firstVisiable = mResultListView.getFirstVisiblePosition();
            mResultListView.setAdapter(mResultAdapter);
            mResultListView.setSelection(firstVisiable);
        }
    }

    /**
     * The search wrapper is rebuilt each time the menu is inflated, but input focus is requested
     * only on the first build, when no wrapper existed yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        getMenuInflater().inflate(R.menu.ydoc_search_menu , menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        boolean isFirstBuild = (mSearchWrapper == null);
        mSearchWrapper = new YDocSearchViewWrapper(item.getActionView());
        mSearchWrapper.setSearchHint(getString(R.string.menu_search));
        if (isFirstBuild)
            mSearchWrapper.requestFocusForInput();

        mSearchWrapper.setSearchHint(getString(R.string.group_search_hint));
        mSearchWrapper.setSearchCallback(new YDocSearchViewWrapper.SearchCallback() {
            @Override
            public void onStartSearch(String query) {
                mSearchWrapper.clearFocusForInput();
                mSuggestionBox.saveRecentQuery(query);
                mSearchController.setSearchResultTopViewVisible(true);

                mSearchQuery = query;

                startSearchOnline(query);
            }

            @Override
            public void onQueryChange(String query , boolean onlyClick) {
                mSearchQuery = query;

                boolean isEmpty = TextUtils.isEmpty(query);
                boolean isValid = !isEmpty && (FileUtils.getWordCount(query) >= 2);
                // The filter button appears only for a query that would actually be searched.
                mSearchController.setFilterViewVisibile(!isEmpty && isValid);
                if (isEmpty){
                    // 搜索框为空时，取消过滤
                    if (mResultAdapter != null) {
                        // Swapping in an empty result also runs filterResult, which shows the
                        // empty view unless the suggestion list is visible.
                        mResultAdapter.swapData(YDocSearchResult.emptyInstance());
                    }

                    // 搜索框为空时，不显示顶部的Layout
                    mSearchController.setSearchResultTopViewVisible(false);
                } else if(!isValid){
                    // 少于两个字符，不搜索
                    mSearchController.setSearchResultTopViewVisible(false);
                } else{
                    if (!onlyClick){
                        mSearchController.setSearchResultTopViewVisible(true);

                        if (mIsSuggestionClicked){
                            startSearchOnline(query);
                        }
                        else{
                            startSearchOffline(query);
                        }
                    }
                }

                // Clearing the flag here limits it to the one query change caused by the
                // suggestion click.
                mIsSuggestionClicked = false;// 无论如何都复位

            }
        });

        // When the menu is rebuilt, the last query is put back into the new search view.
        if (!TextUtils.isEmpty(mSearchQuery)){
            mSearchWrapper.setQuery(mSearchQuery);
            mSearchWrapper.justRequestFocusForInput();
        }

        return true;
    }

    /**
     * Offers the result to the entry operator first, then to the sharer, and handles the
     * reading-password check only when neither consumes it.
     */
    @Override
    public void onActivityResult(int requestCode , int resultCode , Intent intent) {
        boolean isResultIntercepted = mEntryOperator.onActivityResult(requestCode, resultCode, intent);
        if (!isResultIntercepted) {
            isResultIntercepted = mEntrySharer.onActivityResult(requestCode, resultCode, intent);
        }
        if (!isResultIntercepted) {
            switch (requestCode) {
                case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
                    if (RESULT_OK == resultCode) {
                        // After the password is accepted the adapter switches to the full result
                        // list. isInFilter then becomes false, so the online encrypt layout and
                        // the check-all link are hidden, while offline the layout follows the
                        // result count.
                        mResultAdapter.cancelFilter();
                        boolean isInFilter = mResultAdapter.isInFilter();
                        mSearchController.setEncryptLayoutVisible(mIsOffline ? (mResultAdapter.getCount() > 0) : isInFilter);
                        mSearchController.setCheckAllVisibleOffline(isInFilter);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }
        }
    }

    /**
     * Takes the search directory from the "directory" extra; a missing extra falls back to the
     * root directory id.
     */
    @Override
    protected void initActivityAfterCheck(){
        Intent intent = getIntent();
        setSearchDirectory(intent.getStringExtra("directory"));
    }

    /**
     * A reused instance resets to the new directory, re-selects the default tab without searching,
     * clears the query and refocuses input, then lets the sharer inspect the intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setSearchDirectory(intent.getStringExtra("directory"));
        initRealEntryId();

        initTabViews();
        mSearchWrapper.setQuery("");
        mSearchWrapper.requestFocusForInput();
        mEntrySharer.handleShareCallback(intent);
    }

    /**
     * initSuggestionViews runs before the controller is built, because the controller's
     * constructor ends by showing the suggestion list, which queries mSuggestionBox.
     */
    private void initViews(){
        initSuggestionViews();

        mSearchController = new SearchTopController(this , findViewById(R.id.search_top_layout));
        initTabViews();

        mResultEmptyView = findViewById(android.R.id.empty);
        mResultListView = (ListView) findViewById(android.R.id.list);
        YNoteFontManager.setTypeface(mResultListView);
        // Touching the result list hides the suggestions and the keyboard. Returning false lets
        // the list still scroll and receive clicks.
        mResultListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSearchController.setSuggestionListVisibility(false);
                UIUtilities.hideSoftKeyboard(YDocGlobalSearchAcitivity.this);
                return false;
            }
        });
        mResultListView.setOnItemClickListener(mSearchItemClickListener);
        mResultListView.setOnItemLongClickListener(mSearchItemLongClickListener);

        mFilterPopupWindow = new FilterPopupWindow(this);
    }

    /**
     * At the root or headline directory the current-directory tab is hidden and TAB_ALL is
     * selected. doSearch is false, so only the tab highlight changes and no search runs. It is
     * skipped if the controller does not exist yet.
     */
    private void initTabViews(){
        if (mSearchController != null){
            boolean atRoot = ("dummy_headline_id".equals(mSearchDirId) || YdocUtils.isRootDir(mSearchDirId));
            mSearchController.setCurrentTabVisible(!atRoot);
            if (atRoot){
                mCurTab = TAB_TYPE.TAB_ALL;
            } else{
                mCurTab = TAB_TYPE.TAB_CURRENT_DIR;
            }
            mSearchController.onTabSelected(mCurTab , false);
        }
    }

    private void initSuggestionViews(){
        mSuggestionBox = new SearchSuggestionBox();
    }

    private void initOthers(){
        mEntryOperator = new YDocEntryOperator(this);
        mEntrySharer = new YDocEntrySharer(this , null);
    }

    /**
     * Example: "dummy_collection_id" maps to the external folder id; a real folder id is used
     * as-is; the headline, favorite and shared dummies leave mRealEntryId as it was, which is null
     * on a fresh instance.
     */
    private void initRealEntryId(){
        if ("dummy_collection_id".equals(mSearchDirId)){
            mRealEntryId = mYNote.getExternalFolderId();
        } else if (!"dummy_headline_id".equals(mSearchDirId)
                && !"dummy_favorite_id".equals(mSearchDirId)
                && !"dummy_my_shared_id".equals(mSearchDirId)) {
            mRealEntryId = mSearchDirId;
        }
    }

    /**
     * A null directory becomes the root id, so query() under TAB_CURRENT_DIR with a null
     * mRealEntryId searches the root.
     */
    private void setSearchDirectory(String directory){
        mSearchDirId = directory;
        if (mSearchDirId == null){
            mSearchDirId = YdocUtils.getRootDirID();
        }
    }

    /**
     * Refuses to show a second dialog while mSearchingDialog is set. The field is cleared by
     * dismissSearchingDialog or by the dialog's own onDismiss. The owner is stored directly so
     * onDismiss can reach the activity even before the fragment is attached.
     */
    private void showSearchingDialog(){
        if (mSearchingDialog != null){
            throw new IllegalStateException("OK, searching dialog shows twice in succession, bug and fix it!");
        }
        SearchingDialog dialog = new SearchingDialog();
        dialog.mOwner = this;
        mSearchingDialog = dialog;
        mSearchingDialog.show(getFragmentManager(), "searchingDialog");
    }

    /** The searching dialog; a named class, as the platform recreates dialog fragments by class. */
    public static class SearchingDialog extends ProgressDialogFragment {

        /**
         * Null when the platform recreated the fragment through its no-argument constructor, so
         * onDismiss falls back to getActivity().
         */
        private YDocGlobalSearchAcitivity mOwner;

        public SearchingDialog() {
            super(true);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.dialog_searching_note);
        }
        /**
         * Dismissing for any reason clears the owner's reference, so the next showSearchingDialog
         * does not throw. It also destroys the search loader, so a search still running when the
         * dialog closes never delivers its result.
         */
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            YDocGlobalSearchAcitivity owner = mOwner != null ? mOwner : (YDocGlobalSearchAcitivity) getActivity();
            if (owner != null) {
                owner.mSearchingDialog = null;
                owner.getLoaderManager().destroyLoader(LOADER_SEARCH);
            }
        }
    }

    /**
     * dismiss() is called only when the fragment is attached, but the field is cleared either way
     * so a later search can show the dialog again.
     */
    private void dismissSearchingDialog(){
        if (mSearchingDialog != null) {
            if (mSearchingDialog.isAdded()) {
                mSearchingDialog.dismiss();
            }
            mSearchingDialog = null;
        }
    }

    /**
     * Builds a single-choice dialog from OptMenuAdapter for one entry and maps the chosen item id
     * to an action. Id 6 shares, or shows the invalid-share hint for an entry the user does not
     * own that has a non-zero shared state. Ids 1 to 5 and 7 map to fixed operator op codes, and
     * any other id does nothing.
     */
    private void showOperateMenu(final YDocEntryMeta yDocEntryMeta){
        YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(this, YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
        final OptMenuAdapter menuAdapter = new OptMenuAdapter(this, yDocEntryMeta);
        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the menu before running the action, so any dialog the operator opens is
                // not layered under it.
                dialog.dismiss();
                int id = (int) menuAdapter.getItemId(which);
                if (id == 6){
                    if (!yDocEntryMeta.isMyData() && yDocEntryMeta.getSharedState() != 0) {
                        mEntryOperator.showInvalidSharedNoteHint(yDocEntryMeta, null);
                    } else{
                        mEntrySharer.shareYdocEntry(mSearchDirId , yDocEntryMeta);
                    }
                }else{
                    int opCode = -1;
                    YDocEntryOperator.OperateCallback callback = null;
                    switch (id) {
                        case 1:
                            opCode = 0;
                            callback = new singleUpdateCallback();
                            break;
                        case 2:
                            opCode = 3;
                            callback = new singleUpdateCallback();
                            break;
                        case 3:
                            opCode = 4;
                            callback = new singleUpdateCallback();
                            break;
                        // The two ids handled with refreshAllCallback re-run the whole search
                        // afterwards, while singleUpdateCallback only redraws the rows in place.
                        case 4:
                            opCode = 5;
                            callback = new refreshAllCallback();
                            break;
                        case 5:
                            opCode = 2;
                            callback = new refreshAllCallback();
                            break;
                        // No callback is passed for this op code, so the list is not refreshed by
                        // this screen afterwards.
                        case 7:
                            opCode = 6;
                            break;
                    }
                    if (opCode != -1){
                        mEntryOperator.performOperation(mSearchDirId , yDocEntryMeta , opCode , callback);
                    }

                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The empty notice is hidden while the suggestion list is visible, so the two never overlap.
     */
    private void onResultEmpty(boolean isEmpty){

        if (isEmpty) {
            mResultListView.setVisibility(View.GONE);
            mResultEmptyView.setVisibility(mSuggestionListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        else {
            mResultListView.setVisibility(View.VISIBLE);
            mResultEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * queryTag runs first, and mIsOffline must be set before query() because onCreateLoader reads
     * it to choose the loader mode and whether to show the dialog.
     */
    private void startSearchOffline(String query){
        mSearchController.queryTag(query);
        mIsOffline = true;
        query(mCurTab, query);
    }

    private void startSearchOnline(String query){
        mSearchController.queryTag(query);
        mIsOffline = false;
        query(mCurTab, query);
    }

    /**
     * An empty or null query does nothing. Otherwise the tab picks mSearchDirId, and restartLoader
     * replaces any search still running under LOADER_SEARCH. Example: on TAB_FAVORITE the loader
     * gets "dummy_favorite_id".
     */
    private void query(TAB_TYPE curTab , String query){
        if (!TextUtils.isEmpty(query)){
            switch (curTab) {
                case TAB_ALL:
                    setSearchDirectory(YdocUtils.getRootDirID());
                    break;
                case TAB_CURRENT_DIR:
                    setSearchDirectory(mRealEntryId);
                    break;
                case TAB_FAVORITE:
                    setSearchDirectory("dummy_favorite_id");
                    break;
            }
            Bundle args = new Bundle();
            args.putString(BUNDLE_KEYWORD , query);
            getLoaderManager().restartLoader(LOADER_SEARCH, args , fSearchLoaderCallback);
        }
    }

    /**
     * Callbacks for the one-shot search loader. Creating it may show the dialog, and a delivered
     * result is handed to the adapter before the dialog is dismissed.
     */
    private final LoaderManager.LoaderCallbacks<YDocSearchResult> fSearchLoaderCallback = new LoaderManager.LoaderCallbacks<YDocSearchResult>() {
        private String mKeyword;

        @Override
        public Loader<YDocSearchResult> onCreateLoader(int i, Bundle bundle) {
            // show searching dialog
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsOffline) {
                        showSearchingDialog();
                    }
                }
            });

            mKeyword = bundle.getString(BUNDLE_KEYWORD);
            // The loader captures the directory, keyword, offline flag and sort mode at creation.
            // Changing any of them later has no effect until query() restarts it.
            return new YDocSearchLoader(YDocGlobalSearchAcitivity.this , mSearchDirId, mKeyword , mIsOffline ,
                    YDocGlobalListConfig.getInstance().getBrowserSortMode());
        }

        @Override
        public void onLoadFinished(Loader<YDocSearchResult> loader, YDocSearchResult data) {
            // Destroyed as soon as a result arrives, so the same result is not delivered again.
            // The next query() creates a fresh loader through restartLoader.
            getLoaderManager().destroyLoader(LOADER_SEARCH);

            // The adapter is created lazily on the first result, so code that reads mResultAdapter
            // must allow for null before then.
            if (mResultAdapter == null) {
                mResultAdapter = new SearchResultAdapter();
                mResultListView.setAdapter(mResultAdapter);
            }
            mResultAdapter.swapData(data);
            boolean isInFilter = mResultAdapter.isInFilter();
            // Offline, the encrypt layout shows whenever any row exists. Online, it shows only
            // when the visible list is shorter than the total list. The count here comes from the
            // unfiltered visible list, because the filtered one is set later by the background
            // task.
            mSearchController.setEncryptLayoutVisible(mIsOffline ? (mResultAdapter.getCount() > 0) : isInFilter);
            mSearchController.setCheckAllVisibleOffline(isInFilter);

            // dismiss searching dialog
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismissSearchingDialog();
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<YDocSearchResult> loader) {
        }
    };

    /**
     * Reacts only to rows whose tag is a BaseHolder. It re-reads the entry by id to confirm it
     * still exists, then opens it through the operator with op code 1. Folders open as folders,
     * and other entries open in detail view with "dummy_search_" plus the last query passed along.
     */
    private final AdapterView.OnItemClickListener mSearchItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView , View view, int i, long l) {
            Object obj = view.getTag();
            if (obj instanceof YDocItemViewFactory.BaseHolder){
                // Only clicks on offline (instant) results are counted in these logs.
                if (mIsOffline) {
                    mLogRecorder.addTime("InstantSearchClickTimes");
                    mLogReporter.addLog(LogType.ACTION, "InstantSearchClick");
                }
                YDocItemViewFactory.BaseHolder baseHolder = (YDocItemViewFactory.BaseHolder) obj;
                YDocEntryMeta yDocEntryMeta = mDataSource.getYDocEntryById(baseHolder.mEntryMeta.getEntryId());
                if (yDocEntryMeta == null) {
                    UIUtilities.showToast(YDocGlobalSearchAcitivity.this, R.string.ydocfile_already_not_exist);
                } else{
                    mEntryOperator.performOperation(mSearchDirId, baseHolder.mEntryMeta,
                            1,
                            new YDocEntryOperator.OperateCallback() {
                                @Override
                                public void operateEntry(YDocEntryMeta meta) {
                                    if (meta.isDirectory()) {
                                        YdocUtils.intentOpenFolder(YDocGlobalSearchAcitivity.this, YDocGlobalSearchAcitivity.this, meta.getEntryId(), meta.getName(), null);
                                    } else {
                                        YdocUtils.intentViewEntryDetail(YDocGlobalSearchAcitivity.this, YDocGlobalSearchAcitivity.this, meta, "dummy_search_" + mSearchWrapper.getLastQuery(), null);
                                    }
                                }
                            });
                }
            }
        }
    };

    /**
     * Applies the same existence check as a click. Folders get the menu only when the user is
     * logged in. Returning true in every case consumes the long press, so no click follows it.
     */
    private final AdapterView.OnItemLongClickListener mSearchItemLongClickListener = new AdapterView.OnItemLongClickListener(){
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            Object obj = view.getTag();
            if (obj instanceof YDocItemViewFactory.BaseHolder){
                YDocItemViewFactory.BaseHolder baseHolder = (YDocItemViewFactory.BaseHolder) obj;
                YDocEntryMeta yDocEntryMeta = mDataSource.getYDocEntryById(baseHolder.mEntryMeta.getEntryId());
                if (yDocEntryMeta == null) {
                    UIUtilities.showToast(YDocGlobalSearchAcitivity.this, R.string.ydocfile_already_not_exist);
                } else{
                    if (!baseHolder.mEntryMeta.isDirectory() || mYNote.isLogin()) {
                        showOperateMenu(baseHolder.mEntryMeta);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Binds rows of the recent-query cursor. CursorAdapter requires an "_id" column, which is why
     * searchSuggest projects both "query" and "_id".
     */
    private static class SuggestionAdapter extends CursorAdapter{

        public SuggestionAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CursorHelper cursorHelper = new CursorHelper(cursor);
            String query = cursorHelper.getString("query");
            int id = cursorHelper.getInt("_id");
            SuggestionHoder suggestionHoder = (SuggestionHoder) view.getTag();
            suggestionHoder.setData(query , id);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.global_suggestions_list_item , parent , false);
            YNoteFontManager.setTypeface(view);
            SuggestionHoder suggestionHoder = new SuggestionHoder(view);
            view.setTag(suggestionHoder);
            return view;
        }

        /**
         * A negative id throws before any deletion. Provider failures are caught and logged, so
         * the caller goes on to re-query.
         */
        public void deleteSuggestion(int id) {
            ContentResolver cr = YNoteApplication.getInstance().getContentResolver();
            Uri uri = Uri.parse("content://" + SearchSuggestProvider.AUTHORITY + "/suggestions");
            if (id < 0) {
                throw new IllegalArgumentException();
            }
            try {
                String selection = "_id = '" + String.valueOf(id) + "'";
                cr.delete(uri, selection, null);
            } catch (RuntimeException e) {
                L.e(LOG_TAG, "deleteSuggestion", e);
            }
        }

        /**
         * Holds the bound text and id per row. The stored query is what a suggestion click puts
         * into the search box.
         */
        public class SuggestionHoder{
            TextView itemView;
            ImageView deleteBtn;
            String query;
            int id;

            public SuggestionHoder(View view){
                itemView = (TextView) view.findViewById(R.id.suggestion_text_view);
                deleteBtn = (ImageView) view.findViewById(R.id.delete_btn);
                // After deleting, the history is queried again and swapped in, which also closes
                // the old cursor. The clear-history footer is hidden once no rows remain.
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteSuggestion(getId());
                        Cursor cursor = mSuggestionBox.searchSuggest();
                        mSuggestionAdapter.changeCursor(cursor);
                        mSuggestionFooterView.setVisibility(cursor.getCount() == 0 ? View.GONE : View.VISIBLE);
                    }
                });
            }
            public void setData(String query , int id){
                this.query = query;
                this.id = id;
                itemView.setText(query);
            }

            public int getId(){
                return id;
            }
        }
    }

    /**
     * Popup listing the search types under the filter button. While it shows, the window is dimmed
     * to alpha 0.5; dismissing restores full alpha and unselects the button.
     */
    private class FilterPopupWindow implements AdapterView.OnItemClickListener{
        Context mContext;
        View mPopupContentView;
        ListView mFilterItemListView;
        PopupWindow mPopupWindow;
        FilterAdapter mFilterAdapter;

        public FilterPopupWindow(Context context){
            mContext = context;
            mPopupContentView = LayoutInflater.from(context).inflate(R.layout.layout_simple_listview , null);
            mFilterItemListView = (ListView) mPopupContentView.findViewById(R.id.list_view);
            mFilterAdapter = new FilterAdapter();
            mFilterItemListView.setAdapter(mFilterAdapter);
            mFilterItemListView.setOnItemClickListener(this);
            mPopupWindow = new PopupWindow(mPopupContentView , ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
            // A non-null background is set with outside-touchable and focusable, so touching
            // outside the popup or pressing back dismisses it.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mSearchController.setFilterViewState(false);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1.0F;
                    getWindow().setAttributes(lp);
                }
            });
        }


        public void show(View anchorView){
            if (!mPopupWindow.isShowing()) {
                // Opens only if not already showing, anchored 1 dp below the filter button, and
                // dims the activity window behind it.
                mPopupWindow.showAsDropDown(anchorView, 0, ScreenUtils.dip2px(mContext, 1.0F));
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.5F;
                getWindow().setAttributes(lp);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            mPopupWindow.dismiss();

            // 全部中点击了所有文件
            mSearchController.setTagResultLayoutVisible(
                    mCurTab == TAB_TYPE.TAB_ALL && mSearchTypesList[position] == R.string.search_type_all
                    && mSearchController.getTagResultCount() > 0);

            // Filters only when the type actually changed; picking the current type still logs it.
            filterResultIfNeed(mSearchTypesList[position]);
            String timesTag = null, actionTag = null;
            switch (mSearchTypesList[position]) {
                case R.string.search_type_all:
                    timesTag = "ClickAllFilesTimes";
                    actionTag = "ClickAllFiles";
                    break;
                case R.string.search_type_note:
                    timesTag = "ClickNotesTimes";
                    actionTag = "ClickNotes";
                    break;
                case R.string.search_type_office:
                    timesTag = "ClickOfficeTimes";
                    actionTag = "ClickOffice";
                    break;
                case R.string.search_type_pdf:
                    timesTag = "ClickPDFTimes";
                    actionTag = "ClickPDF";
                    break;
                case R.string.search_type_folder:
                    timesTag = "ClickFoldersTimes";
                    actionTag = "ClickFolders";
                    break;
                case R.string.search_type_audio:
                    timesTag = "ClickAudioTimes";
                    actionTag = "ClickAudio";
                    break;
                case R.string.search_type_markdown:
                    timesTag = "ClickMDTimes";
                    actionTag = "ClickMD";
                    break;
                case R.string.search_type_image:
                    timesTag = "ClickPicTimes";
                    actionTag = "ClickPic";
                    break;
                case R.string.search_type_others:
                    timesTag = "ClickOthersTimes";
                    actionTag = "ClickOthers";
                    break;
            }
            if (timesTag != null && actionTag != null) {
                mLogRecorder.addTime(timesTag);
                mLogReporter.addLog(LogType.ACTION, actionTag);
            }
        }

        /**
         * Rows come straight from mSearchTypesList, and item ids are the string resource ids
         * themselves. The row equal to mCurSearchType shows the check icon.
         */
        class FilterAdapter extends BaseAdapter{

            @Override
            public int getCount() {
                return mSearchTypesList.length;
            }

            @Override
            public Object getItem(int i) {
                return mSearchTypesList[i];
            }

            @Override
            public long getItemId(int i) {
                return mSearchTypesList[i];
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                Holder holder = null;
                if (view == null){
                    view = LayoutInflater.from(mContext).inflate(R.layout.search_filter_list_item, viewGroup , false);
                    holder = new Holder();
                    holder.title = (TextView) view.findViewById(R.id.text_view);
                    holder.selectedIcon = (ImageView) view.findViewById(R.id.selected_icon);
                    view.setTag(holder);
                }else{
                    holder = (Holder) view.getTag();
                }
                holder.title.setText(mSearchTypesList[i]);
                if (mSearchTypesList[i] == mCurSearchType) {
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedIcon.setVisibility(View.GONE);
                }
                return view;
            }

            class Holder{
                TextView title;
                ImageView selectedIcon;
            }

        }

    }

    /**
     * Records the type even before the first result arrives; swapData applies it then, because it
     * calls filterResult.
     */
    private void filterResultIfNeed(int type){
        if (type != mCurSearchType){
            mCurSearchType = type;
            if (mResultAdapter != null) {
                mResultAdapter.filterResult();
            }
        }
    }

    /**
     * Returns null for a null list. For "all" it returns the given list object itself; every other
     * type builds a new list in the original order. Office, PDF, audio, Markdown and image are
     * matched by file name; note and folder by entry metadata.
     */
    private List<YDocEntryMeta> getFilteredList(List<YDocEntryMeta> originList){
        List<YDocEntryMeta> retList = null;
        if (originList == null){
            retList = null;
        } else{
            retList = new ArrayList<YDocEntryMeta>();

            switch (mCurSearchType){

                case R.string.search_type_all:
                    retList = originList;
                    break;

                case R.string.search_type_note:
                    for(YDocEntryMeta meta : originList){
                        if (meta.getDomain() == YDocEntryMeta.EntryDomain.DOMAIN_NOTE){
                            retList.add(meta);
                        }
                    }
                    break;

                case R.string.search_type_office:
                    for(YDocEntryMeta meta : originList){
                        if (FileUtils.isOfficeFile(meta.getName())) {
                            retList.add(meta);
                        }
                    }
                    break;

                case R.string.search_type_pdf:
                    for(YDocEntryMeta meta : originList){
                        if (FileUtils.isPDFFile(meta.getName())) {
                            retList.add(meta);
                        }
                    }
                    break;

                case R.string.search_type_folder:
                    for(YDocEntryMeta meta : originList){
                        if (meta.isDirectory()){
                            retList.add(meta);
                        }
                    }
                    break;

                case R.string.search_type_audio:
                    for(YDocEntryMeta meta : originList){
                        if (FileUtils.isShorthandFile(meta.getName())){
                            retList.add(meta);
                        }
                    }
                    break;

                case R.string.search_type_markdown:
                    for(YDocEntryMeta meta : originList){
                        if (FileUtils.isMarkDownFile(meta.getName())){
                            retList.add(meta);
                        }
                    }
                    break;

                case R.string.search_type_image:
                    for(YDocEntryMeta meta : originList){
                        if (FileUtils.isImage(meta.getName())){
                            retList.add(meta);
                        }
                    }
                    break;

                // "Others" keeps only entries matched by none of the six checks above.
                case R.string.search_type_others:
                    for(YDocEntryMeta meta : originList){
                        String name = meta.getName();
                        if (meta.getDomain() != YDocEntryMeta.EntryDomain.DOMAIN_NOTE
                                && !FileUtils.isOfficeFile(name)
                                && !FileUtils.isPDFFile(name)
                                && !meta.isDirectory()
                                && !FileUtils.isShorthandFile(name)
                                && !FileUtils.isMarkDownFile(name)
                                && !FileUtils.isImage(name)){
                            retList.add(meta);
                        }
                    }
                    break;
            }
        }

        return retList;
    }

    /**
     * mResult holds the loader's totalList and visibleList; mDataList is the list currently
     * displayed. mIsInFilter decides which of the two lists filterResult starts from.
     */
    private class SearchResultAdapter extends BaseAdapter{
        private List<YDocEntryMeta> mDataList;
        private YDocSearchResult mResult;
        private boolean mIsInFilter = false;


        public SearchResultAdapter(){

        }

        /**
         * mDataList must point at visibleList before isInFilter is called, because that check
         * compares by identity. Example: 5 total and 3 visible gives true; 3 total and 3 visible
         * gives false.
         */
        public void swapData(YDocSearchResult searchResult){
            mResult = searchResult;
            mDataList = mResult.visibleList;
            mIsInFilter = isInFilter();
            filterResult();
        }

        /**
         * Makes the full list the base for all later filtering; called after the reading password
         * is verified.
         */
        public void cancelFilter(){
            mDataList = mResult.totalList;
            mIsInFilter = false;
            filterResult();
        }

        /**
         * True only when the two lists differ in size and the displayed list is the visible list
         * object itself. Once a type other than "all" is applied, mDataList is a new list, so this
         * returns false while mIsInFilter keeps its earlier value.
         */
        public boolean isInFilter(){
            return (((mResult.totalList == null ? 0 : mResult.totalList.size()) !=
                    (mResult.visibleList == null ? 0 : mResult.visibleList.size()))
                    && mDataList == mResult.visibleList);
        }

        @Override
        public int getCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        /**
         * Must be greater than every value getItemViewType returns (0, 1, 2, 5 or 6) for ListView
         * recycling to work.
         */
        @Override
        public int getViewTypeCount(){
            return 9;
        }

        @Override
        public YDocEntryMeta getItem(int i) {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The user's own image file gets type 2. The user's own note in detail mode gets type 1,
         * and other owned entries get type 0. Entries the user does not own get 5 in detail mode
         * and 6 otherwise.
         */
        @Override
        public int getItemViewType(int i) {
            int type = 1;
            YDocEntryMeta meta = getItem(i);
            if (meta.isMyData()) {
                if (meta.getDomain() == YDocEntryMeta.EntryDomain.DOMAIN_FILE && FileUtils.isImage(meta.getName())) {
                    type = 2;
                } else if (YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL == YDocGlobalListConfig.getInstance().getBrowserListMode() && meta.getDomain() == YDocEntryMeta.EntryDomain.DOMAIN_NOTE) {
                    type = 1;
                } else {
                    type = 0;
                }
            } else {
                type = (YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL == YDocGlobalListConfig.getInstance().getBrowserListMode()) ? 5 : 6;
            }
            return type;
        }

        /**
         * A recycled view already has the right type, because the ListView reuses views by
         * getItemViewType. In create-time sort mode, the time text is replaced with the creation
         * time.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null){
                view = YDocItemViewFactory.newInstance(getLayoutInflater() , getItemViewType(i) , viewGroup);
            }
            YNoteFontManager.setTypeface(view);
            YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) view.getTag();
            YDocEntryMeta meta = getItem(i);
            holder.setData(meta, false);
            if (YDocGlobalListConfig.getInstance().getBrowserSortMode() == YDocGlobalListConfig.SortMode.SORT_BY_CREATE_TIME) {
                holder.mTime.setText(StringUtils.getPrettyTime(meta.getCreateTime()));
            }
            String rawTitle = meta.getName();
            // When searching the collection's real folder, its direct children whose name is a key
            // in ICON_MAP get that icon.
            if (mRealEntryId != null && mRealEntryId.equals(mYNote.getExternalFolderId()) && mRealEntryId.equals(mSearchDirId)
                && mRealEntryId.equals(meta.getParentId()) && MyCollectionConsts.ICON_MAP.containsKey(rawTitle)) {
                holder.mType.setImageDrawable(getResources().getDrawable(MyCollectionConsts.ICON_MAP.get(rawTitle)));
            }
            return view;
        }

        /**
         * Filters on a background thread, then on the UI thread replaces mDataList, shows or hides
         * the empty view, notifies the list and refreshes the top bar. mIsInFilter and
         * mCurSearchType are read when the task runs, not when it is started.
         */
        public synchronized void filterResult(){
            new AsyncTask<Void , Long , Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    final List<YDocEntryMeta> listData = getFilteredList(mIsInFilter ? SearchResultAdapter.this.mResult.visibleList : SearchResultAdapter.this.mResult.totalList);

                    YDocGlobalSearchAcitivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataList = listData;
                            if (mDataList != null && !mDataList.isEmpty()) {
                                onResultEmpty(false);
                            } else {
                                onResultEmpty(true);
                            }
                            notifyDataSetChanged();
                            mSearchController.setEncryptLayoutVisible(mIsOffline ? (mResultAdapter.getCount() > 0) : isInFilter());
                            mSearchController.setCheckAllVisibleOffline(isInFilter());
                        }
                    });
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Lets the tag adapter hand a clicked tag back to the controller, which opens it.
     */
    private interface OnTagRecyclerViewItemClickListener {

        void onItemClick(View view , Tag tag);

    }

    /**
     * Owns the tab bar, filter button, encrypt row, tag row and suggestion list. It also serves as
     * the loader callback for tag searches, whose results fill mTagDatas for the RecyclerView
     * adapter.
     */
    private class SearchTopController implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<Tag>>{
        View mTopView;
        Context mContext;

        // tabs
        View mTabLayout;
        View mFilterView;
        View mDividerTabLayout;
        Map<TAB_TYPE , View> mTabMap;

        // search result top layout
        View mSearchResultTopView;
        // encrypt layout
        View mEncryptLayout;
        TextView mEncryptCheckAllView;
        TextView mEncryptDetailView;
        View mDividerEncryptTabLayout;

        // tag
        LinearLayout mTagResultLayout;
        View mDividerTagResultLayout;
        List<Tag> mTagDatas;
        RecyclerView mTagRecyclerView;
        TagRecyclerAdapter mTagRecyclerAdapter;

        /**
         * Same value as the activity's key, but used only in the tag loader's bundles.
         */
        private static final String BUNDLE_KEYWORD = "bundle_keyword";
        private static final int TAG_LOADER = 80001;

        public SearchTopController(Context context, View rootView) {
            mContext = context;
            mTopView = rootView;

            mTabLayout = mTopView.findViewById(R.id.tab_layout);
            mFilterView = mTabLayout.findViewById(R.id.filter);
            mFilterView.setOnClickListener(this);
            mDividerTabLayout = mTopView.findViewById(R.id.divider_tab_layout);

            mTabMap = new HashMap<TAB_TYPE, View>();
            mTabMap.put(TAB_TYPE.TAB_CURRENT_DIR, mTabLayout.findViewById(R.id.tab_current_dir));
            mTabMap.get(TAB_TYPE.TAB_CURRENT_DIR).setOnClickListener(this);
            mTabMap.put(TAB_TYPE.TAB_ALL, mTabLayout.findViewById(R.id.tab_all));
            mTabMap.get(TAB_TYPE.TAB_ALL).setOnClickListener(this);
            mTabMap.put(TAB_TYPE.TAB_FAVORITE, mTabLayout.findViewById(R.id.tab_favorite));
            mTabMap.get(TAB_TYPE.TAB_FAVORITE).setOnClickListener(this);

            mSearchResultTopView = mTopView.findViewById(R.id.search_result_top_area);
            mEncryptLayout = mSearchResultTopView.findViewById(R.id.encryption_layout);
            mEncryptDetailView = (TextView) mEncryptLayout.findViewById(R.id.detail);
            mEncryptCheckAllView = (TextView) mEncryptLayout.findViewById(R.id.check_all);
            mDividerEncryptTabLayout = mSearchResultTopView.findViewById(R.id.divider_encrypt_layout);
            mEncryptLayout.setOnClickListener(this);

            // tag
            mTagResultLayout = (LinearLayout) mSearchResultTopView.findViewById(R.id.tag_layout);
            mDividerTagResultLayout = mSearchResultTopView.findViewById(R.id.divider_tag_layout);
            // The horizontal tag list is built in code and added into the tag layout; items after
            // the first are spaced by an integer resource.
            mTagRecyclerView = new RecyclerView(mContext);
            mTagRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mTagRecyclerView.setLayoutManager(layoutManager);
            mTagRecyclerView.addItemDecoration(new SpaceItemDecoration(getResources().getInteger(R.integer.tag_horizontal_interval_space)));
            mTagRecyclerAdapter = new TagRecyclerAdapter();
            mTagRecyclerAdapter.setOnItemClickListener(new OnTagRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View view, Tag tag) {
                    if (tag != null) {
                        mLogRecorder.addTime("TagClickTimes");
                        mLogReporter.addLog(LogType.ACTION, "TagClick");
                        YdocUtils.intentOpenTag(YDocGlobalSearchAcitivity.this, YDocGlobalSearchAcitivity.this, tag.getId(), tag.getName(), 0);
                    }
                }
            });
            mTagRecyclerView.setAdapter(mTagRecyclerAdapter);
            mTagResultLayout.addView(mTagRecyclerView);
            // Started with a null bundle, so TagSearchLoader gets a null keyword and returns null.
            // onLoadFinished ignores that, and the tag row stays as set until queryTag runs.
            getLoaderManager().initLoader(TAG_LOADER , null , this);

            initSuggestionListView();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.tab_current_dir:
                    mLogRecorder.addTime("ClickCurrentFolderTimes");
                    mLogReporter.addLog(LogType.ACTION, "ClickCurrentFolder");
                    onTabSelected(TAB_TYPE.TAB_CURRENT_DIR , true);
                    break;
                case R.id.tab_all:
                    mLogRecorder.addTime("ClickAllFoldersTimes");
                    mLogReporter.addLog(LogType.ACTION, "ClickAllFolders");
                    onTabSelected(TAB_TYPE.TAB_ALL , true);
                    break;
                case R.id.tab_favorite:
                    mLogRecorder.addTime("ClickStarredTimes");
                    mLogReporter.addLog(LogType.ACTION, "ClickStarred");
                    onTabSelected(TAB_TYPE.TAB_FAVORITE , true);
                    break;
                case R.id.filter:
                    mLogRecorder.addTime("ClickFilterTimes");
                    mLogReporter.addLog(LogType.ACTION, "ClickFilter");
                    onFilterClick();
                    break;
                // The encrypt row opens the password check only while the results are filtered.
                case R.id.encryption_layout:
                    if (mResultAdapter.isInFilter())
                        onCheckAllClick();
                    break;
            }
        }

        /**
         * mCurTab is updated before the search, so query() uses the new tab. A search runs only
         * when the tab actually changed and doSearch is true, and query() still skips an empty or
         * null query.
         */
        public void onTabSelected(TAB_TYPE tab , boolean doSearch){
            TAB_TYPE originTab = mCurTab;
            mCurTab = tab;
            for (TAB_TYPE type : mTabMap.keySet()){
                if (type == tab){
                    mTabMap.get(type).setSelected(true);
                    if (originTab != tab && doSearch)
                        startSearchOnline(mSearchQuery);
                } else{
                    mTabMap.get(type).setSelected(false);
                }
            }
        }

        private void onFilterClick(){
            mFilterView.setSelected(true);
            mFilterPopupWindow.show(mFilterView);
        }

        /**
         * The result comes back to onActivityResult under VERIFY_READING_PASSWORD.
         */
        private void onCheckAllClick() {
            Intent intent = new Intent(YDocGlobalSearchAcitivity.this, ReadingPasswordActivity.class);
            intent.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD);
        }

        // 处理搜索建议
        private void initSuggestionListView(){
            mSuggestionListView = (ListView) findViewById(R.id.suggestion_list);
            YNoteFontManager.setTypeface(mSuggestionListView);
            mSuggestionFooterView = getLayoutInflater().inflate(R.layout.suggestions_list_footer_view , mSuggestionListView , false);
            YNoteFontManager.setTypeface(mSuggestionFooterView);
            mSuggestionFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSuggestionBox.clearHistory();
                    setSuggestionListVisibility(false);
                }
            });
            mSuggestionListView.addFooterView(mSuggestionFooterView);
            mSuggestionAdapter = new SuggestionAdapter(YDocGlobalSearchAcitivity.this , null);
            mSuggestionListView.setAdapter(mSuggestionAdapter);
            mSuggestionListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    mLogRecorder.addTime("KeyWordsClickTimes");
                    mLogReporter.addLog(LogType.ACTION, "KeyWordsClick");
                    mIsSuggestionClicked = true;
                    SuggestionAdapter.SuggestionHoder holder = (SuggestionAdapter.SuggestionHoder) view.getTag();
                    mSearchWrapper.setQuery(holder.query);
                    setSuggestionListVisibility(false);
                    mSearchQuery = holder.query;
                    mSearchWrapper.clearFocusForInput();
                }
            });
            setSearchResultTopViewVisible(false);
        }

        private void setSuggestionListVisibility(boolean visible){
            mSuggestionListView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setCurrentTabVisible(boolean visible){
            mTabMap.get(TAB_TYPE.TAB_CURRENT_DIR).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * The divider follows the layout's visibility.
         */
        public void setEncryptLayoutVisible(boolean visible){
            mEncryptLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            mDividerEncryptTabLayout.setVisibility(mEncryptLayout.getVisibility());
        }

        public void setTagResultLayoutVisible(boolean visible){
            mTagResultLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            mDividerTagResultLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setCheckAllVisibleOnline(boolean visible){
            mEncryptDetailView.setText(R.string.search_result_title_exclude_encrypt);
            mEncryptCheckAllView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Text table: visible and offline gives the "you may want find, exclude encrypt" text;
         * visible and online gives the "exclude encrypt" title; not visible gives the plain "you
         * may want find" text. The check-all link shows only when visible.
         */
        public void setCheckAllVisibleOffline(boolean visible){
            mEncryptDetailView.setText(visible ? (mIsOffline ? R.string.search_result_you_may_want_find_exclude_encrypt : R.string.search_result_title_exclude_encrypt): R.string.search_result_you_may_want_find);
            mEncryptCheckAllView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * The result top area and the suggestion list are mutually exclusive. Each time
         * suggestions are shown, the history is queried again and the old cursor is closed by
         * changeCursor. The footer is hidden when the cursor is null or empty.
         */
        public void setSearchResultTopViewVisible(boolean visible){
            mSearchResultTopView.setVisibility(visible ? View.VISIBLE : View.GONE);
            mSuggestionListView.setVisibility(visible ? View.GONE : View.VISIBLE);
            if (mSuggestionListView.getVisibility() == View.VISIBLE) {
                final Cursor cursor = mSuggestionBox.searchSuggest();
                mSuggestionAdapter.changeCursor(cursor);
                mSuggestionFooterView.setVisibility((cursor != null && cursor.getCount() > 0) ? View.VISIBLE : View.GONE);
            }
        }

        public void setFilterViewVisibile(boolean visibile){
            mFilterView.setVisibility(visibile ? View.VISIBLE : View.GONE);
        }

        public void setFilterViewState(boolean selected){
            mFilterView.setSelected(selected);
        }

        public int getTagResultCount() {
            return mTagDatas != null ? mTagDatas.size() : 0;
        }

        /**
         * restartLoader replaces any tag search still running, so only the latest keyword's tags
         * arrive.
         */
        public void queryTag(String KeyWord) {
            Bundle args = new Bundle();
            args.putString(BUNDLE_KEYWORD , KeyWord);
            getLoaderManager().restartLoader(TAG_LOADER , args , this);
        }

        @Override
        public Loader<List<Tag>> onCreateLoader(int i, Bundle bundle) {
            return new TagSearchLoader(mContext,
                    bundle != null ? bundle.getString(BUNDLE_KEYWORD) : null);
        }

        /**
         * A null list leaves the previous tags in place. Otherwise the tag row shows only for
         * TAB_ALL with the "all" type and at least one tag.
         */
        @Override
        public void onLoadFinished(Loader<List<Tag>> listLoader, List<Tag> tags) {
            if(tags != null){
                mTagDatas = tags;
                mTagRecyclerAdapter.notifyDataSetChanged();
                // 针对全部中的所有文件
                setTagResultLayoutVisible((mCurTab == TAB_TYPE.TAB_ALL
                        && mCurSearchType == R.string.search_type_all)
                        && !tags.isEmpty());
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Tag>> listLoader) {

        }


        /**
         * Adds the left gap to every item except position 0, so the first tag sits flush with the
         * start.
         */
        class SpaceItemDecoration extends RecyclerView.ItemDecoration{
            private int space;
            public SpaceItemDecoration(int space) {
                this.space = space;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if(parent.getChildPosition(view) != 0) {
                    outRect.left = space;
                }
            }
        }

        /**
         * Reads the controller's mTagDatas directly, so getItemCount follows the latest tag result
         * after notifyDataSetChanged.
         */
        class TagRecyclerAdapter extends RecyclerView.Adapter<TagRecyclerAdapter.TagHolder> implements View.OnClickListener{
            private OnTagRecyclerViewItemClickListener mOnItemClickListener = null;

            @Override
            public int getItemCount() {
                return mTagDatas != null ? mTagDatas.size() : 0;
            }

            @Override
            public void onBindViewHolder(TagHolder tagHolder, int i) {

                Tag tag = null;
                if (mTagDatas != null){
                    tag = mTagDatas.get(i);
                }
                if (tag != null){
                    tagHolder.title.setText(tag.getName());
                    // The Tag is stored on the title view for later lookup.
                    tagHolder.title.setTag(tag);
                }
            }

            @Override
            public TagHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_tag_item_view, null);
                TagHolder tHolder = new TagHolder(v);
                v.setOnClickListener(this);
                return tHolder;
            }

            public void setOnItemClickListener(OnTagRecyclerViewItemClickListener listener) {
                mOnItemClickListener = listener;
            }

            /**
             * Passes the clicked view's tag cast to Tag; the controller's listener ignores null.
             */
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view , (Tag) view.getTag());
                }
            }

            public class TagHolder extends RecyclerView.ViewHolder {
                protected TextView title;

                private TagHolder(View v) {
                    super(v);
                    title = (TextView) v.findViewById(R.id.title);
                }
            }
        }

    }

    /**
     * Looks up tags matching the keyword; a null keyword returns null without touching the data
     * source.
     */
    private static class TagSearchLoader extends AsyncTaskLoader<List<Tag>>{
        private String mKeyWord;
        public TagSearchLoader(Context context, String keyWord) {
            super(context);
            mKeyWord = keyWord;
        }

        @Override
        public List<Tag> loadInBackground() {
            return mKeyWord == null ? null : YNoteApplication.getInstance().getDataSource().getTagAccessor().getSearchTags(mKeyWord);
        }

        /**
         * forceLoad on every start means the tag search is not cached and runs again each time the
         * loader starts.
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }

    private class SearchSuggestionBox{

        private static final String QUERY = "query";
        private static final String DATE = "date";

        /**
         * Saves with a null second line, as one-line query mode requires, then trims the history
         * to the 10 newest rows.
         */
        public void saveRecentQuery(String query) {
            mSuggestions.saveRecentQuery(query, null);
            truncateHistory(10);
        }

        public void clearHistory() {
            mSuggestions.clearHistory();
        }

        /**
         * Returns at most the 10 newest queries, with " limit 10" appended to the sort order.
         * Columns are "query" and "_id", as SuggestionAdapter expects.
         */
        public Cursor searchSuggest() {
            ContentResolver cr = YDocGlobalSearchAcitivity.this.getContentResolver();
            Uri uri = Uri.parse("content://" + SearchSuggestProvider.AUTHORITY + "/suggestions");
            String orderBy = "date DESC";
            return cr.query(uri, new String[]{QUERY, "_id"}, /*selection*/null,
                    /*selectionArgs*/null, orderBy + " limit 10");
        }

        /**
         * A negative count throws, and 0 leaves the selection null, which deletes every row.
         * Otherwise, in SQLite "LIMIT -1 OFFSET n" selects every row after the n newest. Example:
         * with 12 rows and maxEntries 10, the 2 oldest are deleted.
         */
        private void truncateHistory(int maxEntries) {
            ContentResolver cr = getContentResolver();
            Uri uri = Uri.parse("content://" + SearchSuggestProvider.AUTHORITY + "/suggestions");
            if (maxEntries < 0) {
                throw new IllegalArgumentException();
            }
            try {
                String selection = null;
                if (maxEntries > 0) {
                    selection = "_id IN " + "(SELECT _id FROM suggestions" + " ORDER BY " + DATE + " DESC" + " LIMIT -1" + " OFFSET "
                            + String.valueOf(maxEntries)
                            + ")";
                }
                cr.delete(uri, selection, null);
            } catch (RuntimeException e) {
                L.e(LOG_TAG, "truncateHistory", e);
            }
        }
    }

    /**
     * Used after operations that change an entry in place; only redraws the current rows.
     */
    private class singleUpdateCallback implements YDocEntryOperator.OperateCallback {
        @Override
        public void operateEntry(YDocEntryMeta meta) {
            mResultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used after operations that can add or remove entries; re-runs the current search through the
     * wrapper.
     */
    private class refreshAllCallback implements YDocEntryOperator.OperateCallback {
        @Override
        public void operateEntry(YDocEntryMeta meta) {

            mSearchWrapper.startSearch();
        }
    }

}
