/*
 * Requests device/list and parses the reply into ListDeviceStateData. Because the class is
 * abstract, it is used only through subclasses.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.ListDeviceStateData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public abstract class ListDeviceStateTask extends FormPostHttpRequest<ListDeviceStateData> {
    public ListDeviceStateTask() {
        super(NetworkUtils.getYNoteMAPI("device", "list", null));
    }

    @Override
    protected ListDeviceStateData handleResponse(String response) throws Exception {
        // Parse errors are printed and swallowed, so a malformed reply gives the caller null
        // rather than a failure.
        ListDeviceStateData data = null;
        try {
            data = ListDeviceStateData.fromJsonString(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
