/*
 * Holds one row of the one-to-one session list. fromCursor fills it from a query's columns: the
 * session id, the other participant resolved to a GroupUserMeta, the last message and its time,
 * and the msg_count column as the unread count.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

/*
 * 单人聊天会话入口项
 */
public class P2PSessionEntryItem extends BaseData {

    private static final long serialVersionUID = -5524453240795951434L;

    public String sessionID;
    public GroupUserMeta showedUser;
    public String message;
    public long messageTime;
    public int unReadCount;
    
    public static P2PSessionEntryItem fromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        P2PSessionEntryItem session = new P2PSessionEntryItem();
        session.sessionID = cursorHelper.getString("p2p_session_id");
        session.showedUser = GroupUserMeta.getGroupUserMetaById(cursorHelper
                .getString("other_user_id"));
        session.message = cursorHelper.getString("last_msg");
        session.messageTime = cursorHelper.getLong("last_msg_time");
        session.unReadCount = cursorHelper.getInt("msg_count");
        return session;
    }
}
