/*
 * Builds a small folder tree in setUp and runs offline searches from the root through
 * YDocSearchLoader, comparing the names of the visible results. Projects (a) and an encrypted
 * Secret (s) sit at the root, with Old (b) inside Projects. There is one note at the root, two in
 * Old and one in Secret. search sorts the names, so the checks do not depend on the loader's
 * order.
 */
package com.youdao.note.loader;

import static org.junit.Assert.assertEquals;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocSearchResult;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.config.YDocGlobalListConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user searches offline from the top folder: the local search walks every folder below it,
 * matches titles literally (quotes, '%' and '_' included) and hides what sits in an encrypted
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchOfflineTest {

    /**
     * Set in setUp before any folder or note is written; both helpers write through it.
     */
    private DataSource mDs;

    private void folder(String id, String parent, String title, boolean encrypted) {
        NoteBook nb = new NoteBook(id, title);
        nb.setParentID(parent);
        nb.setEncrypted(encrypted);
        mDs.insertOrUpdateNoteBookMeta(nb);
    }

    private void note(String parent, String title) {
        NoteMeta meta = new NoteMeta(false);
        meta.setNoteId("note-" + title); // ids made in one millisecond would clash
        meta.setNoteBook(parent);
        meta.setTitle(title);
        meta.setDomain(1);
        mDs.insertOrUpdateNoteMeta(meta);
    }

    private List<String> search(String keyword) {
        YDocSearchResult result = new YDocSearchLoader(RuntimeEnvironment.getApplication(), "", keyword,
                true, YDocGlobalListConfig.SortMode.SORT_BY_TITLE).loadInBackground();
        List<String> names = new ArrayList<String>();
        for (YDocEntryMeta meta : result.visibleList) {
            names.add(meta.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Before
    public void setUp() {
        mDs = YNoteApplication.getInstance().getDataSource();
        folder("a", "", "Projects", false);
        folder("b", "a", "Old", false);
        folder("s", "", "Secret", true);
        note("", "Tom's plan.pdf");
        note("b", "plan 50% done.pdf");
        note("b", "plan 500 done.pdf");
        note("s", "secret plan.pdf");
    }

    @Test
    public void findsTitlesInEveryFolderBelow() {
        // Three of the four titles holding plan count: the two in Old, two levels down, and the
        // one at the root. secret plan.pdf is left out because its folder is encrypted. The Old
        // search shows that folders match by title too.
        assertEquals(3, search("plan").size());
        assertEquals(Collections.singletonList("Old"), search("Old"));
    }

    @Test
    public void keywordIsMatchedLiterally() {
        // If '%' were a wildcard, 50% would also match plan 500 done.pdf, which contains 50; a
        // single hit shows it is read as a plain character.
        assertEquals(Collections.singletonList("plan 50% done.pdf"), search("50%"));
        assertEquals(Collections.singletonList("Tom's plan.pdf"), search("Tom's"));
    }
}
