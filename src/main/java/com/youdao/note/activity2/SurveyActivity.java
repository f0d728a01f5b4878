package com.youdao.note.activity2;

import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户调研：显示 GetSurveyUrlTask 保存的调研信息（"url"、"title"）中的网页。
 */
public class SurveyActivity extends BaseSharedWebViewActivity {

    private String mSurveyTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        YNoteApplication app = YNoteApplication.getInstance();
        try {
            JSONObject survey = new JSONObject(app.getSurveyInfo());
            getIntent().putExtra(KEY_URL, survey.optString("url"));
            mSurveyTitle = survey.optString("title");
        } catch (JSONException e) {
            L.e(this, e);
        }
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (TextUtils.isEmpty(getIntent().getStringExtra(KEY_URL))) {
            finish();
            return;
        }
        setYNoteTitle(TextUtils.isEmpty(mSurveyTitle) ? "" : mSurveyTitle);
        mYNote.setHasNewSurvey(false);
    }
}
