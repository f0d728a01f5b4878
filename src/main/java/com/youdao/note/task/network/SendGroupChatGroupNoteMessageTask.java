/*
 * Shares a note into a group chat. Only the note id extracted from the message body is sent, and
 * the server-assigned id and time are written back onto the message.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGroupChatGroupNoteMessageTask extends FormPostHttpRequest<GroupChatMsg> {

    private static final String NAME_ID = "id";
    private static final String NAME_TIME = "time";
    private static final String NAME_NOTE_ID = "noteId";

    private GroupChatMsg mMsg;

    public SendGroupChatGroupNoteMessageTask(GroupChatMsg msg) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/message", msg.getGroupID()), "sendNote",
                null), new Object[]{NAME_NOTE_ID, GroupChatMsg.GroupNoteMsg.getNoteId(msg.getMsg())});
        mMsg = msg;
    }

    @Override
    protected GroupChatMsg handleResponse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        // The reply fills in the id and time on the caller's own message object, and that same
        // object is returned.
        mMsg.setMsgID(jo.getLong(NAME_ID));
        mMsg.setMsgTime(jo.getLong(NAME_TIME));
        return mMsg;
    }
}
