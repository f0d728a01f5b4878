/*
 * Requests a batch of chat messages for one group, sized by countToGet and positioned by
 * lastMessageId, and turns the JSON array reply into GroupChatMsg objects kept in reply order. The
 * constructor fixes the URL and form fields, and handleResponse parses the body.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉去群聊最近消息请求任务
 */
public class ListRecentGroupChatMessageTask extends FormPostHttpRequest<List<GroupChatMsg>> {

    private static final String NAME_GROUP_MSG_LAST_ID = "last";
    private static final String NAME_GROUP_MSG_COUNT_TO_GET = "length";

    public ListRecentGroupChatMessageTask(long groupId, long lastMessageId, int countToGet) {
        // String.format puts the group id into the path, so group 42 gives "group/42/message"; the
        // array alternates field name and value.
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/message", groupId), "list", null), new Object[] {
                NAME_GROUP_MSG_LAST_ID, lastMessageId,
                NAME_GROUP_MSG_COUNT_TO_GET, countToGet
        });
    }





    @Override
    protected List<GroupChatMsg> handleResponse(String content) throws JSONException {
        // An empty array yields an empty list; an element that is not a JSON object makes
        // getJSONObject throw JSONException.
        JSONArray jsonArray=new JSONArray(content);
        int size=jsonArray.length();
        List<GroupChatMsg> messages=new ArrayList<GroupChatMsg>(size);
        JSONObject json;
        for(int i=0;i<size;i++){
            json=jsonArray.getJSONObject(i);
            messages.add(GroupChatMsg.fromJsonObject(json));
        }
        return messages;
    }
}
