/*
 * Binds a phone number to the device with a form POST that carries the number, a verification code
 * and two notification flags. It returns the integer "res" from the JSON reply.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class BindPhoneNoTask extends FormPostHttpRequest<Integer> {
    public BindPhoneNoTask(String phoneNo, String messageCode, boolean webNotify, boolean clientNotify) {
        super(NetworkUtils.getYNoteMAPI("device", "bind", null),
                new Object[] {
                        "cp", phoneNo,
                        "vc", messageCode,
                        "web_notify", webNotify,
                        "new_device_notify", clientNotify
                });
    }

    @Override
    protected Integer handleResponse(String response) throws Exception {
        JSONObject object = new JSONObject(response);
        // optInt returns 0 when "res" is absent or not numeric, so such a reply reads as 0.
        return object.optInt("res");
    }
}
