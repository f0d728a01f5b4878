/*
 * Shows one group task with its comment thread, and lets the user edit the task's title, executor,
 * priority, due date and finished state, delete or move the task, and post, reply to or delete
 * comments. The group and task ids come from the arguments, and requests go through mTaskManager.
 * onUpdate handles the results by data type, and on a task update it rereads two copies of the
 * task from the data source: mGtaskMeta is the stored baseline, and mMotifyGtaskMeta is the copy
 * that dashboard edits write to. isMotify compares the two copies to decide which menu item shows
 * and whether leaving the screen needs confirmation. Comments are read by a LoaderManager loader
 * into mComments and shown by CommentAdapter below two list headers, while GtaskDashboard renders
 * the task fields and attachments, and pickers return through onActivityResult by request code.
 */
package com.youdao.note.fragment.group.taskmgmt;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YDocAccountInfoActivity;
import com.youdao.note.activity2.group.GroupFileBrowserActivity;
import com.youdao.note.activity2.group.GroupFileViewerActivity;
import com.youdao.note.activity2.group.GroupImageFileViewerActivity;
import com.youdao.note.activity2.group.GroupMemberActivity;
import com.youdao.note.activity2.group.GroupNoteViewerActivity;
import com.youdao.note.activity2.group.GroupTableFileViewerActivity;
import com.youdao.note.activity2.group.SelectGroupMemberActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.group.BaseGroupComment;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.taskmgmt.GtaskAttachment;
import com.youdao.note.data.group.taskmgmt.GtaskComment;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.loader.group.taskmgmt.ListRecentGtaskCommentsLoader;
import com.youdao.note.permission.FileAccessPermission;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.task.group.CheckGroupFileTask;
import com.youdao.note.task.network.group.taskmgmt.UpdateGtaskTask;
import com.youdao.note.ui.AddCommentLayout;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class GtaskDetailFragment extends YNoteFragment {

    /**
     * Argument keys. initBaseData requires GROUP_ID and GTASK_ID to be non-zero, or the fragment
     * shows a failure toast and finishes. SPECIFY_ID defaults to 0, which means no comment to
     * scroll to.
     */
    public static final String GTASK_ID = "gtask_id";
    public static final String GROUP_ID = "group_id";
    public static final String GTASK_COMMENT = "gtask_comment";
    public static final String SPECIFY_ID = "specify_id";

    // CHECKSTYLE:OFF
    private static final int REQUEST_CODE_TIME = 50;
    /**
     * Request codes for the pickers and dialogs. onActivityResult picks a handler by the value
     * alone, so every code must differ from the others and from
     * ActivityConsts.REQUEST_CODE.VIEW_GROUP_NOTE.
     */
    private static final int REQUEST_CODE_PRIORITY = 60;
    private static final int REQUEST_CODE_EXECUTOR = 40;
    private static final int REQUEST_CODE_DELETE_COMMENT = 80;
    private static final int REQUEST_CODE_REPLY_COMMENT = 90;
    private static final int REQUEST_CODE_CANCEL_MODIFY = 100;
    private static final int REQUEST_CODE_SELECT_AT_MEMBER = 110;
    private static final int REQUEST_CODE_SELECT_GTASKLIST = 120;
    // CHECKSTYLE:ON

    private static final int REQUEST_CODE_OPERATION = 70;

    /**
     * Id under which the comment loader is registered. updateCommentDatas looks up a loader under
     * this id to choose between restarting and initialising it.
     */
    private static final int LIST_RECENT_COMMENTS_LOADER_ID = 0x4234;

    private GtaskDashboard mDashboard;
    private CommentAdapter mAdapter;
    private ListView mListView;
    private View mEmptyView;
    private AddCommentLayout mAddCommentLayout;

    /**
     * Attachments last read for the task, refreshed by resetDashboard and by
     * updateGtaskAttachment.
     */
    private List<GtaskAttachment> mGtaskAttachments;
    /**
     * Backing list for CommentAdapter. It starts empty in initContentData and is replaced as a
     * whole by each loader result, never edited in place.
     */
    private List<GtaskComment> mComments;

    /**
     * May be null if the group is not in the data source; the move-limit dialog then falls back to
     * Group.DEFAULT_TASK_COUNT_LIMIT.
     */
    private Group mGroup;
    private long mGroupId;
    private long mGtaskId;
    /**
     * The task as last stored in the data source. It is reloaded after each update and is the
     * baseline that isMotify compares the edit copy against.
     */
    private GtaskMeta mGtaskMeta;
    /**
     * Task read by its own getGtaskMetaById call, so dashboard edits to title, executor, priority,
     * due time and finished state land here and not in mGtaskMeta. updateGtask sends this copy to
     * the server.
     */
    private GtaskMeta mMotifyGtaskMeta;

    /**
     * Overflow and complete menu items. Once the task has edits only the complete item shows,
     * otherwise only the overflow item. Both stay null until the options menu is created.
     */
    private MenuItem mMenuDelete;
    private MenuItem mMenuComplete;

    // 显示loading进度条
    private View mLoadingView;
    /**
     * Set from the member picker's key_data_synced result. While it is false, each @ input asks
     * the picker to refresh the member list from the server.
     */
    private boolean mHasCheckedGroupMembers = false;

    /**
     * Set when a comment-send result arrives, so the next position update jumps to the top of the
     * list rather than to a specified comment. It is cleared once a non-empty list has consumed
     * it.
     */
    private boolean mScrollToTop = false;
    /**
     * Index of mSpecifyId in mComments, or -1 when none is pending. The delayed scroll in
     * updateCommentPosition resets it.
     */
    private int mSpecifiedPosition = -1;
    /**
     * Id of the comment to scroll to, or 0 for none. It comes from the arguments at start and from
     * a just-sent comment later.
     */
    private long mSpecifyId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu runs and the overflow and complete items exist.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Ids are checked before any data or view work. A zero id skips the task pull and closes
        // the fragment.
        if (!initBaseData()) {
            UIUtilities.showToast(getYNoteActivity(), R.string.open_gtask_failed);
            finish();
        } else {
            // initContentData must run first: it creates mComments, and initContentViews installs
            // the adapter, whose getCount reads that list as soon as the ListView asks.
            initContentData();
            initContentViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gtask_detail, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gtask_detail_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The overflow item opens the delete-or-move operation dialog through
        // onOptionsItemSelected.
        mMenuDelete = menu.findItem(R.id.menu_overflow);
        mMenuComplete = menu.findItem(R.id.menu_complete);
        // Hidden at first because no edits exist yet; showOrHideEditCompletedMenu toggles it
        // later.
        mMenuComplete.setVisible(false);

        // The complete item uses a custom action view, so its click is handled on the view's title
        // TextView and never reaches onOptionsItemSelected.
        TextView textView = (TextView) mMenuComplete.getActionView().findViewById(R.id.title);
        textView.setText(R.string.menu_complete);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited title was already trimmed by the dashboard's text watcher, so a title
                // of only spaces counts as empty and blocks the save.
                if (TextUtils.isEmpty(mMotifyGtaskMeta.getTitle())) {
                    UIUtilities.showToast(getYNoteActivity(), R.string.gtask_name_empty_notice);
                } else {
                    updateGtask();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the overflow item is handled here, because the complete item's action view consumes
        // its own clicks.
        switch (item.getItemId()) {
            case R.id.menu_overflow:
                showGtaskOperationDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // Dispatches task-manager results by data type. The delete, comment-delete, update and
        // move branches dismiss the loading dialog that was shown when those requests started.
        switch (dataType) {
            case Consts.DATA_TYPE.GTASK_DELETE:
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                // Deletion counts as successful only when a GtaskMeta comes back. The screen then
                // closes because the task is gone.
                if (succeed && data != null && data instanceof GtaskMeta) {
                    UIUtilities.showToast(getYNoteActivity(), R.string.gtask_delete_success);
                    finish();
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.gtask_delete_failed);
                }
                break;
            case Consts.DATA_TYPE.GTASK_COMMENT_DELETE:
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                if (succeed && data instanceof GtaskComment) {
                    // Reloads the comments through the loader from the local store instead of
                    // removing the row from mComments directly.
                    updateCommentDatas();
                    UIUtilities.showToast(getYNoteActivity(), R.string.delete_successed);
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.delete_failed);
                }
                break;
            case Consts.DATA_TYPE.GTASK_UPDATE:
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                // The task is reread from the data source rather than taken from data. A missing
                // or deleted task closes the screen. Reloading mMotifyGtaskMeta also replaces any
                // unsaved dashboard edits with the stored values.
                mGtaskMeta = mDataSource.getGtaskMetaById(mGroupId, mGtaskId);
                if (mGtaskMeta != null && !mGtaskMeta.isDeleted()) {
                    mMotifyGtaskMeta = mDataSource.getGtaskMetaById(mGroupId, mGtaskId);
                    getYNoteActivity().setYNoteTitle(mGtaskMeta.getTitle());
                    resetDashboard();
                    // pullGtaskComments fetches from the server, while updateCommentDatas at once
                    // shows whatever comments are already cached.
                    pullGtaskComments();
                    updateCommentDatas();
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.open_gtask_failed);
                    finish();
                }
                break;
            case Consts.DATA_TYPE.GTASK_COMMENT_SEND:
                // Set even when the send fails, so the next non-empty comment update still jumps
                // to the top.
                mScrollToTop = true;
                // A result for a different task, one whose getTaskId does not match mGtaskMeta, is
                // reported as a failed send.
                if (succeed && data != null && data instanceof GtaskComment
                        && ((GtaskComment) data).getTaskId() == mGtaskMeta.getId()) {
                    UIUtilities.showToast(getYNoteActivity(), R.string.send_gtask_comment_success);
                    mSpecifyId = ((GtaskComment) data).getId();
                    updateCommentDatas();
                    // Trace: if comments are already listed, this immediate call scrolls to the
                    // top and clears mScrollToTop. The reload's onLoadFinished then finds the new
                    // comment and scrolls to it after the delay. With an empty list this call does
                    // nothing, and the reload scrolls to the top instead.
                    updateCommentPosition();
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.send_gtask_comment_failed);
                }
                break;
            case Consts.DATA_TYPE.GTASK_COMMENT_UPDATE:
                // Hides the spinner that pullGtaskComments shows for an empty cache, whatever the
                // outcome. It must come before updateCommentDatas so that updateView can show the
                // empty view.
                mLoadingView.setVisibility(View.GONE);
                if (succeed) {
                    updateCommentDatas();
                }
                break;
            case Consts.DATA_TYPE.GTASK_MOVE:
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                if (data != null) {
                    // On success the move result is a GtaskMeta, and on failure a RemoteErrorData.
                    // TASK_NUM_GT_LIMIT opens a dialog naming the group's task cap, and other
                    // errors show a toast.
                    if (succeed && data instanceof GtaskMeta) {
                        UIUtilities.showToast(getYNoteActivity(), R.string.gtask_move_success);
                    } else if (!succeed && data instanceof RemoteErrorData) {
                        RemoteErrorData errorData = (RemoteErrorData) data;
                        if (errorData.getErrorType() == ServerException.ERROR_CODE.TASK_NUM_GT_LIMIT) {
                            new YNoteDialogBuilder(getYNoteActivity())
                                    .setTitle(R.string.gtask_num_gt_limit_title)
                                    .setMessage(StringUtils.formatString(R.string.gtask_num_gt_limit_msg,
                                      (mGroup != null) ? mGroup.getMaxTaskLimit() : Group.DEFAULT_TASK_COUNT_LIMIT))
                                    .setPositiveButton(R.string.ok, null).show();
                        } else {
                            UIUtilities.showToast(getYNoteActivity(), R.string.gtask_move_failed);
                        }
                    }
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.gtask_move_failed);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onHomePressed() {
        // Home and back both go through the unsaved-edit check. Returning true consumes the event.
        tryBackWithoutSave();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // The comment box gets the back press first. Only when it does not consume the press does
        // the screen try to close.
        if (!mAddCommentLayout.onBackPressed()) {
            tryBackWithoutSave();
        }
        return true;
    }

    private void tryBackWithoutSave() {
        // With unsaved edits a confirmation dialog opens. The fragment finishes only if that
        // dialog returns RESULT_OK under REQUEST_CODE_CANCEL_MODIFY.
        if (isMotify()) {
            GroupTaskUtils.showDialogGtaskOperationConfirm(getString(R.string.lose_content_if_cancel),
                    getString(R.string.confirm_cancel), getString(R.string.continue_modify), this,
                    REQUEST_CODE_CANCEL_MODIFY);
        } else {
            finish();
        }
    }

    private void updateGtask() {
        // Without a network the save is not started, and the edits stay in mMotifyGtaskMeta.
        if (!mYNote.checkNetworkAvailable()) {
            return;
        }
        YDocDialogUtils.showLoadingDialog(getYNoteActivity());
        // Runs two server calls in order off the UI thread: first the field update with
        // mMotifyGtaskMeta, then a separate finish-status update carrying its cached finished
        // flag. The result is true only when both succeed and the second one returns a task.
        AsyncTask<Void, Void, Boolean> innerTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                UpdateGtaskTask task = UpdateGtaskTask.newUpdateGtask(mMotifyGtaskMeta);
                GtaskMeta gtaskMeta = task.syncExecute();
                if (task.isSucceed()) {
                    if (gtaskMeta != null) {
                        // A successful field update is stored locally before the status call runs.
                        // A null response is skipped and not treated as a failure.
                        YNoteApplication.getInstance().getDataSource().insertOrUpdateGtaskMeta(gtaskMeta);
                    }

                    UpdateGtaskTask stateTask = UpdateGtaskTask.newUpdateFinishStatusTask(mGroupId, mGtaskId,
                            mMotifyGtaskMeta.isFinishedInCache());
                    GtaskMeta stateResponse = stateTask.syncExecute();
                    if (stateTask.isSucceed() && stateResponse != null) {
                        YNoteApplication.getInstance().getDataSource().insertOrUpdateGtaskMeta(stateResponse);
                        // After the status response is stored, both copies are reread from the
                        // data source, so the baseline and the edit copy reflect the saved task.
                        mGtaskMeta = mDataSource.getGtaskMetaById(mGroupId, mGtaskId);
                        mMotifyGtaskMeta = mDataSource.getGtaskMetaById(mGroupId, mGtaskId);
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                if (success) {
                    resetDashboard();
                    getYNoteActivity().setYNoteTitle(mGtaskMeta.getTitle());
                    UIUtilities.showToast(getYNoteActivity(), R.string.update_gtask_succeed);
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.update_gtask_failed);
                }
            }
        };
        innerTask.execute();
    }

    private void showGtaskOperationDialog() {
        // The chosen operation comes back through onActivityResult under REQUEST_CODE_OPERATION as
        // an operation extra.
        GroupTaskUtils.showDialogSelectGtaskOperation(this, REQUEST_CODE_OPERATION);
    }

    /**
     * initLoader is used the first time and restartLoader afterwards, because initLoader on an
     * existing id reuses that loader and its last result instead of querying again.
     */
    private void updateCommentDatas() {
        if (getLoaderManager().getLoader(LIST_RECENT_COMMENTS_LOADER_ID) != null) {
            getLoaderManager().restartLoader(LIST_RECENT_COMMENTS_LOADER_ID, null,
                    mListRecentGtaskCommentsLoaderCallbacks);
        } else {
            getLoaderManager().initLoader(LIST_RECENT_COMMENTS_LOADER_ID, null,
                    mListRecentGtaskCommentsLoaderCallbacks);
        }
    }

    private void pullGtask() {
        // Only starts the request. The dashboard is filled later by resetDashboard, from
        // onUpdate's GTASK_UPDATE branch or after a save.
        YDocDialogUtils.showLoadingDialog(getYNoteActivity());
        mTaskManager.pullGtask(mGroupId, mGtaskId);
    }

    private void pullGtaskComments() {
        // 显示菊花
        int cacheCount = mDataSource.getGtaskCommentCountByTaskId(mGroupId, mGtaskId);
        // The spinner replaces the empty view only when nothing is cached, so a cached list stays
        // visible during the pull. onUpdate's GTASK_COMMENT_UPDATE branch hides the spinner again.
        if (cacheCount == 0) {
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }
        mTaskManager.pullAllGtaskComments(mGroupId, mGtaskId);
    }

    //------------------------Init Method------------------------
    private boolean initBaseData() {
        // Bundle.getLong returns 0 for a missing key, so absent ids fail the non-zero check below.
        Bundle bundle = getArguments();
        mGroupId = bundle.getLong(GROUP_ID);
        mGtaskId = bundle.getLong(GTASK_ID);
        mSpecifyId = bundle.getLong(SPECIFY_ID, 0);
        return mGtaskId != 0 && mGroupId != 0;
    }

    private void initContentData() {
        mComments = new ArrayList<>();
        mGroup = mDataSource.getGroupById(mGroupId);
        pullGtask();
    }

    private void initContentViews() {
        mEmptyView = findViewById(R.id.empty_view);
        mLoadingView = findViewById(R.id.loading);
        // The dashboard layout is inflated separately and becomes the first list header, so it
        // scrolls together with the comments. GtaskDashboard wraps its task_area child.
        View dashboardView = getLayoutInflaterFromActivity().inflate(R.layout.gtask_detail_layout, mListView, false);
        mDashboard = new GtaskDashboard(dashboardView.findViewById(R.id.task_area));
        View gtaskCommentTextView = getLayoutInflaterFromActivity().inflate(R.layout.gtask_comment_text, mListView,
                false);
        mAdapter = new CommentAdapter();
        mListView = (ListView) findViewById(R.id.list);
        // Headers go in before setAdapter, which older Android versions require. There are two,
        // dashboard then comment caption, and updateCommentPosition adds getHeaderViewsCount so
        // that list indexes skip them.
        mListView.addHeaderView(dashboardView);
        mListView.addHeaderView(gtaskCommentTextView);
        mListView.setAdapter(mAdapter);

        mAddCommentLayout = (AddCommentLayout) findViewById(R.id.add_comment_layout);
        mAddCommentLayout.setAddCommentListener(new AddCommentLayout.AddCommentListener() {
            @Override
            public void onAtKeyInput() {
                GtaskDetailFragment.this.onAtKeyInput();
            }

            @Override
            public void onSend(BaseGroupComment replyComment, String string, String atTargets) {
                // Forwards only top-level sends (a null replyComment) or replies to task comments.
                // A reply to any other comment type is dropped.
                if (replyComment == null || replyComment instanceof GtaskComment) {
                    sendComment((GtaskComment) replyComment, string, atTargets);
                }
            }

            @Override
            public boolean shouldAddComment() {
                // No comment is added while Group reports the group or its organisation as
                // expired.
                return !Group.checkGroupExpired(mGroup, getActivity()) && !Group.checkOrgExpired(mGroup, getActivity());
            }
        });
    }

    /**
     * Copies mGtaskMeta into the dashboard, and does nothing while the task has not been read yet.
     */
    private void resetDashboard() {
        if (mGtaskMeta != null) {
            // setChecked fires the checkbox listener when the state changes, and setTitle fires
            // the text watcher. Both values are therefore also written into mMotifyGtaskMeta (the
            // title trimmed), and the menu state is re-evaluated.
            mDashboard.setFinish(mGtaskMeta.isFinishedInCache());
            mDashboard.setTitle(mGtaskMeta.getTitle());
            String executor = mGtaskMeta.getExecutor();
            GroupUserMeta executorMeta = null;
            if (executor != null) {
                executorMeta = mDataSource.getGroupUserMetaById(executor);
            }
            // Shows the member's name when the executor id is found locally, otherwise the raw id.
            // A null executor reaches setExecutor as null and shows the placeholder.
            mDashboard.setExecutor(executorMeta != null ? executorMeta.getName() : executor);
            // Overdue is judged with the stored persisted finished flag: an unfinished task due an
            // hour ago gets the warning colour. A due time of 0 is caught first by setExpectTime
            // and shown as no date.
            mDashboard.setExpectTime(mGtaskMeta.getExpectFinishTime(), !mGtaskMeta.isFinishedInPersist() &&
                    System.currentTimeMillis() > mGtaskMeta.getExpectFinishTime());
            mDashboard.setPriority(getPriorityString(mGtaskMeta.getPriority()));
            mGtaskAttachments = mDataSource.getGtaskAttachmentsByTaskId(mGtaskMeta.getId());
            mDashboard.setAttachment(mGtaskAttachments);
        }
    }

    private void updateView() {
        // The empty view appears only when there are no comments and the spinner is already
        // hidden, so it does not show while a first pull is still loading.
        if (mComments.isEmpty() && mLoadingView.getVisibility() == View.GONE) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the index of mSpecifyId, then scrolls. For example, with five comments, the target at
     * index 2 and the two headers, the delayed selection lands on row 4. A pending mScrollToTop
     * goes to row 0 instead. An empty list does nothing, so the flags wait for a non-empty load.
     */
    private void updateCommentPosition() {
        int size = mComments.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (mComments.get(i).getId() == mSpecifyId) {
                    mSpecifiedPosition = i;
                    break;
                }
            }
            if (mScrollToTop) {
                mListView.setSelectionFromTop(0, 0);
                mScrollToTop = false;
            } else if (mSpecifiedPosition >= 0) {
                // Applied 200 ms later rather than at once. The run clears mSpecifyId and
                // mSpecifiedPosition, so each target is scrolled to once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelectionFromTop(mSpecifiedPosition + mListView.getHeaderViewsCount(), 0);
                        mSpecifyId = 0;
                        mSpecifiedPosition = -1;
                    }
                }, 200);
            }
        }
    }

    //---------------------private Tools-----------------------
    private String getPriorityString(int priority) {
        // Priority indexes the gtask_priority_values array, and an index past the end yields null,
        // which setPriority shows as empty. With three entries, priority 2 returns the third
        // string and 3 returns null.
        String[] priorityValues = getResources().getStringArray(R.array.gtask_priority_values);
        return priorityValues.length > priority ? priorityValues[priority] : null;
    }

    /**
     * True when the edit copy differs from the stored task in title, executor, due time, priority
     * or finished state. The finished test pairs the stored persisted flag with the edit copy's
     * cached flag, which is the one the checkbox writes.
     */
    private boolean isMotify() {
        return !mGtaskMeta.getTitle().equals(mMotifyGtaskMeta.getTitle()) ||
                !TextUtils.equals(mGtaskMeta.getExecutor(), mMotifyGtaskMeta.getExecutor()) ||
                mGtaskMeta.getExpectFinishTime() != mMotifyGtaskMeta.getExpectFinishTime() ||
                mGtaskMeta.getPriority() != mMotifyGtaskMeta.getPriority() ||
                mGtaskMeta.isFinishedInPersist() != mMotifyGtaskMeta.isFinishedInCache();
    }

    /**
     * Called after each dashboard edit. With edits the complete item replaces the overflow item,
     * and without them the overflow item returns.
     */
    private void showOrHideEditCompletedMenu() {
        if (mMenuComplete != null && mMenuDelete != null) {
            if (isMotify()) {
                mMenuComplete.setVisible(true);
                mMenuDelete.setVisible(false);
            } else {
                mMenuComplete.setVisible(false);
                mMenuDelete.setVisible(true);
            }
        }
    }

    //-------------------------callback---------------------------
    private void onSettingExecutor() {
        // Each picker starts from the current edit value. Results return through onActivityResult
        // and only change mMotifyGtaskMeta until the complete item is tapped.
        GroupTaskUtils.intentSelectGtaskExecutor(this, getActivity(), mGroupId, mMotifyGtaskMeta.getExecutor(),
                REQUEST_CODE_EXECUTOR);
    }

    private void onSettingPriority() {
        GroupTaskUtils.intentSelectGtaskPriority(this, getActivity(), mMotifyGtaskMeta.getPriority(),
                REQUEST_CODE_PRIORITY);
    }

    private void onSettingTime() {
        GroupTaskUtils.showDialogGtaskDatePick(mMotifyGtaskMeta.getExpectFinishTime(), this, REQUEST_CODE_TIME);
    }

    private void onSettingTitle(String string) {
        // Only updates the edit copy and the menu, since the EditText already shows the typed
        // title.
        mMotifyGtaskMeta.setTitle(string);
        showOrHideEditCompletedMenu();
    }

    private void onSettingFinishState(boolean isFinish) {
        // Writes the cached finished flag that isMotify and updateGtask read.
        mMotifyGtaskMeta.setFinishedInCache(isFinish);
        showOrHideEditCompletedMenu();
    }

    private void onDeleteGtask() {
        // onUpdate's GTASK_DELETE branch dismisses this dialog and closes the fragment on success.
        YDocDialogUtils.showLoadingDialog(getYNoteActivity());
        mTaskManager.deleteGtask(mGroupId, mGtaskId);
    }

    private void onMoveGtask() {
        // The chosen list id arrives under REQUEST_CODE_SELECT_GTASKLIST and is passed on to
        // moveGtask.
        GroupTaskUtils.intentSelectGtasklist(this, getActivity(), mGroupId, mGtaskMeta.getTasklistId(),
                REQUEST_CODE_SELECT_GTASKLIST);
    }

    private void moveGtask(long targetListId) {
        YDocDialogUtils.showLoadingDialog(getYNoteActivity());
        // targetListId is -1 when the picker result carried no identity extra, and it is passed on
        // unchanged.
        mTaskManager.moveGtask(mGroupId, mGtaskId, targetListId);
    }

    private void onDeleteGtaskComment(GtaskComment deleteComment) {
        // Deletes only the current user's own comments and ignores any other comment silently. The
        // row click likewise offers delete only for one's own comments.
        if (deleteComment != null && deleteComment.getCommenter().getUserID().equals(mYNote.getUserId_2())) {
            YDocDialogUtils.showLoadingDialog(getYNoteActivity());
            mTaskManager.deleteGtaskComment(deleteComment);
        }
    }

    private void onReplyComment(GtaskComment replyComment) {
        if (checkOrgExpired()) {
            return;
        }
        // Reply goes only to other users' comments, and only after the organisation-expiry check
        // passes.
        if (replyComment != null && !replyComment.getCommenter().getUserID().equals(mYNote.getUserId_2())) {
            mAddCommentLayout.replyComment(replyComment);
        }
    }

    private boolean checkOrgExpired() {
        return Group.checkOrgExpired(mGroup, getYNoteActivity());
    }

    private void sendComment(GtaskComment parent, String string, String atTargets) {
        // A parent id of 0 marks a top-level comment. Holder uses the same rule to hide the quoted
        // parent.
        GtaskComment comment = new GtaskComment(string, mGroupId, mGtaskId, parent != null ? parent.getId() : 0);
        mTaskManager.pushGtaskComment(comment, atTargets);
    }

    private void onAtKeyInput() {
        Intent intent = new Intent(getYNoteActivity(), SelectGroupMemberActivity.class);
        intent.putExtra("groupId", mGroupId);
        // Until a picker run reports its member data as synced, each @ input asks it to refresh
        // from the server.
        if (!mHasCheckedGroupMembers) {
            intent.putExtra("key_force_refresh_from_server", true);
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_AT_MEMBER);
    }

    private void onAtTargetUserSelected(String userId) {
        mAddCommentLayout.setAtTarget(userId);
    }

    private void handleUserHeadClick(GroupUserMeta user) {
        // Tapping one's own head opens the account page, and tapping anyone else's opens that
        // member's page with the user meta as an extra.
        if (user.getUserID().equals(mYNote.getUserId_2())) {
            Intent intent = new Intent(getYNoteActivity(), YDocAccountInfoActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getYNoteActivity(), GroupMemberActivity.class);
            intent.putExtra("group_user_meta", user);
            startActivity(intent);
        }
    }

    private void handleUserHeadLongClick(GroupUserMeta user) {
        // Long-pressing another user's head inserts an @ mention of them. One's own head is
        // ignored.
        if (user.getUserID().equals(mYNote.getUserId_2())) {
            return;
        }
        mAddCommentLayout.setAtTarget(user);
    }

    private void asyncCheckGroupFileFromServer(final long fileId) {
        // Checks the attachment's file with the server before opening it, and keeps the loading
        // dialog up meanwhile. Failure shows a not-exist toast when isFileNotExist reports so,
        // otherwise a network-error toast.
        CheckGroupFileTask checkTask = new CheckGroupFileTask(mGroupId, fileId, -1) {
            @Override
            protected void onPreExecute() {
                YDocDialogUtils.showLoadingDialog(getYNoteActivity());
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
                if (result) {
                    openGroupFileOrNote(fileId);
                } else {
                    int resId = isFileNotExist() ? R.string.groupfile_notexist : R.string.access_network_error;
                    UIUtilities.showToast(getActivity(), resId);
                }
            }
        };
        checkTask.execute();
    }

    private void openGroupFileOrNote(long fileId) {
        // The file id is looked up as a GroupNoteMeta, and permission is checked before the kind
        // of entry decides which screen opens.
        GroupNoteMeta theMeta = mDataSource.getGroupNoteMetaById(fileId);

        mLogRecorder.umengEventLog(getApplicationContext(), "OpenFileFromChat");

        if (isMetaVisible(theMeta)) {
            // A directory opens the file browser positioned at that directory.
            if (theMeta.isDir()) {
                Intent intent = null;

                intent = new Intent(getActivity(), GroupFileBrowserActivity.class);
                intent.setAction("INTENT_ACTION_GO_TO_DIR");
                intent.putExtra("EXTRA_GO_TO_DIR_META", theMeta);
                intent.putExtra("group", mGroup);
                intent.putExtra("GO_TO_DIR_FULL_PATH", false);

                startActivity(intent);
            } else {
                // File entries open the image viewer or the general file viewer and are looked up
                // by id and version. Table entries are looked up by id only.
                int DoMain = theMeta.getDomain();
                if (DoMain == GroupFileMeta.DOMAIN_FILE) {
                    Class c;
                    if (theMeta.isImage()) {
                        c = GroupImageFileViewerActivity.class;
                    } else {
                        c = GroupFileViewerActivity.class;
                    }

                    Intent intent = new Intent(getActivity(), c);
                    GroupFileMeta meta = mDataSource.getGroupFileMetaById(theMeta.getFileID(), theMeta.getVersion());
                    intent.putExtra("BUNDLE_GROUP_FILE_META", meta);
                    startActivity(intent);
                } else if (DoMain == GroupFileMeta.DOMAIN_TABLE) {
                    Intent intent = new Intent(getActivity(), GroupTableFileViewerActivity.class);
                    GroupFileMeta meta = mDataSource.getGroupFileMetaById(theMeta.getFileID());
                    intent.putExtra("BUNDLE_GROUP_FILE_META", meta);

                    startActivity(intent);
                } else if (DoMain == GroupFileMeta.DOMAIN_NOTE) {
                    Intent intent = new Intent(getActivity(), GroupNoteViewerActivity.class);
                    intent.putExtra("BUNDLE_GROUP_NOTE_META", theMeta);
                    // Started for a result so that returning here refreshes the attachment names
                    // through updateGtaskAttachment.
                    startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VIEW_GROUP_NOTE);
                }
            }
        }
    }

    /**
     * An entry is readable only if it is readable itself and, when its parent id is not 0, its
     * parent directory is readable as well; the parent's result replaces the first one. A denial
     * shows a toast.
     */
    private boolean isMetaVisible(GroupFileMeta node) {
        GroupFileMeta meta = node;

        FileAccessPermission checkPermission = new FileAccessPermission(true, true);
        checkPermission = GroupMembershipChecker.getInstance().getFileAccessPermission(
                meta, mYNote.getUserId_2(), meta.getGroupID(), mDataSource);

        if (checkPermission.canRead) {
            long parentDirId = meta.getParentID();
            if (parentDirId != 0) {
                GroupFileMeta currentDir = mDataSource.getGroupFileMetaById(parentDirId);
                checkPermission = GroupMembershipChecker.getInstance().getFileAccessPermission(
                        currentDir, mYNote.getUserId_2(), meta.getGroupID(), mDataSource);
            }
        }

        if (!checkPermission.canRead) {
            UIUtilities.showToast(getActivity(), R.string.invisibile_for_groupuser);
        }

        return checkPermission.canRead;
    }

    //------------------------Override Method------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_OPERATION:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Delete and move are tested separately, and any other operation value does
                    // nothing.
                    int type = data.getIntExtra("operation", 0);
                    if (type == GroupTaskDialogUtils.SelectGtaskOperationDialog.OPERATION_DELETE) {
                        onDeleteGtask();
                    }

                    if (type == GroupTaskDialogUtils.SelectGtaskOperationDialog.OPERATION_MOVE) {
                        onMoveGtask();
                    }
                }
                break;
            case REQUEST_CODE_CANCEL_MODIFY:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            case REQUEST_CODE_PRIORITY:
                if (resultCode == Activity.RESULT_OK) {
                    // The identity extra holds the chosen priority, with the current edit value as
                    // the default. Only the edit copy, the dashboard and the menu change.
                    int priority = data.getIntExtra("identity",
                            mMotifyGtaskMeta.getPriority());
                    mMotifyGtaskMeta.setPriority(priority);
                    mDashboard.setPriority(getPriorityString(priority));
                    showOrHideEditCompletedMenu();
                }
                break;
            case REQUEST_CODE_EXECUTOR:
                if (resultCode == Activity.RESULT_OK) {
                    // A null user id clears the executor, and the dashboard then shows the
                    // placeholder.
                    String userId = data.getStringExtra("key_selected_userid");
                    GroupUserMeta userMeta = null;
                    if (userId != null) {
                        userMeta = mDataSource.getGroupUserMetaById(userId);
                    }
                    mMotifyGtaskMeta.setExecutor(userId);
                    mDashboard.setExecutor(userMeta != null ? userMeta.getName() : userId);
                    showOrHideEditCompletedMenu();

                }
                break;
            case REQUEST_CODE_TIME:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing time extra gives 0, which shows as no due date. Overdue here uses
                    // the edit copy's cached finished flag, unlike resetDashboard, which uses the
                    // stored persisted flag.
                    long Time = data.getLongExtra("time", 0);
                    mMotifyGtaskMeta.setExpectFinishTime(Time);
                    mDashboard.setExpectTime(Time, !mMotifyGtaskMeta.isFinishedInCache() && System.currentTimeMillis() >
                            mMotifyGtaskMeta.getExpectFinishTime());
                    showOrHideEditCompletedMenu();
                }
                break;
            case REQUEST_CODE_DELETE_COMMENT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    GtaskComment deleteComment = (GtaskComment) data.getSerializableExtra("data");
                    onDeleteGtaskComment(deleteComment);
                }
                break;
            case REQUEST_CODE_REPLY_COMMENT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    GtaskComment replyComment = (GtaskComment) data.getSerializableExtra("data");
                    onReplyComment(replyComment);
                }
                break;
            case REQUEST_CODE_SELECT_AT_MEMBER:
                if (data != null) {
                    // The synced flag is read whatever the result code, so even a cancelled picker
                    // can mark the members as checked.
                    if (data.hasExtra("key_data_synced")) {
                        mHasCheckedGroupMembers = data.getBooleanExtra("key_data_synced",
                                false);
                    }
                    if (resultCode == Activity.RESULT_OK) {
                        String userId = data.getStringExtra("key_selected_userid");
                        if (!TextUtils.isEmpty(userId)) {
                            onAtTargetUserSelected(userId);
                        }
                    }
                }
                break;
            case REQUEST_CODE_SELECT_GTASKLIST:
                if (resultCode == Activity.RESULT_OK) {
                    long targetTasklistId = data.getLongExtra("identity", -1);
                    moveGtask(targetTasklistId);
                }
                break;
            // Request VIEW_GROUP_NOTE comes from the note viewer started in openGroupFileOrNote.
            // Attachments are refreshed whatever the result code.
            case ActivityConsts.REQUEST_CODE.VIEW_GROUP_NOTE:
                updateGtaskAttachment();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rereads the task's attachments, refreshes each one's file name and parent from its current
     * file entry and writes it back, so a renamed or moved file shows its new name. Attachments
     * whose file is not cached keep their stored values.
     */
    private void updateGtaskAttachment() {
        mGtaskAttachments = mDataSource.getGtaskAttachmentsByTaskId(mGtaskId);
        for (GtaskAttachment attachment : mGtaskAttachments) {
            GroupFileMeta meta = mDataSource.getGroupFileMetaById(attachment.getFileId());
            if (meta != null) {
                attachment.setFileName(meta.getFileName());
                attachment.setParentId(meta.getParentID());
                mDataSource.insertOrUpdateGtaskAttachment(attachment);
            }
        }
        mDashboard.setAttachment(mGtaskAttachments);
    }

    /**
     * Each finished load replaces mComments, refreshes the empty view and the adapter, and applies
     * any pending scroll.
     */
    private LoaderManager.LoaderCallbacks<List<GtaskComment>> mListRecentGtaskCommentsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<GtaskComment>>() {
                @Override
                public Loader<List<GtaskComment>> onCreateLoader(int id, Bundle args) {
                    // Binds the loader to the group and task ids, and runs again for each
                    // restartLoader in updateCommentDatas.
                    return new ListRecentGtaskCommentsLoader(getYNoteActivity(), mGroupId, mGtaskId);
                }

                @Override
                public void onLoadFinished(Loader<List<GtaskComment>> loader, List<GtaskComment> data) {
                    // Only the reference is replaced. The adapter reads mComments on each call, so
                    // notifyDataSetChanged in updateView is enough.
                    mComments = data;
                    updateView();
                    updateCommentPosition();
                }

                @Override
                public void onLoaderReset(Loader<List<GtaskComment>> loader) {
                }
            };

    /**
     * Adapter over mComments. Its positions exclude the two headers, which the ListView offsets on
     * its own.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mComments.size();
        }

        @Override
        public GtaskComment getItem(int position) {
            return mComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertItem, ViewGroup parent) {
            // Rows without a Holder tag are inflated anew, and recycled rows reuse their Holder.
            if (convertItem == null || convertItem.getTag() == null) {
                convertItem = getLayoutInflaterFromActivity().inflate(R.layout.group_task_comment_item_view, parent,
                        false);
                convertItem.setTag(new Holder(convertItem));
            }

            final GtaskComment comment = getItem(position);
            Holder holder = (Holder) convertItem.getTag();
            holder.setComment(comment);
            // A new listener is set on each bind so it captures this row's comment. A tap closes
            // the open comment input first; otherwise one's own comment offers delete and any
            // other offers reply, both answered in onActivityResult.
            convertItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAddCommentLayout.isInputView()) {
                        mAddCommentLayout.hideInputIME();
                        mAddCommentLayout.delayHideInputViews();
                    } else if (comment.getCommenter().getUserID().equals(mYNote.getUserId_2())) {
                        GroupTaskUtils.showDialogOperation(getString(R.string.delete), GtaskDetailFragment.this,
                                REQUEST_CODE_DELETE_COMMENT, comment);
                    } else {
                        GroupTaskUtils.showDialogOperation(getString(R.string.reply), GtaskDetailFragment.this,
                                REQUEST_CODE_REPLY_COMMENT, comment);
                    }
                }
            });
            return convertItem;
        }

        private class Holder {
            UserPhotoImageView mHeadView;
            TextView mUserName;
            TextView mCommentDate;
            TextView mPreComment;
            TextView mCurComment;

            public Holder(View convertItem) {
                mHeadView = (UserPhotoImageView) convertItem.findViewById(R.id.head_image);
                mUserName = (TextView) convertItem.findViewById(R.id.user_name);
                mCommentDate = (TextView) convertItem.findViewById(R.id.comment_date);
                mPreComment = (TextView) convertItem.findViewById(R.id.pre_comment);
                mCurComment = (TextView) convertItem.findViewById(R.id.cur_comment);
            }

            public void setComment(final GtaskComment comment) {
                mHeadView.load(comment.getCommenter());
                addHeadListener(comment.getCommenter());

                mUserName.setText(comment.getCommenter().getShownName());
                mCommentDate.setText(StringUtils.getPrettyTimeByToday(comment.getCreateTime()));
                // A deleted comment keeps its row but shows the deleted placeholder instead of its
                // content.
                if (comment.isDeleted()) {
                    mCurComment.setText(R.string.comment_deleted);
                } else {
                    mCurComment.setText(comment.getContent());
                }
                // A non-zero parent id shows the quoted parent as "name:content" from the local
                // store, or the deleted placeholder when the parent is missing or deleted.
                if (comment.getParentId() != 0) {
                    mPreComment.setVisibility(View.VISIBLE);
                    GtaskComment preComment = mDataSource.getGtaskCommentById(comment.getParentId());
                    if (preComment != null && !preComment.isDeleted()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(preComment.getCommenter().getShownName()).append(":");
                        sb.append(preComment.getContent());
                        mPreComment.setText(sb.toString());
                    } else {
                        mPreComment.setText(R.string.comment_deleted);
                    }
                } else {
                    mPreComment.setVisibility(View.GONE);
                }
            }

            /**
             * Listeners are set again on each bind, so a recycled row acts for its current
             * commenter.
             */
            private void addHeadListener(final GroupUserMeta user) {
                mHeadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleUserHeadClick(user);
                    }
                });
                mHeadView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        handleUserHeadLongClick(user);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Holds the dashboard widgets. Clicks and edits call the fragment's onSetting methods, while
     * the public setters only display values.
     */
    private class GtaskDashboard implements View.OnClickListener {
        private final View mView;
        private CheckBox mCheckBox;

        private final EditText mTitle;
        private final View mExecutorIcon;
        private final TextView mTime;
        private final TextView mPriority;
        private final View mPriorityIcon;
        private final View mTimeIcon;
        private final TextView mExecutor;
        private final View mTimeDivider;

        private final LinearLayout mAttachmentList;
        private final View mAttachmentArea;
        private final View mAttachmentDivider;
        /**
         * Row height for each attachment view, computed once from 44 by ScreenUtils.dip2px.
         */
        private int DEFAULT_ATTACHMENT_VIEW_HEIGHT;

        public GtaskDashboard(View view) {
            this.mView = view;
            mCheckBox = (CheckBox) mView.findViewById(R.id.checkbox);
            // Also fires when resetDashboard calls setChecked with a different value, which writes
            // that state into the edit copy.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSettingFinishState(isChecked);
                }
            });

            mTitle = (EditText) mView.findViewById(R.id.title);
            mTitle.setOnClickListener(this);
            // Each change stores the trimmed text as the edited title and re-evaluates the menu.
            mTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onSettingTitle(s.toString().trim());
                }
            });

            mExecutor = (TextView) mView.findViewById(R.id.executor);
            mExecutor.setOnClickListener(this);
            mExecutorIcon = mView.findViewById(R.id.executor_icon);

            mPriority = (TextView) mView.findViewById(R.id.priority);
            mPriority.setOnClickListener(this);
            mPriorityIcon = mView.findViewById(R.id.priority_icon);
            mTime = (TextView) mView.findViewById(R.id.time);
            mTime.setOnClickListener(this);
            mTimeIcon = mView.findViewById(R.id.time_icon);
            mTimeDivider = mView.findViewById(R.id.time_divider);

            mAttachmentList = (LinearLayout) mView.findViewById(R.id.attachment_list);
            mAttachmentArea = mView.findViewById(R.id.attachment_area);
            mAttachmentDivider = mView.findViewById(R.id.attachment_divider);

            DEFAULT_ATTACHMENT_VIEW_HEIGHT = ScreenUtils.dip2px(getYNoteActivity(), 44);
        }

        public void setFinish(boolean isFinish) {
            // The selected state is set as well as the checked state, so drawables keyed on either
            // state match.
            mCheckBox.setSelected(isFinish);
            mCheckBox.setChecked(isFinish);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        public void setExecutor(String executor) {
            boolean isEmpty = TextUtils.isEmpty(executor);
            if (isEmpty) {
                mExecutor.setText(R.string.select_executor_null);
                mExecutor.setTextColor(getResources().getColor(R.color.text_bright_grey));
                mExecutorIcon.setSelected(false);
            } else {
                mExecutor.setText(executor);
                mExecutor.setTextColor(getResources().getColor(R.color.gtask_attr_text_normal_color));
                mExecutorIcon.setSelected(true);
            }

        }

        public void setPriority(String priority) {
            // A null or empty priority clears the text and deselects the icon.
            boolean isEmpty = TextUtils.isEmpty(priority);
            mPriority.setText(priority);
            mPriorityIcon.setSelected(!isEmpty);
        }

        public void setAttachment(List<GtaskAttachment> attachments) {
            // With no attachments the whole section, including the divider under the time row, is
            // hidden.
            if (attachments == null || attachments.size() == 0) {
                mAttachmentList.setVisibility(View.GONE);
                mTimeDivider.setVisibility(View.GONE);
                mAttachmentArea.setVisibility(View.GONE);
                mAttachmentDivider.setVisibility(View.GONE);
                return;
            }
            // Old rows are removed first so that a repeated refresh does not duplicate them.
            mAttachmentList.removeAllViews();
            int len = attachments.size();
            for (int i = 0; i < len; i++) {
                // isLast skips the divider after the final row: three attachments give five
                // children, three rows and two dividers.
                addAttachment(attachments.get(i), i == attachments.size() - 1);
            }
            mAttachmentList.setVisibility(View.VISIBLE);
            mTimeDivider.setVisibility(View.VISIBLE);
            mAttachmentArea.setVisibility(View.VISIBLE);
            mAttachmentDivider.setVisibility(View.VISIBLE);
        }

        private void addAttachment(GtaskAttachment attachment, boolean isLast) {
            TextView attachmentView = (TextView) getLayoutInflaterFromActivity()
                    .inflate(R.layout.group_task_attachment_item_view, null, false);
            // The click handler reads the attachment back from this tag.
            attachmentView.setTag(attachment);
            String fileName = attachment.getFileName();
            attachmentView.setText(fileName);
            Drawable drawable = getResources().getDrawable(FileUtils.getYdocTypeResouceId(fileName));
            // setCompoundDrawables uses the drawable's own bounds, so the bounds must be set to
            // the intrinsic size or the icon does not show.
            drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
            attachmentView.setCompoundDrawables(drawable, null, null, null);

            attachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GtaskAttachment attachment = (GtaskAttachment) v.getTag();
                    if (attachment != null) {
                        asyncCheckGroupFileFromServer(attachment.getFileId());
                    }
                }
            });
            // Width -1 is MATCH_PARENT, and the height is the precomputed row height.
            mAttachmentList.addView(attachmentView, -1, DEFAULT_ATTACHMENT_VIEW_HEIGHT);

            if (!isLast) {
                View dividerView = new View(getYNoteActivity());
                dividerView.setBackgroundColor(getResources().getColor(R.color.divider_grey));
                // A divider one pixel high between rows.
                mAttachmentList.addView(dividerView, -1, 1);
            }
        }

        public void setExpectTime(long time, boolean isExpired) {
            // A time of 0 means no due date. It shows the placeholder in grey whatever isExpired
            // says.
            boolean isEmpty = (time == 0);
            mTimeIcon.setSelected(!isEmpty);
            mTime.setText(isEmpty ? getString(R.string.finish_date_task) : StringUtils.formatString(R.string
                    .expire_in_date, StringUtils.getDateWithoutHour(time)));
            if (isEmpty) {
                mTime.setTextColor(getResources().getColor(R.color.text_bright_grey));
            } else if (isExpired) {
                mTime.setTextColor(getResources().getColor(R.color.gtask_attr_text_warning_color));
            } else {
                mTime.setTextColor(getResources().getColor(R.color.gtask_attr_text_normal_color));
            }
            mTime.setSelected(isExpired);
        }

        /**
         * Shows the title field, focuses it, places the cursor at the end and opens the soft
         * keyboard.
         */
        public void beginEditTitle() {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.requestFocus();
            mTitle.setSelection(mTitle.length());
            UIUtilities.showSoftKeyboard(getYNoteActivity(), mTitle);
        }

        public String endEditTitle() {
            mTitle.setVisibility(View.GONE);
            UIUtilities.hideInputMethod(getYNoteActivity(), mTitle);
            return mTitle.getText().toString();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.priority:
                    onSettingPriority();
                    break;
                case R.id.title:
                    beginEditTitle();
                    break;
                case R.id.time:
                    onSettingTime();
                    break;
                case R.id.executor:
                    onSettingExecutor();
                default:
                    break;
            }
        }
    }


}
