/*
 * Drives the create-text-note path end to end under Robolectric. It makes a folder and fires the
 * shortcut intent at ShortcutEntryActivity. It checks the intent that activity forwards to
 * TextNoteActivity, then starts the editor with that same intent, types text and taps done. The
 * note is read back from the same DataSource by the fragment's note id, so one check covers the
 * forwarded extras, the save and the result the editor returns.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.TextNoteFragment;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A text note from the home-screen shortcut: the user types in the editor and taps done. */
@RunWith(RobolectricTestRunner.class)
public class CreateTextNoteTest {

    @Test
    public void shortcutCreatesTextNoteInItsFolder() throws Exception {
        // The DataSource is fetched once and used both to set up the folder and to read back the
        // saved note, so both sides see the same store.
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        YdocUtils.createYDocDir("", "inbox");
        // The folder's entry id is what the shortcut carries as noteBook and what the saved note's
        // notebook must equal at the end.
        String folderId = dataSource.getYDocEntryByTitle("", "inbox").getEntryId();
        // the intent the launcher shortcut carries (LaunchUtils.getTargetIntent)
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), ShortcutEntryActivity.class);
        shortcut.setAction("com.youdao.shortcut.action");
        shortcut.putExtra("com.youdao.note.action.shortcut.type", "com.youdao.note.action.CREATE_TEXT");
        shortcut.putExtra("noteBook", folderId);
        NotesTestSupport.start(ShortcutEntryActivity.class, shortcut);
        // getNextStartedActivity pops the intent the entry activity started from the application's
        // queue; it is null if nothing was started, which would fail at getComponent below.
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TextNoteActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("com.youdao.note.action.CREATE_TEXT", editor.getAction());

        // The forwarded intent is replayed as it is, so whatever extras the entry activity copied
        // reach the editor.
        TextNoteActivity activity = NotesTestSupport.start(TextNoteActivity.class, editor).get();
        // The fragment is kept so its note id can be read after saving; that id is the key for
        // finding the note in the store.
        TextNoteFragment fragment = (TextNoteFragment) activity.getFragmentManager().findFragmentById(R.id.note_fragment);
        // the editor in use here is the native one (no web editor package is installed)
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.note_content);
        ((EditText) content.getChildAt(0)).setText("Buy milk! And bread");
        StartJobsSupport.tap(activity.findViewById(R.id.actionbar_complete_text));
        // the save runs on a background task, which may take more than one settle here
        for (int i = 0; i < 5 && !activity.isFinishing(); i++) {
            NotesTestSupport.settle();
        }

        NoteMeta meta = dataSource.getNoteMetaById(fragment.getNoteId());
        assertNotNull(meta);
        // From the typed text "Buy milk! And bread" the save is expected to produce the title
        // "Buy.note", so this pins how the title is derived from the text.
        assertEquals("Buy.note", meta.getTitle());
        assertEquals(folderId, meta.getNoteBook());
        // Only containment is checked, so whatever surrounds the typed text in the stored body
        // does not matter.
        assertTrue(dataSource.getNote(meta).getBody().contains("Buy milk! And bread"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
