/*
 * Caches notepad labels across books for the duration of an import and returns the labels attached
 * to a given book. Labels are read from the label table through the label_book link table and
 * stored by label id on first sight. clean drops the shared instance so the next getInstance
 * starts with an empty cache.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TTLabelMap {
    private static TTLabelMap sLabelMap = null;

    private Map<Long, LabelBase> mLabelMap = new HashMap<Long, LabelBase>();

    public static TTLabelMap getInstance() {
        if (sLabelMap == null) {
            sLabelMap = new TTLabelMap();
        }
        return sLabelMap;
    }
    public static void clean() {
        sLabelMap = null;
    }
    private TTLabelMap() {

    }
    /**
     * Joins label_book a with label b on a.label_id = b._id and filters on a.book_id; DISTINCT
     * removes repeated links.
     */
    private static final String query = String.format("SELECT DISTINCT b.%s, b.%s, b.%s "
            + "FROM %s a INNER JOIN %s b ON a.%s = b.%s WHERE a.%s = ?",
                LabelBase.LABEL_ID, LabelBase.LABEL_NAME, LabelBase.LABEL_TYPE,
                "label_book", LabelBase.LABEL_BOOK_NAME
                , LabelBase.LABEL_CONNECTION_ID, LabelBase.LABEL_ID, "book_id");

    public List<String> getAllLabelByBookId(long bookId) {

        final Cursor cur = TTNotepadImporter.getReadWriteDatabase()
                .rawQuery(query, new String[] { String.valueOf(bookId) });

        List<String> labelList = new ArrayList<String>();
        try {
            while (cur.moveToNext()) {
                // A label already cached from an earlier book is reused, and its row is not read
                // again.
                long labelId = new CursorHelper(cur).getLong(LabelBase.LABEL_ID);
                LabelBase label = mLabelMap.get(labelId);
                if (label == null) {
                    label = new LabelBase();
                    label.setFromCursor(cur);
                    mLabelMap.put(labelId, label);
                }
                // Labels are returned in cursor order and can include null names; the note
                // generator skips nulls.
                labelList.add(label.getLabel());
            }
        } finally {
            cur.close();
        }

        return labelList;
    }

    private class LabelBase {
        public static final int TOPIC_LABEL = 1;

        protected static final String LABEL_BOOK_NAME = "label";
        private static final String LABEL_ID = "_id";
        private static final String LABEL_TYPE = "label_type";
        private static final String LABEL_NAME = "label_name";
        private static final String LABEL_CONNECTION_ID = "label_id";

        /**
         * These defaults apply only until setFromCursor loads a row.
         */
        private long mLabelId = -1;
        private int mLabelType = -1;
        private String mLabelName = null;

        public void setFromCursor(Cursor cursor) {
            CursorHelper helper = new CursorHelper(cursor);
            mLabelId = helper.getLong(LABEL_ID);
            mLabelType = helper.getInt(LABEL_TYPE);
            mLabelName = helper.getString(LABEL_NAME);
        }

        public long getlabelID() {
            return mLabelId;
        }

        public String getLabel() {
            // Topic labels are wrapped in hashes, so a type 1 label named "work" becomes "#work#".
            // Other types keep the bare name.
            return mLabelType == TOPIC_LABEL && mLabelName != null ?
                    "#" + mLabelName + "#" : mLabelName;
        }
    }
}
