/*
 * Requests a batch of group task notifications with the listTask action on the notification
 * endpoint. It posts a lastTime cursor and a length count, then parses the JSON array reply into
 * GroupTaskNotification objects in order.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListRecentGroupTaskNotificationTask extends FormPostHttpRequest<List<GroupTaskNotification>> {
    public ListRecentGroupTaskNotificationTask(long lastTime, int length) {
        // The static names can be used inside the super call because they are compile-time
        // constants. lastTime and length are posted unchanged.
        super(NetworkUtils.getYNoteAPI("notification", "listTask", null),
                new Object[] {
                        NAME_GROUP_TASK_NOTIFICATION_LAST_TIME, lastTime,
                        NAME_GROUP_TASK_NOTIFICATION_COUNT_TO_GET, length});
    }

    @Override
    protected List<GroupTaskNotification> handleResponse(String response) throws JSONException {
        // Unlike the other list requests, there is no catch here, so a JSONException from
        // malformed input reaches the caller instead of becoming null.
        JSONArray jsonArray = new JSONArray(response);
        List<GroupTaskNotification> groupTaskNotificationList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            GroupTaskNotification groupTaskNotification = GroupTaskNotification.fromJsonObject(jsonObject);
            groupTaskNotificationList.add(groupTaskNotification);
        }
        return groupTaskNotificationList;
    }

    private static final String NAME_GROUP_TASK_NOTIFICATION_LAST_TIME = "lastTime";
    private static final String NAME_GROUP_TASK_NOTIFICATION_COUNT_TO_GET = "length";
}
