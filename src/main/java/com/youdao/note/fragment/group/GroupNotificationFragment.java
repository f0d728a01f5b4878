/*
 * Shows the current user's group and organization notifications as a paged list, with accept,
 * reject and view actions offered in a dialog. Ids are kept in display order in mNotificationIds,
 * while the notification objects live in a synchronized cache keyed by id that the rows read from.
 * initData must run after onActivityCreated. It shows locally stored notifications and starts a
 * loader whose background thread fetches either the newest page or the next page from the server.
 * onLoadFinished merges the resulting ids and manages the load-more footer. Pushed updates reach
 * the list through onUpdate only after initData has run, and the nested dialog runs the chosen
 * network action and hands the changed notification to TaskManager.
 */
package com.youdao.note.fragment.group;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupInfoActivity;
import com.youdao.note.activity2.group.GroupMemberActivity;
import com.youdao.note.activity2.group.OrgInfoActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.loader.LoadRequest;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.group.PushCancelManager;
import com.youdao.note.task.network.AcceptJoinGroupRequestTask;
import com.youdao.note.task.network.AcceptJoinOrgRequestTask;
import com.youdao.note.task.network.ConfirmJoinGroupRequestTask;
import com.youdao.note.task.network.ConfirmJoinOrgRequestTask;
import com.youdao.note.task.network.IgnoreJoinGroupRequestTask;
import com.youdao.note.task.network.IgnoreJoinOrgRequestTask;
import com.youdao.note.task.network.ListGroupNotificationTask;
import com.youdao.note.task.network.ListRecentGroupNotificationTask;
import com.youdao.note.task.network.RejectJoinGroupRequestTask;
import com.youdao.note.task.network.RejectJoinOrgRequestTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogParams;
import com.youdao.note.ui.group.GroupFontPhotoImageView;
import com.youdao.note.ui.group.RoundGroupPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupNotificationFragment extends YNoteFragment implements LoaderManager.LoaderCallbacks<LoadRequest>, AbsListView.OnScrollListener {
    /**
     * Bundle key under which a GroupNotification is handed to
     * GroupNotificationFragmentItemClickDialog. Both the row click and the state-label click write
     * it, and the dialog reads it back in onCreateDialog.
     */
    private static final String NAME_GROUPNOTIFICATION = "GroupNotification";

    /**
     * Sent from the loader's background thread when a server fetch fails, so the toast is shown
     * through mHandler rather than from the worker thread.
     */
    private static final int MSG_LOAD_FAILED = 10000;
    /**
     * Page size used in three ways: how many notifications each server request asks for, how many
     * newest rows are read from local storage, and the id count below which onLoadFinished keeps
     * paging automatically.
     */
    private static final int NUMBER_FOR_NOTIFICATION_TO_DISPLAY = 15;
    /**
     * One loader id serves the first load and every load-more, so restartLoader on it always
     * replaces whichever load is current instead of running two side by side.
     */
    private static final int LOADER = GroupNotificationFragment.class.hashCode();
    /**
     * Bundle flag read in onCreateLoader. It is true only in the args built by loadMore, and
     * absent, so false, in the null args that initData passes.
     */
    private static final String KEY_BUNDLE_LOADMORE = "loadMore";
    private GroupNotificationListAdapter mAdapter;
    private View mEmptyView;
    private View mDataPageView;
    private ListView mListView;
    private YNoteProgressDialog mIsLoadingPd;
    /**
     * Notification ids in display order, newest first, and the adapter's rows index straight into
     * it. onLoadFinished replaces or appends to it, pushed notifications are prepended at index 0,
     * and queryNotifications reads its last element on the loader thread as the paging anchor.
     */
    private List<String> mNotificationIds = new ArrayList<String>();
    /**
     * Adapter position of the last visible row, footer included, as set by onScroll. It equals
     * getItemCount() when the footer is the last row on screen, which is the condition for a
     * manual load-more.
     */
    private int mVisibleLastIndex = 0;
    private int mVisibleItemCount;
    /**
     * Copied from each LoadRequest.hasMore. While it is false, scrolling to the footer starts no
     * load, and onLoadFinished removes the footer.
     */
    private boolean mHasMoreData = true;
    /**
     * True while a load-more was started by onLoadFinished itself rather than by the user
     * scrolling, so the following onLoadFinished does not move the list's selection.
     */
    private boolean mIsAutoLoad = false;
    /**
     * Guards initData and loadMore so a second load is not started while one is running. It is
     * cleared only when onLoadFinished receives a non-null result.
     */
    private boolean mIsLoading =  false;
    /**
     * Set by initData after it starts a load. Until then onUpdate drops every update.
     */
    private boolean mInited = false;
    private View mFooterView;
    /**
     * Maps each notification id to its latest known GroupNotification. It is wrapped as a
     * synchronized map because the loader thread writes it through cacheNotifications while
     * getView and the click handlers read it on the UI thread.
     */
    private Map<String, GroupNotification> mGroupNotificationCache;
    private PushCancelManager mPushCancelManager;
    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment. It is used to post list changes and failure toasts from the loader
     * thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FAILED:
                    // The network check comes before the login check. No network gives the network
                    // error toast, a connected but logged-out user gets no toast at all, and only
                    // a connected, logged-in user sees the generic load failure.
                    if (!mYNote.isNetworkAvailable()) {
                        UIUtilities.showToast(getApplicationContext(), R.string.network_error);
                    }
                    else if (mYNote.isLogin()) {
                        UIUtilities.showToast(getApplicationContext(), R.string.failed_to_load);
                    }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is created here, before onActivityCreated and initData, so every later reader
        // finds it non-null.
        mPushCancelManager = mYNote.getPushCancelManager();
        mGroupNotificationCache = Collections.synchronizedMap(
                new HashMap<String, GroupNotification>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_notification, container, false);
    }

    /**
     * True only for a non-null meta whose user id equals the id returned by getUserId_2. Both the
     * row text and the click rule use it to tell the current user's own actions from other
     * people's.
     */
    private boolean isCurrentUser(GroupUserMeta groupUserMeta) {
        return groupUserMeta != null && groupUserMeta.getUserID().equals(YNoteApplication.getInstance().getUserId_2());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        mAdapter = new GroupNotificationListAdapter();
        mDataPageView = findViewById(R.id.has_notifications);
        mEmptyView = findViewById(R.id.has_no_notifications);
        mListView = (ListView) findViewById(R.id.group_notification_list);
        UIUtilities.setNeverOverScroll(mListView);
        // The footer is added before setAdapter so the list wraps the adapter with footer support.
        // showLoadMoreView and hideLoadMoreView later add and remove this same view.
        mFooterView = getLayoutInflaterFromActivity().inflate(R.layout.list_loadmore, null);
        mListView.addFooterView(mFooterView);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions 0 to size-1 are notifications, and the position equal to size
                // is the load-more footer, so taps on the footer stop here.
                if(position > mNotificationIds.size() - 1) {
                    //position == mNotificationIds.size()
                    return;
                }
                String notificationId = mNotificationIds.get(position);
                GroupNotification groupNotification = mGroupNotificationCache.get(notificationId);
                // A dialog is offered for any invite, group or organization, but for an
                // application only when someone else applied. Example: tapping a TYPE_APPLY whose
                // applier is the current user does nothing, while one from another applier opens
                // the accept and reject options.
                if (groupNotification != null
                        && (groupNotification.getType() == GroupNotification.TYPE_INVITE
                            || groupNotification.getType() == GroupNotification.TYPE_ORG_INVITE
                            || ((groupNotification.getType() == GroupNotification.TYPE_APPLY
                                 || groupNotification.getType() == GroupNotification.TYPE_ORG_APPLY)
                                && !isCurrentUser(groupNotification.getApplier())))) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(NAME_GROUPNOTIFICATION, groupNotification);
                    getYNoteActivity().showDialog(GroupNotificationFragmentItemClickDialog.class, bundle);
                }
            }
        });
        // Not cancelable, so it stays up until onLoadFinished or onDestroy dismisses it. initData
        // shows it only when nothing is stored locally and the network is up.
        mIsLoadingPd = new YNoteProgressDialog(getActivity());
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dismissing the dialog during teardown is logged rather than thrown
        // out of onDestroy.
        try {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }
    
    @Override
    public void onUpdate(int type, BaseData result, boolean succeed) {
        // Before initData has run, updates of every type are ignored, including those that would
        // otherwise go to the base class.
        if(mInited){
            switch (type) {
            case Consts.DATA_TYPE.GROUP_NOTIFICATION:
                onNewOrUpdateNotificationComing(result, succeed);
                break;
            default:
                super.onUpdate(type, result, succeed);
                break;
            }
        }
    }
    /**
     * Posts to the ListView's message queue, so the adapter is notified on the UI thread whatever
     * thread calls this. It does nothing before the list view exists.
     */
    private void notifyDataSetChanged(){
        if(mListView != null){
            mListView.post(new Runnable() {
                
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Merges one pushed notification into the cache. A cached id is replaced when the incoming
     * time is equal or later, whereas cacheNotifications needs a strictly later time. Example:
     * with cached time 100, an incoming 100 replaces it and an incoming 90 is dropped. An id not
     * yet cached is stored and then prepended to the list.
     */
    private void onNewOrUpdateNotificationComing(Object result, boolean succeed) {
        String newNotificationId = null;
        if (succeed && result != null && result instanceof GroupNotification) {
            GroupNotification notification = (GroupNotification) result;
            String notificationId = notification.getNotificationID();
            if (mGroupNotificationCache.containsKey(notificationId)) {
                if (notification.getMsgTime() >= mGroupNotificationCache.get(notificationId).getMsgTime())
                    mGroupNotificationCache.put(notificationId, notification);
            } else {
                newNotificationId = notificationId;
                mGroupNotificationCache.put(notificationId, notification);
            }
        }

        // Add new notification on the top of list.
        // If it was a update, do nothing here.
        if (!TextUtils.isEmpty(newNotificationId)) {
            final String newNotificationId2 = newNotificationId;
            // The prepend goes through mHandler so the id list the adapter reads changes on the
            // handler's thread. The refresh it then calls is posted again to the list view.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNotificationIds.add(0, newNotificationId2);
                    notifyDataSetChanged();
                }
            });
        } else {
            // An existing notification may have changed, refresh ListView
            notifyDataSetChanged();
        }
    }

    /**
     * 将排在第一位的通知及之前的通知标记为已读
     */
    public void notifyMsgRead(){
        // Index 0 is taken as the newest notification, and its message time is handed to
        // PushCancelManager. Nothing happens when the list is empty or that id has no cached
        // notification.
        if(mNotificationIds.size() > 0){
            String str = mNotificationIds.get(0);
            GroupNotification groupNotification = mGroupNotificationCache.get(str);
            if (groupNotification != null) {
                mPushCancelManager.notifyNotificationRead(groupNotification.getMsgTime());
            }
        }
    }
    /**
     * Chooses between the list page and the empty page by id count. loadDataPage also refreshes
     * the adapter.
     */
    private void refreshView(){
        if(mNotificationIds != null && mNotificationIds.size()> 0){
            loadDataPage();
        }else{
            loadEmptyPage();
        }
    }
    /**
     * Does its work only while no ids are held, so calling it again after data has loaded changes
     * nothing. With nothing stored locally it only shows the progress dialog, and only when
     * online. Otherwise it shows up to 15 stored notifications at once. In both cases it then
     * starts a server load unless one is already running.
     */
    public void initData(){
        if (mNotificationIds.isEmpty()) {
            if (!mDataSource.hasCachedGroupNotificationCount()) {
                if (mYNote.isNetworkAvailable()) {
                    mIsLoadingPd.show();
                }
            } else {
                List<GroupNotification> list = mDataSource.getGroupNotificationNewest(NUMBER_FOR_NOTIFICATION_TO_DISPLAY);
                mNotificationIds = cacheNotifications(list);
                notifyDataSetChanged();
            }
            if (!mIsLoading) {
                mIsLoading = true;
                // initLoader on an existing loader would only redeliver that loader's last result,
                // so an existing loader is restarted to force a fresh fetch. Both calls pass null
                // args, so the load is a reload, not a page.
                Loader<LoadRequest> loader = getLoaderManager().getLoader(LOADER);
                if (loader != null) {
                    getLoaderManager().restartLoader(LOADER, null, this);
                } else {
                    getLoaderManager().initLoader(LOADER, null, this);
                }
            }
            refreshView();
            mInited = true;
        }
    }
    
    /**
     * Restarting with the loadMore flag replaces the current loader with one that fetches the page
     * after the last shown id. It is skipped while any load is running.
     */
    private void loadMore() {
        if (!mIsLoading) {
            mIsLoading = true;
            Bundle args = new Bundle();
            args.putBoolean(KEY_BUNDLE_LOADMORE, true);
            getLoaderManager().restartLoader(LOADER, args, this);
        }
    }
	
    @Override
    public Loader<LoadRequest> onCreateLoader(int id, Bundle args) {
        // Null args, as initData passes, mean a reload of the newest page.
        final boolean loadMore= (args != null) ? args.getBoolean(KEY_BUNDLE_LOADMORE) : false;
        return new AsyncTaskLoader<LoadRequest>(getActivity()) {

            // Set when a load is requested and again here, and cleared in onLoadFinished. initData
            // and loadMore check it so a running load is not restarted.
            @Override
            public LoadRequest loadInBackground() {
                mIsLoading = true;
                // queryNotifications makes its network calls synchronously on this worker thread.
                return queryNotifications(loadMore);
            }

            @Override
            protected void onStartLoading() {
                // Every start forces a fresh background load, so a started loader never just
                // redelivers an earlier result.
                super.forceLoad();
            }

        };
    }

    
    @Override
	public void onLoadFinished(Loader<LoadRequest> loader, LoadRequest data) {
        // A null result leaves every field and view as it was.
        if (data == null) {
            return;
        }
        if (mIsLoadingPd != null) {
            mIsLoadingPd.dismiss();
        }
        mIsLoading = false;
        // A page is appended to the ids already shown, including any pushed in the meantime. A
        // reload replaces the list with the fetched ids, and that list object becomes
        // mNotificationIds.
        if (data.datas != null && data.isLoadMore) {
            mNotificationIds.addAll(data.datas);
        } else if (data.datas != null) {
            mNotificationIds = data.datas;
        } else {
            mNotificationIds.clear();
            mGroupNotificationCache.clear();
        }

        // Only a reload changes which notification heads the list, so only a reload reports it as
        // read.
        if (mNotificationIds.size() > 0 && !data.isLoadMore) {
            notifyMsgRead();
        }
        mHasMoreData = data.hasMore;
        // View changes are skipped while the fragment is hidden. The ids are still updated, ready
        // for the next refreshView.
        if (isVisible()) {
            refreshView();
            if (data.isLoadMore && !mIsAutoLoad) {
                // Keeps the first visible row in place after a manual page. Example: rows 5 to 10
                // on screen, with the footer at 10, give mVisibleLastIndex 10 and
                // mVisibleItemCount 6, so the selection becomes 10 - 6 + 1 = 5.
                mListView.setSelection(mVisibleLastIndex - mVisibleItemCount + 1);
            }
            mIsAutoLoad = false;
        }
        // Show/Hide Load More footer
        if (mHasMoreData && mYNote.isNetworkAvailable()) {
            // With fewer than 15 ids the next page is fetched at once instead of waiting for the
            // user to reach the footer. This repeats until 15 ids are held, hasMore turns false,
            // a page fails, or the network is gone.
            if (mNotificationIds.size() < NUMBER_FOR_NOTIFICATION_TO_DISPLAY
                    && !(data.isLoadMore && data.datas.isEmpty())) {
                // Set before loadMore so the next onLoadFinished skips setSelection for a page the
                // user did not ask for.
                mIsAutoLoad = true;
                loadMore();
            } else {
                // Reached when 15 or more ids are held, or when the last page added no ids, and
                // the footer stays so scrolling to it can try again. Example: a failed page
                // returns an empty list with hasMore true, so automatic paging stops here.
                showLoadMoreView();
            }
        } else {
            // The footer is removed when the last result reported no more data or the network is
            // down.
            hideLoadMoreView();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadRequest> loader) {
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The adapter count excludes the footer, so lastIndex is the footer's position. Example:
        // with 15 ids the footer sits at 15, and stopping with mVisibleLastIndex 15 starts the
        // next page.
        int itemsLastIndex = getItemCount() - 1;
        int lastIndex = itemsLastIndex + 1;
        if (mHasMoreData && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mVisibleLastIndex == lastIndex) {
            // Offline, the footer is hidden but loadMore still runs; if its fetch fails, mHandler
            // shows the network error toast.
            if (!mYNote.isNetworkAvailable()) {
                hideLoadMoreView();
            }
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mVisibleItemCount = visibleItemCount;
        // The last visible position, footer included. onScrollStateChanged compares it to the
        // footer position, and onLoadFinished uses it with mVisibleItemCount to restore the top
        // row.
        mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Returns zero until onActivityCreated creates the adapter.
     */
    private int getItemCount() {
        int count = 0;
        if (mAdapter != null) {
            count = mAdapter.getCount();
        }
        return count;
    }
	
	private void loadEmptyPage(){
	    mEmptyView.setVisibility(View.VISIBLE);
	    mDataPageView.setVisibility(View.GONE);
	}
	private void loadDataPage(){
	    mDataPageView.setVisibility(View.VISIBLE);
	    mEmptyView.setVisibility(View.GONE);
	    mAdapter.notifyDataSetChanged();
	}

    /**
     * Backed directly by mNotificationIds and the cache. getItem returns the id, not the
     * notification, and the item id is just the position.
     */
    private class GroupNotificationListAdapter extends BaseAdapter {

        public GroupNotificationListAdapter() {

        }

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so each row
            // gets its own Holder and click listener.
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            String id = mNotificationIds.get(position);
            GroupNotification groupNotification = mGroupNotificationCache.get(id);
            int layoutId;
            View resultView;

            // Rows whose id is missing from the cache, or whose type isKnownType rejects, get the
            // unknown-type layout with no Holder and no click handling of their own.
            if (groupNotification != null && GroupNotification.isKnownType(groupNotification.getType())) {
                layoutId = R.layout.fragment_group_notification_list_item;
                resultView = inflater.inflate(layoutId, parent, false);
                Holder holder = new Holder(resultView);
                holder.setContent(groupNotification);
                resultView.setTag(holder);
            } else {
                layoutId = R.layout.fragment_group_notification_list_item_unknown_type;
                resultView = inflater.inflate(layoutId, parent, false);
            }

            return resultView;
        }

        /**
         * Holds a row's subviews plus the notification it shows, which the state-label listener
         * reads when tapped.
         */
        private class Holder {
            public RoundGroupPhotoImageView mHeadImage;
            public GroupFontPhotoImageView mFontHeadImage;
            public GroupNotification mGroupNotification;
            public TextView mState;
            public TextView mTime;
            public TextView mAction;
            public TextView mGroupName;
            public View mOrgGroupFlagImg;

            public Holder(View view) {
                if (view != null) {
                    // The round head image is looked up inside the userhead_img container, not
                    // directly in the row.
                    mHeadImage = (RoundGroupPhotoImageView) view.findViewById(R.id.userhead_img).findViewById(R.id.head_image);
                    mOrgGroupFlagImg = view.findViewById(R.id.flag_org);
                    mFontHeadImage = (GroupFontPhotoImageView) view.findViewById(R.id.font_head_view);
                    mGroupName = (TextView) view.findViewById(R.id.name_str);
                    mAction = (TextView) view.findViewById(R.id.action_str);
                    mTime = (TextView) view.findViewById(R.id.time_str);
                    mState = (TextView) view.findViewById(R.id.state_str);
                    // Opens the same dialog as a row tap for the four invite and apply types. For
                    // those types setContent hides this label when the current user is the
                    // applier, so it cannot be tapped on such rows.
                    mState.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            switch (mGroupNotification.getType()) {
                            case GroupNotification.TYPE_INVITE:
                            case GroupNotification.TYPE_APPLY:
                            case GroupNotification.TYPE_ORG_INVITE:
                            case GroupNotification.TYPE_ORG_APPLY:
                                Bundle bundle = new Bundle();
                                bundle.putSerializable(NAME_GROUPNOTIFICATION, mGroupNotification);
                                getYNoteActivity().showDialog(GroupNotificationFragmentItemClickDialog.class, bundle);
                                break;
                            default:
                                break;
                            }
                        }
                    });
                }
            }

            /**
             * Fills the row: the avatar and name come from the organization or group, then the
             * time, action text and state label are set by type. A group or organization that the
             * data source does not return is built fresh from the notification's own id and name,
             * plus its photo for groups.
             */
            public void setContent(GroupNotification groupNotification) {
                Resources res = getResources();
                mGroupNotification = groupNotification;
                String groupName = null;
                if (mGroupNotification.isOrgNotification()) {
                    groupName = groupNotification.getOrgName();
                    Organization organization = mDataSource.getOrgById(groupNotification.getOrgID());
                    if (organization == null){
                        organization = new Organization();
                        organization.setId(groupNotification.getOrgID());
                        organization.setOrgName(groupName);
                    }
                    // An organization with a photo gets the round image, loaded with the
                    // notification id passed along. One without a photo gets the font avatar drawn
                    // from the organization.
                    if (!TextUtils.isEmpty(organization.getOrgPhoto())) {
                        mHeadImage.setVisibility(View.VISIBLE);
                        mFontHeadImage.setVisibility(View.GONE);
                        mHeadImage.load(organization, true, groupNotification.getNotificationID());
                    } else {
                        mHeadImage.setVisibility(View.GONE);
                        mFontHeadImage.setVisibility(View.VISIBLE);
                        mFontHeadImage.load(organization);
                    }
                    // The organization flag marks organization groups only, so it is always hidden
                    // for organization notifications.
                    mOrgGroupFlagImg.setVisibility(View.GONE);
                } else {
                    groupName = groupNotification.getGroupName();
                    Group group = mDataSource.getGroupById(groupNotification.getGroupID());
                    if (group == null) {
                        group = new Group();
                        group.setGroupID(groupNotification.getGroupID());
                        group.setPhoto(groupNotification.getGroupPhoto());
                        group.setGroupName(groupName);
                    }
                    // Groups follow the same photo rule, decided by isDefaultPhoto. The flag is
                    // shown only when the group reports itself as an organization group.
                    if (!group.isDefaultPhoto()) {
                        mHeadImage.setVisibility(View.VISIBLE);
                        mFontHeadImage.setVisibility(View.GONE);
                        mHeadImage.load(group, true, groupNotification.getNotificationID());
                    } else {
                        mHeadImage.setVisibility(View.GONE);
                        mFontHeadImage.setVisibility(View.VISIBLE);
                        mFontHeadImage.load(group);
                    }
                    mOrgGroupFlagImg.setVisibility(group.isOrgGroup() ? View.VISIBLE: View.GONE);
                }

                // 显示群名称
                mGroupName.setText(groupName);
                mGroupName.setVisibility(View.VISIBLE);

                // 显示消息时间
                mTime.setText(StringUtils.getPrettyTime3(groupNotification.getMsgTime()));
                mTime.setVisibility(View.VISIBLE);

                // 显示消息文案
                mAction.setVisibility(View.VISIBLE);

                // 显示操作文案
                mState.setVisibility(View.VISIBLE);

                // Invite family. When the current user is the applier, the state label is hidden
                // and the action text names the confirmer's response, with an empty name if there
                // is no confirmer. Otherwise the action text names the applier and the label shows
                // the invite's status.
                switch (groupNotification.getType()) {
                case GroupNotification.TYPE_INVITE:
                case GroupNotification.TYPE_ACCEPT_INVITE:
                case GroupNotification.TYPE_IGNORE_INVITE:
                case GroupNotification.TYPE_INVITE_USER_EXIST:
                case GroupNotification.TYPE_DELETE_INVIT:
                case GroupNotification.TYPE_ORG_INVITE:
                case GroupNotification.TYPE_ORG_ACCEPT_INVITE:
                case GroupNotification.TYPE_ORG_IGNORE_INVITE:
                case GroupNotification.TYPE_ORG_INVITE_USER_EXIST:
                case GroupNotification.TYPE_ORG_DELETE_INVITE:
                    if (isCurrentUser(groupNotification.getApplier())) {
                        mState.setVisibility(View.GONE);
                        String confirmerName;
                        if (groupNotification.getConfirmer() == null) {
                            confirmerName = "";
                        } else {
                            confirmerName = groupNotification.getConfirmer().getName();
                        }
                        switch (groupNotification.getType()) {
                        case GroupNotification.TYPE_INVITE:
                        case GroupNotification.TYPE_ORG_INVITE:
                            // Reaching this case only logs an error, and mAction keeps the text
                            // from the inflated layout.
                            L.e(this, "setContent, should not reach here.");
                            break;
                        case GroupNotification.TYPE_ACCEPT_INVITE:
                        case GroupNotification.TYPE_INVITE_USER_EXIST:
                        case GroupNotification.TYPE_ORG_ACCEPT_INVITE:
                        case GroupNotification.TYPE_ORG_INVITE_USER_EXIST:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_admin_invite_confirm, confirmerName));
                            break;
                        case GroupNotification.TYPE_IGNORE_INVITE:
                        case GroupNotification.TYPE_ORG_IGNORE_INVITE:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_admin_invite_ignore, confirmerName));
                            break;
                        default:
                            break;
                        }
                    } else {
                        if (groupNotification.isOrgNotification()) {
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_invite_no_org_name, groupNotification.getApplier() == null ? "" : groupNotification.getApplier().getName()));
                        } else {
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_invite_no_group_name, groupNotification.getApplier() == null ? "" : groupNotification.getApplier().getName()));
                        }
                        // Every status starts grey with no background. Only a still-pending invite
                        // is then switched to blue on the rounded background, matching the types a
                        // tap can act on.
                        mState.setBackgroundDrawable(null);
                        mState.setTextColor(res.getColor(R.color.notification_grey));
                        switch (groupNotification.getType()) {
                        case GroupNotification.TYPE_INVITE:
                        case GroupNotification.TYPE_ORG_INVITE:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_invite));
                            mState.setTextColor(res.getColor(R.color.notification_blue));
                            mState.setBackgroundDrawable(YNoteApplication.getInstance()
                                    .getResources().getDrawable(R.drawable.rounded_rect_group_note_version_state));
                            break;
                        case GroupNotification.TYPE_ACCEPT_INVITE:
                        case GroupNotification.TYPE_INVITE_USER_EXIST:
                        case GroupNotification.TYPE_ORG_ACCEPT_INVITE:
                        case GroupNotification.TYPE_ORG_INVITE_USER_EXIST:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_invite_confirm));
                            break;
                        case GroupNotification.TYPE_IGNORE_INVITE:
                        case GroupNotification.TYPE_ORG_IGNORE_INVITE:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_invite_ignore));
                            break;
                        case GroupNotification.TYPE_DELETE_INVIT:
                        case GroupNotification.TYPE_ORG_DELETE_INVITE:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_not_invalid));
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                // Application family. An applier viewing their own application sees no label, only
                // the outcome text. Others see the applier's name, plus the message when there is
                // one, and a status label styled like the invite one.
                case GroupNotification.TYPE_APPLY:
                case GroupNotification.TYPE_CONFIRM:
                case GroupNotification.TYPE_REJECT:
                case GroupNotification.TYPE_APPLY_USER_EXIST:
                case GroupNotification.TYPE_DEACTIVE_APPLY:
                case GroupNotification.TYPE_NEVER:
                case GroupNotification.TYPE_ORG_APPLY:
                case GroupNotification.TYPE_ORG_CONFIRM:
                case GroupNotification.TYPE_ORG_REJECT:
                case GroupNotification.TYPE_ORG_APPLY_USER_EXIST:
                case GroupNotification.TYPE_ORG_DEACTIVE_APPLY:
                case GroupNotification.TYPE_ORG_NEVER:
                    if (isCurrentUser(groupNotification.getApplier())) {
                        mState.setVisibility(View.GONE);
                        switch (groupNotification.getType()) {
                        case GroupNotification.TYPE_APPLY:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_user_apply));
                            break;
                        case GroupNotification.TYPE_CONFIRM:
                        case GroupNotification.TYPE_APPLY_USER_EXIST:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_user_apply_accept));
                            break;
                        case GroupNotification.TYPE_REJECT:
                        case GroupNotification.TYPE_NEVER:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_user_apply_reject));
                            break;
                        case GroupNotification.TYPE_ORG_APPLY:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_org_user_apply));
                            break;
                        case GroupNotification.TYPE_ORG_REJECT:
                        case GroupNotification.TYPE_ORG_NEVER:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_org_user_apply_reject));
                            break;
                        case GroupNotification.TYPE_ORG_CONFIRM:
                        case GroupNotification.TYPE_ORG_APPLY_USER_EXIST:
                            mAction.setText(res.getString(R.string.group_notification_fragment_view_action_org_user_apply_accept));
                            break;
                        default:
                            break;
                        }
                    } else {
                        // A null message and an empty message both take the zero-message strings.
                        if (groupNotification.getMsg() != null && groupNotification.getMsg().length() != 0) {
                            if (groupNotification.isOrgNotification()) {
                                mAction.setText(res.getString(R.string.group_notification_fragment_view_action_admin_apply_no_org_name, groupNotification.getApplier().getName(), groupNotification.getMsg()));
                            } else {
                                mAction.setText(res.getString(R.string.group_notification_fragment_view_action_admin_apply_no_group_name, groupNotification.getApplier().getName(), groupNotification.getMsg()));
                            }
                        } else {
                            if (groupNotification.isOrgNotification()) {
                                mAction.setText(res.getString(R.string.group_notification_fragment_view_action_admin_apply_no_org_name_zero_msg, groupNotification.getApplier().getName()));
                            } else {
                                mAction.setText(res.getString(R.string.group_notification_fragment_view_action_admin_apply_no_group_name_zero_msg, groupNotification.getApplier().getName()));
                            }
                        }
                        // Styled the same way as invites: grey and plain by default, and blue on
                        // the rounded background only for a pending application.
                        mState.setBackgroundDrawable(null);
                        mState.setTextColor(res.getColor(R.color.notification_grey));
                        switch (groupNotification.getType()) {
                        case GroupNotification.TYPE_APPLY:
                        case GroupNotification.TYPE_ORG_APPLY:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_admin_apply));
                            mState.setTextColor(res.getColor(R.color.notification_blue));
                            mState.setBackgroundDrawable(YNoteApplication.getInstance()
                                    .getResources().getDrawable(R.drawable.rounded_rect_group_note_version_state));
                            break;
                        case GroupNotification.TYPE_CONFIRM:
                        case GroupNotification.TYPE_APPLY_USER_EXIST:
                        case GroupNotification.TYPE_ORG_CONFIRM:
                        case GroupNotification.TYPE_ORG_APPLY_USER_EXIST:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_admin_apply_accept));
                            break;
                        case GroupNotification.TYPE_REJECT:
                        case GroupNotification.TYPE_NEVER:
                        case GroupNotification.TYPE_ORG_REJECT:
                        case GroupNotification.TYPE_ORG_NEVER:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_admin_apply_reject));
                            break;
                        case GroupNotification.TYPE_DEACTIVE_APPLY:
                        case GroupNotification.TYPE_ORG_DEACTIVE_APPLY:
                            mState.setText(res.getString(R.string.group_notification_fragment_view_state_admin_deactive_apply));
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                // The remaining types are plain announcements: each one hides the state label and
                // sets only the action text.
                case GroupNotification.TYPE_CHANGE_ROLE:
                    mState.setVisibility(View.GONE);
                    // The role-change text is built by ChangeGroupRoleNotification from the raw
                    // message.
                    mAction.setText(GroupNotification.ChangeGroupRoleNotification.getMessage(groupNotification.getMsg()));
                    break;
                case GroupNotification.TYPE_ADD:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.group_notification_fragment_view_action_add, groupNotification.getApplier() == null ? "" : groupNotification.getApplier().getName()));
                    break;
                case GroupNotification.TYPE_REMOVE:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.group_notification_fragment_view_action_remove_no_group_name));
                    break;
                case GroupNotification.TYPE_DISSOVE:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.group_notification_fragment_view_action_dissove_no_group_name));
                    break;
                case GroupNotification.TYPE_GIVE_GROUP_TO_OTHER:
                    mState.setVisibility(View.GONE);
                    // The message is shown exactly as received, without a string resource.
                    mAction.setText(groupNotification.getMsg());
                    break;
                case GroupNotification.TYPE_ORG_ROLE_CHANGED:
                    mState.setVisibility(View.GONE);
                    // The organization role text is built by ChangeOrgRoleNotification from the
                    // applier's name and the raw message.
                    mAction.setText(GroupNotification.ChangeOrgRoleNotification.getMessage(groupNotification.getApplier().getName(), groupNotification.getMsg(), null));
                    break;
                case GroupNotification.TYPE_ENROLLED_IN_ORG:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.groupnotification_enrolled_in_org, groupNotification.getApplier().getName()));
                    break;
                case GroupNotification.TYPE_INNER_GRP_RECOVERED:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.groupnotification_recoverd_in_org, groupNotification.getApplier().getName()));
                    break;
                case GroupNotification.TYPE_INNER_GRP_ERASED:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.groupnotification_erased_in_org, groupNotification.getApplier().getName()));
                    break;
                case GroupNotification.TYPE_ORG_DISMISSED:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.groupnotification_org_dismissed));
                    break;
                case GroupNotification.TYPE_KICKED_OUT_FROM_ORG:
                    mState.setVisibility(View.GONE);
                    mAction.setText(res.getString(R.string.groupnotification_kicked_out_from_org));
                    break;
                case GroupNotification.TYPE_ORG_TRANSFERRED:
                    mState.setVisibility(View.GONE);
                    // A missing confirmer gives an empty name rather than skipping the text.
                    mAction.setText(res.getString(R.string.groupnotification_org_transferred, groupNotification.getConfirmer() != null ? groupNotification.getConfirmer().getName() : ""));
                    break;
                case GroupNotification.TYPE_ORG_ANNOUNCEMENT:
                    mState.setVisibility(View.GONE);
                    mAction.setText(R.string.groupnotification_org_announcement);
                    break;
                default:
                    L.e(this, "GroupNotification setContent, encounter notifications of unknow types, should not go here!");
                    // Types that pass isKnownType but have no case here end with an error logged
                    // and both texts cleared.
                    mState.setText("");
                    mAction.setText("");
                    break;
                }
            }
        }
    }

    private void showLoadMoreView(){
        // The footer is added back only when the list has no footer at all, so repeated calls
        // never stack copies.
        if(mListView.getFooterViewsCount() == 0){
            mListView.addFooterView(mFooterView);
        }
    }

    private void hideLoadMoreView(){
        // Also called when the footer is already gone, because every onLoadFinished without more
        // data reaches it; ListView then has nothing to remove.
        mListView.removeFooterView(mFooterView);
    }

    /**
     * Runs on the loader thread and blocks on the server fetch of the newest 15 notifications. On
     * a non-empty success, the stored notifications are replaced by the result. On failure the
     * failure toast is posted and the newest stored rows are used instead.
     */
    private List<String> reLoadNotifications() {
        ListRecentGroupNotificationTask listRecentGroupNotificationTask = new ListRecentGroupNotificationTask(-1L, null, NUMBER_FOR_NOTIFICATION_TO_DISPLAY) {
            @Override
            protected void onSucceed(List<GroupNotification> result) {
                if (result != null && result.size() > 0) {
                    // Local rows are cleared only when the server returned something, so an empty
                    // response never wipes the stored list.
                    mDataSource.clearGroupNotification();
                    for (GroupNotification groupNotification : result) {
                        mDataSource.insertOrUpdateGroupNotification(groupNotification);
                    }
                }
            }
            
        };
        List<GroupNotification> notification = listRecentGroupNotificationTask.syncExecute();
        if (!listRecentGroupNotificationTask.isSucceed()) {
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            notification = mDataSource.getGroupNotificationNewest(NUMBER_FOR_NOTIFICATION_TO_DISPLAY);
        }
        // Cleared after the fetch and before caching, so every returned id counts as new.
        // Otherwise cacheNotifications would drop ids that were already cached, and they would
        // vanish from the refreshed list. The map's lock keeps rows from reading it in between.
        synchronized (mGroupNotificationCache) {
            mGroupNotificationCache.clear();
            return cacheNotifications(notification);
        }
    }

    /**
     * Fetches the page after the given anchor time and id. It returns null on failure, an empty
     * list when the task succeeds with no result, and otherwise only the ids not already cached.
     */
    protected List<String> loadMoreNotifications(long groupNotificationTime, String groupNotificationId) {
        ListGroupNotificationTask listGroupNotificationTask = new ListGroupNotificationTask(groupNotificationTime, groupNotificationId, NUMBER_FOR_NOTIFICATION_TO_DISPLAY);
        List<GroupNotification>  notification = listGroupNotificationTask.syncExecute();
        return listGroupNotificationTask.isSucceed() ? 
                notification == null ? new ArrayList<String>() : cacheNotifications(notification) : null;
    }

    /**
     * Returns only the ids new to the cache, in input order, and stores their notifications. A
     * cached id is not returned and is replaced only when the item's time is strictly later.
     * Example: the cache holds A at 100; input A at 120 and B at 90 stores A at 120 and returns
     * [B]. A repeated id in the input counts once, and null or empty input gives an empty list.
     */
    private List<String> cacheNotifications(List<GroupNotification> notification) {
        List<String> ret = new ArrayList<String>();
        if (notification != null && notification.size() != 0)
            for (GroupNotification item : notification) {
                String currentId = item.getNotificationID();
                if (mGroupNotificationCache.containsKey(currentId)) {
                    if (item.getMsgTime() > mGroupNotificationCache.get(currentId).getMsgTime()) {
                        mGroupNotificationCache.put(currentId, item);
                    }
                } else {
                    ret.add(currentId);
                    mGroupNotificationCache.put(currentId, item);
                }
            }
        return ret;
    }

    /**
     * Builds the result on the loader thread. A page needs the last shown id and its cached time
     * as an anchor; without them it falls back to a reload and clears isLoadMore, so
     * onLoadFinished replaces the list instead of appending to it. hasMore is true whenever any id
     * came back, and also after a failed page.
     */
    protected LoadRequest queryNotifications(boolean isLoadMore) {
        LoadRequest request = new LoadRequest();
        request.isLoadMore = isLoadMore;
        List<String> notifications = null;
        if (isLoadMore) {
            long groupNotificationTime = -1;
            String groupNotificationId = null;
            if (mNotificationIds.size() > 0) {
                groupNotificationId = mNotificationIds.get(mNotificationIds.size() - 1);
                GroupNotification noti = mGroupNotificationCache.get(groupNotificationId);
                if (noti != null) {
                    groupNotificationTime = noti.getMsgTime();
                }
            }
            // Example: with no ids held, the time stays -1 and the id stays null, so a full reload
            // is done instead of a page.
            if (groupNotificationTime == -1 || groupNotificationId == null) {
                notifications = reLoadNotifications();
                request.isLoadMore = false;
                request.hasMore = notifications == null ? false : notifications.size() > 0;
                request.datas = notifications;
            } else {
                // Only the new page; onLoadFinished appends it to the list on screen, so ids
                // added there meanwhile are kept.
                request.datas = new ArrayList<String>();
                notifications = loadMoreNotifications(groupNotificationTime, groupNotificationId);
                if (notifications != null) {
                    if (notifications.size() > 0) {
                        request.datas.addAll(notifications);
                        request.hasMore = true;
                    } else {
                        // A page whose items were all already cached also counts as the end,
                        // because only new ids are returned.
                        request.hasMore = false;
                    }
                } else {
                    // A failed page keeps hasMore true with an empty list and posts the failure
                    // toast. onLoadFinished then stops automatic paging and keeps the footer if
                    // the network is up.
                    request.hasMore = true;
                    mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }
        } else {
            notifications = reLoadNotifications();
            request.hasMore = notifications == null ? false : notifications.size() > 0;
            request.datas = notifications;
        }
        return request;
    }

    /**
     * Options dialog for one invite or application notification. It runs the chosen action as a
     * network task, showing its own progress dialog meanwhile, and on success hands the updated
     * notification to TaskManager.
     */
    public static class GroupNotificationFragmentItemClickDialog extends YNoteDialogFragment implements DialogInterface.OnClickListener {

        /**
         * Positions in the invite options array built in onCreateDialog, so they must stay in the
         * same order as that array.
         */
        private static final int TYPE_INVITE_ACCEPT = 0;
        private static final int TYPE_INVITE_REJECT = 1;
        private static final int TYPE_INVITE_VIEW_APPLIER = 2;
        private static final int TYPE_INVITE_VIEW_GROUP = 3;
        /**
         * Positions in the application options array. They share values with the invite positions
         * because each dialog shows only one of the two arrays.
         */
        private static final int TYPE_APPLY_ACCEPT = 0;
        private static final int TYPE_APPLY_REJECT = 1;
        private static final int TYPE_APPLY_REJECT_NEVER = 2;
        private static final int TYPE_APPLY_VIEW_APPLIER_DETAIL = 3;

        /**
         * Read from the arguments in onCreateDialog. The organization actions replace it with the
         * notification the server returns.
         */
        private GroupNotification mGroupNotification;
        private YNoteProgressDialog mIsLoadingPd;
        private TaskManager mTaskManager;

        /**
         * Throws a NullPointerException when no notification was passed. Any type other than the
         * two invite and two apply types builds no dialog, so null is returned.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = null;
            mIsLoadingPd = new YNoteProgressDialog(getActivity());
            mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
            mIsLoadingPd.setCancelable(false);
            mDataSource = YNoteApplication.getInstance().getDataSource();
            mTaskManager = TaskManager.getInstance();
            mGroupNotification = (GroupNotification) getArguments().getSerializable(NAME_GROUPNOTIFICATION);
            if (null == mGroupNotification) {
                throw new NullPointerException("mGroupNotification==null");
            }
            String[] items;
            switch (mGroupNotification.getType()) {
            case GroupNotification.TYPE_INVITE:
            case GroupNotification.TYPE_ORG_INVITE:
                // The order matches the TYPE_INVITE_* positions: accept, ignore, view the applier,
                // then view the group or organization, whose name is picked by type.
                items = new String[]{
                        getResources().getString(R.string.group_notification_fragment_dialog_invite_options1),
                        getResources().getString(R.string.group_notification_fragment_dialog_invite_options2),
                        getResources().getString(R.string.group_notification_fragment_dialog_invite_options3, mGroupNotification.getApplier() == null ? "" : mGroupNotification.getApplier().getName()),
                        getResources().getString(R.string.group_notification_fragment_dialog_invite_options4, 
                                mGroupNotification.getType() == GroupNotification.TYPE_ORG_INVITE ? 
                                        mGroupNotification.getOrgName() : mGroupNotification.getGroupName())
                        };
                dialog = new YNoteSingleChoiceDialogBuilder(getActivity(), YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY)
                        .setItems(items, this).setNegativeButton(R.string.cancel, null).create();
                break;
            case GroupNotification.TYPE_APPLY:
            case GroupNotification.TYPE_ORG_APPLY:
                // The order matches the TYPE_APPLY_* positions: accept, reject, reject forever,
                // then view the applier.
                items = new String[]{
                        getResources().getString(R.string.group_notification_fragment_dialog_apply_options1),
                        getResources().getString(R.string.group_notification_fragment_dialog_apply_options2),
                        getResources().getString(R.string.group_notification_fragment_dialog_apply_options3),
                        getResources().getString(R.string.group_notification_fragment_dialog_apply_options4, mGroupNotification.getApplier().getName())
                       };
                dialog = new YNoteSingleChoiceDialogBuilder(getActivity(), YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY)
                        .setItems(items, this).setNegativeButton(R.string.cancel, null).create();
                break;
            default:
                break;
            }

            return dialog;
        }

        /**
         * Shared failure path for every action. A ServerException gets a toast chosen by its error
         * code, or a default toast for other codes, and then the notification's time and id go to
         * updateGroupNotificationById as in the success paths. Any other exception gets only the
         * caller's toast. Both cases are logged with the caller's message.
         */
        private void commonOnFailed(Exception exception, int normalErrorToastResId, String errorMsg) {
            if (exception instanceof ServerException) {
                ServerException e = (ServerException) exception;
                switch (e.getErrorCode()) {
                case ServerException.ERROR_CODE.GROUP_NOT_EXIST :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_dialog_view_not_exist_group_toast);
                    break;
                case ServerException.ERROR_CODE.GROUP_MEMBER_NUMBER_EXCEED_LIMIT :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_hint_group_member_exceed);
                    break;
                case ServerException.ERROR_CODE.GROUP_JOIN_LIMIT :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_hint_group_join_limit_exceed);
                    break;
                case ServerException.ERROR_CODE.INVITE_ILLEGAL :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_illegal);
                    break;
                case ServerException.ERROR_CODE.USER_FOREVER_REJECT :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_user_forever_reject);
                    break;
                case ServerException.ERROR_CODE.REQUEST_ACCEPTED :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_request_accepted);
                    break;
                case ServerException.ERROR_CODE.REQUEST_REJECTED :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_request_rejected);
                    break;
                case ServerException.ERROR_CODE.REQUEST_EXCEPTION :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_request_exception);
                    break;
                case ServerException.ERROR_CODE.GROUP_APPLICATION_DELETED :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_group_application_deleted);
                    break;
                default :
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_default);
                    break;
                }
                mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
            } else {
                UIUtilities.showToast(getYNoteActivity(), normalErrorToastResId);
            }
            L.e(this, errorMsg, exception);
        }

        /**
         * Dispatches first on notification type, then on the chosen index. The network actions
         * show the progress dialog in onPreExecute and dismiss both it and the choice dialog in
         * onPostExecute. The view-applier entries dismiss the dialog before starting the member
         * screen.
         */
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            if (null == mGroupNotification) {
                throw new NullPointerException("mGroupNotification==null");
            }
            switch (mGroupNotification.getType()) {
            case GroupNotification.TYPE_INVITE:
                switch (which) {
                case TYPE_INVITE_ACCEPT :
                    // 通知id也要发给服务器
                    AcceptJoinGroupRequestTask acceptJoinGroupRequestTask = new AcceptJoinGroupRequestTask(mGroupNotification.getGroupID(), mGroupNotification.getNotificationID()) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(Group result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(Group group) {
                            UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_accept_succeed);
                            // The group accept sets the accepted type locally instead of reading
                            // one from the returned group, then persists the notification and
                            // passes its time and id to updateGroupNotificationById.
                            mGroupNotification.setType(GroupNotification.TYPE_ACCEPT_INVITE);
                            mTaskManager.persistGroupNotification(mGroupNotification, true);
                            mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_invite_accept_fail, "GroupNotificationFragmentItemClickDialog onClick ConfirmJoinGroupRequestTask");
                        }

                    };
                    acceptJoinGroupRequestTask.execute();
                    break;
                case TYPE_INVITE_REJECT :
                    IgnoreJoinGroupRequestTask ignoreJoinGroupRequestTask = new IgnoreJoinGroupRequestTask(mGroupNotification.getGroupID(), mGroupNotification.getNotificationID(), false) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(GroupNotification result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(GroupNotification groupNotification) {
                            // A returned TYPE_INVITE_USER_EXIST gets its own toast. In every case
                            // the server's returned type is copied onto the local notification, so
                            // the row then shows that outcome.
                            if (groupNotification.getType() == GroupNotification.TYPE_INVITE_USER_EXIST) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_reject_fail_already_exist_in_group);
                            } else {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_reject_succeed);
                            }
                            mGroupNotification.setType(groupNotification.getType());
                            mTaskManager.persistGroupNotification(mGroupNotification, true);
                            mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_invite_reject_fail, "GroupNotificationFragmentItemClickDialog onClick IgnoreJoinGroupRequestTask");
                        }

                    };
                    ignoreJoinGroupRequestTask.execute();
                    break;
                case TYPE_INVITE_VIEW_APPLIER :
                    dialog.dismiss();
                    Intent intentViewApplierDetail = new Intent(getYNoteActivity(), GroupMemberActivity.class);
                    intentViewApplierDetail.putExtra("group_user_meta", mGroupNotification.getApplier());
                    getYNoteActivity().startActivity(intentViewApplierDetail);
                    break;
                case TYPE_INVITE_VIEW_GROUP :
                    Intent intentViewGroupDetail = new Intent(getYNoteActivity(), GroupInfoActivity.class);
                    // Only the group id is passed, whereas the organization variant also passes
                    // the notification id.
                    intentViewGroupDetail.putExtra("group", mGroupNotification.getGroupID());
                    getYNoteActivity().startActivity(intentViewGroupDetail);
                    break;
                }
                break;
            case GroupNotification.TYPE_APPLY:
                switch (which) {
                case TYPE_APPLY_ACCEPT :
                    // 通知id也要发给服务器
                    ConfirmJoinGroupRequestTask confirmJoinGroupRequestTask = new ConfirmJoinGroupRequestTask(mGroupNotification.getGroupID(), mGroupNotification.getNotificationID()) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(GroupMember result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(GroupMember groupMember) {
                            UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_apply_confirm_succeed);
                            mGroupNotification.setType(GroupNotification.TYPE_CONFIRM);
                            mTaskManager.persistGroupNotification(mGroupNotification, true);
                            mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);

                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_apply_confirm_fail, "GroupNotificationFragmentItemClickDialog onClick AcceptJoinGroupRequestTask");
                        }

                    };
                    confirmJoinGroupRequestTask.execute();
                    break;
                case TYPE_APPLY_REJECT :
                case TYPE_APPLY_REJECT_NEVER :
                    // Both reject entries share one task, and only the third option,
                    // TYPE_APPLY_REJECT_NEVER, asks for a permanent rejection.
                    boolean foreverReject = which == TYPE_APPLY_REJECT_NEVER ? true : false;
                    RejectJoinGroupRequestTask rejectGroupInviteRequestTask = new RejectJoinGroupRequestTask(mGroupNotification.getGroupID(), mGroupNotification.getNotificationID(), foreverReject) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(GroupNotification result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(GroupNotification groupNotification) {
                            // A returned TYPE_APPLY_USER_EXIST gets its own toast, and the
                            // returned type is stored in either case.
                            if (groupNotification.getType() == GroupNotification.TYPE_APPLY_USER_EXIST) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_apply_reject_fail_already_exist_in_group);
                            } else {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_apply_reject_succeed);
                            }
                            mGroupNotification.setType(groupNotification.getType());
                            mTaskManager.persistGroupNotification(mGroupNotification, true);
                            mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_apply_reject_fail, "GroupNotificationFragmentItemClickDialog onClick RejectJoinGroupRequestTask");
                        }

                    };
                    rejectGroupInviteRequestTask.execute();
                    break;
                case TYPE_APPLY_VIEW_APPLIER_DETAIL :
                    dialog.dismiss();
                    Intent intentViewWhoInvolved = new Intent(getYNoteActivity(), GroupMemberActivity.class);
                    intentViewWhoInvolved.putExtra("group_user_meta", mGroupNotification.getApplier());
                    getYNoteActivity().startActivity(intentViewWhoInvolved);
                    break;
                }
                break;
            case GroupNotification.TYPE_ORG_INVITE:
                switch (which) {
                case TYPE_INVITE_ACCEPT:
                    AcceptJoinOrgRequestTask acceptJoinOrgRequestTask = new AcceptJoinOrgRequestTask(mGroupNotification.getOrgID(), mGroupNotification.getNotificationID()) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(GroupNotification result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(GroupNotification result) {
                            // Three outcomes by returned type: accepted, already a member, or
                            // anything else, which gets the accept-failure toast. The result is
                            // stored in every case.
                            if (result.getType() == GroupNotification.TYPE_ORG_ACCEPT_INVITE) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_accept_succeed);
                            } else if (result.getType() == GroupNotification.TYPE_ORG_INVITE_USER_EXIST) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_already_exist_in_org);
                            } else {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_accept_fail);
                            }
                            // Unlike the group actions, the organization actions adopt the whole
                            // notification the server returned, not just its type, before
                            // persisting it.
                            mGroupNotification = result;
                            mTaskManager.persistGroupNotification(mGroupNotification, true);
                            mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_invite_accept_fail, "GroupNotificationFragmentItemClickDialog onClick AcceptJoinGroupRequestTask");
                        }
                    };
                    acceptJoinOrgRequestTask.execute();
                    break;
                case TYPE_INVITE_REJECT:
                    IgnoreJoinOrgRequestTask ignoreJoinOrgRequestTask = new IgnoreJoinOrgRequestTask(mGroupNotification.getOrgID(), mGroupNotification.getNotificationID(), false) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(GroupNotification result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(GroupNotification result) {
                            if (result.getType() == GroupNotification.TYPE_ORG_IGNORE_INVITE) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_reject_succeed);
                            } else if (result.getType() == GroupNotification.TYPE_ORG_INVITE_USER_EXIST) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_reject_fail_already_exist_in_org);
                            } else {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_reject_fail);
                            }
                            mGroupNotification = result;
                            mTaskManager.persistGroupNotification(mGroupNotification, true);
                            mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_invite_reject_fail, "GroupNotificationFragmentItemClickDialog onClick IgnoreJoinGroupRequestTask");
                        }
                    };
                    ignoreJoinOrgRequestTask.execute();
                    break;
                case TYPE_INVITE_VIEW_APPLIER:
                    dialog.dismiss();
                    Intent intentViewApplierDetail = new Intent(getYNoteActivity(), GroupMemberActivity.class);
                    intentViewApplierDetail.putExtra("group_user_meta", mGroupNotification.getApplier());
                    getYNoteActivity().startActivity(intentViewApplierDetail);
                    break;
                case TYPE_INVITE_VIEW_GROUP:
                    Intent intentViewOrgDetail = new Intent(getYNoteActivity(), OrgInfoActivity.class);
                    intentViewOrgDetail.putExtra("organization", mGroupNotification.getOrgID());
                    // The organization screen also receives the notification id, next to the
                    // organization id.
                    intentViewOrgDetail.putExtra("notification_id", mGroupNotification.getNotificationID());
                    getYNoteActivity().startActivity(intentViewOrgDetail);
                    break;
                }
                break;
            case GroupNotification.TYPE_ORG_APPLY:
                switch(which) {
                case TYPE_APPLY_ACCEPT:
                    ConfirmJoinOrgRequestTask confirmJoinOrgRequestTask = new ConfirmJoinOrgRequestTask(mGroupNotification.getOrgID(), mGroupNotification.getNotificationID()) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(GroupNotification result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(GroupNotification result) {
                            // Only this action checks the result for null. A null result shows no
                            // toast and stores nothing.
                            if (result != null) {
                                if (result.getType() == GroupNotification.TYPE_ORG_CONFIRM) {
                                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_accept_succeed);
                                } else if (result.getType() == GroupNotification.TYPE_ORG_APPLY_USER_EXIST) {
                                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_already_exist_in_org);
                                } else {
                                    UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_invite_accept_fail);
                                }
                                mGroupNotification = result;
                                mTaskManager.persistGroupNotification(mGroupNotification, true);
                                mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
                            }
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_invite_accept_fail, "GroupNotificationFragmentItemClickDialog onClick ConfirmJoinGroupRequestTask");
                        }
                        
                    };
                    confirmJoinOrgRequestTask.execute();
                    break;
                case TYPE_APPLY_REJECT:
                case TYPE_APPLY_REJECT_NEVER:
                    // The same rule as for groups: only TYPE_APPLY_REJECT_NEVER asks for a
                    // permanent rejection.
                    boolean foreverReject = which == TYPE_APPLY_REJECT_NEVER;
                    RejectJoinOrgRequestTask rejectJoinOrgRequestTask = new RejectJoinOrgRequestTask(mGroupNotification.getOrgID(), mGroupNotification.getNotificationID(), foreverReject) {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mIsLoadingPd.show();
                        }

                        @Override
                        protected void onPostExecute(GroupNotification result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            mIsLoadingPd.dismiss();
                        }

                        @Override
                        protected void onSucceed(GroupNotification result) {
                            if (result.getType() == GroupNotification.TYPE_ORG_REJECT) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_apply_reject_succeed);
                            } else if (result.getType() == GroupNotification.TYPE_ORG_APPLY_USER_EXIST) {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_apply_reject_fail_already_exist_in_org);
                            } else {
                                UIUtilities.showToast(getYNoteActivity(), R.string.group_notification_fragment_toast_apply_reject_fail);
                            }
                            mGroupNotification = result;
                            mTaskManager.persistGroupNotification(mGroupNotification, true);
                            mTaskManager.updateGroupNotificationById(mGroupNotification.getMsgTime(), mGroupNotification.getNotificationID(), true);
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            commonOnFailed(exception, R.string.group_notification_fragment_toast_apply_reject_fail, "GroupNotificationFragmentItemClickDialog onClick AcceptJoinGroupRequestTask");
                        }
                    };
                    rejectJoinOrgRequestTask.execute();
                    break;
                case TYPE_APPLY_VIEW_APPLIER_DETAIL:
                    dialog.dismiss();
                    Intent intentViewWhoInvolved = new Intent(getYNoteActivity(), GroupMemberActivity.class);
                    intentViewWhoInvolved.putExtra("group_user_meta", mGroupNotification.getApplier());
                    getYNoteActivity().startActivity(intentViewWhoInvolved);
                    break;
                }
                break;
            }

        }
    }
}
