/*
 * Lists organizations through the org API's "listOrg" method, turning each element of the
 * response's "list" array into an Organization and keeping the server's order.
 */
package com.youdao.note.task.network.org;

import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListOrgTask extends FormPostHttpRequest<List<Organization>> {
    public ListOrgTask() {
        super(NetworkUtils.getYNoteAPI("org", "listOrg", null));
    }

    @Override
    protected List<Organization> handleResponse(String response) throws Exception {
        // A missing "list" key throws a JSONException and fails the request; an empty array yields
        // an empty list.
        final JSONArray jsonArray = new JSONObject(response).getJSONArray("list");
        final int len = jsonArray.length();
        // Presized to the array length, so the list does not grow inside the loop.
        final List<Organization> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject object = jsonArray.getJSONObject(i);
            list.add(Organization.fromJsonObject(object));
        }
        return list;
    }
}
