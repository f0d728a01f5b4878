/*
 * Keeps one virtual group with id 0 in the group list to stand for all one-to-one chats.
 * fillP2PGroupLastMsg loads or creates that group and copies the newest P2P message into it as a
 * GroupChatMsg. update also sets the unread flag and sends a local broadcast the first time the
 * group is stored, while updateLastMsg only refreshes the last message.
 */
package com.youdao.note.data.group;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.StringUtils;

/**
 * 单人会话在群列表中的虚拟群抽象
 */
public class P2PGroup {

    /**
     * 单人会话群id
     */
    public static final long P2P_GROUP_ID = 0;

    /**
     * 用最新的单人消息更新单人会话群，首次创建时发送广播。
     * @param needIncreaseUnReadCount 是否标记为未读
     */
    public static void update(
            DataSource dataSource, boolean needIncreaseUnReadCount) {
        Group group = fillP2PGroupLastMsg(dataSource);
        if (needIncreaseUnReadCount) {
            // The count is set to 1 or 0 as an unread flag rather than incremented, so repeated
            // unread updates still leave 1.
            group.setUnReadMsg(1);
        } else {
            group.setUnReadMsg(0);
        }
        // Must be checked before insertOrUpdateGroup, because afterwards the group exists and the
        // broadcast would never fire.
        boolean firstCreate = dataSource.getGroupById(P2P_GROUP_ID) == null;
        if (dataSource.insertOrUpdateGroup(group)) {
            if (firstCreate) {
                YNoteApplication.getInstance().sendLocalBroadcast(
                        "com.youdao.note.action.P2P_GROUP_CREATED");
            }
        }
    }

    /**
     * Unlike update, leaves the unread count as it was loaded from the stored group.
     */
    public static Group updateLastMsg(DataSource dataSource) {
        Group group = fillP2PGroupLastMsg(dataSource);
        dataSource.insertOrUpdateGroup(group);
        return group;
    }

    private static Group fillP2PGroupLastMsg(DataSource dataSource) {
        Group group = dataSource.getGroupById(P2P_GROUP_ID);
        if (group == null) {
            group = new Group();
            group.setGroupID(P2P_GROUP_ID);
            group.setGroupName(StringUtils.getString(R.string.p2p_session_list_entry_title));
            group.setVerification(0);
        }
        // When there are no P2P messages, the group keeps its previous last message and update
        // time.
        P2PChatMsg p2pChatMsg = dataSource.getLastP2PChatMsgOrderByTime();
        if (p2pChatMsg != null) {
            GroupChatMsg chatMsg = new GroupChatMsg();
            chatMsg.setGroupID(group.getGroupID());
            chatMsg.setMsgID(p2pChatMsg.getMsgID());
            chatMsg.setMsg(p2pChatMsg.getMsg());
            chatMsg.setUser(p2pChatMsg.getUser());
            chatMsg.setMsgTime(p2pChatMsg.getMsgTime());
            chatMsg.setMyMsg(p2pChatMsg.isMyMsg());
            chatMsg.setType(p2pChatMsg.getType());
            group.setLastMsg(chatMsg);
            group.setUpdateTime(p2pChatMsg.getMsgTime());
        }
        return group;
    }

    public static boolean isP2PGroup(Group group) {
        return (group.getGroupID() == P2P_GROUP_ID);
    }

    /**
     * Returns false when the virtual group has never been stored.
     */
    public static boolean isP2PGroupEntryUnread(DataSource dataSource) {
        Group p2pGroup = dataSource.getGroupById(P2P_GROUP_ID);
        return p2pGroup != null && p2pGroup.getUnReadMsg() > 0;
    }
}
