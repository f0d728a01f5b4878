package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.broadcast.TodoReceiver;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** A todo in a note gets a reminder; when it is due the alarm screen shows it and opens the note. */
@RunWith(RobolectricTestRunner.class)
public class TodoReminderTest {

    @Test
    public void remindTodoThenAlarmOpensTheNote() {
        Application app = RuntimeEnvironment.getApplication();
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        TodoResourceMeta meta = new TodoResourceMeta();
        meta.setNoteId("note-1");
        TodoResource todo = TodoResource.createNew(meta);
        todo.setContentUnsecaped("call mom");
        todo.persist(dataSource);

        // the note view opens the todo for editing (SingleNoteActivity.viewTodoItem)
        Intent edit = new Intent(app, TodoEditActivity.class);
        edit.putExtra("resource", todo);
        edit.putExtra("entry_from", "webview");
        edit.putExtra("request_code", 28);
        TodoEditActivity editor = NotesTestSupport.start(TodoEditActivity.class, edit).get();
        ((CheckBox) editor.findViewById(R.id.notify_checkbox)).setChecked(true);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        // The date and time callbacks are called directly instead of through pickers.
        // Calendar.MONTH is zero-based and is passed as it is, as DatePicker callbacks give it.
        editor.onDateSet(null, next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DATE));
        editor.onTimeSet(null, 9, 30);
        // Tapping the title saves and closes the editor; its result code is checked against 3, as
        // the screen sets it.
        StartJobsSupport.tap(editor.findViewById(R.id.title));
        assertTrue(editor.isFinishing());
        assertEquals(3, shadowOf(editor).getResultCode());
        TodoResource edited = (TodoResource) shadowOf(editor).getResultIntent().getSerializableExtra("resource");
        assertTrue(edited.isRemind());

        // the note view keeps the result (SingleNoteActivity.todoResourceOnActivityResult)
        edited.persist(dataSource);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The expected time is tomorrow at 09:30:00. Both sides are compared in whole seconds, so
        // the milliseconds left from Calendar.getInstance() drop out.
        next.set(Calendar.HOUR_OF_DAY, 9);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        assertEquals(next.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

        // the alarm fires
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The receiver is called directly with the alarm's intent rather than waiting for the
        // alarm to go off.
        new TodoReceiver().onReceive(app, fired);
        // The receiver starts the alarm screen from the application context, so the started intent
        // is read from the application's shadow.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(TodoAlarmActivity.class.getName(), shown.getComponent().getClassName());
        TodoAlarmActivity alarmScreen = NotesTestSupport.start(TodoAlarmActivity.class, shown).get();
        assertEquals("call mom", ((TextView) alarmScreen.findViewById(R.id.content)).getText().toString());
        StartJobsSupport.tap(alarmScreen.findViewById(R.id.view_note));
        Intent note = shadowOf(alarmScreen).getNextStartedActivity();
        assertEquals(RONote.class.getName(), note.getComponent().getClassName());
        assertEquals("note-1", note.getStringExtra("noteid"));
    }
}
