/*
 * A login prompt that counts how often it is shown and how often its login button is pressed,
 * recording each event with both the application's log recorder and the log reporter. The positive
 * button first dismisses through the base class, then sends the main activity the login action.
 * The negative button only dismisses, with no logging.
 */
package com.youdao.note.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;

public class NeedLoginDialog extends AlertDialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        YNoteApplication.getInstance().getLogRecorder().addLoginGuideTimes();
        LogReporter.getInstance().addLog(LogType.ACTION, "LoginGuide");
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.need_login);
    }

    @Override
    protected String getPositiveButtonLabel() {
        return getString(R.string.login);
    }

    @Override
    protected void onPositiveButtonClick() {
        super.onPositiveButtonClick();
        YNoteApplication.getInstance().getLogRecorder().addPressLoginFromGuideTimes();
        LogReporter.getInstance().addLog(LogType.ACTION, "PressLoginFromGuide");
        mYNote.sendMainActivity(getActivity(), "com.youdao.note.action.login");
    }
    
    @Override
    protected void onNegativeButtonClick() {
        dismiss();
    }

}
