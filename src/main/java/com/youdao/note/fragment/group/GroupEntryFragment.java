/*
 * Shows the signed-in user's groups in a list and offers menu entries to create, join, search or
 * upgrade groups, open notifications and open group tasks. Remote refreshes are asked of the task
 * manager. Their outcomes come back through onUpdate, which mostly calls loadFromLocal to restart
 * the GROUPS_LOADER. onLoadFinished then swaps the new OrgGroupListData into GroupListAdapter and
 * toggles the empty page and loading dialog. Changes to a single group first try the adapter's
 * in-place reLoadSingleGroupById and fall back to a full reload. Login gates the whole flow:
 * whetherShowLoginView swaps the layout for a login prompt, and the LOGIN broadcast later starts
 * loading and rebuilds the menu.
 */
package com.youdao.note.fragment.group;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.activity.GlobalSearchActivity;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.ApplyGroupTaskActivity;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.group.CreateOrJoinGroupActivity;
import com.youdao.note.activity2.group.GroupActivity;
import com.youdao.note.activity2.group.GroupNotificationActivity;
import com.youdao.note.activity2.group.P2PSessionListActivity;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.broadcast.YNoteReceiver;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.OrgGroupListData;
import com.youdao.note.data.group.P2PGroup;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.loader.group.OrgGroupListDataLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.group.LoaderFilter;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.PopUpWindow;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.GroupFontPhotoImageView;
import com.youdao.note.ui.group.RoundGroupPhotoImageView;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;
import com.youdao.note.utils.network.NetworkUtils;

/**
 * Acts as the LoaderCallbacks for GROUPS_LOADER and as the BroadcastCallback for the actions
 * registered in onCreateBroadcastConfig. REQUEST_CODE comes from ActivityConsts.
 */
