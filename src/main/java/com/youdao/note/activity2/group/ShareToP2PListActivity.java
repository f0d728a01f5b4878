/*
 * Lists the user's private chat sessions so the note named by the "noteid" extra can be shared
 * into one of them. Sessions come from local storage through a loader, and a remote refresh runs
 * on create when online and on every pull; the results come back through onUpdate. Tapping a
 * session opens ShareToP2pChatConfirmDialog, which publishes a share link and sends it as a first
 * chat message. The activity and dialog share mEntryMeta, mDialog and mIsFirstSend: the first
 * successful send makes the dialog send the typed comment, and the next success ends the activity.
 * Any failure along the way dismisses the loading dialog, shows a toast and finishes.
 */
package com.youdao.note.activity2.group;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.PublishShareResult;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PGroup;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.loader.group.P2PSessionEntryDataLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.share.ShareSchema;
import com.youdao.note.task.network.PublishShareTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

import java.util.List;

public class ShareToP2PListActivity extends LockableActivity implements ActivityConsts.INTENT_EXTRA,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<P2PSessionEntryItem>> {

    /**
     * Loader id; loadData checks it to choose between restarting the loader and creating it.
     */
    private static final int P2P_SESSION_LOADER = 1000;

    private P2PMsgAdapter mAdapter;
    private ListView mListView;

    private ShareToP2pChatConfirmDialog mDialog;

    private YDocEntryMeta mEntryMeta;

    private PullToRefreshLayout mRefreshLayout;
    /**
     * Message time of the last item in the most recent non-empty load. onSessionUpdate reloads
     * only when a pushed session is newer. It starts at 0, so before any load, any session with a
     * positive time causes a reload.
     */
    private long mLastSessionTime = 0;

