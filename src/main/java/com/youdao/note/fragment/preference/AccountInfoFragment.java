/*
 * Preference screen for the signed-in account. It lists a title chosen by login mode with the user
 * name, the senior deadline when present, the last sync time once one exists, used space against
 * quota, and a logout row. On start it refreshes UserMeta from the network, stores it and rebuilds
 * the rows; a "be_senior_user" intent extra calls renew with request 51 instead. Results for
 * PAY_REQ and 51 rebuild the rows, and a cancelled 51 closes the screen.
 */
package com.youdao.note.fragment.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.UserMeta;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.network.GetUserMetaTask;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UnitUtils;

import java.util.LinkedList;
import java.util.List;

public class AccountInfoFragment extends PreferenceFragment implements View.OnClickListener {

    /**
     * Request code used when renewal starts from the deadline row's button; the be_senior_user
     * path uses 51 instead.
     */
    private static final int PAY_REQ = 204;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getIntent() != null && getIntent().getBooleanExtra("be_senior_user", false)) {
            renew(51);
        } else {
            refreshUserMeta();
        }
    }

    private void refreshUserMeta() {
        // Offline, nothing is fetched and the stored UserMeta stays as it is.
        if (mYNote.isNetworkAvailable()) {
            GetUserMetaTask task = new GetUserMetaTask() {
                @Override
                protected void onSucceed(UserMeta result) {
                    super.onSucceed(result);
                    // Stored under getUserId_2 before update runs, so getPreferenceItems, which
                    // reads mDataSource.getUserMeta(), sees the new values.
                    AccountInfoFragment.this.mDataSource.insertOrUpdateUserMeta(
                            AccountInfoFragment.this.mYNote.getUserId_2(), result);
                    // the view may already be gone when the task finishes
                    try {
                        AccountInfoFragment.this.update();
                    } catch (Exception e) {
                        L.d(e, "AccountInfoFragment refreshUserMeta update exception");
                    }
                }
            };
            task.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAY_REQ) {
            if (Activity.RESULT_OK == resultCode) {
                update();
            }
        } else if (requestCode == 51) {
            // Cancelling request 51 closes the screen; any other result rebuilds the rows.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                update();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds every row from getPreferenceItems, then reapplies the app font to the fragment's
     * view.
     */
    private void update() {
        updateItems(getPreferenceItems());
        YNoteFontManager.setTypeface(getView());
    }

    @Override
    protected List<YNotePreference> getPreferenceItems() {
        List<YNotePreference> ret = new LinkedList<YNotePreference>();

        YNotePreference account = new YNotePreference(getActivity());
        // Login modes other than these four leave the account row without a title.
        if (mYNote.getLoginMode() == LoginResult.MODE_URS) {
            account.setTitle(R.string.account_info);
        } else if (mYNote.getLoginMode() == LoginResult.MODE_SINA) {
            account.setTitle(R.string.sina_nick_name);
        } else if (mYNote.getLoginMode() == LoginResult.MODE_QQ_CQQ) {
            account.setTitle(R.string.qq_cqq_nick_name);
        } else if (mYNote.getLoginMode() == LoginResult.MODE_QQ_WEIBO) {
            account.setTitle(R.string.qq_wqq_nick_name);
        }
        account.setSubTitle(mYNote.getUserName());
        ret.add(account);

        UserMeta userMeta = mDataSource.getUserMeta();
        if (userMeta.isSeniorAccount()) {
            YNotePreference seniorAccount = new YNotePreference(getActivity());
            seniorAccount.setTitle(R.string.senior_deadline);
            // Shows the day before the stored deadline. 24*60*60*1000 is 86,400,000 ms, one day,
            // which fits in an int. For example, a deadline at midnight starting day 10 is
            // displayed as day 9.
            String deadline = StringUtils.getDateWithoutHour(userMeta.getSeniorAccountDeadLine() - 24 * 60 * 60 * 1000);
            seniorAccount.setSubTitle(deadline);
            seniorAccount.setButtonOnClickListener(this);
            ret.add(seniorAccount);
        }

        YNotePreference lastSync = new YNotePreference(getActivity());
        lastSync.setTitle(R.string.lasy_sync_time);
        String time = StringUtils.getPrettyTimeDetail(userMeta.getLastSynceTime());
        lastSync.setSubTitle(time);
        // The row is added only once a sync has happened (a year of this century, not 1970).
        if (time.startsWith("20")) {
            ret.add(lastSync);
        }

        YNotePreference usedSpace = new YNotePreference(getActivity());
        usedSpace.setTitle(R.string.used_space);
        usedSpace.setSubTitle(getSpaceSummary(userMeta));
        ret.add(usedSpace);

        YNotePreference logout = new YNotePreference(getActivity());
        logout.setTitle(R.string.logout);
        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mYNote.logOut(getActivity());
            }
        });
        ret.add(logout);

        return ret;
    }

    private String getSpaceSummary(UserMeta userMeta) {
        // Computed in double. For example, used 1.5 GB of a 3 GB quota gives 50.0 and the text
        // "50.00% 1.50G/3G". A zero quota gives Infinity, or NaN if used is also zero.
        double percent = 100.0 * userMeta.getUsedSpace() / userMeta.getQuotaSpace();
        return String.format("%.2f%% %.2fG/%.0fG", percent,
                UnitUtils.getSizeInGigaByte(userMeta.getUsedSpace()),
                UnitUtils.getSizeInGigaByte(userMeta.getQuotaSpace()));
    }

    private void renew(final int req) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            // The renewal tap is logged to both the recorder and the reporter before renew is
            // called.
            mLogRecorder.addTime("ExpansionFromRenew");
            mLogReporter.addLog(LogType.ACTION, "ExpansionFromRenew");

            renew(PAY_REQ);
        }
    }
}
