/*
 * Shows the signed-in user's name and lists the other accounts bound in the same group as that
 * user, so the user can switch to one, unbind one, or log in to add another. onCreate reads the
 * stored groups from mDataSource into allBindTeam, currentBindTeam and
 * otherAccountOfCurrentBindTeam, then builds the list and its adapter. Every add or delete writes
 * the edited group back through mDataSource, reloads with initBindData and refreshes with
 * updateBindList. Deleting and adding require mYNote.isSeniorAccount() to be true; otherwise a
 * purchase dialog is shown instead. A new account arrives through the result of LoginActivity.
 */
package com.youdao.note.activity2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.BindTeamData;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用户映射切换页
 */
public class AccountSwitchActivity extends LockableActivity {
    private ListView accountList;
    private AccountAdapter accountAdapter;
    /**
     * Every bind group as last read from mDataSource; replaced on each initBindData call.
     */
    private List<BindTeamData> allBindTeam;
    /**
     * Group containing the current user, or a fresh one-member group when no stored group contains
     * that user.
     */
    private BindTeamData currentBindTeam;
    /**
     * Account rows for members of currentBindTeam other than the current user; initBindData builds
     * a new list each time, so updateBindList must hand it to the adapter again.
     */
    private List<AccountData> otherAccountOfCurrentBindTeam;
    private YNoteProgressDialog deleteDialog;
    private YNoteProgressDialog bindDialog;
    private YNoteProgressDialog switchDialog;

    /**
     * Adapter over the other bound accounts, with one layout for the last row and another for all
     * rows above it.
     */
    class AccountAdapter extends BaseAdapter {

        private static final int COMMON_CONTENT_ITEM = 0;
        private static final int LAST_CONTENT_ITEM = 1;

        private LayoutInflater inflater;
        private List<AccountData> datas;
        private Context context;

        public AccountAdapter(Context context, List<AccountData> datas) {
            this.context = context;
            this.datas = datas;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With three accounts, positions 0 and 1 get COMMON_CONTENT_ITEM and position 2 gets
            // LAST_CONTENT_ITEM, so the last row inflates its own layout.
            return position < datas.size() - 1 ? COMMON_CONTENT_ITEM : LAST_CONTENT_ITEM;
        }

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas == null ? null : datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Inflation happens only when there is no recycled view; since getViewTypeCount
            // returns 2, ListView recycles a view only into a row of the same type.
            if (convertView == null) {
                if (getItemViewType(position) == COMMON_CONTENT_ITEM) {
                    convertView = inflater.inflate(R.layout.account_switch_common_item, null);
                } else {
                    convertView = inflater.inflate(R.layout.account_switch_last_item, null);
                }
            }

            final AccountData data = datas.get(position);

            TextView userName = (TextView) convertView.findViewById(R.id.username);
            Button deleteBtn = (Button) convertView.findViewById(R.id.delete_btn);
            Button switchBtn = (Button) convertView.findViewById(R.id.switch_btn);

            userName.setText(data.userName);
            // Listeners are set again on every call because a recycled view may have served
            // another position, and each listener captures this row's data.
            initDeleteButtonListener(deleteBtn, data);
            initSwitchButtonListener(switchBtn, data);
            
            YNoteFontManager.setTypeface(convertView);
            
            // Non-senior users see no delete button; onDeleteButtonClicked still checks the same
            // condition before deleting.
            if(!mYNote.isSeniorAccount()){
                deleteBtn.setVisibility(View.GONE);
            } else {
                deleteBtn.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
        

        private void initDeleteButtonListener(Button deleteBtn, final AccountData data) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {   
                @Override
                public void onClick(View v) {
                    onDeleteButtonClicked(data);
                }
            });
        }
        
