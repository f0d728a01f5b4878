package com.youdao.note.activity2;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.fragment.YDocShareToGroupFragment;

/**
 * 把一篇笔记（intent 中的 "noteid"）分享到群组，由 YDocShareToGroupFragment 完成。
 */
public class YDocShareToGroupActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_container);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new YDocShareToGroupFragment()).commit();
        }
    }
}
