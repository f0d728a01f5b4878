/*
 * A folder browser over the user's own documents, used to pick files for import into the group
 * passed in the launching intent under "group". Tapping a folder opens it through the entry
 * operator and moves the list into it. Tapping a file toggles its entry id in the inner selection
 * set, and the list binder reads that set back so recycled rows show the right check state. The
 * options menu is rebuilt only when the selection goes from empty to non-empty or back; while it
 * is non-empty the menu offers an import action that hands the selected ids to the convert helper.
 * Pulling down starts a sync, and a finished sync reloads the list.
 */
package com.youdao.note.fragment.group;

import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.fragment.YDocAbsBrowserFragment;
import com.youdao.note.loader.YDocListNonDirtryFileInDirLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.YDocEntryOperator;
import com.youdao.note.logic.group.MultiYDocConvertIntoGroupHelper;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.YDocItemViewFactory;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.SyncNotifyPullToRefreshLayout;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.util.HashSet;
import java.util.Set;

public class GroupConvertYDocFragment extends YDocAbsBrowserFragment {

    /**
     * Shows the title of the folder being listed; postChangeListCursor keeps it current.
     */
    private TextView mCurPath;

    /**
     * Holds the ids of the chosen files; onItemClick, bindViewForList and onCreateOptionsMenu all
     * read or change this one instance.
     */
    private SelectionManager mSelectionManager;

    private YDocEntryOperator mEntryOperator;

