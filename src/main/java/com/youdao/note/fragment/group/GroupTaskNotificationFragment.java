/*
 * Shows a paged list of group task notifications, keeping the display order as ids in
 * mNotificationIds and the notification objects in a map keyed by id. initData seeds the list from
 * the local data source and starts a loader whose background work, queryNotifications, either
 * reloads the newest page from the network or fetches the page older than the last shown item.
 * onLoadFinished merges that result into the id list, shows or removes the footer, and may chain
 * further loads. Pushed notifications arrive through onUpdate once initData has run. The adapter
 * renders each id by looking it up in the map.
 */
package com.youdao.note.fragment.group;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.loader.LoadRequest;
import com.youdao.note.task.group.PushCancelManager;
import com.youdao.note.task.network.group.taskmgmt.ListRecentGroupTaskNotificationTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.GroupFontPhotoImageView;
import com.youdao.note.ui.group.RoundGroupPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupTaskNotificationFragment extends YNoteFragment {

    /**
     * One id is used for both the first load and load-more; restartLoader on this id discards
     * whichever request was running.
     */
    private static final int LOAD_DATA_LOADER_ID = 1280;
    private static final String KEY_BUNDLE_LOADMORE = "key_bundle_loadmore";

    /**
     * Page size for the network request and the local query, and also the list length below which
     * onLoadFinished chains another load.
     */
    private static final int NUMBER_FOR_TASK_NOTIFICATION_TO_DISPLAY = 15;

    private PushCancelManager mPushCancelManager;
    private YNoteProgressDialog mIsLoadingPd;

    private View mEmptyView;
    private View mDataPageView;

    private ListView mListView;
    private View mFooterView;
    private GroupTaskNotificationListAdapter mAdapter;

    // indexed task notification
    private List<String> mNotificationIds;
    // orderless task notification
    private Map<String, GroupTaskNotification> mGroupTaskNotificationCache;

    private static final int MSG_LOAD_FAILED = 0x200;
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so failures reported
     * from the loader thread show their toast there. With network and a login the toast says
     * loading failed. Without network it reports a network error. With network but no login
     * nothing is shown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FAILED:
                    if (mYNote.isNetworkAvailable()) {
                        if (mYNote.isLogin()) {
                            UIUtilities.showToast(getApplicationContext(), R.string.failed_to_load);
                        }
                    } else {
                        UIUtilities.showToast(getYNoteActivity(), R.string.network_error);
                    }
                    break;
            }
        }
    };

    /**
     * Adapter position of the last visible row, set in onScroll. It equals the adapter count only
     * while the footer row is on screen.
     */
    private int mVisibleLastIndex = 0;
    private int mVisibleItemCount;
    private boolean mHasMoreData = true;
    /**
     * Set when onLoadFinished starts a load by itself, so the scroll-position restore is skipped
     * for that request's result.
     */
    private boolean mIsAutoLoad = false;
    private boolean mIsLoading = false;
    /**
     * Stays false until initData has run; onUpdate drops pushed notifications until then.
     */
    private boolean mInited = false;

    public GroupTaskNotificationFragment() {
        // Created here rather than in onCreate, so initData and notifyMsgRead can read the list at
        // any point in the lifecycle.
        mNotificationIds = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPushCancelManager = mYNote.getPushCancelManager();
        mGroupTaskNotificationCache = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_notification, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        initView();
    }

    @Override
    public void onUpdate(final int serviceId, final BaseData data, final boolean success) {
        // Pushes received before initData would be inserted ahead of the first page and then lost
        // when a reload replaces the list, so they are ignored.
        if (!mInited) {
            return;
        }

        switch (serviceId) {
            case Consts.DATA_TYPE.GROUP_TASK_NOTIFICATION:
                onNewOrUpdateNotificationComing(data, success);
                break;
            default:
                break;
        }
        super.onUpdate(serviceId, data, success);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dismissing the dialog is logged instead of propagated out of
        // onDestroy.
        try {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    private void initView() {
        mIsLoadingPd = new YNoteProgressDialog(getYNoteActivity());
        mIsLoadingPd.setMessage(getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);

        mAdapter = new GroupTaskNotificationListAdapter();

        mDataPageView = findViewById(R.id.has_notifications);
        mEmptyView = findViewById(R.id.has_no_notifications);

        mListView = (ListView)findViewById(R.id.group_notification_list);
        UIUtilities.setNeverOverScroll(mListView);
        mFooterView = getLayoutInflaterFromActivity().inflate(R.layout.list_loadmore, null);
        // The footer is added before setAdapter, which older ListView versions require.
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling stops with the footer as the last
                // visible row. Once the footer is removed the last index can no longer reach the
                // adapter count, so this never fires.
                if (mHasMoreData && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && mVisibleLastIndex == getItemCount()) {
                    // Offline, the footer is dropped but loadMore still runs; its failure keeps
                    // hasMore true and shows the network toast.
                    if (!mYNote.isNetworkAvailable()) {
                        hideLoadMoreView();
                    }
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 15 items the footer sits at position 15; firstVisibleItem 8 and
                // visibleItemCount 8 give 8 + 8 - 1 = 15, which matches getItemCount().
                mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1 ;
                mVisibleItemCount = visibleItemCount;
            }

            private int getItemCount() {
                return mAdapter == null ? 0 : mAdapter.getCount();
            }
        });
    }

    /**
     * Index 0 holds the newest notification. Its message time is passed to the push cancel manager
     * as the read mark. This runs after every full reload and can also be called from outside.
     */
    public void notifyMsgRead() {
        // 阅覽最新一筆
        if (mNotificationIds.size() > 0) {
            String id = mNotificationIds.get(0);
            GroupTaskNotification n = mGroupTaskNotificationCache.get(id);
            if (n != null) {
                mPushCancelManager.notifyTaskNotificationRead(n.getMsgTime());
            }
        }
    }

    private void showLoadMoreView() {
        // The footer is the only one this list adds, so a zero count means it is absent; this
        // keeps it from being added twice.
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mFooterView);
        }
    }

    private void hideLoadMoreView() {
        mListView.removeFooterView(mFooterView);
    }

    private void loadEmptyPage() {
        mEmptyView.setVisibility(View.VISIBLE);
        mDataPageView.setVisibility(View.GONE);
    }

    private void loadDataPage(){
        mDataPageView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        // Notifies the adapter directly, so this must run on the UI thread, as refreshView's
        // callers do.
        mAdapter.notifyDataSetChanged();
    }

    private void refreshView() {
        if (mNotificationIds != null && mNotificationIds.size()>0) {
            loadDataPage();
        } else {
            loadEmptyPage();
        }
    }

    /**
     * Called with each pushed GROUP_TASK_NOTIFICATION update. The map is written on the caller's
     * thread, but a new id is inserted into the list through mHandler, so the list is only changed
     * on the handler's thread.
     */
    private void onNewOrUpdateNotificationComing(BaseData data, boolean success) {
        if (success && data != null && data instanceof GroupTaskNotification) {
            GroupTaskNotification n = (GroupTaskNotification)data;
            final String id = n.getNotificationId();
            if (!mGroupTaskNotificationCache.containsKey(id)) {
                mGroupTaskNotificationCache.put(id, n);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Position 0 keeps newest-first order.
                        mNotificationIds.add(0, id);
                        notifyDataSetChanged();
                    }
                });
            } else if (n.getMsgTime() > mGroupTaskNotificationCache.get(id).getMsgTime()) {
                mGroupTaskNotificationCache.put(id, n);
                notifyDataSetChanged();
            }
        }
    }

    private void loadMore() {
        // Ignored while any load is running, so rapid scroll-idle events cannot queue duplicate
        // page requests.
        if (!mIsLoading) {
            mIsLoading = true;
            Bundle args = new Bundle();
            args.putBoolean(KEY_BUNDLE_LOADMORE, true);
            getLoaderManager().restartLoader(LOAD_DATA_LOADER_ID, args, mDataLoaderCallbasks);
        }
    }

    private LoaderManager.LoaderCallbacks<LoadRequest> mDataLoaderCallbasks = new LoaderManager.LoaderCallbacks<LoadRequest>() {
        @Override
        public Loader<LoadRequest> onCreateLoader(int id, final Bundle bundle) {
            // initData passes a null bundle, which means a full reload. Only loadMore sets the
            // flag.
            final boolean loadmore = bundle == null ? false : bundle.getBoolean(KEY_BUNDLE_LOADMORE);
            return new AsyncTaskLoader<LoadRequest>(getYNoteActivity()) {
                @Override
                public LoadRequest loadInBackground() {
                    // Set again on the loader thread, in case the loader is started without going
                    // through loadMore or initData.
                    mIsLoading = true;
                    return queryNotifications(loadmore);
                }

                @Override
                protected void onStartLoading() {
                    // Forces a load every time the loader starts, so no earlier result is ever
                    // delivered from the loader.
                    super.forceLoad();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<LoadRequest> loaderre, LoadRequest loadRequest) {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }

            mIsLoading = false;

            // A load-more page is appended after the ids already shown, including ones pushed
            // meanwhile. A reload replaces the list object. A null id list clears both the list
            // and the map.
            if (loadRequest != null) {
                int previousCount = mNotificationIds.size();
                if (loadRequest.datas != null && loadRequest.isLoadMore) {
                    mNotificationIds.addAll(loadRequest.datas);
                } else if (loadRequest.datas != null) {
                    mNotificationIds = loadRequest.datas;
                } else {
                    mNotificationIds.clear();
                    mGroupTaskNotificationCache.clear();
                }

                // Only a full reload marks the newest item read; appending older pages does not
                // change which item is newest.
                if (mNotificationIds.size() > 0 && !loadRequest.isLoadMore) {
                    notifyMsgRead();
                }

                mHasMoreData = loadRequest.hasMore;

                // While the fragment is hidden, views are not touched; the footer handling below
                // still runs.
                if (isVisible()) {
                    refreshView();
                    if (loadRequest.isLoadMore && !mIsAutoLoad) {
                        // load more并且不是自动加载，成功后让列表尾部停在刚刚停留的地方
                        mListView.setSelection(mVisibleLastIndex - mVisibleItemCount + 1);
                    }
                    mIsAutoLoad = false;
                }

                // A result shorter than one page (15) with more available triggers another load
                // straight away, unless a load-more added nothing. mIsAutoLoad marks it so that the scroll position is not restored
                // for this automatic request.
                if (mHasMoreData && mYNote.isNetworkAvailable()) {
                    // Example: a reload that returns 6 ids with hasMore true gives 6 < 15, so
                    // another page is fetched at once. Otherwise the footer is offered for scroll
                    // loading.
                    if (mNotificationIds.size() < NUMBER_FOR_TASK_NOTIFICATION_TO_DISPLAY
                            && !(loadRequest.isLoadMore && mNotificationIds.size() <= previousCount)) {
                        mIsAutoLoad = true;
                        loadMore();
                    } else {
                        showLoadMoreView();
                    }
                } else {
                    // No more data, or no network: the footer goes away, which also stops
                    // scroll-triggered loads.
                    hideLoadMoreView();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<LoadRequest> loader) {

        }

    };

    /**
     * Does nothing once the list holds any id. It must run after onActivityCreated, since it uses
     * the dialog and views made in initView. With no locally cached notifications it shows the
     * progress dialog, but only when online. Otherwise it shows the local newest page before the
     * network reply arrives.
     */
    public void initData() {
        if (mNotificationIds.isEmpty()) {
            if (!mDataSource.hasCachedGroupTaskNotificationCount()) {
                if (mYNote.isNetworkAvailable()) {
                    mIsLoadingPd.show();
                }
            } else {
                List<GroupTaskNotification> notifications = mDataSource
                        .getGroupTaskNotificationNewest(NUMBER_FOR_TASK_NOTIFICATION_TO_DISPLAY);
                mNotificationIds = cacheNotifications(notifications);
                notifyDataSetChanged();
            }

            if (!mIsLoading) {
                mIsLoading = true;
                Loader<LoadRequest> loader = getLoaderManager().getLoader(LOAD_DATA_LOADER_ID);
                // An existing loader is restarted so a fresh request runs; initLoader would reuse
                // the existing one.
                if (loader != null) {
                    getLoaderManager().restartLoader(LOAD_DATA_LOADER_ID, null, mDataLoaderCallbasks);
                } else {
                    getLoaderManager().initLoader(LOAD_DATA_LOADER_ID, null, mDataLoaderCallbasks);
                }
            }

            refreshView();
            mInited = true;
        }
    }

    /**
     * Returns only ids not yet in the map, in input order, and never null. Known ids are refreshed
     * in the map when newer but not returned, so they are not added to the list again. Example:
     * map holds A at 100, input is A at 120 and B at 90; the map then has A at 120 and the result
     * is [B].
     */
    private List<String> cacheNotifications(List<GroupTaskNotification> notifications) {
        List<String> ids = new ArrayList<>();

        if (notifications != null && notifications.size() != 0) {
            for (GroupTaskNotification n : notifications) {
                String id = n.getNotificationId();
                if (mGroupTaskNotificationCache.containsKey(id)) {
                    if (n.getMsgTime() > mGroupTaskNotificationCache.get(id).getMsgTime()) {
                        mGroupTaskNotificationCache.put(id, n); // notification update
                    }
                } else {
                    ids.add(id);
                    mGroupTaskNotificationCache.put(id, n);
                }
            }
        }

        return ids;
    }

    /**
     * Runs on the loader thread and fetches the newest page, starting from 0.
     */
    private List<String> reloadNotifications() {
        List<GroupTaskNotification>  notifications = null;
        ListRecentGroupTaskNotificationTask task = new ListRecentGroupTaskNotificationTask(0, NUMBER_FOR_TASK_NOTIFICATION_TO_DISPLAY) {
            @Override
            protected void onSucceed(List<GroupTaskNotification> result) {
                // A successful non-empty reply replaces the whole local store, so a later initData
                // shows this page. An empty reply leaves the store untouched.
                if (result != null && result.size() > 0) {
                    mDataSource.clearGroupTaskNotification();
                    for (GroupTaskNotification notification : result) {
                        mDataSource.insertOrUpdateGroupTaskNotification(notification);
                    }
                }
            }
        };

        notifications = task.syncExecute();

        // On failure the toast is posted and the local store's newest page is shown instead.
        if (!task.isSucceed()) {
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            notifications = mDataSource.getGroupTaskNotificationNewest(NUMBER_FOR_TASK_NOTIFICATION_TO_DISPLAY);
        }

        // Clearing the map first makes every fetched id new, so the returned list is the whole
        // page. The lock matches the one getView takes when reading the map.
        synchronized (mGroupTaskNotificationCache) {
            mGroupTaskNotificationCache.clear();
            return cacheNotifications(notifications);
        }
    }

    /**
     * Fetches the page older than oldestTimeStamp. It returns null on failure, an empty list on
     * success with no reply data, and otherwise the ids not already cached.
     */
    private List<String> loadMoreNotifications(long oldestTimeStamp) {
        List<GroupTaskNotification> notifications = null;
        ListRecentGroupTaskNotificationTask task = new ListRecentGroupTaskNotificationTask(oldestTimeStamp,
                NUMBER_FOR_TASK_NOTIFICATION_TO_DISPLAY);
        notifications = task.syncExecute();
        if (task.isSucceed()) {
            if (notifications == null) {
                return new ArrayList<>();
            }

            return cacheNotifications(notifications);
        } else {
            return null;
        }
    }

    /**
     * Runs on the loader thread and reads the id list and map that the UI thread also uses.
     */
    private LoadRequest queryNotifications(boolean isLoadMore) {
        LoadRequest result = new LoadRequest();
        result.isLoadMore = isLoadMore;

        if (isLoadMore) {
            String oldestId = null;
            long oldestTimeStamp = -1;
            if (mNotificationIds.size() > 0) {
                // The last id is the oldest shown; its message time is the cursor for the next
                // page.
                oldestId = mNotificationIds.get(mNotificationIds.size() - 1);
                GroupTaskNotification tmp = mGroupTaskNotificationCache.get(oldestId);
                if (tmp != null) {
                    oldestTimeStamp = tmp.getMsgTime();
                }
            }
            if (oldestTimeStamp != -1 && oldestId != null) {
                // Only the new page; onLoadFinished appends it to the list on screen, so ids
                // added there meanwhile are kept.
                result.datas = new ArrayList<>();
                // Non-empty page: hasMore is true. Empty page: paging ends. Failure: hasMore stays
                // true so the user can retry by scrolling, and the toast is posted.
                List<String> moreData = loadMoreNotifications(oldestTimeStamp);
                if (moreData != null) {
                    if (moreData.size() > 0) {
                        result.datas.addAll(moreData);
                        result.hasMore = true;
                    } else {
                        result.hasMore = false;
                    }
                } else {
                    result.hasMore = true;
                    mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            } else {
                // With no usable cursor, load-more becomes a full reload. Clearing isLoadMore
                // makes onLoadFinished replace the list and mark the newest item read.
                result.datas = reloadNotifications();
                result.isLoadMore = false;
                result.hasMore = result.datas != null && result.datas.size() > 0;
            }
        } else {
            result.datas = reloadNotifications();
            // A non-empty first page is assumed to have more behind it; the next load-more
            // returning nothing sets hasMore false.
            result.hasMore = result.datas != null && result.datas.size() > 0;
        }

        return result;
    }

    /**
     * Posts to the ListView so the refresh runs on the UI thread, whichever thread calls this. It
     * does nothing before initView has assigned mListView.
     */
    private void notifyDataSetChanged() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Rows come from mNotificationIds, so the count follows that list. The item id is just the
     * position.
     */
    private class GroupTaskNotificationListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNotificationIds.size();
        }

        @Override
        public String getItem(int position) {
            return mNotificationIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds one row's child views and the notification last bound to them.
         */
        private class Holder {
            public RoundGroupPhotoImageView mHeadImage;
            public GroupFontPhotoImageView mFontHeadImage;
            public ImageView mOrgGroupFlagImage;
            public TextView mTaskName;
            public TextView mTime;
            public TextView mTitle;
            public GroupTaskNotification mGroupTaskNotification;

            public Holder(View rootView) {
                if (rootView != null) {
                    mHeadImage = (RoundGroupPhotoImageView) rootView.findViewById(R.id.head_image);
                    mFontHeadImage = (GroupFontPhotoImageView) rootView.findViewById(R.id.font_head_view);
                    mOrgGroupFlagImage = (ImageView) rootView.findViewById(R.id.flag_org);
                    mTitle = (TextView) rootView.findViewById(R.id.title);
                    mTime = (TextView) rootView.findViewById(R.id.time_str);
                    mTaskName = (TextView) rootView.findViewById(R.id.task_name);
                }
            }

            /**
             * The group comes from the local data source; if it is absent there, a Group is built
             * from the notification's own id, photo and name.
             */
            public void setContent(GroupTaskNotification groupTaskNotification) {
                mGroupTaskNotification = groupTaskNotification;
                mTime.setText(StringUtils.getPrettyTime3(mGroupTaskNotification.getMsgTime()));
                mTaskName.setText(mGroupTaskNotification.getTaskName());

                Group group = mDataSource.getGroupById(groupTaskNotification.getGroupId());
                if (group == null) {
                    group = new Group();
                    group.setGroupID(groupTaskNotification.getGroupId());
                    group.setPhoto(groupTaskNotification.getGroupPhoto());
                    group.setGroupName(groupTaskNotification.getGroupName());
                }
                // A custom photo shows the round image view; a default photo shows the font-based
                // head view instead.
                if (!group.isDefaultPhoto()) {
                    mHeadImage.setVisibility(View.VISIBLE);
                    mFontHeadImage.setVisibility(View.GONE);
                    mHeadImage.load(group, true);
                } else {
                    mHeadImage.setVisibility(View.GONE);
                    mFontHeadImage.setVisibility(View.VISIBLE);
                    mFontHeadImage.load(group);
                }
                mOrgGroupFlagImage.setVisibility(group.isOrgGroup() ? View.VISIBLE : View.GONE);

                // Expired-task notifications show the task name in red; every other type shows it
                // in bright grey.
                if (mGroupTaskNotification.getType() == GroupTaskNotification.TYPE_EXPIRE_TASK) {
                    mTaskName.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mTaskName.setTextColor(getResources().getColor(R.color.text_bright_grey));
                }
                GroupUserMeta masterMeta = mGroupTaskNotification.getApplier();
                String name;
                // The name is blank without an applier, and is the R.string.wo text when the
                // applier is the logged-in user. Only the finish-task title uses it.
                if (masterMeta == null) {
                    name = "";
                } else if (mYNote.getUserId_2().equals(masterMeta.getUserID())) {
                    name = getString(R.string.wo);
                } else {
                    name = masterMeta.getName();
                }
                switch (mGroupTaskNotification.getType()) {
                    case GroupTaskNotification.TYPE_ASSIGN_TASK:
                        mTitle.setText(R.string.assign_gtask_notification);
                        break;
                    case GroupTaskNotification.TYPE_FINISH_TASK:
                        mTitle.setText(StringUtils.formatString(R.string.finish_gtask_notification, name));
                        break;
                    case GroupTaskNotification.TYPE_DELETE_TASK:
                        mTitle.setText(R.string.delete_gtask_notification);
                        break;
                    case GroupTaskNotification.TYPE_EXPIRE_TASK:
                        mTitle.setText(R.string.expipe_gtask_notification);
                        break;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            GroupTaskNotification groupTaskNotification;
            String notificationId;
            notificationId = mNotificationIds.get(position);
            synchronized (mGroupTaskNotificationCache) {
                groupTaskNotification = mGroupTaskNotificationCache.get(notificationId);
            }
            // An id missing from the map, or a type that isKnownType rejects, gets the
            // unknown-type placeholder row.
            if (groupTaskNotification != null && GroupTaskNotification.isKnownType(groupTaskNotification.getType())) {
                convertView = inflater.inflate(R.layout.fragment_group_notification_list_item_task, parent, false);
                Holder holder = new Holder(convertView);
                holder.setContent(groupTaskNotification);
                convertView.setTag(holder);
            } else {
                convertView = inflater.inflate(R.layout.fragment_group_notification_list_item_unknown_type, parent, false);
            }
            return convertView;
        }
    }

}
