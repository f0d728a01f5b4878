/*
 * Shows the members of one group in a filterable list and returns the one the user taps to the
 * calling activity as a result. The member list comes from an AcceptedGroupMemberViewDataLoader,
 * which hands the raw list to preHandle before it reaches onLoadFinished. There the list goes into
 * MemberAdapter and is filtered again by whatever is in the search box. Every exit path (a member
 * row, the optional "all" row, the optional "none" header, Back or Up) sets a result that also
 * carries KEY_DATA_SYNCED once a forced server refresh has delivered data.
 */
package com.youdao.note.activity2.group;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.loader.group.AcceptedGroupMemberViewDataLoader;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupMemberActivity
        extends LockableActivity
        implements View.OnClickListener,
            ActivityConsts.INTENT_EXTRA,
            LoaderManager.LoaderCallbacks<List<GroupMemberViewData>>,
            AcceptedGroupMemberViewDataLoader.IDataPreHandler, AdapterView.OnItemClickListener {

    /**
     * Intent extra keys read in onCreate and initView; a missing group id becomes -1 and a missing
     * all-select flag defaults to true.
     */
    public static final String INTENT_GROUP_ID = "groupId";
    public static final String INTENT_EXECUTOR_USERID = "executor_userid";
    public static final String INTENT_ENABLE_ALL_SELECT = "enable_all_select";
    public static final String INTENT_FORCE_REFRESH_FROM_SERVER = "key_force_refresh_from_server";
    public static final String INTENT_ENABLE_NULL_MYSELF_SELECT = "enable_null_myself_select";
    public static final String INTENT_TITLE = "title";

    /**
     * Result extra keys: the chosen user id is a real id, USERID_ALL for the trailing "all" row,
     * or an empty string for the "none" header.
     */
    public static final String KEY_SELECTED_USERID = "key_selected_userid";
    public static final String KEY_DATA_SYNCED = "key_data_synced";

    public static final String USERID_ALL = "userid_all";

    /**
     * Id used both to look up an existing loader and to create one in loadData.
     */
    private static final int MEMBER_LOADER = 1000;

    /**
     * Header row and its check mark, created only when the null/myself option is enabled.
     */
    private View mSelectNullHeaderView;
    private ImageView mSelectNullSelector;

    private View mLoadingView;

    private EditText mUserFilterBox;
    private View mClearButton;
    private ListView mListView;
    private MemberAdapter mAdapter;

    private boolean mForceRefreshFromServer = false;
    /**
     * Set only when a forced server refresh returned non-null data, and then copied into every
     * result so the caller can tell a sync happened.
     */
    private boolean mDataSynced = false;
    private boolean mNullMyselfSelectEnable = false;

    private long mGroupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group_select_member);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        mGroupId = intent.getLongExtra(INTENT_GROUP_ID, -1);
        mForceRefreshFromServer = intent.getBooleanExtra(INTENT_FORCE_REFRESH_FROM_SERVER, false);
        mNullMyselfSelectEnable = intent.getBooleanExtra(INTENT_ENABLE_NULL_MYSELF_SELECT, false);

        // A non-empty title extra overrides the default title; an empty string falls back to the
        // default just like a missing one.
        if (!TextUtils.isEmpty(intent.getStringExtra(INTENT_TITLE))) {
            setYNoteTitle(intent.getStringExtra(INTENT_TITLE));
        } else {
            setYNoteTitle(getString(R.string.title_select_user_for_at));
        }

        // initView must run first, because loadData shows mLoadingView and onLoadFinished uses the
        // adapter and filter box that initView sets up.
        initView();
        loadData();
    }

    private void initView() {
        mUserFilterBox = (EditText) findViewById(R.id.user_filter_box);
        mClearButton = findViewById(R.id.clear_button);
        mListView = (ListView) findViewById(R.id.user_list);
        UIUtilities.setNeverOverScroll(mListView);
        // The "none" header sits above the adapter rows, so ListView positions are shifted by one,
        // while adapter positions and mData indexes are not.
        if (mNullMyselfSelectEnable) {
            String executorId = getIntent().getStringExtra(INTENT_EXECUTOR_USERID);
            mSelectNullHeaderView = getLayoutInflater().inflate(R.layout.select_member_item, null);
            ((TextView)mSelectNullHeaderView.findViewById(R.id.name)).setText(R.string.select_executor_null);
            ((TextView)mSelectNullHeaderView.findViewById(R.id.title)).setVisibility(View.GONE);
            mSelectNullSelector = (ImageView) mSelectNullHeaderView.findViewById(R.id.selector);
            mListView.addHeaderView(mSelectNullHeaderView);
            // With no current executor, the "none" row is the one shown as selected.
            if (TextUtils.isEmpty(executorId)) {
                mSelectNullSelector.setVisibility(View.VISIBLE);
            } else {
                mSelectNullSelector.setVisibility(View.GONE);
            }

            mSelectNullHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // An empty user id tells the caller that no executor was chosen.
                    intent.putExtra(KEY_SELECTED_USERID, "");
                    if (mDataSynced) {
                        intent.putExtra(KEY_DATA_SYNCED, true);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        // The adapter starts with no data; getCount returns 0 until changeData supplies a list.
        mAdapter = new MemberAdapter(this, null,
                getIntent().getBooleanExtra(INTENT_ENABLE_ALL_SELECT, true),
                getIntent().getStringExtra(INTENT_EXECUTOR_USERID));

        mListView.setAdapter(mAdapter);
        // filter of participant
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserFilterBox.setText("");
            }
        });
        mUserFilterBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit refilters the adapter with the full box text; the clear button is
                // hidden while the box is empty.
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(mUserFilterBox.getText());
                }
                mClearButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View emptyView = findViewById(R.id.empty);
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);

        mLoadingView = findViewById(R.id.loading);
    }

    /**
     * If a loader with this id already exists, restartLoader makes it load again instead of
     * handing back its old result; otherwise initLoader creates it through onCreateLoader.
     */
    private void loadData() {
        mLoadingView.setVisibility(View.VISIBLE);
        Loader<List<GroupMemberViewData>> loader =
                getLoaderManager().getLoader(MEMBER_LOADER);
        if (loader != null) {
            getLoaderManager().restartLoader(MEMBER_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(MEMBER_LOADER, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Passes the activity as the pre-handler, so the loader calls preHandle on the member list
     * before it is delivered.
     */
    @Override
    public Loader<List<GroupMemberViewData>> onCreateLoader(int id, Bundle args) {
        return new AcceptedGroupMemberViewDataLoader(
                this,
                mGroupId,
                this,
                mForceRefreshFromServer);
    }

    @Override
    public void onLoadFinished(
            Loader<List<GroupMemberViewData>> loader,
            List<GroupMemberViewData> data) {

        mLoadingView.setVisibility(View.GONE);
        // Only a forced refresh counts as a sync; a normal load leaves mDataSynced unchanged.
        if (mForceRefreshFromServer && data != null) {
            mDataSynced = true;
        }
        // changeData drops the old filter snapshot, and the filter call that follows applies the
        // current search text to the new list; without it the list would show unfiltered until the
        // next edit.
        mAdapter.changeData(data);
        mAdapter.getFilter().filter(mUserFilterBox.getText());
    }

    @Override
    public void onLoaderReset(Loader<List<GroupMemberViewData>> loader) {
    }

    /**
     * Finds the first member whose id equals the current user's and edits the list in place.
     * Example: [A, me, B] becomes [A, B] when the null/myself option is off and [me, A, B] when it
     * is on. If the current user is absent, the list is returned unchanged.
     */
    @Override
    public List<GroupMemberViewData> preHandle(List<GroupMemberViewData> data) {
        int size = data.size();
        int currentUserPos = -1;
        String currentUserId = mYNote.getUserId_2();
        for (int i = 0; i < size; i++) {
            if (data.get(i).user.getUserID().equals(currentUserId)) {
                currentUserPos = i;
                break;
            }
        }
        if (currentUserPos > -1) {
            if (!mNullMyselfSelectEnable) {
                data.remove(currentUserPos);
            } else if (mNullMyselfSelectEnable) {
                GroupMemberViewData currentUser = data.get(currentUserPos);
                data.remove(currentUserPos);
                data.add(0, currentUser);
            }
        }
        return data;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header offset, so position is not used as an mData
        // index; a null item does nothing here.
        Object item = parent.getItemAtPosition(position);
        if (item != null) {
            String targetUserId = USERID_ALL;
            // Anything that is not a member, which is the placeholder Object the adapter returns
            // for the "all" row, maps to USERID_ALL.
            if (item instanceof GroupMemberViewData) {
                targetUserId = ((GroupMemberViewData)item).user.getUserID();
            }
            Intent intent = new Intent();
            intent.putExtra(KEY_SELECTED_USERID, targetUserId);
            if (mDataSynced) {
                intent.putExtra(KEY_DATA_SYNCED, true);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Up in the action bar takes the same path as Back, so it gives the same cancelled result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result ; 
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (mDataSynced) {
            intent.putExtra(KEY_DATA_SYNCED, true);
        }
        // A cancelled result still reports KEY_DATA_SYNCED, so the caller learns of a refresh even
        // when nothing was picked.
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * Lists members with an optional "all" row after them. mData holds what is currently shown,
     * the filtered list, while mOriginalValues holds the unfiltered snapshot the filter works
     * from.
     */
    private static class MemberAdapter extends BaseAdapter implements Filterable {

        // A copy of the original mData
        private List<GroupMemberViewData> mOriginalValues;
        private NameFilter mFilter;

        /**
         * Guards mData and mOriginalValues, because Filter runs performFiltering on a worker
         * thread while changeData runs on the UI thread.
         */
        private final Object mLock = new Object();

        private Context mContext;
        private List<GroupMemberViewData> mData;
        private String mExecutorId;
        /**
         * When true, getCount adds one trailing "all" row after the members.
         */
        private final boolean mEnableAllSelect;

        private static final int TYPE_NORMAL_USER = 0;
        private static final int TYPE_TARGET_ALL = 1;
        private static final int VIEW_TYPE_COUNT = 2;

        public MemberAdapter(
                Context context,
                List<GroupMemberViewData> data,
                boolean enableSelect, String executorId) {
            this.mContext = context;
            this.mData = data;
            this.mEnableAllSelect = enableSelect;
            this.mExecutorId = executorId;
        }

        /**
         * Resetting the snapshot to null makes the next performFiltering copy the new list, so
         * filtering never works on stale members.
         */
        public void changeData(List<GroupMemberViewData> data) {
            synchronized (mLock) {
                mData = data;
                mOriginalValues = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Any position past the members is the "all" row. Example: 3 members with all-select on
         * gives getCount 4; positions 0 to 2 are normal users and position 3 is TYPE_TARGET_ALL.
         */
        @Override
        public int getItemViewType(int position) {
            int dataCount = mData != null ? mData.size() : 0;
            return position >= dataCount ? TYPE_TARGET_ALL : TYPE_NORMAL_USER;
        }

        /**
         * With no data at all, even the "all" row is hidden.
         */
        @Override
        public int getCount() {
            return mData != null ? (mData.size() + (mEnableAllSelect ? 1 : 0)) : 0;
        }

        /**
         * The "all" row returns a fresh placeholder Object rather than null, so onItemClick still
         * handles the tap and reports USERID_ALL.
         */
        @Override
        public Object getItem(int position) {
            return mData != null ?
                    (position < mData.size() ?
                            mData.get(position) :
                            new Object()) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The two view types use different layouts; getViewTypeCount returning 2 makes the list
         * recycle a view only into a row of the same type, so the holder fields read from the tag
         * match the layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int itemViewType = this.getItemViewType(position);
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                switch (itemViewType) {
                    case TYPE_NORMAL_USER:
                        convertView = LayoutInflater.from(this.mContext).inflate(R.layout.select_member_item, parent, false);
                        holder.mPhotoView = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
                        holder.mTitleView = (TextView) convertView.findViewById(R.id.title);
                        holder.mSelector = (ImageView) convertView.findViewById(R.id.selector);
                        break;

                    case TYPE_TARGET_ALL:
                        convertView = LayoutInflater.from(this.mContext).inflate(R.layout.select_member_item_all, parent, false);
                        break;

                    default:
                        // do nothing
                }
                // Both layouts have a name view; photo, title and selector are found only in the
                // normal-user layout.
                holder.mNameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            switch (itemViewType) {
                case TYPE_TARGET_ALL:
                    holder.mNameView.setText(R.string.select_user_item_all);
                    break;

                case TYPE_NORMAL_USER:
                    final GroupMemberViewData data = this.mData.get(position);
                    holder.mPhotoView.load(data.user);
                    String name;
                    // The signed-in user is labelled with the "myself" string instead of their
                    // name.
                    if (data.user.getUserID().equals(YNoteApplication.getInstance().getUserId_2())) {
                        name = mContext.getString(R.string.item_myself);
                    } else {
                        name = GroupMemberViewData.getName(data);
                    }
                    holder.mNameView.setText(name);
                    holder.mTitleView.setText(GroupMemberViewData.getRoleName(data));
                    // The check mark marks the member whose id matches the executor id passed in
                    // the intent.
                    if (mExecutorId != null && mExecutorId.equals(data.user.getUserID())){
                        holder.mSelector.setVisibility(View.VISIBLE);
                    } else {
                        holder.mSelector.setVisibility(View.GONE);
                    }
                    break;

                default:
                    // do nothing
            }
            return convertView;
        }

        class Holder {
            UserPhotoImageView mPhotoView;
            TextView mNameView;
            TextView mTitleView;
            ImageView mSelector;
        }

        /**
         * Created lazily and reused, so every text change goes through one Filter instance.
         */
        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new NameFilter();
            }
            return mFilter;
        }

        /**
         * Keeps members whose lowercased name contains the lowercased query anywhere, not only at
         * the start. For example, "li" matches both "Lisa" and "Ali". An empty or null query
         * returns a copy of the whole snapshot.
         */
        class NameFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // Initiate our results object
                FilterResults results = new FilterResults();

                // Keep a snapshot of the unfiltered data on first use
                if (mOriginalValues == null) {
                    synchronized (mLock) {
                        mOriginalValues = new ArrayList<>(mData);
                    }
                }

                // No prefix is sent to filter by so we're going to send back the
                // original array
                if (prefix == null || prefix.length() == 0) {
                    // The snapshot is checked again under the lock because changeData may have
                    // reset it after the check above.
                    synchronized (mLock) {
                        if (mOriginalValues == null) {
                            mOriginalValues = new ArrayList<>(mData);
                        }
                        List<GroupMemberViewData> list = new ArrayList<>(mOriginalValues);
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    // The snapshot is copied under the lock and then scanned outside it, so a
                    // concurrent changeData cannot alter the list during the loop.
                    final String prefixString = prefix.toString().toLowerCase();

                    List<GroupMemberViewData> values;
                    synchronized (mLock) {
                        if (mOriginalValues == null) {
                            mOriginalValues = new ArrayList<>(mData);
                        }
                        values = new ArrayList<>(mOriginalValues);
                    }
                    int count = values.size();

                    List<GroupMemberViewData> newValues = new ArrayList<>(count);

                    for (int i = 0; i < count; i++) {
                        final GroupMemberViewData data = values.get(i);
                        final String name = GroupMemberViewData.getName(data).toLowerCase();

                        if (name.contains(prefixString)) {
                            newValues.add(data);
                        }
                    }

                    // Set and return
                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            /**
             * Runs on the UI thread and replaces the shown list. An empty result invalidates the
             * list instead of only notifying a change; the "all" row still counts, because mData
             * is now non-null.
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mData = (List<GroupMemberViewData>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }

    }
}
