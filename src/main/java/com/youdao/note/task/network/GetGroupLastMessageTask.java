/*
 * Fetches the most recent chat message for each group and returns them as a list.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupLastMessageTask extends FormPostHttpRequest<List<GroupChatMsg>> {

    public GetGroupLastMessageTask() {
        super(NetworkUtils.getYNoteAPI("chat", "lastGroupChats", null));
    }

    @Override
    protected List<GroupChatMsg> handleResponse(String json) throws JSONException {

        JSONObject jo = new JSONObject(json);
        // Keys serve only for lookup. Each value must be a JSON object, or getJSONObject throws
        // JSONException, and an empty reply object gives an empty list.
        Iterator<String> keys = jo.keys();
        String key;
        List<GroupChatMsg> list = new ArrayList<>();
        while (keys != null && keys.hasNext()) {
            key = keys.next();
            JSONObject joi = jo.getJSONObject(key);
            list.add(GroupChatMsg.fromJsonObject(joi));
        }
        return list;
    }
}
