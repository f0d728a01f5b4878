/*
 * Fetches point-to-point chat messages and parses the JSON array reply into P2PChatMsg objects.
 * Two constructors pick the request: one lists the conversation with a given user from a last
 * message id, and the other asks the "recentMsgs" action for recent messages with only a count.
 * Both replies go through the same parsing.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉去点对点聊天最近消息请求任务
 */
public class ListRecentP2PChatMessageTask extends FormPostHttpRequest<List<P2PChatMsg>> {

    private static final String NAME_MSG_OTHER = "other";
    private static final String NAME_MSG_LAST_ID = "last";
    /**
     * The count is sent under "limit" here, where the group message task uses "length".
     */
    private static final String NAME_MSG_COUNT_TO_GET = "limit";

    public ListRecentP2PChatMessageTask(String with,long lastMessageId,int countToGet){
        super(NetworkUtils.getYNoteAPI("p2p", "list", null),new Object[]{
                NAME_MSG_OTHER, with,
                NAME_MSG_LAST_ID, lastMessageId,
                NAME_MSG_COUNT_TO_GET, countToGet
        });
    }

    /**
     * No user or last id is sent, so this form is not tied to one conversation.
     */
    public ListRecentP2PChatMessageTask(int countToGet){
        super(NetworkUtils.getYNoteAPI("p2p", "recentMsgs", null),new Object[]{
                NAME_MSG_COUNT_TO_GET, countToGet
        });
    }


    @Override
    protected List<P2PChatMsg> handleResponse(String content) throws JSONException {
        JSONArray jsonArray=new JSONArray(content);
        int size=jsonArray.length();
        List<P2PChatMsg> messages=new ArrayList<P2PChatMsg>(size);
        JSONObject json;
        for(int i=0;i<size;i++){
            json=jsonArray.getJSONObject(i);
            messages.add(P2PChatMsg.fromJsonObject(json));
        }
        return messages;
    }
}
