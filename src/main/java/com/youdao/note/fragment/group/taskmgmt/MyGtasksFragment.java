/*
 * Shows the current user's group tasks in an expandable list with three category headers, fed by a
 * loader that returns one cursor per category. Once the activity exists, the fragment builds the
 * adapter, wires pull-to-refresh, starts the loader and asks the task manager to pull tasks from
 * the server. Server update callbacks and a return from the task detail screen restart the loader.
 * Checkbox toggles are kept in an in-memory map that overrides cursor rows while binding, until
 * the next finished load clears it.
 */
package com.youdao.note.fragment.group.taskmgmt;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.taskmgmt.GroupTaskKey;
import com.youdao.note.data.group.taskmgmt.GroupTaskSchema;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.loader.group.taskmgmt.ListMyGtasksLoader;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.group.GroupTaskItemViewFactory;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;

import java.util.HashMap;
import java.util.Map;

public class MyGtasksFragment extends YNoteFragment {
	/**
	 * Request code for opening a task's detail screen; onActivityResult reloads the list on this
	 * code whatever the result code is.
	 */
	private static final int REQUEST_CODE_OPEN_GTASK = 0x222;
	private static final int LIST_LOADER_ID = 1000;
	
	protected PullToRefreshLayout mRefreshLayout;
	private ExpandableListView mExpListView;
	private TimeClassifyCursorTreeAdapter mTreeAdapter;
	/**
	 * Local overrides keyed by group id plus task id: written when a checkbox changes, read in
	 * bindChildView, and emptied on each finished load.
	 */
	private Map<GroupTaskKey, GtaskMeta> mModifiedMap;
	
	private final Handler mHandler = new Handler();
	/**
	 * Non-null while a delayed reload posted by invokeModifyGtaskTimer is pending; while set,
	 * GTASK_UPDATE events are ignored.
	 */
	private Runnable mModifyGtaskTimeTask;
	
	private final LoaderManager.LoaderCallbacks<Cursor[]> mListLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor[]>() {
		@Override
		public void onLoaderReset(Loader<Cursor[]> loader) {
			// Detaches all three category cursors so the adapter keeps no reference to data the
			// loader is resetting.
			for(int i = 0; i < 3; i++) {
				mTreeAdapter.setChildrenCursor(i, null);
			}
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] data) {
			// Cleared before the new cursors are bound so stale local toggles no longer mask the
			// freshly loaded rows.
			mModifiedMap.clear();
			// Expects the loader's array to hold at least three cursors, in the same order as the
			// category rows of the group cursor.
			for(int i = 0; i < 3; i++) {
				mTreeAdapter.setChildrenCursor(i, data[i]);
			}
		}
		
