/*
 * Posts to the payment status endpoint and parses the JSON reply into a PaymentStatus holding the
 * service code and an optional end value.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.PaymentStatus;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class QueryPaymentTask extends FormPostHttpRequest<PaymentStatus> {
    public QueryPaymentTask() {
        super(NetworkUtils.getYCorpApi("payment", "status", null));
    }

    @Override
    protected PaymentStatus handleResponse(String json) throws Exception {
        PaymentStatus paymentStatus = new PaymentStatus();
        JSONObject jsonObject = new JSONObject(json);
        // "service" is required; getInt throws when it is absent, and the whole parse fails.
        paymentStatus.service = jsonObject.getInt("service");
        if (jsonObject.has("end")) {
            // "end" is optional; when it is missing, end keeps whatever value PaymentStatus starts
            // with.
            paymentStatus.end = jsonObject.getLong("end");
        }
        return paymentStatus;
    }
}
