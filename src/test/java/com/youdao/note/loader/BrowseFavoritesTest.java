package com.youdao.note.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.YDocEncryFilterBrowserFragment;
import com.youdao.note.ui.config.YDocGlobalListConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The user opens the favorites list with the encryption filter on: a favorite that sits in an
 * encrypted folder is hidden and the list tells the screen so (it shows the filter notice).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseFavoritesTest {

    private static NoteMeta favorite(DataSource ds, String parent, String title) {
        NoteMeta meta = new NoteMeta(false);
        meta.setNoteId("note-" + title); // ids made in one millisecond would clash
        meta.setNoteBook(parent);
        meta.setTitle(title);
        meta.setDomain(1);
        meta.setIsFavorite(true);
        ds.insertOrUpdateNoteMeta(meta);
        return meta;
    }

    @Test
    public void favoritesInAnEncryptedFolderAreHiddenAndFlagged() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        NoteBook secret = new NoteBook("secret", "Secret");
        secret.setParentID("");
        secret.setEncrypted(true);
        ds.insertOrUpdateNoteBookMeta(secret);
        favorite(ds, "secret", "hidden.pdf");
        NoteMeta open = favorite(ds, "", "open.pdf");

        Cursor cursor = new YDocEncryFilterListEntryInDirLoader(RuntimeEnvironment.getApplication(),
                "dummy_favorite_id", 20, true, YDocGlobalListConfig.SortMode.SORT_BY_TIME).doQuery();
        try {
            assertTrue(cursor.getExtras().getBoolean(YDocEncryFilterBrowserFragment.CURSOR_HAS_ENCRYPT, false));
            // read as a list adapter does: rewind before the first row, then step through
            List<YDocEntryMeta> shown = new ArrayList<YDocEntryMeta>();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                shown.add(YDocEntryMeta.fromCursor(cursor));
            }
            assertEquals(1, shown.size());
            assertEquals(open.getNoteId(), shown.get(0).getEntryId());
        } finally {
            cursor.close();
        }
    }
}
