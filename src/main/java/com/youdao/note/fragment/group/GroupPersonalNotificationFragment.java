/*
 * Shows the user's personal group notifications as a paged list: mentions in chat messages,
 * comments and task comments, and replies to comments. initData first fills the list from the
 * local store when it has cached entries, then starts a loader. The loader's background query
 * either refreshes the newest page from the server, falling back to the store, or fetches the page
 * after the last shown item. onLoadFinished merges the returned ids into mNotificationIds, and
 * notifications pushed through onUpdate are inserted at the top. The list holds only ids, and
 * every row is looked up in mGroupPersonalNotificationCache, so the ids and the cache must be
 * filled together.
 */
package com.youdao.note.fragment.group;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.group.GroupChatMsgSearchResultActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.loader.LoadRequest;
import com.youdao.note.task.group.PushCancelManager;
import com.youdao.note.task.network.ListGroupPersonalNotificationTask;
import com.youdao.note.task.network.ListRecentGroupPersonalNotificationTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人消息(个人消息通知页)
 *
 */
public class GroupPersonalNotificationFragment extends YNoteFragment implements
        LoaderManager.LoaderCallbacks<LoadRequest>, AbsListView.OnScrollListener {

    /**
     * Bundle key that marks a loader start as a load-more request; onCreateLoader treats a missing
     * bundle or key as a fresh reload of the newest page.
     */
    private static final String KEY_BUNDLE_LOADMORE = "loadMore";

    /**
     * Page size for every server and local-store query. It is also the threshold below which
     * onLoadFinished fetches another page on its own.
     */
    private static final int NUMBER_FOR_PERSONAL_NOTIFICATION_TO_DISPLAY = 15;

    // 限制：评论最大为100，任务名最大为10，文件名最大为10
    private static final int MAX_MSG = 100;
    /**
     * Text longer than this is cut to its first 97 characters plus "...", so it ends at exactly
     * 100 characters. For example, a 120-character reply becomes 97 + 3.
     */
    private static final int MAX_REPLAY = 100;
    /**
     * File names, and the task names shown through the same getFileName value, are cut to 7
     * characters plus "...". A 15-character name therefore shows as 10 characters.
     */
    private static final int MAX_FILENAME = 10;
    private static final int MAX_TASKNAME = 10;

    /**
     * Load-more row attached as the list footer. Its position is one past the last id, which
     * onScrollStateChanged uses to detect that the user reached the bottom.
     */
    private View mFooterView;
    private View mDataPageView;
    private ListView mListView;
    private View mEmptyView;
    /**
     * Ids in display order, newest first. The adapter reads this list directly. It is reassigned
     * or modified on the main thread (onLoadFinished and handler runnables), while
     * queryNotifications only reads it from the loader thread.
     */
    private List<String> mNotificationIds = new ArrayList<>();
    private GroupPersonalNotificationListAdapter mAdapter;
    /**
     * Position of the last visible row, footer included, as recorded by onScroll.
     */
    private int mVisibleLastIndex = 0;
    private int mVisibleItemCount;
    /**
     * Copied from the last LoadRequest.hasMore. It gates both scroll-triggered and automatic page
     * loads.
     */
    private boolean mHasMoreData = true;
    /**
     * Set when onLoadFinished starts a page load itself, so the following result does not move the
     * selection the user never scrolled to.
     */
    private boolean mIsAutoLoad = false;
    private boolean mIsLoading = false;
    /**
     * Loader id derived from the class, so every instance of this fragment uses the same id with
     * its LoaderManager.
     */
    private static final int LOADER = GroupPersonalNotificationFragment.class.hashCode();

    private YNoteProgressDialog mIsLoadingPd;
    /**
     * Stays false until initData has run once; onUpdate ignores all updates before that.
     */
    private boolean mInited = false;

    private PushCancelManager mPushCancelManager;
    /**
     * Notification objects keyed by notification id. The map is synchronized because the loader
     * thread writes it through cacheNotifications while the main thread reads it in getView, the
     * click listener and onUpdate.
     */
    private Map<String, GroupPersonalNotification> mGroupPersonalNotificationCache;

    /** 加载失败 */
    private static final int MSG_LOAD_FAILED = 10000;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FAILED:
                    // No network shows network_error; network plus login shows failed_to_load;
                    // network without login shows nothing.
                    if (mYNote.isNetworkAvailable()) {
                        if (mYNote.isLogin()) {
                            UIUtilities.showToast(getApplicationContext(), R.string.failed_to_load);
                        }
                    } else {
                        UIUtilities.showToast(getApplicationContext(), R.string.network_error);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPushCancelManager = mYNote.getPushCancelManager();
        // Wrapped so that single reads and writes from the loader thread and the main thread do
        // not corrupt the map. reLoadNotifications locks it explicitly for its multi-step update.
        mGroupPersonalNotificationCache = Collections.synchronizedMap(
                new HashMap<String, GroupPersonalNotification>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_notification, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        mIsLoadingPd = new YNoteProgressDialog(getActivity());
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);

        mAdapter = new GroupPersonalNotificationListAdapter();
        mDataPageView = findViewById(R.id.has_notifications);
        mEmptyView = findViewById(R.id.has_no_notifications);
        mListView = (ListView) findViewById(R.id.group_notification_list);
        UIUtilities.setNeverOverScroll(mListView);
        // The footer is inflated without a parent, because ListView gives it its own layout params
        // when it is added.
        mFooterView = this.getLayoutInflaterFromActivity().inflate(R.layout.list_loadmore, null);
        mListView.addFooterView(mFooterView);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the id count belong to the footer row, so a click on it
                // does nothing.
                if (position >= mNotificationIds.size()) {
                    return;
                }
                String notificationId = mNotificationIds.get(position);
                GroupPersonalNotification groupNotification = mGroupPersonalNotificationCache.get(notificationId);
                // The group is looked up only when the notification is cached. An uncached id
                // leaves both null, and the click is ignored.
                Group group = groupNotification != null
                        ? mDataSource.getGroupById(groupNotification.getGroupID()) : null;
                // 判断群消息ID是否合法, 合法则打开聊天消息搜索详情.
                if (groupNotification != null && groupNotification.getAtSrcId() != -1
                        && group != null) {
                    // Opens the chat search result only when the notification has a source chat
                    // message id (not -1) and its group exists locally. Other clicks do nothing.
                    Intent intent = new Intent(getYNoteActivity(), GroupChatMsgSearchResultActivity.class);
                    intent.putExtra("group", group);
                    intent.putExtra("chat_msg_id", groupNotification.getAtSrcId());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dismissing the dialog during teardown is logged instead of
        // propagating out of onDestroy.
        try {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // Before initData has run, every update is dropped, including types that would otherwise
        // go to the superclass.
        if (mInited) {
            switch (dataType) {
                case Consts.DATA_TYPE.GROUP_PERSONAL_NOTIFICATION: // 消息到达会触发
                    onNewOrUpdateNotificationComing(data, succeed);
                    break;
                default:
                    super.onUpdate(dataType, data, succeed);
                    break;
            }
        }
    }

    private void notifyDataSetChanged() {
        if (mListView != null) {
            // Posting to the ListView runs the adapter notification on the UI thread, whichever
            // thread calls this method.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 新消息通知到来后会触发新回调
     */
    private void onNewOrUpdateNotificationComing(Object data, boolean succeed) {
        final String newNotificationId;
        if (succeed && data != null && data instanceof GroupPersonalNotification) {
            GroupPersonalNotification notification = (GroupPersonalNotification) data;
            String id = notification.getNotificationID();
            // A known id keeps its place in the list. Its cached object is replaced only when the
            // incoming time is the same or later, so an older copy never overwrites a newer one.
            if (mGroupPersonalNotificationCache.containsKey(id)) {
                if (notification.getMsgTime() >= mGroupPersonalNotificationCache.get(id).getMsgTime()) {
                    mGroupPersonalNotificationCache.put(id, notification);
                }
                newNotificationId = null;
            } else {
                newNotificationId = id;
                mGroupPersonalNotificationCache.put(id, notification);
            }
        } else {
            newNotificationId = null;
        }
        // Only an id not seen before is inserted. The insert is posted to the handler so
        // mNotificationIds changes on the handler's thread, and index 0 keeps the list newest
        // first.
        if (!TextUtils.isEmpty(newNotificationId)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNotificationIds.add(0, newNotificationId);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reports the time of the first, newest, shown notification to the push cancel manager.
     * Nothing is reported when the list is empty or the first id has no cached object.
     */
    public void notifyMsgRead() {
        if (mNotificationIds.size() > 0) {
            String id = mNotificationIds.get(0);
            GroupPersonalNotification notification = mGroupPersonalNotificationCache.get(id);
            if (notification != null) {
                mPushCancelManager.notifyPersonalNotificationRead(notification.getMsgTime());
            }
        }
    }

    private void refreshView() {
        // Uses the data page whenever at least one id exists; otherwise it shows the empty view.
        if (mNotificationIds != null && mNotificationIds.size() > 0) {
            loadDataPage();
        } else {
            loadEmptyPage();
        }
    }

    /**
     * Only the ids are cleared; cached objects stay. An empty list lets the next initData run its
     * full load again.
     */
    public void clearData() {
        mNotificationIds.clear();
    }

    /**
     * Does nothing while ids are shown. With no locally cached count it shows the blocking
     * progress dialog, but only when a network is available. With a cached count it shows the
     * newest local page at once, and then the loader refreshes the list from the server.
     */
    public void initData() {
        if (mNotificationIds.isEmpty()) {
            if (!mDataSource.hasCachedGroupPersonalNotificationCount()) {
                if (mYNote.isNetworkAvailable()) {
                    mIsLoadingPd.show();
                }
            } else {
                List<GroupPersonalNotification> list = mDataSource
                        .getGroupPersonalNotificationNewest(NUMBER_FOR_PERSONAL_NOTIFICATION_TO_DISPLAY);
                mNotificationIds = cacheNotifications(list);
                notifyDataSetChanged();
            }
            if (!mIsLoading) {
                mIsLoading = true;
                // Under LoaderManager rules, initLoader on an existing loader would reuse it and
                // its last result. restartLoader discards the old loader so a fresh query runs.
                if (getLoaderManager().<LoadRequest>getLoader(LOADER) != null) {
                    getLoaderManager().restartLoader(LOADER, null, this);
                } else {
                    getLoaderManager().initLoader(LOADER, null, this);
                }
            }
            refreshView();
            mInited = true;
        }
    }

    private void loadMore() {
        if (!mIsLoading) {
            mIsLoading = true;
            Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_BUNDLE_LOADMORE, true);
            // Always restarts, so a new loader is built with the load-more flag in its arguments.
            getLoaderManager().restartLoader(LOADER, bundle, this);
        }
    }

    @Override
    public Loader<LoadRequest> onCreateLoader(int id, Bundle args) {
        // The flag is captured when the loader is built. Every load-more therefore needs a
        // restart, not a plain reload of the existing loader.
        final boolean loadMore = args != null ? args.getBoolean(KEY_BUNDLE_LOADMORE) : false;

        final Context context = getActivity();
        return new AsyncTaskLoader<LoadRequest>(context) {
            @Override
            public LoadRequest loadInBackground() {
                // The flag is set when a load is requested and again here, and cleared in onLoadFinished. It keeps
                // initData and loadMore from restarting a loader that is still running.
                mIsLoading = true;
                return queryNotifications(loadMore);
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Forcing a load on every start means each start runs a new query; this loader
                // never keeps or returns an earlier result.
                forceLoad();
            }
        };
    }

    /**
     * A null result only clears the loading flag; the progress dialog and the current list stay as
     * they are. A non-null datas replaces the whole id list for a fresh result and is appended for a
     * load-more result, which holds only the new ids. A null datas empties both the ids and the cache.
     */
    @Override
    public void onLoadFinished(Loader<LoadRequest> loader, LoadRequest data) {
        if (data == null) {
            mIsLoading = false;
            return;
        }
        if (mIsLoadingPd != null) {
            mIsLoadingPd.dismiss();
        }
        mIsLoading = false;
        if (data.datas != null && data.isLoadMore) {
            mNotificationIds.addAll(data.datas);
        } else if (data.datas != null) {
            mNotificationIds = data.datas;
        } else {
            mNotificationIds.clear();
            mGroupPersonalNotificationCache.clear();
        }

        // Reads are reported only after a fresh load that has ids, never after appending an older
        // page.
        if (mNotificationIds.size() > 0 && !data.isLoadMore) {
            notifyMsgRead();
        }

        mHasMoreData = data.hasMore;
        // Views are touched only while the fragment is visible. After an appended page, the
        // selection returns to the first row that was visible at the last scroll. For example,
        // last index 19 with 5 visible rows gives position 15, so the user's place is kept.
        if (isVisible()) {
            refreshView();
            if (data.isLoadMore && !mIsAutoLoad) {
                mListView.setSelection(mVisibleLastIndex - mVisibleItemCount + 1);
            }
            mIsAutoLoad = false;
        }

        // Without more data or without a network, the footer is removed so no further load can be
        // triggered by scrolling.
        if (mHasMoreData && mYNote.isNetworkAvailable()) {
            // While fewer than one page of ids (15) is shown, the next page is fetched
            // automatically instead of waiting for the user to scroll to the footer, unless a
            // load-more just failed.
            if (mNotificationIds.size() < NUMBER_FOR_PERSONAL_NOTIFICATION_TO_DISPLAY
                    && !(data.isLoadMore && (data.datas == null || data.datas.isEmpty()))) {
                // Marks the coming result as automatic so the selection is not moved when it
                // arrives.
                mIsAutoLoad = true;
                loadMore();
            } else {
                showLoadMoreView();
            }
        } else {
            hideLoadMoreView();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadRequest> loader) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer sits at index getItemCount(). For example, 15 ids put the footer at position
        // 15, and a load starts when scrolling stops with that row as the last one visible.
        int itemsLastIndex = getItemCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
        if (mHasMoreData && scrollState == SCROLL_STATE_IDLE && mVisibleLastIndex == lastIndex) {
            // When offline the footer is hidden, yet the load still runs. Its failure then posts
            // the network_error toast through the handler.
            if (!mYNote.isNetworkAvailable()) {
                hideLoadMoreView();
            }
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mVisibleItemCount = visibleItemCount;
        // For example, first visible row 10 with 6 rows visible gives a last visible index of 15.
        mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    private int getItemCount() {
        int count = 0;
        if (mAdapter != null) {
            count = mAdapter.getCount();
        }
        return count;
    }

    private void loadEmptyPage() {
        mEmptyView.setVisibility(View.VISIBLE);
        mDataPageView.setVisibility(View.GONE);
    }

    private void loadDataPage() {
        mDataPageView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        // The adapter is notified directly here, not posted, because refreshView is called on the
        // main thread from initData and onLoadFinished.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 从服务器重新拉取最新的个人消息，失败时读取本地缓存
     */
    private List<String> reLoadNotifications() {
        // Runs without an anchor (-1, null), so the server returns the newest page. A non-empty
        // success replaces the whole local store with that page, while an empty success leaves the
        // store as it was.
        ListRecentGroupPersonalNotificationTask task = new ListRecentGroupPersonalNotificationTask(
                -1, null, NUMBER_FOR_PERSONAL_NOTIFICATION_TO_DISPLAY) {
            @Override
            protected void onSucceed(List<GroupPersonalNotification> result) {
                if (result != null && result.size() > 0) {
                    mDataSource.clearGroupPersonalNotification();
                    for (GroupPersonalNotification notification : result) {
                        mDataSource.insertOrUpdateGroupPersonalNotification(notification);
                    }
                }
            }
        };
        // syncExecute blocks, so this method must run off the main thread, as it does inside
        // queryNotifications.
        List<GroupPersonalNotification> notificationList = task.syncExecute();
        // On failure the toast is queued and the newest local page is shown instead.
        if (!task.isSucceed()) {
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            notificationList = mDataSource
                    .getGroupPersonalNotificationNewest(NUMBER_FOR_PERSONAL_NOTIFICATION_TO_DISPLAY);
        }

        // Locking the synchronized map itself makes its other calls wait, so readers on the main
        // thread never see the cache between the clear and the refill.
        synchronized (mGroupPersonalNotificationCache) {
            mGroupPersonalNotificationCache.clear();
            return cacheNotifications(notificationList);
        }
    }

    /**
     * 加载更多个人消息，失败时返回null
     */
    protected List<String> loadMoreNotifications(long lastItemTime, String lastId) {
        // The page is anchored on the time and id of the last shown item, so the server returns
        // the entries that follow it.
        ListGroupPersonalNotificationTask task = new ListGroupPersonalNotificationTask(lastItemTime, lastId,
                NUMBER_FOR_PERSONAL_NOTIFICATION_TO_DISPLAY);
        List<GroupPersonalNotification> notificationList = task.syncExecute();
        if (!task.isSucceed()) {
            return null;
        } else {
            // Null marks failure, while an empty list marks success without new items. Items
            // already in the cache are dropped by cacheNotifications, so a page that only repeats
            // known items also yields an empty list.
            return notificationList == null ? new ArrayList<String>() : cacheNotifications(notificationList);
        }
    }

    /**
     * Returns, in input order, only the ids that were not cached yet, which keeps ids unique in
     * mNotificationIds. A known id is not returned, and its object is replaced only when the
     * incoming time is strictly later. For example, [a, b] with a already cached returns [b].
     */
    private List<String> cacheNotifications(List<GroupPersonalNotification> list) {
        List<String> ids = new ArrayList<>();
        if (list == null || list.size() == 0) {
            return ids;
        }
        for (GroupPersonalNotification notification : list) {
            String id = notification.getNotificationID();
            if (mGroupPersonalNotificationCache.containsKey(id)) {
                if (notification.getMsgTime() > mGroupPersonalNotificationCache.get(id).getMsgTime()) {
                    mGroupPersonalNotificationCache.put(id, notification);
                }
            } else {
                ids.add(id);
                mGroupPersonalNotificationCache.put(id, notification);
            }
        }
        return ids;
    }

    /**
     * Runs on the loader's background thread and returns everything onLoadFinished needs in one
     * LoadRequest.
     */
    protected LoadRequest queryNotifications(boolean isLoadMore) {

        LoadRequest request = new LoadRequest();
        request.isLoadMore = isLoadMore;

        List<String> moreData = null;
        if (isLoadMore) {
            long notificationTime = -1;
            String notificationId = null;
            // The anchor is the last shown id and its cached time. If the list is empty or that id
            // has no cached object, the branch below reloads the newest page instead.
            if (mNotificationIds.size() > 0) {
                notificationId = mNotificationIds.get(mNotificationIds.size() - 1);
                GroupPersonalNotification notification = mGroupPersonalNotificationCache.get(notificationId);
                if (notification != null) {
                    notificationTime = notification.getMsgTime();
                }
            }
            if (notificationTime != -1 && notificationId != null) {
                // The request collects only the new ids rather than appending to
                // mNotificationIds, because this runs on the loader's background thread. The list
                // shown by the adapter only changes when onLoadFinished appends them.
                request.datas = new ArrayList<>();
                moreData = loadMoreNotifications(notificationTime, notificationId);
                // A non-empty page keeps hasMore true. An empty page sets it false, which stops
                // further scroll and automatic loads.
                if (moreData != null) {
                    if (moreData.size() > 0) {
                        request.datas.addAll(moreData);
                        request.hasMore = true;
                    } else {
                        request.hasMore = false;
                    }
                } else {
                    // A failed page keeps hasMore true so the user can retry by scrolling. The
                    // empty datas also stops the automatic retry in onLoadFinished.
                    request.hasMore = true;
                    mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            } else {
                request.datas = reLoadNotifications();
                // Reported as a fresh load so onLoadFinished replaces the list instead of
                // appending a full newest page.
                request.isLoadMore = false;
                request.hasMore = request.datas != null && request.datas.size() > 0;
            }
        } else {
            request.datas = reLoadNotifications();
            // hasMore is true whenever the reload found any new ids, even fewer than a full page.
            // The next page request then decides whether more exist.
            request.hasMore = request.datas != null && request.datas.size() > 0;
        }
        return request;
    }

    private void showLoadMoreView() {
        // Checking the footer count first keeps the footer from being added twice after repeated
        // results.
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mFooterView);
        }
    }

    private void hideLoadMoreView() {
        mListView.removeFooterView(mFooterView);
    }

    /**
     * GroupPersonalNotification适配器
     */
    private class GroupPersonalNotificationListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts ids only. ListView adds the footer row on top of this count.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and bound on every call; convertView is not reused, so each
            // row gets a fresh Holder.
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            View view;
            String notificationId = mNotificationIds.get(position);
            GroupPersonalNotification groupNotification = mGroupPersonalNotificationCache.get(notificationId);
            // Known types that have a cached object get the full row. An uncached id or an unknown
            // type gets a placeholder layout with no content bound.
            if (groupNotification != null && GroupPersonalNotification.isKnownType(groupNotification.getType())) {
                view = inflater.inflate(R.layout.fragment_group_notification_list_item_personal, parent, false);
                Holder holder = new Holder(view);
                holder.setContent(groupNotification);
                view.setTag(holder);
            } else {
                view = inflater.inflate(R.layout.fragment_group_notification_list_item_unknown_type, parent, false);
            }
            return view;
        }

        private class Holder {
            public UserPhotoImageView mHeadImage;
            public TextView mGroupName;
            public TextView mAction;
            public TextView mTime;

            public GroupPersonalNotification mGroupPersonalNotification;

            public TextView mReply;

            public Holder(View root) {
                if (root != null) {
                    // The head image is found inside the userhead_img container, not directly
                    // under the row root.
                    mHeadImage = (UserPhotoImageView) root.findViewById(R.id.userhead_img)
                            .findViewById(R.id.head_image);
                    mGroupName = (TextView) root.findViewById(R.id.name_str);
                    mAction = (TextView) root.findViewById(R.id.action_str);
                    mTime = (TextView) root.findViewById(R.id.time_str);
                    mReply = (TextView) root.findViewById(R.id.reply_str);
                }
            }

            public void setContent(GroupPersonalNotification groupPersonalNotification) {
                mGroupPersonalNotification = groupPersonalNotification;
                mHeadImage.load(mGroupPersonalNotification.getApplier());
                mGroupName.setVisibility(View.VISIBLE);
                // The time text is built from getMsgTime, the same value the cache uses to order
                // updates.
                mTime.setText(StringUtils.getPrettyTime3(mGroupPersonalNotification.getMsgTime()));
                mTime.setVisibility(View.VISIBLE);

                mAction.setVisibility(View.VISIBLE);
                // The reply line starts hidden; only the two reply types below show it.
                mReply.setVisibility(View.GONE);

                String groupName = mGroupPersonalNotification.getGroupName();
                String applierName = mGroupPersonalNotification.getApplier().getName();

                String fileName = mGroupPersonalNotification.getFileName();
                if (fileName.length() > MAX_FILENAME) {
                    // The cut is made without checking for null, so the notification must supply a
                    // non-null file name, message and replied message.
                    fileName = fileName.substring(0, 7) + "...";
                }

                String msg = mGroupPersonalNotification.getMsg();
                if (msg.length() > MAX_MSG) {
                    msg = msg.substring(0, 97) + "...";
                }

                String repliedMsg = mGroupPersonalNotification.getRepliedMessage();
                if (repliedMsg.length() > MAX_REPLAY) {
                    repliedMsg = repliedMsg.substring(0, 97) + "...";
                }

                // Used by the comment cases. A tap opens the group file named by the
                // notification's group id and file id.
                ClickableSpan clickFileNameSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        LaunchUtils.startActivityOpenGroupFile(getActivity(),
                                mGroupPersonalNotification.getGroupID(), mGroupPersonalNotification.getFileId());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // The underline is turned off, so the link shows only through the color
                        // given to its part.
                        ds.setUnderlineText(false);
                    }
                };

                ClickableSpan clickTaskNameSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Used by the task cases. It passes the notification's group id and file
                        // id to the task detail screen.
                        GroupTaskUtils.intentOpenGtaskDetail(getYNoteActivity(), getYNoteActivity(),
                                mGroupPersonalNotification.getGroupID(), mGroupPersonalNotification.getFileId(), null);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };

                // here need handle 5 types of notifications
                switch (mGroupPersonalNotification.getType()) {
                    case GroupPersonalNotification.TYPE_AT_IN_MESSAGE: {
                        String[] str = {
                                StringUtils
                                        .formatString(
                                                R.string.group_personal_notification_fragment_at_in_meesage_part1,
                                                applierName, groupName) };
                        // The @-in-message title is a single dark part with no click span, so no
                        // movement method is set for it.
                        String[] colorStr = { "#292929" };
                        ClickableSpan[] clickableSpan = { null };
                        mGroupName.setText(StringUtils.constructColorfulString(str, colorStr, clickableSpan));
                        mAction.setVisibility(View.VISIBLE);
                        mAction.setText(msg);
                        break;
                    }
                    case GroupPersonalNotification.TYPE_AT_IN_COMMENT: {
                        String[] str = {
                                StringUtils
                                        .formatString(
                                                R.string.group_personal_notification_fragment_at_in_comment_part1,
                                                applierName),
                                StringUtils.formatString(
                                        R.string.group_personal_notification_fragment_at_in_comment_part2, fileName),
                                StringUtils
                                        .formatString(R.string.group_personal_notification_fragment_at_in_comment_part3) };
                        String[] colorStr = { "#292929", "#3086f2", "#292929" };
                        ClickableSpan[] clickableSpan = { null, clickFileNameSpan, null };
                        mGroupName.setText(StringUtils.constructColorfulString(str, colorStr, clickableSpan));
                        // ClickableSpan only receives taps when the TextView uses
                        // LinkMovementMethod, so the clickable cases set it.
                        mGroupName.setMovementMethod(LinkMovementMethod.getInstance());
                        mAction.setVisibility(View.VISIBLE);
                        mAction.setText(msg);
                        break;
                    }
                    case GroupPersonalNotification.TYPE_AT_COMMENT_TASK: {
                        String[] str = {
                                StringUtils
                                        .formatString(
                                                R.string.group_personal_notification_fragment_at_in_task_comment_part1,
                                                applierName),
                                StringUtils
                                        .formatString(
                                                R.string.group_personal_notification_fragment_at_in_task_comment_part2,
                                                fileName),
                                StringUtils.formatString(
                                        R.string.group_personal_notification_fragment_at_in_task_comment_part3) };
                        String[] colorStr = { "#292929", "#3086f2", "#292929" };
                        ClickableSpan[] clickableSpan = { null, clickTaskNameSpan, null };
                        mGroupName.setText(StringUtils.constructColorfulString(str, colorStr, clickableSpan));
                        mGroupName.setMovementMethod(LinkMovementMethod.getInstance());
                        mAction.setVisibility(View.VISIBLE);
                        mAction.setText(msg);
                        break;
                    }
                    case GroupPersonalNotification.TYPE_REPLY_COMMENT_TASK: {
                        String[] str = {
                                StringUtils
                                        .formatString(
                                                R.string.group_personal_notification_fragment_task_comment_reply_part1,
                                                applierName),
                                StringUtils
                                        .formatString(
                                                R.string.group_personal_notification_fragment_task_comment_reply_part2,
                                                fileName),
                                StringUtils.formatString(
                                        R.string.group_personal_notification_fragment_task_comment_reply_part3) };
                        String[] colorStr = { "#292929", "#3086f2", "#292929" };
                        ClickableSpan[] clickableSpan = { null, clickTaskNameSpan, null };
                        mGroupName.setText(StringUtils.constructColorfulString(str, colorStr, clickableSpan));
                        mGroupName.setMovementMethod(LinkMovementMethod.getInstance());
                        mAction.setVisibility(View.VISIBLE);
                        mAction.setText(msg);
                        // Reply types also show the earlier message that was replied to, truncated
                        // in the same way as the main message.
                        mReply.setVisibility(View.VISIBLE);
                        mReply.setText(repliedMsg);
                        break;
                    }
                    case GroupPersonalNotification.TYPE_COMMENT_REPLIED: {
                        String[] str = {
                                StringUtils
                                        .formatString(
                                                R.string.group_personal_notification_fragment_comment_reply_part1,
                                                applierName),
                                StringUtils.formatString(
                                        R.string.group_personal_notification_fragment_comment_reply_part2, fileName),
                                StringUtils
                                        .formatString(R.string.group_personal_notification_fragment_comment_reply_part3) };
                        String[] colorStr = { "#292929", "#3086f2", "#292929" };
                        ClickableSpan[] clickableSpan = { null, clickFileNameSpan, null };
                        mGroupName.setText(StringUtils.constructColorfulString(str, colorStr, clickableSpan));
                        mGroupName.setMovementMethod(LinkMovementMethod.getInstance());
                        mAction.setVisibility(View.VISIBLE);
                        mAction.setText(msg);
                        mReply.setVisibility(View.VISIBLE);
                        mReply.setText(repliedMsg);
                        break;
                    }
                    default:
                        // Reached only if isKnownType accepts a type that this switch does not
                        // handle. The title part set earlier is then kept, while the action text
                        // is blanked.
                        L.e(this,
                                "GroupPersonalNotification setContent, encounter notifications of unknow types, should not go here!");
                        mAction.setText("");
                        break;
                }
            }
        }
    }
}
