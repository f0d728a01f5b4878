/*
 * Posts a payment request for a service type and amount to the "payment" API's "pay" method built
 * by getYCorpApi, with a fixed "pm" field, and returns the response body as unparsed text.
 */
package com.youdao.note.task.network.pay;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class PayWithAlipayTask extends FormPostHttpRequest<String> {
    public PayWithAlipayTask(String stype, int amount) {
        super(NetworkUtils.getYCorpApi("payment", "pay", null), "stype", stype,
                "amount", amount, "pm", "4");
    }

    @Override
    protected String handleResponse(String response) throws Exception {
        return response;
    }
}
