/*
 * Shows the tasks of one group task list in a pull-to-refresh list, and lets the user create a
 * task inline, tick tasks finished, and rename or delete the list. onActivityCreated reads the
 * group and list ids from the arguments, loads the cached list meta, then asks mTaskManager to
 * pull the list with its tasks. Server results come back through onUpdate, which refreshes the
 * title and restarts the cursor loader. Each loaded cursor is wrapped in RearFoldableCursor, which
 * hides a trailing block of rows until the divider row is clicked. Task creation is driven by
 * focus on the header EditText: gaining focus creates a GtaskBuilder and shows the attribute bar,
 * picker results in onActivityResult fill the builder, and losing focus discards it.
 */
package com.youdao.note.fragment.group.taskmgmt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.SimpleCursorListFragment;
import com.youdao.note.loader.group.taskmgmt.ListGtasksInGtasklistLoader;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.group.GroupTaskItemViewFactory;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskCursorTypeHelper;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;

import java.util.HashMap;
import java.util.Map;

public class SingleGtasklistFragment extends SimpleCursorListFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Request codes route each picker or dialog result back into onActivityResult; all eight
	 * values are distinct.
	 */
	private static final int REQUEST_CODE_GTASKLIST = 30;
	private static final int REQUEST_CODE_EXECUTOR = 40;
	private static final int REQUEST_CODE_TIME = 50;
	private static final int REQUEST_CODE_PRIORITY = 60;
	private static final int REQUEST_CODE_DELETE = 70;
	
	private static final int REQUEST_CODE_EDIT = 0x64;
	
	private static final int REQUEST_CODE_OPEN_GTASK = 0x50;
	private static final int REQUEST_CODE_SELECT_OPETATION = 0x5a;
	
	/**
	 * Argument keys: a missing or zero group id makes initBaseData fail, and a missing list id
	 * becomes -1, which hides the overflow menu.
	 */
	public static final String GROUP_ID = "group_id";
	public static final String GTASKLIST_ID = "gtasklist_id";
	
	protected PullToRefreshLayout mRefreshLayout;
	
	protected long mGroupId;
	protected long mGtasklistId;
	
	private GTaskAttrSettingKit mSettingKit;
	private NewGtaskEditKit mEditKit;
	
	/**
	 * Set by beginCreateGtask and cleared by endCreateGtask; the attribute pickers and
	 * invokeCreateGtaskLoader write into it.
	 */
	private GtaskMeta.GtaskBuilder mGtaskBuilder;
	/**
	 * Finish states changed locally, keyed by task id; bindViewForList prefers these over cursor
	 * rows, and preChangeListCursor empties the map whenever a new cursor is swapped in.
	 */
	private final Map<Long, GtaskMeta> mModifiedMap = new HashMap<Long, GtaskMeta>();

	/**
	 * Kept across reloads so that preprocessLoadedCursor can copy the current fold state into each
	 * new wrapper.
	 */
	private RearFoldableCursor mFoldableCursor;
	
	protected MenuItem mMenuOverflow;
	private MenuItem mMenuComplete;
	
	private final Handler mHandler = new Handler();
	/**
	 * Pending delayed list reload; while it is non-null, GTASK_UPDATE events are ignored in
	 * onUpdate.
	 */
	private Runnable mModifyGtaskTimeTask;
	
	/**
	 * Its tag holds a Boolean recording whether the view is currently attached as a list header;
	 * prepareEmptyView and the divider binding read it.
	 */
	protected View mEmptyHeadView;
	
	/**
	 * While true, initContentData does not treat a missing list meta as an error; it turns false
	 * right after the first setup.
	 */
	private boolean mIsFirstEnter	= true;

	private GtasklistMeta mGtasklistMeta;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no group id the screen closes with a toast; otherwise views are built, the cached
		// meta is read, and a server pull starts, in that order.
		if (!initBaseData()) {
			UIUtilities.showToast(getYNoteActivity(), R.string.open_gtasklist_failed);
			finish();
		} else {
			initContentViews();
			initContentData();
			pullGtaskInList();
			mIsFirstEnter = false;
		}
	}
	
	@Override
	public void onUpdate(int action, BaseData baseData, boolean success) {
		// Each branch reacts to one manager result; loading dialogs opened before a request are
		// dismissed in the matching branch.
		switch (action) {
			// Sync finished: stop the pull animation, then reread the meta, which closes the
			// screen if the list is gone, then reload the tasks.
			case Consts.DATA_TYPE.GTASK_LIST_SYNC:
				mRefreshLayout.stopRefresh(success);
				YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
				initContentData();
				restartLoaderForList();
				break;
			case Consts.DATA_TYPE.GTASK_LIST_UPDATE_MAUNUL:
				YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
				if (success) {
					initContentData();
					UIUtilities.showToast(getYNoteActivity(), R.string.update_gtasklist_succeed);
				} else {
					UIUtilities.showToast(getYNoteActivity(), R.string.update_gtasklist_failed);
				}
				break;
			case Consts.DATA_TYPE.GTASK_LIST_UPDATE:
				if (success) {
					initContentData();
				}
				break;
			// Only a successful delete that returns a GtasklistMeta closes the screen; any other
			// outcome keeps it open with a failure toast.
			case Consts.DATA_TYPE.GTASK_LIST_DELETE:
				YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
				if (success && baseData != null && baseData instanceof GtasklistMeta) {
					UIUtilities.showToast(getYNoteActivity(), R.string.gtasklist_delete_success);
					finish();
				} else {
					UIUtilities.showToast(getYNoteActivity(), R.string.gtasklist_delete_failed);
				}
				break;
			// Reloads only for successful updates to tasks of this list; while a delayed reload is
			// pending it returns early, so super.onUpdate is skipped as well.
			case Consts.DATA_TYPE.GTASK_UPDATE:
				if (mModifyGtaskTimeTask == null) {
					if (success && baseData != null && baseData instanceof GtaskMeta
							&& ((GtaskMeta)baseData).getTasklistId() == mGtasklistId) {
						restartLoaderForList();
					}
				} else {
					return;
				}
				break;
			// Results are matched against the builder's target list, not mGtasklistId, and nothing
			// happens if no task is being created.
			case Consts.DATA_TYPE.GTASK_CREATE:
				YDocDialogUtils.dismissLoadingDialog(getYNoteActivity());
				if (baseData != null && mGtaskBuilder != null) {
					if (success 
							&& baseData instanceof GtaskMeta 
							&& ((GtaskMeta)baseData).getTasklistId() == mGtaskBuilder.getGtasklistId()) {
						// Clearing focus fires the focus listener, which runs endCreateGtask and
						// so empties the field and drops the builder.
						mEditKit.mEdit.clearFocus();
						UIUtilities.showToast(getYNoteActivity(), R.string.gtask_create_success);
						restartLoaderForList();
					} else if (!success && baseData instanceof RemoteErrorData) {
						RemoteErrorData errorData = (RemoteErrorData) baseData;
						// For failures the target list id travels as the error's extra data and is
						// unboxed from a Long; errors for other lists are not reported here.
						long gtasklistId = (Long) errorData.getExtraData();
						if (gtasklistId == mGtaskBuilder.getGtasklistId()) {
							if (errorData.getErrorType() == ServerException.ERROR_CODE.TASK_NUM_GT_LIMIT) {
								// Falls back to Group.DEFAULT_TASK_COUNT_LIMIT when the group is
								// not cached locally.
								Group group = mDataSource.getGroupById(mGroupId);
								new YNoteDialogBuilder(getYNoteActivity())
									.setTitle(R.string.gtask_num_gt_limit_title)
									.setMessage(StringUtils.formatString(R.string.gtask_num_gt_limit_msg
											, group != null ? group.getMaxTaskLimit() : Group.DEFAULT_TASK_COUNT_LIMIT))
									.setPositiveButton(R.string.ok, null)
									.show();
							} else {
								UIUtilities.showToast(getYNoteActivity(), R.string.gtask_create_failed);
							}
						}
					}
				}
				break;
		}
		// super.onUpdate runs for every action except the early return in the GTASK_UPDATE branch.
		super.onUpdate(action, baseData, success);
	}

	@Override
	public void onDestroy() {
		// Cancels the pending delayed reload so it cannot run after the fragment is destroyed.
		if (mModifyGtaskTimeTask != null) {
			mHandler.removeCallbacks(mModifyGtaskTimeTask);
		}
		super.onDestroy();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.single_gtasklist_fragment, container, false);
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.single_gtask_list_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    	// The complete item uses a custom action view, so its click is handled by a listener on
    	// the title TextView inside it rather than through onOptionsItemSelected.
    	mMenuOverflow = menu.findItem(R.id.menu_overflow);
    	mMenuComplete = menu.findItem(R.id.menu_complete);
    	TextView textView = (TextView) mMenuComplete.getActionView().findViewById(R.id.title);
    	textView.setText(R.string.menu_complete);
    	textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invokeCreateGtaskLoader();
			}
		});
    	// The menu starts in the non-editing state: overflow shown when a list id exists, complete
    	// button hidden.
    	hideCreateGtaskCompletedMenu();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.menu_overflow:
	    		// The chosen operation comes back through onActivityResult under
	    		// REQUEST_CODE_SELECT_OPETATION.
	    		showGtasklistOperationDialog();
	    		break;
	    	default:
	    		break;
    	}
		return super.onOptionsItemSelected(item);
	}
    
    protected void pullGtaskInList() {
    	// The dialog is dismissed in onUpdate when the GTASK_LIST_SYNC result arrives.
    	YDocDialogUtils.showLoadingDialog(getYNoteActivity());
    	mTaskManager.pullGtasklistWithGtask(mGroupId, mGtasklistId);
    }
    
    private void showGtasklistOperationDialog() {
    	GroupTaskUtils.showDialogSelectGtasklistOperation(this, REQUEST_CODE_SELECT_OPETATION);
    }
    
    private void hideCreateGtaskCompletedMenu() {
    	// Both items stay null until onCreateOptionsMenu runs; before that this does nothing, and
    	// onCreateOptionsMenu calls it again.
    	if (mMenuOverflow != null && mMenuComplete != null) {
    		// A list id of -1 means none was passed, so the rename and delete operations are not
    		// offered.
    		mMenuOverflow.setVisible(mGtasklistId != -1);
			mMenuComplete.setVisible(false);
    	}
    }
    
    /**
     * Used while the new-task field holds text: the overflow is swapped for a complete button that
     * submits the task.
     */
    private void showCreateGtaskCompletedMenu() {
    	if (mMenuOverflow != null && mMenuComplete != null) {
			mMenuOverflow.setVisible(false);
			mMenuComplete.setVisible(true);
    	}
    }
    
    private void tryToDeleteGtasklist() {
    	GroupTaskUtils.showDialogConfirmDelete(getString(R.string.confirm_delete_tasklist_permanently)
    		, getString(R.string.delete_tasklist), this, REQUEST_CODE_DELETE);
    }
    
    private void tryToEditGtasklist() {
    	// The current title prefills the rename dialog, or nothing if the meta is not cached.
    	GtasklistMeta meta = mDataSource.getGtasklistMeta(mGroupId, mGtasklistId);
    	GroupTaskUtils.showDialogGtaskTitleEdit(getString(R.string.rename_gtasklist)
    		, meta != null ? meta.getTitle() : null, this, REQUEST_CODE_EDIT);
    }
    
    private void onRenameGtasklist(String newName) {
    	YDocDialogUtils.showLoadingDialog(getYNoteActivity());
    	// The result arrives in onUpdate as GTASK_LIST_UPDATE_MAUNUL, which dismisses this dialog.
    	mTaskManager.pushGtasklistRenameUpdate(mGroupId, mGtasklistId, newName);
    }
    
    private void initContentViews() {
    	mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
    	mRefreshLayout.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
			@Override
			public boolean onRefresh() {
				return SingleGtasklistFragment.this.onPullToRefresh();
			}
		});
    	// When isGtasklistFixed is true the attribute bar hides its list picker.
    	mSettingKit = new GTaskAttrSettingKit(findViewById(R.id.setting_kit), isGtasklistFixed());
    	mInnerList.setOnItemClickListener(this);
    	initHeadViewsForList();
    	initViewForEditControl();
    	initEmptyView();
    }
    
    /**
     * The refresh animation is stopped in onUpdate when the GTASK_LIST_SYNC result arrives.
     */
    protected boolean onPullToRefresh() {
    	mTaskManager.pullGtasklistWithGtask(mGroupId, mGtasklistId);
    	return true;
    }
    
    private void initHeadViewsForList() {
    	// The new-task edit box is added as the first list header, so it scrolls with the tasks.
    	View kitView = getLayoutInflaterFromActivity().inflate(R.layout.group_task_top_edit_kit, mInnerList, false);
    	mInnerList.addHeaderView(kitView);
    	mEditKit = new NewGtaskEditKit(kitView);
    }
    
    private void initViewForEditControl() {
    	// While the field is focused, a touch down outside both the field and the attribute bar
    	// clears focus, which ends task creation, and consumes the event; other touches pass
    	// through. Raw coordinates and global visible rects both use screen space, so they can be
    	// compared directly.
    	findViewById(R.id.touchInterceptor).setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && mEditKit.mEdit.isFocused()) {
					Rect editRect = new Rect();
					mEditKit.mEdit.getGlobalVisibleRect(editRect);
					Rect toolRect = new Rect();
					mSettingKit.mView.getGlobalVisibleRect(toolRect);
					int rawX = (int) event.getRawX();
					int rawY = (int) event.getRawY();
	    			boolean isInEditRect = editRect.contains(rawX, rawY);
	    			boolean isInToolRect = toolRect.contains(rawX, rawY);
	    			if (!isInToolRect && !isInEditRect) {
	    				mEditKit.mEdit.clearFocus();
	    				return true;
	    			}
				}
				return false;
			}
		});
    }
    
    protected void initEmptyView() {
    	mEmptyHeadView = getLayoutInflaterFromActivity().inflate(R.layout.gtask_empty_view, mInnerList, false);
    	// Tag false: not yet attached as a header.
    	mEmptyHeadView.setTag(false);
    }
    
	private boolean initBaseData() {
        Bundle arguments = getArguments();
        mGroupId = arguments.getLong(GROUP_ID);
        // For example, group 12 with no list id gives mGroupId 12 and mGtasklistId -1 and returns
        // true; a missing group id reads as 0 and returns false.
        mGtasklistId = arguments.getLong(GTASKLIST_ID, -1);
        hideCreateGtaskCompletedMenu();
        return mGroupId != 0;
	}
	
	protected void initContentData() {
		mGtasklistMeta = mDataSource.getGtasklistMeta(mGroupId, mGtasklistId);
		// A missing meta after the first setup means the list is no longer stored locally, so the
		// screen closes.
		if (mGtasklistMeta == null && !mIsFirstEnter) {
			UIUtilities.showToast(getYNoteActivity(), R.string.open_gtasklist_failed);
			finish();
		} else {
			//reset title
			resetTitle();
		}
	}

	protected void resetTitle() {
		if (mGtasklistMeta != null) {
			// Lists holding 500 or more tasks get an extra icon beside the title.
			if (mGtasklistMeta.getTaskNum() >= 500) {
				getYNoteActivity().setYNoteTitle(mGtasklistMeta.getTitle(), 
						getResources().getDrawable(R.drawable.group_tasklist_full_icon));
			} else {
				getYNoteActivity().setYNoteTitle(mGtasklistMeta.getTitle());
			}
		} else {
			getYNoteActivity().setYNoteTitle(null);
		}
	}
    
    private void prepareEmptyView(boolean shouldShowEmptyView) {
    	// The tag keeps add and remove balanced: the header is added only when absent and removed
    	// only when present, so it is never attached twice.
    	boolean isEmptyViewShown = (Boolean) mEmptyHeadView.getTag();
    	if (shouldShowEmptyView && !isEmptyViewShown) {
    		// Added as a non-selectable header.
    		mInnerList.addHeaderView(mEmptyHeadView, null, false);
    		mEmptyHeadView.setTag(true);
    	}
    	if (!shouldShowEmptyView && isEmptyViewShown) {
    		mInnerList.removeHeaderView(mEmptyHeadView);
    		mEmptyHeadView.setTag(false);
    	}
    }
    
	@Override
	protected Loader<Cursor> getListLoader() {
		return new ListGtasksInGtasklistLoader(getActivity(), mGroupId, mGtasklistId);
	}
	
	@Override
	protected Cursor preprocessLoadedCursor(Cursor cursor) {
		// A null cursor from the loader is passed through unwrapped.
		if (cursor == null) {
			return null;
		} else {
			// The first load starts folded; later loads keep whatever fold state the user left.
			// The "count" extra gives how many trailing rows the wrapper can hide.
			boolean initFolded = mFoldableCursor == null ? true : mFoldableCursor.isFolded();
			int foldableCount = cursor.getExtras().getInt("count", 0);
			mFoldableCursor = new RearFoldableCursor(cursor, foldableCount, initFolded);
			return mFoldableCursor;
		}
	}
	
	@Override
	protected void preChangeListCursor(Cursor cursor) {
		super.preChangeListCursor(cursor);
		mModifiedMap.clear();
		// A "count_sum" of zero in the cursor extras shows the empty header; any other value
		// removes it.
		prepareEmptyView((cursor.getExtras().getInt("count_sum", 0) == 0) ? true : false);
	}
	
	@Override
	protected int getViewTypeCountForList() {
		return GroupTaskItemViewFactory.VIEW_TYPE_COUNT;
	}
	
	@Override
	protected int getItemViewTypeForList(Cursor cursor) {
		// Rows are either count dividers or tasks, which sets which of the factory's view types is
		// inflated.
		if (GroupTaskCursorTypeHelper.isCountDividerType(cursor)) {
			return GroupTaskItemViewFactory.VIEW_TYPE_COUNT_DIVIDER;
		} else {
			return GroupTaskItemViewFactory.VIEW_TYPE_TASK;
		}
	}
	
	@Override
	protected View newViewForList(Context context, Cursor cursor, ViewGroup parent) {
		return GroupTaskItemViewFactory.newInstance(getLayoutInflaterFromActivity(), getItemViewTypeForList(cursor), parent);
	}
	
	@Override
	protected void bindViewForList(View view, Context context, final Cursor cursor) {
		// The holder type stored in the view's tag by the factory decides the branch.
		Object object = view.getTag();
		if (object instanceof GroupTaskItemViewFactory.GtasklistCountDividerHolder) {
			CursorHelper cursorHelper = new CursorHelper(cursor);
			int foldableCount = cursorHelper.getInt("dummy_row_count");
			GroupTaskItemViewFactory.GtasklistCountDividerHolder holder = (GroupTaskItemViewFactory.GtasklistCountDividerHolder) object;
			holder.setData(foldableCount);
			holder.mText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the count from the wrapper current at click time, which may be newer
					// than the cursor this row was bound from; with nothing to fold the click does
					// nothing.
					int foldableCount = mFoldableCursor.getFoldableCount();
					if (foldableCount == 0) {
						return;
					}
					mFoldableCursor.switchFoldState();
					// getCount changes with the fold state, so the adapter must be told to redraw.
					notifyDataChangedForList();
					if (!mFoldableCursor.isFolded()) {
						//fold -> unfold
						mInnerList.setSelection(mFoldableCursor.getCount() - foldableCount - 3);
					}
				}
			});
			// The divider is hidden while the empty header is shown.
			view.setVisibility((Boolean) mEmptyHeadView.getTag() ? View.GONE : View.VISIBLE);
		} else {
			final GroupTaskItemViewFactory.GtaskItemHolder gtaskHolder = (GroupTaskItemViewFactory.GtaskItemHolder) object;
			GtaskMeta tempMeta = GtaskMeta.fromCursor(cursor);
			// A locally changed state wins over the cursor row until the next cursor swap clears
			// the map.
			GtaskMeta modifiedMeta = mModifiedMap.get(tempMeta.getId());
			if (modifiedMeta != null) {
				tempMeta = modifiedMeta;
			}
			final GtaskMeta meta = tempMeta;
			// The listener is detached before setData so that setting the checkbox of a recycled
			// view does not fire the previous row's listener and push an update.
			gtaskHolder.mCheckBox.setOnCheckedChangeListener(null);
			gtaskHolder.setData(meta);
			gtaskHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Takes the meta from the holder at event time, which is the task the view is
					// bound to now.
					GtaskMeta holderMeta = gtaskHolder.mMeta;
					holderMeta.setFinishedInCache(isChecked);
					// Caching before the redraw lets the row show the new state at once, before
					// the server push completes.
					mModifiedMap.put(holderMeta.getId(), holderMeta);
					notifyDataChangedForList();
					mTaskManager.pushGtaskFinishStatusUpdate(holderMeta.getGroupId(), holderMeta.getId()
							, holderMeta.isFinishedInCache());
				}
			});
		}
	}
	
	@Override
	protected boolean isItemEnableForList(Cursor cursor) {
		// Divider rows carry a "dummy_row_count" column; only rows without it are enabled and
		// clickable.
		return cursor.getColumnIndex("dummy_row_count") == -1;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only enabled rows, that is task rows, reach here; the detail screen's return is handled
		// under REQUEST_CODE_OPEN_GTASK.
		GroupTaskItemViewFactory.GtaskItemHolder holder = (GroupTaskItemViewFactory.GtaskItemHolder) view.getTag();
		GtaskMeta meta = holder.mMeta;
		GroupTaskUtils.intentOpenGtaskDetail(this, getActivity(), meta.getGroupId(), meta.getId()
				, REQUEST_CODE_OPEN_GTASK);
	}
	
	/**
	 * Always true here, so the list picker stays hidden and new tasks target mGtasklistId unless a
	 * subclass overrides this.
	 */
	protected boolean isGtasklistFixed() {
        return true;
	}
	
	private void onSettingTasklist() {
		// The builder's current target list is passed so the picker can show it as selected.
		GroupTaskUtils.intentSelectGtasklist(this, getActivity(), mGroupId, mGtaskBuilder.getGtasklistId()
				, REQUEST_CODE_GTASKLIST);
	}
	
	private void onSettingExecutor() {
		GroupTaskUtils.intentSelectGtaskExecutor(this, getActivity(), mGroupId
				, mGtaskBuilder.getExecutor(), REQUEST_CODE_EXECUTOR);
	}
	
	private void onSettingTime() {
		GroupTaskUtils.showDialogGtaskDatePick(mGtaskBuilder.getExpFinishTime(), this
				, REQUEST_CODE_TIME);
	}
	
	private void onSettingPriority() {
		GroupTaskUtils.intentSelectGtaskPriority(this, getActivity()
				, mGtaskBuilder.getPriority(), REQUEST_CODE_PRIORITY);
	}
	
	private void onDeleteGtasklist() {
		YDocDialogUtils.showLoadingDialog(getYNoteActivity());
		mTaskManager.deleteGtasklist(mGroupId, mGtasklistId);
	}

    /**
     * Attribute bar shown while a task is being created; each button opens a picker for one
     * builder field, and its selected state marks whether that field holds a value.
     */
    private class GTaskAttrSettingKit implements View.OnClickListener {
    	public final View mView;
    	public final View mTasklist;
    	public final View mExecutor;
    	public final View mTime;
    	public final View mPriority;

        public GTaskAttrSettingKit(View view, boolean isTasklistFixed) {
        	mView = view;
        	mTasklist = mView.findViewById(R.id.tasklist);
        	mExecutor = mView.findViewById(R.id.executor);
        	mTime = mView.findViewById(R.id.time);
        	mPriority = mView.findViewById(R.id.priority);
        	mTasklist.setOnClickListener(this);
        	mExecutor.setOnClickListener(this);
        	mTime.setOnClickListener(this);
        	mPriority.setOnClickListener(this);
        	// The list picker's box is removed from the layout when the target list is fixed.
        	mView.findViewById(R.id.tasklist_box).setVisibility(isTasklistFixed ? View.GONE : View.VISIBLE);
        }

		public void setTasklistSelected(boolean selected) {
			mTasklist.setSelected(selected);
		}

		public void setExecutorSelected(boolean selected) {
			mExecutor.setSelected(selected);
		}

		public void setTimeSelected(boolean selected) {
			mTime.setSelected(selected);
		}

		public void setPrioritySelected(boolean selected) {
			mPriority.setSelected(selected);
		}
		
		public void clearSelectedStates() {
			mTasklist.setSelected(false);
        	mExecutor.setSelected(false);
        	mTime.setSelected(false);
        	mPriority.setSelected(false);
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tasklist:
					onSettingTasklist();
					break;
				case R.id.executor:
					onSettingExecutor();
					break;
				case R.id.time:
					onSettingTime();
					break;
				case R.id.priority:
					onSettingPriority();
					break;
				default:
					break;
			}
		}

        public void setVisibility(boolean visible) {
        	mView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Wraps the header EditText: focus starts or ends creation, text toggles the menu, and any
     * editor action submits.
     */
    private class NewGtaskEditKit {
    	private final EditText mEdit;
    	
    	public NewGtaskEditKit(View view) {
    		mEdit = (EditText) view.findViewById(R.id.edit);
    		configEditListener();
    	}

		private void configEditListener() {
			mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						beginCreateGtask();
					} else {
						endCreateGtask();
					}
				}
			});
			mEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Empty text restores the overflow; any text shows the complete button
					// instead.
					if (s.length() == 0) {
						hideCreateGtaskCompletedMenu();
					} else {
						showCreateGtaskCompletedMenu();
					}
				}
			});
			mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Any IME action submits the task; returning true consumes it.
					invokeCreateGtaskLoader();
					return true;
				}
			});
		}
    }
	
	private void beginCreateGtask() {
		// An existing builder is reused, so attributes picked earlier are kept when focus returns.
		if (mGtaskBuilder == null) {
			mGtaskBuilder = new GtaskMeta.GtaskBuilder(mGroupId
					, mGtasklistId);
		}
		mSettingKit.setVisibility(true);
		showSoftKeyboard();
	}
	
	private void resumeCreateGtask() {
		showSoftKeyboard();
	}
	
	private void endCreateGtask() {
		// Dropping the builder discards every picked attribute; clearing the text fires
		// afterTextChanged, which restores the overflow menu.
		mGtaskBuilder = null;
		mEditKit.mEdit.setText("");
		mSettingKit.clearSelectedStates();
		mSettingKit.setVisibility(false);
		hideSoftKeyBoard();
	}
	
	private void showSoftKeyboard() {
		UIUtilities.showSoftKeyboard(getActivity(), mEditKit.mEdit);
	}
	
	private void hideSoftKeyBoard() {
		UIUtilities.hideSoftKeyboard(getActivity(), mEditKit.mEdit);
	}
	
	private void invokeCreateGtaskLoader() {
		// Without a network nothing is submitted and no loading dialog opens.
		if (!mYNote.checkNetworkAvailable()) {
			return;
		}
		// The title is trimmed, so whitespace-only input is rejected with a toast.
		String content = mEditKit.mEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			UIUtilities.showToast(getActivity(), R.string.gtask_name_empty_notice);
			return;
		}
		YDocDialogUtils.showLoadingDialog(getYNoteActivity());
		// The builder keeps its other attributes; the result is handled in onUpdate under
		// GTASK_CREATE.
		mGtaskBuilder.setTitle(content);
		mTaskManager.createGtask(mGtaskBuilder);
	}
	
	private void invokeModifyGtaskTimer() {
		if (mModifyGtaskTimeTask == null) {
			mModifyGtaskTimeTask = new Runnable() {
				@Override
				public void run() {
					restartLoaderForList();
					mModifyGtaskTimeTask = null;
				}
			};
		} else {
			mHandler.removeCallbacks(mModifyGtaskTimeTask);
		}
		mHandler.postDelayed(mModifyGtaskTimeTask, 3000);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_GTASKLIST:
				if (resultCode == Activity.RESULT_OK) {
					// An id of -1 means no list was chosen, so the tasklist indicator is turned
					// off.
					long gtasklistId = data.getLongExtra("identity", -1);
					mGtaskBuilder.setGtasklistId(gtasklistId);
					mSettingKit.setTasklistSelected(gtasklistId != -1 ? true : false);
				}
				// Runs on cancel too, so the keyboard comes back whenever a picker closes.
				resumeCreateGtask();
				restartLoaderForList();
				break;
			case REQUEST_CODE_EXECUTOR:
				if (resultCode == Activity.RESULT_OK) {
					String userId = data.getStringExtra("key_selected_userid");
					mGtaskBuilder.setExecutor(userId);
					mSettingKit.setExecutorSelected(TextUtils.isEmpty(userId) ? false : true);
				}
				resumeCreateGtask();
				break;
			case REQUEST_CODE_TIME:
				if (resultCode == Activity.RESULT_OK) {
					// A time of 0 means no due time and turns the time indicator off.
					long millis = data.getLongExtra("time", 0);
					mGtaskBuilder.setExpFinishTime(millis);
					mSettingKit.setTimeSelected(millis != 0 ? true : false);
				}
				resumeCreateGtask();
				break;
			case REQUEST_CODE_PRIORITY:
				if (resultCode == Activity.RESULT_OK) {
					// A missing extra keeps the current priority; any nonzero priority marks the
					// priority button as set.
					int priority = data.getIntExtra("identity"
							, mGtaskBuilder.getPriority());
					mGtaskBuilder.setPriority(priority);
					mSettingKit.setPrioritySelected(priority != 0 ? true : false);
				}
				resumeCreateGtask();
				break;
			case REQUEST_CODE_DELETE:
				if (resultCode == Activity.RESULT_OK) {
					onDeleteGtasklist();
				}
				break;
			case REQUEST_CODE_SELECT_OPETATION:
				if (resultCode == Activity.RESULT_OK && data != null) {
					int operation = data.getIntExtra("operation", 0);
					// 8738: delete the list, 4369: rename it
					if (operation == GroupTaskDialogUtils.SelectGtasklistOperationDialog.OPERATION_DELETE) {
						tryToDeleteGtasklist();
					} else if (operation == GroupTaskDialogUtils.SelectGtasklistOperationDialog.OPERATION_EDIT) {
						tryToEditGtasklist();
					}
				}
				break;
			case REQUEST_CODE_EDIT:
				if (resultCode == Activity.RESULT_OK) {
					Bundle bundle = data.getExtras();
					// Empty names are ignored, so no rename request is sent.
					String newName = bundle.getString("title");
					if (!TextUtils.isEmpty(newName)) {
						onRenameGtasklist(newName);
					}
				}
				break;
			case REQUEST_CODE_OPEN_GTASK:
				// The task may have changed on the detail screen, so the list reloads on any
				// return.
				restartLoaderForList();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Wraps a loaded cursor and, while folded, hides the last mFoldableCnt rows by shrinking
	 * getCount; rows before the cut keep their positions, so only trailing rows vanish.
	 */
	private static class RearFoldableCursor extends CursorWrapper {

		private boolean mIsFolded;
		private final int mFoldableCnt;

		public RearFoldableCursor(Cursor cursor, int foldableCnt, boolean initFlod) {
			super(cursor);
			mIsFolded = initFlod;
			mFoldableCnt = foldableCnt;
		}

		public void switchFoldState() {
			mIsFolded = !mIsFolded;
		}

		public boolean isFolded() {
			return mIsFolded;
		}
		
		@Override
		public int getCount() {
			// For example, 10 rows with 4 foldable give 6 while folded and 10 while unfolded.
			return super.getCount() - (mIsFolded ? mFoldableCnt : 0);
		}
		
		public int getFoldableCount() {
			return mFoldableCnt;
		}
	}
}
