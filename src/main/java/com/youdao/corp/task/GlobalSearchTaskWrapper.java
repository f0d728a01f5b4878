/*
 * Runs one search across a local loader and several network tasks, merging results into six fixed
 * slots before reporting them. startSearch bumps a round id, resets the counters and slots, starts
 * the loader if enabled, and, when online, starts one network task per enabled type. Network
 * completions and loader entries both pass through handleResult. It merges by type and reports the
 * non-empty slots once every network task has answered and the loader, if used, has finished.
 * Offline searches pass the loader's list straight to the listener.
 */
package com.youdao.corp.task;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.youdao.corp.data.GlobalSearchData;
import com.youdao.corp.data.GlobalSearchMemberEntry;
import com.youdao.corp.loader.GlobalSearchLoader;
import com.youdao.corp.task.network.GetGlobalSearchDataTask;
import com.youdao.note.ui.config.Consts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 搜索任务封装类，包含ONLINE搜索和OFFLINE搜索
 */
public class GlobalSearchTaskWrapper {
    /**
     * Slot indexes into mResultArray; they fix the order of the reported list as group, comment,
     * message, file, task, member.
     */
    private static final int GROUP_POSITON = 0;
    private static final int COMMENT_POSITION = 1;
    private static final int MESSAGE_POSITION = 2;
    private static final int FILE_POSITION = 3;
    private static final int TASK_POSITION = 4;
    private static final int MEMBER_POSITION = 5;

    private static final int LOADER_SEARCH = 245557;

    private GlobalSearchListener mListener;
    private Activity mActivity;

    private Consts.SEARCH_MODE mSearchMode;
    private Context mContext;

    /**
     * mCurTaskNum counts the network tasks of the current round that have answered, whether they
     * succeeded or failed. mTotalTaskNum counts the tasks started. A combined result is only
     * reported when the two are equal.
     */
    private int mCurTaskNum = 0;
    private int mTotalTaskNum = 0;
    /**
     * Incremented on each startSearch. Every network task keeps the value it started with and
     * discards its answer once a newer round has begun.
     */
    private int mSearchId = 0;

    /**
     * All switches start false and are set once from the search mode. A mode not matched in
     * initSearchModeData therefore runs no search at all.
     */
    private boolean mIsEnableSearchMember = false;
    private boolean mIsEnableSearchLoader = false;
    private boolean mIsEnableSearchTask = false;
    private boolean mIsEnableSearchComment = false;
    private boolean mIsEnableSearchFile = false;
    private boolean mIsEnableSearchMessage = false;

    private boolean mIsOnline = false;
    /**
     * True when no local load is pending. It is cleared when a local load starts and set again in
     * onLoadFinished.
     */
    private boolean mIsLoadFinished = true;
    /**
     * Holds one slot per result type, indexed by the *_POSITION constants, and is recreated on
     * every startSearch.
     */
    private GlobalSearchData[] mResultArray;

