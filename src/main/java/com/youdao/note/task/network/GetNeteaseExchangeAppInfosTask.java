/*
 * Fetches a list of exchange app descriptions from a fixed external endpoint and parses the JSON
 * reply. The request carries one extra form parameter, an app id read from the application's log
 * recorder. handleResponse returns a list only when the reply reports success and holds at least
 * one entry.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NeteaseExchangeAppInfo;
import com.youdao.note.task.network.base.FormPostHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetNeteaseExchangeAppInfosTask extends FormPostHttpRequest<List<NeteaseExchangeAppInfo>> {

    private static final int SUCCESS = 1;
    private static final String NAME_CODE = "code";
    private static final String NAME_MSG = "msg";
    private static final String NAME_APP_ID = "appId";

    public interface GetAppInfosCallback {
        void onSucceed(List<NeteaseExchangeAppInfo> appInfos);
    }

    public GetNeteaseExchangeAppInfosTask() {
        super("http://exchange.example/m/apps", false);
    }

    @Override
    protected List<NameValuePair> getExtraParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String appId = YNoteApplication.getInstance().getLogRecorder().getKey(8);
        params.add(new BasicNameValuePair(NAME_APP_ID, appId));
        return params;
    }

    @Override
    protected List<NeteaseExchangeAppInfo> handleResponse(String responseString) throws Exception {
        JSONObject json = new JSONObject(responseString);
        if (json.getInt(NAME_CODE) == SUCCESS) {
            JSONArray array = json.getJSONArray(NAME_MSG);
            if (array != null && array.length() > 0) {
                List<NeteaseExchangeAppInfo> list = new ArrayList<NeteaseExchangeAppInfo>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(NeteaseExchangeAppInfo.fromJsonObject(array.getJSONObject(i)));
                }
                return list;
            }
        }
        return null;
    }
}
