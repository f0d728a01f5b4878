/*
 * Fetches new personal notifications after a given time and id, up to count, and parses the JSON
 * array reply into GroupPersonalNotification objects. It posts to the same
 * "notification"/"listNew" endpoint as the plain notification task; the only difference in the
 * request is the extra "personal" field.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉去群最近个人通知请求任务
 */

public class ListRecentGroupPersonalNotificationTask extends FormPostHttpRequest<List<GroupPersonalNotification>> {

    private static final String NAME_GROUP_PERSONAL_NOTIFICATION_LAST_TIME = "lastTime";
    private static final String NAME_GROUP_PERSONAL_NOTIFICATION_LAST_ID = "lastId";
    private static final String NAME_GROUP_PERSONAL_NOTIFICATION_COUNT_TO_GET = "length";
    /**
     * Sent with the string "true"; this field is what separates this request from the plain
     * notification list.
     */
    private static final String NAME_GROUP_PERSONAL_NOTIFICATION_PERSONAL = "personal";

    public ListRecentGroupPersonalNotificationTask(long lastTime, String lastId, int count) {
        super(NetworkUtils.getYNoteAPI("notification", "listNew", null), new Object[] {
                NAME_GROUP_PERSONAL_NOTIFICATION_LAST_TIME, lastTime,
                NAME_GROUP_PERSONAL_NOTIFICATION_LAST_ID, lastId,
                NAME_GROUP_PERSONAL_NOTIFICATION_COUNT_TO_GET, count,
                NAME_GROUP_PERSONAL_NOTIFICATION_PERSONAL, "true"
        });
    }

    @Override
    protected List<GroupPersonalNotification> handleResponse(String content) throws JSONException {
        // Each array element must be a JSON object; the list keeps reply order and is empty for an
        // empty array.
        JSONArray jsonArray=new JSONArray(content);
        int size=jsonArray.length();
        List<GroupPersonalNotification> notifications =new ArrayList<GroupPersonalNotification>(size);
        JSONObject json;
        for(int i=0;i<size;i++){
            json=jsonArray.getJSONObject(i);
            notifications.add(GroupPersonalNotification.fromJsonObject(json));
        }
        return notifications;
    }
}
