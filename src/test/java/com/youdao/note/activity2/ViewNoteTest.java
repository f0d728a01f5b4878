/*
 * Two Robolectric tests of SingleNoteActivity. The first stores a note in a newly created "trips"
 * folder and opens it. It checks that the body reaches the normal-mode WebView and that the
 * favourite menu updates both the stored metadata and the button, then checks that the edit menu
 * starts EditNoteActivity for the same note id. The second serves the note's background from a
 * FakeNoteServer while a stale ".tmp" part file lies on disk, waits until the background is marked
 * downloaded, and checks that the saved image holds exactly the server's reply.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.FakeNoteServer;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** A stored note is opened for reading (as the browser's YdocUtils.intentViewEntryDetail does), marked as a favourite, then opened for editing. */
@RunWith(RobolectricTestRunner.class)
public class ViewNoteTest {

    /**
     * Depth-first search in child order that returns the view itself when it is a WebView,
     * otherwise the first WebView found below it, or null. Example: for a group whose first child
     * is a layout with no WebView and whose second child is a WebView, the recursion into the
     * first child returns null, so the loop goes on and returns the second.
     */
    private static WebView firstWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = firstWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void viewNoteThenEditIt() throws Exception {
        // External storage is marked mounted before any data is written, so code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        // The folder is created under the "" parent and looked up again by the same parent and
        // title to get the entry id the note is filed under.
        YdocUtils.createYDocDir("", "trips");
        Note note = new Note(false);
        note.getNoteMeta().setTitle("packing.note");
        note.getNoteMeta().setNoteBook(dataSource.getYDocEntryByTitle("", "trips").getEntryId());
        note.setBody("passport and tickets");
        dataSource.insertOrUpdateNote(note);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleNoteActivity.class);
        intent.putExtra("noteid", note.getNoteId());
        intent.putExtra("noteBook", note.getNoteBook());
        SingleNoteActivity activity = NotesTestSupport.start(SingleNoteActivity.class, intent).get();
        WebView normal = firstWebView(activity.findViewById(R.id.mode_normal));
        // The last HTML passed to loadDataWithBaseURL is checked; passing it as the message prints
        // it when the assertion fails.
        String shown = shadowOf(normal).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("passport and tickets"));
        // in normal mode the reader mode's page and back button are not shown over the note
        assertFalse(activity.findViewById(R.id.mode_reader).isShown());
        assertFalse(activity.findViewById(R.id.read_mode_back_button).isShown());

        // the user marks it as a favourite
        StartJobsSupport.tap(activity.findViewById(R.id.menu_favorite));
        // The favourite flag is read back from DataSource, so the test proves the change was
        // stored and not just drawn.
        assertTrue(dataSource.getNoteMetaById(note.getNoteId()).getIsFavorite());
        assertTrue(activity.findViewById(R.id.menu_favorite).isSelected());

        StartJobsSupport.tap(activity.findViewById(R.id.menu_edit));
        // Pending main-looper work runs before the started intent is read.
        NotesTestSupport.settle();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(note.getNoteId(), edit.getStringExtra("noteid"));
    }

    @Test
    public void openingANoteDownloadsItsBackgroundWhole() throws Exception {
        // The server answers requests keyed "downloadBgImage" with this exact text, which is
        // compared byte for byte at the end.
        FakeNoteServer server = new FakeNoteServer().reply("downloadBgImage", "whole background");
        server.start();
        try {
            FakeNoteServer.logIn("bg-user@example.com");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            final DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            dataSource.insertOrUpdateNoteBackground(new NoteBackground("b-01"));
            // an earlier download of the background was cancelled and left its part on disk
            File part = new File(dataSource.getNoteBackGroundPath(new NoteBackground("b-01")) + ".tmp");
            part.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(part);
            out.write("stale".getBytes());
            out.close();
            Note note = new Note(false);
            note.getNoteMeta().setTitle("garden.note");
            note.getNoteMeta().setBackgroundId("b-01");
            note.setBody("roses");
            dataSource.insertOrUpdateNote(note);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleNoteActivity.class);
            intent.putExtra("noteid", note.getNoteId());
            NotesTestSupport.start(SingleNoteActivity.class, intent).get();
            // The anonymous Callable can only capture dataSource because it is final; waitFor
            // keeps calling it until the background is flagged as downloaded.
            FakeNoteServer.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dataSource.getNoteBackgroundById("b-01").isDownload();
                }
            });
            File image = new File(dataSource.getNoteBackGroundPath(new NoteBackground("b-01")));
            assertEquals("whole background", new String(Files.readAllBytes(image.toPath())));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for later tests.
            server.stop();
        }
    }
}
