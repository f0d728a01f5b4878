/*
 * Shows a list of groups so the user can share one note, named by the "noteid" intent extra, to
 * one of them. When the activity is created it reads the note id and wires the list. It then shows
 * groups stored locally through a loader, or a blocking progress dialog when none are stored, and
 * always asks the task manager for a remote refresh. A successful refresh arrives in onUpdate and
 * reruns the loader. onLoadFinished swaps the data into the adapter, toggles the empty page and
 * closes the dialog. Tapping a P2P entry hands the launching intent to a P2P picker; tapping a
 * group hands the converting and sharing to YDocShareToGroupHelper.
 */
package com.youdao.note.fragment;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.group.ShareToP2PListActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.OrgGroupListData;
import com.youdao.note.data.group.P2PGroup;
import com.youdao.note.loader.group.OrgGroupListDataLoader;
import com.youdao.note.logic.YDocShareToGroupHelper;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.RoundGroupPhotoImageView;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

public class YDocShareToGroupFragment extends YNoteFragment implements LoaderManager.LoaderCallbacks<OrgGroupListData> {

    /**
     * Single loader id used both to look up the existing loader and to init or restart it, so
     * loadFromLocal keeps reusing one loader.
     */
    private static final int LOADER_GROUP_LIST = 0x100;

    private View mEmtpyPage;
    private ListView mListView;
    private GroupListAdapter mAdapter;
    private String mNoteId;
    private YNoteProgressDialog mIsLoadingPd;
    /**
     * Null until the first group tap, then replaced on each tap; kept so onActivityResult can
     * reach the helper that started the request.
     */
    private YDocShareToGroupHelper mConvertHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ydoc_share_to_group, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initData and initView run before doInitLoader so the note id and adapter exist before
        // any loader result reaches onLoadFinished, which calls mAdapter.swap.
        initData();
        initView();
        doInitLoader();

        // The base implementation, which hides the fragment again if it was hidden when state was
        // saved, runs only after this setup.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onUpdate(int dataType, BaseData respData, boolean succeed) {
        // Ignore updates while the fragment is not attached, since the branches below use the
        // loader manager and activity resources.
        if (!isAdded()) {
            return;
        }

