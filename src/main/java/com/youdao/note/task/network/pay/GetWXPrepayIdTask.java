/*
 * Requests a payment from the weixinPay "pay" method built by getYCorpApi, posting service type
 * and amount plus fixed tradeType and channel fields. The response text is handed back as is, with
 * no parsing.
 */
package com.youdao.note.task.network.pay;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public abstract class GetWXPrepayIdTask extends FormPostHttpRequest<String> {
    public static final String KEY_CODE = "code";
    public static final int SUCCESS_CODE = 0;

    public GetWXPrepayIdTask(String stype, int amount) {
        super(NetworkUtils.getYCorpApi("weixinPay", "pay", null), "stype", stype, "amount",
                amount, "tradeType", "APP", "channel", "YGROUP-MOBILE");
    }

    @Override
    protected String handleResponse(String response) throws Exception {
        return response;
    }
}
