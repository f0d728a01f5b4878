/*
 * Builds the corp edition's "mine" screen: a user-info header, personal entries (paid team, tasks,
 * groups) and bottom entries (corp introduction, survey), plus an action-bar "setting" text
 * button. Views are looked up and wired in onActivityCreated through initViews, and the header is
 * refreshed in onResume and after a non-cancelled result for request code 51. Row clicks all land
 * in onClick, which dispatches on view id. Most entries log an action, then either start an
 * activity or, when the user is not logged in, ask the hosting BaseMainActivity to start login.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ApplyGroupTaskActivity;
import com.youdao.note.activity2.BaseMainActivity;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.activity2.MyProfileActivity;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.SurveyActivity;
import com.youdao.note.activity2.YDocAccountInfoActivity;
import com.youdao.note.activity2.group.MyGroupsActivity;
import com.youdao.note.fragment.dialog.NeedLoginDialog;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.YDocSettingUserInfoLayout;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.group.taskmgmt.GroupTaskUtils;

public class CorpMineEntryFragment extends YNoteFragment implements View.OnClickListener {
    /**
     * Fixed page address handed to SingleWebViewActivity as the "key_url" extra when the corp
     * entry is tapped.
     */
    private static final String GROUP_CORP_WEBVIEW_URL = "http://corp.example/biz/?keyfrom=offline";

    private OnUserInfoClickListener mUserInfoClickListener;
    /**
     * Built in initBottomViews with a fixed message and made non-cancelable, so the back key
     * cannot dismiss it.
     */
    private YNoteProgressDialog mSignInProgressDialog;
    private YDocSettingUserInfoLayout mUserInfoLayout;
    private View mPayTeamUser;
    private View mMyTask;
    private View mMyGroup;
    private View mGroupCorp;
    private View mCorpSurveyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called, and the setting
        // button would not appear.
        setHasOptionsMenu(true);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.corp_mine_entry, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.custom_edit_menu, menu);
        // The menu_edit item's action view holds a TextView that is reused as a clickable
        // "setting" label opening MyProfileActivity.
        TextView title = (TextView) menu.findItem(R.id.menu_edit).getActionView()
                .findViewById(R.id.title);
        YNoteFontManager.setTypeface(title);
        title.setText(R.string.setting);
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyProfileActivity.class);
                startActivity(intent);
                // mLogRecorder counts how often this happened, and mLogReporter records the
                // action; every entry below follows the same pairing.
                mLogRecorder.addTime("ViewsetTimes");
                mLogReporter.addLog(LogType.ACTION, "Viewset");
            }

        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the inflated layout exists for findViewById, and getActivity
        // is available for building the progress dialog.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume lets the header pick up login or profile changes made in
        // other screens, such as after returning from login.
        updateUserLayoutInfo();
    }

    private void initViews() {
        initUserInfoViews();
        initPersonalViews();
        initBottomViews();
    }

    private void initUserInfoViews() {
        mUserInfoClickListener = new OnUserInfoClickListener();
        // The layout gets two listeners: registerOnClickListener handles its inner controls
        // (photo, login, sign-in, VIP), while setOnClickListener handles taps on the whole area.
        mUserInfoLayout = (YDocSettingUserInfoLayout) findViewById(R.id.user_info_area);
        mUserInfoLayout.setArrowViewVisible(true);
        mUserInfoLayout.registerOnClickListener(mUserInfoClickListener);
        mUserInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users open account info and the tap is logged; otherwise login is
                // requested. The cast assumes the host activity is a BaseMainActivity and would
                // throw ClassCastException under any other host.
                if (mYNote.isLogin()) {
                    mLogRecorder.addTime("ViewmyinfoTimes");
                    mLogReporter.addLog(LogType.ACTION, "Viewmyinfo");
                    Intent intent = new Intent(getActivity(), YDocAccountInfoActivity.class);
                    startActivity(intent);
                } else {
                    ((BaseMainActivity) getActivity()).sendLogin(null);
                }
            }
        });
        // 更新用户显示信息
        mUserInfoLayout.updateInfo();
    }

    private void initPersonalViews() {
        // Each entry row contains a child TextView with id text that carries both the icon and the
        // label; the three blocks below differ only in ids and resources.
        mPayTeamUser = findViewById(R.id.pay_team_user);
        TextView textView = (TextView) mPayTeamUser.findViewById(R.id.text);
        setLeftDrawableAndText(textView, R.drawable.mine_pay_team_user_icon, R.string.corp_mine_pay_team_user);
        mPayTeamUser.setOnClickListener(this);

        mMyTask = findViewById(R.id.my_task);
        textView = (TextView) mMyTask.findViewById(R.id.text);
        setLeftDrawableAndText(textView, R.drawable.mine_my_task_icon, R.string.corp_mine_task_title);
        mMyTask.setOnClickListener(this);

        mMyGroup = findViewById(R.id.my_group);
        textView = (TextView) mMyGroup.findViewById(R.id.text);
        setLeftDrawableAndText(textView, R.drawable.mine_my_group_icon, R.string.corp_mine_group_title);
        mMyGroup.setOnClickListener(this);
    }

    private void initBottomViews() {
        // 初始化签到用信息
        mSignInProgressDialog = new YNoteProgressDialog(getActivity());
        mSignInProgressDialog.setMessage(getResources().getString(R.string.is_sign_in_working));
        mSignInProgressDialog.setCancelable(false);

        mGroupCorp = findViewById(R.id.group_corp);
        TextView textView = (TextView) mGroupCorp.findViewById(R.id.text);
        setLeftDrawableAndText(textView, R.drawable.mine_group_corp_icon, R.string.enterprise_edition);
        mGroupCorp.setOnClickListener(this);
        // The listener is attached before the visibility check, so the row stays wired but is
        // simply not shown when the introduction is unavailable.
        if (!mYNote.isCorpIntroduceAvailable()) {
            mGroupCorp.setVisibility(View.GONE);
        }

        mCorpSurveyView = findViewById(R.id.corp_survey);
        textView = (TextView) mCorpSurveyView.findViewById(R.id.text);
        setLeftDrawableAndText(textView, R.drawable.mine_cor_survey_icon, R.string.corp_survey_title);
        mCorpSurveyView.setOnClickListener(this);
    }

    private void setLeftDrawableAndText(TextView textView, int drawableId, int textId) {
        // The arguments are left, top, right, bottom; 0 means no drawable, so every row gets its
        // own icon on the left and a shared arrow on the right.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, R.drawable.arrow_right, 0);
        textView.setText(textId);
    }

    /**
     * Callbacks for the inner controls of the user-info header; the photo and login callbacks
     * route to account info or login.
     */
    class OnUserInfoClickListener implements YDocSettingUserInfoLayout.OnClickViewListener {

        @Override
        public void onClickUserPhotoView() {
            // Same routing as a tap on the whole area, but without logging.
            if (mYNote.isLogin()) {
                    Intent intent = new Intent(getActivity(), YDocAccountInfoActivity.class);
                    startActivity(intent);
            } else {
                ((BaseMainActivity) getActivity()).sendLogin(null);
            }
        }

        @Override
        public void onClickLoginButton() {
            ((BaseMainActivity) getActivity()).sendLogin(null);
        }

        @Override
        public void onClickSignInButton() {

        }

        @Override
        public void onClickVipButton() {

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped row; ids that do not match any case fall to default
        // and do nothing.
        switch (v.getId()) {
            case R.id.pay_team_user:
                // Logging happens only for logged-in users; others are sent straight to login.
                if (mYNote.isLogin()) {
                    mLogReporter.addLog(LogType.ACTION, "Viewbuyteaminme");
                    Intent intent = new Intent(getActivity(), LearnSenior.class);
                    startActivity(intent);
                } else {
                    ((BaseMainActivity) getActivity()).sendLogin(null);
                }
                break;

            case R.id.my_task:
                onOpenMyGtasksClicked();
                break;

            case R.id.my_group:
                // Unlike the other entries, a logged-out user sees NeedLoginDialog here instead of
                // being sent directly to login.
                if (mYNote.isLogin()) {
                    onOpenMyGroupClicked();
                } else {
                    showDialog(NeedLoginDialog.class);
                }
                break;

            case R.id.group_corp:
                // The corp page is gated on network availability rather than login, since it only
                // loads a web page; offline users get a toast instead.
                if (YNoteApplication.getInstance().isNetworkAvailable()) {
                    mLogRecorder.addTime("ViewcorpTimes");
                    mLogReporter.addLog(LogType.ACTION, "Viewcorp");
                    Intent intent = new Intent(getActivity(), SingleWebViewActivity.class);
                    intent.putExtra("key_title", getString(R.string.group_corp));
                    intent.putExtra("key_url", GROUP_CORP_WEBVIEW_URL);
                    startActivity(intent);
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
                break;

            case R.id.corp_survey:
                onCorpSurveyClick();
                break;

            case R.id.user_info:
                // Same as the header tap, but logged under the settings account event names.
                if (mYNote.isLogin()) {
                    Intent intent = new Intent(getActivity(), YDocAccountInfoActivity.class);
                    startActivity(intent);
                    mLogRecorder.addTime("SettingsViewAccountTimes");
                    mLogReporter.addLog(LogType.ACTION, "SettingsViewAccount");
                } else {
                    ((BaseMainActivity)getActivity()).sendLogin(null);
                }
                break;

            default:
                break;
        }
    }

    private void onOpenMyGtasksClicked() {
        // Logged before the branch, so both organisation and other users are counted.
        mLogRecorder.addTime("ViewmytaskTimes");
        mLogReporter.addLog(LogType.ACTION, "Viewmytask");
        // Organisation users go to their task list through GroupTaskUtils; other users get
        // ApplyGroupTaskActivity with the "my tasks" title passed as the "title" extra.
        if (mYNote.isOrgUser()) {
            GroupTaskUtils.intentOpenMyGTasks(this, getActivity(), null);
        } else {
            Intent intent = new Intent(getYNoteActivity(), ApplyGroupTaskActivity.class);
            intent.putExtra("title", getString(R.string.my_tasks));
            startActivity(intent);
        }
    }

    private void onOpenMyGroupClicked() {
        mLogRecorder.addTime("ViewmygroupTimes");
        mLogReporter.addLog(LogType.ACTION, "Viewmygroup");
        Intent intent = new Intent(getActivity(), MyGroupsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the survey without any login or network check.
     */
    private void onCorpSurveyClick() {
        mLogRecorder.addTime("ViewusersurveyTimes");
        mLogReporter.addLog(LogType.ACTION, "Viewusersurvey");
        Intent intent = new Intent(getActivity(), SurveyActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 51:
                // Any result except RESULT_CANCELED refreshes the header; for example RESULT_OK
                // (-1) triggers updateInfo, while RESULT_CANCELED (0) leaves it unchanged.
                if (resultCode != Activity.RESULT_CANCELED) {
                    updateUserLayoutInfo();
                }
                break;
            default:
                break;
        }
    }

    private void updateUserLayoutInfo() {
        // mUserInfoLayout is assigned in initUserInfoViews during onActivityCreated, which comes
        // before onResume, so it is already set on these calls.
        mUserInfoLayout.updateInfo();
    }

}
