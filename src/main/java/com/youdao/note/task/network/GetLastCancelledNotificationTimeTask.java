/*
 * Fetches the last notification times from the notification service and parses the JSON array
 * reply into a list of GroupPushCancelEntity, keeping server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetLastCancelledNotificationTimeTask extends FormPostHttpRequest<List<GroupPushCancelEntity>> {

    public GetLastCancelledNotificationTimeTask() {
        // The request has no form arguments, only the endpoint.
        super(NetworkUtils.getYNoteAPI("notification", "lastNotificationTime", null));
    }

    @Override
    protected List<GroupPushCancelEntity> handleResponse(String response) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        int size = jsonArray.length();
        List<GroupPushCancelEntity> cancelEntities = new ArrayList<GroupPushCancelEntity>(size);
        for (int index = 0; index < size; index++) {
            cancelEntities.add(GroupPushCancelEntity.fromJson(jsonArray.getJSONObject(index)));
        }
        return cancelEntities;
    }
}