    /**
     * Set by the dialog just before the link message is sent, so onUpdate can tell that message's
     * result from the comment's.
     */
    private boolean mIsFirstSend = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p2p_session_list_entry);
        setYNoteTitle(getString(R.string.p2p_session_list_entry_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initView();
        loadData();

        // A missing note finishes the activity during onCreate, before the list can be tapped. The
        // dialog reads mEntryMeta.getName() without a null check.
        handleIntent();
        // The refreshed sessions are not returned here; they arrive later in onUpdate as
        // P2P_CHAT_SESSION_UPDATE.
        if (mYNote.isNetworkAvailable()) {
            refreshFromRemote();
        }
    }

    private void handleIntent() {
        // A null or unknown id leaves mEntryMeta null, which leads to the toast and finish below.
        String noteId = getIntent().getStringExtra("noteid");
        if (noteId != null) {
            mEntryMeta = mDataSource.getYDocEntryById(noteId);
        }
        if (mEntryMeta == null) {
            UIUtilities.showToast(this, R.string.cannot_find_file);
            finish();
        }
    }

    private void initView() {
        mListView = (ListView) findViewById(android.R.id.list);
        UIUtilities.setNeverOverScroll(mListView);
        mAdapter = new P2PMsgAdapter(this, null);
        mListView.setAdapter(mAdapter);
        View emptyView = findViewById(R.id.empty);
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);

        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
            @Override
            public boolean onRefresh() {
                refreshFromRemote();
                return true;
            }
        });
    }

    private void loadData() {
        // restartLoader forces a fresh query when the loader exists. initLoader alone would reuse
        // the existing loader and hand back its last result.
        if (getLoaderManager().getLoader(P2P_SESSION_LOADER) != null) {
            getLoaderManager().restartLoader(P2P_SESSION_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(P2P_SESSION_LOADER, null, this);
        }
    }

    private void refreshFromRemote() {
        mTaskManager.refreshP2PChatSessions(true);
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
        P2PGroup.update(mDataSource, false);
        super.onPause();
    }

    @Override
    public Loader<List<P2PSessionEntryItem>> onCreateLoader(int id, Bundle args) {
        return new P2PSessionEntryDataLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<P2PSessionEntryItem>> loader,
            List<P2PSessionEntryItem> data) {
        // A null or empty result keeps whatever the adapter already shows. For example, if the
        // last item has messageTime 100, a later pushed session at 150 reloads the list and one at
        // 90 does not.
        if (data != null) {
            int count = data.size();
            if (count > 0) {
                mLastSessionTime = data.get(count - 1).messageTime;
                mAdapter.changeData(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<P2PSessionEntryItem>> loader) {
        // Do nothing
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // instanceof already rejects null, so only session rows open the dialog.
        if (item != null && item instanceof P2PSessionEntryItem) {
            P2PSessionEntryItem p2pSessionEntryItem = (P2PSessionEntryItem) item;
            // Each tap creates a new dialog and replaces mDialog. The user travels in the fragment
            // arguments, so a re-created dialog still knows its target.
            mDialog = new ShareToP2pChatConfirmDialog();
            mDialog.setTargetUser(p2pSessionEntryItem.showedUser);
            mDialog.show(getFragmentManager(), mDialog.getClass().getSimpleName());
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        switch (dataType) {
            // P2P chat sessions refreshed
            case Consts.DATA_TYPE.P2P_CHAT_SESSION_UPDATE:
                // The pull animation stops whatever the payload is. A null payload means the whole
                // session list changed and is reloaded unconditionally. A single session reloads
                // only if it is newer than mLastSessionTime.
                mRefreshLayout.stopRefresh(succeed);
                if (data == null) {
                    loadData();
                    break;
                }
                if (data instanceof P2PSessionEntryItem) {
                    onSessionUpdate((P2PSessionEntryItem) data);
                }
                break;
            // P2P chat message sent
            case Consts.DATA_TYPE.P2P_CHAT_MSG_SEND:
                if (succeed) {
                    // With the flag set, this success belongs to the link message and triggers the
                    // comment. Clearing it first makes the comment's own success reach
                    // onSendSucceed.
                    if (mIsFirstSend) {
                        mIsFirstSend = false;
                        if (mDialog != null) {
                            mDialog.sendSecondMessage();
                        }
                    } else {
                        onSendSucceed();
                    }
                } else {
                    // A failure of either message ends the share the same way.
                    onSendFailed();
                }
                break;
            default:
                // Do nothing
                break;
        }
    }

    private void onSendSucceed() {
        mLogRecorder.addTime("PrivateChatShareTimes");
        mLogReporter.addLog(LogType.ACTION, "PrivateChatShare");
        // Closes the loading dialog that generateShareLink showed.
        dismissDialog(YDocDialogUtils.LoadingDialog.class);
        UIUtilities.showToast(this, R.string.share_succ);
        finish();
    }

    private void onSendFailed() {
        dismissDialog(YDocDialogUtils.LoadingDialog.class);
        UIUtilities.showToast(this, R.string.share_failed);
        finish();
    }

    private void onSessionUpdate(P2PSessionEntryItem session) {
        // The comparison is strict, so a session with the same time as the last loaded one does
        // not reload.
        if (session.messageTime > mLastSessionTime) {
            loadData();
        }
    }

    /**
     * Rows for the chat sessions. The list is replaced wholesale by changeData and is read
     * directly by getView.
     */
    static class P2PMsgAdapter extends BaseAdapter {

        private Context mContext;

        private DataSource mDataSource;

        private List<P2PSessionEntryItem> mData;

        /**
         * Guards only the swap of the list reference; notifyDataSetChanged runs outside the lock.
         */
        private final Object mLock = new Object();

        public P2PMsgAdapter(Context context, List<P2PSessionEntryItem> data) {
            mContext = context;
            mDataSource = YNoteApplication.getInstance().getDataSource();
            mData = data;
        }

        public void changeData(List<P2PSessionEntryItem> data) {
            synchronized (mLock) {
                mData = data;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows as empty, letting the list view display its empty view.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when no data is set; onItemClick ignores such items.
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // View-holder pattern: the views are looked up once per inflated row and reused
            // through the tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.p2p_session_item, null);
                holder.mPhotoView = (UserPhotoImageView) convertView
                        .findViewById(R.id.iv_userhead);
                holder.mNameView = (TextView) convertView.findViewById(R.id.user_name);
                holder.mTimeView = (TextView) convertView.findViewById(R.id.update_time);
                holder.mMessageView = (TextView) convertView.findViewById(R.id.message);
                holder.mTipsView = (TextView) convertView.findViewById(R.id.tips);
                holder.mDividerView = convertView.findViewById(R.id.last_divider);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // The list is not null here, since getView is only called for positions below
            // getCount.
            P2PSessionEntryItem entryItem = mData.get(position);

            // The alias stored for the user wins. A null or empty alias falls back to the user's
            // own name.
            String aliasName = mDataSource.getGroupUserAliasName(entryItem.showedUser.getUserID());
            if (TextUtils.isEmpty(aliasName)) {
                aliasName = entryItem.showedUser.getName();
            }
            holder.mNameView.setText(aliasName);
            holder.mPhotoView.load(entryItem.showedUser);
            holder.mTimeView.setText(StringUtils.getReadableTime(entryItem.messageTime, mContext));
            holder.mMessageView.setText(entryItem.message);
            // Only the final row hides its divider. For example, with 3 sessions, position 2 is
            // GONE and positions 0 and 1 are VISIBLE.
            if (position == getCount() - 1) {
                holder.mDividerView.setVisibility(View.GONE);
            } else {
                holder.mDividerView.setVisibility(View.VISIBLE);
            }
            // The tips view is always hidden in this list.
            holder.mTipsView.setVisibility(View.INVISIBLE);

            return convertView;
        }

        class Holder {
            UserPhotoImageView mPhotoView;
            TextView mNameView;
            TextView mTimeView;
            TextView mMessageView;
            TextView mTipsView;
            View mDividerView;
        }
    }

    /**
     * Static, as the fragment manager requires; it reads the activity's mEntryMeta, mIsFirstSend and
     * task manager through mHost.
     */
    public static class ShareToP2pChatConfirmDialog extends YNoteDialogFragment {

        /**
         * Host activity. It supplies the note, the first-send flag and the task manager, and
         * receives the success and failure callbacks.
         */
        private ShareToP2PListActivity mHost;

        private EditText mCommentView;
        private GroupUserMeta mTargetUser;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Kept, as the second message is sent after the dialog has closed. A re-created dialog
            // takes its user back from the arguments and becomes the new host's mDialog.
            mHost = (ShareToP2PListActivity) getActivity();
            mHost.mDialog = this;
            // Set through setTargetUser before show. If it is missing, mTargetUser stays null and
            // the send path ends in onSendFailed.
            mTargetUser = (GroupUserMeta) getArguments().getSerializable("target_user");
            YNoteDialog dialog = new YNoteDialog(getActivity(), R.style.custom_dialog);
            dialog.setContentView(R.layout.dialog_confirm_to_send);
            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(StringUtils.formatString(R.string.p2p_share_note_confirm,
                    mHost.mEntryMeta.getName()));
            mCommentView = (EditText) dialog.findViewById(R.id.comment);
            mCommentView.setHint(R.string.p2p_share_note_hint);
            Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
            btnOk.setText(R.string.btn_send);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before anything is checked, so when the network is
                    // unavailable the share silently stops here.
                    ShareToP2pChatConfirmDialog.this.dismiss();
                    UIUtilities.hideInputMethod(getYNoteActivity(), mCommentView);
                    if (mYNote.checkNetworkAvailable()) {
                        generateShareLink();
                    }
                }
            });
            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setText(R.string.cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareToP2pChatConfirmDialog.this.dismiss();
                }
            });
            return dialog;
        }

        protected void generateShareLink() {
            // With no note, nothing is shown or sent.
            if (mHost.mEntryMeta != null) {
                getYNoteActivity().showDialog(YDocDialogUtils.LoadingDialog.class);
                mHost.mTaskManager.publishShare(mHost.mEntryMeta, 72,
                        new PublishShareTask.PublishShareRequestCallback() {

                            @Override
                            public void onPublishShareFinished(PublishShareResult publishShareResult) {
                                // A null result or a result without a URL is treated as a failed
                                // share.
                                String url = null;
                                if (publishShareResult != null) {
                                    url = publishShareResult.getUrl();
                                }
                                if (url != null) {
                                    sendFristMessage(url);
                                } else {
                                    mHost.onSendFailed();
                                }
                            }
                        }, ShareSchema.TO_VALUE.VALUE_TO_COPY, null);
            }
        }

        protected void sendFristMessage(String url) {
            if (mTargetUser != null) {
                // The flag is set before sending so that the resulting onUpdate is routed to
                // sendSecondMessage.
                mHost.mIsFirstSend = true;
                P2PChatMsg msg = getP2PChatMsg(
                        StringUtils.formatString(R.string.p2p_share_note_text, url, mHost.mEntryMeta.getName()));
                mHost.mTaskManager.sendP2PMsg(msg, true, null);
            } else {
                mHost.onSendFailed();
            }
        }

        public void sendSecondMessage() {
            if (mTargetUser != null) {
                // An empty comment needs no second message, so the share completes right after the
                // link message.
                if (TextUtils.isEmpty(mCommentView.getText())) {
                    mHost.onSendSucceed();
                } else {
                    P2PChatMsg msg = getP2PChatMsg(mCommentView.getText().toString());
                    mHost.mTaskManager.sendP2PMsg(msg, true, null);
                }
            } else {
                mHost.onSendFailed();
            }
        }

        /**
         * Builds an outgoing message from the current user to mTargetUser. An unknown sender
         * becomes a bare GroupUserMeta holding just the id. The message id is the negated current
         * time and the local id is its string form. For example, a time of 1000 gives msgID -1000
         * and local id "-1000".
         */
        private P2PChatMsg getP2PChatMsg(String msg) {
            P2PChatMsg chatMsg = new P2PChatMsg();
            chatMsg.setMsgTime(System.currentTimeMillis());
            String currentUserId = mYNote.getUserId_2();
            GroupUserMeta user = mDataSource.getGroupUserMetaById(currentUserId);
            if (user == null) {
                user = new GroupUserMeta();
                user.setUserID(currentUserId);
            }
            chatMsg.setUser(user);
            chatMsg.setTargetUser(mTargetUser);
            chatMsg.setMyMsg(true);
            chatMsg.setMsg(msg);
            chatMsg.setSessionKey(
                    P2PChatMsg.generateSessionKey(mYNote.getUserId_2(), mTargetUser.getUserID()));
            chatMsg.setMsgID(-System.currentTimeMillis());
            chatMsg.setLocalMsgID(String.valueOf(chatMsg.getMsgID()));
            return chatMsg;
        }

        /**
         * Must be called before the dialog is shown, because onCreateDialog reads the user from
         * these arguments.
         */
        public void setTargetUser(GroupUserMeta meta) {
            Bundle args = new Bundle();
            args.putSerializable("target_user", meta);
            setArguments(args);
        }
    }
}
