/*
 * Posts a request about a device, sending its id and an action, and returns the integer status
 * from the reply. The nested interfaces hold the field names and action values.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class RequestDeviceStateTask extends FormPostHttpRequest<Integer> {

    public RequestDeviceStateTask(String deviceId, String action) {
        super(NetworkUtils.getYNoteMAPI("device", "request", null),
                new Object[] {ParamField.deviceId, deviceId, ParamField.action, action});
    }

    @Override
    protected Integer handleResponse(String json) throws Exception {
        JSONObject jObj = new JSONObject(json);
        // optInt yields 0 when "status" is missing or not numeric, so 0 also covers a malformed
        // reply.
        int status = jObj.optInt(ResponseField.status);
        return status;
    }

    public interface ResponseField {
        String status = "status";
    }

    public interface ParamField {
        String deviceId = "req_device_id";
        String action = "action";
    }

    /**
     * Values meant for the action argument; the constructor sends whatever string it is given
     * without checking.
     */
    public interface Action {
        String offline = "offline";
        String delete = "delete";
    }
}
