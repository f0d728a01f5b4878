/*
 * Fetches group notifications from notification/list and turns each element of the JSON array
 * reply into a GroupNotification, in server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGroupNotificationTask extends FormPostHttpRequest<List<GroupNotification>> {
    private final static String NAME_GROUP_NOTIFICATION_LAST_TIME = "lastTime";
    private final static String NAME_GROUP_NOTIFICATION_LAST_ID = "lastId";
    private final static String NAME_GROUP_NOTIFICATION_COUNT_TO_GET = "length";

    public ListGroupNotificationTask(long lastTime, String lastId, int length) {
        // Fields alternate as name and value. For example, (0, "abc", 20) sends lastTime 0, lastId
        // "abc" and length 20.
        super(NetworkUtils.getYNoteAPI("notification", "list", null),
                new Object[]{NAME_GROUP_NOTIFICATION_LAST_TIME, lastTime, NAME_GROUP_NOTIFICATION_LAST_ID, lastId, NAME_GROUP_NOTIFICATION_COUNT_TO_GET, length});
    }

    @Override
    protected List<GroupNotification> handleResponse(String str) throws JSONException {
        JSONObject item;
        // A body that is not an array, or an element that is not an object, throws JSONException
        // and drops the partial list. An empty array gives an empty list.
        JSONArray array = new JSONArray(str);
        int length = array.length();
        List<GroupNotification> list = new ArrayList<GroupNotification>(length);
        for (int i = 0; i < length; ++i) {
            item = array.getJSONObject(i);
            list.add(GroupNotification.fromJsonObject(item));
        }
        return list;
    }
}
