/*
 * Tests that a file picked for a new text note ends up as one image card in the note body. It
 * starts TextNoteActivity with the create-text action and writes report.pdf to external storage.
 * It calls the fragment's onAttachment and checks that FileBrowserActivity was started for a
 * result. It then feeds the file's path back as that result and, after letting work run, counts
 * the BoundImageSpans in the body.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.fragment.TextNoteFragment;
import com.youdao.note.ui.richeditor.BoundImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** A file is attached to a new note: the file browser hands its path back, the note body shows the file's card. */
@RunWith(RobolectricTestRunner.class)
public class AttachFileInNoteTest {

    @Test
    public void attachedFileShowsItsCard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextNoteActivity.class);
        intent.setAction("com.youdao.note.action.CREATE_TEXT");
        TextNoteActivity activity = NotesTestSupport.start(TextNoteActivity.class, intent).get();
        TextNoteFragment fragment = (TextNoteFragment) activity.getFragmentManager().findFragmentById(R.id.note_fragment);
        File file = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        FileOutputStream out = new FileOutputStream(file);
        // Gives the attached file some content, a few bytes beginning the way a PDF file begins.
        out.write("%PDF-1.4".getBytes("UTF-8"));
        out.close();

        fragment.onAttachment(); // the footer's attachment item
        ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), browse.intent.getComponent().getClassName());
        // The result carries the chosen paths as a String array under "resource_uris", the extra
        // that the browser's result is read from here.
        Intent picked = new Intent().putExtra("resource_uris", new String[] {file.getAbsolutePath()});
        shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_OK, picked);
        // Ten settle rounds let the attachment be processed and the card drawn before the body is
        // read.
        for (int i = 0; i < 10; i++) {
            NotesTestSupport.settle();
        }

        EditText body = (EditText) ((ViewGroup) activity.findViewById(R.id.note_content)).getChildAt(0);
        Spanned text = body.getText();
        BoundImageSpan[] cards = text.getSpans(0, text.length(), BoundImageSpan.class);
        // Exactly one BoundImageSpan with a drawable shows that the single attached file produced
        // one card.
        assertEquals(1, cards.length);
        assertNotNull(cards[0].getDrawable());
    }
}
