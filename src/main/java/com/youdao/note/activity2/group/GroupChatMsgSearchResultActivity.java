package com.youdao.note.activity2.group;

import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;

/**
 * 从搜索结果或 @ 通知定位到群聊中的一条消息。intent 的 "group"、"chat_msg_id"、"enter_from"
 * 由 GroupChatMsgSearchResultFragment 自己读取。
 */
public class GroupChatMsgSearchResultActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group_chat_msg_search_result);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
