/*
 * Shows a group's chat messages around one message picked from search results, and lets the user
 * pull at the top for older messages or at the bottom for newer ones. Each request puts an
 * exclusive upper id bound and a row count into a bundle and starts the single loader. The loader
 * reads local rows newest-first, may ask the task manager for missing ones, and returns them
 * ascending by id. onLoadFinished merges each page into mResultList according to mLoadType, marks
 * which rows show a date line, and hands the list to the inner adapter, which picks a layout per
 * message type and side. Taps on rows check local data first, fall back to background server
 * checks, and share one MediaPlayer for voice messages.
 */
package com.youdao.note.fragment.group;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YDocAccountInfoActivity;
import com.youdao.note.activity2.group.GroupActivity;
import com.youdao.note.activity2.group.GroupBatchRemovedFileBrowserActivity;
import com.youdao.note.activity2.group.GroupFileBrowserActivity;
import com.youdao.note.activity2.group.GroupFileViewerActivity;
import com.youdao.note.activity2.group.GroupImageFileViewerActivity;
import com.youdao.note.activity2.group.GroupImageGalleryActivity;
import com.youdao.note.activity2.group.GroupMemberActivity;
import com.youdao.note.activity2.group.GroupNoteCommentActivity;
import com.youdao.note.activity2.group.GroupNoteDiffActivity;
import com.youdao.note.activity2.group.GroupNoteViewerActivity;
import com.youdao.note.activity2.group.GroupTableFileViewerActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupChatMsg.BatchFileMsg;
import com.youdao.note.data.group.GroupChatMsg.BatchImportFileMsg;
import com.youdao.note.data.group.GroupChatMsg.BatchRemoveFileMsg;
import com.youdao.note.data.group.GroupChatMsg.BatchUploadFileMsg;
import com.youdao.note.data.group.GroupChatMsg.CommentMsg;
import com.youdao.note.data.group.GroupChatMsg.FileMsg;
import com.youdao.note.data.group.GroupChatMsg.GroupMsg;
import com.youdao.note.data.group.GroupChatMsg.GroupNoteMsg;
import com.youdao.note.data.group.GroupChatMsg.HackMsg;
import com.youdao.note.data.group.GroupChatMsg.HackMsgHolder;
import com.youdao.note.data.group.GroupChatMsg.ImageMsg;
import com.youdao.note.data.group.GroupChatMsg.MemberMsg;
import com.youdao.note.data.group.GroupChatMsg.TableFileMsg;
import com.youdao.note.data.group.GroupChatMsg.VoiceMsg;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.permission.FileAccessPermission;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.CheckGroupFileTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.group.GroupChatBatchFileView;
import com.youdao.note.ui.group.GroupChatBatchFileView.GroupChatBatchFileListener;
import com.youdao.note.ui.group.ImageMsgView;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.ui.group.YoudaoPullView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Everything depends on the intent extras read in onCreate, and mGroup is dereferenced later
 * without a null check, so a "group" extra is required. All loading goes through the one loader
 * id. mLoadType tells onLoadFinished which of the three request kinds the delivered page answers.
 */
