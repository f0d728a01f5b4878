package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.utils.AlarmUtils;

/**
 * 待办提醒：TodoReceiver 在提醒时间到达时启动，显示待办内容（intent 中的 "resourceid"、"noteid"），
 * 可以打开所在笔记或关闭提醒。
 */
public class TodoAlarmActivity extends YNoteActivity implements View.OnClickListener {

    /**
     * Delay passed to AlarmUtils.snoozeNext in onDestroy.
     */
    private static final long SNOOZE_NEXT_DELAY = 1000;

    private String mNoteId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // These flags let the window appear above the keyguard and switch the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_todo_alarm);
        Intent intent = getIntent();
        mNoteId = intent.getStringExtra("noteid");
        BaseResourceMeta meta = mDataSource.getResourceMeta(intent.getStringExtra("resourceid"), mNoteId);
        if (!(meta instanceof TodoResourceMeta)) {
            finish();
            return;
        }
        TodoResource todo = TodoResource.fromDb((TodoResourceMeta) meta, mDataSource);
        ((TextView) findViewById(R.id.content)).setText(todo.getContentUnescaped());
        ((TextView) findViewById(R.id.time)).setText(todo.getNextAlarmTimeStr());
        findViewById(R.id.view_note).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        // Repeating reminders are scheduled again for their next time.
        todo.setAlarm();
        AlarmUtils.acquireCpuWakeLock(this);
        AlarmUtils.startPlay(this);
    }

    @Override
    public void onClick(View v) {
        // Only view_note opens the note, but both buttons then finish this activity.
        if (v.getId() == R.id.view_note) {
            Intent intent = new Intent(this, RONote.class);
            intent.putExtra("noteid", mNoteId);
            // The foreground flag is passed through unchanged to RONote, defaulting to false.
            intent.putExtra("ynote_fore_ground", getIntent().getBooleanExtra("ynote_fore_ground", false));
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        AlarmUtils.stopPlay();
        // Alarms queued while this one was shown come next.
        AlarmUtils.snoozeNext(SNOOZE_NEXT_DELAY);
        super.onDestroy();
    }
}
