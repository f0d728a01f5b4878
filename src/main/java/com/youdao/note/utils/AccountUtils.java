/*
 * Helpers around the signed-in account, with logout as the only instance method. logout sends a
 * reset request through AccountServerLogoutTask and reports the outcome to the LogoutCallBack set
 * beforehand. The static methods check multi-account binding against DataSource, build purchase,
 * unbind-confirm and upgrade dialogs with YNoteDialogBuilder, and open the account-switch and
 * premium preference screens. getAndUpdateSeniorStat queries the payment status, stores the senior
 * flag and deadline in UserMeta, sends a local SENIOR_STAT_UPDATED broadcast, and then notifies
 * its optional listener.
 */
package com.youdao.note.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.AccountSwitchActivity;
import com.youdao.note.activity2.PreferenceActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.BindTeamData;
import com.youdao.note.data.PaymentStatus;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.network.AccountServerLogoutTask;
import com.youdao.note.task.network.QueryPaymentTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

public class AccountUtils implements Consts.DATA_TYPE, Consts.APIS {
    /**
     * Action of the local broadcast sent by saveSeniorStat once the senior flag and deadline are
     * stored.
     */
    public static final String SENIOR_STAT_UPDATED = "senior_stat_updated";

    /**
     * Called after the payment query both when it succeeds and when it fails.
     */
    public static interface UpdateSeniorStatListener {
        void onUpdateFinished();
    }

    /**
     * For each finished logout request with a callback set, exactly one of these two methods is
     * called.
     */
    public static interface LogoutCallBack {
        void onLogoutSucceed();

        void onLogoutFailed();
    }

    /**
     * Intent extra key that every beSenior overload puts as true on the PreferenceActivity intent.
     */
    public static final String BE_SINIOE_USER = "be_senior_user";


    private static final boolean DISABLE_CHECK = false;

    private static final int SPACE_LIMIT = 95;

    /**
     * May be null; every use checks it first. The task reads this field only when it finishes, so
     * the callback must be set before that point.
     */
    private LogoutCallBack mLogoutCallBack;

    public void setLogoutCallBack(LogoutCallBack logoutCallBack) {
        mLogoutCallBack = logoutCallBack;
    }


    /**
     * HTTPS is always used. logoutWithHttps reports a failed request through the callback.
     */
    public void logout() {
        logoutWithHttps();
    }

    private void logoutWithHttps() {
        // The log recorder supplies the login URS and device parameters; the application supplies
        // the PC value and session passed with them.
        LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
        YNoteApplication ynoteApp = YNoteApplication.getInstance();
        // The second argument is the URS parameter and the device parameter joined with nothing
        // between them.
        AccountServerLogoutTask task = new AccountServerLogoutTask(
                NetworkUtils.constructRequestUrl("login/acc/se/reset?product=YNOTE", true),
                logRecorder.getLoginUrsParameter() + logRecorder.getLoginDeviceParameter(),
                ynoteApp.getYNotePc(),
                ynoteApp.getYNoteSession()
        ) {
            @Override
            protected void onSucceed(Boolean result) {
                L.d(this, "logout with https succeed");
                // Only a true result counts as success here. A false result or an exception
                // reports failure.
                if (result) {
                    if (mLogoutCallBack != null) {
                        mLogoutCallBack.onLogoutSucceed();
                    }
                } else if (mLogoutCallBack != null) {
                    mLogoutCallBack.onLogoutFailed();
                }
            }

            @Override
            protected void onFailed(Exception e) {
                L.d(this, "logout with https failed");
                if (mLogoutCallBack != null) {
                    mLogoutCallBack.onLogoutFailed();
                }
            }
        };
        // The outcome is never returned; it reaches mLogoutCallBack only from onSucceed or
        // onFailed.
        task.execute();
    }


    /**
     * 检查当前用户是否绑定了多用户
     */
    public static boolean isCurrentAccountBinded() {
        // Stays false when there are no bound teams, or when every team holding the current user
        // lists only that one user id.
        boolean bindFlag = false;
        YNoteApplication ynoteApp = YNoteApplication.getInstance();
        List<BindTeamData> allBindTeam = ynoteApp.getDataSource()
                .getAllBindAccount();
        // Stops at the first team that contains the current user and has more than one id.
        for (int i = 0; i < allBindTeam.size(); i++) {
            BindTeamData team = allBindTeam.get(i);
            if (team.isContainUser(ynoteApp.getUserId_2())) {
                if (team.userIdList.size() > 1) {
                    bindFlag = true;
                    break;
                }
            }
        }

        return bindFlag;
    }

