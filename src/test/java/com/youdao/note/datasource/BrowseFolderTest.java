/*
 * Builds folders and notes in the data source with two helpers, then reads them back through the
 * cursor queries the lists use: entries by parent id, the latest entries, and an entry by title.
 * The first test checks that a note keeps its upload batch id in both the folder list and the
 * latest list. The second checks that a second note with the same title in one folder is stored
 * under a numbered title.
 */
package com.youdao.note.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The user creates a folder with a note in it, then opens the folder, the latest list and the
 * folder's parent: the entries are read back from the database as the lists read them.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseFolderTest {

    /**
     * Static, so it is not reset between tests. The ids only need to be distinct from each other.
     */
    private static int sNextId = 1;

    /**
     * Stores a folder with the given id, parent and title, and fails the test if the insert fails.
     * The tests pass "" as the root parent.
     */
    static NoteBook folder(DataSource ds, String id, String parent, String title) {
        NoteBook nb = new NoteBook(id, title);
        nb.setParentID(parent);
        assertTrue(ds.insertOrUpdateNoteBookMeta(nb));
        return nb;
    }

    /**
     * Stores a note under the given folder with domain 1 and the given batch id. It fails the test
     * if the insert fails.
     */
    static NoteMeta note(DataSource ds, String parent, String title, String transactionId) {
        NoteMeta meta = new NoteMeta(false);
        meta.setNoteId("note" + sNextId++); // ids made in one millisecond would clash
        meta.setNoteBook(parent);
        meta.setTitle(title);
        meta.setDomain(1);
        // Modify and transaction times are both set to the creation time.
        meta.setModifyTime(meta.getCreateTime());
        meta.setTransactionId(transactionId);
        meta.setTransactionTime(meta.getCreateTime());
        assertTrue(ds.insertOrUpdateNoteMeta(meta));
        return meta;
    }

    @Test
    public void folderListsItsNoteWithTheUploadBatch() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        folder(ds, "dir1", "", "Work");
        NoteMeta meta = note(ds, "dir1", "plan.pdf", "tx-42");

        // Lists the root, reading at most 20 entries.
        List<YDocEntryMeta> inRoot = YDocEntryMeta.fillListFromCursor(
                ds.getYDocEntriesByParentId("", 20), new ArrayList<YDocEntryMeta>());
        // The root holds only the folder, because the note sits inside dir1.
        assertEquals(1, inRoot.size());
        assertTrue(inRoot.get(0).isDirectory());
        assertEquals("Work", inRoot.get(0).getName());

        List<YDocEntryMeta> inDir = YDocEntryMeta.fillListFromCursor(
                ds.getYDocEntriesByParentId("dir1", 20), new ArrayList<YDocEntryMeta>());
        assertEquals(1, inDir.size());
        YDocEntryMeta entry = inDir.get(0);
        assertEquals(meta.getNoteId(), entry.getEntryId());
        assertEquals("plan.pdf", entry.getName());
        assertFalse(entry.isDirectory());
        assertEquals("tx-42", entry.getTransactionId());

        // The latest list returns the note with its batch id, reading at most 10 entries.
        List<YDocEntryMeta> latest = YDocEntryMeta.fillListFromCursor(
                ds.getYDocLastestEntry(10), new ArrayList<YDocEntryMeta>());
        assertEquals(1, latest.size());
        assertEquals("tx-42", latest.get(0).getTransactionId());
    }

    /** A second note of the same title in the same folder gets a numbered title. */
    @Test
    public void sameTitleInOneFolderIsNumbered() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        folder(ds, "dir1", "", "Work");
        note(ds, "dir1", "plan.pdf", null);
        NoteMeta second = note(ds, "dir1", "plan.pdf", null);
        // The number goes before the extension: "plan.pdf" becomes "plan(1).pdf", and the entry
        // can be found by that title.
        assertEquals("plan(1).pdf", ds.getNoteMetaById(second.getNoteId()).getTitle());
        assertNotNull(ds.getYDocEntryByTitle("dir1", "plan(1).pdf"));
    }
}
