/*
 * Writes a list of shorthand records to the note's cached file as JSON and saves the updated note
 * metadata, with a saving dialog visible from start until delivery. loadInBackground builds an
 * object with a version and one recordList item per record. It stamps the note as modified and
 * dirty, writes the file, and stores as the length the summed record sizes plus the written file's
 * size. The result is true only when the file exists and the database update succeeds; any
 * exception yields false.
 */
package com.youdao.note.loader;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ShorthandMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YDocShorthandSaveFileLoader extends OneTimeAsyncTaskLoader<Boolean> {
    private NoteMeta mNoteMeta;
    private YNoteProgressDialog mIsSavingDialog = null;
    private YNoteActivity mActivity;
    private List<ShorthandMeta> mShorthandList;
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    /**
     * Running sum of recordSize over the list, later added to the note file's size to form the
     * note length.
     */
    private int mResourceSize = 0;

    public YDocShorthandSaveFileLoader(YNoteActivity mActivity, NoteMeta mNoteMeta, List<ShorthandMeta> shorthandList) {
        super(mActivity);
        this.mActivity = mActivity;
        this.mShorthandList = new ArrayList<>();
        this.mShorthandList = shorthandList;
        this.mNoteMeta = mNoteMeta;
        this.mIsSavingDialog = YDocDialogUtils.makeIsSavingDialog(mActivity);
    }

    @Override
    protected void onStartLoading() {
        mIsSavingDialog.show();
        super.onStartLoading();
    }

    @Override
    public Boolean loadInBackground() {
        boolean result = false;
        try {
            JSONObject shorthandFileObject = new JSONObject();
            shorthandFileObject.put("version", "1.0");
            JSONArray shorthandItemList = new JSONArray();
            for (ShorthandMeta shorthandMeta : mShorthandList) {
                mResourceSize += shorthandMeta.getRecordSize();
                JSONObject itemObject = new JSONObject();

                itemObject.put("noteID", shorthandMeta.getNoteID());
                // The duration is held in milliseconds and written as seconds with a fraction, so
                // 2500 becomes 2.5; the view loader multiplies it back by 1000.
                itemObject.put("recordDuration", shorthandMeta.getRecordDuration() * 1.0 / 1000);
                itemObject.put("recordSize", shorthandMeta.getRecordSize());
                itemObject.put("recordTextContent", shorthandMeta.getRecordTextContent());
                itemObject.put("recordID", shorthandMeta.getRecordID());
                itemObject.put("recordVersion", shorthandMeta.getRecordVersion());
                shorthandItemList.put(itemObject);
            }
            shorthandFileObject.put("recordList", shorthandItemList);

            // Transaction time and modify time share one timestamp.
            long currentTime = System.currentTimeMillis();
            mNoteMeta.setTransactionTime(currentTime);
            mNoteMeta.setModifyTime(currentTime);
            mNoteMeta.setDirty(true);

            // An existing transaction id is kept; a new one is generated only when it is empty.
            if (TextUtils.isEmpty(mNoteMeta.getTransactionId())) {
                mNoteMeta.setTransactionId(IdUtils.genTransactionId());
            }
            String noteFilePath = mDataSource.getNoteCache(mNoteMeta.getDomain())
                    .getAbsolutePath(mNoteMeta.genRelativePath());
            FileUtils.saveToFile(noteFilePath, shorthandFileObject.toString());
            //将文件大小和笔记大小写到mNoteMeta中
            long length = mResourceSize + FileUtils.getFileSize(noteFilePath);
            mNoteMeta.setLength(length);
            // Both the written file and the database row are required for a true result.
            if (FileUtils.exist(noteFilePath) &&
                    mDataSource.insertOrUpdateNoteMeta(mNoteMeta)) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public void deliverResult(Boolean data) {
        // Dismissed before the result is passed on, so the dialog closes whatever the outcome.
        mIsSavingDialog.dismiss();
        super.deliverResult(data);
    }


}
