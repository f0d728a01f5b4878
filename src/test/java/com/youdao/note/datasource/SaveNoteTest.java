package com.youdao.note.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user writes a note in a folder and saves it: the body goes to the note cache, the meta to
 * the database, the folder's note count follows, and opening the note reads the body back.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveNoteTest {

    @Test
    public void savedNoteReadsBackItsBody() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        NoteBook work = new NoteBook("work", "Work");
        work.setParentID("");
        ds.insertOrUpdateNoteBookMeta(work);

        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setNoteBook("work");
        meta.setTitle("diary");
        note.setBody("<p>hello</p>\0\0\0");
        assertTrue(ds.insertOrUpdateNote(note, null));

        assertEquals(1, ds.getNoteBookById("work").getNoteNumber());
        Note read = ds.getNote(ds.getNoteMetaById(meta.getNoteId()));
        assertEquals("<p>hello</p>", read.getBody());
        assertEquals(meta.getVersion(), ds.getNoteContentVersion(meta.getNoteId()));

        assertTrue(ds.deleteNote(meta));
        assertNull(ds.getNoteMetaById(meta.getNoteId()));
        assertEquals(0, ds.getNoteBookById("work").getNoteNumber());
    }
}
