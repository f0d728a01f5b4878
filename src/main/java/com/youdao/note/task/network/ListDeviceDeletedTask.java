/*
 * Polls device_open/poll and parses the delUsers field of the JSON reply through
 * ListDeleteUserData.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.ListDeleteUserData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class ListDeviceDeletedTask extends FormPostHttpRequest<ListDeleteUserData> {

    public ListDeviceDeletedTask() {
        super(NetworkUtils.getYNoteYWSAPI("device_open/poll", null, null), false);
    }

    @Override
    protected ListDeleteUserData handleResponse(String response) throws Exception {
        // getString requires delUsers. A missing field throws JSONException, which fails the
        // request instead of returning an empty result.
        String delUsers = new JSONObject(response).getString("delUsers");
        return ListDeleteUserData.fromJsonString(delUsers);
    }
}
