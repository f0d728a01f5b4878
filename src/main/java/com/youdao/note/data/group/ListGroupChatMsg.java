/*
 * Wraps a list of GroupChatMsg as a BaseData value; the constructor keeps the given list reference
 * without copying it.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;

import java.util.List;

public class ListGroupChatMsg extends BaseData {
    private static final long serialVersionUID = -3368854812700964726L;

    public List<GroupChatMsg> mList = null;

    public ListGroupChatMsg(List<GroupChatMsg> chatList) {
        this.mList = chatList;
    }

}
