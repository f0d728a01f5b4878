/*
 * Fetches one notification by ID, sends the given time as the form argument time, and parses the
 * reply into a GroupNotification.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupNotificationByIdTask extends FormPostHttpRequest<GroupNotification> {

    private static final String NAME_GROUP_NOTIFICATION_TIME = "time";

    public GetGroupNotificationByIdTask(long time,String id) {
        // String.format places the ID in the URL path without escaping it, while the time is sent
        // as a single name/value pair.
        super(NetworkUtils.getYNoteAPI(String.format("notification/%s", id), "get", null),
                NAME_GROUP_NOTIFICATION_TIME,time);
    }

    @Override
    protected GroupNotification handleResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        GroupNotification item = GroupNotification.fromJsonObject(jsonObject);
        return item;
    }
}
