package com.youdao.note.activity2.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.fragment.group.GroupChatFragment;

/**
 * 团队聊天页面。团队由 intent 的 "param"（Group）给出，GroupChatFragment 自己读取。
 */
public class GroupActivity extends LockableActivity {

    private static final int MENU_GROUP_MANAGE = Menu.FIRST;

    private Group mGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mGroup = (Group) getIntent().getSerializableExtra("param");
        if (mGroup != null) {
            setYNoteTitle(mGroup.getGroupName());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opening another group while this screen is on top: the same chat is rebuilt for it.
        Group group = (Group) intent.getSerializableExtra("param");
        GroupChatFragment fragment = (GroupChatFragment) getFragmentManager()
                .findFragmentById(R.id.chat_fragment);
        if (group != null && fragment != null) {
            setIntent(intent);
            mGroup = group;
            setYNoteTitle(group.getGroupName());
            fragment.updateParam(group);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 群设置入口：GroupManageActivity
        menu.add(Menu.NONE, MENU_GROUP_MANAGE, Menu.NONE, R.string.group_corp_setting)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_GROUP_MANAGE && mGroup != null) {
            Intent intent = new Intent(this, GroupManageActivity.class);
            intent.putExtra("group", mGroup);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The chat fragment closes the more bar first and finishes the screen otherwise.
        GroupChatFragment fragment = (GroupChatFragment) getFragmentManager()
                .findFragmentById(R.id.chat_fragment);
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
