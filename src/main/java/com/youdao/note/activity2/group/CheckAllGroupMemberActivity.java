/*
 * Lists a group's members with a live name search, loading rows from the local data source through
 * a Loader and sorting them before display. Tapping a row opens the account page for the signed-in
 * user or a member detail page for anyone else. The "add" action opens AddMemberActivity after
 * network and expiry checks. The group, filter text, selectable flag and view listener are static
 * fields so the static nested MemberAdapter can read them. Because of this, onCreate must set
 * mGroup before initViews builds the adapter, whose constructor looks up the current user's
 * membership in that group.
 */
package com.youdao.note.activity2.group;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.YDocAccountInfoActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CheckAllGroupMemberActivity extends LockableActivity implements AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<List<GroupMemberViewData>> {
    /**
     * Extra keys. The Group under "group" is required; "selectable" defaults to false and turns on
     * per-row selector icons.
     */
    public final static String INTENT_GROUP = "group";
    public final static String INTENT_SETECTABLE = "selectable";

    /**
     * These are static so MemberAdapter can read them; each new instance overwrites them, and
     * onDestroy clears only mFilterString.
     */
    private static Group mGroup;
    private static String mFilterString;
    private static boolean mSelectable = false;
    private EditText mUserFilterBox;
    private View mClearButton;
    private ListView mListView;
    private View mEmptyView;
    private View mLoadingView;
    protected MemberAdapter mAdapter;

    /**
     * Set through setGetViewListener. When it is non-null, getView asks it whether each member row
     * is drawn as selected.
     */
    private static GetViewListener mGetViewListener = null;

    // loader
    private static final int USER_LOADER = 1011;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group_select_member);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        mGroup  = (Group)intent.getSerializableExtra(INTENT_GROUP);
        mSelectable = intent.getBooleanExtra(INTENT_SETECTABLE, false);
        // The count comes from the Group passed in, not from the loaded member list.
        String title = String.format(getString(R.string.group_user), mGroup.getMemberCount());
        setYNoteTitle(title);
        initViews();

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_edit_menu, menu);
        TextView title= (TextView)menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.title);
        title.setText(R.string.add);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMember();
            }
        });
        return true;
    }

    private void initViews() {
        mUserFilterBox = (EditText)findViewById(R.id.user_filter_box);
        mUserFilterBox.setHint(R.string.group_search_hint);
        mUserFilterBox.setCompoundDrawables(null,  null, null, null);
        mClearButton =  findViewById(R.id.clear_button);
        mListView = (ListView)findViewById(R.id.user_list);
        UIUtilities.setNeverOverScroll(mListView);
        // The adapter starts with null data, so its count is 0 until onLoadFinished. Its
        // constructor reads the static mGroup, so it must come after the assignment in onCreate.
        mAdapter = new MemberAdapter(this, null, mYNote.getUserId_2());
        mListView.setAdapter(mAdapter);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserFilterBox.setText("");
            }
        });
        mUserFilterBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mAdapter != null) {
                    // Each keystroke starts an asynchronous filter. The text is also stored so
                    // changeData can reapply it after a reload.
                    mAdapter.getFilter().filter(s);
                }
                mFilterString = s.toString();
                // The clear button is shown only while the box holds text.
                mClearButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEmptyView = findViewById(R.id.empty);
        // The list shows this view whenever the adapter count is 0, including while the filter
        // matches nothing.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this);
        mLoadingView = findViewById(R.id.loading);
    }

    /**
     * Shows the loading view and hides the empty view. If the loader already exists it is
     * restarted so a fresh query runs; otherwise initLoader creates it through onCreateLoader.
     */
    public void loadData(){
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        Loader loader = getLoaderManager().getLoader(USER_LOADER);
        if( loader != null) {
            getLoaderManager().restartLoader(USER_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(USER_LOADER, null, this);
        }
    }

    private void onAddMember() {
        // The screen opens only when the network is up and the group has not expired.
        if (NetworkUtils.checkNetwork() && !Group.checkGroupExpired(mGroup, this)) {
            try {
                Intent intent = new Intent(this, AddMemberActivity.class);
                intent.putExtra(INTENT_GROUP, mGroup);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.OPEN_ADD_MEMBER);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "onAddMember Failed");
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter's current, possibly filtered, list, so the position
        // matches the visible row.
        GroupMemberViewData viewData = (GroupMemberViewData)parent.getAdapter().getItem(position);
        GroupUserMeta user = viewData.user;
        // Tapping your own row opens the account page rather than a member page.
        if (TextUtils.equals(mYNote.getUserId_2(), user.getUserID())) {
            Intent intent = new Intent(this, YDocAccountInfoActivity.class);
            startActivity(intent);
        }else {
            try {
                Intent intent = new Intent(this, GroupMemberActivity.class);
                intent.putExtra("group_user_meta", user);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "onShowMember Failed");
            }
        }
    }

    @Override
    public Loader<List<GroupMemberViewData>> onCreateLoader(int id, Bundle args) {
        // The query runs on a background thread. onStartLoading always calls forceLoad, so every
        // start queries again instead of returning a cached result.
        return new AsyncTaskLoader<List<GroupMemberViewData>>(this) {
            @Override
            public List<GroupMemberViewData> loadInBackground() {
                return mDataSource.getGroupMemberViewDataById(mGroup.getGroupID());
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<GroupMemberViewData>> loader, List<GroupMemberViewData> data) {
        mLoadingView.setVisibility(View.GONE);
        // The loader result must be non-null, since it is sorted in place here before the adapter
        // takes it.
        Collections.sort(data, new GroupMemberViewData.AdapterComparator());
        mAdapter.changeData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<GroupMemberViewData>> loader) {

    }

    public static interface GetViewListener{
        public boolean getItemSelection(GroupMember item);
    }

    protected void setGetViewListener(GetViewListener getViewListener) {
        mGetViewListener = getViewListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFilterString = null;
    }

    /**
     * mData is the visible list and mOriginalValues is the full list. The filter builds a new
     * visible list from the full one on a worker thread and swaps it in during publishResults.
     */
    public static class MemberAdapter extends BaseAdapter implements Filterable{
        /**
         * Guards the list swaps and copies shared between the UI thread and the filter's worker
         * thread.
         */
        private final Object mLock = new Object();
        private Context mContext;
        private List<GroupMemberViewData> mData;
        private List<GroupMemberViewData> mOriginalValues;
        /**
         * The signed-in user's membership in mGroup; it decides which rows get a selector.
         */
        private GroupMember mCurMember;
        private NameFilter mFilter;

        public MemberAdapter(Context context, List<GroupMemberViewData> data, String userId) {
            mContext = context;
            mData = data;
            mCurMember = YNoteApplication.getInstance().getDataSource().getGroupMemberMetaById(userId, mGroup.getGroupID());
        }

        /**
         * Both fields point at the same new list. If a search text is active, the filter runs
         * again so the reloaded data stays narrowed; otherwise the list simply refreshes.
         */
        public void changeData(List<GroupMemberViewData> data) {
            synchronized (mLock) {
                mData = data;
                mOriginalValues = data;
            }
            if (!TextUtils.isEmpty(mFilterString)) { // 重新加载后对数据过滤
                getFilter().filter(mFilterString);
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return (mData != null) ? mData.size(): 0;
        }

        @Override
        public Object getItem(int position) {
            return (mData != null) ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null when there is no data, otherwise the member part of the row.
         */
        public GroupMember getMemberByPosition(int position) {
            Object item = getItem(position);
            return (item != null && item instanceof GroupMemberViewData) ? ((GroupMemberViewData)item).member : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Inflated rows keep their child views in a Holder tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.check_all_group_user_selector_item, parent, false);
                holder = new Holder();
                holder.mNameView = (TextView)convertView.findViewById(R.id.text_name);
                holder.mUnJoinView = (TextView)convertView.findViewById(R.id.text_un_join);
                holder.mPhotoView = (UserPhotoImageView)convertView.findViewById(R.id.iv_userhead);
                holder.mSelectView = (ImageView)convertView.findViewById(R.id.selector);
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }

            GroupMemberViewData data = mData.get(position);
            holder.mNameView.setText(GroupMemberViewData.getName(data));
            // The "not joined" label shows only for members who have not accepted.
            holder.mUnJoinView.setVisibility(data.member.isAccepted() ? View.GONE : View.VISIBLE);
            holder.mPhotoView.load(data.user);
            // The selector icon appears only in selectable mode and only for rows that
            // isItemDetelabe allows.
            holder.mSelectView.setVisibility((mSelectable && isItemDetelabe(data.member)) ? View.VISIBLE : View.GONE);
            if(mGetViewListener != null) {
                holder.setSelection(mGetViewListener.getItemSelection(data.member));
            }
            return convertView;
        }

        /**
         * True for accepted members other than the current user when the current user is the
         * founder and the member is not, or when the current user is a manager and the member is
         * neither founder nor manager. Example: a manager viewing another manager gets false,
         * while a founder viewing that manager gets true.
         */
        private boolean isItemDetelabe(GroupMember member) {
            return member.isAccepted()
                && !mCurMember.getUserID().equals(member.getUserID())
                && (mCurMember.isFounder() && !member.isFounder()
                    || mCurMember.isManager() && !member.isFounder() && !member.isManager());
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new NameFilter();
            }
            return mFilter;
        }

        class NameFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // If no full list exists yet, the current visible list is copied as the full list.
                if (mOriginalValues == null) {
                    synchronized (mLock) {
                        mOriginalValues = new ArrayList<GroupMemberViewData>(mData);
                    }
                }

                // An empty query returns a copy of the whole list.
                if (prefix == null || prefix.length() == 0) {
                    List<GroupMemberViewData> list;
                    synchronized (mLock) {
                        list = new ArrayList<GroupMemberViewData>(mOriginalValues);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    List<GroupMemberViewData> values = mOriginalValues;
                    int count = values.size();

                    List<GroupMemberViewData> newValues = new ArrayList<GroupMemberViewData>(count);

                    // Matching is case-insensitive and finds the text anywhere in the name, not
                    // only at the start: "li" matches "Alice".
                    String prefixString = prefix.toString().toLowerCase();

                    for (int i = 0; i < count; i++) {
                        GroupMemberViewData item = values.get(i);
                        String valueText = GroupMemberViewData.getName(item).toLowerCase();
                        // Match against the whole name
                        if (valueText.contains(prefixString)) {
                            newValues.add(item);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence arg0, FilterResults results) {
                // Replaces the visible list. An empty result invalidates the data set instead of
                // signalling a change.
                mData = (List<GroupMemberViewData>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        public class Holder {
            public TextView  mNameView;
            public TextView  mUnJoinView;
            public UserPhotoImageView mPhotoView;
            public ImageView mSelectView;

            public void setSelection(boolean selected){
                mSelectView.setSelected(selected);
            }
        }
    }
}