    private MultiYDocConvertIntoGroupHelper mConvertHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_convert_ydoc, container, false);
        return view;
    }

    @Override
    protected void initContentViews() {
        super.initContentViews();
        mCurPath = (TextView) findViewById(R.id.current_path);

        // Pulling down records the action in both logs, and the listener returns whatever
        // startSync reports.
        SyncNotifyPullToRefreshLayout refreshView = (SyncNotifyPullToRefreshLayout) findViewById(R.id.refresh_layout);
        refreshView.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
            @Override
            public boolean onRefresh() {
                mLogRecorder.addPullDownSyncTimes();
                mLogReporter.addLog(LogType.ACTION, "PullDownSync");
                return getDelegate(SyncbarDelegate.class).startSync(true);
            }
        });

        // Lets sync notifications from the sync bar delegate reach the pull-to-refresh layout.
        getDelegate(SyncbarDelegate.class).registerNotifyListener(refreshView);
    }

    @Override
    protected void initContentData() {
        super.initContentData();
        mEntryOperator = new YDocEntryOperator(this);
        mSelectionManager = new SelectionManager();
        // The import target comes from the intent; without it the fragment finishes and
        // mConvertHelper is never created.
        final Group group = (Group) (getIntent().getSerializableExtra("group"));
        if (group == null) {
            finish();
        } else {
            mConvertHelper = new MultiYDocConvertIntoGroupHelper(this, group);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag();
        if (tag instanceof YDocItemViewFactory.BaseHolder) {
            final YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) tag;
            // Folders are not selectable; opening one pushes a new LoadRecord with the folder's id
            // and name and the same trailing 0 and 1 used for the root record.
            if (holder.mEntryMeta.isDirectory()) {
                // 是文件夹，继续浏览
                mEntryOperator.performOperation(getCurrentPathRecord().folderId, holder.mEntryMeta,
                        YDocEntryOperator.OP_OPEN, new YDocEntryOperator.OperateCallback() {
                            @Override
                            public void operateEntry(YDocEntryMeta meta) {
                                invokeDirGoInto(new LoadRecord(meta.getEntryId(), meta.getName(), 0, 1));
                            }
                        });
            } else {
                // 是文件，切换选中状态
                Boolean isSelected = mSelectionManager.AddOrRemoveSelectedItems(holder.mEntryMeta.getEntryId());
                // The toggle returns the new state, so only this row's holder is updated and no
                // list rebind is needed.
                holder.updateSelection(isSelected);
            }
        }
    }

    @Override
    protected LoadRecord getInitPathRecord() {
        // Browsing starts at the root folder, titled with the root_dir_name string.
        return new LoadRecord(YdocUtils.getRootDirID(), getString(R.string.root_dir_name),
                0, 1);
    }

    @Override
    protected int getViewTypeCountForList() {
        return YDocItemViewFactory.VIEW_TYPE_COUNT;
    }

    /**
     * The row type is chosen from the cursor's is_directory and name columns. A folder gets
     * VIEW_TYPE_SIMPLE with no selection control. A file whose name FileUtils.isImage accepts gets
     * the image select type, and any other file gets the simple select type. newViewForList uses
     * the same choice, so the count returned above must cover all three.
     */
    @Override
    protected int getItemViewTypeForList(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        Boolean isDir = helper.getBoolean("is_directory");
        String title = helper.getString("name");
        // 0: 文件夹, 4: 图片, 3: 普通文件
        return isDir ? YDocItemViewFactory.VIEW_TYPE_SIMPLE
                : FileUtils.isImage(title) ? YDocItemViewFactory.VIEW_TYPE_IMAGE_SELECT : YDocItemViewFactory.VIEW_TYPE_SIMPLE_SELECT;
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The import entry exists only while something is selected; AddOrRemoveSelectedItems
        // invalidates the menu on the empty/non-empty transitions so this method runs again.
        if (mSelectionManager.hasSelections()) {
            inflater.inflate(R.menu.custom_edit_menu, menu);
            TextView title = (TextView) menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.title);
            title.setText(R.string.import_to);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The helper receives an array copy of the current ids, and the rows are then
                    // rebound.
                    mConvertHelper.convertIntoGroup(mSelectionManager.getSelections());
                    mInnerAdapter.notifyDataSetChanged();
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected Loader<Cursor> getYDocListLoader(LoadRecord record, int count) {
        // The loader is built from the folder id of the record being shown and the requested
        // count.
        return new YDocListNonDirtryFileInDirLoader(getActivity(), record.folderId, count);
    }

    @Override
    protected View newViewForList(Context context, Cursor cursor, ViewGroup parent) {
        return YDocItemViewFactory.newInstance(getLayoutInflaterFromActivity(), getItemViewTypeForList(cursor), parent);
    }

    @Override
    protected void bindViewForList(View view, Context context, Cursor cursor) {
        // Each bind asks the selection set about this entry's id, so a recycled view never keeps
        // another row's check state.
        final YDocEntryMeta meta = YDocEntryMeta.fromCursor(cursor);
        final YDocItemViewFactory.BaseHolder holder = (YDocItemViewFactory.BaseHolder) view.getTag();
        holder.setData(meta, mSelectionManager.hasItemSelected(meta.getEntryId()));
    }

    @Override
    protected boolean needShowTitleOnActionBar() {
        return false;
    }

    @Override
    protected void postChangeListCursor() {
        super.postChangeListCursor();
        final LoadRecord curRecord = getCurrentPathRecord();
        // A record with no folder title leaves the previous path text in place.
        if (curRecord.folderTitle != null) {
            mCurPath.setText(curRecord.folderTitle);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The entry operator is asked first and the convert helper only if the operator did not
        // handle the code; the parent class always sees the result as well.
        if (mEntryOperator.onActivityResult(requestCode, resultCode, data)) {
            // 操作结果
        } else if (mConvertHelper.onActivityResult(requestCode, resultCode, data)) {
            // 选择导入到哪个小组的结果
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUpdate(int type, BaseData data, boolean success) {
        switch (type) {
            // A finished sync reloads the list so newly synced entries appear; all other update
            // types go only to the parent class.
            case Consts.DATA_TYPE.SYNC_FINISH:
                notifyListLoaderChange();
                break;
            default:
                break;
        }
        super.onUpdate(type, data, success);
    }

    /**
     * Keeps selected entry ids in a HashSet, so a repeated id is stored once and getSelections
     * returns ids in no fixed order.
     */
    private class SelectionManager {
        private Set<String> mSelecteItems = new HashSet<String>();

        public boolean hasSelections() {
            return !mSelecteItems.isEmpty();
        }

        public String[] getSelections() {
            String[] selectionArray = new String[mSelecteItems.size()];
            mSelecteItems.toArray(selectionArray);
            return selectionArray;
        }

        public boolean hasItemSelected(String entryId) {
            return mSelecteItems.contains(entryId);
        }

        // 已选中则移出选中列表，否则加入选中列表
        public boolean AddOrRemoveSelectedItems(String entryId) {
            boolean isItemSelected;
            if (hasItemSelected(entryId)) {
                mSelecteItems.remove(entryId);
                isItemSelected = false;
                if (mSelecteItems.isEmpty()) {
                    // 重新绘制界面
                    getActivity().invalidateOptionsMenu();
                }

            } else {
                // 未选中，则需要将它加入列表中
                boolean isOrignalHasNoSelectItems = mSelecteItems.isEmpty();
                mSelecteItems.add(entryId);
                isItemSelected = true;
                // 原始是没有任何选中项
                if (isOrignalHasNoSelectItems) {
                    // 重新绘制界面
                    getActivity().invalidateOptionsMenu();
                }
            }
            updateSelectionHint();
            return isItemSelected;
        }


        private void updateSelectionHint() {
            String title = getString(R.string.group_import_ydoc_title);
            // With two ids selected the title becomes the import title followed by "(2)"; with
            // none it is the bare title.
            int count = mSelecteItems.isEmpty() ? 0 : mSelecteItems.size();

            if (count != 0) {
                // 有选择
                title = title + "(" + count + ")";
            }
            getYNoteActivity().setYNoteTitle(title);
        };

    }
}
