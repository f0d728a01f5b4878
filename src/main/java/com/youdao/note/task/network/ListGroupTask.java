/*
 * Fetches groups through group/list and maps each element of the JSON array reply to a Group,
 * keeping server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGroupTask extends FormPostHttpRequest<List<Group>> {

    public ListGroupTask() {
        super(NetworkUtils.getYNoteAPI("group", "list", null));
    }

    @Override
    protected List<Group> handleResponse(String str) throws JSONException {
        JSONObject object;
        // A body that is not an array, or an element that is not an object, throws JSONException
        // and loses the partial list. An empty array gives an empty list.
        JSONArray array = new JSONArray(str);
        int length = array.length();
        List<Group> groups = new ArrayList<Group>(length);
        for (int i = 0; i < length; ++i) {
            object = array.getJSONObject(i);
            groups.add(Group.fromJsonObject(object));
        }
        return groups;
    }
}
