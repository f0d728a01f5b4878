/*
 * Posts a mail's subject, sender, recipients and URL to the clipping put action and reports
 * whether the server accepted it.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.MailMasterData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

/**
 * 邮件web裁剪的请求任务
 */
public class MailMasterWebClippingTask extends FormPostHttpRequest<Boolean>{
    public static final String NAME_WEBCLIP_TITLE = "title";
    public static final String NAME_WEBCLIP_TEXT = "text";

    public MailMasterWebClippingTask(MailMasterData data) {
        // Only the title key uses a named constant; the other five keys are written inline.
        super(NetworkUtils.getYNoteMAPI("mailmaster", "put", null), new Object[] {
                NAME_WEBCLIP_TITLE, data.getMailSubject(),
                "from", data.getMailFrom(),
                "to", data.getMailTo(),
                "cc", data.getMailCarbonCopy(),
                "bcc", data.getMailBlindCarbonCopy(),
                "url", data.getMailURL()
        });
    }

    @Override
    protected Boolean handleResponse(String content) throws Exception {
        JSONObject jsonObject=new JSONObject(content);
        // getString throws JSONException when "result" is missing; any value other than the exact
        // text "true" yields false.
        String result=jsonObject.getString("result");
        return result.equals("true")?true:false;
    }
}
