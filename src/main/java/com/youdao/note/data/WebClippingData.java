/*
 * Wraps one string taken from the "success" key of a JSON reply; getType and setType lock the
 * instance, so the two calls on one object do not interleave.
 */
package com.youdao.note.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WebClippingData extends BaseData {
    private static final long serialVersionUID = 4118170545529069223L;
    private String mType;

    public WebClippingData(String type) {
        mType = type;
    }

    public synchronized String getType() {
        return mType;
    }

    public synchronized void setType(String type) {
        mType = type;
    }

    /**
     * Throws JSONException on malformed text or when "success" is absent.
     */
    public static WebClippingData fromJsonString(String jsonString) throws JSONException{
        JSONObject jsonObject = new JSONObject(jsonString);
        return new WebClippingData(jsonObject.getString("success"));
    }
}
