/*
 * Opens NotesListActivity the way the app's YdocUtils helpers do, from a plain YNoteActivity host,
 * and checks what the list shows or asks for. setUp starts the host. Each test writes folders,
 * notebooks, notes or tags into the data source and calls a helper, which starts the list screen
 * from the host. The test then takes that intent from the host's shadow and starts it. listed
 * collects the names of the adapter's cursor items, and the edit-mode tests select the first row
 * through the overflow menu before moving or deleting it.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.Tag;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * A folder hit opened from search (YdocUtils.intentOpenFolder), a tag (YdocUtils.intentOpenTag) and
 * the favourites page (YdocUtils.intentFavorite) are shown by NotesListActivity with their entries.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFolderTest {

    /**
     * Taken from the application in setUp and used by the folder and note helpers below.
     */
    private DataSource mDataSource;
    /**
     * The activity every YdocUtils call below starts from; its shadow keeps the intent that call
     * starts.
     */
    private YNoteActivity mHost;

    @Before
    public void setUp() {
        mDataSource = YNoteApplication.getInstance().getDataSource();
        mHost = NotesTestSupport.start(YNoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YNoteActivity.class)).get();
    }

    private YDocEntryMeta folder(String parent, String title) {
        // The new folder is read back by parent and title to get its meta and entry id.
        YdocUtils.createYDocDir(parent, title);
        return mDataSource.getYDocEntryByTitle(parent, title);
    }

    /**
     * Returns the new note's id, which tagListsItsNotes uses as the tag target; the body is always
     * "body of " followed by the title.
     */
    private String note(String parent, String title, boolean favorite) throws Exception {
        Note note = new Note(false);
        note.getNoteMeta().setTitle(title);
        note.getNoteMeta().setNoteBook(parent);
        note.getNoteMeta().setIsFavorite(favorite);
        note.setBody("body of " + title);
        mDataSource.insertOrUpdateNote(note);
        return note.getNoteId();
    }

    /** Starts the screen with the intent the app started from the host. */
    private Activity openStarted() {
        // Reads the host's next started intent, so the helper call must come right before this.
        Activity screen = NotesTestSupport.start(NotesListActivity.class,
                shadowOf(mHost).getNextStartedActivity()).get();
        // One more settle lets the list load its entries after the start.
        NotesTestSupport.settle();
        return screen;
    }

    private static Set<String> listed(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        // A TreeSet sorts the names and drops duplicates, so the comparisons ignore row order.
        Set<String> names = new TreeSet<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only cursor items are read; any other item in the adapter is skipped.
            if (item instanceof Cursor) {
                names.add(YDocEntryMeta.fromCursor((Cursor) item).getName());
            }
        }
        return names;
    }

    @Test
    public void folderFromSearchListsItsEntries() throws Exception {
        YDocEntryMeta trips = folder("", "trips");
        folder(trips.getEntryId(), "maps");
        note(trips.getEntryId(), "packing.note", false);
        note("", "elsewhere.note", false);

        YdocUtils.intentOpenFolder(mHost, mHost, trips.getEntryId(), trips.getName(), null);
        Activity screen = openStarted();

        assertFalse(screen.isFinishing());
        // Only the direct children of trips appear: the subfolder and the note, not elsewhere.note
        // at the root.
        assertEquals(new TreeSet<String>(Arrays.asList("maps", "packing.note")), listed(screen));
    }

    @Test
    public void encryptedFolderAsksForTheReadingPassword() {
        // The notebook is saved straight through the data source, with diary as both id and title
        // and the encrypted flag set.
        NoteBook diary = new NoteBook("diary", "diary");
        diary.setParentID("");
        diary.setEncrypted(true);
        mDataSource.insertOrUpdateNoteBookMeta(diary);

        // diary is passed as both the entry id and the name.
        YdocUtils.intentOpenFolder(mHost, mHost, "diary", "diary", null);
        Activity screen = openStarted();

        ShadowActivity.IntentForResult verify = shadowOf(screen).getNextStartedActivityForResult();
        // For an encrypted folder, the list screen starts the reading-password check for a result.
        assertEquals("com.youdao.note.action.VERIFY_READING_PASSWORD", verify.intent.getAction());
        assertEquals(39, verify.requestCode);
    }

    @Test
    public void favouritesListOnlyFavourites() throws Exception {
        YDocEntryMeta trips = folder("", "trips");
        note(trips.getEntryId(), "loved.note", true);
        note("", "plain.note", false);

        YdocUtils.intentFavorite(mHost, mHost, null);
        Activity screen = openStarted();

        assertFalse(screen.isFinishing());
        // loved.note sits inside trips and still appears, while plain.note does not, so the list
        // goes by the favourite flag and not by folder.
        assertEquals(new TreeSet<String>(Arrays.asList("loved.note")), listed(screen));
    }

    @Test
    public void tagListsItsNotes() throws Exception {
        Tag.TagAccessor tags = mDataSource.getTagAccessor();
        Tag travel = Tag.createNewTag("travel", null);
        tags.saveTag(travel);
        // AddTagToNote takes the tag's id and the id that note returns.
        tags.AddTagToNote(travel.getId(), note("", "tickets.note", false));
        note("", "untagged.note", false);

        YdocUtils.intentOpenTag(mHost, mHost, travel.getId(), travel.getName(), 0);
        Activity screen = openStarted();

        assertFalse(screen.isFinishing());
        assertEquals(new TreeSet<String>(Arrays.asList("tickets.note")), listed(screen));
    }

    /** In edit mode an entry is moved, and the folder it is in is picked: auto sync stays on. */
    @Test
    public void movingIntoTheSameFolderKeepsAutoSync() throws Exception {
        YDocEntryMeta trips = folder("", "trips");
        note(trips.getEntryId(), "packing.note", false);
        YdocUtils.intentOpenFolder(mHost, mHost, trips.getEntryId(), trips.getName(), null);
        Activity screen = openStarted();

        selectFirstInEditMode(screen);
        StartJobsSupport.tap(screen.findViewById(R.id.menu_move));
        ShadowActivity.IntentForResult move = shadowOf(screen).getNextStartedActivityForResult();
        // The move screen's result names trips itself, the folder the entry is already in.
        shadowOf(screen).receiveResult(move.intent, Activity.RESULT_OK,
                new Intent().putExtra("moved_entry_id", trips.getEntryId()));
        NotesTestSupport.settle();

        // Auto sync must still be on after that move into the same folder.
        assertTrue(YNoteApplication.getInstance().isAutoSyncEnable());
    }

    /** In edit mode an entry is deleted, and the screen is turned while the delete runs. */
    @Test
    public void turningTheScreenWhileDeletingKeepsTheApp() throws Exception {
        YDocEntryMeta trips = folder("", "trips");
        note(trips.getEntryId(), "packing.note", false);
        YdocUtils.intentOpenFolder(mHost, mHost, trips.getEntryId(), trips.getName(), null);
        // The controller is kept here so the screen can be recreated later; GroupTestSupport.start
        // drives it.
        ActivityController<NotesListActivity> controller = Robolectric.buildActivity(NotesListActivity.class,
                shadowOf(mHost).getNextStartedActivity());
        Activity screen = GroupTestSupport.start(controller);

        selectFirstInEditMode(screen);
        StartJobsSupport.tap(screen.findViewById(R.id.menu_delete));
        NotesTestSupport.settle();
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // a slow delete: the tasks queued after the encrypted-entry check wait until the screen is turned
        final CountDownLatch turned = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this blocker holds back every
        // AsyncTask queued after it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    turned.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        NotesTestSupport.settle();
        // While the tasks are held back, the latest dialog shows the is_deleting message.
        assertEquals(screen.getString(R.string.is_deleting),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // recreate destroys and rebuilds the activity while the delete is still pending, and only
        // then is the latch released.
        controller.recreate();
        turned.countDown();
        NotesTestSupport.settle();

        // controller.get() is the rebuilt activity, which must stay open, and the note must be
        // gone from the data source.
        assertFalse(controller.get().isFinishing());
        assertEquals(null, mDataSource.getYDocEntryByTitle(trips.getEntryId(), "packing.note"));
    }

    /** 更多 → 编辑, then the first row is selected. */
    private static void selectFirstInEditMode(Activity screen) {
        // clickMenuItem returns whether the menu item was handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_overflow)); // 更多
        NotesTestSupport.settle();
        // The overflow opens a popup whose content view is a ListView; its first child is the edit
        // entry.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        StartJobsSupport.tap(items.getChildAt(0)); // 编辑
        NotesTestSupport.settle();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Header views are skipped, so the tap lands on the first data row.
        StartJobsSupport.tap(list.getChildAt(list.getHeaderViewsCount())); // selects the first row
        NotesTestSupport.settle();
    }
}
