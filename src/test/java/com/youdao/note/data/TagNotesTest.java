/*
 * One test saves three tags and searches them by parts of their names. It then stores a note,
 * links one tag to it, and reads that link back three ways: the entries-by-tag cursor, the tag's
 * note count, and the note's tag list.
 */
package com.youdao.note.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The user makes tags, finds one by typing part of its name and tags a note with it: the tag list
 * and the tag's note list read it back.
 */
@RunWith(RobolectricTestRunner.class)
public class TagNotesTest {

    @Test
    public void searchATagAndListItsNotes() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Tag.TagAccessor tags = ds.getTagAccessor();
        Tag toms = Tag.createNewTag("Tom's ideas", null);
        assertTrue(tags.saveTag(toms));
        // These names contain an apostrophe and '%', which have special meaning in SQL string
        // literals and LIKE patterns. The searches below require them to match as plain text.
        assertTrue(tags.saveTag(Tag.createNewTag("100% done", null)));
        assertTrue(tags.saveTag(Tag.createNewTag("1000 done", null)));

        // The apostrophe must match as text, giving exactly the one tag.
        List<Tag> found = tags.getSearchTags("Tom's");
        assertEquals(1, found.size());
        assertEquals(toms.getId(), found.get(0).getId());
        // "0%" must match only "100% done". If '%' acted as a wildcard, "1000 done" would match
        // too and the count would be 2.
        assertEquals(1, tags.getSearchTags("0%").size());

        // A note in the root folder (empty notebook) with domain 1, stored before it is tagged.
        NoteMeta meta = new NoteMeta(false);
        meta.setNoteBook("");
        meta.setTitle("idea");
        meta.setDomain(1);
        ds.insertOrUpdateNoteMeta(meta);
        assertTrue(tags.AddTagToNote(toms.getId(), meta.getNoteId()));

        // Reads the rows of the by-tag cursor into entry objects.
        List<YDocEntryMeta> notes = YDocEntryMeta.fillListFromCursor(
                ds.getYdocEntriesByTagId(toms.getId()), new java.util.ArrayList<YDocEntryMeta>());
        assertEquals(1, notes.size());
        assertEquals(meta.getNoteId(), notes.get(0).getEntryId());
        assertEquals(1, tags.getNoteCount(toms));
        assertEquals("Tom's ideas", tags.getTagsByNoteId(meta.getNoteId()).get(0).getName());
    }
}
