/*
 * Builds a privacy settings screen with a pin lock switch and a row for changing the pin lock.
 * Logged-in users also get a login device management row, and senior accounts get a login reminder
 * row as well. Turning the switch on or off opens the pin lock activity for a result.
 * onActivityResult then saves the new stored flag or puts the switch back, and a pin lock update
 * broadcast brings both views back in line with that flag. The reading password row handlers set
 * by updateDynamicView chain the forget flow into a reset flow through the same result handler.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LoginDeviceManageActivity;
import com.youdao.note.activity2.LoginRemindActivity;
import com.youdao.note.activity2.PinlockActivity;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.activity2.RetrievePassword;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.ListDeviceStateData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.UserMeta;
import com.youdao.note.fragment.dialog.NeedLoginDialog;
import com.youdao.note.task.network.ListDeviceStateTask;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.utils.UIUtilities;

public class SettingPrivacyFragment extends YNoteFragment implements CompoundButton.OnCheckedChangeListener,
        BroadcastConfig.BroadcastCallback {

    private YNotePreference mPinlock;
    private View mModifyPinlock;
    private View mReadingPasswordGroup;
    private View mSetPasswordView;
    private View mForgetPasswordView;

    private TextView mLoginRemindText;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scroll container is inflated with no parent. Every settings group is added to its
        // inner container view, not to the returned root.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.scroll_linearlayout_container, null);
        ViewGroup view = (ViewGroup) root.findViewById(R.id.container);
        initViews(inflater, view);
        return root;
    }

    public void initViews(LayoutInflater inflater, ViewGroup root) {
        LinearLayout pinlockGroup = (LinearLayout) inflater.inflate(R.layout.setting_collection, root, false);
        root.addView(pinlockGroup);
        //------ pinlock -------//
        mPinlock = new YNotePreference(getActivity());
        mPinlock.setTitle(R.string.pinlock);
        // The switch gets its state before its listener is attached, so this first setChecked
        // cannot reach onCheckedChanged and start a setup or clear flow.
        mPinlock.setChecked(mYNote.isPinlockEnable());
        mPinlock.setOnCheckedListener(this);

        mModifyPinlock = inflater.inflate(R.layout.setting_arrow_item, pinlockGroup, false);
        TextView title = (TextView) mModifyPinlock.findViewById(R.id.text);
        title.setText(R.string.update_pinlock);
        // The modify row is clickable only while the stored pin lock flag is on. onBroadcast and
        // the SETUP_PINLOCK result keep it in step later.
        mModifyPinlock.setEnabled(mYNote.isPinlockEnable());

        mModifyPinlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PinlockActivity.class);
                intent.setAction("com.youdao.note.action.UPDATE_PINLOCK");
                // No case handles request code UPDATE_PINLOCK, so on return only the refresh at
                // the top of onActivityResult runs.
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.UPDATE_PINLOCK);
            }
        });

        View pinlockTips = inflater.inflate(R.layout.padding_text_tips, pinlockGroup, false);
        TextView tipsText = (TextView) pinlockTips.findViewById(R.id.text);
        tipsText.setText(R.string.pinlock_tips);

        pinlockGroup.addView(mPinlock);
        pinlockGroup.addView(inflater.inflate(R.layout.padding_grey_divider, pinlockGroup, false));
        pinlockGroup.addView(mModifyPinlock);
        pinlockGroup.addView(pinlockTips);

        // The device group exists only for logged-in users. Otherwise mLoginRemindText stays null,
        // which is fine because START_LOGIN_REMIND can only be started from the row built here.
        if (mYNote.isLogin()){
            //------ 设备管理 -------//
            LinearLayout deviceGroup = (LinearLayout) inflater.inflate(R.layout.setting_collection, root, false);
            root.addView(deviceGroup);

            View loginDevice = inflater.inflate(R.layout.setting_arrow_item, deviceGroup, false);
            TextView text = (TextView) loginDevice.findViewById(R.id.text);
            text.setText(R.string.login_device_manage);
            loginDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoginDeviceManageAreaClicked();
                }
            });
            deviceGroup.addView(loginDevice);

            //------ 登录提醒 -------//
            View loginMsg = inflater.inflate(R.layout.setting_tips_arrow_item, deviceGroup, false);
            TextView msgText = (TextView) loginMsg.findViewById(R.id.text);
            msgText.setText(R.string.login_msg_remind);
            mLoginRemindText = (TextView) loginMsg.findViewById(R.id.tips);
            updateLoginRemindText();
            loginMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoginRemindAreaClicked();
                }
            });

            // The reminder row is always inflated and its text filled in, but it is attached only
            // for senior accounts. For other accounts it never becomes visible.
            if (mYNote.isSeniorAccount()){
                deviceGroup.addView(inflater.inflate(R.layout.padding_grey_divider, deviceGroup, false));
                deviceGroup.addView(loginMsg);
            }
        }
    }

    private void updateLoginRemindText(){
        UserMeta meta = mDataSource.getUserMeta();
        // The reminder shows off only when both device and web notification are disabled. If
        // either one is enabled it shows on.
        if (!meta.isDeviceNotify() && !meta.isWebNotify()){
            mLoginRemindText.setText(R.string.off);
        }else {
            mLoginRemindText.setText(R.string.on);
        }
    }

    private void onLoginDeviceManageAreaClicked(){
        //首次进来记录下状态
        mYNote.setIsLoginDeviceNeverUse(false);

        final YNoteProgressDialog dialog = new YNoteProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.is_loading));
        // The dialog cannot be cancelled, so the screen stays blocked until the task calls back.
        // Both the failure path and the success path dismiss it.
        dialog.setCancelable(false);
        dialog.show();

        ListDeviceStateTask task = new ListDeviceStateTask(){
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                dialog.dismiss();
                UIUtilities.showToast(getYNoteActivity(), R.string.load_device_state_failed);
            }

            @Override
            protected void onSucceed(ListDeviceStateData result) {
                super.onSucceed(result);
                dialog.dismiss();
                // 跳转到登录设备界面
                Intent intent = new Intent(getYNoteActivity(), LoginDeviceManageActivity.class);
                // The fetched device state goes to the next screen as an extra, so that screen
                // opens with data already loaded.
                intent.putExtra("extra_device_state_data", result);
                startActivity(intent);
            }
        };
        task.execute();
    }

    private void onLoginRemindAreaClicked(){
        //首次进来记录下状态
        mYNote.setIsLoginRemindNeverUse(false);

        Intent intent = new Intent(getYNoteActivity(), LoginRemindActivity.class);
        // Request START_LOGIN_REMIND refreshes the on/off text whatever result code comes back.
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.START_LOGIN_REMIND);
    }

    protected BroadcastConfig onCreateBroadcastConfig() {
        // Adds the pin lock update action to the base broadcast config, with this fragment as the
        // callback.
        return super.onCreateBroadcastConfig().addConfig("com.youdao.note.action.PINLOCK_ENABLE_UPDATED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        if (intent.getAction().equals("com.youdao.note.action.PINLOCK_ENABLE_UPDATED")) {
            // Both views are re-read from the stored flag rather than from the intent, so the flag
            // is the single source of truth.
            mModifyPinlock.setEnabled(mYNote.isPinlockEnable());
            mPinlock.setChecked(mYNote.isPinlockEnable());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // There are four cases. Checked while logged out is refused. Checked while the stored flag
        // is off starts setup. Unchecked while the flag is on starts clearing. Any state that
        // already matches the flag does nothing, which covers the setChecked calls from
        // onBroadcast and onActivityResult.
        Intent intent = new Intent(getActivity(), PinlockActivity.class);
        if (isChecked) {
            if(!mYNote.isLogin()){
                showDialog(NeedLoginDialog.class);
                // If this revert calls back into the listener, the unchecked branch does nothing,
                // because the stored flag is still off.
                mPinlock.setChecked(false);
            } else if (!mYNote.isPinlockEnable()) {
                intent.setAction("com.youdao.note.action.SETUP_PINLOCK");
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SETUP_PINLOCK);
            }
        } else {
            if (mYNote.isPinlockEnable()) {
                // Request CLEAR_PINLOCK opens the pin lock activity with no action. The stored
                // flag is cleared only when it returns RESULT_OK.
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.CLEAR_PINLOCK);
            }
        }
    }

    private void updateDynamicView() {
        if (mDataSource.getUserMeta() == null || mSetPasswordView == null || mForgetPasswordView == null){
            mSetPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(NeedLoginDialog.class);
                }
            });
            mForgetPasswordView.setVisibility(View.GONE);
            return;
        }
        // TextUtils.isEmpty treats both null and "" as no password. A non-empty stored password
        // switches the label to change and shows the forget row.
        boolean hasPassword;
        if (!TextUtils.isEmpty(mDataSource.getUserMeta().getPassword())) {
            hasPassword = true;
        } else {
            hasPassword = false;
        }
        TextView setText = (TextView) mSetPasswordView.findViewById(R.id.text);
        if (hasPassword) {
            setText.setText(R.string.change_reading_password);
        } else {
            setText.setText(R.string.set_reading_password);
        }
        // The listener keeps a final copy of the state as it was when this method ran.
        // onActivityResult calls this method again after each result so the copy stays current.
        final boolean isPasswordSet = hasPassword;
        mSetPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
                // 点击后设置为不再提醒
                mYNote.setIsSetReadingPasswordNeverUse(false);
                if (isPasswordSet) {
                    intent.setAction("com.youdao.note.action.CHANGE_READING_PASSWORD");
                    // Changing a password needs the network. Setting a first password goes through
                    // the guide dialog, which checks the network itself.
                    if (mYNote.isNetworkAvailable()) {
                        startActivity(intent);
                    } else {
                        UIUtilities.showToast(getActivity(), R.string.network_error);
                    }
                } else {
                    showSetReadingPasswordDialog();
                }
            }
        });

        mForgetPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mYNote.isNetworkAvailable()) {
                    // MODE_URS uses the reading-password forget flow. Any other mode goes to
                    // RetrievePassword. Both use request FORGET_READING_PASSWORD, so their results
                    // are handled the same way.
                    if(mYNote.getLoginMode() == LoginResult.MODE_URS){
                        Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
                        intent.setAction("com.youdao.note.action.FORGET_READING_PASSWORD");
                        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD);
                    } else {
                        Intent intent = new Intent(getActivity(), RetrievePassword.class);
                        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD);
                    }
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
            }
        });

        if (hasPassword) {
            mForgetPasswordView.setVisibility(View.VISIBLE);
        } else {
            mForgetPasswordView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The password rows are refreshed on every result, before the request-specific handling
        // runs.
        if(mReadingPasswordGroup != null){
            updateDynamicView();
        }
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.SETUP_PINLOCK:
            // Only RESULT_CANCELED undoes the setup. Any other result code counts as success,
            // turns the flag on, marks the app unlocked and enables the modify row.
            if (resultCode == Activity.RESULT_CANCELED) {
                mYNote.setPinlockEnable(false);
                mPinlock.setChecked(false);
            } else {
                mYNote.setPinlockEnable(true);
                mYNote.setIsUnlocked(true);
                mModifyPinlock.setEnabled(true);
            }
            break;
        case ActivityConsts.REQUEST_CODE.CLEAR_PINLOCK:
            // The switch was unchecked before clearing began. If the result is anything but
            // RESULT_OK, the stored flag is left on and the switch is checked again.
            if (resultCode == Activity.RESULT_OK) {
                mYNote.setPinlockEnable(false);
            } else {
                mPinlock.setChecked(true);
            }
            break;
        // The two cases fall through together. Setting and resetting both show the same success
        // toast, and only on RESULT_OK.
        case ActivityConsts.REQUEST_CODE.RESET_READING_PASSWORD:
        case ActivityConsts.REQUEST_CODE.SET_READING_PASSWORD:
            if(Activity.RESULT_OK == resultCode) {
                UIUtilities.showToast(getActivity(), R.string.set_succeed);
            }
            break;
        case ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD:
            if(Activity.RESULT_OK == resultCode) {
                // After a successful forget flow, go straight into resetting the password. Its
                // result arrives as RESET_READING_PASSWORD.
                Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
                intent.setAction("com.youdao.note.action.RESET_READING_PASSWORD");
                // If the reset is cancelled, nothing further happens. The forget flow is not
                // repeated.
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.RESET_READING_PASSWORD);
            }
            break;
        case ActivityConsts.REQUEST_CODE.START_LOGIN_REMIND:
            updateLoginRemindText();
            break;
        default:
            break;
        }
    }

    private void showSetReadingPasswordDialog() {
        // The guide layout is inflated with no parent because the dialog builder attaches it as
        // the dialog's content view.
        View view = getLayoutInflaterFromActivity().inflate(R.layout.set_reading_password_guide, null);
        View confirmView = view.findViewById(R.id.confirm_button);
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        final AlertDialog aDialog = builder
            .setView(view)
            .create();
        aDialog.show();

        confirmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
                intent.setAction("com.youdao.note.action.SET_READING_PASSWORD");
                if (mYNote.isNetworkAvailable()) {
                    startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SET_READING_PASSWORD);
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
                // The dialog closes after confirm whether or not the activity started. When
                // offline the user sees only the toast.
                aDialog.dismiss();
            }
        });
    }
}
