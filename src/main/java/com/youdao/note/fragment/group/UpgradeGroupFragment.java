/*
 * Lists the groups the current user can upgrade and lets the user tick any of them. On the confirm
 * action it sends the chosen group IDs, joined by commas, to a network upgrade task. The groups
 * are read off the main thread by a loader from the data source. The selection is held as group
 * IDs in mSelectedGroupList, which the row click listener changes and which both the adapter and
 * the confirm check read. The confirm menu item is hidden while the loaded list is empty;
 * whichever of menu creation or load completion runs second sets its visibility. On success the
 * local data is updated, RESULT_OK is set and the screen finishes.
 */
package com.youdao.note.fragment.group;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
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
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.task.network.UpgradeGroupTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

import java.util.ArrayList;
import java.util.List;

public class UpgradeGroupFragment extends YNoteFragment {
    /**
     * Loader ID passed to initLoader; the loader callbacks are registered under this ID.
     */
    private static final int UPGRADE_OWN_GROUP_LOADER = 1;

    private List<Group> mGroupList;
    /**
     * Group IDs of the ticked rows, taken from the adapter's getItemId, in the order they were
     * ticked.
     */
    private List<Long> mSelectedGroupList;

    private OwnGroupListAdapter mAdapter;
    private ListView mGroupListView;
    private View mEmptyView;
    /**
     * Null until onCreateOptionsMenu runs; onLoadFinished checks for that before toggling the
     * confirm item.
     */
    private Menu mMenu;

