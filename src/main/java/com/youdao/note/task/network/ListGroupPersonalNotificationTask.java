/*
 * Calls the same notification/list endpoint as ListGroupNotificationTask with an extra "personal"
 * field, and parses each array element as a GroupPersonalNotification. Failures also get logged
 * under this task.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGroupPersonalNotificationTask extends FormPostHttpRequest<List<GroupPersonalNotification>> {

    private final static String NAME_GROUP_PERSONAL_NOTIFICATION_LAST_TIME = "lastTime";
    private final static String NAME_GROUP_PERSONAL_NOTIFICATION_LAST_ID = "lastId";
    private final static String NAME_GROUP_PERSONAL_NOTIFICATION_COUNT_TO_GET = "length";
    private final static String NAME_GROUP_PERSONAL_NOTIFICATION_PERSONAL = "personal";

    public ListGroupPersonalNotificationTask(long lastTime, String lastId, int length) {
        // lastTime, lastId and length are passed as given, while "personal" is always the string
        // "true" rather than a boolean. For example, (0, "abc", 20) adds personal "true" after
        // length 20.
        super(NetworkUtils.getYNoteAPI("notification", "list", null),
                new Object[]{
                    NAME_GROUP_PERSONAL_NOTIFICATION_LAST_TIME, lastTime, NAME_GROUP_PERSONAL_NOTIFICATION_LAST_ID,
                    lastId, NAME_GROUP_PERSONAL_NOTIFICATION_COUNT_TO_GET, length,
                    NAME_GROUP_PERSONAL_NOTIFICATION_PERSONAL, "true"
            });
    }

    @Override
    protected List<GroupPersonalNotification> handleResponse(String str) throws JSONException {
        JSONObject item;
        // A body that is not an array, or an element that is not an object, throws JSONException.
        // An empty array yields an empty list.
        JSONArray array = new JSONArray(str);
        int length = array.length();
        List<GroupPersonalNotification> list = new ArrayList<GroupPersonalNotification>(length);
        for (int i = 0; i < length; ++i) {
            item = array.getJSONObject(i);
            list.add(GroupPersonalNotification.fromJsonObject(item));
        }
        return list;
    }

    /**
     * Runs the base failure handling first and then logs the exception under this class.
     */
    @Override
    protected void onFailed(Exception exception) {
        super.onFailed(exception);
        L.e(this, "Exception occurs in ListGroupPersonalNotificationTask", exception);
    }
}
