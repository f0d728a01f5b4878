/*
 * Loads the most recent entries and hides those lying under an encrypted folder.
 * EncryptFilterCursor scans its inner cursor once at construction and records the inner row
 * indexes that pass. It then remaps every move so that outer position i reads inner row
 * mValidPos[i]. Column reads go straight to the inner cursor, which the wrapper keeps on the
 * mapped row.
 */
package com.youdao.note.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YDocEntryHeadlineListLoader extends YNoteCursorLoader {
    private int mLimits;
    public YDocEntryHeadlineListLoader(Context context, int limits) {
        super(context);
        mLimits = limits;
    }

    @Override
    public Cursor doQuery() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Cursor cur = ds.getYDocLastestEntry(mLimits);
        
        EncryptFilterCursor filterCursor = new EncryptFilterCursor(ds, cur);
        return filterCursor;
    }
    
    @Override
    public String getLoaderTag() {
        return "YDocEntryHeadlineListLoader";
    }
    
    public static class EncryptFilterCursor extends CursorWrapper {
        private final Cursor mInnerCursor;
        private final int mInnerCount;
        private final int[] mValidPos;
        
        public EncryptFilterCursor(DataSource ds, Cursor cursor) {
            super(cursor);
            mInnerCursor = cursor;
            // Rewinds so the scan starts at row 0 wherever the caller left the cursor.
            mInnerCursor.moveToPosition(-1);
            mInnerCount = mInnerCursor.getCount();
            mValidPos = getInnerValidPos(ds);
            // The scan leaves the inner cursor past its last row; the first move through this
            // wrapper repositions it.
            mCurIdx = -1;
        }
        
        /**
         * Checks each row whose owner id is empty by climbing parent ids until an id is empty or
         * equals the root id. The row is dropped if any ancestor is encrypted or cannot be loaded.
         * Rows with a non-empty owner id are kept without a check. Loaded parents are cached for
         * the rest of this scan, so siblings share lookups. Example: rows 0 to 4, with rows 1 and
         * 3 under an encrypted folder, give [0, 2, 4].
         */
        private final int[] getInnerValidPos(DataSource ds) {
            Map<String, YDocEntryMeta> tempEncryptMap = new HashMap<String, YDocEntryMeta>();
            List<Integer> posList = new ArrayList<Integer>();
            int index = -1;
            String rootDirId = YdocUtils.getRootDirID();
            while (mInnerCursor.moveToNext()) {
                index++;
                YDocEntryMeta entryMeta = YDocEntryMeta.fromCursor(mInnerCursor);
                String parentId = entryMeta.getParentId();
                boolean addPos = true;
                // The owner-id test does not change inside the loop, so it only decides whether
                // the climb happens at all.
                while (TextUtils.isEmpty(entryMeta.getOwnerId()) && !TextUtils.isEmpty(parentId) 
                        && !parentId.equals(rootDirId)) {
                    YDocEntryMeta parentMeta = tempEncryptMap.get(parentId);
                    if (parentMeta == null) {
                        parentMeta = ds.getYDocEntryById(parentId);
                        // A parent absent from the data source drops the row rather than showing
                        // it.
                        if (parentMeta == null) {
                            addPos = false;
                            break;
                        } else {
                            tempEncryptMap.put(parentId, parentMeta);
                        }
                    }
                    
                    if (parentMeta.isEncrypted()) {
                        addPos = false;
                        break;
                    }
                    
                    // Steps one level up; the loop ends once this is empty or the root id.
                    parentId = parentMeta.getParentId();
                }
                
                if (addPos) {
                    posList.add(index);
                }
            }
            
            int[] result = new int[posList.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = posList.get(i);
            }
            
            return result;
        }
        
        @Override
        public int getCount() {
            return mValidPos.length;
        }
        
        /**
         * Outer position, with -1 meaning before first and mValidPos.length meaning after last,
         * kept apart from the inner cursor's position, which counts inner rows.
         */
        private int mCurIdx;
        
        @Override
        public int getPosition() {
            return mCurIdx;
        }
        
        @Override
        public boolean move(int offset) {
            return this.moveToPosition(mCurIdx + offset);
        }

        @Override
        public boolean moveToPosition(int position) {
            // Positions at or below -1 clamp to before-first. Positions past the end clamp to
            // after-last, moving the inner cursor past its last row.
            mCurIdx = position;
            
            boolean res;
            if (mCurIdx <= -1) {
                mCurIdx = -1;
                res = mInnerCursor.moveToPosition(-1);
            } else if (mCurIdx >= mValidPos.length) {
                mCurIdx = mValidPos.length;
                res = mInnerCursor.moveToPosition(mInnerCount);
            } else {
                // Example: with mValidPos [0, 2, 4], position 1 moves the inner cursor to row 2.
                res = mInnerCursor.moveToPosition(mValidPos[mCurIdx]);
            }
            
            return res;
        }
        
        @Override
        public boolean moveToFirst() {
            return this.moveToPosition(0);
        }
        
        @Override
        public boolean moveToLast() {
            // With no valid rows this asks for -1, lands before first and returns false.
            return this.moveToPosition(mValidPos.length - 1);
        }
        
        @Override
        public boolean moveToNext() {
            return this.moveToPosition(mCurIdx + 1);
        }
        
        @Override
        public boolean moveToPrevious() {
            return this.moveToPosition(mCurIdx - 1);
        }
        
        @Override
        public boolean isFirst() {
            // The length guard matters: with no valid rows, moving to 0 clamps to
            // mValidPos.length, which is also 0, so mCurIdx is 0 while the cursor is after last.
            return mValidPos.length > 0 && mCurIdx == 0;
        }
        
        @Override
        public boolean isLast() {
            return mValidPos.length > 0 && mCurIdx == mValidPos.length - 1;
        }
        
        @Override
        public boolean isBeforeFirst() {
            return mCurIdx == -1;
        }
        
        @Override
        public boolean isAfterLast() {
            return mCurIdx == mValidPos.length;
        }
    }
}
