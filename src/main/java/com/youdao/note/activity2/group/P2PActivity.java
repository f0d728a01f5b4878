package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.fragment.group.P2PChatFragment;

/**
 * 私聊页面。对方由 intent 的 "param"（GroupUserMeta）给出，P2PChatFragment 自己读取。
 */
public class P2PActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_p2p);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitleFor((GroupUserMeta) getIntent().getSerializableExtra("param"));
    }

    private void setTitleFor(GroupUserMeta user) {
        if (user != null) {
            // A stored alias wins over the user's own name, as in the session list.
            String name = mDataSource.getGroupUserAliasName(user.getUserID());
            setYNoteTitle(TextUtils.isEmpty(name) ? user.getName() : name);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opening another chat while this screen is on top: the same chat is rebuilt for it.
        GroupUserMeta user = (GroupUserMeta) intent.getSerializableExtra("param");
        P2PChatFragment fragment = (P2PChatFragment) getFragmentManager()
                .findFragmentById(R.id.chat_fragment);
        if (user != null && fragment != null) {
            setIntent(intent);
            setTitleFor(user);
            fragment.updateParam(user);
        }
    }

    @Override
    public void onBackPressed() {
        // The P2P chat fragment closes the more bar first and finishes the screen otherwise.
        P2PChatFragment fragment = (P2PChatFragment) getFragmentManager()
                .findFragmentById(R.id.chat_fragment);
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
