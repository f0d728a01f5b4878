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

public class DeleteYDocEntryTask extends AsyncTaskWithExecuteResult<Void, Void, Boolean> implements Consts.DATA_TYPE {
    private SelectFolderEntryCollection selectCollection;

    public DeleteYDocEntryTask(SelectFolderEntryCollection selectCollection) {
        this.selectCollection = selectCollection;
        // The pending set lives for the whole task and is filled during startDeleteEntries.
        this.todoList = new HashSet<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Boolean syncExecute() {
        // Runs the work inline and then the result callbacks, which do nothing here.
        final Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }

    @Override
    protected void onSucceed(Boolean isSuccess) {
    }

    @Override
    protected void onFailed(Exception e) {
    }

    @Override
    protected Boolean innerRun(Void... voids) throws Exception {
        return startDeleteEntries();
    }

    private Set<String> todoList;

    private boolean startDeleteEntries() {
        final DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        Cursor cursor;
        if (selectCollection.getSelectMode()) {
            cursor = dataSource.getYDocEntryByIdSet(
                    selectCollection.getSelectEntries());
        } else {

            // In non-select mode the parent's children are queried, with the selected entries
            // passed as the third argument.
            cursor = dataSource.getYDocEntriesByParentId(selectCollection.getParentId(), -1, selectCollection.getSelectEntries());
        }
        List<YDocEntryMeta> deleteItemList = new ArrayList<>();
        YDocEntryMeta.fillListFromCursor(cursor, deleteItemList);

        // All ids are recorded before any deletion, so an entry that fails to delete leaves its id
        // behind. Duplicate ids collapse into one.
        for (YDocEntryMeta yDocEntryMeta : deleteItemList) {
            todoList.add(yDocEntryMeta.getEntryId());
        }
        for (YDocEntryMeta entryMeta: deleteItemList) {
            L.d(this, entryMeta.getName() + " is deleting.");
            // A false return keeps the id pending but does not stop the remaining deletions.
            if (YdocUtils.deleteYDocEntry(entryMeta)) {
                todoList.remove(entryMeta.getEntryId());
                L.d(this, entryMeta.getName() + " deleted successfully.");
            }
        }

        boolean ret;
        // An empty selection leaves the set empty and counts as success.
        if (todoList.isEmpty()) {
            L.d(this, "delete done.");
            ret = true;
        } else {
            L.e(this, " delete failed.");
            ret = false;
        }
        return ret;
    }
}
