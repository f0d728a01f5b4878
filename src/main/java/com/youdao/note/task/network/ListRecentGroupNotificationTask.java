/*
 * Fetches new notifications after a given time and id, up to a requested count, and parses the
 * JSON array reply into GroupNotification objects in reply order. It posts to the same
 * "notification"/"listNew" endpoint as the personal notification task, which differs only by one
 * extra flag.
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

/**
 * 拉去群最近通知请求任务
 */
public class ListRecentGroupNotificationTask extends FormPostHttpRequest<List<GroupNotification>> {

    private static final String NAME_GROUP_NOTIFICATION_LAST_TIME = "lastTime";
    private static final String NAME_GROUP_NOTIFICATION_LAST_ID = "lastId";
    private static final String NAME_GROUP_NOTIFICATION_COUNT_TO_GET = "length";

    /**
     * Unlike the message tasks, the last id here is a String and is paired with a timestamp; both
     * are sent as given.
     */
    public ListRecentGroupNotificationTask(long lastNotificationTime, String lastMessageId, int countToGet) {
        super(NetworkUtils.getYNoteAPI("notification", "listNew", null), new Object[] {
                NAME_GROUP_NOTIFICATION_LAST_TIME, lastNotificationTime,
                NAME_GROUP_NOTIFICATION_LAST_ID, lastMessageId,
                NAME_GROUP_NOTIFICATION_COUNT_TO_GET, countToGet
        });
    }





    @Override
    protected List<GroupNotification> handleResponse(String content) throws JSONException {
        // An empty array gives an empty list; any element that is not a JSON object makes the
        // parse throw JSONException.
        JSONArray jsonArray=new JSONArray(content);
        int size=jsonArray.length();
        List<GroupNotification> notifications=new ArrayList<GroupNotification>(size);
        JSONObject json;
        for(int i=0;i<size;i++){
            json=jsonArray.getJSONObject(i);
            notifications.add(GroupNotification.fromJsonObject(json));
        }
        return notifications;
    }
}