    public static void showPurchaseDialog(Activity act, int messageResId,
                                          DialogInterface.OnClickListener purchaseListener,
                                          DialogInterface.OnClickListener iKnowListener
    ) {
        YNoteApplication ynoteApp = YNoteApplication.getInstance();
        Resources resources = ynoteApp.getResources();


        YNoteDialogBuilder builder = new YNoteDialogBuilder(act);

        builder.setMessage(resources.getString(messageResId));
        builder.setPositiveButton(R.string.i_know, iKnowListener);
        builder.setNegativeButton(R.string.purchase_space_expansion_package,
                purchaseListener);
        builder.create().show();

    }

    /**
     * 显示购买容量扩充包的提示
     */
    public static void showPurDiaForSwitch(Activity act,
                                           DialogInterface.OnClickListener purchaseListener,
                                           DialogInterface.OnClickListener iKnowListener
    ) {
        showPurchaseDialog(act, R.string.account_switch_notice, purchaseListener, iKnowListener);

    }

    /**
     * Same dialog as showPurDiaForSwitch, with the add/delete notice as its message.
     */
    public static void showPurDiaForDeleteOrAdd(Activity act,
                                                DialogInterface.OnClickListener purchaseListener,
                                                DialogInterface.OnClickListener iKnowListener
    ) {
        showPurchaseDialog(act, R.string.account_switch_add_delete_notice, purchaseListener, iKnowListener);

    }