		@Override
		public Loader<Cursor[]> onCreateLoader(int id, Bundle args) {
			return new ListMyGtasksLoader(getActivity());
		}
	};
	
	public MyGtasksFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.group_my_tasks_layout, container, false);
	}

	@Override
	public void onUpdate(int dataType, BaseData data, boolean succeed) {
		switch(dataType) {
		// my tasks pulled from the server
		case Consts.DATA_TYPE.MY_GTASK_UPDATE:
			// Ends the pull-to-refresh indicator in both cases; only a successful pull triggers a
			// reload from the local store.
			mRefreshLayout.stopRefresh(succeed);
			if(succeed) {
				restartLoaderForList();
			}
			break;
		// a task was modified
		case Consts.DATA_TYPE.GTASK_UPDATE:
			// Returns instead of breaking, so super.onUpdate is skipped too while a delayed reload
			// is pending.
			if(mModifyGtaskTimeTask != null) {
				return;
			}
			if(!succeed || data == null || !(data instanceof GtaskMeta)) {
				break;
			}
			GtaskMeta tempMeta = (GtaskMeta) data;
			String executor = tempMeta.getExecutor();
			
			// Reloads only for tasks that concern this user. Example: executor is another user
			// gives a skip; executor empty and creator is this user gives a reload; executor is
			// this user gives a reload.
			if(!mYNote.getUserId_2().equals(executor) && (!TextUtils.isEmpty(executor) 
					|| !mYNote.getUserId_2().equals(tempMeta.getCreator()))) 
				break;
			restartLoaderForList();
			break;
		}
		super.onUpdate(dataType, data, succeed);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: the adapter must exist before the views attach it, and before loader
		// callbacks call setChildrenCursor on it.
		initContentData();
		initContentViews();
		initLoaderForList();
		pullMyGtasks();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_CODE_OPEN_GTASK:
			restartLoaderForList();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Drops a pending delayed reload so it cannot restart the loader after the fragment is
		// destroyed.
		if(mModifyGtaskTimeTask != null) {
			mHandler.removeCallbacks(mModifyGtaskTimeTask);
		}
		super.onDestroy();
	}
	
	protected void initContentData() {
		mModifiedMap = new HashMap<GroupTaskKey, GtaskMeta>();
		mTreeAdapter = new TimeClassifyCursorTreeAdapter();
	}
	
	protected void initContentViews() {
		mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
		mRefreshLayout.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
			@Override
			public boolean onRefresh() {
				pullMyGtasks();
				return true;
			}
		});
		
		mExpListView = (ExpandableListView) findViewById(android.R.id.list);
		mExpListView.setAdapter(mTreeAdapter);
		
		// The group count comes from the fixed category cursor, so every category starts expanded.
		int groupCount = mTreeAdapter.getGroupCount();
		for(int i = 0; i < groupCount; i++) {
			mExpListView.expandGroup(i);
		}
	}
	
	private void pullMyGtasks() {
		mTaskManager.pullMyGtasks();
	}
	
	private void initLoaderForList() {
		// initLoader reuses an existing loader with this id, while restartLoader discards it and
		// queries again.
		getLoaderManager().initLoader(LIST_LOADER_ID, null, mListLoaderCallbacks);
	}
	
	private void restartLoaderForList() {
		getLoaderManager().restartLoader(LIST_LOADER_ID, null, mListLoaderCallbacks);
	}
	
	private void invokeModifyGtaskTimer() {
		// One runnable is reused; reposting it after removing it debounces, so repeated calls
		// within 3 seconds push the single reload to 3 seconds after the last call.
		if(mModifyGtaskTimeTask == null) {
			mModifyGtaskTimeTask = new Runnable() {
				@Override
				public void run() {
					restartLoaderForList();
					// Cleared after the reload so GTASK_UPDATE events are handled again.
					mModifyGtaskTimeTask = null;
				}
			};
		}else {
			mHandler.removeCallbacks(mModifyGtaskTimeTask);
		}
		mHandler.postDelayed(mModifyGtaskTimeTask, 3000L);
	}
	
	public class TimeClassifyCursorTreeAdapter extends CursorTreeAdapter {
		public TimeClassifyCursorTreeAdapter() {
			// The group cursor is a fixed category cursor; child cursors are supplied later by the
			// loader through setChildrenCursor.
			super(GroupTaskSchema.MyGtasksCategory.newCategoryCursor(), MyGtasksFragment.this.getActivity());
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			GtaskMeta tempMeta = GtaskMeta.fromCursor(cursor);
			final GroupTaskKey key = new GroupTaskKey(tempMeta.getGroupId(), tempMeta.getId());
			// A locally toggled copy takes precedence over the cursor row until the next load.
			GtaskMeta modifyMeta = mModifiedMap.get(key);
			if(modifyMeta != null) {
				tempMeta = modifyMeta;
			}
			final GroupTaskItemViewFactory.GtaskItemHolder gtaskHolder = (GroupTaskItemViewFactory.GtaskItemHolder) view.getTag();
			// The listener is removed before setData so that restoring the checked state on a
			// recycled view does not fire the previous binding's listener and push an update.
			gtaskHolder.mCheckBox.setOnCheckedChangeListener(null);
			gtaskHolder.setData(tempMeta);
			gtaskHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					GtaskMeta curDataObj = gtaskHolder.mMeta;
					curDataObj.setFinishedInCache(isChecked);
					mModifiedMap.put(key, curDataObj);
					// Passing false keeps the current cursors open while the list redraws with the
					// override.
					mTreeAdapter.notifyDataSetChanged(false);
					// The toggle is shown at once from the map and sent to the server; the map
					// entry lasts until the next load finishes.
					mTaskManager.pushGtaskFinishStatusUpdate(curDataObj.getGroupId(), curDataObj.getId(), curDataObj.isFinishedInCache());
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GtaskMeta curGtaskMeta = gtaskHolder.mMeta;
					GroupTaskUtils.intentOpenGtaskDetail(MyGtasksFragment.this, getYNoteActivity(), curGtaskMeta.getGroupId(), curGtaskMeta.getId(), REQUEST_CODE_OPEN_GTASK);
				}
			});
			
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			GroupTaskItemViewFactory.GtasksCategoryHolder holder = (GroupTaskItemViewFactory.GtasksCategoryHolder) view.getTag();
			holder.setData(GroupTaskSchema.MyGtasksCategory.getCategoryTitle(cursor), isExpanded);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Returns null because children are never derived from the group row; they come only
			// from the loader's cursors.
			return null;
		}

		@Override
		protected View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {
			// 0: task item view
			return GroupTaskItemViewFactory.newInstance(LayoutInflater.from(context), GroupTaskItemViewFactory.VIEW_TYPE_TASK, parent);
		}

		@Override
		protected View newGroupView(Context context, Cursor cursor,
				boolean isExpanded, ViewGroup parent) {
			// 4: task category header view
			return GroupTaskItemViewFactory.newInstance(LayoutInflater.from(context), GroupTaskItemViewFactory.VIEW_TYPE_TASKS_CATEGORY, parent);
		}
		
		/**
		 * Left empty so that collapsing a group does not release its child cursor, which
		 * CursorTreeAdapter does by default.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) { 
		};
	}
}
