/*
 * Named message with a data payload and an optional callback id, serialized as JSON under the keys
 * name, data and callbackId.
 */
package com.youdao.note.ui.richeditor;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    private String mName;
    private Object mData;
    private String mCallbackId;

    public Message(String name, Object data) {
        this(name, data, null);
    }

    public Message(String name, Object data, String mCallbackId) {
        this.mName = name;
        this.mData = data;
        this.mCallbackId = mCallbackId;
    }

    public JSONObject toJSONObject() {

        JSONObject msg = new JSONObject();

        try {
            msg.put("name", mName);
            // JSONObject.put removes the key when the value is null, so a null payload or
            // callbackId leaves that key out of the output.
            msg.put("data", mData);
            msg.put("callbackId", mCallbackId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    public String toJSONString() {

        JSONObject msg = toJSONObject();

        return msg != null ? msg.toString() : "";
    }

}
