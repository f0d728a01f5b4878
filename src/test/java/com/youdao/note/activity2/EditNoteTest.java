/*
 * Seeds a note directly through DataSource, edits it in EditNoteActivity and then opens it from
 * its shortcut. The first half checks three things: the native editor shows the stored body,
 * tapping done saves the new text, and the editor finishes with RESULT_OK. The second half puts
 * the same note id and the current user's id into a ShortcutActivity intent and checks that this
 * trampoline forwards to SingleNoteActivity. The editor is paused before the shortcut starts, as
 * it would be when a user leaves it.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.datasource.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** An existing note is edited and saved; afterwards its home-screen shortcut opens it again. */
@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

    @Test
    public void editSaveThenOpenFromShortcut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is marked as mounted before the note is written and opened, so any storage check
        // in that path goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        com.youdao.note.utils.note.YdocUtils.createYDocDir("", "home");
        String folderId = dataSource.getYDocEntryByTitle("", "home").getEntryId();
        // The note is built and stored without the UI; its id is read after storing and is the key
        // for both intents below.
        Note note = new Note(false);
        note.getNoteMeta().setTitle("groceries.note");
        note.getNoteMeta().setNoteBook(folderId);
        note.setBody("old list");
        dataSource.insertOrUpdateNote(note);
        String noteId = note.getNoteId();

        Intent edit = new Intent(app, EditNoteActivity.class);
        edit.putExtra("noteid", noteId);
        ActivityController<EditNoteActivity> controller = NotesTestSupport.start(EditNoteActivity.class, edit);
        EditNoteActivity editor = controller.get();
        // the editor in use here is the native one (no web editor package is installed)
        EditText body = (EditText) ((ViewGroup) editor.findViewById(R.id.note_content)).getChildAt(0);
        // trim() leaves whitespace around the loaded body out of the comparison.
        assertEquals("old list", body.getText().toString().trim());
        body.setText("eggs and milk");
        StartJobsSupport.tap(editor.findViewById(R.id.actionbar_complete_text));
        // A single settle is expected to be enough here for the save to finish and the editor to
        // close.
        NotesTestSupport.settle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The note is read back from the store by id, so this checks the persisted body rather
        // than the text field.
        assertTrue(dataSource.getNote(dataSource.getNoteMetaById(noteId)).getBody().contains("eggs and milk"));
        controller.pause(); // the user leaves the editor

        // the note's shortcut (LaunchUtils.addShortcut, VIEW_NOTE_SHORTCUT)
        Intent shortcut = new Intent(app, ShortcutActivity.class);
        // The shortcut names the current account's user id as well as the note.
        shortcut.putExtra("user_id", YNoteApplication.getInstance().getUserId_2());
        shortcut.putExtra("noteid", noteId);
        ShortcutActivity trampoline = NotesTestSupport.start(ShortcutActivity.class, shortcut).get();
        // The intent is popped from the trampoline's own started-activity queue; null means it
        // started nothing.
        Intent opened = shadowOf(trampoline).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(SingleNoteActivity.class.getName(), opened.getComponent().getClassName());
    }
}
