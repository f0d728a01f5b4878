/*
 * Entry screen that lists the user's groups under their organizations in an expandable list, or a
 * login prompt when nobody is logged in. initData either shows a blocking loading dialog, when no
 * groups are stored locally, or loads the local data through a loader, and in both cases it asks
 * the task manager for a remote refresh. When that refresh succeeds, onUpdate reloads the local
 * data. onLoadFinished puts the result into the adapter, switches between the list and the empty
 * page, and closes the dialog. Tapping a group opens its file browser. The list header opens
 * global search in file mode, and a LOGIN broadcast reruns the login check and the load.
 */
package com.youdao.note.fragment.group;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.activity.GlobalSearchActivity;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.group.GroupFileBrowserActivity;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.FileEntryOrgGroupData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.loader.group.FileEntryOrgGroupDataLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.GroupFontPhotoImageView;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;

import java.util.List;

public class GroupFileEntryFragment extends YNoteFragment implements LoaderManager.LoaderCallbacks<FileEntryOrgGroupData>, BroadcastConfig.BroadcastCallback, Consts {

    /**
     * Loader id; loadLocalData also uses it to decide whether a loader already exists.
     */
    private static final int ORG_GROUP_LOADER = 100001;

    private ExpandableListView mListView;
    private ExpandableGroupListAdapter mAdapter;
    /**
     * Shown by checkEmptyPage when there are no organizations; whetherShowLoginView hides it.
     */
    private View mEmtpyPage;

    private PullToRefreshLayout mSwipeRefreshLayout;
    private View mRequireLoginView;

