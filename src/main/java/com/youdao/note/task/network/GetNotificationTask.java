/*
 * Fetches notification center messages after a given id from the mobile message API. It logs the
 * raw reply and parses it with ListNotificationDatas.fromJsonString.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.ListNotificationDatas;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

public class GetNotificationTask extends FormPostHttpRequest<ListNotificationDatas> {

    /**
     * The id of the last notification already seen is sent under the name last.
     */
    public GetNotificationTask(long lastId) {
        super(NetworkUtils.getYNoteMAPI("message", "mobile", null),
                new Object[]{"last", lastId});
    }

    @Override
    protected ListNotificationDatas handleResponse(String responseString) throws Exception {
        L.d(this, "notification center response is " + responseString);
        ListNotificationDatas data = ListNotificationDatas.fromJsonString(responseString);
        return data;
    }
}
