/*
 * Stores two notes at the root, marks both as favourites, and opens the search screen scoped to
 * favourites. Typing "budget" and pressing search must give exactly one hit. Clicking that hit
 * must start the single-note screen with the matching note id.
 */
package com.youdao.note.fragment;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.NotesTestSupport;
import com.youdao.note.activity2.SingleNoteActivity;
import com.youdao.note.activity2.YDocSearchActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local search in the favourites, then opening a hit. */
@RunWith(RobolectricTestRunner.class)
public class SearchNotesTest {

    /**
     * Saves a note meta at the root notebook and then flips its favourite state through YdocUtils,
     * which is what puts it in the favourites.
     */
    private static NoteMeta favouriteNote(String title) {
        NoteMeta meta = new NoteMeta(false);
        meta.setTitle(title);
        meta.setNoteBook("");
        YNoteApplication.getInstance().getDataSource().insertOrUpdateNoteMeta(meta);
        YdocUtils.changeYDocFavoriteState(RuntimeEnvironment.getApplication(), meta);
        return meta;
    }

    @Test
    public void searchFavouritesAndOpenTheHit() {
        NoteMeta budget = favouriteNote("budget 2024.note");
        favouriteNote("travel.note");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YDocSearchActivity.class);
        // This directory extra scopes the search to the favourites.
        intent.putExtra("directory", "dummy_favorite_id");
        YDocSearchActivity activity = NotesTestSupport.start(YDocSearchActivity.class, intent).get();

        ((EditText) activity.findViewById(R.id.search_edit_view)).setText("budget");
        StartJobsSupport.tap(activity.findViewById(R.id.search_button));
        // Settled twice, giving queued work two rounds to finish before the list is read.
        NotesTestSupport.settle();
        NotesTestSupport.settle();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Headers and footers are subtracted, so only result rows are counted.
        int hits = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        assertEquals(1, hits);
        // The first result row sits just after the header rows.
        int position = list.getHeaderViewsCount();
        // The click passes a real row view built by the adapter, as a user's tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleNoteActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent must carry the id of the "budget" note, not just any note.
        assertEquals(budget.getNoteId(), opened.getStringExtra("noteid"));
    }
}
