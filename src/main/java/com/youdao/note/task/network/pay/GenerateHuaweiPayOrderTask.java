/*
 * Requests a Huawei payment order by posting the service type and amount as form fields to the
 * huaweiPay "pay" method built by getYNoteMAPI, then parses the whole response with
 * HuaweiOrder.fromJson.
 */
package com.youdao.note.task.network.pay;

import com.youdao.note.data.payinfo.HuaweiOrder;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public abstract class GenerateHuaweiPayOrderTask extends FormPostHttpRequest<HuaweiOrder> {
    /**
     * Name of the response code field and the value that marks success, exposed for code that
     * reads the reply.
     */
    public static final String KEY_CODE = "code";
    public static final int SUCCESS_CODE = 0;

    public GenerateHuaweiPayOrderTask(String stype, int amount) {
        super(NetworkUtils.getYNoteMAPI("huaweiPay", "pay", null), "stype", stype, "amount",
                amount);
    }

    @Override
    protected HuaweiOrder handleResponse(String response) throws Exception {
        return HuaweiOrder.fromJson(response);
    }
}
