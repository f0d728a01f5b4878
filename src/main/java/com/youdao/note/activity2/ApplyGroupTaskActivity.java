/*
 * Shows a screen titled from the intent's "title" extra and two links. Each link opens
 * SingleWebViewActivity with the same corporate group title and a different fixed URL, one to
 * apply for a trial and one to a detailed introduction.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.youdao.corp.R;

public class ApplyGroupTaskActivity extends LockableActivity {

    private static final String APPLY_PROBATION_URL = "http://notes.example/biz/?vendor=androidrenwu";
    private static final String READ_GROUP_TASK_DETAIL_INTRDUCTION_URL = "http://notes.example/blog/?p=1683";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_apply_group_task);
        String title = getIntent().getStringExtra("title");
        // A missing "title" extra gives a null title.
        setYNoteTitle(title);
        initView();
    }
    private void initView() {
        View applyProbationView = findViewById(R.id.apply_probation_at_once);
        applyProbationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The target activity receives its title and page under the keys key_title and
                // key_url.
                Intent intent = new Intent(ApplyGroupTaskActivity.this,SingleWebViewActivity.class);
                intent.putExtra("key_title", getString(R.string.group_corp));
                intent.putExtra("key_url", APPLY_PROBATION_URL);
                startActivity(intent);
            }
        });
        View readDetailIntroductionView = findViewById(R.id.read_detail_introduction);
        readDetailIntroductionView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ApplyGroupTaskActivity.this,SingleWebViewActivity.class);
                intent.putExtra("key_title", getString(R.string.group_corp));
                intent.putExtra("key_url", READ_GROUP_TASK_DETAIL_INTRDUCTION_URL);
                startActivity(intent);
            }
        });
    }
    
}
