/*
 * Background loader that copies each picked URI into a new file-type note in the given folder, or
 * in the mobile default folder when parentId is null, and inserts it into the data source. All
 * notes from one loader share the transaction id made at construction. A loading dialog is shown
 * on start and dismissed on delivery. The first start forces a load; later starts redeliver the
 * cached result.
 */
package com.youdao.note.loader;

import android.content.AsyncTaskLoader;
import android.net.Uri;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.CreateYDocLoaderResult;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;

public class CreateYDocFileLoader extends AsyncTaskLoader<CreateYDocLoaderResult> {
    private String mParentId;
    private Uri[] mUris;
    private YNoteApplication mYNote;
    private DataSource mDataSource;
    private CreateYDocLoaderResult mResult;
    private YNoteActivity mActivity;
    /**
     * One id per loader, so every file stored in this batch carries the same transaction id and
     * time base.
     */
    private String mTransactionId;

    private boolean mHasLoaded = false;

    public CreateYDocFileLoader(YNoteActivity context, Uri[] uris, String parentId) {
        super(context);

        mActivity = context;
        mYNote = YNoteApplication.getInstance();
        mDataSource = mYNote.getDataSource();
        mUris = uris;
        mParentId = parentId;
        mTransactionId = IdUtils.genTransactionId();
    }

    @Override
    public CreateYDocLoaderResult loadInBackground() {
        try {
            // Fixed 500 ms pause before work starts; an interrupt just ends the pause early.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        CreateYDocLoaderResult finalResult = new CreateYDocLoaderResult();
        // Becomes true once any file is both copied and inserted, and stays true through later
        // failures because of the |= below.
        finalResult.hasUploadFiles = false;
        try {
            if (mUris != null && mUris.length > 0) {
                for (Uri uri : mUris) {
                    boolean isTooBig = false;
                    if (mYNote.isSeniorAccount() && FileUtils.getFileSize(uri) > mYNote.getMaxResourceSize() ||
                                    !mYNote.isSeniorAccount() && FileUtils.getFileSize(uri) > mYNote.getSeniorMaxResourceSize()) {
                        isTooBig = true;
                    }
                    // An oversized file is skipped with an error recorded, and the remaining URIs
                    // are still processed.
                    if (isTooBig) {
                        finalResult.error = "err_too_big_error";
                        continue;
                    }
                    try {
                        // A per-file IOException is logged and the loop continues with the next
                        // URI.
                        finalResult.hasUploadFiles |= storeAsFile(uri);
                    } catch (IOException ioe) {
                        L.e(this, ioe.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception ends the loop; the partial result with this error is still
            // cached and returned through finally.
            finalResult.error = "err_invaid_type";
        }finally {
            mResult = finalResult;
        }
        return finalResult;
    }

    @Override
    protected void onStartLoading() {
        // Shown on every start. If a load is still running, mResult is null, and the dialog stays
        // until the background result is delivered.
        YDocDialogUtils.showLoadingDialog(mActivity);
        if (!mHasLoaded) {
            mHasLoaded = true;
            forceLoad();
        } else if (mResult != null) {
            deliverResult(mResult);
        }
    }

    @Override
    public void deliverResult(CreateYDocLoaderResult data) {
        YDocDialogUtils.dismissLoadingDialog(mActivity);
        super.deliverResult(data);
    }

    /**
     * Returns true only when the copy exists at the note's path and the insert reports success; a
     * failed copy throws IOException to the caller.
     */
    private boolean storeAsFile(Uri uri) throws IOException {
        String fileName = FileUtils.getFileNameFromUri(uri);
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        if (mParentId == null) {
            meta.setNoteBook(mYNote.getMobileDefaultFolderId());
        } else {
            meta.setNoteBook(mParentId);
        }
        meta.setTitle(fileName);
        meta.setDomain(NoteMeta.DOMAIN_FILE_DIR);
        meta.setCreateTime(System.currentTimeMillis());
        // Modify time and transaction time are set equal to the create time.
        meta.setModifyTime(meta.getCreateTime());
        meta.setTransactionId(mTransactionId);
        meta.setTransactionTime(meta.getCreateTime());
        meta.setLength(FileUtils.getFileSize(uri));
        String targetPath = note.getAbslutePath();
        FileUtils.copyFile(uri, targetPath);
        return FileUtils.exist(targetPath) && mDataSource.insertOrUpdateNote(note, null);
    }
}
