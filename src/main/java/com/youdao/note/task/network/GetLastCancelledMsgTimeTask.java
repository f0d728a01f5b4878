/*
 * Asks the notification service for the last read times of one group's chat. It turns the JSON
 * array reply into a list of GroupPushCancelEntity, one per element, in server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetLastCancelledMsgTimeTask extends FormPostHttpRequest<List<GroupPushCancelEntity>> {

    private static final String NAME_GROUP_ID = "groupId";

    /**
     * The group id goes out as the single form pair groupId.
     */
    public GetLastCancelledMsgTimeTask(long groupId) {
        super(NetworkUtils.getYNoteAPI("notification", "lastGroupChatReadTime", null), new Object[]{
                NAME_GROUP_ID, groupId
        });
    }

    @Override
    protected List<GroupPushCancelEntity> handleResponse(String response) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        int size = jsonArray.length();
        List<GroupPushCancelEntity> cancelEntities = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            cancelEntities.add(GroupPushCancelEntity.fromJson(jsonArray.getJSONObject(index)));
        }
        return cancelEntities;
    }
}
