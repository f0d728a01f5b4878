/*
 * Shows a paged list of one type of search result within one group, using the type, group, total
 * count and keyword from the intent; if any is missing or zero, the activity finishes. Page 1 is
 * requested at creation behind a non-cancelable dialog. Each later page is requested when the pull
 * view reaches the bottom and fewer items are loaded than the total. The task listener appends
 * each page to the adapter's list, hides the footer and clears the pull view's loading flag. On
 * failure it steps the page number back, so the same page is asked for next time.
 */
package com.youdao.corp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.adapter.GlobalSearchDetailsAdapter;
import com.youdao.corp.data.GlobalSearchData;
import com.youdao.corp.task.GlobalSearchDetailsTaskWrapper;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.YoudaoPullView;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchDetailsActivity extends LockableActivity {
    private ListView mResultsListView;

    private View mHeadView;
    private View mFooterView;

    private int mSearchType;
    private Group mGroup;
    /**
     * Total result count from the intent; besides filling the header text, it caps paging in
     * refreshData.
     */
    private int mSearchChildNum = 0;
    private String mSearchKeyword;

    /**
     * Backing list shared with mAdapter; pages are appended to it, never replaced.
     */
    private List<Object> mSearchList;
    private GlobalSearchDetailsAdapter mAdapter;

    private YNoteProgressDialog mIsLoadingPd;

    private GlobalSearchDetailsTaskWrapper mTaskWrapper;
    /**
     * Page most recently requested; it starts at FIRST_PAGE_NUM, goes up before each bottom load
     * and goes back down when a later page fails.
     */
    private int mPageNum;
    private static final int FIRST_PAGE_NUM = 1;

    private YoudaoPullView mPullView;   // 分页加载数据操作

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search_details);
        Intent intent = getIntent();
        mSearchType = intent.getIntExtra("search_type", 0);
        mGroup = (Group) intent.getSerializableExtra("search_at_group");
        mSearchChildNum = intent.getIntExtra("search_result_num", 0);
        mSearchKeyword = intent.getStringExtra("search_keyword");
        if (mGroup == null || mSearchType == 0 || mSearchChildNum == 0 || TextUtils.isEmpty(mSearchKeyword)) {
            finish();
        } else {
            initViews();
            initData();
            setYNoteTitle(mGroup.getGroupName());
        }
    }

    private void initData() {
        mSearchList = new ArrayList<Object>();
        mAdapter = new GlobalSearchDetailsAdapter(this, mSearchList, mSearchType, mSearchKeyword);
        mResultsListView.setAdapter(mAdapter);
        mTaskWrapper = new GlobalSearchDetailsTaskWrapper(this, new GlobalSearchDetailsTaskWrapper.GlobalSearchdetailsListener() {
            @Override
            public void onSucceed(List<Object> searchList) {
                // Only the first page runs behind the dialog; later pages show the footer spinner
                // instead.
                if (mPageNum == FIRST_PAGE_NUM) {
                    dismissLoadingDialog();
                }
                mPullView.isLoadingData = false;
                
                mFooterView.setVisibility(View.GONE);
                if(searchList == null){
                    // A null page turns off bottom refresh for the rest of this screen.
                    mPullView.bottomRefreshEnable = false;
                } else {
                    for (Object o : searchList) {
                        mSearchList.add(o);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed() {
                dismissLoadingDialog();
                mPullView.isLoadingData = false;
                mFooterView.setVisibility(View.GONE);
                // Undoes the increment from refreshData so a retry asks for the same page; page 1
                // is never stepped below.
                if (mPageNum > FIRST_PAGE_NUM) {
                    mPageNum--;
                }
            }
        });
        showLoadingDialog();
        mPageNum = FIRST_PAGE_NUM;
        mTaskWrapper.startSearch(mSearchType, mSearchKeyword, mGroup.getGroupID(), mPageNum);
    }

    private void initViews() {
        initHeadView(mSearchType, mSearchChildNum);
        initFooterView();
        mResultsListView = (ListView) findViewById(R.id.lv_activity_global_search_details);
        // initViews runs before initData, so the header and footer are added before setAdapter,
        // which older ListView versions require.
        mResultsListView.addHeaderView(mHeadView);
        mResultsListView.addFooterView(mFooterView);
        mIsLoadingPd =new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
        initPullView();
    }

    private void initFooterView(){
        mFooterView = getLayoutInflater().inflate(R.layout.loading_view, null);
        mFooterView.setVisibility(View.GONE);
    }

    private void initPullView(){
        mPullView = (YoudaoPullView) findViewById(R.id.pull_view);
        mPullView.registerOnTouchByView(mResultsListView);
        mPullView.bottomRefreshEnable = true;
        mPullView.bottomReachListener = new YoudaoPullView.BottomReachListener() {
            @Override
            public boolean isReachBottom(YoudaoPullView pullView) {
                // Subtracts the header count so the index lines up with adapter items; for
                // example, with one header and 20 items, a last visible position of 20 gives 19 >=
                // 19, the bottom.
                return mResultsListView.getLastVisiblePosition() - mResultsListView.getHeaderViewsCount() >= mAdapter.getCount() - 1;
            }
        };
        mPullView.bottomRefreshListener = new YoudaoPullView.DataRefreshListener() {
            @Override
            public void refreshData(YoudaoPullView pullView) {
                int size = mAdapter.getCount();
                // For example, with 50 results and 20 loaded, the next page is requested; once 50
                // are loaded, nothing is requested. Either listener callback resets isLoadingData.
                if(size < mSearchChildNum){
                    mPullView.isLoadingData = true;
                    mPageNum ++;
                    mFooterView.setVisibility(View.VISIBLE);
                    mTaskWrapper.startSearch(mSearchType, mSearchKeyword,  mGroup.getGroupID(), mPageNum);
                }
            }
        };
    }

    private void initHeadView(int type, int searchNum){
        mHeadView = getLayoutInflater().inflate(R.layout.activity_global_search_details_head, null);
        TextView typeView = (TextView) mHeadView.findViewById(R.id.tv_activity_global_search_head_type);
        typeView.setText(GlobalSearchData.getChildTypeName(type));
        TextView resultNumView = (TextView) mHeadView.findViewById(R.id.tv_activity_global_search_head_result_num);
        // The format string takes the total result count from the intent.
        resultNumView.setText(String.format(getString(R.string.activity_global_search_item_total_result), searchNum));
    }

    public void showLoadingDialog(){
        if(mIsLoadingPd != null && !mIsLoadingPd.isShowing()){
            mIsLoadingPd.show();
        }
    }

    public void dismissLoadingDialog(){
        if(mIsLoadingPd != null && mIsLoadingPd.isShowing()){
            mIsLoadingPd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The wrapper is null when onCreate finished early, so the check avoids a null call.
        if (mTaskWrapper != null) {
            mTaskWrapper.onDestroy();
        }
        super.onDestroy();
    }
}