    private YNoteProgressDialog mIsLoadingPd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_file_entry, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // initViews must run first because whetherShowLoginView changes the visibility of views it
        // looks up; data is loaded only when a user is logged in.
        if (!whetherShowLoginView()) {
            initData();
        }
    }

    private void initViews() {
        mEmtpyPage = findViewById(R.id.empty_page);
        mListView = (ExpandableListView) findViewById(android.R.id.list);
        View headerView = getLayoutInflaterFromActivity().inflate(R.layout.group_entry_search_kit, null);
        // Passing false makes the search header unselectable as a list item, so only its own click
        // listener handles taps. It is added before setAdapter, which older Android versions
        // require for header views.
        mListView.addHeaderView(headerView, null, false);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GlobalSearchActivity.class);
                intent.putExtra("search_mode", Consts.SEARCH_MODE.FILE);

                startActivity(intent);
            }
        });
        mAdapter = new ExpandableGroupListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                mLogRecorder.addTime("ViewallfileTimes");
                mLogReporter.addLog(LogType.ACTION, "Viewallfile");
                Intent intent = new Intent(getYNoteActivity(), GroupFileBrowserActivity.class);
                // The child at this position is a Group, and it is passed to the browser under
                // "group". Returning true consumes the click.
                intent.putExtra("group", (Group) mAdapter.getChild(groupPosition, childPosition));
                startActivity(intent);
                return true;
            }
        });
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });
        // Both bounds are measured from the right screen edge. For example, with a width of 1080
        // and offsets of 60 and 20, the calls receive 1020 and 1060, which places the indicator in
        // a 40-pixel band near the right. The relative variant is used on API 18 and later.
        int right = mYNote.getScreenWidth() - getResources().getDimensionPixelOffset(R.dimen.indicator_bound_start);
        int left = mYNote.getScreenWidth() - getResources().getDimensionPixelOffset(R.dimen.indicator_bound_end);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mListView.setIndicatorBoundsRelative(right, left);
        } else {
            mListView.setIndicatorBounds(right, left);
        }

        mSwipeRefreshLayout = (PullToRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
            @Override
            public boolean onRefresh() {
                // Returning true keeps the pull indicator running until the GROUP_ALL_REFRESH
                // update calls stopRefresh.
                refreshFromRemote();
                return true;
            }
        });

        mRequireLoginView = findViewById(R.id.require_login_layout);
        ((ImageView)mRequireLoginView.findViewById(R.id.icon)).setImageResource(R.drawable.group_entry_empty_page);
        ((TextView)mRequireLoginView.findViewById(R.id.title)).setText(R.string.group_require_login);

        mRequireLoginView.findViewById(R.id.LoginActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getYNoteActivity(), LoginActivity.class);
                // The login screen is started on the hosting activity, so request code LOGIN comes
                // back to the activity's onActivityResult, not to this fragment. The list appears
                // after the LOGIN broadcast is handled in onBroadcast.
                getActivity().startActivityForResult(intent, ActivityConsts.REQUEST_CODE.LOGIN);
            }
        });

        // The dialog cannot be cancelled; it is shown only when no groups are stored locally and
        // is closed by onLoadFinished or by a failed refresh.
        mIsLoadingPd = new YNoteProgressDialog(getActivity());
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
    }

    private void initData() {
        // With zero local groups the user sees the dialog and no loader is started until the
        // remote refresh succeeds; otherwise the stored groups appear at once. The remote refresh
        // is requested in both cases.
        if (mDataSource.getAllGroupCount() <= 0) {
            setLoadingDialog(true);
        } else  {
            loadLocalData();
        }
        refreshFromRemote();
    }

    private void loadLocalData() {
        LoaderManager loaderManager = getLoaderManager();
        Loader<FileEntryOrgGroupData> loader = loaderManager.<FileEntryOrgGroupData>getLoader(ORG_GROUP_LOADER);
        // initLoader on an existing id would reuse its last result, so after a refresh
        // restartLoader is needed to query the updated local data.
        if (loader == null) {
            loaderManager.initLoader(ORG_GROUP_LOADER, null, this);
        } else {
            loaderManager.restartLoader(ORG_GROUP_LOADER, null, this);
        }
    }

    private void refreshFromRemote() {
        mTaskManager.refreshAllOrgGroupInfo(true);
    }

    private boolean whetherShowLoginView() {
        boolean isLogin = mYNote.isLogin();
        int vis = isLogin ? View.GONE : View.VISIBLE;
        // 列表与登录提示互斥显示
        mSwipeRefreshLayout.setVisibility(vis ^ View.GONE);
        mRequireLoginView.setVisibility(vis);
        // The empty page starts hidden; checkEmptyPage decides it once data has loaded.
        mEmtpyPage.setVisibility(View.GONE);
        return !isLogin;
    }

    private boolean checkEmptyPage() {
        boolean notEmpty = true;
        // A missing or empty adapter shows the empty page and hides the whole pull-to-refresh
        // layout; otherwise the reverse.
        if (mAdapter == null || mAdapter.isEmpty()) {
            notEmpty = false;
            mEmtpyPage.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmtpyPage.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        return notEmpty;
    }

    private void setLoadingDialog(boolean isLoading) {
        // true shows the dialog; false dismisses it only if it is currently showing. Both branches
        // tolerate a null dialog.
        if (isLoading && mIsLoadingPd != null) {
            mIsLoadingPd.show();
        } else if (mIsLoadingPd != null && mIsLoadingPd.isShowing()) {
            mIsLoadingPd.dismiss();
        }
    }

    @Override
    public Loader<FileEntryOrgGroupData> onCreateLoader(int id, Bundle args) {
        // Only ORG_GROUP_LOADER is built here; any other id gets null.
        if (id == ORG_GROUP_LOADER) {
            return new FileEntryOrgGroupDataLoader(getYNoteActivity());
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<FileEntryOrgGroupData> loader, FileEntryOrgGroupData data) {
        if (mAdapter != null) {
            // Null data is accepted: the adapter then reports zero organizations and
            // checkEmptyPage shows the empty page.
            mAdapter.swap(data);
        }
        checkEmptyPage();
        setLoadingDialog(false);
    }

    @Override
    public void onLoaderReset(Loader<FileEntryOrgGroupData> loader) {

    }

    @Override
    public void onUpdate(int type, BaseData data, boolean success) {
        // Updates can arrive after the fragment is detached; they are dropped, and the parent
        // class is not called in that case either.
        if (!isAdded()) {
            return;
        }
        super.onUpdate(type, data, success);
        switch (type) {
            // Once the remote refresh succeeds, the refreshed local data is reloaded. A failure
            // stops the pull indicator and dismisses the loading dialog.
            case DATA_TYPE.GROUP_ALL_REFRESH:
                // The pull indicator is stopped whether or not the refresh succeeded.
                mSwipeRefreshLayout.stopRefresh(success);
                if (success) {
                    loadLocalData();
                } else {
                    setLoadingDialog(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each organization in the data is a parent row, and its children are the Group list that
     * getOrgGroupMap maps it to.
     */
    private class ExpandableGroupListAdapter extends BaseExpandableListAdapter {

        private FileEntryOrgGroupData mData = null;
        /**
         * Every organization is expanded only on the first swap, so later reloads keep the user's
         * expand and collapse state. The flag is cleared even when the first data has no
         * organizations, and later data is then not expanded automatically.
         */
        private boolean mIsFirst = true;

        public void swap(FileEntryOrgGroupData data) {
            mData = data;
            notifyDataSetChanged();
            if (mIsFirst) {
                mIsFirst = false;
                int groupCount = getGroupCount();
                if (groupCount > 0) {
                    for (int i = 0; i < groupCount; i++) {
                        mListView.expandGroup(i);
                    }
                }
            }
        }

        @Override
        public int getGroupCount() {
            return mData != null ? mData.getOrganizations().size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<Group> groups = null;
            if (mData != null) {
                // An organization with no entry in the map has zero children.
                groups = mData.getOrgGroupMap().get((Organization) getGroup(groupPosition));
            }
            return groups != null ? groups.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Positions index straight into getOrganizations, so parent order follows that list.
            return mData != null ? mData.getOrganizations().get(groupPosition) : null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<Group> groups = null;
            if (mData != null) {
                groups = mData.getOrgGroupMap().get((Organization) getGroup(groupPosition));
            }
            return groups != null ? groups.get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return ((Organization) getGroup(groupPosition)).getId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((Group) getChild(groupPosition, childPosition)).getGroupID();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            OrgHolder holder;
            Organization org = (Organization) getGroup(groupPosition);
            if (view == null) {
                view = LayoutInflater.from(getYNoteActivity()).inflate(R.layout.fragment_group_file_entry_org_item, parent, false);
                holder = new OrgHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.expiredIcon = (TextView) view.findViewById(R.id.expired_icon);
                view.setTag(holder);
            } else {
                holder = (OrgHolder) view.getTag();
            }
            // An EE organization gets its own icon whatever its id. Otherwise the fixed ids -1, -2
            // and -3 each map to their own drawable, and every other organization gets the default
            // one.
            if (org.isEeOrg()) {
                holder.iconView.setImageResource(R.drawable.group_file_org);
            } else if (org.getId() == -1L) {
                holder.iconView.setImageResource(R.drawable.group_file_private);
            } else if (org.getId() == -2L) {
                holder.iconView.setImageResource(R.drawable.group_file_team);
            } else if (org.getId() == -3L) {
                holder.iconView.setImageResource(R.drawable.group_file_experience);
            } else {
                holder.iconView.setImageResource(R.drawable.group_file_free);
            }
            holder.titleView.setText(org.getOrgName());

            // The expired marker is set on every bind, because recycled rows may come from an
            // expired organization.
            if (org.isExpired()) {
                holder.expiredIcon.setVisibility(View.VISIBLE);
            } else {
                holder.expiredIcon.setVisibility(View.GONE);
            }
            YNoteFontManager.setTypeface(view);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            GroupHolder holder;
            Group group = (Group) getChild(groupPosition, childPosition);
            if (view == null) {
                view = getLayoutInflaterFromActivity().inflate(R.layout.fragment_group_file_entry_group_item, parent, false);
                holder = new GroupHolder();
                holder.iconView = (GroupFontPhotoImageView) view.findViewById(R.id.head_icon);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.bottomDivider = view.findViewById(R.id.bottom_divider);
                holder.bottomOrgDivider = view.findViewById(R.id.bottom_org_divider);
                holder.bottomFullDivider = view.findViewById(R.id.bottom_full_divider);
                view.setTag(holder);
            } else {
                holder = (GroupHolder) view.getTag();
            }

            // The last child of an organization shows the organization divider, or the full-width
            // divider when its organization is the final parent row. Every other child shows only
            // the inner divider.
            if (isLastChild) {
                holder.bottomDivider.setVisibility(View.GONE);

                if (groupPosition == getGroupCount() - 1) {
                    holder.bottomOrgDivider.setVisibility(View.GONE);
                    holder.bottomFullDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.bottomOrgDivider.setVisibility(View.VISIBLE);
                    holder.bottomFullDivider.setVisibility(View.GONE);
                }

            } else {
                holder.bottomDivider.setVisibility(View.VISIBLE);
                holder.bottomOrgDivider.setVisibility(View.GONE);
                holder.bottomFullDivider.setVisibility(View.GONE);
            }
            // The icon and its word treatment depend on whether the parent organization is EE; the
            // group name is drawn on the icon at size 36.
            boolean isOrgGroup = ((Organization) getGroup(groupPosition)).isEeOrg();
            holder.iconView.setImageResource(isOrgGroup ? R.drawable.ic_group_file : R.drawable.ic_group_folder_blue);
            holder.iconView.setWord(group.getGroupName(), isOrgGroup, 36);
            holder.titleView.setText(group.getGroupName());
            YNoteFontManager.setTypeface(view);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class OrgHolder {
            ImageView iconView;
            TextView titleView;
            TextView expiredIcon;
        }

        class GroupHolder {
            GroupFontPhotoImageView iconView;
            TextView titleView;
            View bottomFullDivider;
            View bottomOrgDivider;
            View bottomDivider;
        }

    }

    /**
     * Adds the LOGIN action to the inherited broadcast config, with this fragment as the receiver.
     */
    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig().addConfig("com.youdao.note.action.LOGIN", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.youdao.note.action.LOGIN".equals(action)) {
            // A successful login hides the prompt, shows the list and starts the same load as the
            // first start.
            if (!whetherShowLoginView()) {
                initData();
            }
        }
    }
}
