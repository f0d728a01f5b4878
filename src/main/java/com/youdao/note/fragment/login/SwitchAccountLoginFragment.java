/*
 * Runs the entry login flow to add another account without changing the current login state, then
 * hands the new account back to the caller. After a login succeeds, it packs the session into
 * AccountData and fetches that account's UserMeta with the new cookie. It stores the meta in the
 * account's own database, then returns the data as "account_data" with RESULT_OK and finishes.
 */
package com.youdao.note.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.youdao.note.data.AccountData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.UserMeta;
import com.youdao.note.datasource.database.YNoteDB;
import com.youdao.note.task.network.GetUserMetaTask;

public class SwitchAccountLoginFragment extends EntryLoginFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so it overrides the parent's value; doOpenAuthLogin also passes
        // this flag on to SsoLoginActivity.
        mIsModifyLoginStatus = false;
    }

    @Override
    protected void onSendLoginSucceed(LoginResult result) {
        final AccountData data = new AccountData();
        data.userId = result.getUserId();
        data.userName = result.getUserName();
        data.cookie = result.getYNoteSession();
        data.token = result.getYNotePC();
        // Kept as a decimal string, which MemoLoginFragment parses back with Integer.valueOf.
        data.loginMode = "" + result.getLoginMode();
        getUserMetaForSwitch(data);
    }

    private void getUserMetaForSwitch(final AccountData data) {
        GetUserMetaTask task = new GetUserMetaTask() {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                SwitchAccountLoginFragment.this.dismissDialog(BaseLoginFragment.LoginingDialog.class);
            }

            @Override
            protected void onSucceed(UserMeta result) {
                super.onSucceed(result);
                // The flow ends only when a non-null meta arrives; a null result leaves the
                // fragment open.
                if (result != null) {
                    YNoteDB db = new YNoteDB(SwitchAccountLoginFragment.this.mYNote,
                            SwitchAccountLoginFragment.this.mYNote.getYNoteDBName(data.userId));
                    db.insertOrUpdateUserMeta(data.userId, result);
                    db.close();
                    Intent intent = new Intent();
                    intent.putExtra("account_data", data);
                    SwitchAccountLoginFragment.this.setResult(Activity.RESULT_OK, intent);
                    SwitchAccountLoginFragment.this.finish();
                }
            }
        };
        // The task sends the new account's cookie, so the meta fetched belongs to that account
        // rather than to the current session.
        task.setCookie(data.cookie);
        task.execute();
    }
}
