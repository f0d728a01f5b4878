/*
 * Posts a form request to a fixed survey endpoint and returns true when the response parses as
 * JSON with a non-empty "url". A response that differs from the stored one is saved, marks a new
 * survey and a settings red dot, and sends a survey update notification through the task manager.
 */
package com.youdao.note.task;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.ui.config.Consts;

import org.json.JSONObject;

public class GetSurveyUrlTask extends FormPostHttpRequest<Boolean> {
    private static final String sSurveyQueryUrl = "http://survey.example/MobileAppRec/android/survey.json";

    public GetSurveyUrlTask() {
        super(sSurveyQueryUrl, false);
    }

    @Override
    protected Boolean handleResponse(String response) {
        YNoteApplication app = YNoteApplication.getInstance();
        // An empty response, a missing url or a parse failure yields false and leaves the stored
        // state unchanged.
        if (TextUtils.isEmpty(response)) {
            return false;
        } else {
            try {
                JSONObject jso = new JSONObject(response);
                String url = jso.optString("url");
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                String info = app.getSurveyInfo();
                // The whole raw response text is compared, so any changed character counts as a
                // new survey.
                if (TextUtils.isEmpty(info) || !response.equals(info)) {// 和上次拿到的不同
                    app.setSurveyInfo(response);// 保存到本地
                    app.setHasNewSurvey(true);
                    app.getTaskManager().updateResult(Consts.DATA_TYPE.SURVEY_UPDATE, null, true);// 和上次不同，就发更新通知
                    app.setShowNpsSurvayRedPointOnSetting(true);
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

}
