/*
 * Browses a folder tree as a paged list, keeping a stack of LoadRecord entries from the root
 * folder down to the folder shown. Navigation happens in two phases: invokeDirGoInto or
 * goBackToParent stores a pending record and restarts the loader, getPagingListLoader loads that
 * record, and postChangeListCursor commits it to the stack once the new cursor arrives. Scrolling
 * saves the top record's position, so going back restores it. After each load the top folder is
 * checked against the data source; if it is gone, a background task rebuilds the path by title and
 * returns to the deepest folder it resolved.
 */
package com.youdao.note.fragment;

import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.youdao.corp.R;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.YdocUtils;

import java.util.Stack;

public abstract class YDocAbsBrowserFragment extends PagingCursorListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Holds the stack plus at most one pending move. Only recordState pushes or pops, so while a
     * load is running the stack still describes the folder shown before it.
     */
    private static class PathInfo {
        /**
         * 该Stack的第一个LoadRecord是根目录记录, 所以栈的总大小至少为 1
         */
        public Stack<LoadRecord> folderPath = new Stack<LoadRecord>();
        /**
         * 将要进入的LoadRecord, 只会保存一个
         */
        private LoadRecord goIntoRecord;

        /**
         * 将要返回上一级的LoadRecord, 只会保存一个
         */
        private LoadRecord goBackRecord;

        /**
         * 标识该次操作是否是进入或退出文件夹
         */
        private boolean justGoOrBack = false;

        /**
         * 返回实际上要被加载的LoadRecord
         *
         * @return
         */
        public LoadRecord getLoadingRecord() {
            // A pending back move wins over a pending go-into. Null means nothing is pending, and
            // callers then use the stack top.
            return goBackRecord != null ? goBackRecord : (goIntoRecord != null ? goIntoRecord : null);
        }

        public void setGoIntoRecord(LoadRecord intoRecord) {
            this.goIntoRecord = intoRecord;
        }

        public void resetPathInfo(Stack<LoadRecord> newPath) {
            this.folderPath = newPath;
            this.goIntoRecord = null;
            this.goBackRecord = null;
            this.justGoOrBack = false;
        }

        public LoadRecord getGoBackRecord() {
            int size = folderPath.size();
            // For a stack [root, A, B] this returns A. At the root (size 1) there is no parent, so
            // it returns null.
            return size > 1 ? folderPath.get(size - 2) : null;
        }

        /**
         * 保存需要加载的该文件夹的上一级目录
         *
         * @return 是否成功
         */
        public boolean setGoBackRecord() {
            goBackRecord = getGoBackRecord();
            return goBackRecord != null;
        }

        public boolean isJustGoOrBack() {
            return justGoOrBack;
        }

        /**
         * 更新当前Top记录的状态
         *
         * @param firstVisiableItem
         * @param page
         */
        public void updateTopRecord(int firstVisiableItem, int page) {
            // Called on every scroll, so the top record always holds the latest position. If this
            // folder is later loaded again as a back target, restartLoaderForList restores that
            // position.
            LoadRecord top = folderPath.peek();
            top.firstVisibleItem = firstVisiableItem;
            top.page = page;
        }

        /**
         * 在为了加载记录的状态的改变, 记录该次操作
         */
        public void recordState() {
            // Commits the pending move once a load has finished. justGoOrBack is true only when
            // the root boundary is crossed: popping down to size 1, or pushing while the size was
            // 1. Deeper moves, or nothing pending, leave it false.
            justGoOrBack = false;
            if (goBackRecord != null) {
                folderPath.pop();
                goBackRecord = null;
                if (folderPath.size() == 1) {
                    justGoOrBack = true;
                }
            } else if (goIntoRecord != null) {
                if (folderPath.size() == 1) {
                    justGoOrBack = true;
                }
                folderPath.add(goIntoRecord);
                goIntoRecord = null;
            }
        }

    }


    /**
     * One level of the browse path. updateTopRecord writes the scroll fields and
     * restartLoaderForList reads them back.
     */
    public static class LoadRecord {
        /**
         * 文件夹的Id
         */
        public String folderId;

        /**
         * 文件夹的名称
         */
        public String folderTitle;

        /**
         * 在ListView中的第一条可见记录的位置
         */
        public int firstVisibleItem;

        /**
         * 在ListView中的第一条可见记录的page
         */
        public int page;

        public LoadRecord(String folderId, String title, int firstVisibleItem, int page) {
            this.folderId = folderId;
            this.folderTitle = title;
            this.firstVisibleItem = firstVisibleItem;
            this.page = page;
        }
    }

    public static class ConflictSolvingDialog extends ProgressDialogFragment {

        public ConflictSolvingDialog() {
            super(false);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.ydoc_confict_solving);
        }


    }

    private class checkConsistencyTask extends AsyncTask<LoadRecord, Void, Stack<LoadRecord>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ChangeConflictDialogState(true);
        }

        /**
         * The Handler binds to the looper of the calling thread. The callers are AsyncTask
         * main-thread callbacks, so the dialog is shown or dismissed on a later main-thread
         * message, not inside the callback.
         */
        private void ChangeConflictDialogState(final boolean isShow) {
            // 通过Handler延后对话框的显示与关闭
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        showDialog(ConflictSolvingDialog.class);
                    } else {
                        dismissDialog(ConflictSolvingDialog.class);
                    }
                }
            });
        }

        @Override
        protected Stack<LoadRecord> doInBackground(LoadRecord... params) {
            Stack<LoadRecord> records = new Stack<LoadRecord>();
            // Records arrive root first. A non-constant folder whose id is missing is looked up by
            // title inside the id resolved for the level before it, and its id is rewritten in
            // place.
            String nextDirID = YdocUtils.getRootDirID();
            for (LoadRecord record : params) {
                if (!YdocUtils.isConstantEntryId(record.folderId)) {
                    if (mDataSource.getYDocEntryById(record.folderId) == null) {
                        YDocEntryMeta meta = mDataSource.getYDocEntryByTitle(nextDirID, record.folderTitle);
                        if (meta != null) {
                            record.folderId = meta.getEntryId();
                        } else {
                            // The first level that cannot be resolved ends the walk, so the result
                            // is the longest valid prefix. For [root, A, B] with B missing and no
                            // folder of that title under A, the result is [root, A].
                            break;
                        }
                    }
                }
                records.add(record); // 添加到新的栈中
                nextDirID = record.folderId;
            }
            return records;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mConsTask = null;
            ChangeConflictDialogState(false);
        }

        @Override
        protected void onPostExecute(Stack<LoadRecord> result) {
            super.onPostExecute(result);
            mConsTask = null;
            ChangeConflictDialogState(false);
            // A shorter result means the path was cut, and the user is told about it.
            final boolean success = result.size() >= mPathInfo.folderPath.size();
            if (!success) {
                UIUtilities.showToastInService(getActivity(), R.string.ydoc_dir_conflict_notice);
            }
            if (result.isEmpty()) {
                finish();
            } else {
                // Duplicating the top lets goBackToParent do the reload. [root, A] becomes [root,
                // A, A], the back target is A, and A is loaded at its saved scroll position;
                // recordState then pops the copy, leaving [root, A]. An empty result instead
                // closes the screen.
                result.add(result.peek());
                mPathInfo.resetPathInfo(result);
                goBackToParent();
            }
        }
    }

    /**
     * 表示当前所浏览的文件夹路径信息
     */
    protected PathInfo mPathInfo = new PathInfo();

    /**
     * 返回当前正在浏览的文件夹的状态信息
     *
     * @return LoadRecord
     */
    protected final LoadRecord getCurrentPathRecord() {
        return mPathInfo.folderPath.peek();
    }

    /**
     * 进入某个文件夹
     */
    protected final void invokeDirGoInto(LoadRecord nextDir) {
        mPathInfo.setGoIntoRecord(nextDir);
        restartLoaderForList();
    }


    /**
     * 返回是否正在浏览云文件的根目录, 如果在根目录, 那么路径深度应该为1
     *
     * @return
     */
    public final boolean isInEntryDirectory() {
        return mPathInfo.folderPath.size() == 1;
    }

    /**
     * 返回是否与上一次数据加载相比, 只是进入或退出了某个目录
     *
     * @return
     */
    protected final boolean isJustGoOrBackToEntry() {
        return mPathInfo.isJustGoOrBack();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stack is still empty here, so recordState pushes the start record directly and
        // leaves justGoOrBack false.
        mPathInfo.setGoIntoRecord(getInitPathRecord());
        mPathInfo.recordState();
    }

    private checkConsistencyTask mConsTask;


    protected abstract LoadRecord getInitPathRecord();

    /**
     * 开始按照mPathInfo信息加载文件列表时初始化一些状态信息
     */
    @Override
    protected void restartLoaderForList() {
        // 根据当前的PathInfo的状态初始化当前页面的状态
        LoadRecord targetRecord = mPathInfo.getLoadingRecord();
        // Restores the pending folder's saved first visible item and page before reloading. With
        // nothing pending, the page state is left as it is.
        if (targetRecord != null) {
            setPageState(targetRecord.firstVisibleItem, targetRecord.page);
        }
        super.restartLoaderForList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initContentData();
        initContentViews();
        initLoaderForList();
        mInnerList.setOnItemClickListener(this);
        mInnerList.setOnItemLongClickListener(this);
        setHasOptionsMenu(true);
    }


    public void resetBrowserPath() {
        if (isAdded()) {
            // At the root with nothing pending there is nothing to reset. Otherwise a fresh
            // PathInfo holding only the start record replaces the path and drops any pending move.
            final boolean isInRoot = isInEntryDirectory() && mPathInfo.getLoadingRecord() == null;
            if (!isInRoot) {
                mPathInfo = new PathInfo();
                mPathInfo.setGoIntoRecord(getInitPathRecord()); // 重新加载
                mPathInfo.recordState();
                restartLoaderForList();
            }
        }
    }


    protected void initContentData() {
    }

    protected void initContentViews() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        mPathInfo.updateTopRecord(firstVisibleItem, getCurrentPage());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        YNoteActivity activity = getYNoteActivity();
        final boolean inEntryDir = isInEntryDirectory();
        if (needShowTitleOnActionBar()) {
            if (!inEntryDir) {
                // Below the root the icon becomes an up arrow. postChangeListCursor invalidates
                // the menu when the root is entered or left, so this code runs again.
                activity.getActionBar().setIcon(R.drawable.home_up_arrow);
            }
            setCurDirTitleOnActionBar();
        }
        if (activity instanceof MainActivity) {
        }
    }

    private void setCurDirTitleOnActionBar() {
        final LoadRecord currentPathRecord = getCurrentPathRecord();
        if (currentPathRecord.folderTitle != null) {
            getYNoteActivity().setYNoteTitle(currentPathRecord.folderTitle);
        }
    }

    @Override
    public boolean onHomePressed() {
        return onBackPressed();
    }

    @Override
    protected final Loader<Cursor> getPagingListLoader(int page) {
        LoadRecord loadRecord = mPathInfo.getLoadingRecord();
        if (loadRecord == null) {
            loadRecord = mPathInfo.folderPath.peek();
        }
        return getYDocListLoader(loadRecord, page);
    }

    /**
     * 由子类返回加载指定目录所需的Loader实例
     *
     * @param loadRecord
     * @param begin
     * @return
     */
    protected abstract Loader<Cursor> getYDocListLoader(LoadRecord loadRecord, int begin);

    /**
     * @see com.youdao.note.fragment.PagingCursorListFragment#postChangeListCursor()
     */
    @Override
    protected void postChangeListCursor() {
        // Must run first, because the consistency check and the title update both read the stack
        // top, which only now is the folder just loaded.
        mPathInfo.recordState(); // 记录当前的加载状态

        // 检查当前加载目录的一致性
        LoadRecord pathRecord = mPathInfo.folderPath.peek();
        checkConsistencyAfterLoading(pathRecord);

        // 更新 ActionBar 的内容
        if (needShowTitleOnActionBar()) {
            // Crossing the root changes the icon, so the whole menu is rebuilt. Otherwise only the
            // title is refreshed, and only while the fragment is visible.
            if (mPathInfo.isJustGoOrBack()) { //是进入或者退出了某一个目录去更新 ActionBar 的内容
                getActivity().invalidateOptionsMenu();
            } else if (isVisible()) { //在当前目录下去更新 ActionBar 的内容
                setCurDirTitleOnActionBar();
            }
        }

        super.postChangeListCursor();
    }


    protected boolean needShowTitleOnActionBar() {
        return true;
    }

    /**
     * 当切换目录时确保目录的一致性, 如果目录已经发生变化, 那么修改目录状态路径列表
     *
     * @param pathRecord 当前正在展示的文件类型的栈顶记录
     */
    private void checkConsistencyAfterLoading(LoadRecord pathRecord) {
        // Constant entries are not checked. A folder that still exists only has its title
        // refreshed, in case it was renamed.
        if (!YdocUtils.isConstantEntryId(pathRecord.folderId)) {
            YDocEntryMeta folderEntry = mDataSource.getYDocEntryById(pathRecord.folderId);
            if (folderEntry != null) {
                pathRecord.folderTitle = folderEntry.getName(); //更新当前的文件夹标题
            } else {
                // 目录已不存在, 异步修正路径
                LoadRecord[] paths = new LoadRecord[mPathInfo.folderPath.size()];
                mPathInfo.folderPath.toArray(paths);
                mConsTask = new checkConsistencyTask();
                mConsTask.execute(paths);
            }
        }
    }

    /**
     * 拦截返回键事件, 处理返回到上一层目录中的事件
     */
    @Override
    public boolean onBackPressed() {
        // 如果还有上一级目录则返回上一级, 否则交给父类处理
        return !goBackToParent() ? super.onBackPressed() : true;
    }

    /**
     * 返回到父级目录
     */
    protected final boolean goBackToParent() {
        // 返回上一级文件夹, 否则直接返回
        boolean isNeedBackFolder = mPathInfo.setGoBackRecord();
        // Only a found parent triggers a reload. Otherwise false lets onBackPressed hand the event
        // to the superclass.
        if (isNeedBackFolder) {
            restartLoaderForList();
        }
        return isNeedBackFolder;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConsTask != null) {
            // With the task cancelled, onCancelled runs instead of onPostExecute; it clears
            // mConsTask and dismisses the dialog.
            mConsTask.cancel(true);
        }
    }
}
