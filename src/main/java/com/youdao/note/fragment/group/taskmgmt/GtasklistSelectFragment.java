/*
 * Lets the user pick one task list of a group and returns the chosen list's ID in the "identity"
 * extra with RESULT_OK; a fixed header row stands for the default list and returns -1. The
 * arguments supply the group ID and the previously chosen list ID, which decides the checked row.
 * The "new list" button opens a title dialog. Its OK result calls createGtasklist, and the
 * resulting GTASK_LIST_CREATE update reloads the rows. onActivityCreated reads the arguments
 * before building the views and starting the loader, because the header and the loader depend on
 * those values.
 */
package com.youdao.note.fragment.group.taskmgmt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.fragment.SimpleCursorListFragment;
import com.youdao.note.loader.group.taskmgmt.ListAllGtasklistsLoader;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.group.GroupTaskItemViewFactory;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;

public class GtasklistSelectFragment extends SimpleCursorListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Argument key for the group whose task lists are shown.
     */
    public static final String GROUP_ID = "group_id";

    /**
     * Argument key for the previously chosen list; when it is absent, -1 is used, which means the
     * default list.
     */
    public static final String PRE_GTASKLIST_ID = "pre_gtasklist_id";

    private static final int REQUEST_CODE_EDIT = 15;

    private long mGroupId;
    
    private Group mGroup;

    private long mPreGtasklistId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gtasklist_select_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first: initListView reads mPreGtasklistId, and getListLoader reads mGroupId.
        initContentData();
        initContentViews();
        initLoaderForList();
    }

    private void initContentData() {
        Bundle bundle = getArguments();
        // Requires arguments to be set, because bundle is used without a null check.
        mGroupId = bundle.getLong(GROUP_ID);
        mPreGtasklistId = bundle.getLong(PRE_GTASKLIST_ID, -1);
        mGroup = mDataSource.getGroupById(mGroupId);
        getYNoteActivity().setYNoteTitle(
                getString(R.string.select_gtasklist));
    }

    private void initContentViews() {
        findViewById(R.id.new_tasklist).setOnClickListener(this);
        initListView();
    }

    private void initListView() {
        mInnerList.setHeaderDividersEnabled(Boolean.TRUE);
        mInnerList.setFooterDividersEnabled(Boolean.TRUE);
        mInnerList.setOnItemClickListener(this);
        View headView = getLayoutInflaterFromActivity().inflate(
                R.layout.group_tasklist_select_default_item, mInnerList, Boolean.FALSE);
        ((TextView) headView.findViewById(R.id.title)).setText(R.string.gtasklist_default);
        // The header's check mark shows only when the previous choice was the default list (-1).
        headView.findViewById(R.id.selector).setVisibility(
                mPreGtasklistId == -1 ? View.VISIBLE : View.GONE);
        // The header row has its own click listener, which returns -1 directly.
        headView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGtastlistSelected(-1);
            }
        });
        mInnerList.addHeaderView(headView);
    }
    
    @Override
    protected Loader<Cursor> getListLoader() {
        return new ListAllGtasklistsLoader(getActivity(), mGroupId);
    }

    @Override
    protected View newViewForList(Context context, Cursor cursor,
            ViewGroup parent) {
        return GroupTaskItemViewFactory.newInstance(getLayoutInflaterFromActivity(), 
                GroupTaskItemViewFactory.VIEW_TPYE_TASKLIST_SELECT, parent);
    }
    
    @Override
    protected void bindViewForList(View view, Context context, Cursor cursor) {
        GtasklistMeta meta = GtasklistMeta.fromCursor(cursor);
        GroupTaskItemViewFactory.GtasklistSelectItemHolder holder =
                GroupTaskItemViewFactory.GtasklistSelectItemHolder.class.cast(view.getTag());
        // A row is drawn as checked when its ID equals the previously chosen list's ID.
        holder.setData(meta, meta.getId() == mPreGtasklistId, mGroup == null ? Group.DEFAULT_TASK_COUNT_LIMIT : mGroup.getMaxTaskLimit());
    }
    
    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        switch (dataType) {
        case Consts.DATA_TYPE.GTASK_LIST_CREATE:
            // Dismisses the dialog opened by invokeCreateGtasklistLoader on success or failure;
            // the rows reload only after a successful create.
            YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
            if (succeed && data != null && data instanceof GtasklistMeta) {
                restartLoaderForList();
            }
            
            break;

        default:
            super.onUpdate(dataType, data, succeed);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.new_tasklist:
            onNewTasklistClick();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The header row has no cursor item, so the null check lets only cursor rows through.
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        if (cursor != null) {
            onGtastlistSelected(new CursorHelper(cursor).getLong("_id"));
        }
    }
    
    private void onGtastlistSelected(long id) {
        Intent intent = new Intent();
        intent.putExtra("identity", id);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onNewTasklistClick() {
        // Opens the title dialog under REQUEST_CODE_EDIT; the entered title comes back through
        // onActivityResult.
        GroupTaskUtils.showDialogGtaskTitleEdit(getString(R.string.gtasklist_name), 
                null, this, REQUEST_CODE_EDIT);
    }
    
    private void invokeCreateGtasklistLoader(Bundle bundle) {
        YDocDialogUtils.showLoadingDialog(getYNoteActivity());
        // The new list's title is read from the "title" extra returned by the dialog.
        mTaskManager.createGtasklist(mGroupId, 
                bundle.getString("title"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_EDIT:
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result creates a list; a cancelled dialog does nothing.
                invokeCreateGtasklistLoader(data.getExtras());
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
