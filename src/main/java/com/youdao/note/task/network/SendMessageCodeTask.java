/*
 * Posts the phone number as the "cp" form field to the device "send" endpoint and turns the JSON
 * reply into a MessageCodeData carrying the expire, wait and res values.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.MessageCodeData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

/**
 * 发送验证码
 * @cp 手机号码
 */
public class SendMessageCodeTask extends FormPostHttpRequest<MessageCodeData> {
    public SendMessageCodeTask(String phoneNo) {
        super(
                NetworkUtils.getYNoteMAPI("device", "send", null),
                new Object[] {
                        "cp", phoneNo,

                });


    }

    @Override
    protected MessageCodeData handleResponse(String response) throws Exception {
        // optLong and optInt yield 0 for an absent or non-numeric key, so missing fields become 0
        // rather than errors. Only unparseable JSON throws here.
        JSONObject json = new JSONObject(response);
        MessageCodeData data = new MessageCodeData();
        data.setExpire(json.optLong("expire"));
        data.setWait(json.optLong("wait"));
        data.setRes(json.optInt("res"));
        return data;
    }
}