        super.onUpdate(dataType, respData, succeed);
        switch (dataType) {
        // On success the local loader is rerun so the list shows the freshly stored groups, and
        // onLoadFinished then closes the dialog; on failure only the dialog is closed and whatever
        // list is already shown stays.
        case Consts.DATA_TYPE.GROUP_ALL_REFRESH:
            if (succeed) {
                loadFromLocal();
            } else {
                setLoadingDialog(false);
            }
            break;
        default:
            break;
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share helper, if one exists, gets the result first; super is called either way.
        if (mConvertHelper == null || !mConvertHelper.onActivityResult(requestCode, resultCode, data)) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initData() {
        // May be null; the click handler then shows a toast and finishes instead of sharing.
        mNoteId = getIntent().getStringExtra("noteid");
    }

    private void initView() {
        mEmtpyPage =  findViewById(R.id.empty_page);
        mListView = (ListView) findViewById(android.R.id.list);
        mAdapter = new GroupListAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing while the network is unavailable.
                if (mYNote.checkNetworkAvailable()) {
                    Group group = (Group) parent.getAdapter().getItem(position);
                    // A P2P entry does not share here; it opens a separate picker.
                    if (P2PGroup.isP2PGroup(group)) {
                        openP2PChattingActivity();
                    } else {
                        // convert and share
                        if (mNoteId != null) {
                            if (mYNote.checkNetworkAvailable()) {
                                // A new helper bound to the tapped group, stored in the field so a
                                // later onActivityResult reaches it.
                                mConvertHelper = new YDocShareToGroupHelper(YDocShareToGroupFragment.this, group);
                                mConvertHelper.shareToGroup(new String[]{mNoteId});
                            }
                        } else {
                            UIUtilities.showToast(getYNoteActivity(), R.string.cannot_find_file);
                            finish();
                        }
                    }
                }
            }
        });
    }

    private void openP2PChattingActivity() {
        Intent intent = new Intent(getYNoteActivity(), ShareToP2PListActivity.class);
        // Copies every extra of this screen's intent, including "noteid", so the P2P list knows
        // what to share; this screen then finishes so back does not return to it.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void doInitLoader() {
        // With no groups stored (for example 0 on first use) a non-cancelable dialog blocks the
        // screen until the refresh result arrives in onUpdate. With, say, 5 stored groups they
        // show at once and are updated after the refresh. Both paths refresh.
        int groupCount = mDataSource.getAllGroupCount();
        if (groupCount <= 0) {
            setLoadingDialog(true);
        } else {
            loadFromLocal();
        }
        refreshFromRemote();
    }

    public void loadFromLocal() {
        // initLoader on first use; later calls use restartLoader so the query runs again instead
        // of handing back the previous result.
        Loader<OrgGroupListData> loader = getLoaderManager().getLoader(LOADER_GROUP_LIST);
        if (loader != null) {
            getLoaderManager().restartLoader(LOADER_GROUP_LIST, null, YDocShareToGroupFragment.this);
        } else {
            getLoaderManager().initLoader(LOADER_GROUP_LIST, null, YDocShareToGroupFragment.this);
        }
    }

    public void refreshFromRemote() {
        // Completes asynchronously; its result comes back through onUpdate as GROUP_ALL_REFRESH.
        mTaskManager.refreshAllOrgGroupInfo(true);
    }

    private boolean checkEmptyPage() {
        // A null adapter and an adapter with zero groups both show the empty page; returns true
        // only when there is at least one row.
        if (mAdapter == null || mAdapter.isEmpty()) {
            mEmtpyPage.setVisibility(View.VISIBLE);
            return false;
        } else {
            mEmtpyPage.setVisibility(View.GONE);
            return true;
        }
    }

    private void setLoadingDialog(boolean isLoading) {
        if (isLoading) {
            // Each true call builds a new dialog; a false call dismisses only a showing dialog and
            // then clears the field.
            mIsLoadingPd = new YNoteProgressDialog(getActivity());
            mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
            mIsLoadingPd.setCancelable(false);
            mIsLoadingPd.show();
        } else if (mIsLoadingPd != null && mIsLoadingPd.isShowing()) {
            mIsLoadingPd.dismiss();
            mIsLoadingPd = null;
        }
    }

    @Override
    public Loader<OrgGroupListData> onCreateLoader(int id, Bundle bundle) {
        return new OrgGroupListDataLoader(getYNoteActivity());
    }

    @Override
    public void onLoadFinished(Loader<OrgGroupListData> loader, OrgGroupListData data) {
        // Closing the dialog here also ends the blocking case started in doInitLoader when no
        // groups were stored.
        mAdapter.swap(data);
        checkEmptyPage();
        setLoadingDialog(false);
    }

    @Override
    public void onLoaderReset(Loader<OrgGroupListData> loader) {
    }

    /**
     * Adapter over OrgGroupListData with two row layouts, regular groups and P2P entries, chosen
     * per position by P2PGroup.isP2PGroup.
     */
    private class GroupListAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_GROUP = 0;
        private static final int VIEW_TYPE_P2P = 1;

        /**
         * Must equal the number of distinct values getItemViewType returns (0 and 1) so ListView
         * recycles rows per type.
         */
        private static final int TYPE_COUNT = 2;

        private OrgGroupListData mData = null;

        public GroupListAdapter() {
        }

        public void swap(OrgGroupListData data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * Refreshes the list only when data is loaded and the data object reports that it reloaded
         * that group; returns whether it did.
         */
        public boolean reLoadSingleGroupById(long id) {
            boolean rst = false;
            if (mData != null && mData.reLoadSingleGroupById(id)) {
                notifyDataSetChanged();
                rst = true;
            }
            return rst;
        }

        @Override
        public int getCount() {
            // Before the first load finishes, mData is null and the list counts as empty.
            return (mData == null) ? 0 : mData.getGroupCount();
        }

        @Override
        public int getItemViewType(int position) {
            Group group = getItem(position);
            return (P2PGroup.isP2PGroup(group)) ? VIEW_TYPE_P2P : VIEW_TYPE_GROUP;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public Group getItem(int position) {
            return mData.getGroup(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // ListView hands back recycled views of the same view type, so the tag cast below
            // matches the layout inflated here.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
                switch (type) {
                case VIEW_TYPE_GROUP:
                    convertView = inflater.inflate(R.layout.fragment_group_entry_tips_arrow_item, parent, false);
                    convertView.setTag(new Holder(convertView));
                    break;
                case VIEW_TYPE_P2P:
                    convertView = inflater.inflate(R.layout.fragment_group_p2p_entry_item, parent, false);
                    convertView.setTag(new P2PHolder(convertView));
                    break;
                default:
                    break;
                }
            }
            Group group = getItem(position);
            // For example, with 3 groups position 2 is the last row, so its bottom divider is
            // hidden.
            boolean lastChild = position + 1 == getCount();
            switch (type) {
            case VIEW_TYPE_GROUP:
                Holder holder = (Holder) convertView.getTag();
                holder.setGroupData(group, lastChild);
                break;
            case VIEW_TYPE_P2P:
                P2PHolder p2pHolder = (P2PHolder) convertView.getTag();
                p2pHolder.setP2PData(group, lastChild);
                break;
            default:
                break;
            }
            // Applied on every bind, recycled rows included.
            YNoteFontManager.setTypeface(convertView);
            return convertView;
        }

        private class Holder {
            /**
             * Stays false when built with a null root; setGroupData then does nothing.
             */
            private boolean mIsValid = false;
            public TextView mTips;
            public TextView mGroupName;
            public TextView mUpdateTime;
            public TextView mMessage;
            public ImageView mSlientImg;
            public RoundGroupPhotoImageView mGroupImg;
            public ImageView mOrgGroupFlagImg;
            public View mLastDivider;

            public Holder(View root) {
                if (root != null) {
                    mIsValid = true;
                    mGroupName = (TextView) root.findViewById(R.id.group_name);
                    mTips = (TextView) root.findViewById(R.id.tips);
                    mUpdateTime = (TextView) root.findViewById(R.id.update_time);
                    mMessage = (TextView) root.findViewById(R.id.message);
                    mSlientImg = (ImageView) root.findViewById(R.id.slientImg);
                    mGroupImg = (RoundGroupPhotoImageView) root.findViewById(R.id.head_image);
                    mOrgGroupFlagImg = (ImageView) root.findViewById(R.id.flag_org);
                    mLastDivider = root.findViewById(R.id.last_divider);
                }
            }

            public void setGroupData(Group group, boolean lastChild) {
                if (!mIsValid || group == null) {
                    return;
                }
                mGroupName.setText(group.getGroupName());
                mUpdateTime.setText(StringUtils.getReadableTime(group.getUpdateTime(),
                        getYNoteActivity().getApplicationContext()));
                // Tips and the mute icon are always hidden in this list; INVISIBLE keeps their
                // space in the row.
                mTips.setVisibility(View.INVISIBLE);
                mSlientImg.setVisibility(View.INVISIBLE);
                if (group.getLastMsg() != null) {
                    String msg = GroupChatMsg.getReadbleMsg(group.getLastMsg());
                    mMessage.setText(msg);
                } else {
                    mMessage.setText("");
                }
                if (lastChild) {
                    // The group row hides its last divider with INVISIBLE, keeping its space,
                    // while the P2P row uses GONE.
                    mLastDivider.setVisibility(View.INVISIBLE);
                } else {
                    mLastDivider.setVisibility(View.VISIBLE);
                }
                mGroupImg.load(group, true);

                mOrgGroupFlagImg.setVisibility(group.isOrgGroup() ? View.VISIBLE : View.GONE);
            }
        }

        private class P2PHolder {
            /**
             * Same null-root guard as Holder; setP2PData returns early when false.
             */
            private boolean mIsValid = false;
            public ImageView mNewMsgView;
            public TextView mUserName;
            public TextView mUpdateTime;
            public TextView mMessage;
            public UserPhotoImageView mUserImg;
            public View mLastDivider;

            public P2PHolder (View root) {
                if (root != null) {
                    mIsValid = true;
                    mNewMsgView = (ImageView) root.findViewById(R.id.new_msg_view);
                    mUserName = (TextView) root.findViewById(R.id.group_name);
                    mUpdateTime = (TextView) root.findViewById(R.id.update_time);
                    mMessage = (TextView) root.findViewById(R.id.message);
                    mUserImg = (UserPhotoImageView) root.findViewById(R.id.head_image);
                    mLastDivider = root.findViewById(R.id.last_divider);
                }
            }

            public void setP2PData(Group group, boolean lastChild) {
                if (!mIsValid || group == null) {
                    return;
                }
                mUserName.setText(group.getGroupName());
                mUpdateTime.setText(StringUtils.getReadableTime(group.getUpdateTime(),
                        getYNoteActivity().getApplicationContext()));

                // The new-message marker shows only when the unread count is above zero.
                mNewMsgView.setVisibility(group.getUnReadMsg() > 0 ? View.VISIBLE : View.GONE);

                final GroupChatMsg msg = group.getLastMsg();
                if (msg == null) {
                    mMessage.setText("");
                } else {
                    // The avatar is loaded only when there is a last message, using that message's
                    // sender.
                    mUserImg.load(msg.getUser());
                    String message = GroupChatMsg.getReadbleMsg(group.getLastMsg());
                    mMessage.setText(message);
                }
                if (lastChild) {
                    mLastDivider.setVisibility(View.GONE);
                } else {
                    mLastDivider.setVisibility(View.VISIBLE);
                }

            }
        }

    }

}
