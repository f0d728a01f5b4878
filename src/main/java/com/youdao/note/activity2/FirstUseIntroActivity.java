package com.youdao.note.activity2;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.fragment.FirstUseIntroFragment;

/**
 * 首次使用的介绍页：承载 FirstUseIntroFragment，由它设置结果并关闭。
 */
public class FirstUseIntroActivity extends YNoteActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_container);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new FirstUseIntroFragment(),
                            FirstUseIntroFragment.class.getSimpleName())
                    .commit();
        }
    }
}
