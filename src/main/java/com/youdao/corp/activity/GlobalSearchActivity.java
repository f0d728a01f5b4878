/*
 * Runs a search screen whose mode comes from the "search_mode" intent extra; if that extra is
 * missing, the activity finishes at once. Each non-empty change to the query text runs a
 * non-online search. Submitting a query or tapping a history tag runs an online search, which
 * first checks the network, shows the loading dialog and records the query in history. Both kinds
 * of search go through startSearch to one GlobalSearchTaskWrapper. Its listener copies the results
 * into the list behind the expandable adapter and expands every group. Clearing the query brings
 * back the history view, with tags reloaded from SearchSuggestionBox.
 */
package com.youdao.corp.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.youdao.corp.R;
import com.youdao.corp.adapter.GlobalSearchAdapter;
import com.youdao.corp.adapter.GlobalSearchTagAdapter;
import com.youdao.corp.data.GlobalSearchData;
import com.youdao.corp.data.SearchSuggestionBox;
import com.youdao.corp.task.GlobalSearchTaskWrapper;
import com.youdao.corp.ui.FlowLayout;
import com.youdao.corp.ui.SearchViewWrapper;
import com.youdao.corp.ui.TagFlowLayout;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchActivity extends LockableActivity {
    private ExpandableListView mSearchListView;
    private RelativeLayout mSearchHistoryView;
    /**
     * Shared by reference with mTagAdapter, so it is cleared and refilled in place rather than
     * replaced; a new list would leave the adapter showing the old one.
     */
    private List<String> mTagList;
    private View mClearHistoryView;
    private GlobalSearchTagAdapter mTagAdapter;
    private SearchSuggestionBox mSearchHistoryBox;
    private GlobalSearchAdapter mGlobalSearchContentAdapter;
    /**
     * Backing list handed to mGlobalSearchContentAdapter; updateResult and the empty-query path
     * change it in place for the same reason as mTagList.
     */
    private List<GlobalSearchData> mGlobalSearchDataList;
    private YNoteProgressDialog mLoadingDialog;
    private View mSearchView;
    private View mResultEmptyView;
    private SearchViewWrapper mSearchViewWrapper;
    private TagFlowLayout mTagFlowLayout;
    private ActionBar mActionBar;
    private Consts.SEARCH_MODE mSearchMode;
    /**
     * Query of the latest startSearch call, set before the task starts so updateResult can pass it
     * to the adapter with the results.
     */
    private String mSearchKeyword;
    private GlobalSearchTaskWrapper mSearchTaskWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);

        mActionBar = getActionBar();
        mActionBar.hide();

        mSearchMode = (Consts.SEARCH_MODE) getIntent().getSerializableExtra("search_mode");
        // Without a mode nothing is initialised, so the rest of the class can rely on a non-null
        // mSearchMode, view fields and task wrapper.
        if(mSearchMode == null){
            finish();
        } else {
            initViews();
            initData();
        }
    }

    private void initViews() {
        mSearchHistoryView = (RelativeLayout) findViewById(R.id.view_activity_global_search_history);
        mSearchHistoryView.setVisibility(View.VISIBLE);

        mSearchListView = (ExpandableListView) findViewById(R.id.lv_activity_global_search_content);
        // Together with the group click listener below, this stops groups from being collapsed by
        // the user; updateResult expands them all.
        mSearchListView.setGroupIndicator(null);
        mGlobalSearchDataList = new ArrayList<GlobalSearchData>();
        mGlobalSearchContentAdapter = new GlobalSearchAdapter(this, mGlobalSearchDataList);
        mSearchListView.setAdapter(mGlobalSearchContentAdapter);
        mSearchListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long id) {
                // Returning true marks the click as handled, so the list's default expand/collapse
                // toggle never runs.
                return true;
            }
        });
        mResultEmptyView = findViewById(R.id.rl_activity_global_search_empty);

        mSearchHistoryBox = new SearchSuggestionBox(this);
        mTagFlowLayout = (TagFlowLayout) findViewById(R.id.fl_activity_global_search_tag_list);
        // Has to run before the adapter is built, because the adapter receives mTagList itself; it
        // reads from mSearchHistoryBox, created just above.
        initTagList();
        mTagAdapter = new GlobalSearchTagAdapter(mTagList, this);
        mTagFlowLayout.setAdapter(mTagAdapter);
        mTagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Skips a position past the end of the current list, for example after the list
                // has been cleared.
                if (mTagList != null && mTagList.size() > position) {        // 再做一个保护
                    startSearch(mTagList.get(position), true);
                }
                return true;
            }
        });
        mClearHistoryView = findViewById(R.id.tv_activity_global_search_clear_history);
        mClearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored history, then empties the shared list in place so the tag
                // adapter redraws with no tags.
                mSearchHistoryBox.clearHistory();
                if (mTagList != null) {
                    mTagList.clear();
                    mTagAdapter.notifyDataChanged();
                }
            }
        });

        mLoadingDialog = new YNoteProgressDialog(this);
        mLoadingDialog.setMessage(getString(R.string.activity_global_searching));

        mSearchView = findViewById(R.id.view_activity_global_search_top_bar);
        mSearchViewWrapper = new SearchViewWrapper(mSearchView);
        mSearchViewWrapper.setSearchCallback(new SearchViewWrapper.SearchCallback() {
            @Override
            public void onStartSearch(String query) {
                startSearch(query, true);
            }

            @Override
            public void onQueryChange(String query, boolean onlyClick) {
                // Changes flagged onlyClick are ignored; otherwise each non-empty query runs a
                // non-online search, with no network check, dialog or history entry.
                if (!onlyClick) {
                    if (!TextUtils.isEmpty(query)) {
                        startSearch(query, false);
                    } else {
                        // An empty query returns to the history view, reloads the tags so queries
                        // saved since are shown, and drops stale results.
                        switchSearchView(false);
                        updateSearchTag();
                        mGlobalSearchDataList.clear();
                        mGlobalSearchContentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        mSearchViewWrapper.requestFocusForInput();
        initModeView(mSearchMode);      // 根据不同搜索模式进行View的展示
    }

    private void updateSearchTag() {
        initTagList();
        mTagAdapter.notifyDataChanged();
    }

    private void initModeView(Consts.SEARCH_MODE mode) {
        View introView = null;
        // Only GLOBAL mode adds a header to the result list; each of the three modes adds its own
        // intro layout below the introduction text, and any other mode adds nothing.
        if(mode == Consts.SEARCH_MODE.GLOBAL) {
            View listHeadView = getLayoutInflater().inflate(R.layout.activity_global_search_list_head,null);
            mSearchListView.addHeaderView(listHeadView);
            introView = getLayoutInflater().inflate(R.layout.activity_global_search_intro_global_mode, null);
        } else if(mode == Consts.SEARCH_MODE.FILE){
            introView = getLayoutInflater().inflate(R.layout.activity_global_search_intro_file_mode,null);
        } else if(mode == Consts.SEARCH_MODE.GROUP){
            introView = getLayoutInflater().inflate(R.layout.activity_global_search_intro_group_mode,null);
        }

        if(introView != null){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW,R.id.tv_activity_global_search_introduction);
            mSearchHistoryView.addView(introView,lp);
        }
    }

    private void initData(){
        mSearchTaskWrapper = new GlobalSearchTaskWrapper(this, mSearchMode, new GlobalSearchTaskWrapper.GlobalSearchListener() {
            @Override
            public void onSucceed(List<GlobalSearchData> globalSearchDatas, boolean isOnline) {
                // Only online results close the dialog and choose between the empty view and the
                // list; non-online results just refill the list and leave visibility as
                // switchSearchView set it.
                if(isOnline){
                    dismissDialog();
                    switchEmptyView(globalSearchDatas == null || globalSearchDatas.size() == 0);
                }
                updateResult(globalSearchDatas);
            }

            @Override
            public void onFailed() {
                dismissDialog();
            }
        });
    }

    private void switchEmptyView(boolean isEmpty){
        mResultEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mSearchListView.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
    }

    private void updateResult(List<GlobalSearchData> globalSearchDatas){
        // Refills the shared list instead of replacing it; a null result leaves the list empty.
        mGlobalSearchDataList.clear();
        if (globalSearchDatas != null) {
            for (GlobalSearchData globalSearchData : globalSearchDatas) {
                mGlobalSearchDataList.add(globalSearchData);
            }
        }
        mGlobalSearchContentAdapter.setSearchKeyword(mSearchKeyword);
        mGlobalSearchContentAdapter.notifyDataSetChanged();
        // 默认都展开
        int groupCount = mGlobalSearchContentAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            mSearchListView.expandGroup(i);
        }
    }

    private void dismissDialog(){
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void showDialog(){
        if(mLoadingDialog != null && !mLoadingDialog.isShowing()){
            mLoadingDialog.show();
        }
    }

    /**
     * true shows the result list and hides history, false does the reverse; both hide the empty
     * view, which only an online result can show again.
     */
    private void switchSearchView(Boolean isSwitch) {
        mSearchHistoryView.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        mSearchListView.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        mResultEmptyView.setVisibility(View.GONE);
    }

    private void startSearch(String query, boolean isOnline) {
        if (isOnline) {
            // With no network the method returns before changing any view, saving history or
            // starting a search.
            if(!mYNote.checkNetworkAvailable()){
                return;
            }
            showDialog();
            mSearchViewWrapper.clearFocusForInput();
            mSearchViewWrapper.setQuery(query);
            // Only online searches clear input focus, write the query back into the search view
            // and save it in history.
            mSearchHistoryBox.saveRecentQuery(query);       // 只有在线搜索才纳入计算
        }
        mSearchKeyword = query;
        switchSearchView(true);
        mSearchTaskWrapper.startSearch(query, isOnline);
    }

    @Override
    public void onDestroy() {
        if (mSearchTaskWrapper != null) {
            // The wrapper is null when onCreate finished early, hence the check.
            mSearchTaskWrapper.onDestroy();
        }
        super.onDestroy();
    }

    private void initTagList() {
        // The first call, from initViews, creates the list; later calls reuse it so the adapter
        // keeps the same reference.
        if (mTagList == null) {
            mTagList = new ArrayList<String>();
        } else {
            mTagList.clear();
        }

        List<String> historyTagList = mSearchHistoryBox.getSearchHistory();
        if (historyTagList != null) {
            for (int i = 0; i < historyTagList.size(); i++) {
                mTagList.add(historyTagList.get(i));
            }
        }
    }
}
