/*
 * Checks, by running on the calling thread, whether any selected document entry is encrypted, lies
 * under an encrypted folder or holds encrypted children. In select mode it reads the selected ids.
 * Otherwise it reads the children of mCurDirId, with the selected entries passed as the third
 * query argument. syncExecute runs doInBackground and then onPostExecute, and returns the result;
 * the success and failure callbacks do nothing.
 */
package com.youdao.note.task;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.SelectFolderEntryCollection;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckEncryptedEntryTask extends AsyncTaskWithExecuteResult<Void, Void, Boolean> {
    /**
     * Used both as the parent for the non-select query and to decide whether ancestors need
     * checking.
     */
    private String mCurDirId = null;
    private SelectFolderEntryCollection mSelectCollection;

    public CheckEncryptedEntryTask(String curDirId,SelectFolderEntryCollection selectCollection) {
        mCurDirId = curDirId;
        mSelectCollection = selectCollection;
    }


    @Override
    protected Boolean innerRun(Void... voids) throws Exception {
        DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
        Cursor cursor;
        // The selection mode decides whether the entries come from an id set or from the current
        // folder's children.
        if (mSelectCollection.getSelectMode()) {
            cursor = mDataSource.getYDocEntryByIdSet(mSelectCollection.getSelectEntries());
        } else {
            cursor = mDataSource.getYDocEntriesByParentId(mCurDirId, -1, mSelectCollection.getSelectEntries());
        }

        List<YDocEntryMeta> deleteItemList = new ArrayList<>();
        YDocEntryMeta.fillListFromCursor(cursor, deleteItemList);
        boolean result = false;
        for (YDocEntryMeta meta : deleteItemList) {
            boolean ret = meta.isEncrypted();
            // Ancestors are checked only for entries not directly inside the current folder.
            // mCurDirId must be non-null here, or equals throws.
            if (!ret && !mCurDirId.equals(meta.getParentId())) {
                ret = YdocUtils.checkHasEncryptParent(mDataSource, meta, mCurDirId);
            }
            // Only folders can hold encrypted children, so the descendant check is skipped for
            // files.
            if (!ret && meta.isDirectory()) {
                ret = YdocUtils.checkHasEncryptedChild(mDataSource, meta.getEntryId());
            }
            // The first encrypted match ends the scan; an empty entry list yields false.
            if (ret) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected void onFailed(Exception e) {

    }

    @Override
    protected void onSucceed(Boolean isRemain) {

    }

    @Override
    @SuppressWarnings("unchecked")
    protected Boolean syncExecute() {
        // Runs the work inline rather than on a worker, so the caller gets the result directly.
        final Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }
}
