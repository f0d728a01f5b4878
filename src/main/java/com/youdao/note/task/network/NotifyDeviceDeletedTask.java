/*
 * Tells the device service which users' devices were deleted and returns the users that the server
 * says must be retried.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.ListDeleteUserData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class NotifyDeviceDeletedTask extends FormPostHttpRequest<ListDeleteUserData> {

    public static interface ParamField {
        public static final String users = "users";
    }
    
    public NotifyDeviceDeletedTask(String users) {
        super(NetworkUtils.getYNoteYWSAPI("device_open/delete", null, null),
                new Object[]{ParamField.users, users}, false);
    }

    @Override
    protected ListDeleteUserData handleResponse(String content) throws Exception {
        JSONObject json = new JSONObject(content);
        // The "retryUsers" value is read as a string and parsed again by ListDeleteUserData;
        // getString throws JSONException if it is absent.
        String data = json.getString("retryUsers");
        return ListDeleteUserData.fromJsonString(data);
    }

}
