/*
 * Reports download, install or activation events to an external report service, one task per
 * event, each carrying an app id and a message. The static factories choose the event path and the
 * private constructor builds the URL; getExtraParams supplies the form fields, and handleResponse
 * maps the reply code to a boolean.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.task.network.base.FormPostHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NeteaseExchangeReportTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_APP_ID = "appId";
    private static final String NAME_MSG = "msg";
    private static final String NAME_CODE = "code";
    
    private static final int SUCCESS = 1;
    
    private String mMsg;
    
    public static NeteaseExchangeReportTask newInstanceForDownload(String msg) {
        return new NeteaseExchangeReportTask("downloaded", msg);
    }
    
    public static NeteaseExchangeReportTask newInstanceForInstall(String msg) {
        return new NeteaseExchangeReportTask("installed", msg);
    }
    
    public static NeteaseExchangeReportTask newInstanceForActive(String msg) {
        return new NeteaseExchangeReportTask("actived", msg);
    }
    
    /**
     * The event name is appended to a fixed base, so newInstanceForInstall targets a path ending
     * in "report/installed".
     */
    private NeteaseExchangeReportTask(String api, String msg) {
        super("http://report-exchange.example/m/report/" + api, false);
        mMsg = msg;
    }
    
    @Override
    protected List<NameValuePair> getExtraParams() {
        // Builds a fresh list without calling the base version; the app id comes from the
        // application's log recorder key.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(NAME_APP_ID, YNoteApplication.getInstance().getLogRecorder().getKey(8)));
        params.add(new BasicNameValuePair(NAME_MSG, mMsg));
        return params;
    }

    @Override
    protected Boolean handleResponse(String content) throws Exception {
        JSONObject resultObject = new JSONObject(content);
        // getInt throws when "code" is missing; only a code equal to SUCCESS (1) gives true, so a
        // code of 0 or 2 gives false.
        return (resultObject.getInt(NAME_CODE) == SUCCESS) ? true : false;
    }

}
