/*
 * Sends a one-to-one text message as a form POST to the "p2p" "sendText" method. The form carries
 * the recipient's user ID as "other", the text as "content" and the local message ID. The reply's
 * "id" and "time" are then written onto the same P2PChatMsg, which is returned.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendP2PChatTextMessageTask extends FormPostHttpRequest<P2PChatMsg> {
    
    private static final String NAME_LOCAL_ID = "localId";
    private static final String NAME_OTHER = "other";
    private static final String NAME_ID = "id";
    private static final String NAME_TIME = "time";
    
    private P2PChatMsg mMsg;
    
    public SendP2PChatTextMessageTask(P2PChatMsg msg) {
        super(NetworkUtils.getYNoteAPI("p2p", "sendText", null),
                new Object[] { 
                               NAME_OTHER, msg.getTargetUser().getUserID(),
                               "content", msg.getMsg(),
                               NAME_LOCAL_ID, msg.getLocalMsgID() });
        mMsg = msg;
    }
    
    @Override
    protected P2PChatMsg handleResponse(String noteContent) throws JSONException {
        JSONObject object = new JSONObject(noteContent);
        // A missing or non-numeric "id" or "time" makes getLong throw JSONException out of
        // handleResponse.
        mMsg.setMsgID(object.getLong(NAME_ID));
        mMsg.setMsgTime(object.getLong(NAME_TIME));
        return mMsg;
    }

}
