package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.fragment.TextNoteFragment;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A text note from the home-screen shortcut: the shortcut opens the text editor, the editor hands
 * over the typed content. (Writing the note body needs the app's native cache library, which this
 * machine lacks, so the test stops at the note meta that is about to be saved.)
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTextNoteTest {

    @Test
    public void shortcutOpensTextEditorWhichTitlesTheNote() {
        YdocUtils.createYDocDir("", "inbox");
        String folderId = com.youdao.note.YNoteApplication.getInstance().getDataSource()
                .getYDocEntryByTitle("", "inbox").getEntryId();
        // the intent the launcher shortcut carries (LaunchUtils.getTargetIntent)
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), ShortcutEntryActivity.class);
        shortcut.setAction("com.youdao.shortcut.action");
        shortcut.putExtra("com.youdao.note.action.shortcut.type", "com.youdao.note.action.CREATE_TEXT");
        shortcut.putExtra("noteBook", folderId);
        NotesTestSupport.start(ShortcutEntryActivity.class, shortcut);
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TextNoteActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("com.youdao.note.action.CREATE_TEXT", editor.getAction());

        TextNoteActivity activity = NotesTestSupport.start(TextNoteActivity.class, editor).get();
        TextNoteFragment fragment = (TextNoteFragment) activity.getFragmentManager().findFragmentById(R.id.note_fragment);
        assertNotNull(fragment);
        fragment.onNoteContentFetched("<p>Buy milk! And bread</p>", "Buy milk! And bread", false);
        NoteMeta meta = fragment.getNote().getNoteMeta();
        assertEquals("Buy.note", meta.getTitle());
        assertEquals(folderId, meta.getNoteBook());
    }
}
