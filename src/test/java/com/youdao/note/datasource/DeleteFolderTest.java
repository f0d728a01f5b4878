/*
 * Builds a folder tree with the note and folder helpers shared from BrowseFolderTest, then deletes
 * its root through the data source. The cascade must reach every depth: all four folders end
 * deleted and dirty, and the note two levels down drops out of the normal lookup but is still
 * found when deleted rows are included.
 */
package com.youdao.note.datasource;

import static com.youdao.note.datasource.BrowseFolderTest.folder;
import static com.youdao.note.datasource.BrowseFolderTest.note;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user deletes a folder: it, every folder below it and their notes are marked deleted (kept for
 * the sync) and vanish from the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteFolderTest {

    @Test
    public void deletingAFolderDeletesAllItsSubfolders() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        folder(ds, "work", "", "Work");
        folder(ds, "a", "work", "A");
        folder(ds, "b", "work", "B");
        folder(ds, "b1", "b", "B1");
        NoteMeta inB1 = note(ds, "b1", "deep.pdf", null);
        // A top-level sibling outside the deleted tree, so the final count of one under the empty
        // parent shows the delete did not reach it.
        folder(ds, "keep", "", "Keep");

        ds.markDeleteNotebook(ds.getNoteBookById("work"));

        for (String id : new String[] {"work", "a", "b", "b1"}) {
            NoteBook nb = ds.getNoteBookById(id);
            assertTrue(id + " deleted", nb.isDeleted());
            assertTrue(id + " dirty", nb.isDirty());
        }
        assertNull(ds.getNoteMetaById(inB1.getNoteId()));
        assertTrue(ds.getNoteMetaByIdIncludesDeleted(inB1.getNoteId()).isDeleted());
        assertEquals(1, ds.getNoteBooksByParentID("").size());
    }
}
