/*
 * Builds the list for a collection folder whose id comes from the application. doQuery picks a
 * data-source query by sort mode and keeps its cursor in mObserverCursor. It then puts in-memory
 * rows from YDocEntryCursor in front of that cursor: one for each of four fixed folder names the
 * query did not return, plus one more row while a config flag is unset. The loader returns the
 * merged cursor, but the content observer is attached only to the database cursor.
 */
package com.youdao.note.loader;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.database.DataSchema;
import com.youdao.note.ui.config.MyCollectionConsts;
import com.youdao.note.ui.config.YDocGlobalListConfig;
import com.youdao.note.utils.CursorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class YDocEncryMyCollectionListEntryInDirLoader extends YNoteCursorLoader {

    /**
     * Row limit passed unchanged to whichever query doQuery runs.
     */
    private final int mLimits;
    /**
     * Database cursor from the most recent doQuery; registerContentObserver uses it in place of
     * the cursor it is handed.
     */
    private Cursor mObserverCursor;
    private final YDocGlobalListConfig.SortMode mSortMode;

    public YDocEncryMyCollectionListEntryInDirLoader(Context context, int limits,
            boolean allowEmptyFolder, YDocGlobalListConfig.SortMode sortMode) {
        super(context);
        mLimits = limits;
        mSortMode = sortMode;
    }

    @Override
    public Cursor doQuery() {
        YNoteApplication ynote = YNoteApplication.getInstance();
        String myCollectionDirId = ynote.getExternalFolderId();

        DataSource ds = ynote.getDataSource();
        switch (mSortMode) {
        case SORT_BY_TIME:
            // The three branches pass the same folder id and limit and differ only in which
            // data-source method they call.
            mObserverCursor = ds.getStickedYdocCollectionEntries(myCollectionDirId, mLimits);
            break;
        case SORT_BY_TITLE:
            mObserverCursor = ds.getStickedYdocCollectionEntriesSortByTitle(myCollectionDirId,
                    mLimits);
            break;
        case SORT_BY_CREATE_TIME:
            mObserverCursor = ds.getStickedYdocCollectionEntriesSortByCreateTime(myCollectionDirId,
                    mLimits);
            break;
        }
        return getMyCollectionMergeCursor(ds, myCollectionDirId, mObserverCursor);
    }

    /**
     * Scans cur once and records names that are keys of MyCollectionConsts.ICON_MAP. It then adds
     * a synthetic row for each fixed name not recorded and returns the synthetic rows first,
     * followed by cur. Example: if cur holds a folder with the second fixed name and that name is
     * an ICON_MAP key, only the other three fixed names become rows, plus the config row when the
     * flag is unset. The scan leaves cur past its last row, and MergeCursor repositions it on
     * access.
     */
    private Cursor getMyCollectionMergeCursor(DataSource ds, String myCollectionDirId, Cursor cur) {
        Map<String, Boolean> specialFolders = new HashMap<String, Boolean>();
        // A null or empty cursor skips the scan entirely, so all four fixed rows are added.
        if (cur != null && cur.moveToFirst()) {
            do {
                String name = new CursorHelper(cur).getString("name");
                // Only ICON_MAP keys are recorded, so a fixed name missing from ICON_MAP always
                // gets a synthetic row, even when a real folder already has that name.
                if (MyCollectionConsts.ICON_MAP.containsKey(name)) {
                    specialFolders.put(name, true);
                }
            } while (cur.moveToNext());
        }
        // 获取我的收藏的默认结构
        YDocEntryCursor vc = new YDocEntryCursor();
        if (!specialFolders.containsKey("\u5fae\u4fe1\u6536\u85cf")) {
            vc.addLine("\u5fae\u4fe1\u6536\u85cf");
        }
        if (!specialFolders.containsKey("\u6765\u81ea\u65b0\u6d6a\u5fae\u535a")) {
            vc.addLine("\u6765\u81ea\u65b0\u6d6a\u5fae\u535a");
        }
        if (!specialFolders.containsKey("\u94fe\u63a5\u6536\u85cf")) {
            vc.addLine("\u94fe\u63a5\u6536\u85cf");
        }
        if (!specialFolders.containsKey("\u6765\u81ea\u90ae\u7bb1\u5927\u5e08")) {
            vc.addLine("\u6765\u81ea\u90ae\u7bb1\u5927\u5e08");
        }

        // The flag reads false when it was never stored, so the extra row appears until true is
        // saved under this key.
        boolean isFrist = Configs.getInstance().getBoolean(
                "my_collection_default_note_item", false);
        if (!isFrist) {
            vc.addLine("\u652f\u6301\u4fdd\u5b58\u5230\u4e91\u7b14\u8bb0\u7684\u5e94\u7528");
        }

        // Synthetic rows come first, so positions 0 to vc.getCount() - 1 are in-memory rows and
        // the database rows follow.
        return new MergeCursor(new Cursor[] {
                vc, cur
        });
    }

    @Override
    public String getLoaderTag() {
        return "YDocEncryMyCollectionListEntryInDirLoader";
    }

    /**
     * Ignores c, which is the merged cursor, and registers on the database cursor instead; the
     * in-memory rows never change after doQuery builds them.
     */
    @Override
    void registerContentObserver(Cursor c, ContentObserver observer) {
        super.registerContentObserver(mObserverCursor, observer);
    }

    /**
     * Read-only cursor over a list of column-name-to-value maps. Column index i means COLUMNS[i]
     * from the view schema, and a key that was never put reads as null or zero.
     */
    private class YDocEntryCursor extends AbstractCursor implements DataSchema.YDOC_ENTRY_META_VIEW {

        /**
         * Created lazily by the first addLine, so a cursor with no rows keeps null here and
         * getCount reports 0.
         */
        private ArrayList<Map<String, Object>> mValues;

        /**
         * Copies the entry's fields into one row keyed by schema column names; parent_id and
         * server_parent_id both take getParentId.
         */
        public void addLine(YDocEntryMeta ydocEntryMeta) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("_id", ydocEntryMeta.getEntryId());
            map.put("ownerId", ydocEntryMeta.getOwnerId());
            map.put("version", ydocEntryMeta.getVersion());
            map.put("name", ydocEntryMeta.getName());
            map.put("parent_id", ydocEntryMeta.getParentId());
            map.put("server_parent_id", ydocEntryMeta.getParentId());
            map.put("create_time", ydocEntryMeta.getCreateTime());
            map.put("modify_time", ydocEntryMeta.getModifyTime());
            map.put("file_size", ydocEntryMeta.getFileSize());
            map.put("is_favorited", ydocEntryMeta.isFavorited());
            map.put("is_deleted", ydocEntryMeta.isDeleted());
            map.put("is_encrypted", ydocEntryMeta.isEncrypted());
            map.put("entry_type", ydocEntryMeta.getEntryType());
            map.put("domain", ydocEntryMeta.getDomain());
            map.put("is_directory", ydocEntryMeta.isDirectory());
            map.put("is_dirty", ydocEntryMeta.isDirty());
            map.put("metaDirty", ydocEntryMeta.isMetaDirty());
            map.put("is_public_shared", ydocEntryMeta.isPublicShared());
            map.put("transmit_id", ydocEntryMeta.getTransmitId());
            map.put("transaction_id", ydocEntryMeta.getTransactionId());
            map.put("transaction_time", ydocEntryMeta.getTransactionTime());
            map.put("properties", ydocEntryMeta.getProperties());
            map.put("search_engine_enable", ydocEntryMeta.isSearchEngineEnable());
            map.put("note_background_id", ydocEntryMeta.getNoteBackGroundId());
            map.put("note_editor_type", ydocEntryMeta.getEditorType());
            map.put("checksum", ydocEntryMeta.getCheckSum());

            addLine(map);
        }

        /**
         * Placeholder row with only _id and name set, so every other column reads as null or 0.
         * Every placeholder row shares the _id "config_entry_id".
         */
        public void addLine(String name) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("_id", "config_entry_id");
            map.put("name", name);

            addLine(map);
        }

        private void addLine(Map<String, Object> map) {
            if (mValues == null) {
                mValues = new ArrayList<Map<String, Object>>();
            }
            mValues.add(map);
        }

        @Override
        public String[] getColumnNames() {
            return COLUMNS;
        }

        @Override
        public int getCount() {
            return mValues != null ? mValues.size() : 0;
        }

        /**
         * Reads the row at AbstractCursor's current mPos; a non-string value is converted with
         * String.valueOf, so Boolean true becomes "true".
         */
        @Override
        public String getString(int column) {
            Map<String, Object> map = mValues.get(mPos);
            Object obj = map.get(COLUMNS[column]);
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj == null) {
                return null;
            } else {
                return String.valueOf(obj);
            }
        }

        /**
         * Only Short and Boolean values convert, with true giving 1; any other type, including
         * Integer or Long, reads as 0.
         */
        @Override
        public short getShort(int column) {
            Map<String, Object> map = mValues.get(mPos);
            Object obj = map.get(COLUMNS[column]);
            if (obj instanceof Short) {
                return (Short) obj;
            } else if (obj instanceof Boolean) {
                return (short) ((Boolean) obj ? 1 : 0);
            }
            return 0;
        }

        /**
         * Only Integer and Boolean values convert; a Long, Short or String stored under the column
         * reads as 0.
         */
        @Override
        public int getInt(int column) {
            Map<String, Object> map = mValues.get(mPos);
            Object obj = map.get(COLUMNS[column]);
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else if (obj instanceof Boolean) {
                return (Boolean) obj ? 1 : 0;
            }
            return 0;
        }

        /**
         * Only Long and Boolean values convert; an Integer stored under the column reads as 0, not
         * its value.
         */
        @Override
        public long getLong(int column) {
            Map<String, Object> map = mValues.get(mPos);
            Object obj = map.get(COLUMNS[column]);
            if (obj instanceof Long) {
                return (Long) obj;
            } else if (obj instanceof Boolean) {
                return (Boolean) obj ? 1 : 0;
            }
            return 0;
        }

        /**
         * Only a Float converts; every other type, including Double, reads as 0.
         */
        @Override
        public float getFloat(int column) {
            Map<String, Object> map = mValues.get(mPos);
            Object obj = map.get(COLUMNS[column]);
            if (obj instanceof Float) {
                return (Float) obj;
            }
            return 0f;
        }

        @Override
        public double getDouble(int column) {
            Map<String, Object> map = mValues.get(mPos);
            Object obj = map.get(COLUMNS[column]);
            if (obj instanceof Double) {
                return (Double) obj;
            }
            return 0d;
        }

        @Override
        public boolean isNull(int column) {
            // Also true for any column a placeholder row never set, which is every column except
            // _id and name.
            Map<String, Object> map = mValues.get(mPos);
            Object obj = map.get(COLUMNS[column]);
            return obj == null;
        }

    }
}
