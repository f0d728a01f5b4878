package com.youdao.note.activity2;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * 显示一个网页（"key_url"）。有 "key_title" 时用它作标题，否则用网页标题。
 */
public class SingleWebViewActivity extends BaseSharedWebViewActivity {

    public static final String KEY_TITLE = "key_title";

    private String mFixedTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mFixedTitle = getIntent().getStringExtra(KEY_TITLE);
        setYNoteTitle(mFixedTitle == null ? "" : mFixedTitle);
    }

    @Override
    protected void onGetTitleCompleted() {
        if (TextUtils.isEmpty(mFixedTitle) && mTitle != null) {
            setYNoteTitle(mTitle);
        }
    }
}