public class GroupChatMsgSearchResultFragment extends YNoteFragment
        implements LoaderManager.LoaderCallbacks<List<GroupChatMsg>> {
    /**
     * The first load requests FIRST_LOAD_NUM + 1 rows. With LOAD_NUM / 2 newer rows above the
     * target, this leaves the searched message with ten neighbours on each side.
     */
    private static final int FIRST_LOAD_NUM = 20;
    /**
     * Page size for each pull. It also sets the offsets: initData starts LOAD_NUM / 2 + 1 = 11
     * above the searched id, and bottomLoadData starts LOAD_NUM + 1 = 21 above the newest shown
     * id.
     */
    private static final int LOAD_NUM = 20;
    /**
     * Bundle keys that carry the exclusive upper id bound and the row count from initData,
     * topLoadData and bottomLoadData to onCreateLoader.
     */
    private static final String KEY_LAST_ID = "last_id";
    private static final String KEY_LENGTH = "length";
    /**
     * Only one loader id is used. initLoader reuses an existing loader with its cached page, while
     * the pull handlers call restartLoader so their new bounds take effect.
     */
    private static final int MSG_SEARCH_LOADER = 1;

    private Group mGroup = null;
    private ListView mListView;
    private TextView mEntryGroupChatButton;
    private YoudaoPullView mPullView;
    private GroupChatMsgSearchResultAdapter mAdapter;

    /**
     * One player serves the whole list. playMusic resets it for each clip, and onDestroy releases
     * it.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Id of the voice message whose row should animate; 0 means none. fillVoice compares every
     * voice row's id with it, so each change is followed by notifyDataSetChanged.
     */
    private long mPlayingVoiceMsgId = 0;

    private View mHeaderView;
    private View mFooterView;

    /**
     * Pixel offset of the first message row, captured just before a top pull. onLoadFinished
     * passes it back to setSelectionFromTop so the rows the user was looking at don't jump when
     * older rows are inserted above them.
     */
    private int mTopY = 0;
    /**
     * Newest message id stored locally for this group, or Long.MAX_VALUE when none was found. The
     * Long.MAX_VALUE case switches off the clamps in initData and bottomLoadData and never matches
     * the bottom-stop check.
     */
    private long mLatestMsgId = Long.MAX_VALUE;
    /**
     * All shown messages, ascending by id. Each non-empty load replaces it with a merged list. The
     * same object is handed to the adapter without copying, so fragment and adapter read one list.
     */
    private List<GroupChatMsg> mResultList;
    /**
     * Kind of the request in flight. It is set right before initLoader or restartLoader and read
     * in onLoadFinished to choose the merge side, the indicator to hide and the scroll fix-up.
     */
    private LOAD_TYPE mLoadType = LOAD_TYPE.TOP;
    /**
     * Id to centre on. It is Long.MAX_VALUE when the intent carries none, in which case initData
     * simply loads the newest messages.
     */
    private long mSearchChatMsgId;
    /**
     * Non-cancelable dialog that covers the first load and every server file check.
     */
    private YNoteProgressDialog mIsLoadingPd;

    /**
     * Passed on to viewer and browser activities only when it equals 119; any other value,
     * including the default -1, is dropped.
     */
    private int mEnterFrom = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mGroup = (Group) intent.getSerializableExtra("group");
        // The Long.MAX_VALUE default is the "no target" marker that initData and findMsgPostion
        // work with.
        mSearchChatMsgId = intent.getLongExtra("chat_msg_id", Long.MAX_VALUE);
        mEnterFrom = intent.getIntExtra("enter_from", -1);
        if (mGroup != null) {
            getYNoteActivity().setYNoteTitle(mGroup.getGroupName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_group_chat_msg_search_result, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters. initView creates the adapter, pull view and dialog that initData and
        // onLoadFinished use, and initLatestMsgId must run before initData because initData clamps
        // its bounds against mLatestMsgId.
        initView();
        initLatestMsgId();
        initData();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.result_list);
        UIUtilities.setNeverOverScroll(mListView);
        // Header and footer are loading rows that stay hidden until a pull starts. They are added
        // as non-selectable and before setAdapter, so the list wraps the adapter with them.
        // Positions in the list are therefore offset by getHeaderViewsCount.
        mHeaderView = getLayoutInflaterFromActivity().inflate(R.layout.loading_view, null);
        mHeaderView.setVisibility(View.GONE);
        mFooterView = getLayoutInflaterFromActivity().inflate(R.layout.loading_view, null);
        mFooterView.setVisibility(View.GONE);
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.addFooterView(mFooterView, null, false);
        mAdapter = new GroupChatMsgSearchResultAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        mPullView = (YoudaoPullView) findViewById(R.id.pull_view);
        // The pull view watches touches on the list. Before firing a refresh listener it asks the
        // reach listeners below whether that edge is reached, and it respects the two enable flags
        // and isLoadingData.
        mPullView.registerOnTouchByView(mListView);
        mPullView.topRefreshEnable = true;
        mPullView.bottomRefreshEnable = true;
        
        YoudaoPullView.TopReachListener topReacheListener = new YoudaoPullView.TopReachListener() {

            @Override
            public boolean isReachTop(YoudaoPullView parent) {
                // When the first visible position is 0, the child at that index is the header row,
                // and a top of 0 means the list is scrolled fully up. A null child makes the check
                // fail.
                View topListView = mListView.getChildAt(mListView.getFirstVisiblePosition());
                return topListView != null && topListView.getTop() == 0;
            }
        };
        YoudaoPullView.BottomReachListener bottomReacheListener = new YoudaoPullView.BottomReachListener() {

            @Override
            public boolean isReachBottom(YoudaoPullView parent) {
                // Subtracting the headers turns the last visible list position into an adapter
                // index. Reaching the last item, or the footer past it, counts as the bottom. With
                // an empty adapter the right side is -1, so this returns true.
                return mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount() 
                        >= mAdapter.getCount() - 1;
            }
        };
        YoudaoPullView.DataRefreshListener topRefreshListener = new YoudaoPullView.DataRefreshListener() {

            @Override
            public void refreshData(YoudaoPullView parent) {
                L.d(this, "reaching top, refresh data.");
                // The flag is cleared again in onLoadFinished for TOP and BOTTOM loads. Meanwhile
                // the pull view does not start a second refresh.
                mPullView.isLoadingData = true;
                mHeaderView.setVisibility(View.VISIBLE);
                // This is the first child after the header. For example, if it sits 40 px below
                // the list top, mTopY becomes 40, and the row is put back at that offset once
                // older rows are prepended.
                View v = mListView.getChildAt(mListView.getHeaderViewsCount());
                mTopY = v != null ? v.getTop() : 0;
                topLoadData();
            }
        };
        YoudaoPullView.DataRefreshListener bottomRefreshListener = new YoudaoPullView.DataRefreshListener() {

            @Override
            public void refreshData(YoudaoPullView refreshView) {
                L.d(this, "reaching bottom, refresh data.");
                mPullView.isLoadingData = true;
                mFooterView.setVisibility(View.VISIBLE);
                bottomLoadData();
            }
        };
        mPullView.topReachListener = topReacheListener;
        mPullView.topRefreshListener = topRefreshListener;
        mPullView.bottomReachListener = bottomReacheListener;
        mPullView.bottomRefreshListener = bottomRefreshListener;
        
        mEntryGroupChatButton = (TextView) findViewById(R.id.enter_group_chat_button);
        mEntryGroupChatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the full group chat for mGroup and records the tap in both the time
                // recorder and the action log.
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                intent.putExtra("param", mGroup);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.OPEN_GROUP);
                mLogRecorder.addTime("ClickGroupTimes");
                mLogReporter.addLog(LogType.ACTION, "ClickGroup");
            }
        });
        
        mIsLoadingPd = new YNoteProgressDialog(getActivity());
        mIsLoadingPd.setMessage(getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
    }
    
    private void initData() {
        // Starting from an empty list means the INIT merge in onLoadFinished has nothing to join.
        // The dialog stays up until the INIT page arrives.
        mResultList = new ArrayList<GroupChatMsg>();
        mIsLoadingPd.show();
        mLoadType = LOAD_TYPE.INIT;

        // The bound is exclusive. For a searched id of 100 it is 111, so the load covers ids 110
        // down to 90: ten newer, the target, and ten older. Without a target, Long.MAX_VALUE
        // requests the newest 21 messages.
        long lastId = mSearchChatMsgId == Long.MAX_VALUE ? Long.MAX_VALUE
                : mSearchChatMsgId + LOAD_NUM / 2 + 1;
        int length = FIRST_LOAD_NUM + 1;
        // Near the newest local message, the bound drops to latest + 1 and the length grows so ten
        // older rows are still included. Example: latest 105 and target 100 give lastId 106 and
        // length 5 + 10 + 1 = 16, which covers ids 105 to 90.
        if (mLatestMsgId != Long.MAX_VALUE
                && lastId >= mLatestMsgId + 1 && mLatestMsgId > mSearchChatMsgId) {
            lastId = mLatestMsgId + 1;
            length = (int) (mLatestMsgId - mSearchChatMsgId) + LOAD_NUM / 2 + 1;
        }
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_LAST_ID, lastId);
        bundle.putInt(KEY_LENGTH, length);
        // initLoader goes through onCreateLoader with this bundle only when no loader with this id
        // exists yet. Otherwise the existing loader and its cached page are kept.
        getLoaderManager().initLoader(MSG_SEARCH_LOADER, bundle, this);
    }

    private void initLatestMsgId() {
        // Asking for one row below Long.MAX_VALUE yields the newest stored message of the group.
        // When nothing is stored, mLatestMsgId keeps Long.MAX_VALUE.
        Cursor cursor = mDataSource.getRecentGroupChatMsgsCursorByGroupId(
                mGroup.getGroupID(), Long.MAX_VALUE, 1);
        if (cursor.moveToFirst()) {
            GroupChatMsg msg = GroupChatMsg.fromCursor(cursor);
            mLatestMsgId = msg.getMsgID();
            L.d(this, "latestMsgId = " + mLatestMsgId);
        }
        cursor.close();
    }

    private void topLoadData() {
        // Requests the LOAD_NUM messages just below the oldest one shown. Because the bound is
        // exclusive, the oldest shown message is not fetched again. Example: oldest shown 90 gives
        // ids 89 down to 70.
        mLoadType = LOAD_TYPE.TOP;

        long lastId = mAdapter.getItemId(0);
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_LAST_ID, lastId);
        bundle.putInt(KEY_LENGTH, LOAD_NUM);
        // restartLoader drops the previous loader and its cached page, so the new bundle is used.
        getLoaderManager().restartLoader(MSG_SEARCH_LOADER, bundle, this);
    }

    private void bottomLoadData() {
        mLoadType = LOAD_TYPE.BOTTOM;

        // The bound is chosen so the page ends right after the newest shown id. Example: newest
        // shown 120 gives lastId 141 and length 20, which covers ids 140 down to 121.
        long lastId = mAdapter.getItemId(mAdapter.getCount() - 1) + LOAD_NUM + 1;
        int length = LOAD_NUM;
        // Near the newest local message, the page shrinks to what remains. Example: latest 130 and
        // newest shown 120 give lastId 131 and length 10, which covers ids 130 to 121. When latest
        // equals the newest shown id the length is 0.
        if (mLatestMsgId != Long.MAX_VALUE && lastId >= mLatestMsgId + 1) {
            lastId = mLatestMsgId + 1;
            length = (int) (mLatestMsgId - mAdapter.getItemId(mAdapter.getCount() - 1));
        }
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_LAST_ID, lastId);
        bundle.putInt(KEY_LENGTH, length);
        getLoaderManager().restartLoader(MSG_SEARCH_LOADER, bundle, this);
    }

    /**
     * The player is stopped and reset before setDataSource because it only accepts a new source
     * from the idle state. prepare runs synchronously on the calling thread. On an exception the
     * playing id is cleared and a toast is shown.
     */
    private void playMusic(String path) {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // This redraw lets the row whose id was stored in mPlayingVoiceMsgId by its click
            // listener switch to its animated icon.
            mAdapter.notifyDataSetChanged();
            // The listener is installed on every play. On completion it clears the playing id, so
            // the row returns to its static icon.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayingVoiceMsgId = 0;
                    mAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mPlayingVoiceMsgId = 0;
            mAdapter.notifyDataSetChanged();
            UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
        }
    }

    /**
     * Clears the playing id before redrawing, so no row keeps animating. Calls on the player are
     * wrapped because isPlaying throws IllegalStateException in some player states.
     */
    private void stopMusic() {
        mPlayingVoiceMsgId = 0;
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback ends when the fragment stops. The player object stays usable until onDestroy.
        stopMusic();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After release the player can't be used again; no later lifecycle call touches it.
        mMediaPlayer.release();
    }

    private class AtSpan {
        
        private String mKeyWords;
        private String mTargetUserId;
        
        public AtSpan(String targetUserId, String keyWords) {
            mTargetUserId = targetUserId;
            mKeyWords = keyWords;
        }
        
        public String keyWords() {
            return mKeyWords;
        }

        public String getAtTarget() {
            return mTargetUserId;
        }
    }

    private void onAtSpanRequested(GroupUserMeta user) {
    }

    @Override
    public Loader<List<GroupChatMsg>> onCreateLoader(int id, Bundle args) {
        // Without arguments the loader asks for the newest LOAD_NUM messages.
        long lastId = Long.MAX_VALUE;
        int length = LOAD_NUM;
        if (args != null) {
            lastId = args.getLong(KEY_LAST_ID, Long.MAX_VALUE);
            length = args.getInt(KEY_LENGTH, LOAD_NUM);
        }
        // The loader keeps the application context rather than the activity, and it reads mGroup's
        // id once at creation.
        return new GroupChatMsgSearchResultLoader(getApplicationContext(), mGroup.getGroupID(), lastId, length);
    }

    /**
     * Hides the indicator of the finished request first, so a null or empty page never leaves a
     * spinner or the dialog showing.
     */
    @Override
    public void onLoadFinished(Loader<List<GroupChatMsg>> loader, List<GroupChatMsg> data) {
        if (mLoadType == LOAD_TYPE.INIT) {
            if (mIsLoadingPd.isShowing()) {
                mIsLoadingPd.dismiss();
            }
        } else if (mLoadType == LOAD_TYPE.TOP) {
            mPullView.isLoadingData = false;
            mHeaderView.setVisibility(View.GONE);
        } else if (mLoadType == LOAD_TYPE.BOTTOM) {
            mPullView.isLoadingData = false;
            mFooterView.setVisibility(View.GONE);
        }
        // A null page switches off both pulls for the rest of this screen. An empty page, below,
        // leaves them enabled.
        if (data == null) {
            mPullView.topRefreshEnable = false;
            mPullView.bottomRefreshEnable = false;
            return;
        }
        int count = data.size();
        // An empty page leaves the list, the date marks and the pull flags as they were, so the
        // same edge can be pulled again.
        if (count <= 0) {
            return;
        }
        // Older messages go before the current list, newer ones after it
        if (mLoadType == LOAD_TYPE.INIT || mLoadType == LOAD_TYPE.TOP) {
            // Pages arrive ascending by id, so this join keeps mResultList ascending. The loader's
            // own list object is extended and kept as mResultList.
            data.addAll(mResultList);
        } else if (mLoadType == LOAD_TYPE.BOTTOM) {
            data.addAll(0, mResultList);
        }
        mResultList = data;

        // beginPos and endPos bound the backward scan that sets date lines: only new rows and the
        // one old row they touch are compared. BOTTOM with 10 old and 5 new rows scans i = 14 down
        // to 10, and the last step compares new row 10 with old row 9. TOP with 5 new rows ahead
        // of old ones scans i = 5 down to 1, where row 5 is the old first row. An INIT page of 21
        // rows scans i = 20 down to 1.
        int beginPos;
        if (mLoadType == LOAD_TYPE.BOTTOM) {
            beginPos = mResultList.size() - 1;
        } else if (mResultList.size() > count) {
            beginPos = count;
        } else {
            beginPos = count - 1;
        }
        int endPos = mLoadType == LOAD_TYPE.BOTTOM ? mResultList.size() - count - 1 : 0;
        // A lone message always shows its date. The scan never sets row 0, because row 0 has no
        // row before it.
        if (mResultList.size() == 1) {
            mResultList.get(0).setShowTime(true);
        } else {
            // A row gets a date line when its day differs from the row before it. The scan only
            // sets flags; flags set by earlier loads stay.
            for (int i = beginPos; i > endPos; i--) {
                if (!isSameDay(mResultList.get(i).getMsgTime(), mResultList.get(i - 1).getMsgTime())) {
                    mResultList.get(i).setShowTime(true);
                }
            }
            // After a TOP load, the old first row may still carry the date line it had while
            // heading the list. If the new row just before it also shows a date and both fall on
            // the same day, the old row's flag is dropped so the date isn't printed twice.
            if (beginPos > 0 && mResultList.get(beginPos).isShowTime()
                    && mResultList.get(beginPos - 1).isShowTime()
                    && isSameDay(mResultList.get(beginPos).getMsgTime(),
                            mResultList.get(beginPos - 1).getMsgTime())) {
                mResultList.get(beginPos).setShowTime(false);
            }
        }
        // The group's very first message always shows its date, whatever the scan decided.
        if (mResultList.get(0).isFirstMsg()) {
            mResultList.get(0).setShowTime(true);
        }
        mAdapter.swapData(mResultList);
        // A top id of 1 or less is treated as the start of the history, and the newest local id at
        // the bottom as the end. Each stops its pull. This method never turns a pull back on.
        if (mAdapter.getItemId(0) <= 1) {
            mPullView.topRefreshEnable = false;
        }
        if (mAdapter.getItemId(mAdapter.getCount() - 1) == mLatestMsgId) {
            mPullView.bottomRefreshEnable = false;
        }
        if (mLoadType == LOAD_TYPE.INIT) {
            // INIT jumps to the searched message, shifted by the header row. findMsgPostion falls
            // back to index 0 when the target is not in the page.
            mListView.setSelection(findMsgPostion() + mListView.getHeaderViewsCount());
        } else if (mLoadType == LOAD_TYPE.TOP) {
            // TOP keeps the previous first message in place: it now sits at adapter index count,
            // and mTopY restores its pixel offset. BOTTOM needs no scroll change because new rows
            // are appended below.
            mListView.setSelectionFromTop(mListView.getHeaderViewsCount() + count, mTopY);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<GroupChatMsg>> loader) {
    }

    /**
     * Linear scan of the adapter ids for mSearchChatMsgId. The first match wins, and 0 is returned
     * when nothing matches.
     */
    private int findMsgPostion() {
        int ret = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItemId(i) == mSearchChatMsgId) {
                L.d(this, "find msg position:" + i);
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Two times count as the same day when StringUtils.getDateWithoutHour formats them to equal
     * strings.
     */
    private static boolean isSameDay(long timeA, long timeB) {
        return StringUtils.getDateWithoutHour(timeA).equals(StringUtils.getDateWithoutHour(timeB));
    }

    /**
     * Loads one page for a group and caches it in mList. A restarted loader with the same instance
     * redelivers the cached page instead of querying again. loadInBackground runs off the main
     * thread and reads the data source through the application singleton.
     */
    public static class GroupChatMsgSearchResultLoader extends AsyncTaskLoader<List<GroupChatMsg>> {
        /**
         * Last page produced. onStartLoading delivers it at once and forces a new load only when
         * it is null or content was flagged as changed.
         */
        private List<GroupChatMsg> mList;
        private long mGroupId;
        private long mLastId;
        private int mLength;

        public GroupChatMsgSearchResultLoader(Context context, Long groupId, long lastId, int length) {
            super(context);
            mGroupId = groupId;
            mLastId = lastId;
            mLength = length;
        }

        @Override
        public List<GroupChatMsg> loadInBackground() {
            // Rows come newest-first, so addFirst on a LinkedList builds the ascending order that
            // onLoadFinished's merge needs.
            LinkedList<GroupChatMsg> list = new LinkedList<GroupChatMsg>();
            YNoteApplication app = YNoteApplication.getInstance();
            DataSource dataSource = app.getDataSource();
            Cursor cursor = dataSource.getRecentGroupChatMsgsCursorByGroupId(mGroupId, mLastId, mLength);
            // lastId tracks the oldest id taken so far. It starts at the requested bound, so the
            // first row must be exactly bound - 1 to pass the check below.
            long lastId = mLastId;
            if (cursor.moveToFirst()) {
                // Online, a break in the id sequence ends the walk, and the rows still missing are
                // requested below. Example: bound 111 with rows 110, 109, 108, 105 keeps 110 to
                // 108 and leaves lastId at 108.
                if (app.isNetworkAvailable()) {
                    // Stop at the first gap in the local message ids
                    do {
                        GroupChatMsg msg = GroupChatMsg.fromCursor(cursor);
                        // With an open bound, the first row only sets lastId. From then on each id
                        // must be exactly one below the previous one.
                        if (lastId == Long.MAX_VALUE) {
                            lastId = msg.getMsgID();
                        } else {
                            if (lastId - msg.getMsgID() != 1) {
                                break;
                            }
                            lastId = msg.getMsgID();
                        }
                        list.addFirst(msg);
                    } while (cursor.moveToNext());
                } else {
                    // Offline, every returned row is kept, gaps included, and lastId ends at the
                    // oldest of them.
                    do {
                        GroupChatMsg msg = GroupChatMsg.fromCursor(cursor);
                        lastId = msg.getMsgID();
                        list.addFirst(msg);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            // A short page is topped up. The task manager is asked to pull the missing count
            // starting at lastId - 1, then the local store is read again below lastId for that
            // count, and those rows are prepended. Example: 21 requested and 3 kept (110 to 108)
            // leads to 18 more rows read below 108.
            if (list.size() < mLength) {
                int length = mLength - list.size();
                if (app.isNetworkAvailable() && length > 0) {
                    TaskManager.getInstance().pullGroupChatMsg(mGroupId, lastId - 1, length, false);
                }
                // This second read runs whether or not a pull was requested. With no rows kept and
                // an open bound, lastId is still Long.MAX_VALUE here.
                Cursor addCursor = dataSource.getRecentGroupChatMsgsCursorByGroupId(mGroupId, lastId, length);
                if (addCursor.moveToFirst()) {
                    do {
                        GroupChatMsg addMsg = GroupChatMsg.fromCursor(addCursor);
                        list.addFirst(addMsg);
                    } while (addCursor.moveToNext());
                }
                addCursor.close();
            }
            return list;
        }

        @Override
        public void deliverResult(List<GroupChatMsg> data) {
            // The page is stored even while the loader is stopped, so a later start can deliver it
            // without reloading.
            mList = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mList != null) {
                deliverResult(mList);
            }
            if (takeContentChanged() || mList == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // cancelLoad keeps a pending or running background load from delivering its page.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Reset cancels loading but keeps mList.
            super.onReset();
            onStopLoading();
        }
    }

    /**
     * The request a delivered page answers; mLoadType holds the current one.
     */
    private enum LOAD_TYPE {
        INIT, TOP, BOTTOM
    }

    /**
     * Maps every message to one of the TYPE layouts. getItemViewType picks the code, inflateView
     * builds the layout with its holder in the tag, and fillView binds the message. Row taps lead
     * to openGroupFileOrNote, the comment, diff and task openers, or the player. These use the
     * fragment's data source, dialog and logging fields directly.
     */
    private class GroupChatMsgSearchResultAdapter extends BaseAdapter {

        /**
         * Request codes that tell asyncCheckGroupFileFromServer which handler to run again after a
         * successful check.
         */
        private static final int CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK = 1;
        private static final int CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK = 2;
        private static final int CHECK_GROUP_FILE_REQ_FROM_DIFF_CLICK = 3;
        protected Context mContext;
        protected LayoutInflater mInflater;
        protected List<GroupChatMsg> mMsgList;
        /**
         * Widest a content view may grow, in pixels. It is also the scale for voice bubble widths.
         */
        protected int maxWidth;

        /**
         * Parses the image source string as a decimal resource id, and Integer.valueOf throws on
         * any other text. Each icon is bounded to a square whose side is the
         * chatmsg_batchfile_icon_size dimension.
         */
        private Html.ImageGetter batchFileInfoMsgIconGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int resourceId = Integer.valueOf(source);
                Drawable d = getResources().getDrawable(resourceId);
                int width = (int) getResources().getDimension(R.dimen.chatmsg_batchfile_icon_size);
                d.setBounds(0, 0, width, width);
                return d;
            }
        };

        public GroupChatMsgSearchResultAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            // Screen width minus a fixed 280 px, computed once when the adapter is built.
            maxWidth = mContext.getResources().getDisplayMetrics().widthPixels - 280;
        }

        /**
         * The list is kept by reference, not copied. Any later change to it needs
         * notifyDataSetChanged to be seen.
         */
        public void swapData(List<GroupChatMsg> msgList) {
            mMsgList = msgList;
            notifyDataSetChanged();
        }

        @Override
        public boolean isEmpty() {
            return mMsgList == null || mMsgList.size() == 0;
        }

        @Override
        public int getCount() {
            return mMsgList != null ? mMsgList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mMsgList != null ? mMsgList.get(position) : null;
        }

        /**
         * Returns the message id, or -1 when no list is set. The fragment uses these ids directly
         * as bounds for its pull requests.
         */
        @Override
        public long getItemId(int position) {
            GroupChatMsg msg = (GroupChatMsg) getItem(position);
            return msg != null ? msg.getMsgID() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView hands back only a convertView of the same view type, because
            // getViewTypeCount and getItemViewType are overridden. That is what lets each filler
            // cast the tag to its own holder class.
            GroupChatMsg msg = mMsgList.get(position);
            int type = getItemViewType(position);
            if (convertView == null) {
                convertView = inflateView(type);
            }
            fillView(type, convertView, msg);
            // The font is applied on every bind, recycled views included.
            YNoteFontManager.setTypeface(convertView);
            return convertView;
        }

        /**
         * Batch upload, remove, import and copy share one layout per side and differ only in
         * fillView. An unlisted code returns null.
         */
        protected View inflateView(int type) {
            View ret = null;
            switch (type) {
                case TYPE.TEXT_FROM:
                    ret = inflateTextFrom();
                    break;
                case TYPE.TEXT_TO:
                    ret = inflateTextTo();
                    break;
                case TYPE.IMAGE_FROM:
                    ret = inflateImageFrom();
                    break;
                case TYPE.IMAGE_TO:
                    ret = inflateImageTo();
                    break;
                case TYPE.VOICE_FROM:
                    ret = inflateVoiceFrom();
                    break;
                case TYPE.VOICE_TO:
                    ret = inflateVoiceTo();
                    break;
                case TYPE.FILE_FROM:
                    ret = inflateFileFrom();
                    break;
                case TYPE.FILE_TO:
                    ret = inflateFileTo();
                    break;
                case TYPE.GROUPNOTE_FROM:
                    ret = inflateGroupNoteFrom();
                    break;
                case TYPE.GROUPNOTE_TO:
                    ret = inflateGroupNoteTo();
                    break;
                case TYPE.COMMENT_FROM:
                    ret = inflateCommentFrom();
                    break;
                case TYPE.COMMENT_TO:
                    ret = inflateCommentTo();
                    break;
                case TYPE.MEMBER:
                    ret = inflateMember();
                    break;
                case TYPE.GROUP:
                    ret = inflateGroup();
                    break;
                case TYPE.BATCH_FILE_FROM:
                case TYPE.BATCH_REMOVE_FROM:
                case TYPE.BATCH_IMPORT_FROM:
                case TYPE.BATCH_COPY_FROM:
                    ret = inflateBatchFileFrom();
                    break;
                case TYPE.BATCH_FILE_TO:
                case TYPE.BATCH_REMOVE_TO:
                case TYPE.BATCH_IMPORT_TO:
                case TYPE.BATCH_COPY_TO:
                    ret = inflateBatchFileTo();
                    break;
                case TYPE.HACK_FROM:
                    ret = inflateHackFrom();
                    break;
                case TYPE.HACK_TO:
                    ret = inflateHackTo();
                    break;
                case TYPE.TASK_FROM:
                    ret = inflateTaskFrom();
                    break;
                case TYPE.TASK_TO:
                    ret = inflateTaskTo();
                    break;
                case TYPE.TASK_COMMENT_FROM:
                    ret = inflateTaskCommentFrom();
                    break;
                case TYPE.TASK_COMMENT_TO:
                    ret = inflateTaskCommentTo();
                    break;
            }
            return ret;
        }

        protected View inflateTextFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_text_from, null);
            TextViewHolder holder = new TextViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setLongClickable(true);
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
            // the text into links. The width is capped at maxWidth.
            holder.tvContent.setAutoLinkMask(Linkify.ALL);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            convertView.setTag(holder);
            return convertView;
        }

        protected View inflateTextTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_text_to, null);
            TextViewHolder holder = new TextViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setLongClickable(true);
            holder.tvContent.setAutoLinkMask(Linkify.ALL);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            // Only the outgoing layouts, used for the user's own messages, hold the dirty marker
            // that the "to" fillers toggle.
            holder.dirtyView = (ImageView) convertView.findViewById(R.id.dirty_msg);
            convertView.setTag(holder);
            return convertView;
        }

        private View inflateImageFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_image_from, null);
            ImageViewHolder holder = new ImageViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (ImageMsgView) convertView.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            convertView.setTag(holder);
            return convertView;
        }

        private View inflateImageTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_image_to, null);
            ImageViewHolder holder = new ImageViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (ImageMsgView) convertView.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.dirtyView = (ImageView) convertView.findViewById(R.id.dirty_msg);
            // progressView exists only in the outgoing image layout, and fillImageTo always hides
            // it.
            holder.progressView = (TextView) convertView.findViewById(R.id.progressView);
            convertView.setTag(holder);
            return convertView;
        }

        private View inflateVoiceFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_voice_from, null);
            VoiceViewHolder holder = new VoiceViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            // tvTime shows the clip duration next to the voice bubble.
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
            return convertView;
        }

        private View inflateVoiceTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_voice_to, null);
            VoiceViewHolder holder = new VoiceViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.dirtyView = (ImageView) convertView.findViewById(R.id.dirty_msg);
            convertView.setTag(holder);
            return convertView;
        }

        /**
         * Group and member layouts have only a date line and content, so their holders don't
         * extend BaseViewHolder and fillView skips fillBase for them.
         */
        private View inflateGroup() {
            View convertView = mInflater.inflate(R.layout.chatting_item_group, null);
            GroupViewHolder groupViewHolder = new GroupViewHolder();
            groupViewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            groupViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            convertView.setTag(groupViewHolder);
            return convertView;
        }

        private View inflateMember() {
            View convertView = mInflater.inflate(R.layout.chatting_item_member, null);
            MemberViewHolder holder = new MemberViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            convertView.setTag(holder);
            return convertView;
        }

        private View inflateFileFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_file_from, null);
            FileViewHolder holder = new FileViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            // tvFileOp shows the operation text from the message, and btnFileMenu opens the
            // directory action dialog.
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            holder.btnFileMenu = (ImageView) convertView.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateFileTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_file_to, null);
            FileViewHolder holder = new FileViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            holder.btnFileMenu = (ImageView) convertView.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }

        private View inflateCommentFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_comment_from, null);
            CommentViewHolder holder = new CommentViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            // tvTitle carries the clickable file name, while tvReplyContent and vSeparator are
            // shown only for replies.
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = convertView.findViewById(R.id.v_chatcontent_separator);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateCommentTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_comment_to, null);
            CommentViewHolder holder = new CommentViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = convertView.findViewById(R.id.v_chatcontent_separator);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateGroupNoteFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_groupnote_from, null);
            NoteViewHolder holder = new NoteViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvNoteOp = (TextView) convertView.findViewById(R.id.tv_note_op);
            holder.btnFileMenu = (ImageView) convertView.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateGroupNoteTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_groupnote_to, null);
            NoteViewHolder holder = new NoteViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvNoteOp = (TextView) convertView.findViewById(R.id.tv_note_op);
            holder.btnFileMenu = (ImageView) convertView.findViewById(R.id.btn_file_menu);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateBatchFileFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_batchfile_from, null);
            BatchFileViewHolder holder = new BatchFileViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            // The batch view lays out the file entries itself; the fillers pass it the parsed
            // message and a listener.
            holder.fileContent = (GroupChatBatchFileView) convertView.findViewById(R.id.file_content);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateBatchFileTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_batchfile_to, null);
            BatchFileViewHolder holder = new BatchFileViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.fileContent = (GroupChatBatchFileView) convertView.findViewById(R.id.file_content);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateHackFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_hack_from, null);
            HackViewHolder holder = new HackViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateHackTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_hack_to, null);
            HackViewHolder holder = new HackViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateTaskFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_task_from, null);
            TaskViewHolder holder = new TaskViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateTaskTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_task_to, null);
            TaskViewHolder holder = new TaskViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvFileOp = (TextView) convertView.findViewById(R.id.tv_file_op);
            holder.contentArea = (ViewGroup) convertView.findViewById(R.id.content_area);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateTaskCommentFrom() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_task_comment_from, null);
            TaskCommentViewHolder holder = new TaskCommentViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = convertView.findViewById(R.id.v_chatcontent_separator);
            convertView.setTag(holder);
            return convertView;
        }
        
        private View inflateTaskCommentTo() {
            View convertView = mInflater.inflate(R.layout.chatting_item_msg_task_comment_to, null);
            TaskCommentViewHolder holder = new TaskCommentViewHolder();
            holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) convertView.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.imageHead = (UserPhotoImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_comment_op);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvReplyContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_summary);
            holder.vSeparator = convertView.findViewById(R.id.v_chatcontent_separator);
            convertView.setTag(holder);
            return convertView;
        }
        
        /**
         * GROUP and MEMBER rows are bound on their own. Every other row first gets fillBase for
         * time, avatar and name, then its type's filler. Both task comment cases end in
         * fillTaskComment.
         */
        private void fillView(int type, View view, final GroupChatMsg msg) {
            if (type == TYPE.GROUP) {
                fillGroup(view, msg);
            } else if (type == TYPE.MEMBER) {
                fillMember(view, msg);
            } else {
                fillBase(view, msg);
                switch (type) {
                    case TYPE.TEXT_FROM:
                        fillTextFrom(view, msg);
                        break;
                    case TYPE.TEXT_TO:
                        fillTextTo(view, msg);
                        break;
                    case TYPE.IMAGE_FROM:
                        fillImageFrom(view, msg);
                        break;
                    case TYPE.IMAGE_TO:
                        fillImageTo(view, msg);
                        break;
                    case TYPE.VOICE_FROM:
                        fillVoiceFrom(view, msg);
                        break;
                    case TYPE.VOICE_TO:
                        fillVoiceTo(view, msg);
                        break;
                    case TYPE.FILE_FROM:
                        fillFileFrom(view, msg);
                        break;
                    case TYPE.FILE_TO:
                        fillFileTo(view, msg);
                        break;
                    case TYPE.GROUPNOTE_FROM:
                        fillGroupNoteFrom(view, msg);
                        break;
                    case TYPE.GROUPNOTE_TO:
                        fillGroupNoteTo(view, msg);
                        break;
                    case TYPE.COMMENT_FROM:
                        fillCommentFrom(view, msg);
                        break;
                    case TYPE.COMMENT_TO:
                        fillCommentTo(view, msg);
                        break;
                    case TYPE.BATCH_FILE_FROM:
                        fillBatchFileFrom(view, msg);
                        break;
                    case TYPE.BATCH_FILE_TO:
                        fillBatchFileTo(view, msg);
                        break;
                    case TYPE.BATCH_REMOVE_FROM:
                        fillBatchRemoveFileFrom(view, msg);
                        break;
                    case TYPE.BATCH_REMOVE_TO:
                        fillBatchRemoveFileTo(view, msg);
                        break;
                    case TYPE.BATCH_IMPORT_FROM:
                        fillBatchImportFileFrom(view, msg);
                        break;
                    case TYPE.BATCH_IMPORT_TO:
                        fillBatchImportFileTo(view, msg);
                        break;
                    case TYPE.BATCH_COPY_FROM:
                        fillBatchCopyFileFrom(view, msg);
                        break;
                    case TYPE.BATCH_COPY_TO:
                        fillBatchCopyFileTo(view, msg);
                        break;
                    case TYPE.HACK_FROM:
                        fillHackFrom(view, msg);
                        break;
                    case TYPE.HACK_TO:
                        fillHackTo(view, msg);
                        break;
                    case TYPE.TASK_FROM:
                        fillTaskFrom(view, msg);
                        break;
                    case TYPE.TASK_TO:
                        fillTaskTo(view, msg);
                        break;
                    case TYPE.TASK_COMMENT_FROM:
                        fillTaskCommentTo(view, msg);
                        break;
                    case TYPE.TASK_COMMENT_TO:
                        fillTaskCommentFrom(view, msg);
                        break;
                }
            }
        }

        void fillBase(final View view, final GroupChatMsg msg) {
            BaseViewHolder holder = (BaseViewHolder) view.getTag();

            // The hour and minute are set on every row. The date line above appears only when
            // onLoadFinished marked the message with setShowTime.
            holder.tvExactTime.setText(StringUtils.getHourAndMin(msg.getMsgTime()));

            if (msg.isShowTime()) {
                holder.tvSendTime.setVisibility(View.VISIBLE);
                holder.tvSendTime.setText(getMsgTimeStr(msg));
            } else {
                holder.tvSendTime.setVisibility(View.GONE);
            }

            // Avatar taps open the account page for the user's own messages and the member page
            // for others.
            holder.imageHead.setDefaultPhotoType(UserPhotoImageView.DEFAULT_PHOTO_TYPE_SQUARE);
            holder.imageHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleUserHeadClick(msg);
                }
            });

            holder.imageHead.load(msg.getUser());

            // Other senders show their group alias when one is stored, otherwise their account
            // name. The alias is read from the data source on each bind.
            if (msg.isMyMsg()) {
                holder.tvUserName.setText(R.string.wo);
            } else {
                DataSource dataSource = YNoteApplication.getInstance().getDataSource();
                String userNickEn = dataSource.getGroupUserAliasName(msg.getUser().getUserID());
                holder.tvUserName.setText(TextUtils.isEmpty(userNickEn) ? msg.getUser().getName() : userNickEn);
            }

            BaseViewHolder bvholder = (BaseViewHolder) view.getTag();
            // The long press is wired only for other senders. Because ownership also picks the
            // layout, views holding own messages never get this listener.
            if (!msg.isMyMsg()) {
                bvholder.imageHead.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        handleUserHeadLongClick(msg);
                        return true;
                    }
                });
            }
        }

        void fillTextFrom(View view, GroupChatMsg msg) {
            TextViewHolder holder = (TextViewHolder) view.getTag();
            holder.tvContent.setText(msg.getMsg());
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        void fillTextTo(View view, final GroupChatMsg msg) {
            fillTextFrom(view, msg);
            TextViewHolder holder = (TextViewHolder) view.getTag();
            // The marker follows msg.isDirty on every bind, so a recycled row never keeps an
            // earlier state.
            holder.dirtyView.setVisibility(msg.isDirty() ? View.VISIBLE : View.GONE);
        }

        void fillImageFrom(View view, final GroupChatMsg msg) {
            ImageViewHolder holder = (ImageViewHolder) view.getTag();
            // ImageMsgView loads the picture from the message. A tap opens the gallery only when
            // the local file exists.
            holder.tvContent.load(msg);
            holder.tvContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleImageClick(msg);
                }
            });
        }

        void fillImageTo(View view, final GroupChatMsg msg) {
            fillImageFrom(view, msg);
            ImageViewHolder holder = (ImageViewHolder) view.getTag();
            holder.dirtyView.setVisibility(msg.isDirty() ? View.VISIBLE : View.GONE);
            // The outgoing layout's progress text is always hidden on this screen.
            holder.progressView.setVisibility(View.GONE);
            // Replaces the listener set by fillImageFrom with one that calls the same handler.
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleImageClick(msg);
                }
            });
        }

        void fillVoiceFrom(View view, final GroupChatMsg msg) {
            fillVoice(view, msg, true);
        }

        void fillVoiceTo(View view, final GroupChatMsg msg) {
            fillVoice(view, msg, false);
            VoiceViewHolder holder = (VoiceViewHolder) view.getTag();
            holder.dirtyView.setVisibility(msg.isDirty() ? View.VISIBLE : View.GONE);
        }

        void fillVoice(View view, final GroupChatMsg msg, boolean isFrom) {
            VoiceViewHolder holder = (VoiceViewHolder) view.getTag();
            // The text is cleared and the static outgoing icon is set first. The icon is then
            // replaced below according to side and playing state.
            holder.tvContent.setText("");
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
            holder.tvTime.setText(UnitUtils.getDuration(getVoiceMsgDuration(msg)));
            holder.tvContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleVoiceClick(msg);
                }
            });

            // The playing row swaps its icon for an animation. getCompoundDrawables returns left,
            // top, right, bottom, so index 0 is the incoming (left) icon and index 2 the outgoing
            // (right) one. The cast expects those anim resources to inflate as AnimationDrawable.
            if (msg.getMsgID() == mPlayingVoiceMsgId) {
                int idx;
                if (isFrom) {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.anim.voice_from_icon_anim, 0, 0, 0);
                    idx = 0;
                } else {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.anim.voice_to_icon_anim, 0);
                    idx = 2;
                }
                AnimationDrawable animation = (AnimationDrawable) holder.tvContent.getCompoundDrawables()[idx];
                animation.start();
            } else {
                if (isFrom) {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                } else {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                }
            }

            // Example: maxWidth 800 and duration 30000 give a width of 800 * 30000 / 120000 + 100
            // = 300 px.
            long duration = getVoiceMsgDuration(msg);
            holder.tvContent.setWidth(computeVoiceMsgViewWidth(duration));
            holder.tvTime.setText(UnitUtils.getDuration(duration));
            // This listener replaces the one set above. It records the message as playing before
            // starting it, so the redraw in playMusic animates this row.
            holder.tvContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPlayingVoiceMsgId = msg.getMsgID();
                    handleVoiceClick(msg);
                }
            });
        }

        void fillGroup(View view, GroupChatMsg msg) {
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            // Group event text is built from the raw message by GroupMsg. Member events also pass
            // the sender's account name to MemberMsg.
            holder.tvContent.setText(GroupMsg.getMessage(msg.getMsg()));
            if (msg.isShowTime()) {
                holder.tvSendTime.setVisibility(View.VISIBLE);
                holder.tvSendTime.setText(getMsgTimeStr(msg));
            } else {
                holder.tvSendTime.setVisibility(View.GONE);
            }
        }

        void fillMember(View view, GroupChatMsg msg) {
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            holder.tvContent.setText(MemberMsg.getMessage(msg.getUser().getName(), msg.getMsg()));
            if (msg.isShowTime()) {
                holder.tvSendTime.setVisibility(View.VISIBLE);
                holder.tvSendTime.setText(getMsgTimeStr(msg));
            } else {
                holder.tvSendTime.setVisibility(View.GONE);
            }
        }

        void fillFileFrom(View view, final GroupChatMsg msg) {
            FileViewHolder holder = (FileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            String fileName;
            int resouceId = R.drawable.file_chat_folder;

            // Group tables get the table icon and their own title and operation text. Other files
            // get the folder icon for directories, an extension-based icon otherwise, and the
            // image icon for any image name.
            final boolean isGroupTable = msg.getType() == GroupChatMsg.TYPE_GROUP_TABLE;
            if (isGroupTable) {
                fileName = TableFileMsg.getTitle(msgJson);
                resouceId = R.drawable.file_chat_table;
                holder.tvFileOp.setText(TableFileMsg.getOperationMsg(msgJson));
            } else {
                fileName = FileMsg.getFileName(msgJson);
                if (!FileMsg.isDirectory(msgJson)) {
                    resouceId = FileUtils.getIconResouceIdForGroupChat(fileName);
                    if (FileUtils.isImage(fileName)) {
                        resouceId = R.drawable.file_chat_image;
                    }
                }
                holder.tvFileOp.setText(FileMsg.getOperationMsg(msgJson));
            }

            holder.tvContent.setText(fileName);
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(resouceId, 0, 0, 0);
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is read from the JSON at tap time. Directories open in the browser;
                    // tables open without pinning a version, and other files open at the version
                    // named in the message.
                    if (FileMsg.isRemoved(msgJson)) {
                        UIUtilities.showToast(mContext, R.string.groupfile_notexist);
                    } else {
                        if (FileMsg.isDirectory(msgJson)) {
                            handleOpenDirClick(FileMsg.getFileId(msgJson));
                        } else {
                            if (isGroupTable) {
                                handleGroupTableFileClick(msgJson);
                            } else {
                                handleGroupFileClick(msgJson);
                            }
                        }
                    }
                }
            });
            // For removed files the menu is hidden and its listener is cleared, so a recycled row
            // can't open a menu for an earlier message.
            boolean isMsgRemoved = FileMsg.isRemoved(msgJson);
            final int menuVisiblity = isMsgRemoved ? View.GONE : View.VISIBLE;
            holder.btnFileMenu.setVisibility(menuVisiblity);
            if (menuVisiblity == View.GONE) {
                holder.btnFileMenu.setOnClickListener(null);
            } else {
                holder.btnFileMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOpenFileMenuDialog(msgJson);

                    }
                });
            }
        }
        
        void fillFileTo(View view, final GroupChatMsg msg) {
            fillFileFrom(view, msg);
        }

        void fillGroupNoteFrom(View view, final GroupChatMsg msg) {
            NoteViewHolder holder = (NoteViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            String noteTitle = GroupNoteMsg.getNoteTitle(msgJson);
            if (!TextUtils.isEmpty(noteTitle)) {
                // Replaces each backslash-slash pair with a plain slash, so a\/b becomes a/b.
                noteTitle = noteTitle.replaceAll("\\\\/", "/");
            }
            holder.tvContent.setText(noteTitle);
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.file_chat_notes, 0, 0, 0);
            holder.tvNoteOp.setText(GroupNoteMsg.getOperationMsg(msgJson));
            boolean isRemoved = FileMsg.isRemoved(msgJson);
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The removed state is read again when the note is tapped.
                    if (GroupNoteMsg.isRemoved(msgJson)) {
                        UIUtilities.showToast(mContext, R.string.groupfile_notexist);
                    } else {
                        handleGroupNoteClick(msgJson);
                    }
                }
            });
            final int menuVisiblity = isRemoved ? View.GONE : View.VISIBLE;
            holder.btnFileMenu.setVisibility(menuVisiblity);
            if (menuVisiblity == View.GONE) {
                holder.btnFileMenu.setOnClickListener(null);
            } else {
                holder.btnFileMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOpenGroupNoteMenuDialog(msgJson);

                    }
                });
            }
        }
        
        void fillGroupNoteTo(View view, final GroupChatMsg msg) {
            fillGroupNoteFrom(view, msg);
        }

        void fillCommentFrom(View view, final GroupChatMsg msg) {
            DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            String userNickEn = dataSource.getGroupUserAliasName(
                    msg.getUser().getUserID());
            String userName = TextUtils.isEmpty(userNickEn) ? msg.getUser().getName() : userNickEn;
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            holder.tvContent.setText(CommentMsg.getContent(msg.getMsg()));
            // Only replies show the quoted text and the separator. Both are hidden otherwise,
            // since views are reused.
            if (!CommentMsg.isReplyComment(msg.getMsg())) {
                holder.tvReplyContent.setVisibility(View.GONE);
                holder.vSeparator.setVisibility(View.GONE);
            } else {
                holder.tvReplyContent.setVisibility(View.VISIBLE);
                holder.vSeparator.setVisibility(View.VISIBLE);
                holder.tvReplyContent.setText(CommentMsg.getReplyContent(msg.getMsg()));
            }
            // Both the quote and the comment text open the comment page for this comment.
            holder.tvReplyContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleGroupFileCommentClick(msg.getMsg());
                }
            });
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleGroupFileCommentClick(msg.getMsg());
                }
            });
            String title = CommentMsg.getHasFileNameTitle(msg.getMsg());
            SpannableString spTitle = new SpannableString(title);
            // The span starts at the first 《 and covers the file name plus both brackets. For
            // example, 《 at index 4 and a 6-character name give characters 4 to 11. The name is
            // expected to follow 《 directly.
            int bktLeftidx = title.indexOf("《");
            int color = getResources().getColor(R.color.ydoc_account_info_blue);
            int fileLength = CommentMsg.getFileName(msg.getMsg()).length();
            ClickableSpan clickSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Tapping the name opens the file with no pinned version, not its directory.
                    openGroupFileOrNote(CommentMsg.getFileID(msg.getMsg()),
                            -1, false, false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            };
            spTitle.setSpan(clickSpan, bktLeftidx, bktLeftidx + fileLength + 2,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.tvTitle.setText(spTitle);
            // LinkMovementMethod is what routes taps on the title to the ClickableSpan.
            holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        void fillCommentTo(View view, final GroupChatMsg msg) {
            fillCommentFrom(view, msg);
        }

        void fillBatchFileFrom(View view, final GroupChatMsg msg) {
            BatchFileViewHolder holder = (BatchFileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(BatchUploadFileMsg.getOperationMsg(msgJson));
            final BatchFileMsg fileMsg = BatchFileMsg.getBatchFileMsg(msgJson, false);
            holder.fileContent.setMessage(fileMsg, new GroupChatBatchFileListener() {

                @Override
                public void showFile(long fileId) {
                    openGroupFileOrNote(fileId, -1, false, false);
                }

                @Override
                public void showAll() {
                    // For uploads, "show all" opens the directory of the id returned by getLastId
                    // through handleOpenDirClick.
                    handleOpenDirClick(fileMsg.getLastId());
                }
            }, 15);
        }
        
        void fillBatchFileTo(View view, final GroupChatMsg msg) {
            fillBatchFileFrom(view, msg);
        }

        void fillBatchRemoveFileFrom(View view, final GroupChatMsg msg) {
            BatchFileViewHolder holder = (BatchFileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(BatchRemoveFileMsg.getOperationMsg(msgJson));
            final BatchFileMsg fileMsg = BatchFileMsg.getBatchFileMsg(msgJson, false);
            holder.fileContent.setMessage(fileMsg, new GroupChatBatchFileListener() {

                @Override
                public void showFile(long fileId) {
                    openGroupFileOrNote(fileId, -1, false, false);
                }

                @Override
                public void showAll() {
                    // For removals, "show all" hands the whole message to the removed-files
                    // browser instead of opening a directory.
                    Intent intent = new Intent(getActivity(), GroupBatchRemovedFileBrowserActivity.class);
                    intent.putExtra("key_msg", msg);
                    startActivity(intent);
                }
            }, 20);
        }
        
        void fillBatchRemoveFileTo(View view, final GroupChatMsg msg) {
            fillBatchRemoveFileFrom(view, msg);
        }

        void fillBatchImportFileFrom(View view, final GroupChatMsg msg) {
            BatchFileViewHolder holder = (BatchFileViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(BatchImportFileMsg.getOperationMsg(msgJson));
            final BatchFileMsg fileMsg = BatchFileMsg.getBatchFileMsg(msgJson, false);
            holder.fileContent.setMessage(fileMsg, new GroupChatBatchFileListener() {

                @Override
                public void showFile(long fileId) {
                    openGroupFileOrNote(fileId, -1, false, false);
                }

                @Override
                public void showAll() {
                    handleOpenDirClick(fileMsg.getLastId());
                }
            }, 21);
        }
        
        void fillBatchImportFileTo(View view, final GroupChatMsg msg) {
            fillBatchImportFileFrom(view, msg);
        }
        
        /**
         * Copy messages reuse the import filler, so they take their operation text from
         * BatchImportFileMsg.
         */
        void fillBatchCopyFileFrom(View view, final GroupChatMsg msg) {
            fillBatchImportFileFrom(view, msg);
        }
        
        void fillBatchCopyFileTo(View view, final GroupChatMsg msg) {
            fillBatchCopyFileFrom(view, msg);
        }
        
        void fillHackFrom(View view, final GroupChatMsg msg) {
            HackViewHolder holder = (HackViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(HackMsg.getOperationMsg(msgJson));
            HackMsgHolder msgHolder = HackMsg.getMessage(msgJson);
            holder.tvContent.setText(msgHolder.message);
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // setFlags replaces the paint's whole flag set, so the 0 branch also clears a strike
            // left on a recycled row.
            if (msgHolder.isRemoved) {
                holder.tvContent.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.tvContent.getPaint().setFlags(0);
            }
        }
        
        void fillHackTo(View view, final GroupChatMsg msg) {
            fillHackFrom(view, msg);
        }
        
        private void fillTaskFrom(View view, final GroupChatMsg msg) {
            fillTask(view, msg, true);
        }
        
        private void fillTaskTo(View view, final GroupChatMsg msg) {
            fillTask(view, msg, false);
        }
        
        /**
         * Task and task list messages differ only in their icon and in which opener a tap calls.
         * Other types get resource 0, which means no icon, on the start side.
         */
        private void fillTask(View view, final GroupChatMsg msg, boolean isFrom) {
            TaskViewHolder holder = (TaskViewHolder) view.getTag();
            final String msgJson = msg.getMsg();
            holder.tvFileOp.setText(GroupChatMsg.GtaskMsg.getOperationMsg(msgJson));
            holder.tvContent.setText(GroupChatMsg.GtaskMsg.getTitle(msgJson));
            int resId = 0;
            if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK) {
                resId = R.drawable.gtask_chat_icon;
            } else if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK_LIST) {
                resId = R.drawable.gtasklist_chat_icon;
            }
            holder.tvContent.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resId, 0, 0, 0);
            
            // Delete operations strike the title and turn taps into a toast. Anti-aliasing is set
            // in both branches because setFlags overwrites every flag.
            boolean isRemoved = GroupChatMsg.GtaskMsg.isDeleteOperation(msgJson);
            if (isRemoved) {
                holder.tvContent.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG
                        | Paint.ANTI_ALIAS_FLAG);
                holder.tvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtilities.showToast(getYNoteActivity(), R.string.groupfile_notexist);
                    }
                });
            } else {
                holder.tvContent.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                holder.tvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type is read again from the JSON at tap time to choose between
                        // opening the task and opening the task list.
                        if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK) {
                            openGtask(msg.getGroupID(), GroupChatMsg.GtaskMsg.getId(msgJson));
                        } else if (GroupChatMsg.GtaskMsg.getType(msgJson) == GroupChatMsg.TYPE_OF_TASK_LIST) {
                            openGtasklist(msg.getGroupID(), GroupChatMsg.GtaskMsg.getId(msgJson));
                        }
                    }
                });
            }
        }
        
        void fillTaskCommentFrom(View view, final GroupChatMsg msg) {
            fillTaskComment(view, msg);
        }
        
        void fillTaskCommentTo(View view, final GroupChatMsg msg) {
            fillTaskComment(view, msg);
        }
        
        void fillTaskComment(View view, final GroupChatMsg msg) {
            DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            String userNickEn = dataSource.getGroupUserAliasName(
                    msg.getUser().getUserID());
            String userName = TextUtils.isEmpty(userNickEn) ? msg.getUser().getName() : userNickEn;
            TaskCommentViewHolder holder = (TaskCommentViewHolder) view.getTag();
            holder.tvContent.setText(GroupChatMsg.CommentMsg.getContent(msg.getMsg()));
            if (!GroupChatMsg.GtaskCommentMsg.isReplyComment(msg.getMsg())) {
                holder.tvReplyContent.setVisibility(View.GONE);
                holder.vSeparator.setVisibility(View.GONE);
            } else {
                holder.tvReplyContent.setVisibility(View.VISIBLE);
                holder.vSeparator.setVisibility(View.VISIBLE);
                holder.tvReplyContent.setText(GroupChatMsg.GtaskCommentMsg.getReplyContent(msg.getMsg()));
            }
            // Taps on the quote or the body open the task with this comment's id, which openGtask
            // forwards to the detail screen.
            holder.tvReplyContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGtask(msg.getGroupID(),
                            GroupChatMsg.GtaskCommentMsg.getGtaskID(msg.getMsg()),
                            GroupChatMsg.GtaskCommentMsg.getGtaskCommentID(msg.getMsg()));
                }
            });
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGtask(msg.getGroupID(),
                            GroupChatMsg.GtaskCommentMsg.getGtaskID(msg.getMsg()),
                            GroupChatMsg.GtaskCommentMsg.getGtaskCommentID(msg.getMsg()));

                }
            });
            String title = GroupChatMsg.GtaskCommentMsg.getOpertaionMsg(msg.getMsg());
            SpannableString spTitle = new SpannableString(title);
            // The span is added only when 《 is present, since indexOf would return -1 otherwise.
            // Its length is the task name plus both brackets.
            if (title.contains("《")) {
                int bktLeftidx = title.indexOf("《");
                int color = getResources().getColor(R.color.ydoc_account_info_blue);
                int fileLength = GroupChatMsg.GtaskCommentMsg.getGtaskName(msg.getMsg()).length();
                ClickableSpan clickSpan = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        // The name link opens the task without a comment id; the two-argument
                        // openGtask turns that into 0.
                        openGtask(msg.getGroupID(), GroupChatMsg.GtaskCommentMsg.getGtaskID(msg.getMsg()));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);
                        ds.setUnderlineText(false);
                    }
                };
                spTitle.setSpan(clickSpan, bktLeftidx, bktLeftidx + fileLength + 2,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            holder.tvTitle.setText(spTitle);
            holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        public int getItemViewType(int position) {
            // Starts at -1. GROUP and MEMBER keep a single code each. Other known types map to
            // their "from" code and then move to "to" for own messages. A type not listed stays
            // -1, or becomes 0 for an own message.
            int type = -1;
            GroupChatMsg msg = mMsgList.get(position);
            if (msg.getType() == GroupChatMsg.TYPE_MEMBER) {
                type = TYPE.MEMBER;
            } else if (msg.getType() == GroupChatMsg.TYPE_GROUP) {
                type = TYPE.GROUP;
            } else {
                switch (msg.getType()) {
                    case GroupChatMsg.TYPE_TEXT:
                        type = TYPE.TEXT_FROM;
                        break;
                    case GroupChatMsg.TYPE_IMAGE:
                        type = TYPE.IMAGE_FROM;
                        break;
                    case GroupChatMsg.TYPE_VOICE:
                        type = TYPE.VOICE_FROM;
                        break;
                    case GroupChatMsg.TYPE_FILE:
                    case GroupChatMsg.TYPE_GROUP_TABLE:
                        type = TYPE.FILE_FROM;
                        break;
                    case GroupChatMsg.TYPE_GROUPNOTE:
                        type = TYPE.GROUPNOTE_FROM;
                        break;
                    case GroupChatMsg.TYPE_COMMENT:
                        type = TYPE.COMMENT_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_UPLOAD:
                        type = TYPE.BATCH_FILE_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_REMOVE:
                        type = TYPE.BATCH_REMOVE_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_IMPORT:
                        type = TYPE.BATCH_IMPORT_FROM;
                        break;
                    case GroupChatMsg.TYPE_BATCH_COPY:
                        type = TYPE.BATCH_COPY_FROM;
                        break;
                    case GroupChatMsg.TYPE_HACK:
                        type = TYPE.HACK_FROM;
                        break;
                    case GroupChatMsg.TYPE_TASK:
                        type = TYPE.TASK_FROM;
                        break;
                    case GroupChatMsg.TYPE_TASK_COMMENT:
                        type = TYPE.TASK_COMMENT_FROM;
                        break;
                }
                // The "to" variant of each type directly follows its "from" variant
                if (msg.isMyMsg()) {
                    type++;
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every code from getItemViewType to be below this count; TYPE.COUNT
            // is one past the highest code.
            return TYPE.COUNT;
        }

        private int computeVoiceMsgViewWidth(long duration) {
            // The width grows linearly with duration, starting from 100 px. Durations above 120000
            // make it wider than maxWidth + 100. The long duration keeps the product from
            // overflowing int.
            return (int) (maxWidth * duration / 120000L) + 100;
        }

        private String getMsgTimeStr(GroupChatMsg msg) {
            return StringUtils.formatChatDate(mYNote, msg.getMsgTime());
        }

        protected String getVoiceMsgPath(GroupChatMsg msg) {
            return VoiceMsg.getPath(msg);
        }

        protected long getVoiceMsgDuration(GroupChatMsg msg) {
            return VoiceMsg.getDuration(msg.getMsg());
        }

        protected String getImageMsgPath(GroupChatMsg msg) {
            return ImageMsg.getPath(msg);
        }

        protected long getImageMsgSize(GroupChatMsg msg) {
            return ImageMsg.getSize(msg.getMsg());
        }
        
        private void handleUserHeadClick(GroupChatMsg msg) {
            if (msg.isMyMsg()) {
                Intent intent = new Intent(mContext, YDocAccountInfoActivity.class);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, GroupMemberActivity.class);
                intent.putExtra("group_user_meta", msg.getUser());
                mContext.startActivity(intent);
            }
        }

        private void handleImageClick(GroupChatMsg msg) {
            String path = getImageMsgPath(msg);
            // Opens the gallery with a one-element path list. Nothing happens when the file is not
            // on disk.
            if (FileUtils.exist(path)) {
                Intent intent = new Intent(getActivity(), GroupImageGalleryActivity.class);
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(path);
                intent.putExtra("path", paths);
                startActivity(intent);
            }
        }

        private void handleVoiceClick(GroupChatMsg msg) {
            // The path comes from VoiceMsg.getPath. If the file is missing, playMusic's catch
            // shows the not-exist toast.
            playMusic(getVoiceMsgPath(msg));
        }
        
        private void handleUserHeadLongClick(GroupChatMsg msg) {
            if (!msg.isMyMsg()) {
                onAtSpanRequested(msg.getUser());
            }
        }
        
        private void handleGroupNoteClick(String msgJson) {
            final String fileId = GroupNoteMsg.getNoteId(msgJson);
            final int version = GroupNoteMsg.getVersion(msgJson);
            // The note id is a string in the JSON and is parsed with Long.valueOf. The note opens
            // without pinning its version, and not its directory.
            openGroupFileOrNote(Long.valueOf(fileId), version, false, false);
        }
        
        private void handleGroupFileClick(String msgJson) {
            final long fileId = FileMsg.getFileId(msgJson);
            final int version = FileMsg.getVersion(msgJson);
            // Plain files are looked up at the exact version named in the message; tables use the
            // newest local meta.
            openGroupFileOrNote(fileId, version, true, false);
        }
        
        private void handleGroupTableFileClick(String msgJson) {
            final long fileId = FileMsg.getFileId(msgJson);
            final int version = FileMsg.getVersion(msgJson);
            openGroupFileOrNote(fileId, version, false, false);
        }
        
        private void handleOpenDirClick(long fileId) {
            // Version -1 never fails the local version check. openDirOfFile makes a file open its
            // parent directory, while a directory opens itself.
            openGroupFileOrNote(fileId, -1, false, true);
        }
        
        /**
         * Checks local data first. The meta is valid when it exists, its version is at least the
         * requested one and it is not removed. A missing or older meta starts a server check that
         * calls this method again on success. Offline, the network toast is followed by the
         * not-exist toast, because isVaild stays false. Example: message version 3 with local
         * version 2 leads to a server check.
         */
        private void openGroupFileOrNote(final long fileId, final int version,
                final boolean needSpecifiedVersion,
                final boolean openDirOfFile) {
            boolean isVaild = false;
            GroupNoteMeta meta = null;
            if (needSpecifiedVersion) {
                meta = mDataSource.getGroupNoteMetaById(fileId, version);
            } else {
                meta = mDataSource.getGroupNoteMetaById(fileId);
            }
            if (meta != null && version <= meta.getVersion()) {
                isVaild = !mDataSource.isRemovedGroupFile(meta);
            } else {
                if (mYNote.isNetworkAvailable()) {
                    asyncCheckGroupFileFromServer(fileId, version, needSpecifiedVersion,
                            openDirOfFile, CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK, null);
                    return;
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
            }
            if (isVaild) {
                mLogRecorder.umengEventLog(getApplicationContext(), "OpenFileFromChat");
                // A visible meta is handled by kind: directories open in the browser, a file with
                // openDirOfFile opens its parent, and other files open the viewer for their
                // domain.
                if (isMetaVisible(meta)) {
                    if (meta.isDir()) {
                        gotoGroupDir(meta);
                    } else {
                        if (openDirOfFile) {
                            gotoGroupFileDir(meta);
                        } else {
                            int domain = meta.getDomain();
                            if (domain == GroupFileMeta.DOMAIN_FILE) {
                                Class<?> viewerClass;
                                if (meta.isImage()) {
                                    viewerClass = GroupImageFileViewerActivity.class;
                                } else {
                                    viewerClass = GroupFileViewerActivity.class;
                                }
                                Intent intent = new Intent(getActivity(), viewerClass);
                                // File viewers get a meta freshly read at the exact local version,
                                // while table viewers get the current one by id alone.
                                GroupFileMeta metaCopy = mDataSource
                                        .getGroupFileMetaById(meta.getFileID(), meta.getVersion());
                                intent.putExtra("BUNDLE_GROUP_FILE_META", metaCopy);
                                if (mEnterFrom == 119) {
                                    intent.putExtra("enter_from", mEnterFrom);
                                }
                                startActivity(intent);
                            } else if (domain == GroupFileMeta.DOMAIN_TABLE) {
                                Intent intent = new Intent(getActivity(), GroupTableFileViewerActivity.class);
                                GroupFileMeta metaCopy = mDataSource.getGroupFileMetaById(meta.getFileID());
                                intent.putExtra("BUNDLE_GROUP_FILE_META", metaCopy);
                                if (mEnterFrom == 119) {
                                    intent.putExtra("enter_from", mEnterFrom);
                                }
                                startActivity(intent);
                            } else if (domain == GroupFileMeta.DOMAIN_NOTE) {
                                Intent intent = new Intent(getActivity(), GroupNoteViewerActivity.class);
                                // Note viewers receive the meta already loaded above.
                                intent.putExtra("BUNDLE_GROUP_NOTE_META", meta);
                                startActivity(intent);
                            }
                        }
                    }
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            }
        }
        
        private void openGtask(long groupId, long gtaskId) {
            openGtask(groupId, gtaskId, 0);
        }

        /**
         * A task deleted locally fails at once. Every other case, including a task missing
         * locally, goes to the server check before opening. checkNetworkAvailable gates that call.
         */
        private void openGtask(long groupId, long gtaskId, long gtaskCommentId) {
            GtaskMeta gtaskMeta = mDataSource.getGtaskMetaById(groupId, gtaskId);
            if (gtaskMeta != null && gtaskMeta.isDeleted()) {
                UIUtilities.showToast(getYNoteActivity(), R.string.open_gtask_failed);
            } else if (mYNote.checkNetworkAvailable()) {
                asyncCheckGtaskFromServer(groupId, gtaskId, gtaskCommentId);
            }
        }
        
        private void openGtasklist(long groupId, long gtasklistId) {
            GtasklistMeta gtasklistMeta = mDataSource.getGtasklistMeta(groupId, gtasklistId);
            if (gtasklistMeta != null && gtasklistMeta.isDeleted()) {
                UIUtilities.showToast(getYNoteActivity(), R.string.open_gtask_failed);
            } else if (mYNote.checkNetworkAvailable()) {
                asyncCheckGtasklistFromServer(groupId, gtasklistId);
            }
        }

        private void gotoGroupDir(GroupFileMeta meta) {
            Intent intent = new Intent(getActivity(), GroupFileBrowserActivity.class);
            intent.setAction("INTENT_ACTION_GO_TO_DIR");
            intent.putExtra("EXTRA_GO_TO_DIR_META", meta);
            intent.putExtra("group", mGroup);
            intent.putExtra("GO_TO_DIR_FULL_PATH", false);
            if (mEnterFrom == 119) {
                intent.putExtra("enter_from", mEnterFrom);
            }
            startActivity(intent);
        }

        /**
         * A parent id above 0 must exist locally and not be removed. An id of 0 or less skips the
         * lookup and passes a null directory meta along with the file id to select.
         */
        private void gotoGroupFileDir(GroupFileMeta meta) {
            long parentId = meta.getParentID();
            GroupFileMeta parentMeta = null;
            boolean parentExist = true;
            if (parentId > 0) {
                parentMeta = mDataSource.getGroupFileMetaById(parentId);
                if (parentMeta != null) {
                    parentExist = !mDataSource.isRemovedGroupFile(parentMeta);
                } else {
                    parentExist = false;
                }
            }
            if (!parentExist) {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            } else {
                Intent intent = new Intent(getActivity(), GroupFileBrowserActivity.class);
                intent.setAction("INTENT_ACTION_GO_TO_DIR");
                intent.putExtra("EXTRA_GO_TO_DIR_META", parentMeta);
                intent.putExtra("EXTRA_GO_TO_DIR_FILE_ID", meta.getFileID());
                intent.putExtra("group", mGroup);
                intent.putExtra("GO_TO_DIR_FULL_PATH", false);
                if (mEnterFrom == 119) {
                    intent.putExtra("enter_from", mEnterFrom);
                }
                startActivity(intent);
            }
        }

        /**
         * Reading needs permission on the file and, when it has a parent, on that parent
         * directory; the parent's result replaces the file's. The initial permission object is
         * replaced at once by the checker's result. A denial shows a toast.
         */
        private boolean isMetaVisible(GroupFileMeta meta) {
            FileAccessPermission accessPermission = new FileAccessPermission(true, true);
            accessPermission = GroupMembershipChecker.getInstance().getFileAccessPermission(
                    meta, mYNote.getUserId_2(), meta.getGroupID(), mDataSource);
            if (accessPermission.canRead) {
                long dirIdBelongsTo = meta.getParentID();
                if (dirIdBelongsTo != 0) {
                    GroupFileMeta currentDir = mDataSource.getGroupFileMetaById(dirIdBelongsTo);
                    accessPermission = GroupMembershipChecker.getInstance().getFileAccessPermission(
                            currentDir, mYNote.getUserId_2(),
                            meta.getGroupID(), mDataSource);
                }
            }
            if (!accessPermission.canRead) {
                UIUtilities.showToast(mContext, R.string.invisibile_for_groupuser);
            }
            return accessPermission.canRead;
        }

        /**
         * Same local-then-server flow as openGroupFileOrNote, but against the current file meta
         * with no version. The server check re-enters with the message JSON.
         */
        private void handleGroupFileCommentClick(String msgJson) {
            final long fileId = CommentMsg.getFileID(msgJson);
            final long commentId = CommentMsg.getCommentID(msgJson);
            boolean isValid = false;
            GroupFileMeta meta = mDataSource.getGroupFileMetaById(fileId);
            if (meta != null) {
                isValid = !mDataSource.isRemovedGroupFile(meta);
            } else {
                if (mYNote.isNetworkAvailable()) {
                    asyncCheckGroupFileFromServer(fileId, -1, false, false,
                            CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK, msgJson);
                    return;
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
            }
            if (isValid) {
                if (isMetaVisible(meta)) {
                    Intent it = new Intent(getActivity(), GroupNoteCommentActivity.class);
                    it.putExtra("BUNDLE_GROUP_FILE_META", meta);
                    it.putExtra("specifyId", commentId);
                    startActivity(it);
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            }
        }

        /**
         * Looks up the note at the message's version. Offline, the diff page needs both that
         * version and the one before it stored locally. Example: version 5 needs versions 4 and 5,
         * while version 1 checks itself twice.
         */
        private void handleDiffClick(String noteId, int version) {
            boolean isVaild = false;
            GroupNoteMeta noteMeta = mDataSource.getGroupNoteMetaById(noteId, version);
            if (noteMeta != null) {
                isVaild = !mDataSource.isRemovedGroupFile(noteMeta);
            } else {
                if (mYNote.isNetworkAvailable()) {
                    asyncCheckGroupFileFromServer(Long.valueOf(noteId), version,
                            true, false, CHECK_GROUP_FILE_REQ_FROM_DIFF_CLICK, null);
                    return;
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
            }
            if (isVaild) {
                if (isMetaVisible(noteMeta)) {
                    if (!mYNote.isNetworkAvailable()) {
                        GroupNoteMeta preNoteMeta = new GroupNoteMeta(noteMeta);
                        if (noteMeta.getVersion() < 2) {
                            preNoteMeta = noteMeta;
                        } else {
                            preNoteMeta.setVersion(noteMeta.getVersion() - 1);
                        }
                        if (mDataSource.getGroupNote(preNoteMeta) == null
                                || mDataSource.getGroupNote(noteMeta) == null) {
                            UIUtilities.showToast(getActivity(), R.string.network_error);
                            return;
                        }
                    }
                    Intent it = new Intent(getActivity(), GroupNoteDiffActivity.class);
                    it.putExtra("BUNDLE_GROUP_NOTE_META", noteMeta);
                    startActivity(it);
                }
            } else {
                UIUtilities.showToast(getActivity(), R.string.groupfile_notexist);
            }
        }
        
        private void handleOpenFileMenuDialog(final String msgJson) {
            // The dialog offers a single action, opening the file's directory. The chosen item is
            // matched by its text.
            String openText = mContext.getResources().getString(R.string.btn_opendir_text);
            String[] items = new String[] { openText };
            YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(mContext);
            builder.setSelectModeEnable(true);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (items[which].equals(openText)) {
                        long fileId = FileMsg.getFileId(msgJson);
                        handleOpenDirClick(Long.valueOf(fileId));
                    }

                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }

        private void asyncCheckGroupFileFromServer(final long fileId, final int version,
                final boolean needSpecifiedVersion, final boolean openDirOfFile,
                final int reqFrom, final String msgJson) {
            // -1 asks the check for no particular version.
            int checkVersion = needSpecifiedVersion ? version : -1;
            CheckGroupFileTask checkTask = new CheckGroupFileTask(
                    mGroup.getGroupID(), fileId, checkVersion) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The blocking dialog covers the check and is dismissed before the result is
                    // handled.
                    mIsLoadingPd.show();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    mIsLoadingPd.dismiss();
                    if (result) {
                        // On success, the request code picks which handler runs again with the
                        // original arguments. That handler re-reads local data and may start
                        // another check if the data is still missing.
                        switch (reqFrom) {
                            case CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK:
                                openGroupFileOrNote(fileId, version,
                                        needSpecifiedVersion, openDirOfFile);
                                break;
                            case CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK:
                                handleGroupFileCommentClick(msgJson);
                                break;
                            case CHECK_GROUP_FILE_REQ_FROM_DIFF_CLICK:
                                handleDiffClick(String.valueOf(fileId), version);
                                break;
                        }
                    } else {
                        // isFileNotExist tells a missing file apart from a failed request.
                        int stringResId = isFileNotExist() ? R.string.groupfile_notexist
                                : R.string.access_network_error;
                        UIUtilities.showToast(getActivity(), stringResId);
                    }
                }
            };
            checkTask.execute();
        }

        private void asyncCheckGtaskFromServer(final long groupId, final long gtaskId, final long gtaskCommentId) {
            AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Runs off the main thread. The task opens only when the server returns it and
                    // it is not deleted.
                    GtaskMeta meta = mTaskManager.pullGtaskSync(groupId, gtaskId);
                    return meta != null && !meta.isDeleted();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // gtaskCommentId is 0 when the caller was the two-argument openGtask.
                        GroupTaskUtils.intentOpenGtaskDetail(
                                GroupChatMsgSearchResultFragment.this, getYNoteActivity(), groupId,
                                gtaskId, gtaskCommentId, null);
                    } else {
                        UIUtilities.showToast(getYNoteActivity(), R.string.groupfile_notexist);
                    }
                }
            };
            checkTask.execute();
        }
        
        private void asyncCheckGtasklistFromServer(final long groupId, final long gtasklistId) {
            AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // The pull result is returned as is, and a false result shows the not-exist
                    // toast.
                    return mTaskManager.pullGtasklistSync(groupId, gtasklistId);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        GroupTaskUtils.intentOpenSingleGtasklist(
                                GroupChatMsgSearchResultFragment.this, getYNoteActivity(), groupId,
                                gtasklistId, null);
                    } else {
                        UIUtilities.showToast(getYNoteActivity(), R.string.groupfile_notexist);
                    }
                }
            };
            checkTask.execute();
        }
        
        private void handleOpenGroupNoteMenuDialog(final String msgJson) {
            Resources res = mContext.getResources();
            String diffText = res.getString(R.string.btn_diff_text);
            String openText = res.getString(R.string.btn_opendir_text);
            String[] items;
            // Diff is offered only from version 2 on, because it compares with version - 1. Items
            // are matched by text when tapped.
            if (GroupNoteMsg.getVersion(msgJson) < 2) {
                items = new String[]{openText};
            } else {
                items = new String[]{diffText, openText};
            }
            final String[] finalItems = items;
            YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(mContext);
            builder.setSelectModeEnable(true);
            builder.setItems(finalItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (finalItems[which].equals(diffText)) {
                        handleDiffClick(GroupNoteMsg.getNoteId(msgJson),
                                GroupNoteMsg.getVersion(msgJson));
                    } else if (finalItems[which].equals(openText)) {
                        handleOpenDirClick(Long.valueOf(GroupNoteMsg.getNoteId(msgJson)));
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
        
        class GroupViewHolder {
            public TextView tvSendTime;
            public TextView tvContent;
        }

        class MemberViewHolder {
            public TextView tvSendTime;
            public TextView tvContent;
        }

        /**
         * Holds the fields fillBase reads. Every holder except the group and member ones extends
         * it, because fillBase casts the tag to this class.
         */
        class BaseViewHolder {

            public TextView tvSendTime;
            public TextView tvExactTime;
            public TextView tvUserName;
            public UserPhotoImageView imageHead;
        }

        /**
         * dirtyView is set only by the outgoing inflater, and only fillTextTo reads it.
         */
        class TextViewHolder extends BaseViewHolder {

            public TextView tvContent;
            public ImageView dirtyView;
        }
        
        class ImageViewHolder extends BaseViewHolder {

            public ImageMsgView tvContent;
            public ImageView dirtyView;
            public TextView progressView;
        }

        class VoiceViewHolder extends BaseViewHolder {
            public TextView tvContent;
            public TextView tvTime;
            public ImageView dirtyView;
        }
        
        class FileViewHolder extends BaseViewHolder {
            public TextView tvContent;
            public TextView tvFileOp;
            public ImageView btnFileMenu;
            public ViewGroup contentArea;
        }
        
        class CommentViewHolder extends BaseViewHolder {
            public TextView tvTitle;
            public TextView tvContent;
            public TextView tvReplyContent;
            public View vSeparator;
        }
        
        class NoteViewHolder extends BaseViewHolder {
            public TextView tvContent;
            public TextView tvNoteOp;
            public ImageView btnFileMenu;
            public ViewGroup contentArea;
        }
        
        class BatchFileViewHolder extends BaseViewHolder {
            public GroupChatBatchFileView fileContent;
            public TextView tvFileOp;
        }
        
        class HackViewHolder extends BaseViewHolder {
            public TextView tvContent;
            public TextView tvFileOp;
            public ViewGroup contentArea;
        }
        
        class TaskViewHolder extends BaseViewHolder {
            public TextView tvContent;
            public TextView tvFileOp;
            public ViewGroup contentArea;
        }
        
        class TaskCommentViewHolder extends BaseViewHolder {
            public TextView tvTitle;
            public TextView tvContent;
            public TextView tvReplyContent;
            public View vSeparator;
        }
    }
    
    /**
     * View type codes. Each paired "from" code is even and its "to" code is the next odd number,
     * which getItemViewType relies on when it adds 1. MEMBER and GROUP have no pair.
     */
    public interface TYPE {
        int TEXT_FROM = 0;
        int TEXT_TO = 1;
        int IMAGE_FROM = 2;
        int IMAGE_TO = 3;
        int VOICE_FROM = 4;
        int VOICE_TO = 5;
        int FILE_FROM = 6;
        int FILE_TO = 7;
        int GROUPNOTE_FROM = 8;
        int GROUPNOTE_TO = 9;
        int COMMENT_FROM = 10;
        int COMMENT_TO = 11;
        int MEMBER = 12;
        int GROUP = 13;
        int BATCH_FILE_FROM = 14;
        int BATCH_FILE_TO = 15;
        int HACK_FROM = 16;
        int HACK_TO = 17;
        int TASK_FROM = 18;
        int TASK_TO = 19;
        int TASK_COMMENT_FROM = 20;
        int TASK_COMMENT_TO = 21;
        int BATCH_REMOVE_FROM = 22;
        int BATCH_REMOVE_TO = 23;
        int BATCH_IMPORT_FROM = 24;
        int BATCH_IMPORT_TO = 25;
        int BATCH_COPY_FROM = 26;
        int BATCH_COPY_TO = 27;
        /**
         * Must stay one past the largest code, because getViewTypeCount returns it.
         */
        int COUNT = BATCH_COPY_TO + 1;
    }
}