        private void initSwitchButtonListener(Button switchBtn, final AccountData data) {
            switchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   onSwitchButtonClicked(data);
                }
            });
        }
        
        /**
         * Non-senior users get the purchase dialog; otherwise a confirmation dialog runs
         * deleteAccount only when its positive button is pressed.
         */
        private void onDeleteButtonClicked(final AccountData data) {
            if(!mYNote.isSeniorAccount()) {
                showPurDiaForAddOrDelete();
            } else {
                DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount(data);
                    }
                };
                AccountUtils.showDeleteConfirmDialog(AccountSwitchActivity.this, deleteListener);
            }
        }
        
        /**
         * Runs on the UI thread from start to end, so deleteDialog is shown and dismissed within
         * this one call.
         */
        private void deleteAccount(AccountData data) {
            deleteDialog.show();
            // The stored row is removed under the key computed before userIdList is edited, and
            // the updated group is stored under the key computed after the edit.
            mDataSource.deleteBindAccount(currentBindTeam.getBase64Str());
            Iterator<String> iter = currentBindTeam.userIdList.iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(data.userId)) {
                    iter.remove();
                    // Only the first matching user id is removed.
                    break;
                }
            }
            mDataSource.insertOrUpdateBindAccount(currentBindTeam.getBase64Str());
            // initBindData builds a new account list, so updateBindList must follow to point the
            // adapter at it.
            initBindData();
            updateBindList();
            deleteDialog.dismiss();
        }

        private void onSwitchButtonClicked(AccountData data) {
            switchToAccount(data);
        }
    }
    
    /**
     * 购买高级会员的dialog
     */
    private void showPurDiaForAddOrDelete(){
        
        // Purchase path: closes the dialog, records an "ExpansionFromSwithch" time entry, then
        // calls AccountUtils.beSenior.
        DialogInterface.OnClickListener purchaseListener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mLogRecorder.addTime("ExpansionFromSwithch");
                AccountUtils.beSenior(AccountSwitchActivity.this);
            }
        };
        
        DialogInterface.OnClickListener iKnowListener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        
        AccountUtils.showPurDiaForDeleteOrAdd(this, purchaseListener, iKnowListener);
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_account_switch);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.account_switch);

        // initBindList must run before updateBindList because updateBindList uses accountAdapter;
        // the progress dialogs exist only after initDialog.
        initCurUserName();
        initBindData();
        initBindList();
        updateBindList();
        initDialog();
    }

    private void initCurUserName() {
        TextView curUser = (TextView) findViewById(R.id.cur_username);
        curUser.setText(mYNote.getUserName());
    }

    private void initBindData() {
        allBindTeam = mDataSource.getAllBindAccount();
        currentBindTeam = null;
        // The loop does not stop at a match, so if several groups contain the current user the
        // last one wins.
        for (int i = 0; i < allBindTeam.size(); ++i) {
            BindTeamData team = allBindTeam.get(i);
            if (team.isContainUser(mYNote.getUserId_2())) {
                currentBindTeam = team;
            }
        }
        if (currentBindTeam == null) {
            // This new group is held only in memory until an add or delete writes it through
            // insertOrUpdateBindAccount.
            currentBindTeam = new BindTeamData(mYNote.getUserId_2());
        }

        otherAccountOfCurrentBindTeam = new ArrayList<AccountData>();
        for (int i = 0; i < currentBindTeam.userIdList.size(); ++i) {
            String userid = currentBindTeam.userIdList.get(i);
            AccountData data = mDataSource.getAccountByUserId(userid);
            // Drops the current user and keeps rows whose userId is null; for group [A, B, C] with
            // current user B the list becomes [A, C].
            if (data.userId == null || !data.userId.equals(mYNote.getUserId_2())) {
                otherAccountOfCurrentBindTeam.add(data);
            }
        }
    }

    private void initBindList() {
        // Footer holding the add-account button, added before setAdapter, as older ListView
        // versions require.
        View footerView = LayoutInflater.from(this).inflate(R.layout.add_new_account_btn, null);
        YNoteFontManager.setTypeface(footerView);
        final Button newAccountBtn = (Button) footerView.findViewById(R.id.add_new_account);
        newAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddNewAccountClicked(v);
            }
        });

        accountAdapter = new AccountAdapter(this, otherAccountOfCurrentBindTeam);
        accountList = (ListView) findViewById(R.id.userlist);
        UIUtilities.setNeverOverScroll(accountList);
        accountList.addFooterView(footerView);
        accountList.setAdapter(accountAdapter);
        
        
        if (!mYNote.isSeniorAccount()) {
            // INVISIBLE rather than GONE keeps the footer's space in the list.
            newAccountBtn.setVisibility(View.INVISIBLE);
        } else {
            newAccountBtn.setVisibility(View.VISIBLE);
        }
    }

    private void updateBindList() {
        // Points the adapter at the list most recently built by initBindData.
        accountAdapter.datas = otherAccountOfCurrentBindTeam;
        accountAdapter.notifyDataSetChanged();
        
        View tip = findViewById(R.id.available_switch_account);
        View divider = findViewById(R.id.available_switch_divider);
        int isVisiable = View.VISIBLE;
        // The tip and divider are hidden when there are no other accounts to switch to.
        if(accountAdapter.datas == null || accountAdapter.datas.size() == 0){
            isVisiable = View.GONE;
        }
        
        tip.setVisibility(isVisiable);
        divider.setVisibility(isVisiable);
    }

    private void initDialog() {
        bindDialog = new YNoteProgressDialog(this);
        bindDialog.setMessage(getResources().getString(R.string.is_binding));
        // The progress dialogs cannot be dismissed by the user; the code that shows each one also
        // dismisses it.
        bindDialog.setCancelable(false);
        deleteDialog = new YNoteProgressDialog(this);
        deleteDialog.setMessage(getResources().getString(R.string.is_deleting));
        deleteDialog.setCancelable(false);
        switchDialog = new YNoteProgressDialog(this);
        switchDialog.setMessage(getResources().getString(R.string.is_switching));
        switchDialog.setCancelable(false);
    }

    public void onAddNewAccountClicked(View v) {
        if (!mYNote.isSeniorAccount()) {
            showPurDiaForAddOrDelete();
        } else {
            // Cleared in onActivityResult for request ADD_NEW_ACCOUNT, whatever the login result.
            mYNote.isAccountSwitchTaskExecuting = true;
            // The action string tells LoginActivity to add an account and not to replace the
            // current login.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setAction("com.youdao.note.action.ADD_NEW_ACCOUNT");
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.ADD_NEW_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ADD_NEW_ACCOUNT matches the request code used when starting the add-account login.
        if (requestCode == ActivityConsts.REQUEST_CODE.ADD_NEW_ACCOUNT) {
            mYNote.isAccountSwitchTaskExecuting = false;
            // A new account is taken only from a RESULT_OK result that carries an "account_data"
            // extra.
            if (resultCode == RESULT_OK && data != null) {
                AccountData newAccount = null;
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    newAccount = (AccountData) bundle.get("account_data");
                }
                if (newAccount != null) {
                    addNewAccount(newAccount, requestCode);
                }
            }
        }
    }

    private void addNewAccount(AccountData newAccount, int requestCode) {
        // Logging in as the current user again simply closes this screen without switching.
        if (newAccount.userId.equals(mYNote.getUserId_2())) {
            finish();
        } else {
            // An account already in the current group skips the merge and is switched to directly.
            if (!currentBindTeam.isContainUser(newAccount.userId)) {
                bindDialog.show();
                BindTeamData targetTeamData = null;
                // Finds the group holding the new account, the last match winning, or makes a
                // one-member group for it.
                for (int i = 0; i < allBindTeam.size(); ++i) {
                    if (allBindTeam.get(i).isContainUser(newAccount.userId)) {
                        targetTeamData = allBindTeam.get(i);
                    }
                }
                if (targetTeamData == null) {
                    targetTeamData = new BindTeamData(newAccount.userId);
                }
                // Both old rows are removed, then the target's ids are merged in without
                // duplicates and saved as one row; current [A, B] plus target [C, D] becomes [A,
                // B, C, D].
                mDataSource.deleteBindAccount(currentBindTeam.getBase64Str());
                mDataSource.deleteBindAccount(targetTeamData.getBase64Str());

                for (int i = 0; i < targetTeamData.userIdList.size(); ++i) {
                    String id = targetTeamData.userIdList.get(i);
                    if (!currentBindTeam.isContainUser(id)) {
                        currentBindTeam.userIdList.add(id);
                    }
                }
                mDataSource.insertOrUpdateBindAccount(currentBindTeam.getBase64Str());
                initBindData();
                updateBindList();
                bindDialog.dismiss();
            }
            // Reached whether the account was merged just now or was already bound.
            switchToAccount(newAccount);
        }
    }

    /**
     * Every switch, from a list row or a newly added account, goes through mYNote.switchAccount
     * with this activity.
     */
    private void switchToAccount(AccountData data) {
        mYNote.switchAccount(this, data);
    }

}
