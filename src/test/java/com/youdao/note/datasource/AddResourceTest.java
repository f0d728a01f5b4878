/*
 * One test stores a note and an image resource with five content bytes, then reads back the meta
 * row, the dirty list, the file and the cached size. It then deletes the note and checks that the
 * note row, the resource row and the file are all gone.
 */
package com.youdao.note.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ImageResource;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.utils.note.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The user adds a picture to a note: its meta row and file are stored and read back; when the note
 * is deleted, the picture's row and file go with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddResourceTest {

    @Test
    public void pictureIsStoredReadBackAndDeletedWithItsNote() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        NoteMeta note = new NoteMeta(false);
        note.setNoteBook("");
        note.setTitle("trip");
        note.setDomain(0);
        assertTrue(ds.insertOrUpdateNoteMeta(note));

        // Gives a new image resource whose meta the test fills in below.
        ImageResource image = ResourceUtils.genEmptyImageResource(null);
        ImageResourceMeta meta = image.getMeta();
        meta.setNoteId(note.getNoteId());
        // Marked dirty, so getDirtyResourcesOf returns it below.
        meta.setDirty(true);
        meta.setModifyTime(1500000000000L);
        meta.setUrl("http://note.example/res/1");
        image.setContentBytes(new byte[] {1, 2, 3, 4, 5});
        // The length matches the five content bytes. The file size and the cached resource size
        // below both expect 5.
        meta.setLength(5);
        assertTrue(ds.insertOrUpdateResource(image));

        BaseResourceMeta read = ds.getResourceMeta(meta.getResourceId(), note.getNoteId());
        assertTrue(read instanceof ImageResourceMeta);
        assertEquals(meta.getFileName(), read.getFileName());
        assertEquals(5, read.getLength());
        assertEquals(1500000000000L, read.getModifyTime());
        assertEquals("http://note.example/res/1", read.getUrl());
        assertEquals(1, ds.getDirtyResourcesOf(note.getNoteId(), false).size());
        File file = new File(ds.getResourcePath(read));
        assertEquals(5, file.length());
        // The cached size counts this one stored file of 5 bytes.
        assertEquals(5, ds.getDb().getCachedResourceSize());

        // Deletes using the note meta read back from the store.
        assertTrue(ds.deleteNote(ds.getNoteMetaById(note.getNoteId())));

        // This lookup also returns deleted notes, so null means the row is gone entirely, not just
        // marked deleted.
        assertNull(ds.getNoteMetaByIdIncludesDeleted(note.getNoteId()));
        assertNull(ds.getResourceMeta(meta.getResourceId(), note.getNoteId()));
        // The picture's file goes with the note.
        assertFalse(file.exists());
    }
}
