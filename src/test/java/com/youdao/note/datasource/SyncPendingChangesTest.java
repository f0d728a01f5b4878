/*
 * Seeds notes and folders in known states and checks the three queries a sync reads before
 * pushing. A note or folder counts as moved when its local parent differs from the server parent,
 * and as dirty from its own flag. Folders come back ordered by depth, so a parent is listed before
 * its children.
 */
package com.youdao.note.datasource;

import static org.junit.Assert.assertEquals;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Before a sync pushes, it asks the database what changed locally: new or edited notes, moved
 * notes, notes whose only change is in their meta, and dirty or moved folders from the top down.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPendingChangesTest {

    /**
     * Stores a note that starts clean. A notebook that differs from serverNotebook is what makes
     * "moved" count as a move.
     */
    private static NoteMeta synced(DataSource ds, String id, String notebook, String serverNotebook) {
        NoteMeta meta = new NoteMeta();
        meta.setNoteId(id);
        meta.setTitle(id);
        meta.setNoteBook(notebook);
        meta.setServerNoteBook(serverNotebook);
        meta.setDomain(1);
        meta.setDirty(false);
        ds.insertOrUpdateNoteMeta(meta);
        return meta;
    }

    /**
     * Sorted, so the assertions hold whatever order the queries return.
     */
    private static List<String> ids(List<NoteMeta> metas) {
        List<String> ids = new ArrayList<String>();
        for (NoteMeta meta : metas) {
            ids.add(meta.getNoteId());
        }
        java.util.Collections.sort(ids);
        return ids;
    }

    private static NoteBook folder(DataSource ds, String id, String parent, String serverParent, boolean dirty) {
        NoteBook nb = new NoteBook(id, id);
        nb.setParentID(parent);
        nb.setServerParentID(serverParent);
        nb.setDirty(dirty);
        ds.insertOrUpdateNoteBookMeta(nb);
        return nb;
    }

    @Test
    public void findsWhatToPush() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        synced(ds, "clean", "", "");
        synced(ds, "moved", "f1", "");
        // The flag is changed after the first insert and the meta is written again, so the stored
        // row carries the flag.
        NoteMeta edited = synced(ds, "edited", "", "");
        edited.setDirty(true);
        ds.insertOrUpdateNoteMeta(edited);
        NoteMeta renamed = synced(ds, "renamed", "", "");
        renamed.setMetaDirty(true);
        ds.insertOrUpdateNoteMeta(renamed);

        // "clean" has no changes, and "renamed" is only meta-dirty, so it is reported by the other
        // query and not this one.
        assertEquals(java.util.Arrays.asList("edited", "moved"), ids(ds.getDirtyAndMovedNoteMetas()));
        assertEquals(java.util.Arrays.asList("renamed"), ids(ds.getMetaDirtyNoteMetas()));

        // top is dirty; mid is clean with parent equal to server parent, so it is skipped; low has
        // parent "mid" but server parent "", so it is listed as moved; ok is clean and unmoved.
        folder(ds, "top", "", "", true);
        folder(ds, "mid", "top", "top", false);
        folder(ds, "low", "mid", "", false);
        folder(ds, "ok", "", "", false);
        List<NoteBook> dirty = ds.listDirtyNoteBookOrderByLevel();
        assertEquals(2, dirty.size());
        // top sits at the root and low two levels below, so ordering by level gives top first.
        assertEquals("top", dirty.get(0).getNoteBookId());
        assertEquals("low", dirty.get(1).getNoteBookId());
    }
}
