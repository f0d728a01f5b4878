/*
 * Lets the user turn login reminders on or off for new client logins and new web logins, and view
 * or change the phone number those reminders use. On creation it shows a progress dialog and pulls
 * the user meta; the result arrives in onUpdate, which fills isClientNotify, isWebNotify and
 * phoneNo. A tap either toggles a flag through ModifyLoginRemindTask or, when no phone number
 * exists and both flags are off, opens PhoneNoSettingActivity first. After any successful change
 * the three fields are updated, the rows are redrawn with updateSettingArea, and the flags are
 * written to the local UserMeta with saveData.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.UserMeta;
import com.youdao.note.task.network.ModifyLoginRemindTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YNoteRemoteCommandUtils;

public class LoginRemindActivity extends LockableActivity {
    private YNotePreference clientLoginRemindArea;
    private YNotePreference webLoginRemindArea;
    private YNotePreference phoneNoSettingArea;

    private View phoneNoDivider;

    private TextView noticeTxtView;

    private YNoteProgressDialog progressDialog;

    /**
     * Reminder flags and phone number as last loaded from the server or returned by a change; they
     * drive both the UI and the branch taken on each tap.
     */
    private boolean isClientNotify;
    private boolean isWebNotify;
    private String phoneNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_login_remind);
        setTitle(R.string.login_remind_setting);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The row and its image both call onClientClicked, so a tap on either toggles the same
        // setting.
        clientLoginRemindArea = (YNotePreference) findViewById(R.id.client_login_remind_area);
        clientLoginRemindArea.setTitle(R.string.new_client_login_remind);
        clientLoginRemindArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClientClicked();
            }
        });
        clientLoginRemindArea.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClientClicked();
            }
        });
        webLoginRemindArea = (YNotePreference) findViewById(R.id.web_login_remind_area);
        webLoginRemindArea.setTitle(R.string.new_web_login_remind);
        webLoginRemindArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWebClicked();
            }
        });
        webLoginRemindArea.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWebClicked();
            }
        });
        phoneNoSettingArea = (YNotePreference) findViewById(R.id.phone_no_setting);
        phoneNoSettingArea.setTitle(R.string.phone_no_setting);
        phoneNoSettingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhoneNoSettingClicked(v);
            }
        });

        phoneNoDivider = findViewById(R.id.phonte_no_setting_divider);

        noticeTxtView = (TextView) findViewById(R.id.notice);

        progressDialog = new YNoteProgressDialog(this);

        // Loading must start after the views and progressDialog exist, because the success path
        // redraws the rows and dismisses the dialog.
        getRemindData();
    }

    /**
     * The phone number row and divider are shown only when a phone number is set and at least one
     * reminder is on; otherwise the notice text is shown instead. For example, phoneNo "" with
     * both flags true still shows the notice, because the number is empty.
     */
    private void updateSettingArea() {
        boolean isShow = false;
        if (!TextUtils.isEmpty(phoneNo) && (isClientNotify || isWebNotify)) {
            isShow = true;
        }

        if (isShow) {
            phoneNoSettingArea.setVisibility(View.VISIBLE);
            phoneNoDivider.setVisibility(View.VISIBLE);
            noticeTxtView.setVisibility(View.GONE);
        } else {
            phoneNoSettingArea.setVisibility(View.GONE);
            phoneNoDivider.setVisibility(View.GONE);
            noticeTxtView.setVisibility(View.VISIBLE);
        }

        // Checkbox images are always set from the fields, so calling this method brings the whole
        // screen in line with the current state.
        clientLoginRemindArea.setImageChecked(isClientNotify);
        webLoginRemindArea.setImageChecked(isWebNotify);
    }

    @Override
    public void onUpdate(int type, BaseData baseData, boolean succeeded) {
        super.onUpdate(type, baseData, succeeded);
        switch (type) {
        // user meta pulled
        case Consts.DATA_TYPE.USERMETA_RESULT:
            if (succeeded) {
                onGetRemindDataSucceed((UserMeta) baseData);
            } else {
                onGetRemindDataFailed(baseData);
            }
            break;
        }
    }

    private void getRemindData() {
        progressDialog.setMessage(getResources().getString(R.string.is_loading));
        progressDialog.show();
        // The outcome comes back through onUpdate as USERMETA_RESULT and is routed to the succeed
        // or failed handler.
        mTaskManager.pullUserMeta(true);
    }

    /**
     * The server's values replace the local fields and are then saved locally before the screen is
     * redrawn.
     */
    private void onGetRemindDataSucceed(UserMeta userMeta) {
        progressDialog.dismiss();

        phoneNo = userMeta.getCellPhone();
        isWebNotify = userMeta.isWebNotify();
        isClientNotify = userMeta.isDeviceNotify();

        saveData();

        updateSettingArea();
    }

    private void onGetRemindDataFailed(BaseData data) {
        progressDialog.dismiss();
        // For an offline or delete request the activity stays open with no toast; any other
        // failure shows a toast and closes the screen.
        if (!YNoteRemoteCommandUtils.isOfflineOrDeleteRequest(data)) {
            UIUtilities.showToast(this, R.string.load_login_remind_failed);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Codes MODIFY_CLIENT_NOTIFY, MODIFY_WEB_NOTIFY and MODIFY_PHONE_NO match the requests
        // sent from onClientClicked, onWebClicked and onPhoneNoSettingClicked. A missing extra
        // falls back to false or null. data is read without a null check when RESULT_OK.
        case ActivityConsts.REQUEST_CODE.MODIFY_CLIENT_NOTIFY:
            if (resultCode == RESULT_OK) {
                isClientNotify = data.getBooleanExtra("extra_is_client_notify",
                        false);
                isWebNotify = data.getBooleanExtra("extra_is_web_notify",
                        false);
                phoneNo = data.getStringExtra("extra_phone_no");
                // updateSettingArea below applies both checkboxes again from the returned extras,
                // so the final check state follows isClientNotify.
                clientLoginRemindArea.setImageChecked(true);
                updateSettingArea();
                UIUtilities.showToast(this, R.string.set_succeed);
                saveData();
            }
            break;
        case ActivityConsts.REQUEST_CODE.MODIFY_WEB_NOTIFY:
            if (resultCode == RESULT_OK) {
                isClientNotify = data.getBooleanExtra("extra_is_client_notify",
                        false);
                isWebNotify = data.getBooleanExtra("extra_is_web_notify",
                        false);
                phoneNo = data.getStringExtra("extra_phone_no");
                // As with the client case, updateSettingArea then sets the web checkbox from the
                // returned isWebNotify.
                webLoginRemindArea.setImageChecked(true);
                updateSettingArea();
                UIUtilities.showToast(this, R.string.set_succeed);
                saveData();
            }
            break;
        case ActivityConsts.REQUEST_CODE.MODIFY_PHONE_NO:
            if (resultCode == RESULT_OK) {
                isClientNotify = data.getBooleanExtra("extra_is_client_notify",
                        false);
                isWebNotify = data.getBooleanExtra("extra_is_web_notify",
                        false);
                phoneNo = data.getStringExtra("extra_phone_no");

                updateSettingArea();

                UIUtilities.showToast(this, R.string.set_succeed);
                saveData();
            }
            break;
        }
    }

    /**
     * Only the two reminder flags are copied into the stored UserMeta; the phone number is not
     * written here. The record is stored under the current user id.
     */
    private void saveData() {
        UserMeta userMeta = mDataSource.getUserMeta();
        userMeta.setIsDeviceNotify(isClientNotify);
        userMeta.setIsWebNotify(isWebNotify);
        mDataSource.insertOrUpdateUserMeta(mYNote.getUserId_2(), userMeta);
    }

    /**
     * With no phone number and both reminders off, a reminder can't be enabled directly, so the
     * phone setup screen is opened carrying the requested state. For example, phoneNo empty and
     * both flags false opens it with client true and web false. In every other case the client
     * flag is flipped through the server task.
     */
    private void onClientClicked() {
        if (TextUtils.isEmpty(phoneNo) && !isClientNotify && !isWebNotify) {
            Intent intent = new Intent(this, PhoneNoSettingActivity.class);
            intent.setAction("com.youdao.note.action.MODIFY_CLIENT_NOTIFY");
            intent.putExtra("extra_is_client_notify", !isClientNotify);
            intent.putExtra("extra_is_web_notify", isWebNotify);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.MODIFY_CLIENT_NOTIFY);
        } else {
            modifyLoginRemind(!isClientNotify, isWebNotify);
        }
    }

    /**
     * Same rule as onClientClicked, but it flips the web flag and keeps the client flag.
     */
    private void onWebClicked() {
        if (TextUtils.isEmpty(phoneNo) && !isClientNotify && !isWebNotify) {
            Intent intent = new Intent(this, PhoneNoSettingActivity.class);
            intent.setAction("com.youdao.note.action.MODIFY_WEB_NOTIFY");
            intent.putExtra("extra_is_client_notify", isClientNotify);
            intent.putExtra("extra_is_web_notify", !isWebNotify);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.MODIFY_WEB_NOTIFY);
        } else {
            modifyLoginRemind(isClientNotify, !isWebNotify);
        }
    }

    /**
     * The parameters are the requested state and shadow the fields; the fields are not changed
     * here but only when the task reports success.
     */
    private void modifyLoginRemind(boolean isClientNotify, boolean isWebNotify) {
        final ModifyLoginRemindTask task = new ModifyLoginRemindTask(isClientNotify, isWebNotify) {

            @Override
            protected void onFailed(Exception e) {
                onModifyLoginRemindFailed(e);
            }

            @Override
            protected void onSucceed(Integer result) {
                onModifyLoginRemindSucceed(result);
            }
        };

        progressDialog.setMessage(getResources().getString(R.string.during_setting));
        progressDialog.show();

        // The task starts 300 ms after the progress dialog is shown, on a Handler bound to the
        // calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, 300);
    }

    /**
     * The server result is a bitmask: bit 1 is the web reminder and bit 2 is the client reminder.
     * For example, res 3 turns both on, res 2 turns on only the client, and res 0 turns both off.
     * The returned state, not the requested one, is what gets saved.
     */
    private void onModifyLoginRemindSucceed(int res) {
        if ((res & 1) != 0) {
            isWebNotify = true;
        } else {
            isWebNotify = false;
        }
        if ((res & 2) != 0) {
            isClientNotify = true;
        } else {
            isClientNotify = false;
        }

        updateSettingArea();
        progressDialog.dismiss();
        UIUtilities.showToast(this, R.string.set_succeed);
        saveData();
    }

    /**
     * On failure the fields keep their previous values, so the checkboxes stay as they were.
     */
    private void onModifyLoginRemindFailed(Exception e) {
        if(e != null){
            e.printStackTrace();
        }
        progressDialog.dismiss();
        UIUtilities.showToast(this, R.string.set_failed);
    }

    /**
     * The current number and both flags are passed along so that the result extras can carry the
     * full state back to onActivityResult.
     */
    private void onPhoneNoSettingClicked(View v) {
        Intent intent = new Intent(this, PhoneNoSettingActivity.class);
        intent.setAction("com.youdao.note.action.MODIFY_PHONE_NO");
        intent.putExtra("extra_phone_no", phoneNo);
        intent.putExtra("extra_is_client_notify", isClientNotify);
        intent.putExtra("extra_is_web_notify", isWebNotify);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.MODIFY_PHONE_NO);
    }
}
