/*
 * Posts a group chat text message as a form request and, when the server replies, writes the
 * server-assigned id and timestamp back onto the same GroupChatMsg it was built from. The URL is
 * built from the message's group ID with method "sendText". The form carries the local message ID,
 * the text as "content", and the caller-supplied targets string.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGroupChatTextMessageTask extends FormPostHttpRequest<GroupChatMsg> {
    
    private static final String NAME_LOCAL_ID = "localId";
    private static final String NAME_TARGETS = "targets";
    private static final String NAME_ID = "id";
    private static final String NAME_TIME = "time";
    
    private GroupChatMsg mMsg;
    
    public SendGroupChatTextMessageTask(GroupChatMsg msg, String targets) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/message", msg.getGroupID()), "sendText", null),
                new Object[] { NAME_LOCAL_ID, msg.getLocalMsgID(),
                               "content", msg.getMsg(),
                               NAME_TARGETS, targets });
        mMsg = msg;
    }
    
    @Override
    protected GroupChatMsg handleResponse(String noteContent) throws JSONException {
        // getLong throws JSONException when "id" or "time" is missing or not numeric. If "id" was
        // read but "time" fails, the message keeps the new id.
        JSONObject object = new JSONObject(noteContent);
        mMsg.setMsgID(object.getLong(NAME_ID));
        mMsg.setMsgTime(object.getLong(NAME_TIME));
        return mMsg;
    }
}