    private LoaderManager.LoaderCallbacks<List<GlobalSearchData>> mSearchLoaderCallback = new LoaderManager.LoaderCallbacks<List<GlobalSearchData>>() {

        @Override
        public Loader<List<GlobalSearchData>> onCreateLoader(int id, Bundle args) {
            return new GlobalSearchLoader(mContext,args);
        }

        @Override
        public void onLoadFinished(Loader<List<GlobalSearchData>> loader, List<GlobalSearchData> data) {
            // With the listener cleared by onDestroy, a finished load does nothing, including
            // destroying the loader.
            if(mListener != null) {
                mIsLoadFinished = true;
                if (mIsOnline){
                   if (data != null){
                       for (GlobalSearchData searchData : data){
                           handleResult(searchData,true);
                       }
                   }
                   // An empty or null local result still calls handleResult once, so a round whose
                   // network tasks have all answered gets reported now. Example: 5 of 5 tasks
                   // done, loader returns nothing, handleResult(null, true) sees 5 == 5 and
                   // reports.
                   if (data == null || data.isEmpty()){
                       handleResult(null,true);
                   }

                } else {
                    // In offline mode the loader's list reaches the listener unmerged, with isEnd
                    // false.
                    mListener.onSucceed(data,false);
                }
                // Destroying the loader keeps the LoaderManager from restarting it, which would
                // rerun the query through forceLoad. The next search creates a new loader through
                // restartLoader.
                mActivity.getLoaderManager().destroyLoader(LOADER_SEARCH);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<GlobalSearchData>> loader) {

        }
    };

    /**
     * 传activity进来
     * @param activity
     */
    public GlobalSearchTaskWrapper(Activity activity, Consts.SEARCH_MODE searchMode, GlobalSearchListener globalSearchListener){
        this.mSearchMode = searchMode;
        this.mListener = globalSearchListener;
        this.mContext = activity;
        this.mActivity = activity;
        // 初始化各个搜索类型的开关
        initSearchModeData(searchMode);
    }

    /**
     * 初始化目标数据
     * @param searchMode
     */
    private void initSearchModeData(Consts.SEARCH_MODE searchMode){
        // Reads the field rather than the parameter; the constructor sets the field first, so both
        // hold the same mode. Only GLOBAL enables the local loader, members and tasks. FILE
        // searches comments and files, and GROUP searches comments, files and messages.
        if(mSearchMode == Consts.SEARCH_MODE.GLOBAL){
            mIsEnableSearchLoader = true;
            mIsEnableSearchMember = true;
            mIsEnableSearchTask = true;
            mIsEnableSearchComment = true;
            mIsEnableSearchFile = true;
            mIsEnableSearchMessage = true;

        } else if(mSearchMode == Consts.SEARCH_MODE.FILE) {
            mIsEnableSearchMember = false;
            mIsEnableSearchTask = false;
            mIsEnableSearchComment = true;
            mIsEnableSearchFile = true;
            mIsEnableSearchMessage = false;

        } else if (mSearchMode == Consts.SEARCH_MODE.GROUP) {
            mIsEnableSearchMember = false;
            mIsEnableSearchTask = false;
            mIsEnableSearchComment = true;
            mIsEnableSearchFile = true;
            mIsEnableSearchMessage = true;
        }
    }

    /**
     * 开始搜索
     * @param key   搜索关键字
     * @param isOnline 是否同时进行在线搜索
     */
    public void startSearch(String key, boolean isOnline){
        mIsOnline = isOnline;

        // A new id makes answers from earlier network tasks stale. Both counters and all slots
        // start empty for the new round.
        mSearchId++;
        mCurTaskNum = 0;
        mTotalTaskNum = 0;
        mResultArray = null;
        mResultArray = new GlobalSearchData[6];

        if (mIsEnableSearchLoader){
            // Cleared before the loader is requested, so handleResult holds back the report until
            // onLoadFinished sets it again.
            mIsLoadFinished = false;
            getOfflineData(key);
        }

        if (isOnline){
            getOnlineData(key);
        }
    }

    /**
     * 获取在线数据
     * @param searchKey
     */
    private void getOnlineData(String searchKey){
        // 成员
        if (mIsEnableSearchMember){
            // Type numbers match the cases in mergeResult: 2 member, 5 message, 4 task, 6 comment,
            // 3 file. In GLOBAL mode all five start, so mTotalTaskNum becomes 5.
            getSerachTask(2,searchKey);
        }

        // 消息
        if (mIsEnableSearchMessage){
            getSerachTask(5,searchKey);
        }

        // 任务
        if (mIsEnableSearchTask){
            getSerachTask(4,searchKey);
        }

        // 评论
        if (mIsEnableSearchComment){
            getSerachTask(6,searchKey);
        }

        // 文件
        if (mIsEnableSearchFile){
            getSerachTask(3,searchKey);
        }
    }

    /**
     * 获取离线数据
     * 通过loaderCallback 回调
     * @param searchKey
     */
    private void getOfflineData(String searchKey){
        Bundle bundle = new Bundle();
        // GlobalSearchLoader reads the keyword under this key. restartLoader replaces any earlier
        // local run under the same loader id.
        bundle.putString("search_keyword",searchKey);
        mActivity.getLoaderManager().restartLoader(LOADER_SEARCH, bundle, mSearchLoaderCallback);
    }

    /**
     * 搜索在线数据
     * @param searchType    搜索类型
     * @param searchKey 搜索关键字
     */
    private void getSerachTask(int searchType, String searchKey){
        // 总数加 1
        mTotalTaskNum++;
        // Captures the current round. A callback from an older round returns early, without
        // merging or counting.
        final int searchId = mSearchId;
        GetGlobalSearchDataTask task = new GetGlobalSearchDataTask(searchType, searchKey) {
            @Override
            protected void onSucceed(GlobalSearchData result) {
                if (searchId != mSearchId) {
                    return;
                }
                handleResult(result,false);
            }

            @Override
            protected void onFailed(Exception ex) {
                if (searchId != mSearchId) {
                    return;
                }
                // A failure counts as an answered task with no data, so the round can still
                // complete.
                handleResult(null,false);
            }
        };
        task.execute();
    }

    /**
     * 处理从本地loader回来的数据和从服务器回来的数据
     * @param result 网络或者本地搜索结果
     * @param isFromLoader 是否来自loader
     */
    private void handleResult(GlobalSearchData result,boolean isFromLoader){
        // Results are merged even when the round cannot be reported yet. Only network answers
        // advance mCurTaskNum; loader entries never change it.
        mergeResult(result);
        if (!isFromLoader){
            mCurTaskNum++;
        }
        if(mActivity != null && mListener != null && mCurTaskNum == mTotalTaskNum){
            /**
             * 是否包含离线搜索 且 离线搜索已经完成
             *   不包含 离线搜索 直接处理
             *   包含 离线搜索 判断是否完成
             *    离线搜索完成
             *    未完成
             */
            if(mIsEnableSearchLoader && mIsLoadFinished){
                processResult();
            } else if(!mIsEnableSearchLoader){
                processResult();
            }
        }
    }

    /**
     * Walks the slots in index order and skips slots that are null or whose child list is empty.
     * isEnd is true because this is the combined result of a finished round.
     */
    public void processResult(){
        int length = mResultArray.length;
        List<GlobalSearchData> resultList = new ArrayList<>();
        for (int i = 0; i < length; i++){
            if (mResultArray[i] != null){
                List<?> tmpList = mResultArray[i].getSearchDataChildList();
                if(tmpList != null && tmpList.size() > 0){
                    resultList.add(mResultArray[i]);
                }
            }
        }
        mListener.onSucceed(resultList,true);
    }

    /**
     * 依据数据类型处理数据
     * @param data
     */
    private void mergeResult(GlobalSearchData data){
        // A null result, from a failure or an empty local load, merges nothing. Types outside 1 to
        // 6 are dropped.
        if(data != null){
            int type = data.getSearchType();
            switch (type){
                case 6:
                    mergeDataToResult(COMMENT_POSITION,data);
                    break;

                case 5:
                    mergeDataToResult(MESSAGE_POSITION,data);
                    break;

                case 3:
                    mergeDataToResult(FILE_POSITION,data);
                    break;

                case 1:
                    mergeDataToResult(GROUP_POSITON,data);
                    break;

                case 2:
                    mergeDataToResult(MEMBER_POSITION,data);
                    break;

                case 4:
                    mergeDataToResult(TASK_POSITION,data);
                    break;
            }
        }
    }

    /**
     * A result whose child list is null leaves the slot untouched. Otherwise the new object takes
     * the slot, after its child list has been combined with that of any earlier occupant.
     */
    private void mergeDataToResult(int position,GlobalSearchData data){
        GlobalSearchData preData = mResultArray[position];
        List<?> curChildList = data.getSearchDataChildList();
        if(curChildList != null){
            if(preData != null){
                List<?> preChildList = preData.getSearchDataChildList();
                int type = data.getSearchType();
                data.setSearchDataChildList(mergeChildList(preChildList,curChildList, type));
            }
            mResultArray[position] = data;
        }
    }

    private List<?> mergeChildList(List<?> preList, List<?> curList, int type){
        // When there is no earlier list, the new list is returned as is.
        if(preList != null){
            if(curList == null){
                curList = preList;
            } else {
                int preLength = preList.size();
                int curLength = curList.size();

                switch (type){
                    // 成员：去重后按用户id排序
                    case 2:
                        // Earlier entries keep their order. New entries are appended unless
                        // List.contains, which relies on GlobalSearchMemberEntry equality, finds
                        // them already there. The whole list is then sorted by user id. Example:
                        // earlier [B], new [A, B] gives [B, A], which sorts to [A, B].
                        List<GlobalSearchMemberEntry> tmpMemberList = new ArrayList<>();
                        for (int i = 0; i < preLength; i++){
                            tmpMemberList.add((GlobalSearchMemberEntry) preList.get(i));
                        }

                        for (int i = 0; i < curLength; i++){
                            GlobalSearchMemberEntry member = (GlobalSearchMemberEntry) curList.get(i);
                            if (tmpMemberList.contains(member)) {
                                continue;
                            } else {
                                tmpMemberList.add(member);
                            }
                        }

                        Collections.sort(tmpMemberList,new Comparator<GlobalSearchMemberEntry>(){

                            @Override
                            public int compare(GlobalSearchMemberEntry lhs,
                                               GlobalSearchMemberEntry rhs) {
                                return lhs.getUserId().compareTo(rhs.getUserId());
                            }
                        });

                        curList = tmpMemberList;
                    break;

                    default:
                        curList = null;
                        break;
                }
            }
        }
        return curList;
    }

    /**
     * Running tasks and the loader are not stopped. Their results are still merged but are no
     * longer reported.
     */
    public void onDestroy(){
        this.mActivity = null;
        this.mListener = null;
    }

    public interface GlobalSearchListener {
        /**
         * isEnd is false for the loader's own list in offline mode and true for the merged list of
         * a completed round.
         */
        void onSucceed(List<GlobalSearchData> globalSearchDataList, boolean isEnd);
        void onFailed();
    }
}
