/*
 * Posts a clipped title and text to the open API "memory put" endpoint and parses the reply with
 * WebClippingData.fromJsonString. One constructor sends only the title and text. The other also
 * sends an fk value.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.WebClippingData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class WebClippingTask extends FormPostHttpRequest<WebClippingData> {

    public static final String NAME_WEBCLIP_TITLE = "title";
    public static final String NAME_WEBCLIP_TEXT = "text";
    public static final String NAME_FOLDER_KEY = "fk";

    public WebClippingTask(String title, String text) {
        super(NetworkUtils.getYNoteOpenAPI("memory", "put", null),
                new Object[]{
                        NAME_WEBCLIP_TITLE, title,
                        NAME_WEBCLIP_TEXT, text
                });
    }

    /**
     * Same request as the two-argument form, plus a third pair carrying fk.
     */
    public WebClippingTask(String title, String text, String fk) {
        super(NetworkUtils.getYNoteOpenAPI("memory", "put", null),
                new Object[]{
                        NAME_WEBCLIP_TITLE, title,
                        NAME_WEBCLIP_TEXT, text,
                        NAME_FOLDER_KEY, fk
                });
    }

    @Override
    protected WebClippingData handleResponse(String response) throws Exception {
        return WebClippingData.fromJsonString(response);
    }
}