    private UpgradeGroupTask mUpgradeTask;
    /**
     * Read from the "arg_from_my_group" argument, which defaults to false when no arguments are
     * supplied.
     */
    private boolean mIsFromMyGroup = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before the view exists, because the row click listener and the adapter
        // both read it.
        mSelectedGroupList = new ArrayList<Long>();
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if(bundle != null) {
            mIsFromMyGroup = bundle.getBoolean("arg_from_my_group", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade_group_layout, container, false);
        mGroupListView = (ListView) view.findViewById(R.id.own_group_list);
        mEmptyView = view.findViewById(R.id.empty_upgrade_group);
        mAdapter = new OwnGroupListAdapter();
        mGroupListView.setAdapter(mAdapter);
        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // id is the group ID from getItemId. The row's check image is updated directly here,
            // so no notifyDataSetChanged call is needed after a toggle.
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                Holder holder = (Holder)view.getTag();
                if (mSelectedGroupList.contains(id)) {
                    // Explicit boxing selects remove(Object), which removes the matching ID rather
                    // than treating the value as an index.
                    mSelectedGroupList.remove(Long.valueOf(id));
                    holder.setChecked(false);
                } else {
                    mSelectedGroupList.add(id);
                    holder.setChecked(true);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getYNoteActivity().setYNoteTitle(getString(R.string.upgrade_group));
        // The loader is started only once the activity exists, because onCreateLoader passes
        // getActivity() to the loader.
        doInitLoader();
    }

    private void doInitLoader() {
        // If a loader with this ID already exists, it is reused and its last result is delivered
        // again instead of querying anew.
        getLoaderManager().initLoader(UPGRADE_OWN_GROUP_LOADER, null, new LoaderManager.LoaderCallbacks<List<Group>>() {
            public Loader<List<Group>> onCreateLoader(int id, Bundle args) {
                return new OwnGroupLoader(getActivity());
            }

            public void onLoadFinished(Loader<List<Group>> loader, List<Group> ownGroupList) {
                mGroupList = ownGroupList;
                // item stays null when the menu is not built yet; in that case onCreateOptionsMenu
                // applies the same hide rule itself.
                MenuItem item = null;
                if(mMenu != null) {
                    item = mMenu.findItem(R.id.menu_edit);
                }
                if(mGroupList == null || mGroupList.size() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    if(item != null) {
                        item.setVisible(false);
                    }
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if(item != null) {
                        item.setVisible(true);
                    }
                }
                // The adapter reads mGroupList directly, so this refresh is what makes the new
                // rows appear.
                mAdapter.notifyDataSetChanged();
            }

            public void onLoaderReset(Loader<List<Group>> arg0) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.custom_edit_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_edit);
        // The confirm button is the action view's title TextView, relabelled "ok"; clicks on it go
        // straight to checkForUpgradeGroup.
        TextView titleView = ((TextView)item.getActionView().findViewById(R.id.title));
        titleView.setText(R.string.ok);
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkForUpgradeGroup();
            }
        });
        // The item is also hidden when the menu is built before the first load, since mGroupList
        // is still null then.
        if(mGroupList == null || mGroupList.size() == 0) {
            item.setVisible(false);
        }
    }

    /**
     * Validates the selection size, builds the ID string and starts the upgrade task; every
     * validation failure only shows a toast.
     */
    protected void checkForUpgradeGroup() {
        if(mSelectedGroupList == null || mSelectedGroupList.size() == 0) {
            UIUtilities.showToast(getActivity(), R.string.upgrade_group_select_atleast_one);
            return;
        }
        // The selected groups plus the user's existing team groups may total at most 5. For
        // example, 3 existing plus 2 selected is 5 and proceeds, while 3 plus 3 is 6 and is
        // rejected.
        if(mSelectedGroupList.size() + mDataSource.getMyTeamGroupNumber() > 5) {
            UIUtilities.showToast(getActivity(), R.string.upgrade_group_select_exceed_limit);
            return;
        }
        // Joins the IDs in selection order with no trailing comma: the IDs 12, 34 and 56 give
        // "12,34,56", and a single ID 12 gives "12".
        StringBuilder sb = new StringBuilder();
        int selectedSize = mSelectedGroupList.size();
        for(int i = 0; i < selectedSize - 1; ++i) {
            sb.append(String.valueOf(mSelectedGroupList.get(i)));
            sb.append(",");
        }
        if(!mSelectedGroupList.isEmpty()) {
            sb.append(mSelectedGroupList.get(mSelectedGroupList.size() -1));
        }

        final String groupIdString = sb.toString();
        final YNoteActivity activity = getYNoteActivity();

        final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(activity, getString(R.string.group_updating));
        mUpgradeTask = new UpgradeGroupTask(groupIdString) {
            protected void onPreExecute() {
                super.onPreExecute();
                // The waiting dialog is shown only if the fragment is still attached when the task
                // starts.
                if(isAdded()) {
                    dialog.show();
                }
            }
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Any exception thrown while dismissing is printed and swallowed, so onPostExecute
                // still completes.
                try {
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            protected void onSucceed(Boolean result) {
                // The same comma-joined string is applied to the local data source before
                // RESULT_OK is set and the screen finishes.
                mDataSource.upgradeGroupType(groupIdString);
                setResult(Activity.RESULT_OK, null);
                finish();
            }

            protected void onFailed(Exception e) {
                UIUtilities.showToast(activity, R.string.group_upgrade_failed);
            }
        };
        // The task is kept in a field so that onDestroy can cancel it.
        mUpgradeTask.execute();
    }

    /**
     * Caches a row's views and is stored as the row's tag, so getView and the click listener reach
     * them without repeated lookups.
     */
    private class Holder {

        private TextView mNameTextView;
        private ImageView mCheckbox;

        public Holder(View root) {
            // A null root leaves both views null, and both setters would then throw.
            if(root != null) {
                mNameTextView = (TextView)root.findViewById(R.id.item_upgrade_group_title);
                mCheckbox = (ImageView)root.findViewById(R.id.item_upgrade_group_checkbox);
            }
        }

        public void setGroupData(Group group) {
            mNameTextView.setText(group.getGroupName());
        }

        public void setChecked(boolean checked) {
            if (checked) {
                mCheckbox.setImageResource(R.drawable.upgrade_group_checkbox_on);
            } else {
                mCheckbox.setImageResource(R.drawable.upgrade_group_checkbox_off);
            }
        }
    }

    public class OwnGroupListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        OwnGroupListAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        public int getCount() {
            // Reports zero rows until the loader has delivered a list.
            return mGroupList == null ? 0 : mGroupList.size();
        }

        public Group getItem(int position) {
            return mGroupList == null ? null : mGroupList.get(position);
        }

        public long getItemId(int position) {
            // The item ID is the group ID, which the click listener receives and the selection
            // list stores.
            return mGroupList == null ? -1 : mGroupList.get(position).getGroupID();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; its Holder is attached
            // once and is reused afterwards.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.upgrade_group_item, parent, false);
                convertView.setTag(new Holder(convertView));
            }

            Group group = getItem(position);
            Holder holder = (Holder) convertView.getTag();
            holder.setGroupData(group);
            // recycled rows must reflect the current selection
            holder.setChecked(mSelectedGroupList.contains(getItemId(position)));

            return convertView;
        }
    }

    /**
     * Runs the data-source query for upgradable groups on a worker thread.
     */
    public static class OwnGroupLoader extends AsyncTaskLoader<List<Group>> {

        public OwnGroupLoader(Context context) {
            super(context);
        }

        @Override
        public List<Group> loadInBackground() {
            return YNoteApplication.getInstance().getDataSource().getCanUpgradeGroup();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // No result is cached here, so each start forces the query to run again.
            forceLoad();
        }

    }

    @Override
    public void onDestroy() {
        // mUpgradeTask is null unless a confirm click has passed validation.
        if(mUpgradeTask != null) {
            mUpgradeTask.cancel();
        }
        super.onDestroy();
    }
}
