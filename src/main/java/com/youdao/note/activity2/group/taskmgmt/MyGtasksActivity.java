/*
 * Shows the activity_my_gtasks layout under the my_tasks title; everything else comes from that
 * layout and the YNoteActivity base class.
 */
package com.youdao.note.activity2.group.taskmgmt;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;

public class MyGtasksActivity extends YNoteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setYNoteTitle(getString(R.string.my_tasks));
        setContentView(R.layout.activity_my_gtasks);
    }
}
