/*
 * Searches the entries of one directory for a typed keyword, suggests earlier queries while the
 * user types, and lets the user open the results or act on them. The host calls setSearchDirectory
 * to fix the directory, and the options menu builds the search box. Each query change reads the
 * recent-query provider for suggestions. Submitting a query saves it and restarts a loader. Its
 * result is placed in a list adapter under a header banner, while a progress dialog is shown and
 * dismissed around the load. Taps open results, and long presses start a menu of operations; after
 * an operation the rows are redrawn or the search runs again.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.provider.SearchSuggestProvider;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.data.OptMenuAdapter;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocSearchResult;
import com.youdao.note.datasource.database.DBUtils;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.loader.YDocSearchLoader;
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
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.util.List;

/**
 * Registered with the global list config from attach to detach, so a list-mode change reaches
 * onListConfigChanged while the fragment is attached.
 */
public class YDocSearchFragment extends YNoteFragment implements YDocGlobalListConfig.YDocListConfigListener {
    /**
     * Carries the submitted query from onStartSearch through the loader bundle to onCreateLoader.
     */
    private static final String BUNDLE_KEYWORD = "bundle_keyword";

    /**
     * One id serves restartLoader, destroyLoader after delivery and destroyLoader on dialog
     * dismissal, so a new search replaces any search still in flight.
     */
    private static final int LOADER_SEARCH = 8;

    /**
     * Width budget for the directory name in the search hint: an ASCII character costs one and any
     * other character costs two.
     */
    private static final int HINT_SIZE = 8;

    private YDocSearchViewWrapper mSearchWrapper;

    private SearchResultBanner mResultBanner;

    private ListView mSearchListView;

    private SearchResultAdapter mResultAdapter;

    private ListView mSuggestionListView;

    private SuggestionAdapter mSuggestionAdapter;

    private YDocEntryOperator mEntryOperator;

    private YDocEntrySharer mEntrySharer;

    private SearchSuggestionBox mSuggestionBox;

    private ProgressDialogFragment mSearchingDialog;

    /**
     * May be a real directory id or one of the dummy ids tested in initRealEntryId; it is passed
     * unchanged to the loader, the entry operator and the sharer.
     */
    private String mSearchDirId;

