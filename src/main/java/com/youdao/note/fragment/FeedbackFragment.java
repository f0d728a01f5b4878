/*
 * Collects a feedback comment, contact fields and a category choice, and sends them with a
 * background network task. The send menu item validates the comment and builds the request fields.
 * It starts the task through sendFeedBack and shows a loading dialog. The task's callbacks dismiss
 * that dialog, and the success callback also closes the screen. The running task is kept so
 * onDestroy can cancel it, and both callbacks do nothing once cancelled. A help-center row opens a
 * web page when the network is available.
 */
package com.youdao.note.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.data.LoginResult;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.FeedbackSendTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

public class FeedbackFragment extends YNoteFragment {
    private final static String GROUP_CORP_HELP_CENTER_URL = "http://help.notes.example/hc_mobile/android";
    /**
     * Public and mutable; it is the base of the referer sent with each feedback.
     */
    public static String feedBackSite = "http://m.notes.example/soft-manager/feedback?soft=note";

    private EditText mComment;
    private EditText mEmail;
    private EditText mContact;
    private RadioButton mConsult;
    private RadioButton mAdvice;
    private RadioButton mOther;
    /**
     * Kept only so onDestroy can cancel a send still in flight.
     */
    private FeedbackSendTask mSendTask;
    /**
     * Optional score passed in through the intent. When present it is appended to the comment as
     * "NPS=" plus the score.
     */
    private String mScore = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScore = getIntent().getStringExtra("score");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_feedback, container, false);
        ScrollView sv = (ScrollView)ret.findViewById(R.id.scroll_view);
        UIUtilities.setNeverOverScroll(sv);
        mComment = (EditText)ret.findViewById(R.id.comment);
        mEmail = (EditText)ret.findViewById(R.id.email);
        mContact = (EditText)ret.findViewById(R.id.contact);
        mConsult = (RadioButton)ret.findViewById(R.id.type_consult);
        mAdvice = (RadioButton)ret.findViewById(R.id.type_advice);
        mOther = (RadioButton)ret.findViewById(R.id.type_other);
        // The email field is prefilled with the user name only for MODE_URS.
        if (mYNote.isLogin() && mYNote.getLoginMode() == LoginResult.MODE_URS) {
            System.out.println("set text for email");
            mEmail.setText(mYNote.getUserName());
        }
        View groupHelpCenterSetting = ret.findViewById(R.id.group_corp_help_center);
        TextView tv = (TextView)groupHelpCenterSetting.findViewById(R.id.text);
        tv.setText(R.string.group_corp_help_center);
        groupHelpCenterSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is counted even when there is no network and no page opens.
                if (mYNote.checkNetworkAvailable()) {
                    Intent intent = new Intent(getActivity(), SingleWebViewActivity.class);
                    intent.putExtra("key_title",
                            getString(R.string.group_corp_help_center));
                    intent.putExtra("key_url", GROUP_CORP_HELP_CENTER_URL);
                    startActivity(intent);
                }
                mLogRecorder.addTime("ClickGroupHelpTimes");
                LogReporter.getInstance().addLog(LogType.ACTION, "ClickGroupHelp");
            }
        });
        mComment.requestFocus();
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feedback_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_send:
            String commentContent = mComment.getText().toString();
            // An empty comment only shows a toast; the item is still consumed and nothing is sent.
            if (TextUtils.isEmpty(commentContent)) {
                showToast(R.string.feedback_null_toast);
                return true;
            }
            String commiter = mYNote.getUserName();
            String label = "";
            // Email and contact share one field, joined by "|". For example, "x" and "y" give
            // "x|y", and two empty fields give just "|".
            String email = mEmail.getText().toString() + "|"
                    + mContact.getText().toString();
            // The score is appended with no separator, so "slow" with score 9 becomes "slowNPS=9".
            String comment = commentContent  + (mScore == null ? "" : "NPS=" + mScore);

            Context context = getActivity();
            String type;
            // Consult maps to "1" and advice to "2". Anything else, including no button checked,
            // maps to "3".
            if (mConsult.isChecked()) {
                type = "1";
            } else if (mAdvice.isChecked()) {
                type = "2";
            } else {
                type = "3";
            }
            // The general log parameters are appended with "&", since the base site already has a
            // query string.
            String referer = feedBackSite + "&" + mYNote.getLogRecorder().getGeneralParameter();
            sendFeedBack(commiter, comment, context, label, email, type,
                    referer);
            showDialog(LoadingDialog.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSendTask != null) {
            mSendTask.cancel();
        }
    }

    public void sendFeedBack(String commiter, String content,
            Context context, String label, String email, String type,
            String referer) {
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            // The app's version name is read from the package manager and sent with the feedback.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String version = pi.versionName;
            FeedbackSendTask task = mSendTask = new FeedbackSendTask(mYNote.getUserId_2(),
                    commiter, content, version, label, email, type, referer) {
                @Override
                protected void onFailed(Exception e) {
                    // After onDestroy cancels the task, this check keeps the callback from
                    // touching the UI of a finished fragment.
                    if (!isCancelled()) {
                        UIUtilities.showToast(getActivity(),
                                R.string.feedback_send_failed);

                        // On failure the screen stays open with the text intact, so the user can
                        // send again.
                        dismissDialog(LoadingDialog.class);
                        L.e(this, e);
                    }
                }

                @Override
                protected void onSucceed(Boolean result) {
                    if (!isCancelled()) {
                        UIUtilities.showToast(getActivity(),
                                R.string.feedback_send);

                        dismissDialog(LoadingDialog.class);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Any view's window token works for hiding the keyboard; the advice button
                        // is used here.
                        imm.hideSoftInputFromWindow(mAdvice.getWindowToken(), 0);

                        finish();
                    }
                }
            };
            task.execute();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress dialog shown while feedback is being sent. Each task callback dismisses it by this
     * class.
     */
    public static class LoadingDialog extends ProgressDialogFragment {
        public LoadingDialog() {
            super(true);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.sending_feedback);
        }
    }
}
