/*
 * Parses the server's Huawei order answer from JSON text into public fields. userID,
 * applicationID, amount, requestId and sign are read with getString and so are required: a missing
 * one throws JSONException and no order is returned, while the other keys fall back to an empty
 * string. amount stays text; getString also accepts a number and returns its string form.
 */
package com.youdao.note.data.payinfo;

import com.youdao.note.data.BaseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order made by the server for the Huawei pay plugin. The JSON keys are the plugin's parameter
 * names, and PayTools hands the fields on under the same names.
 */
public class HuaweiOrder extends BaseData {
    private static final long serialVersionUID = 8157795123740146095L;

    public String userID;
    public String applicationID;
    public String amount;
    public String productName;
    public String productDesc;
    public String requestId;
    public String userName;
    public String sign;
    public String notifyUrl;
    public String extReserved;
    public String serviceCatalog;

    public static HuaweiOrder fromJson(String response) throws JSONException {
        // Text that is not a JSON object throws here, before any field is read.
        JSONObject json = new JSONObject(response);
        HuaweiOrder order = new HuaweiOrder();
        order.userID = json.getString("userID");
        order.applicationID = json.getString("applicationID");
        order.amount = json.getString("amount");
        order.productName = json.optString("productName");
        order.productDesc = json.optString("productDesc");
        order.requestId = json.getString("requestId");
        order.userName = json.optString("userName");
        order.sign = json.getString("sign");
        order.notifyUrl = json.optString("notifyUrl");
        order.extReserved = json.optString("extReserved");
        order.serviceCatalog = json.optString("serviceCatalog");
        return order;
    }
}
