package com.youdao.note.activity2;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.CheckUpdateDelegate;
import com.youdao.note.fragment.SettingEntryFragment;

/**
 * 我的设置：承载 SettingEntryFragment。
 */
public class MyProfileActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_container);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setYNoteTitle(getString(R.string.setting));
        addDelegate(new CheckUpdateDelegate());
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingEntryFragment(), SettingEntryFragment.class.getSimpleName())
                    .commit();
        }
    }
}
