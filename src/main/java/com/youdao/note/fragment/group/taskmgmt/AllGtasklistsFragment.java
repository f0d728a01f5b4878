/*
 * Shows a group's task lists together with its default tasks in one cursor list. It reuses the
 * single-list fragment and overrides only the hooks that differ. Task-list rows get their own view
 * type and holder, are bound with the group's task limit, and open the single-list screen when
 * tapped; every other row is handled by the parent. A refresh pulls the lists and their tasks
 * through mTaskManager. The result arrives in onUpdate, which dismisses the loading dialog, stops
 * the pull-to-refresh indicator and reloads the cursor on success. Returning from an opened list
 * also reloads the cursor.
 */
package com.youdao.note.fragment.group.taskmgmt;

import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.loader.group.taskmgmt.ListAllGtasklistsAndDefGtasksLoader;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.group.GroupTaskItemViewFactory;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskCursorTypeHelper;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;

public class AllGtasklistsFragment extends SingleGtasklistFragment {

    /**
     * Passed when a single list is opened; onActivityResult matches it to reload the rows
     * afterwards.
     */
    private static final int REQUEST_CODE_OPEN_GTASKLIST = 90;

    /**
     * Set in resetTitle. When it is null, the title falls back to the generic "my tasks" text and
     * rows use Group.DEFAULT_TASK_COUNT_LIMIT.
     */
    protected Group mGroup;

    @Override
    protected void initContentData() {
        resetTitle();
    }

    @Override
    protected void resetTitle() {
        mGroup = mDataSource.getGroupById(mGroupId);
        getYNoteActivity().setYNoteTitle(
                mGroup != null ? mGroup.getGroupName() : getString(R.string.my_tasks));
    }

    @Override
    protected void initEmptyView() {
        super.initEmptyView();
        TextView emptyText = (TextView) mEmptyHeadView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.empty_task_in_group_hint);
    }

    @Override
    protected void pullGtaskInList() {
        // The loading dialog is dismissed in onUpdate's GTASKLIST_AND_LIST_UPDATE case, whether
        // the pull succeeded or failed.
        YDocDialogUtils.showLoadingDialog(getYNoteActivity());
        mTaskManager.pullGtasklistAndGtask(mGroupId);
    }

    @Override
    protected boolean isGtasklistFixed() {
        return Boolean.FALSE;
    }

    @Override
    protected boolean onPullToRefresh() {
        mTaskManager.pullGtasklistAndGtask(mGroupId);
        // Returns true once the pull has started; the refresh indicator is stopped later in
        // onUpdate.
        return Boolean.TRUE;
    }

    @Override
    protected int getViewTypeCountForList() {
        // The type count must cover the task-list row type as well as the parent's task row types.
        return GroupTaskItemViewFactory.VIEW_TYPE_COUNT;
    }

    @Override
    protected int getItemViewTypeForList(Cursor cursor) {
        // Task-list rows are recognised from the cursor; all other rows keep the parent's typing.
        if (GroupTaskCursorTypeHelper.isGtasklistType(cursor)) {
            return GroupTaskItemViewFactory.VIEW_TYPE_TASKLIST;
        } else {
            return super.getItemViewTypeForList(cursor);
        }
    }

    @Override
    protected View newViewForList(Context context, Cursor cursor,
            ViewGroup parent) {
        return super.newViewForList(context, cursor, parent);
    }

    @Override
    protected void bindViewForList(View view, Context context, Cursor cursor) {
        // Rows are dispatched by the class of the holder in the view's tag, which must match the
        // view type chosen for the row.
        Object holder = view.getTag();
        if (holder instanceof GroupTaskItemViewFactory.GtasklistItemHolder) {
            GroupTaskItemViewFactory.GtasklistItemHolder gtasklistHolder =
                    GroupTaskItemViewFactory.GtasklistItemHolder.class.cast(holder);
            GtasklistMeta meta = GtasklistMeta.fromCursor(cursor);
            gtasklistHolder.setData(meta, mGroup == null ? Group.DEFAULT_TASK_COUNT_LIMIT : mGroup.getMaxTaskLimit());
        } else {
            super.bindViewForList(view, context, cursor);
        }
    }

    @Override
    protected Loader<Cursor> getListLoader() {
        return new ListAllGtasklistsAndDefGtasksLoader(getActivity(), mGroupId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Object holder = view.getTag();
        if (holder instanceof GroupTaskItemViewFactory.GtasklistItemHolder) {
            GroupTaskItemViewFactory.GtasklistItemHolder gtlHolder =
                    GroupTaskItemViewFactory.GtasklistItemHolder.class.cast(holder);
            // Opens the list using the IDs stored in the row's holder; the request code causes a
            // reload when that screen returns.
            GroupTaskUtils.intentOpenSingleGtasklist(this, getActivity(), 
                    gtlHolder.mMeta.getGroupId(), gtlHolder.mMeta.getId(), 
                    REQUEST_CODE_OPEN_GTASKLIST);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        switch(dataType) {
        case Consts.DATA_TYPE.GTASK_LIST_UPDATE:
            if (succeed) {
                restartLoaderForList();
            }
            break;
        case Consts.DATA_TYPE.GTASK_LIST_DELETE:
            // Deletions reload the rows only when the deleted item is a task list; the instanceof
            // check also excludes null.
            if (succeed && data != null && data instanceof GtasklistMeta) {
                restartLoaderForList();
            }
            break;
        case Consts.DATA_TYPE.GTASKLIST_AND_LIST_UPDATE:
            // The dialog and indicator are cleared before the success check, so a failed pull does
            // not leave them showing.
            YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
            mRefreshLayout.stopRefresh(succeed);
            if (succeed) {
                restartLoaderForList();
            }
            break;
        default:
            super.onUpdate(dataType, data, succeed);
            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_OPEN_GTASKLIST:
            // The rows are reloaded whatever the result code, since the opened list may have been
            // edited.
            restartLoaderForList();
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
