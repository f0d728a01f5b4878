/*
 * Moves a set of document entries into a target folder and reports true only when every one moved.
 * innerRun reads the entries from the local data source, either the selected ids or the children
 * of a parent folder with the selection passed to the query, and records their ids as pending.
 * startMovingEntries then moves each entry and removes it from the pending set when the move
 * succeeds.
 */
package com.youdao.note.task;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.SelectFolderEntryCollection;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 移动note到新的dir
 * <br></br><br></br>
 */
public class MoveYDocEntryTask
        extends AsyncTaskWithExecuteResult<Void, Void, Boolean>
        implements Consts.DATA_TYPE {

    private String targetDirId;
    private Set<String> todoList;
    private SelectFolderEntryCollection selectCollection;
    private List<YDocEntryMeta> moveItemList;

    public MoveYDocEntryTask(SelectFolderEntryCollection sc, String targetDirId) {
        this.targetDirId = targetDirId;
        selectCollection = sc;
        todoList = new HashSet<>();
        moveItemList = new ArrayList<>();
    }

    @Override
    protected Boolean innerRun(Void... params) throws Exception{
        YNoteApplication application = YNoteApplication.getInstance();
        DataSource dataSource = application.getDataSource();
        Cursor cursor;
        // In select mode the selection lists the entries to move; otherwise every child of the
        // parent folder is read, with the selection passed to that query.
        if (selectCollection.getSelectMode()) {
            cursor = dataSource.getYDocEntryByIdSet(selectCollection.getSelectEntries());
        } else {
            cursor = dataSource.getYDocEntriesByParentId(selectCollection.getParentId(), -1, selectCollection.getSelectEntries());
        }
        YDocEntryMeta.fillListFromCursor(cursor, moveItemList);
        // Pending ids are kept in a set, so an entry listed twice counts once.
        for (YDocEntryMeta meta : moveItemList) {
            todoList.add(meta.getEntryId());
        }
        return startMovingEntries();
    }

    private boolean startMovingEntries() {
        for (YDocEntryMeta entryMeta : moveItemList) {
            L.d(this, entryMeta.getName() + " is moving.");
            // A failed move is not retried; the entry stays pending and makes the result false.
            if (YdocUtils.moveYDocEntry(entryMeta.getEntryId(), targetDirId)) {
                todoList.remove(entryMeta.getEntryId());
                L.d(this, entryMeta.getName() + " moved successfully.");
            }
        }
        if (todoList.isEmpty()) {
            L.d(this, "move done.");
            return true;
        } else {
            YNoteApplication application = YNoteApplication.getInstance();
            DataSource dataSource = application.getDataSource();
            // Each id that is still pending is looked up again only to log its name.
            for (String entry : todoList) {
                L.e(this, dataSource.getYDocEntryById(entry).getName() + " move failed.");
            }
            return false;
        }
    }

    @Override
    protected Boolean syncExecute() {
        // Runs the move on the calling thread, then the post-execute step, and returns the same
        // result.
        Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }

    /**
     * Nothing extra is done on success or failure; the returned boolean is the only outcome.
     */
    @Override
    protected void onSucceed(Boolean value) {
    }

    @Override
    protected void onFailed(Exception throwable) {

    }
}