public class GroupEntryFragment extends YNoteFragment implements ActivityConsts,
        BroadcastConfig.BroadcastCallback, Consts.VIDEO_CONSTS, LoaderManager.LoaderCallbacks<OrgGroupListData> {

    /**
     * The only loader id this fragment uses; onCreateLoader returns null for any other id.
     */
    private static final int GROUPS_LOADER = 1;

    /**
     * Page opened in SingleWebViewActivity when the team-group banner is tapped.
     */
    protected static final String TEAM_GROUP_USER_LETTER_URL =
            "https://notes.example/groupletter/mobile.html";

    private PullToRefreshLayout mRefreshLayout;

    private View mNetworkTip;

    private ListView mListView;

    private View mEmtpyPage;

    private View mTeamGroupBannerView;

    private MenuItem mMsgItem;

    private MenuItem mUpgradeItem;

    /**
     * Built lazily on the first tap of the join menu item. It is reset to null in initPopupWindow
     * and updateUpgradeGroupStatus so the next tap rebuilds it with the current red-point state.
     */
    private GroupPopUpWindow mGroupPopUpWindow;
    /**
     * Non-null only between setLoadingDialog(true) and the matching dismiss.
     */
    private YNoteProgressDialog mIsLoadingPd;
    private NetworkChangeReceiver mNetworkReceiver;

    private View mRootView;

    private View mRequireLoginView;

    private View mUpgradeGroupMenuView;

    /**
     * Last orientation passed to onConfigurationChanged. It starts at 0, which no real portrait or
     * landscape value equals.
     */
    private int mOrientation;

    private GroupListAdapter mAdapter;

    /**
     * Created in initLoaderFilter with a callback that calls loadFromLocal;
     * onMyStateInGroupRefresh goes through it instead of reloading directly.
     */
    private LoaderFilter mLoaderFilter;

    private View mLoadView;

    /**
     * Bound to the looper of the thread that constructs the fragment, so work posted from data
     * callbacks runs there.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any pop-up left from an earlier view, so the next menu tap builds one against the
        // new list view.
        initPopupWindow();
        // Kept because whetherShowLoginView walks this root's children to show or hide them.
        mRootView = inflater.inflate(R.layout.fragment_group_entry, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The init order matters. whetherShowLoginView uses mRequireLoginView and mEmtpyPage, so
        // both views must be set up first. Nothing loads while logged out; the LOGIN broadcast
        // calls doInitLoader later.
        setHasOptionsMenu(true);
        initRequiredLoginView();
        initListView();
        initReceiver();
        initLoaderFilter();
        if(!whetherShowLoginView()) {
            doInitLoader();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OPEN_GROUP is the request code openGroup uses. The local reload runs 2000 ms after
        // returning from a group rather than immediately.
        if(requestCode == REQUEST_CODE.OPEN_GROUP) {
            ThreadUtils.executeInMainThread(new Runnable() {
                @Override
                public void run() {
                loadFromLocal();
                }
            }, 2000L);
        } else if(REQUEST_CODE.CREATE_GROUP == requestCode
                && resultCode == Activity.RESULT_OK && data != null) {
            // A successful create returns the new group under "group", and the user is then
            // offered to invite members.
            Group group = (Group) data.getSerializableExtra("group");
            YDocDialogUtils.showInvitMemDialog(getActivity(), group);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change with a visible pop-up matters. Dismissing and showing
        // again after 300 ms makes PopUpWindow place it anew, and yOffset then reads the action
        // bar height of the new layout.
        if (mOrientation != newConfig.orientation &&
                mGroupPopUpWindow != null) {
            if(mGroupPopUpWindow.isShowing()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGroupPopUpWindow.dismiss();
                        mGroupPopUpWindow.show();
                    }
                }, 300L);
            }
        }
        // Recorded on every change, even when no pop-up exists, so the next comparison uses the
        // current orientation.
        mOrientation = newConfig.orientation;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Network state, unread notifications and the upgrade flag may have changed while paused,
        // so the tip and both menu icons are recomputed.
        checkNetwork();
        updateMenuMsgItem();
        updateMenuUpgradeItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failure here is caught and logged so teardown can go on. This covers unregistering a
        // receiver that was never registered and a missing activity.
        try{
            if (mNetworkReceiver != null) {
                // Pairs with the registration in initReceiver.
                getActivity().unregisterReceiver(mNetworkReceiver);
            }
            setLoadingDialog(false);
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stops any pull-to-refresh animation still running from before the fragment was stopped.
        mRefreshLayout.stopRefresh();
    }

    private void doInitLoader(){
        // With no stored groups, a non-cancelable dialog blocks until data arrives. The loader is
        // not started in that case, so the list first loads when onUpdate sees a successful
        // GROUP_ALL_REFRESH, and a failed one only dismisses the dialog. With stored groups, those
        // are shown at once. Either way a remote refresh follows.
        if(mDataSource.getAllGroupCount()<=0){
            setLoadingDialog(true);
        } else {
            loadFromLocal();
        }
        refreshFromRemote();
    }

    @Override
    public Loader<OrgGroupListData> onCreateLoader(int id, Bundle args) {
        return id == GROUPS_LOADER ? new OrgGroupListDataLoader(getActivity()) : null;
    }

    @Override
    public void onLoaderReset(Loader<OrgGroupListData> loader) {

    }

    @Override
    public void onLoadFinished(Loader<OrgGroupListData> loader, OrgGroupListData data) {
        // Each delivery replaces the adapter data wholesale, then decides between the list and the
        // empty page and drops the blocking dialog if it is shown.
        mAdapter.swap(data);
        checkEmptyPage();
        setLoadingDialog(false);
    }

    private void setLoadingDialog(boolean show){
        // Each call with true makes a new dialog and overwrites the field. With false, it only
        // dismisses a dialog that is still showing.
        if(show){
            mIsLoadingPd = new YNoteProgressDialog(getActivity());
            mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
            mIsLoadingPd.setCancelable(false);
            mIsLoadingPd.show();
        } else if(mIsLoadingPd != null && mIsLoadingPd.isShowing()){
            mIsLoadingPd.dismiss();
            mIsLoadingPd = null;
        }
    }

    private void initPopupWindow(){
        mGroupPopUpWindow = null;
    }

    private void initRequiredLoginView() {
        mRequireLoginView = findViewById(R.id.require_login_layout);
        ((ImageView)mRequireLoginView.findViewById(R.id.icon)).setImageResource(R.drawable.group_entry_empty_page);
        ((TextView)mRequireLoginView.findViewById(R.id.title)).setText(R.string.group_require_login);
        // The login prompt's button.
        mRequireLoginView.findViewById(R.id.LoginActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // Started from the activity with request code LOGIN, so the result goes to the
                // activity. This fragment reacts to the LOGIN broadcast instead.
                getActivity().startActivityForResult(intent, REQUEST_CODE.LOGIN);
            }
        });
    }

    private void initListView() {
        mEmtpyPage = findViewById(R.id.empty_page);
        mListView = (ListView) findViewById(android.R.id.list);
        // Header order is the loading view, then the search entry, then the optional banner. All
        // three are added before setAdapter and marked unselectable.
        final View headerView = getLayoutInflaterFromActivity().inflate(
                R.layout.loading_view, null);
        mListView.addHeaderView(headerView, null, false);
        View searchView = getLayoutInflaterFromActivity().inflate(
                R.layout.group_entry_search_kit, null);
        mListView.addHeaderView(searchView, null, false);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GlobalSearchActivity.class);
                intent.putExtra("search_mode", Consts.SEARCH_MODE.GLOBAL);
                startActivity(intent);
            }
        });

        // The banner is for old users without a paid team who have not closed it. The
        // OLD_USER_STATUS and PAID_TEAM_GROUP_STATUS updates can add or remove it later.
        if(mYNote.isOldUser() && !mYNote.isPaidTeamUser() && !mYNote.hasCloseUpgradeGroupUserLetter()) {
            addTeamGroupBannerView();
        }

        mLoadView = headerView.findViewById(R.id.load_progress);
        // The loading header stays in the list, but its progress view is hidden from the start.
        mLoadView.setVisibility(View.GONE);

        mAdapter = new GroupListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter here is the ListView's header-wrapping adapter, so positions count
                // the headers. Header rows were added with null data and give null, which the
                // check below skips.
                Group group = (Group)adapterView.getAdapter().getItem(position);
                if (group != null) {
                    if(P2PGroup.isP2PGroup(group)){
                        openP2P(getActivity());
                        // Opening the P2P entry also calls P2PGroup.update with false on the data
                        // source.
                        P2PGroup.update(mDataSource, false);
                    }else{
                        // Unread count is zeroed and stored before opening, so the badge is
                        // already gone when the list reloads on return.
                        if(group.getUnReadMsg()!=0) {
                            group.setUnReadMsg(0);
                            mDataSource.insertOrUpdateGroup(group);
                        }
                        openGroup(group, getActivity());
                    }
                }
            }
        });
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
            @Override
            public boolean onRefresh() {
                // A pull both refreshes groups from the server and starts a full sync. The spinner
                // stops when onUpdate gets GROUP_ALL_REFRESH.
                refreshFromRemote();
                mYNote.getSyncManager().startSync(true);
                return true;
            }
        });
        UIUtilities.setNeverOverScroll(mListView);
        mNetworkTip = findViewById(R.id.network_tip);
    }

    private void addTeamGroupBannerView() {
        // The banner opens the letter page. Its close button is made visible once the letter has
        // been seen, either on an earlier visit or by tapping the banner now.
        mTeamGroupBannerView = getLayoutInflaterFromActivity().inflate(R.layout.group_entry_teamgroup_banner, null);
        final View closeBtn = mTeamGroupBannerView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets a second close tap, after the banner is removed, do nothing.
                // Closing is stored so initListView skips the banner next time.
                if(mTeamGroupBannerView != null) {
                    mYNote.setHasCloseUpgradeGroupUserLetter();
                    mListView.removeHeaderView(mTeamGroupBannerView);
                    mTeamGroupBannerView = null;
                }
            }
        });
        if(mYNote.hasSeenUpgradeGroupUserLetter()) {
            closeBtn.setVisibility(View.VISIBLE);
        }
        mListView.addHeaderView(mTeamGroupBannerView, null, false);
        mTeamGroupBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SingleWebViewActivity.class);
                intent.putExtra("key_url", TEAM_GROUP_USER_LETTER_URL);
                intent.putExtra("key_title", getString(R.string.upgrade_group_to_user_mail));
                startActivity(intent);
                mYNote.setHasSeenUpgradeGroupUserLetter();
                closeBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void resetSelection(){
        // mListView exists only after onActivityCreated, so the call is ignored while the fragment
        // is not added.
        if(isAdded()){
            mListView.setSelection(0);
        }
    }

    public void scrollToRefresh() {
        resetSelection();
        // Jumps to the top first so the refresh header is in view when the refresh starts.
        mRefreshLayout.forceToRefreshAndHover();
    }

    private void initReceiver(){
        // The same receiver instance is reused if one exists. It is registered on the activity
        // with the network-change filter and unregistered in onDestroy.
        if (mNetworkReceiver == null){
            mNetworkReceiver = new NetworkChangeReceiver();
        }
        getActivity().registerReceiver(mNetworkReceiver, NetworkUtils.getNetworkChangeFilter());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Logged-out users get no menu. The LOGIN broadcast invalidates the menu so this runs
        // again and inflates it. Until then mMsgItem and mUpgradeItem stay null, which both update
        // methods check.
        if (mYNote.isLogin()){
            inflater.inflate(R.menu.group_entry_menu, menu);
            mMsgItem = menu.findItem(R.id.menu_group_msg);
            updateMenuMsgItem();
            mUpgradeItem = menu.findItem(R.id.menu_join_group);
            updateMenuUpgradeItem();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returns true for the three items handled here; anything else is left to the superclass.
        boolean result = true;
        switch(item.getItemId()){
            case R.id.menu_group_task:
                onOpenMyGtasksClicked();
                break;
            case R.id.menu_group_msg:
                onNotificationMsgIconClicked();
                break;
            case R.id.menu_join_group:
                onJoinIconClicked();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void onNotificationMsgIconClicked(){
        Intent intent = new Intent(getActivity(), GroupNotificationActivity.class);
        startActivity(intent);
        mLogRecorder.addTime("ClickGroupNotificationTimes");
        mLogReporter.addLog(LogType.ACTION, "ClickGroupNotification");
    }

    private void onJoinIconClicked(){
        // The upgrade row shows only for old users. Its red point shows until hasShownUpgradeGroup
        // is set. Both are fixed at build time; OLD_USER_STATUS can still toggle the row later
        // through mUpgradeGroupMenuView.
        if(mGroupPopUpWindow == null){
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View contentView = layoutInflater.inflate(R.layout.create_group_menu, null);
            YNoteFontManager.setTypeface(contentView);

            mUpgradeGroupMenuView = contentView.findViewById(R.id.upgrade_group_view);
            if(!mYNote.isOldUser()) {
                mUpgradeGroupMenuView.setVisibility(View.GONE);
            } else {
                mUpgradeGroupMenuView.setVisibility(View.VISIBLE);
            }

            View redPoint = contentView.findViewById(R.id.red_point);
            if(mYNote.hasShownUpgradeGroup()) {
                redPoint.setVisibility(View.GONE);
            } else {
                redPoint.setVisibility(View.VISIBLE);
            }

            mGroupPopUpWindow = new GroupPopUpWindow(contentView, mListView, getActionBar(), mNetworkTip);
        }
        // The same menu item toggles the pop-up, so a second tap closes it.
        if(mGroupPopUpWindow.isShowing()){
            mGroupPopUpWindow.dismiss();
        }else{
            mGroupPopUpWindow.show();
        }
        mLogRecorder.addTime("ClickNewGroupTimes");
        mLogReporter.addLog(LogType.ACTION, "ClickNewGrou");
    }

    private void onOpenMyGtasksClicked() {
        // Org users go straight to their task list; everyone else gets ApplyGroupTaskActivity.
        if (mYNote.isOrgUser()) {
            GroupTaskUtils.intentOpenMyGTasks(this, getActivity(), null);
        } else {
            Intent intent = new Intent(getYNoteActivity(), ApplyGroupTaskActivity.class);
            intent.putExtra("title", getString(R.string.my_tasks));
            startActivity(intent);
        }
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig(){
        // Subscribes this fragment to four actions; onBroadcast tells them apart.
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.LOGIN", this)
                .addConfig("com.youdao.note.action.GROUP_JOINED", this)
                .addConfig("com.youdao.note.action.GROUP_CREATED", this)
                .addConfig("com.youdao.note.action.P2P_GROUP_CREATED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        // After login the menu is rebuilt and loading starts, but only if the login view is no
        // longer shown.
        if("com.youdao.note.action.LOGIN".equals(action)) {
            if(!whetherShowLoginView()) {
                getActivity().invalidateOptionsMenu();
                doInitLoader();
            }
        } else if("com.youdao.note.action.GROUP_JOINED".equals(action) ||
                "com.youdao.note.action.GROUP_CREATED".equals(action)){
            // A joined or created group has to be fetched from the server, while a new P2P group
            // is already in the local store and only needs a reload.
            refreshFromRemote();
        } else if("com.youdao.note.action.P2P_GROUP_CREATED".equals(action)){
            loadFromLocal();
        }
    }

    @Override
    public void onUpdate(int opType, BaseData baseData, boolean succeed){
        // Updates are dropped while detached, because the views and the loader manager used below
        // need an attached fragment.
        if(isAdded()) {
            super.onUpdate(opType, baseData, succeed);
            switch(opType) {
                // Any of the three notification kinds only refreshes the unread icon on the menu.
                case Consts.DATA_TYPE.GROUP_NOTIFICATION:
                case Consts.DATA_TYPE.GROUP_PERSONAL_NOTIFICATION:
                case Consts.DATA_TYPE.GROUP_TASK_NOTIFICATION:
                    updateMenuMsgItem();
                    break;
                case Consts.DATA_TYPE.GROUP_UPDATE:
                case Consts.DATA_TYPE.GROUP_REFRESH:
                case Consts.DATA_TYPE.GROUP_REMOVED:
                case Consts.DATA_TYPE.GROUP_EXIT:
                case Consts.DATA_TYPE.UPDATE_UNREAD_MARK:
                    // Group changes reload the list only when the operation succeeded.
                    if (succeed) {
                        loadFromLocal();
                    }
                    break;
                case Consts.DATA_TYPE.GROUP_MY_STATE_UPDATE:
                case Consts.DATA_TYPE.GROUP_MY_STATE_REFRESH:
                    onMyStateInGroupRefresh(baseData, succeed);
                    break;
                // Reloads whether or not the preload succeeded.
                case Consts.DATA_TYPE.GROUP_PRELOAD_MY_STATE:
                    loadFromLocal();
                    break;
                case Consts.DATA_TYPE.GROUP_UNREAD_MSG:
                case Consts.DATA_TYPE.GROUP_MY_MSG:
                    onGroupUnreadMsgReceived(baseData, succeed);
                    break;
                case Consts.DATA_TYPE.GROUP_ALL_REFRESH:
                    // The spinner gets the outcome. On success the reload's onLoadFinished
                    // dismisses the dialog; on failure no load follows, so the dialog is dismissed
                    // here.
                    mRefreshLayout.stopRefresh(succeed);
                    if (succeed) {
                        loadFromLocal();
                    } else {
                        setLoadingDialog(false);
                    }
                    break;
                case Consts.DATA_TYPE.MSG_GROUP_CREATED:
                case Consts.DATA_TYPE.MSG_GROUP_REMOVED:
                case Consts.DATA_TYPE.MSG_GROUP_EDIT_NAME:
                case Consts.DATA_TYPE.MSG_GROUP_EDIT_PHOTO:
                case Consts.DATA_TYPE.MSG_MEMBER_REMOVE:
                    onEventMsg(baseData , succeed);
                    break;
                case Consts.DATA_TYPE.MSG_MEMBER_ADD:
                    onEventMsgMemberAdd(baseData , succeed);
                    break;
                case Consts.DATA_TYPE.MSG_MY_STATE_CHANGE:
                    onMyStateInGroupRefresh(baseData, succeed);
                    break;
                case Consts.DATA_TYPE.P2P_CHAT_SESSION_UPDATE:
                    // Tries an in-place refresh of the row with id 0L and reloads everything if
                    // that row is not in the loaded data.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null
                                    && !mAdapter.reLoadSingleGroupById(0L)) {
                                loadFromLocal();
                            }
                        }
                    });
                    break;
                case Consts.DATA_TYPE.PAID_TEAM_GROUP_STATUS:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the user has a paid team the banner is taken out. It is removed
                            // only if it is still present, so a later status update does nothing.
                            if(mYNote.isPaidTeamUser() && mTeamGroupBannerView != null) {
                                mListView.removeHeaderView(mTeamGroupBannerView);
                                mTeamGroupBannerView = null;
                            }
                        }
                    });
                    break;
                case Consts.DATA_TYPE.OLD_USER_STATUS:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For an old user, the upgrade row is shown and the banner added if
                            // eligible and missing. The menu is invalidated so the upgrade icon
                            // gets its red point. Otherwise only the row is hidden.
                            if (mYNote.isOldUser()) {
                                if (mUpgradeGroupMenuView != null) {
                                    mUpgradeGroupMenuView.setVisibility(View.VISIBLE);
                                }
                                if (!mYNote.isPaidTeamUser() && mTeamGroupBannerView == null
                                        && !mYNote.hasCloseUpgradeGroupUserLetter() ) {
                                    addTeamGroupBannerView();
                                }
                                getActivity().invalidateOptionsMenu();
                            } else {
                                if (mUpgradeGroupMenuView != null) {
                                    mUpgradeGroupMenuView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    break;
            }
        }
    }

    public void updateMenuMsgItem() {
        // Reads the combined unread flag for group, personal and task notifications and sets the
        // icon to match.
        updateMenuMsgItem(mYNote.hasUnreadGroupNotificationIncludePersonalAndTask());
    }

    public void updateMenuUpgradeItem() {
        // hasShownUpgradeGroup is read when this is called, while isOldUser is read later inside
        // the posted runnable. The red-point icon needs both: old user and upgrade not yet shown.
        final boolean hasShownUpgradeGroup = mYNote.hasShownUpgradeGroup();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mUpgradeItem != null) {
                    if (mYNote.isOldUser() && !hasShownUpgradeGroup) {
                        mUpgradeItem.setIcon(R.drawable.menu_join_group_with_red_point);
                    } else {
                        mUpgradeItem.setIcon(R.drawable.menu_create_group);
                    }
                }
            }
        });
    }

    private void updateMenuMsgItem(final boolean hasNewNotification) {
        // Posted through mHandler so callers on other threads can use it. The item stays null
        // until the menu is inflated.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMsgItem != null) {
                    if (hasNewNotification) {
                        mMsgItem.setIcon(R.drawable.menu_group_with_msg);
                    } else {
                        mMsgItem.setIcon(R.drawable.menu_group_without_msg);
                    }
                }
            }
        });
    }

    /**
     * The three FromThread methods post to mHandler so callers on other threads start activities
     * on the handler's thread.
     */
    public void openGroupFromThread(final Group group, final Context context){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                openGroup(group, context);
            }
        });
    }

    public void openP2PSessionListFromThread(final Context context){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                openP2P(context);
            }
        });
    }

    public void openNotificationFromThread(final Context context, final String action){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, GroupNotificationActivity.class);
                // Only ACTION_VIEW_NOTIFICATION is passed through. Any other action, null
                // included, opens the screen without an action.
                if (GroupNotificationActivity.ACTION_VIEW_NOTIFICATION.equals(action)){
                    intent.setAction(GroupNotificationActivity.ACTION_VIEW_NOTIFICATION);
                }
                mLogRecorder.addTime("ViewpushTimes");
                mLogReporter.addLog(LogType.ACTION, "Viewpush");
                startActivity(intent);
            }
        });
    }

    private void openP2P(Context context){
        Intent intent = new Intent(context, P2PSessionListActivity.class);
        startActivity(intent);
    }
    private void openGroup(Group group, Context context){
        Intent intent = new Intent(context, GroupActivity.class);
        intent.putExtra("param", group);
        // Started from the fragment so onActivityResult here receives OPEN_GROUP and schedules the
        // delayed reload.
        startActivityForResult(intent, REQUEST_CODE.OPEN_GROUP);
        mLogRecorder.addTime("ClickGroupTimes");
        mLogReporter.addLog(LogType.ACTION, "ClickGroup");
    }

    public void loadFromLocal() {
        // initLoader would reuse an existing loader and redeliver its old result. When the loader
        // already exists it is restarted, so the store is queried again. The first call creates
        // it.
        Loader<Object> loader = getLoaderManager().getLoader(GROUPS_LOADER);
        if(loader != null) {
            getLoaderManager().restartLoader(GROUPS_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(GROUPS_LOADER, null, this);
        }
    }

    public void refreshFromRemote() {
        // Neither call returns data here. The list changes only when onUpdate later reports a
        // refresh and calls loadFromLocal.
        mTaskManager.refreshAllOrgGroupInfo(true);
        mTaskManager.asyncCheckGroupNotifications();
    }

    private void onGroupUnreadMsgReceived(BaseData baseData, boolean succeed) {
        // Only successful updates carrying a Group count. A full reload runs when no data is
        // loaded yet or the group is not in it.
        if(succeed && baseData instanceof Group) {
            if(mAdapter != null
                    && !mAdapter.reLoadSingleGroupById(((Group)baseData).getGroupID())) {
                loadFromLocal();
            }
        }
    }

    private void onEventMsg(BaseData baseData , boolean succeed){
        if(succeed){
            // Reloading is posted to mHandler, and any exception it throws is logged rather than
            // passed on.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        loadFromLocal();
                    }catch(Exception e){
                        L.e(this, e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void onEventMsgMemberAdd(BaseData baseData , boolean succeed){
        if(succeed){
            // A member addition triggers a remote refresh rather than a local reload, posted and
            // guarded the same way as onEventMsg.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        refreshFromRemote();
                    }catch(Exception e){
                        L.e(this,e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void onMyStateInGroupRefresh(BaseData baseData, boolean succeed) {
        // Needs a GroupMember carrying the group id. Full reloads go through mLoaderFilter rather
        // than calling loadFromLocal directly.
        if (succeed && baseData instanceof GroupMember) {
            if(mAdapter != null
                    && !mAdapter.reLoadSingleGroupById(((GroupMember)baseData).getGroupID())) {
                mLoaderFilter.execute();
            }
        }
    }

    //is network available
    private boolean checkNetwork() {
        boolean isNetworkAvaiable = false;
        // While logged out the tip is left as it is and the result is false.
        if(mYNote.isLogin()){
            if (!mYNote.isNetworkAvailable()){
                mNetworkTip.setVisibility(View.VISIBLE);
            } else{
                mNetworkTip.setVisibility(View.GONE);
                isNetworkAvaiable = true;
            }
        }
        return isNetworkAvaiable;
    }

    private boolean checkEmptyPage(){
        boolean hasGroups = false;
        // mAdapter counts only groups, never header rows. With no groups the refresh layout is
        // hidden entirely, so pull-to-refresh is unavailable until data arrives by another path.
        if(mAdapter != null && !mAdapter.isEmpty()){
            mEmtpyPage.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);
            hasGroups = true;
        } else {
            mEmtpyPage.setVisibility(View.VISIBLE);
            mRefreshLayout.setVisibility(View.GONE);
        }
        return hasGroups;
    }

    private boolean whetherShowLoginView() {
        final boolean isLogin = mYNote.isLogin();
        // GONE is 8 and VISIBLE is 0, so XOR with GONE flips between them. Logged in: visiblity is
        // 8 and otherVis is 8 ^ 8 = 0, so the children show. Logged out: visiblity is 0 and
        // otherVis is 0 ^ 8 = 8, so they hide.
        final int visiblity = isLogin? View.GONE : View.VISIBLE;
        final int otherVis = visiblity ^ View.GONE;
        ViewGroup groupView = (ViewGroup) mRootView;
        for(int i = 0; i < groupView.getChildCount(); ++i) {
            groupView.getChildAt(i).setVisibility(otherVis);
        }
        // Set after the loop, so this wins even if the login view is one of the root's children.
        mRequireLoginView.setVisibility(visiblity);
        // The empty page is always hidden here; checkEmptyPage decides it once data loads. Returns
        // true when the login prompt is shown.
        mEmtpyPage.setVisibility(View.GONE);

        return !isLogin;
    }

    private void initLoaderFilter() {
        mLoaderFilter = new LoaderFilter();
        mLoaderFilter.setFilterCallback(new LoaderFilter.FilterCallback() {
            @Override
            public void onExecute() {
                loadFromLocal();
            }
        });
    }

    /**
     * Re-evaluates the offline tip on every network-change broadcast while registered.
     */
    private class NetworkChangeReceiver extends YNoteReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetwork();
        }
    }

    /**
     * Two view types let ListView recycle group rows and P2P rows separately. getItemViewType must
     * stay within 0 to TYPE_COUNT - 1.
     */
    private class GroupListAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_GROUP = 0;
        private static final int VIEW_TYPE_P2P = VIEW_TYPE_GROUP + 1;
        private static final int TYPE_COUNT = 2;
        private OrgGroupListData mData =  null;

        @Override
        public int getItemViewType(int position){
            Group group = getItem(position);
            return P2PGroup.isP2PGroup(group)? VIEW_TYPE_P2P : VIEW_TYPE_GROUP;

        }

        @Override
        public int getViewTypeCount(){
            return TYPE_COUNT;
        }

        public void swap(OrgGroupListData data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * True only when data is loaded and it refreshed the group in place. Callers fall back to
         * a full reload on false.
         */
        public boolean reLoadSingleGroupById(long groupId){
            if(mData!=null&&mData.reLoadSingleGroupById(groupId)){
                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public int getCount() {
            return mData == null ? 0: mData.getGroupCount();
        }

        /**
         * ListView asks only for positions below getCount, which is 0 while mData is null.
         */
        @Override
        public Group getItem(int position) {
            return mData.getGroup(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids are not stable across data swaps.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            // A recycled view always matches the type, so its tag is the holder created when it
            // was inflated.
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
                switch(type){
                    case VIEW_TYPE_GROUP:
                        convertView = inflater.inflate(R.layout.fragment_group_entry_tips_arrow_item, parent, false);
                        convertView.setTag(new Holder(convertView));
                        break;
                    case VIEW_TYPE_P2P:
                        convertView = inflater.inflate(R.layout.fragment_group_p2p_entry_item, parent, false);
                        convertView.setTag(new P2PHolder(convertView));
                        break;
                }
            }
            Group group = getItem(position);
            // For example, with 5 groups, position 4 is last and its divider is hidden.
            boolean isLastChild = position+1 == getCount();
            switch(type){
                case VIEW_TYPE_GROUP:
                    Holder holder = (Holder)convertView.getTag();
                    holder.setGroupData(group, isLastChild);
                    break;
                case VIEW_TYPE_P2P:
                    P2PHolder p2pHolder = (P2PHolder)convertView.getTag();
                    p2pHolder.setP2PData(group, isLastChild);
                    break;
            }


            YNoteFontManager.setTypeface(convertView);
            return convertView;
        }

        /**
         * Caches the row's views once per inflated row. mIsValid is false only for a null root,
         * and then setGroupData does nothing.
         */
        private class Holder{
            public TextView mGroupName;
            public TextView mTips;
            public TextView mUpdateTime;
            public TextView mMessage;
            public ImageView mSlientImg;
            public RoundGroupPhotoImageView mGroupImg;
            public ImageView mOrgGroupFlagImg;
            public View mLastDivider;
            public GroupFontPhotoImageView mFontHeadView;
            private boolean mIsValid = false;

            public Holder(View root){
                if(root!=null){
                    mIsValid = true;
                    mGroupName = (TextView)root.findViewById(R.id.group_name);
                    mTips = (TextView)root.findViewById(R.id.tips);
                    mUpdateTime = (TextView)root.findViewById(R.id.update_time);
                    mMessage = (TextView)root.findViewById(R.id.message);
                    mSlientImg = (ImageView)root.findViewById(R.id.slientImg);
                    mGroupImg = (RoundGroupPhotoImageView)root.findViewById(R.id.head_image);
                    mOrgGroupFlagImg = (ImageView) root.findViewById(R.id.flag_org);
                    mLastDivider = root.findViewById(R.id.last_divider);
                    mFontHeadView = (GroupFontPhotoImageView)root.findViewById(R.id.font_head_view);
                }
            }

            public void setGroupData(Group group, boolean isLast){
                if(mIsValid && group!=null){
                    mGroupName.setText(group.getGroupName());
                    mUpdateTime.setText(StringUtils.getReadableTime(group.getUpdateTime(), getYNoteActivity()));
                    // Save-only groups show the mute icon instead of an unread badge. Otherwise
                    // the badge hides at 0 or below, shows the count for 1 to 99, and shows "99+"
                    // above that; for example, 150 unread shows "99+".
                    if(group.getMessageSetting() == GroupMember.SETTING_SAVE_ONLY){
                        mSlientImg.setImageResource(R.drawable.group_slient_img);
                        mSlientImg.setVisibility(View.VISIBLE);
                        mTips.setVisibility(View.INVISIBLE);
                    }else{
                        mSlientImg.setVisibility(View.INVISIBLE);
                        if(group.getUnReadMsg() <= 0){
                            mTips.setVisibility(View.INVISIBLE);
                        }else if(group.getUnReadMsg() <= 99){
                            mTips.setVisibility(View.VISIBLE);
                            mTips.setText(String.valueOf(group.getUnReadMsg()));
                        }else{
                            mTips.setVisibility(View.VISIBLE);
                            mTips.setText("99+");
                        }
                    }

                    // Cleared explicitly so a recycled row does not keep the previous group's
                    // message.
                    if(group.getLastMsg() == null){
                        mMessage.setText("");
                    }else{
                        String msg = GroupChatMsg.getReadbleMsg(group.getLastMsg());
                        mMessage.setText(msg);
                    }

                    if(isLast) {
                        mLastDivider.setVisibility(View.INVISIBLE);
                    } else {
                        mLastDivider.setVisibility(View.VISIBLE);
                    }
                    // Groups with the default photo get the font-drawn head; others load their
                    // image. Each branch hides the other view, because rows are recycled.
                    if (group.isDefaultPhoto()) {
                        mGroupImg.setVisibility(View.GONE);
                        mFontHeadView.setVisibility(View.VISIBLE);
                        mFontHeadView.load(group);
                    }else {
                        mGroupImg.setVisibility(View.VISIBLE);
                        mFontHeadView.setVisibility(View.GONE);
                        mGroupImg.load(group, true);
                    }
                    mOrgGroupFlagImg.setVisibility(group.isOrgGroup() ? View.VISIBLE : View.GONE);
                }
            }
        }

        /**
         * P2P rows show a dot for any unread messages instead of a count. The avatar comes from
         * the author of the last message.
         */
        private class P2PHolder{
            public ImageView mNewMsgView;
            public TextView mUserName;
            public TextView mUpdateTime;
            public TextView mMessage;
            public UserPhotoImageView mUserImg;
            public View mLastDivider;
            private boolean mIsValid = false;

            public P2PHolder(View root){
                if(root!=null){
                    mIsValid = true;
                    mNewMsgView = (ImageView) root.findViewById(R.id.new_msg_view);
                    mUserName = (TextView)root.findViewById(R.id.group_name);
                    mUpdateTime = (TextView)root.findViewById(R.id.update_time);
                    mMessage = (TextView)root.findViewById(R.id.message);
                    mUserImg = (UserPhotoImageView)root.findViewById(R.id.head_image);
                    mLastDivider = root.findViewById(R.id.last_divider);
                }
            }

            public void setP2PData(Group group, boolean isLast){
                if(mIsValid && group!=null){
                    mUserName.setText(group.getGroupName());
                    mUpdateTime.setText(StringUtils.getReadableTime(group.getUpdateTime(), getYNoteActivity()));
                    mNewMsgView.setVisibility(group.getUnReadMsg()>0? View.VISIBLE : View.GONE);

                    GroupChatMsg msg = group.getLastMsg();
                    if(msg == null){
                        mMessage.setText("");
                    }else{
                        // The avatar is loaded only when a last message exists.
                        mUserImg.load(msg.getUser());
                        mMessage.setText(GroupChatMsg.getReadbleMsg(group.getLastMsg()));
                    }

                    if(isLast) {
                        mLastDivider.setVisibility(View.GONE);
                    } else {
                        mLastDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Pop-up anchored to the top-right of the list view. Its offsets come from xOffset and
     * yOffset, using the action bar in the offset context.
     */
    private class GroupPopUpWindow extends PopUpWindow<GroupPopUpWindowOffsetContext>{
        public GroupPopUpWindow(View contentView, View parent, ActionBar actionBar, View networkTip) {
            super(contentView, parent, new GroupPopUpWindowOffsetContext(actionBar), Gravity.TOP| Gravity.RIGHT);
        }

        @Override
        protected void initListener(View contentView) {
            View.OnClickListener listener = new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The pop-up closes on any tap. With no network nothing else happens. A null
                    // action means a dialog blocked the step. Otherwise the chosen action string
                    // starts CreateOrJoinGroupActivity with CREATE_GROUP, whose result
                    // onActivityResult reads.
                    dismiss();
                    String action = null;
                    if(mYNote.checkNetworkAvailable()) {
                        switch(view.getId()) {
                            case R.id.menu_create_group:
                                action = checkCanCreateGroup();
                                break;
                            case R.id.menu_upgrade_group:
                                // The red point is cleared before the payment check, so it goes
                                // away even when the upgrade is then refused.
                                updateUpgradeGroupStatus();
                                action = checkCanUpgradeGroup();
                                break;
                            case R.id.menu_search_group:
                                action = "action_join_group";
                                break;
                        }
                        if(action != null) {
                            Intent intent = new Intent(GroupEntryFragment.this.getActivity(), CreateOrJoinGroupActivity.class);
                            intent.setAction(action);
                            GroupEntryFragment.this.startActivityForResult(intent, REQUEST_CODE.CREATE_GROUP);
                        }
                    }
                }
            };
            contentView.findViewById(R.id.menu_create_group).setOnClickListener(listener);
            contentView.findViewById(R.id.menu_search_group).setOnClickListener(listener);
            contentView.findViewById(R.id.menu_upgrade_group).setOnClickListener(listener);
        }

        private String checkCanCreateGroup() {
            String action = null;
            // Creating is allowed for paid org or team users, or when the data source allows an
            // experience group. Otherwise a dialog offers the purchase page and null is returned.
            if(mYNote.isPaidOrgUser() || mYNote.isPaidTeamUser() || mDataSource.canCreateExperienceGroup()) {
               action = "action_create_group";
            } else {
                new YDocDialogBuilder(GroupEntryFragment.this.getActivity())
                        .setTitle(R.string.create_group)
                        .setMessage(R.string.create_group_no_paid)
                        .setPositiveButton(R.string.upgrade_group_at_once,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mLogReporter.addLog(LogType.ACTION, "Viewbuyteamingroupnumber");
                                        Intent intent = new Intent(GroupEntryFragment.this.getActivity(), LearnSenior.class);
                                        GroupEntryFragment.this.startActivity(intent);
                                    }
                                }
                        ).setNegativeButton(R.string.cancel, null)
                        .show(GroupEntryFragment.this.getFragmentManager());
            }
            return action;
        }

        private String checkCanUpgradeGroup() {
            String action = null;
            // Upgrading needs a paid team. Otherwise the same kind of dialog offers the purchase
            // page.
            if(mYNote.isPaidTeamUser()) {
                action = "action_upgrade_group";
            } else {
                new YDocDialogBuilder(GroupEntryFragment.this.getActivity())
                        .setTitle(R.string.upgrade_group)
                        .setMessage(R.string.upgrade_group_need_paid)
                        .setPositiveButton(R.string.upgrade_group_at_once,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mLogReporter.addLog(LogType.ACTION, "Viewbuyteaminupdategroup");
                                        Intent intent = new Intent(GroupEntryFragment.this.getActivity(), LearnSenior.class);
                                        GroupEntryFragment.this.startActivity(intent);
                                    }
                                }
                        ).setNegativeButton(R.string.cancel, null)
                        .show(GroupEntryFragment.this.getFragmentManager());
            }
            return action;
        }
        protected void updateUpgradeGroupStatus() {
            // Runs only the first time. It marks the upgrade as shown, rebuilds the menu so the
            // icon loses its red point, and drops the pop-up so the next tap builds one without
            // the red point.
            if(!mYNote.hasShownUpgradeGroup()) {
                mYNote.setHasShownUpgradeGroup();
                GroupEntryFragment.this.getActivity().invalidateOptionsMenu();
                mGroupPopUpWindow = null;
            }
        }
        @Override
        protected int xOffset(GroupPopUpWindowOffsetContext offsetContext) {
            // 5 dp in from the right edge, converted to pixels for the current screen.
            return ScreenUtils.dip2px(GroupEntryFragment.this.getActivity(), 5.0F);
        }

        @Override
        protected int yOffset(GroupPopUpWindowOffsetContext offsetContext) {
            // The pop-up sits under the status bar and action bar with a 5 dp gap. At density 3,
            // with a 72 px status bar and a 168 px action bar, this is 72 + 15 + 168 = 255 px.
            return ScreenUtils.getStatusBarHeight(GroupEntryFragment.this.getActivity()) + ScreenUtils.dip2px(GroupEntryFragment.this.getActivity(), 5.0F) + offsetContext.mActionBar.getHeight();
        }
    }

    private class GroupPopUpWindowOffsetContext{
        /**
         * Held so yOffset reads the action bar's height each time the pop-up is shown, not once at
         * construction.
         */
        public final ActionBar mActionBar;

        public GroupPopUpWindowOffsetContext(ActionBar actionBar){
            mActionBar = actionBar;
        }
    }

}
