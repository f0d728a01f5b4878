/*
 * Asks the group app service for home page reminder data for the client's local version. A
 * non-empty reply is parsed as a JSON object into OnlineRemindData.
 */
package com.youdao.note.task.network;

import android.text.TextUtils;

import com.youdao.note.data.group.OnlineRemindData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class GetOnlineRemindTask extends FormPostHttpRequest<OnlineRemindData> {

    public GetOnlineRemindTask(int localVersion) {
        // type and version go to getYNoteAPI's third argument, not the form body, with the version
        // turned into a decimal string.
        super(NetworkUtils.getYNoteAPI("group/app", "getHomePageUrl",
                new Object[]{"type", "1","version",Integer.valueOf(localVersion).toString()}));
    }

    @Override
    protected OnlineRemindData handleResponse(String responseString) throws Exception {
        // A null or empty reply returns null. Text that is not a JSON object throws JSONException.
        OnlineRemindData data = null;
        if (TextUtils.isEmpty(responseString)) {
            return data;
        } else {
            JSONObject jsonObject = new JSONObject(responseString);
            data = OnlineRemindData.fromJsonObject(jsonObject);
        }
        return data;
    }
}
