/*
 * Checks the order of the my-collection list. A root folder is stored with two notes modified at
 * 1000 and 2000, and a stick entry is stored for the older one. The loader's cursor is then read
 * row by row through the _id column, and the expected order is older, then newer.
 */
package com.youdao.note.loader;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.config.YDocGlobalListConfig;
import com.youdao.note.utils.CursorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The user opens "my collection" where one clipped note is stuck to the top: the stuck note comes
 * first, and every note keeps its own id.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCollectionTest {

    private static void note(DataSource ds, String id, String parent, long modified) {
        NoteMeta meta = new NoteMeta(false);
        meta.setNoteId(id);
        meta.setNoteBook(parent);
        meta.setTitle(id);
        meta.setDomain(1);
        meta.setModifyTime(modified);
        ds.insertOrUpdateNoteMeta(meta);
    }

    @Test
    public void stuckNoteFirstAndEveryNoteKeepsItsId() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        NoteBook collection = new NoteBook("coll", "\u6211\u7684\u8d44\u6e90");
        collection.setParentID("");
        ds.insertOrUpdateNoteBookMeta(collection);
        // By modify time alone, newer (2000) would come before older (1000); the stick entry for
        // older, written next, is what must move it to the front.
        note(ds, "older", "coll", 1000);
        note(ds, "newer", "coll", 2000);
        ds.insertOrUpdateMyCollectionStickEntry("older", 5000);

        Cursor cursor = new YDocEncryMyCollectionListEntryInDirLoader(RuntimeEnvironment.getApplication(), 20,
                true, YDocGlobalListConfig.SortMode.SORT_BY_TIME).doQuery();
        List<String> ids = new ArrayList<String>();
        CursorHelper helper = new CursorHelper(cursor);
        while (cursor.moveToNext()) {
            String id = helper.getString("_id");
            // Rows whose _id is config_entry_id are dropped so that only note rows are compared,
            // leaving exactly the two note ids in cursor order.
            if (!"config_entry_id".equals(id)) {
                ids.add(id);
            }
        }
        cursor.close();
        assertEquals(java.util.Arrays.asList("older", "newer"), ids);
    }
}