    /**
     * 显示删除账号的确认
     */
    public static void showDeleteConfirmDialog(Activity act,
                                               DialogInterface.OnClickListener deleteListener) {
        YNoteApplication ynoteApp = YNoteApplication.getInstance();
        Resources resources = ynoteApp.getResources();

        YNoteDialogBuilder builder = new YNoteDialogBuilder(act);

        builder.setMessage(resources
                .getString(R.string.account_switch_delete_confirm));
        builder.setPositiveButton(R.string.unbind,
                deleteListener);
        // Cancel only dismisses the dialog; unbinding happens only through deleteListener.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 启动云笔记账户切换界面
     */
    public static void startAccountSwitchActivity(Activity act) {
        // Starts the switch screen with a plain explicit intent and no flags, inside the caller's
        // task.
        Intent intent = new Intent(act, AccountSwitchActivity.class);
        act.startActivity(intent);
    }


    /**
     * 登录成功之后拉取当前用户群组信息
     */
    public static void pullGroupUserMetaAfterLogin() {
        YNoteApplication ynote = YNoteApplication.getInstance();
        DataSource dataSource = ynote.getDataSource();
        TaskManager taskManager = ynote.getTaskManager();
        // An existing record is reused so that its other fields survive; a new one gets only the
        // user id before the name is set.
        GroupUserMeta groupUserMeta = dataSource.getGroupUserMetaById(ynote.getUserId_2());
        if (groupUserMeta == null) {
            groupUserMeta = new GroupUserMeta();
            groupUserMeta.setUserID(ynote.getUserId_2());
        }
        // The name is overwritten from the application on each call, and the record is stored
        // before the refresh task is queued.
        groupUserMeta.setName(ynote.getUserName());
        dataSource.insertOrUpdateGroupUserMeta(groupUserMeta);
        taskManager.refreshGroupUserMeta(groupUserMeta, true);
    }


    /**
     * Unlike the two overloads below, this one has no premium check and always starts the screen.
     */
    public static void beSenior(final Context context) {
        Intent bs = new Intent(context, PreferenceActivity.class);
        bs.setAction("com.youdao.note.setting.account");
        bs.putExtra(BE_SINIOE_USER, true);
        context.startActivity(bs);
    }

    public static void beSenior(final YNoteFragment fragment, int requestCode) {
        // With premium disabled nothing starts, so a caller waiting on requestCode gets no result.
        if (YNoteApplication.getInstance().isPremiumEnable()) {
            final Intent bs = new Intent(fragment.getApplicationContext(), PreferenceActivity.class);
            bs.setAction("com.youdao.note.setting.account");
            bs.putExtra(BE_SINIOE_USER, true);
            // A request code of 0 or below starts the screen without asking for a result.
            if (requestCode > 0) {
                fragment.startActivityForResult(bs, requestCode);
            } else {
                fragment.startActivity(bs);
            }
        }
    }

    public static void beSenior(final YNoteActivity activity, int requestCode) {
        if (YNoteApplication.getInstance().isPremiumEnable()) {
            final Intent bs = new Intent(activity, PreferenceActivity.class);
            bs.setAction("com.youdao.note.setting.account");
            bs.putExtra(BE_SINIOE_USER, true);
            if (requestCode > 0) {
                activity.startActivityForResult(bs, requestCode);
            } else {
                activity.startActivity(bs);
            }
        }
    }

    private static void showDialog(final Activity act, CompoundButton.OnCheckedChangeListener listener, String info, final String entryfrom) {
        LayoutInflater inflater = LayoutInflater.from(act);

        View v = inflater.inflate(R.layout.version_update_notify, null, false);
        CheckBox noNotify = (CheckBox) v.findViewById(android.R.id.checkbox);
        // The layout may lack the checkbox, in which case the caller's listener is simply not
        // attached.
        if (noNotify != null) {
            noNotify.setOnCheckedChangeListener(listener);
        }
        new YNoteDialogBuilder(act).setMessage(info).setView(v).setPositiveButton(R.string.be_senior,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry point is timed first, then the preference screen opens.
                        YNoteApplication.getInstance().getLogRecorder().addTime(entryfrom);
                        // act is an Activity, so this resolves to beSenior(Context), which does
                        // not check the premium flag.
                        beSenior(act);
                    }
                }).setNegativeButton(R.string.i_know, null).show();
    }

    /**
     * 查询并更新用户Meta中的高级账户状态
     */
    public static void getAndUpdateSeniorStat(final DataSource dataSource, boolean isASync) {
        getAndUpdateSeniorStat(dataSource, isASync, null);
    }

    /**
     * Success saves the status before calling the listener, so the listener already sees the
     * updated UserMeta; failure calls the listener with nothing saved.
     */
    public static void getAndUpdateSeniorStat(final DataSource dataSource, boolean isASync, final UpdateSeniorStatListener listener) {
        QueryPaymentTask task = new QueryPaymentTask() {
            @Override
            protected void onSucceed(PaymentStatus result) {
                super.onSucceed(result);
                saveSeniorStat(dataSource, result);
                if (listener != null) {
                    listener.onUpdateFinished();
                }
            }

            @Override
            protected void onFailed(Exception exception) {
                super.onFailed(exception);
                if (listener != null) {
                    listener.onUpdateFinished();
                }
            }
        };
        // true uses execute; false uses the task's syncExecute path instead.
        if (isASync) {
            task.execute();
        } else {
            task.syncExecute();
        }

    }

    /**
     * With no UserMeta in the data source nothing is stored and no broadcast is sent.
     */
    private static void saveSeniorStat(final DataSource dataSource, PaymentStatus paymentStatus) {
        UserMeta userMeta = dataSource.getUserMeta();
        if (userMeta != null) {
            // The senior flag comes from isPU and the deadline from end; both are saved under the
            // current user id.
            userMeta.setIsSeniorAccount(paymentStatus.isPU());
            userMeta.setSeniorAccountDeadLine(paymentStatus.end);
            dataSource.insertOrUpdateUserMeta(YNoteApplication.getInstance().getUserId_2(), userMeta);

            // LocalBroadcastManager delivers only to receivers registered inside this app process.
            Intent intent = new Intent(SENIOR_STAT_UPDATED);
            LocalBroadcastManager.getInstance(YNoteApplication.getInstance()).sendBroadcast(intent);
        }

    }

    // 该函数中已经判断了当前用户是否为VIP用户
    public static boolean checkVipExpireStateInSevenDays() {
        // dayInterval is 7 × 24 × 3600 × 1000 = 604,800,000 ms. With deadline D the result is true
        // only when D − 604,800,000 < now < D, both strict: a deadline 3 days ahead gives true,
        // one 8 days ahead or already passed gives false.
        long vipExpireTime = YNoteApplication.getInstance().getDataSource().getUserMeta().getSeniorAccountDeadLine();
        long dayInterval = 7L * 24 * 3600 * 1000;
        long currentTime = System.currentTimeMillis();
        return currentTime < vipExpireTime && currentTime > vipExpireTime - dayInterval;
    }

}
