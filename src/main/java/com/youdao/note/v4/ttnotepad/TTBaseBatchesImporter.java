/*
 * Imports notes from the TT notepad database in batches. Subclasses supply the SQL for all ids and
 * for row details, plus a cursor-backed convertible object for each row. doImport reads every id,
 * then walks them in slices of 52 ids and reports progress after each slice. Each slice is split
 * into groups of 8 ids that are read, optionally merged, converted and written by
 * TTImportNoteGenerator, with up to three attempts. On success the group's source rows are deleted
 * from the book table; on failure the titles and modify times of note metas are recorded as failed
 * notes.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.youdao.note.utils.CursorHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class TTBaseBatchesImporter implements TTDataSchema {
    
    /**
     * 52 ids per progress step, 8 ids per generator transaction, and 3 attempts per transaction
     * before the group is recorded as failed.
     */
    private static final int BATCH_SIZE = 52;
    private static final int TRANSACTION_SIZE = 8;
    private static final int TRANSACTION_TRIAL_TIME = 3;
    
    //获取所有的id值
    protected abstract String getAllIdsQuary(String primaryKey);
    
    //获取选取id值的信息
    protected abstract String getBatchesInfoQuary(String primaryKey, String speList);
    
    //获取游标对应的转换对象
    protected abstract TTCursorFromConverable getCursorFromConvertable();
    
    //所有note的id
    private Long[] mAllNoteIds;
    /**
     * Column used both to read ids from the cursor and to build the IN list for the detail query.
     */
    private final String mPrimaryKey = "_id";
    private TTImportNoteGenerator mGenerator;
    private TTNotepadImporter.ProgressListener mPrgsListener;
    
    public TTBaseBatchesImporter() {
        mGenerator  = new TTImportNoteGenerator();
    }
    
    protected SQLiteDatabase getReadableDatabase() {
        return TTNotepadImporter.getReadWriteDatabase();
    }
    
    /**
     * Loads every id the subclass query returns into memory in cursor order. The cursor is closed
     * in finally, even if reading a row throws.
     */
    private Long[] getAllImportNoteIds() {
        Cursor cursor = getReadableDatabase().rawQuery(getAllIdsQuary(mPrimaryKey), null);
        List<Long> idList = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                long srcId = cursorHelper.getLong(mPrimaryKey);
                idList.add(srcId);
            }
        } finally {
            cursor.close();
            cursor = null;
        }

        Long[] temp = new Long[idList.size()];
        return idList.toArray(temp);
    }
    
    /**
     * Joins ids in the half-open range [startPos, endPos) as "a, b, c" for an SQL IN clause. For
     * ids 7, 9 and 12 it yields "7, 9, 12". The range must hold at least one id, or the first
     * append reads out of bounds.
     */
    private String getQuerySpeJoinList(int startPos, int endPos) {
        StringBuilder builder = new StringBuilder();
        builder.append(mAllNoteIds[startPos]);
        
        for (int i = startPos + 1; i < endPos; i++) {
            builder.append(", ");
            builder.append(mAllNoteIds[i]);
        }
        
        return builder.toString();
    }
    
    /**
     * Any exception while reading rows yields null for the whole group.
     */
    private List<TTConvertedSource.TTConvertable> getBatchConvertableArray(int startPos, int endPos) {
        // A new convertible is created per row, so each element holds its own row's data. A null
        // return tells doBatchImport to skip the group entirely.
        String speList = getQuerySpeJoinList(startPos, endPos);
        String querySql = getBatchesInfoQuary(mPrimaryKey, speList); 
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(querySql, null);
        
        List<TTConvertedSource.TTConvertable> list = new ArrayList<TTConvertedSource.TTConvertable>();
        try {
            while (cursor.moveToNext()) {
                TTCursorFromConverable cvt = getCursorFromConvertable();
                cvt.setFromCursor(cursor);
                list.add(cvt);
            }
        } catch (Exception e) {
            list = null;
        } finally {
            cursor.close();
            cursor = null;
        }
        
        return list;
    }
    
    /**
     * Stores the listener and id array in fields used by the batch methods, so calls must not
     * overlap on one instance. The total count is added before any batch runs.
     */
    public void doImport(TTNotepadImporter.ProgressListener prgsListener) {
        mPrgsListener = prgsListener;
        mAllNoteIds = getAllImportNoteIds();
        TTNotepadImporter.addImportTotalCount(mAllNoteIds.length);
        // With 120 ids, the batches are [0,52), [52,104) and [104,120), with the end clamped to
        // the array length.
        for (int i = 0; i < mAllNoteIds.length;) {
            int startPos = i;
            i += BATCH_SIZE;
            i = i <= mAllNoteIds.length ? i : mAllNoteIds.length;
            doBatchImport(startPos, i);
            
            if (mPrgsListener != null) {
                // Progress is the fraction of ids passed so far. For 120 ids the values are 0.433,
                // 0.867 and 1.0. With zero ids the loop never runs, so no division happens.
                float prgs = i * 1.0f / mAllNoteIds.length;
                mPrgsListener.setProgress(prgs);
            }
            
            // Checked only between batches, so a running batch always finishes. Thread.interrupted
            // also clears the thread's interrupt flag.
            if (Thread.interrupted()) {
                break;
            }
        }
    }
    
    /**
     * A 16-id slice [104,120) becomes the groups [104,112) and [112,120). Each group is committed
     * or reported on its own.
     */
    private void doBatchImport(int startPos, int endPos) {
        int s = startPos - 1;
        for (int i = startPos; i < endPos;) {
            int curStart = i;
            i += TRANSACTION_SIZE;
            int curEnd = i <= endPos ? i : endPos;
          //获取游标对应的转换对象
            List<TTConvertedSource.TTConvertable> tempList = getBatchConvertableArray(curStart, curEnd);
            // A group whose rows failed to read is neither recorded as failed nor deleted, so its
            // source rows stay in the database.
            if (tempList == null) {
                continue;
            }
            // Merging must happen before conversion, because the array size is taken from the
            // merged list.
            tempList = combineDatasIfNeed(tempList);
            TTConvertedSource[] cSrcArray = new TTConvertedSource[tempList.size()];
            int size = tempList.size();
            //在一个事务中，处理一个列表
            for (int j = 0; j < size; j++) {
                TTConvertedSource.TTConvertable cvt = tempList.get(j);
                cSrcArray[j] = cvt.convert();
            }
            
            boolean success = false;
            int trialCnt = TRANSACTION_TRIAL_TIME;
            // Retries the same converted array up to three times and stops at the first success.
            while (!success && trialCnt > 0) {
                trialCnt--;
                success = doTransactionImport(cSrcArray);
            }
            
            // Only items that are TTBaseNoteMeta give a title and modify time for the failure
            // report; other kinds are skipped silently.
            if (!success) {
                for (TTConvertedSource.TTConvertable data : tempList) {
                    if (!(data instanceof TTBaseNoteMeta)) {
                        continue;
                    }
                    
                    TTBaseNoteMeta meta = (TTBaseNoteMeta)data;
                    TTNotepadImporter.FailedNoteInfo info = new TTNotepadImporter.FailedNoteInfo();
                    info.title =  meta.getTitle();
                    info.modifyTime = meta.getModifyTime();
                    TTNotepadImporter.addImportFailedNoteInfo(info);
                }
            } else {
                // Deletes by the original id range, not the merged list, so every id in the group
                // is removed from the book table.
                deleteImportedNoteRecord(curStart, curEnd);
            }
        }
    }

    /**
     * Always uses the _id column of the book table, whatever primary key or tables the subclass
     * queries.
     */
    private void deleteImportedNoteRecord(int start, int end) {
        SQLiteDatabase database = TTNotepadImporter.getReadWriteDatabase();
        String whereClause = String.format("%s IN (%s)", "_id",
                getQuerySpeJoinList(start, end));
        database.delete("book", whereClause, null);

    }
    
    /**
     * Applies only when the first item is TTCombinable. Each later item is offered to the current
     * head; if it is not absorbed, it becomes the new head. For A, B, C where B merges into A but
     * C does not, the result is [A, C]. Every uncombined item is cast to TTCombinable, so all
     * items must implement it once the first does.
     */
    private List<TTConvertedSource.TTConvertable> combineDatasIfNeed(List<TTConvertedSource.TTConvertable> datas) {
        List<TTConvertedSource.TTConvertable> list;
        
        if (datas == null || datas.size() == 0
                || !(datas.get(0) instanceof TTCombinable)) {
            list = datas;
        } else {
            list = new ArrayList<TTConvertedSource.TTConvertable>();
            TTConvertedSource.TTConvertable cvt = datas.get(0);
            list.add(cvt);
            TTCombinable cmb = (TTCombinable)cvt;
            int size = datas.size();
            for (int i = 1; i < size; i++) {
                TTConvertedSource.TTConvertable data = datas.get(i);
                boolean combined = cmb.combine(data);
                if (!combined)  {
                    list.add(data);
                    cmb = (TTCombinable)data;
                }
            }
        }
        
        return list;
    }
    
    private boolean doTransactionImport(TTConvertedSource[] cSrcArray) {
        return mGenerator.generatorFromTTNote(cSrcArray);
    }
    
    /**
     * Lets the base class fill each row's object from the open cursor before it is converted.
     */
    public interface TTCursorFromConverable extends TTConvertedSource.TTConvertable {
        void setFromCursor(Cursor cursor);
    }
}
