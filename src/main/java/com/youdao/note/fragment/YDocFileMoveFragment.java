/*
 * Lets the user pick a destination folder, either to move one entry there or only to return the
 * chosen folder id to the caller. Folders are browsed through the base class's path stack. The
 * base onActivityCreated calls initContentData before it creates the loader, so the moved entry id
 * and the folder filter are ready for getYDocListLoader. Opening a folder pushes it through
 * invokeDirGoInto, and "select here" acts on the folder at the top of the stack. Folders created
 * here are added to the selection collection, which goes back in the result once any folder was
 * created.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.youdao.corp.R;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.SelectFolderEntryCollection;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.fragment.dialog.NeedLoginDialog;
import com.youdao.note.loader.YDocFolderEntryListLoader;
import com.youdao.note.logic.YDocEntryOperator;
import com.youdao.note.ui.config.YDocItemViewFactory;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.note.YdocUtils;

public class YDocFileMoveFragment extends YDocAbsBrowserFragment implements View.OnClickListener, BroadcastConfig.BroadcastCallback {

    private YDocEntryOperator mEntryOperator;
    private String mMovedEntryId;
    private boolean mJustSelect;
    /**
     * Read from the arguments and possibly null. It is passed to the loader and, after a folder is
     * created, returned in the result.
     */
    private SelectFolderEntryCollection mSelectCollection;
    // 是否新建过文件夹
    private boolean mNewFolderFlag = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getYNoteActivity().setYNoteTitle(getString(R.string.select_move_position));
        // With the options menu disabled, the base onCreateOptionsMenu, with its up-arrow
        // handling, is not called for this fragment.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ydoc_file_move_fragment, container, false);
    }

    @Override
    protected LoadRecord getInitPathRecord() {
        // Starts at the root with no title, first item 0 and page 1. Opened folders use the same 0
        // and 1.
        return new LoadRecord(YdocUtils.getRootDirID(), null, 0, 1);
    }

    @Override
    protected void initContentData() {
        Bundle bundle = getArguments();
        mMovedEntryId = bundle.getString("moved_entry_id");
        // When false, "select here" moves the entry instead of returning the folder id.
        mJustSelect = bundle.getBoolean("justSelect", false);
        mEntryOperator = new YDocEntryOperator(this);
        mSelectCollection = (SelectFolderEntryCollection) bundle.getSerializable("select_folder_filter");
        super.initContentData();
    }

    @Override
    protected void initContentViews() {
        findViewById(R.id.select_here).setOnClickListener(this);
        findViewById(R.id.new_folder).setOnClickListener(this);
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return new BroadcastConfig().addConfig("com.youdao.note.action.NEW_ENTRY_SAVED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.youdao.note.action.NEW_ENTRY_SAVED".equals(action)) {
            boolean bool = intent.getBooleanExtra("operate_entry_is_dir", false);
            // Only new folders count, and only when a collection exists and is not in select mode;
            // the folder is recorded under its parent's id. The list is refreshed for every such
            // broadcast.
            if (bool && null != mSelectCollection && !mSelectCollection.getSelectMode()) {
                String newFolderEntryId = intent.getStringExtra("operate_entry_id");
                if (!TextUtils.isEmpty(newFolderEntryId)) {
                    mSelectCollection.add(mDataSource.getYDocEntryById(newFolderEntryId).getParentId(), newFolderEntryId);
                    if (!mNewFolderFlag) {
                        mNewFolderFlag = true;
                    }
                }
            }
            notifyListLoaderChange();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object holderObj = view.getTag();
        if (holderObj instanceof YDocItemViewFactory.SimpleHolder) {
            YDocItemViewFactory.SimpleHolder holder = (YDocItemViewFactory.SimpleHolder) holderObj;
            // The operator decides whether the tapped entry can be opened. Only its callback
            // pushes the folder, with the scroll position reset to item 0 of page 1.
            mEntryOperator.performOperation(getCurrentPathRecord().folderId, holder.mEntryMeta,
                    YDocEntryOperator.OP_OPEN, new YDocEntryOperator.OperateCallback() {
                        @Override
                        public void operateEntry(YDocEntryMeta entryMeta) {
                            invokeDirGoInto(new LoadRecord(entryMeta.getEntryId(), entryMeta.getName(), 0, 1));
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_folder:
                onNewFolderClick(v);
                break;
            case R.id.select_here:
                // Uses the folder committed at the stack top, which is the one whose contents are
                // shown.
                String targetDirId = getCurrentPathRecord().folderId;
                if (!mJustSelect) {
                    moveTo(targetDirId);
                } else {
                    Intent intent = new Intent();
                    // In select-only mode the chosen folder id goes back under the same key that
                    // the arguments use for the moved entry.
                    intent.putExtra("moved_entry_id", targetDirId);
                    // 新建过文件夹时才返回选择集合
                    if (mNewFolderFlag) {
                        intent.putExtra("new_folders_after_select_all", mSelectCollection);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // 新建过文件夹时, 返回时通过intent把选择集合交回宿主
        if (mNewFolderFlag) {
            // The result is set before super runs. If super only goes up a folder, the result
            // stays set until the screen actually closes.
            Intent intent = new Intent();
            intent.putExtra("new_folders_after_select_all", mSelectCollection);
            setResult(Activity.RESULT_CANCELED, intent);
        }
        return super.onBackPressed();
    }

    private void onNewFolderClick(View v) {
        if (mYNote.isLogin()) {
            // The folder is created inside the folder shown, and the broadcast that follows
            // refreshes the list.
            YDocDialogUtils.showFolderCreateDialog(getYNoteActivity(), getCurrentPathRecord().folderId);
        } else {
            showDialog(NeedLoginDialog.class);
        }
    }

    @Override
    protected void bindViewForList(View view, Context context, Cursor cursor) {
        YDocEntryMeta entryMeta = YDocEntryMeta.fromCursor(cursor);
        YDocItemViewFactory.SimpleHolder simpleHolder = (YDocItemViewFactory.SimpleHolder) view.getTag();
        simpleHolder.setData(entryMeta, false);
    }

    @Override
    protected View newViewForList(Context context, Cursor cursor, ViewGroup parent) {
        return YDocItemViewFactory.newInstance(getLayoutInflaterFromActivity(), 0, parent);
    }

    private boolean isEncryptedDir(NoteBook dir) {
        boolean ret = false;
        // A null notebook counts as unencrypted. Otherwise it counts as encrypted if its own flag
        // is set or, looked up as an entry, if any ancestor up to the root is encrypted.
        if (dir != null)
            ret = dir.isEncrypted();
        // 在Ydoc中，父文件夹加密时，其下的文件也加密
        if (!ret && dir != null) {
            YDocEntryMeta docEntryMeta = mDataSource.getYDocEntryById(dir.getNoteBookId());
            if (docEntryMeta != null) {
                ret = YdocUtils.checkHasEncryptParentToRoot(mDataSource, docEntryMeta);
            }
        }
        return ret;
    }

    private void moveTo(final String targetDirId) {
        YDocEntryMeta resultDocEntryMeta = mDataSource.getYDocEntryById(mMovedEntryId);
        NoteBook srcDir = mDataSource.getNoteBookById(resultDocEntryMeta.getParentId());
        NoteBook dstDir = mDataSource.getNoteBookById(targetDirId);
        // 源文件夹加密、目标文件夹未加密且要移动的文件本身未加密时, 先弹框确认再移动
        if (this.isEncryptedDir(srcDir) && !this.isEncryptedDir(dstDir) && !resultDocEntryMeta.isEncrypted()) {
            // Moving an unencrypted entry from an encrypted folder to an unencrypted one needs
            // confirmation. The tip starts with the target's title, or with nothing when the
            // target is not found as a notebook.
            String tip = (dstDir != null ? dstDir.getTitle() : "") + getResources().getString(R.string.move_out_of_encrypt_notebook);
            YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
            builder.setMessage(tip)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button moves; cancel leaves the picker open.
                            // Either branch ends with OK on success or CANCELED on failure, then
                            // finishes.
                            if (YdocUtils.moveYDocEntry(mMovedEntryId, targetDirId)) {
                                UIUtilities.showToast(getActivity(), R.string.ydoc_move_success);
                                setResult(Activity.RESULT_OK, null);
                            } else {
                                UIUtilities.showToast(getActivity(), R.string.ydoc_move_failed);
                                setResult(Activity.RESULT_CANCELED, null);
                            }
                            finish();
                        }
                    }).create().show();
        } else {
            if (YdocUtils.moveYDocEntry(mMovedEntryId, targetDirId)) {
                UIUtilities.showToast(getActivity(), R.string.ydoc_move_success);
                setResult(Activity.RESULT_OK, null);
            } else {
                UIUtilities.showToast(getActivity(), R.string.ydoc_move_failed);
                setResult(Activity.RESULT_CANCELED, null);
            }
            finish();
        }
    }

    @Override
    protected Loader<Cursor> getYDocListLoader(LoadRecord loadRecord, int begin) {
        //加载文件夹类型的条目
        return new YDocFolderEntryListLoader(getActivity(), loadRecord.folderId, begin, mSelectCollection, mMovedEntryId);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The entry operator sees the result first, and super runs either way.
        if (!mEntryOperator.onActivityResult(requestCode, resultCode, data)) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
