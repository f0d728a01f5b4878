package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.fragment.YDocSearchFragment;

/**
 * 在某个目录（收藏、我的分享、收藏夹或桌面小部件的根目录）内搜索，搜索由 YDocSearchFragment 完成。
 */
public class YDocSearchActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_container);
        YDocSearchFragment fragment = (YDocSearchFragment) getFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new YDocSearchFragment();
            fragment.setSearchDirectory(getIntent().getStringExtra("directory"));
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            fragment.setSearchDirectory(getIntent().getStringExtra("directory"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        YDocSearchFragment fragment = (YDocSearchFragment) getFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.setSearchDirectory(intent.getStringExtra("directory"));
        }
    }
}