    /**
     * Compared with each result's parent id in getView to choose collection icons.
     */
    private String mRealEntryId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point mSearchDirId should already be set through setSearchDirectory; if it is
        // still null, initRealEntryId leaves mRealEntryId null.
        super.onActivityCreated(savedInstanceState);
        mSuggestionBox = new SearchSuggestionBox();
        mEntryOperator = new YDocEntryOperator(this);
        mEntrySharer = new YDocEntrySharer(this, null);
        initSearchListView();
        initSuggestionListView();
        initRealEntryId();
        // Triggers onCreateOptionsMenu, which creates mSearchWrapper; most search paths use that
        // wrapper, so they depend on the menu existing.
        setHasOptionsMenu(true);
    }

    private void initRealEntryId() {
        // Collection searches match their root entries against the external folder id. The
        // headline, favorite and shared dummy ids leave mRealEntryId null, and any other id is
        // used as is. The value is derived from mSearchDirId when the activity is created and
        // again whenever the directory is switched.
        if ("dummy_collection_id".equals(mSearchDirId)) {
            mRealEntryId = mYNote.getExternalFolderId();
        } else if (!"dummy_headline_id".equals(mSearchDirId) &&
                !"dummy_favorite_id".equals(mSearchDirId) &&
                !"dummy_my_shared_id".equals(mSearchDirId)) {
            mRealEntryId = mSearchDirId;
        } else {
            mRealEntryId = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a share flow that returns through the activity intent is
        // completed here.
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
        YDocGlobalListConfig.getInstance().unregisterYDocBrowser(this);
    }

    @Override
    public void onListConfigChanged(String key) {
        // Item view types depend on the list mode, so setting the adapter again makes the ListView
        // drop its recycled views. The first visible position is saved first and restored
        // afterwards so the scroll position is kept.
        if ("list_mode".equals(key)) {
            int firstVisiable = mSearchListView.getFirstVisiblePosition();
            mSearchListView.setAdapter(mResultAdapter);
            mSearchListView.setSelection(firstVisiable);
        }
    }

    private void initSearchListView() {
        mSearchListView = (ListView) findViewById(android.R.id.list);
        YNoteFontManager.setTypeface(mSearchListView);
        // Touching the results hides the suggestions and the keyboard. Returning false lets the
        // list still scroll and receive item clicks.
        mSearchListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSuggestionListVisibility(false);
                UIUtilities.hideSoftKeyboard(getActivity());
                return false;
            }
        });
        mSearchListView.setOnItemClickListener(mSearchItemClickListener);
        mSearchListView.setOnItemLongClickListener(mSearchItemLongClickListener);
    }

    private void initSuggestionListView() {
        mSuggestionListView = (ListView)findViewById(R.id.suggestion_list);
        YNoteFontManager.setTypeface(mSuggestionListView);
        // The footer reuses the suggestion row layout as a centred, opaque red "clear history"
        // row, and its own click listener handles the tap.
        View footerView = getLayoutInflaterFromActivity().inflate(R.layout.suggestions_list_item,
                mSuggestionListView, false);
        YNoteFontManager.setTypeface(footerView);
        TextView textView = (TextView)footerView.findViewById(R.id.suggestion_text_view);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xFFFF0000);
        textView.setText(R.string.menu_clear_search_history);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSuggestionBox.clearHistory();
                setSuggestionListVisibility(false);
                mLogRecorder.addTime("ClearSearchHistoryTimes");
            }
        });
        mSuggestionListView.addFooterView(footerView);
        // Starts with no cursor; onQueryChange supplies a cursor for each non-empty query.
        mSuggestionAdapter = new SuggestionAdapter(getActivity(), null);
        mSuggestionListView.setAdapter(mSuggestionAdapter);
        mSuggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder is attached in newView, and its query field is filled in bindView, so
                // the tapped text is read without touching the cursor.
                SuggestionAdapter.SuggestionHoder holder = (SuggestionAdapter.SuggestionHoder) view.getTag();
                mSearchWrapper.setQuery(holder.query);
                setSuggestionListVisibility(false);
                mSearchWrapper.clearFocusForInput();
                // Runs the chosen suggestion as a normal search through the wrapper.
                mSearchWrapper.startSearch();
                mLogRecorder.addTime("SearchHistoryTimes");
            }
        });
    }

    private void setSuggestionListVisibility(boolean visible) {
        mSuggestionListView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ydoc_search_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mEntryOperator.onDestory();
        // CursorAdapter.changeCursor closes the previous cursor, so this releases the last
        // suggestion cursor.
        mSuggestionAdapter.changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ydoc_search_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        // The menu can be built more than once. Only the first build focuses the input and sets
        // the directory hint; later builds wrap the new action view and attach the callback again.
        boolean isFirstCreate = (mSearchWrapper == null);
        mSearchWrapper = new YDocSearchViewWrapper(item.getActionView());
        if (isFirstCreate) {
            mSearchWrapper.requestFocusForInput();
            checkAndDisplayDirectoryName();
        }
        mSearchWrapper.setSearchCallback(new YDocSearchViewWrapper.SearchCallback() {

            @Override
            public void onStartSearch(String query) {
                mSearchWrapper.clearFocusForInput();
                // The query is saved before loading, so it appears in suggestions even if the
                // search is then dismissed.
                mSuggestionBox.saveRecentQuery(query);
                setSuggestionListVisibility(false);
                Bundle data = new Bundle();
                data.putString(BUNDLE_KEYWORD, query);
                // restartLoader discards any earlier loader with this id, so only the latest query
                // delivers a result.
                getLoaderManager().restartLoader(LOADER_SEARCH, data, fSearchLoaderCallback);
            }

            @Override
            public void onQueryChange(String query, boolean submit) {
                Cursor cursor = null;
                // An empty query clears the adapter with a null cursor. A non-empty query with
                // zero matches also hides the list because the count is checked.
                if (!TextUtils.isEmpty(query)) {
                    cursor = mSuggestionBox.searchSuggest(query);
                }
                mSuggestionAdapter.changeCursor(cursor);
                setSuggestionListVisibility(cursor != null && cursor.getCount() > 0);
            }
        });
    }

    private final LoaderManager.LoaderCallbacks<YDocSearchResult> fSearchLoaderCallback = new LoaderManager.LoaderCallbacks<YDocSearchResult>() {

        private String mKeyword;

        @Override
        public void onLoaderReset(Loader<YDocSearchResult> loader) {
        }

        @Override
        public void onLoadFinished(final Loader<YDocSearchResult> loader, YDocSearchResult result) {
            // The loader is destroyed as soon as it delivers, so it cannot deliver the same result
            // again; each search starts fresh through restartLoader.
            getLoaderManager().destroyLoader(LOADER_SEARCH);
            // The banner and adapter are created on the first result. addIfNeed runs before the
            // first setAdapter, because on platform versions before 4.4 a header must be added
            // before the adapter is set.
            if (mResultBanner == null) {
                mResultBanner = new SearchResultBanner();
            }
            mResultBanner.addIfNeed();
            if (mResultAdapter == null) {
                mResultAdapter = new SearchResultAdapter();
                mSearchListView.setAdapter(mResultAdapter);
            }
            mResultAdapter.swapData(result);
            // The count shown is the adapter's current list, which is the visible list right after
            // swapData.
            mResultBanner.showBanner(mResultAdapter.getCount(), mResultAdapter.isInFilter());

            // Show and dismiss are both posted to the main thread, which keeps the fragment
            // transactions out of the loader callbacks. The show is posted earlier, so it runs
            // before this dismissal.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    dismissSearchingDialog();
                }
            });
        }

        @Override
        public Loader<YDocSearchResult> onCreateLoader(int id, Bundle bundle) {
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    showSearchingDialog();
                }
            });
            mKeyword = bundle.getString(BUNDLE_KEYWORD);
            // The sort mode is read when the loader is created, so a sort change applies from the
            // next search on.
            return new YDocSearchLoader(getActivity(), mSearchDirId, mKeyword, false,
                    YDocGlobalListConfig.getInstance().getBrowserSortMode());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The entry operator and then the sharer get the result first; the switch runs only when
        // neither returns true.
        if (!mEntryOperator.onActivityResult(requestCode, resultCode, data)
                && !mEntrySharer.onActivityResult(requestCode, resultCode, data)) {
            switch (requestCode) {
                // VERIFY_READING_PASSWORD is the request code started from the banner's check-all
                // button. This branch is reached only when neither the entry operator nor the
                // sharer claimed the result.
                case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
                    if (Activity.RESULT_OK == resultCode) {
                        // After the password is verified, the full list, including filtered
                        // entries, is shown. isInFilter then returns false, which hides the
                        // check-all button and switches the banner text.
                        mResultAdapter.cancelFilter();
                        mResultBanner.showBanner(mResultAdapter.getCount(), mResultAdapter.isInFilter());
                    }
                    break;
                default:
                    break;
            }
        }
        // The superclass receives every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showSearchingDialog() {
        // A non-null reference means the previous dialog was not released. Each show must
        // therefore be followed by dismissSearchingDialog or by the dialog's onDismiss, which both
        // clear it.
        if (mSearchingDialog != null) {
            throw new IllegalStateException("OK, searching dialog shows twice in succession, bug and fix it!");
        }
        SearchingDialog dialog = new SearchingDialog();
        // Set only at creation; after the platform recreates the dialog mOwner is null, so
        // onDismiss touches no fragment.
        dialog.mOwner = this;
        mSearchingDialog = dialog;
        mSearchingDialog.show(getFragmentManager(), "searchingDialog");
    }

    /** The searching dialog; a named class, as the platform recreates dialog fragments by class. */
    public static class SearchingDialog extends ProgressDialogFragment {

        private YDocSearchFragment mOwner;

        public SearchingDialog() {
            super(true);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.dialog_searching_note);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // If the dialog is dismissed before a result arrives, destroying the loader drops the
            // pending search. After a normal load the loader is already destroyed.
            if (mOwner != null) {
                mOwner.mSearchingDialog = null;
                mOwner.getLoaderManager().destroyLoader(LOADER_SEARCH);
            }
        }
    }

    private void dismissSearchingDialog() {
        if (mSearchingDialog != null) {
            // dismiss runs only while the dialog is attached, but the reference is cleared in
            // either case so the next search can show a new dialog.
            if (mSearchingDialog.isAdded()) {
                mSearchingDialog.dismiss();
            }
            mSearchingDialog = null;
        }
    }

    public void setSearchDirectory(String dirEntryId) {
        mSearchDirId = dirEntryId;
        // A null id falls back to the root directory, so mSearchDirId is never null after this
        // call.
        if (mSearchDirId == null) {
            mSearchDirId = YdocUtils.getRootDirID();
        }
        // 已添加时重置搜索界面
        if (isAdded()) {
            initRealEntryId();
            checkAndDisplayDirectoryName();
            // Clears the query, empties any shown results and removes the banner header, leaving
            // the fragment ready for a search in the new directory.
            mSearchWrapper.setQuery("");
            mSearchWrapper.requestFocusForInput();
            if (mResultAdapter != null) {
                mResultAdapter.swapData(YDocSearchResult.emptyInstance());
            }
            if (mResultBanner != null) {
                mResultBanner.removeIfNeed();
            }
        }
    }

    private void checkAndDisplayDirectoryName() {
        String dirName = YdocUtils.resolveDirEntryTitle(mSearchDirId);
        // A null title means the directory cannot be resolved, so the user is told and the screen
        // closes.
        if (dirName == null) {
            UIUtilities.showToast(getActivity(), R.string.ydoc_dir_conflict_notice);
            finish();
        } else {
            // Trace: for the ASCII name "abcdefghij", count reaches 0 after eight characters and
            // -1 at the ninth (index 9), giving "abcdefgh...". For "abcdefgh" the loop ends with
            // count 0 and nothing is cut. Five non-ASCII characters take count 8→6→4→2→0→-2 at
            // index 5, which keeps four characters.
            int count = HINT_SIZE, index = 0, length = dirName.length();
            // 非ASCII字符按两个字符宽度计算
            while (count >= 0 && index < length) {
                --count;
                if (dirName.charAt(index++) > 127) {
                    --count;
                }
            }
            if (count < 0) {
                dirName = dirName.substring(0, index - 1) + "...";
            }
            mSearchWrapper.setSearchHint(String.format(getString(R.string.search_in_dir_format), dirName));
        }
    }

    /**
     * The field initializer calls getActivity, so an instance must be created only after the
     * fragment is attached, as onActivityCreated does.
     */
    private class SearchSuggestionBox {
        private SearchRecentSuggestions mSuggestions = new SearchRecentSuggestions(getActivity(),
                SearchSuggestProvider.AUTHORITY, 1);

        public void saveRecentQuery(String query) {
            mSuggestions.saveRecentQuery(query, null);
        }

        public void clearHistory() {
            mSuggestions.clearHistory();
        }

        public Cursor searchSuggest(String query) {
            ContentResolver resolver = getActivity().getContentResolver();
            Uri uri = Uri.parse("content://" + SearchSuggestProvider.AUTHORITY + "/suggestions");
            // The escaped input is placed inside a quoted LIKE pattern that declares '!' as its
            // escape character, and it matches anywhere in a stored query.
            query = DBUtils.escape(query);
            StringBuilder build = new StringBuilder();
            build.append("query").append(" like '%").append(query).append("%' escape '!'");
            // Newest queries come first. The returned cursor belongs to the suggestion adapter,
            // which closes it when the cursor is replaced.
            String sortOrder = "date" + " DESC";
            return resolver.query(uri, new String[] { "query" },
                    build.toString(), null, sortOrder);
        }
    }

    private static class SuggestionAdapter extends CursorAdapter {

        public SuggestionAdapter(Context context, Cursor c) {
            // Flags 0 register no auto-requery observer; new cursors arrive only through
            // changeCursor.
            super(context, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String query = new CursorHelper(cursor).getString("query");
            SuggestionHoder holder = (SuggestionHoder) view.getTag();
            holder.setData(query);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.suggestions_list_item, parent, false);
            YNoteFontManager.setTypeface(view);
            SuggestionHoder holder = new SuggestionHoder(view);
            view.setTag(holder);
            return view;
        }

        public static class SuggestionHoder {
            TextView itemView;
            String query;

            public SuggestionHoder(View view) {
                itemView = (TextView)view.findViewById(R.id.suggestion_text_view);
            }

            public void setData(String query) {
                this.query = query;
                itemView.setText(query);
            }
        }
    }

    /**
     * mDataList points either to the result's visibleList or to its totalList; swapData must run
     * before the other methods, because they read mResult.
     */
    private class SearchResultAdapter extends BaseAdapter {
        private YDocSearchResult mResult;

        private List<YDocEntryMeta> mDataList;

        public void swapData(YDocSearchResult result) {
            mResult = result;
            // Each new result starts filtered, showing the visible list.
            mDataList = mResult.visibleList;
            notifyDataSetChanged();
        }

        public void cancelFilter() {
            mDataList = mResult.totalList;
            notifyDataSetChanged();
        }

        public boolean isInFilter() {
            int totalSize = mResult.totalList == null ? 0 : mResult.totalList.size();
            int visibleSize = mResult.visibleList == null ? 0 : mResult.visibleList.size();
            // Compares references: with 10 total and 7 visible shown, the result is true. After
            // cancelFilter mDataList is the total list, giving false; when both sizes match, the
            // result is also false.
            return totalSize != visibleSize && mDataList == mResult.visibleList;
        }

        @Override
        public int getCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public int getViewTypeCount() {
            // Every value returned by getItemViewType (0, 1, 2, 5, 6) must be less than this count
            // for view recycling to work.
            return 9;
        }

        @Override
        public int getItemViewType(int position) {
            // Own image files give 2; other own entries give 0 unless they are notes in detail
            // mode, which keep 1. Entries that are not the user's own give 5 in detail mode and 6
            // otherwise.
            int viewType = 1;
            YDocEntryMeta meta = getItem(position);
            if (meta.isMyData()) {
                if (meta.getDomain() == YDocEntryMeta.EntryDomain.DOMAIN_FILE && FileUtils.isImage(meta.getName())) {
                    viewType = 2;
                } else if (YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL
                        != YDocGlobalListConfig.getInstance().getBrowserListMode()
                        || meta.getDomain() != YDocEntryMeta.EntryDomain.DOMAIN_NOTE) {
                    viewType = 0;
                }
            } else {
                viewType = (YDocGlobalListConfig.ListMode.LIST_MODE_DETAIL
                        == YDocGlobalListConfig.getInstance().getBrowserListMode()) ? 5 : 6;
            }
            return viewType;
        }

        @Override
        public YDocEntryMeta getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled view always comes from the same view type, so the holder stored in
                // its tag by the factory matches this row.
                convertView = YDocItemViewFactory.newInstance(getLayoutInflaterFromActivity(),
                        getItemViewType(position), parent);
            }
            YNoteFontManager.setTypeface(convertView);
            YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) convertView.getTag();
            YDocEntryMeta meta = getItem(position);
            holder.setData(meta, false);

            // 如果为创建时间排序，那么更新时间显示
            if (YDocGlobalListConfig.getInstance().getBrowserSortMode()
                    == YDocGlobalListConfig.SortMode.SORT_BY_CREATE_TIME) {
                // When sorting by creation time, the time column shows creation time, replacing
                // what setData wrote.
                holder.mTime.setText(StringUtils.getPrettyTime(meta.getCreateTime()));
            }

            // 如果是收藏夹的根目录下，使用对应的图标展示
            String entryTitle = meta.getName();
            // Only direct children of the collection root whose names are keys in ICON_MAP get a
            // special icon; mRealEntryId holds the external folder id here.
            if ("dummy_collection_id".equals(mSearchDirId)
                    && meta.getParentId() != null && meta.getParentId().equals(mRealEntryId)
                    && MyCollectionConsts.ICON_MAP.containsKey(entryTitle)) {
                holder.mType.setImageDrawable(getResources().getDrawable(
                        MyCollectionConsts.ICON_MAP.get(entryTitle)));
            }
            return convertView;
        }
    }

    private class SearchResultBanner {
        private final View mResultHeadView;

        private final View mCheckAll;

        private final TextView mDetail;

        /**
         * Stops the header from being added or removed twice on the list.
         */
        private boolean mHeadAdded;

        public SearchResultBanner() {
            mResultHeadView = getLayoutInflaterFromActivity().inflate(
                    R.layout.search_result_layout, mSearchListView, false);
            YNoteFontManager.setTypeface(mResultHeadView);
            mCheckAll = mResultHeadView.findViewById(R.id.check_all);
            mCheckAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens password verification; its result arrives in onActivityResult under
                    // the same request code.
                    Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
                    intent.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
                    startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD);
                }
            });
            mDetail = (TextView) mResultHeadView.findViewById(R.id.detail);
            mHeadAdded = false;
        }

        public void addIfNeed() {
            if (!mHeadAdded) {
                mSearchListView.addHeaderView(mResultHeadView);
                mHeadAdded = true;
            }
        }

        public void removeIfNeed() {
            if (mHeadAdded) {
                mSearchListView.removeHeaderView(mResultHeadView);
                mHeadAdded = false;
            }
        }

        /**
         * chechAll true shows the check-all button and chooses the encrypted-detail format; both
         * formats take the count.
         */
        public void showBanner(int showCount, boolean chechAll) {
            mCheckAll.setVisibility(chechAll ? View.VISIBLE : View.GONE);
            mDetail.setText(String.format(getString(chechAll ?
                            R.string.ydoc_search_encrypt_detail_format :
                            R.string.ydoc_search_detail_format),
                    showCount));
        }
    }

    private final AdapterView.OnItemClickListener mSearchItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header views carry no BaseHolder, so banner taps are ignored. The entry comes from
            // the holder, so the header's position offset does not matter.
            Object obj = view.getTag();
            if (obj instanceof YDocItemViewFactory.BaseHolder) {
                YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) obj;
                // 检查数据是否存在
                YDocEntryMeta checkMeta = mDataSource.getYDocEntryById(holder.mEntryMeta.getEntryId());
                if (checkMeta == null) {
                    UIUtilities.showToast(getActivity(), R.string.ydocfile_already_not_exist);
                } else {
                    mEntryOperator.performOperation(mSearchDirId, holder.mEntryMeta,
                            YDocEntryOperator.OP_OPEN, new YDocEntryOperator.OperateCallback() {

                        @Override
                        public void operateEntry(YDocEntryMeta meta) {
                            if (meta.isDirectory()) {
                                YdocUtils.intentOpenFolder(YDocSearchFragment.this, getActivity(), meta.getEntryId(),
                                        meta.getName(), null);
                            } else {
                                // 搜索结果的虚拟目录ID
                                String dummyDirId = "dummy_search_" + mSearchWrapper.getLastQuery();
                                YdocUtils.intentViewEntryDetail(YDocSearchFragment.this, getActivity(),
                                        meta, dummyDirId, null);
                            }
                        }
                    });
                }
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mSearchItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Object obj = view.getTag();
            if (obj instanceof YDocItemViewFactory.BaseHolder) {
                YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) obj;
                // 检查数据是否存在
                YDocEntryMeta checkMeta = mDataSource.getYDocEntryById(holder.mEntryMeta.getEntryId());
                if (checkMeta == null) {
                    UIUtilities.showToast(getActivity(), R.string.ydocfile_already_not_exist);
                } else {
                    // 如果是文件夹，没有登陆的情况下，是不允许操作的
                    if (!holder.mEntryMeta.isDirectory() || mYNote.isLogin()) {
                        showOperateMenu(holder.mEntryMeta);
                    }
                }
            }
            // Returns true even when no menu opens, so a long press never also fires a click.
            return true;
        }
    };

    private void showOperateMenu(final YDocEntryMeta meta) {
        YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(getActivity(),
                YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
        // The adapter builds the rows for this entry, and each row's item id is an OPT_ code that
        // the switch below dispatches on.
        final OptMenuAdapter menuAdapter = new OptMenuAdapter(getActivity(), meta);
        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                int optCode = YDocEntryOperator.OP_NONE;
                YDocEntryOperator.OperateCallback callback = null;
                // Offline, password and rename only change the entry itself, so the rows are
                // redrawn in place. Move and delete rerun the whole search, because the result set
                // may change. Share leaves optCode at OP_NONE. Save from share has no callback.
                switch ((int) menuAdapter.getItemId(which)) {
                    case OptMenuAdapter.OPT_OFFLINE:
                        optCode = YDocEntryOperator.OP_OFFLINE;
                        callback = new singleUpdateCallback();
                        break;
                    case OptMenuAdapter.OPT_PASSWORD:
                        optCode = YDocEntryOperator.OP_PASSWORD;
                        callback = new singleUpdateCallback();
                        break;
                    case OptMenuAdapter.OPT_RENAME:
                        optCode = YDocEntryOperator.OP_RENAME;
                        callback = new singleUpdateCallback();
                        break;
                    case OptMenuAdapter.OPT_MOVE:
                        optCode = YDocEntryOperator.OP_MOVE;
                        callback = new refreshAllCallback();
                        break;
                    case OptMenuAdapter.OPT_DEL:
                        optCode = YDocEntryOperator.OP_DEL;
                        callback = new refreshAllCallback();
                        break;
                    case OptMenuAdapter.OPT_SHARE:
                        // Sharing goes ahead for the user's own entries or a shared state of 0;
                        // otherwise the operator shows its hint instead.
                        if ((meta.isMyData()) || meta.getSharedState() == 0) {
                            mEntrySharer.shareYdocEntry(mSearchDirId, meta);
                        } else {
                            mEntryOperator.showInvalidSharedNoteHint(meta, null);
                        }
                        break;
                    case OptMenuAdapter.OPT_SAVE_FROM_SHARE:
                        optCode = YDocEntryOperator.OP_SAVE_FROM_SHARE;
                        break;
                    default:
                        break;
                }
                // Share, unmatched rows and any row that leaves OP_NONE run no operation here.
                if (optCode != YDocEntryOperator.OP_NONE) {
                    mEntryOperator.performOperation(mSearchDirId, meta, optCode, callback);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private class singleUpdateCallback implements YDocEntryOperator.OperateCallback {

        @Override
        public void operateEntry(YDocEntryMeta meta) {
            // Redraws the current rows, which read the updated entry objects.
            mResultAdapter.notifyDataSetChanged();
        }
    }

    private class refreshAllCallback implements YDocEntryOperator.OperateCallback {

        @Override
        public void operateEntry(YDocEntryMeta meta) {
            // Runs the current query again, so moved or deleted entries leave the list.
            mSearchWrapper.startSearch();
        }
    }

}
