package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.TextNoteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** A todo note: the todo list screen opens, the user adds an item, the note is saved with it. */
@RunWith(RobolectricTestRunner.class)
public class TodoInNoteTest {

    @Test
    public void createTodoNoteKeepsTheTodo() {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextNoteActivity.class);
        intent.setAction("com.youdao.note.action.CREATE_TODO");
        TextNoteActivity activity = NotesTestSupport.start(TextNoteActivity.class, intent).get();
        // The fragment is kept so the note id can still be read after the activity finishes.
        TextNoteFragment fragment = (TextNoteFragment) activity.getFragmentManager().findFragmentById(R.id.note_fragment);

        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TodoGroupActivity.class.getName(), list.intent.getComponent().getClassName());
        TodoGroupActivity todoScreen = NotesTestSupport.start(TodoGroupActivity.class, list.intent).get();
        ((EditText) todoScreen.findViewById(R.id.editor)).setText("buy stamps");
        todoScreen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(todoScreen).getResultCode());

        // The result is handed back under the same intent, so the shadow matches it to the request
        // that started it.
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(todoScreen).getResultIntent());
        StartJobsSupport.tap(activity.findViewById(R.id.actionbar_complete_text));
        // This allows up to 20 settle rounds for the save to finish.
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
            NotesTestSupport.settle();
        }

        List<String> todos = new ArrayList<String>();
        for (BaseResourceMeta meta : dataSource.getResourceMetasByNoteId(fragment.getNoteId())) {
            if (meta.getType() == 6) {
                todos.add(TodoResource.fromDb((TodoResourceMeta) meta, dataSource).getContentUnescaped());
            }
        }
        assertEquals("[buy stamps]", todos.toString());
        assertNotNull(dataSource.getNoteMetaById(fragment.getNoteId()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
