/*
 * Tests feed a list of server tags to Tag.TagResolver over the local tag accessor and read the
 * outcome back. The local side is built in order: tags saved before updateAllTagsSynced count as
 * synced, tags saved after it as made locally, and deletes and note links are applied last.
 * resolve then merges the server list, and the test reads the remaining tag names and note links.
 */
package com.youdao.note.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sync merges the server's tags with the local ones: a newer server name wins, a tag made here
 * stays, a tag deleted here stays deleted, a tag only the server has arrives, and a synced tag the
 * server dropped goes away with its note links.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTagsTest {

    /**
     * Builds a tag the way the server sends it, via Tag.fromJson, with an empty parent id and
     * creation time 1. updatedSeconds is the update time in seconds.
     */
    private static Tag serverTag(String id, String name, long updatedSeconds) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("parentid", "");
        json.put("datecreated", 1);
        json.put("dateupdated", updatedSeconds);
        return Tag.fromJson(json);
    }

    @Test
    public void serverAndLocalTagsAreMerged() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Tag.TagAccessor tags = ds.getTagAccessor();
        Tag alpha = Tag.createNewTag("Alpha", null);
        Tag gamma = Tag.createNewTag("Gamma", null);
        Tag delta = Tag.createNewTag("Delta", null);
        tags.saveTag(alpha);
        tags.saveTag(gamma);
        tags.saveTag(delta);
        // Alpha, Gamma and Delta become synced. Beta, saved next, is only local.
        tags.updateAllTagsSynced();
        tags.saveTag(Tag.createNewTag("Beta", null));
        // Gamma was synced and is now deleted here. The server still lists it below with an old
        // update time.
        tags.removeTag(tags.getTag(gamma.getId()));
        // Delta is linked to note1. The server list below leaves Delta out.
        tags.AddTagToNote(delta.getId(), "note1");

        List<Tag> server = new ArrayList<Tag>();
        // One hour past now, in seconds, so the server's rename to Alpha2 is newer than the local
        // copy.
        server.add(serverTag(alpha.getId(), "Alpha2", System.currentTimeMillis() / 1000 + 3600));
        // Update time 1, far in the past, so the server's old copy of Gamma does not undo the
        // local delete.
        server.add(serverTag(gamma.getId(), "Gamma", 1));
        // "e1" is known only to the server.
        server.add(serverTag("e1", "Epsilon", 1));
        assertTrue(new Tag.TagResolver(tags).resolve(server));

        List<String> names = new ArrayList<String>();
        for (Tag tag : tags.getTags(false)) {
            names.add(tag.getName());
        }
        Collections.sort(names);
        // Alpha became Alpha2, Beta stayed, Epsilon arrived. Gamma stayed deleted and Delta was
        // dropped.
        assertEquals(java.util.Arrays.asList("Alpha2", "Beta", "Epsilon"), names);
        // Dropping Delta also removed its link to note1.
        assertTrue(tags.getTagsByNoteId("note1").isEmpty());
    }

    @Test
    public void aTagMadeHereKeepsItsNotesWhenTheServerGivesItsNameToAnother() throws Exception {
        Tag.TagAccessor tags = YNoteApplication.getInstance().getDataSource().getTagAccessor();
        Tag old = Tag.createNewTag("Old", null);
        tags.saveTag(old);
        // Old is synced. Work, saved next, is local only and is linked to note1.
        tags.updateAllTagsSynced();
        Tag work = Tag.createNewTag("Work", null);
        tags.saveTag(work);
        tags.AddTagToNote(work.getId(), "note1");

        List<Tag> server = new ArrayList<Tag>();
        // The server renames Old to Work with a newer time, so two tags would share the name Work.
        server.add(serverTag(old.getId(), "Work", System.currentTimeMillis() / 1000 + 3600));
        assertTrue(new Tag.TagResolver(tags).resolve(server));

        // note1 still has exactly one tag, and that tag is named Work.
        List<Tag> noteTags = tags.getTagsByNoteId("note1");
        assertEquals(1, noteTags.size());
        assertEquals("Work", noteTags.get(0).getName());
    }
}
