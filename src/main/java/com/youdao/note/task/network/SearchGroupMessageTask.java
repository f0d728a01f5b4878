/*
 * Searches a group's chat messages by keyword and returns them parsed in reply order. Both
 * constructors send the keyword, last message id and row limit, and one also sends a start time.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchGroupMessageTask extends FormPostHttpRequest<List<GroupChatMsg>> {

    private static final String NAME_KEYWORD = "keyword";
    private static final String NAME_START = "start";
    private static final String NAME_MID = "mid";
    private static final String NAME_ROWS = "rows";

    /**
     * Sends "start", "mid" and "rows" together with the keyword, so paging can use both a time and
     * a message id.
     */
    public SearchGroupMessageTask(long groupId, String keyword, long startTime, long lastMsgId, int maxResult) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/search?target=message", groupId), null, null),
                new Object[]{NAME_KEYWORD, keyword, NAME_START, startTime, NAME_MID, lastMsgId, NAME_ROWS, maxResult});
    }

    /**
     * Same search without "start"; only the last message id bounds the results.
     */
    public SearchGroupMessageTask(long groupId, String keyword, long lastMsgId, int maxResult) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/search?target=message", groupId), null, null),
                new Object[]{NAME_KEYWORD, keyword, NAME_MID, lastMsgId, NAME_ROWS, maxResult});
    }

    @Override
    protected List<GroupChatMsg> handleResponse(String json) throws Exception {
        // The reply is a top-level JSON array, parsed element by element into GroupChatMsg
        // objects. An empty array gives an empty list.
        JSONArray jsonArray = new JSONArray(json);
        int len = jsonArray.length();
        List<GroupChatMsg> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            GroupChatMsg msg = GroupChatMsg.fromJsonObject(jo);
            list.add(msg);
        }
        return list;
    }

}
