/*
 * Turns the server's WeChat prepay answer into an order that is read only through getters. The
 * prepay id is the one value checked: without it fromJson returns null, which callers must test
 * for, while every other key falls back to an empty string through optString.
 */
package com.youdao.note.data.payinfo;

import com.youdao.note.data.BaseData;

import org.json.JSONObject;

/**
 * Prepay order made by the server for the WeChat client, under WeChat's own parameter names.
 */
public class WechatOrder extends BaseData {
    private static final long serialVersionUID = -2911707434011380412L;

    private String partnerId;
    private String prepayId;
    private String packageValue;
    private String nonceStr;
    private String timaStamp;
    private String sign;

    /**
     * Returns null when the answer carries no prepay id.
     */
    public static WechatOrder fromJson(JSONObject json) {
        String prepayId = json.optString("prepayid");
        // optString gives "" for a missing key, so both an absent and an empty prepayid end here.
        if (prepayId == null || prepayId.length() == 0) {
            return null;
        }
        WechatOrder order = new WechatOrder();
        order.prepayId = prepayId;
        order.partnerId = json.optString("partnerid");
        order.packageValue = json.optString("package");
        order.nonceStr = json.optString("noncestr");
        order.timaStamp = json.optString("timestamp");
        order.sign = json.optString("sign");
        return order;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimaStamp() {
        return timaStamp;
    }

    public String getSign() {
        return sign;
    }
}
