/*
 * Sends the two login reminder switches, one for new devices and one for web sign-ins, to the
 * device change action and returns the server's "res" code.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class ModifyLoginRemindTask extends FormPostHttpRequest<Integer> {

    public ModifyLoginRemindTask(boolean isDeviceRemind,boolean isWebRemind){
        super(NetworkUtils.getYNoteMAPI("device", "change", null), new Object[]{
                "new_device_notify",isDeviceRemind,
                "web_notify",isWebRemind
        });
    }

    @Override
    protected Integer handleResponse(String content) throws Exception {
        JSONObject json = new JSONObject(content);
        // optInt returns 0 when "res" is missing or not a number, so 0 also covers those cases.
        return json.optInt("res");
    }

}
