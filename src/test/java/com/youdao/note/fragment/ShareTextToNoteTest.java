package com.youdao.note.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.NotesTestSupport;
import com.youdao.note.activity2.TextNoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text shared from another app opens the text editor with the subject as title and the text as body. */
@RunWith(RobolectricTestRunner.class)
public class ShareTextToNoteTest {

    @Test
    public void sharedTextBecomesTheNoteBody() {
        // the intent ActionSendActivity.storeAsNote hands on
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextNoteActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Plan");
        intent.putExtra(Intent.EXTRA_TEXT, "Meeting at noon");
        intent.putExtra("IS_BROWSE_INTENT", false);
        TextNoteActivity activity = NotesTestSupport.start(TextNoteActivity.class, intent).get();

        assertEquals("Plan", ((TextView) activity.findViewById(R.id.note_title)).getText().toString());
        // the editor in use here is the native one (no web editor package is installed)
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.note_content);
        assertEquals("Meeting at noon", ((TextView) content.getChildAt(0)).getText().toString().trim());
    }
}
