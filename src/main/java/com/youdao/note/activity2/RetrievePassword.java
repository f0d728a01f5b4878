/*
 * Shows a password-reset notice for an account signed in through a third-party or SSO login mode,
 * and lets the user re-authenticate through that same mode. setupView picks the notice text from
 * mYNote.getLoginMode(). onNext launches ThirdPartyLoginActivity or SsoLoginActivity with a
 * request code specific to that mode. onActivityResult sends every one of those codes to onAuthOK,
 * which accepts a result only when its user id matches the signed-in user and then finishes with
 * RESULT_OK. For any login mode outside the six handled cases, no notice is inflated and onNext
 * does nothing.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.utils.UIUtilities;

import java.io.Serializable;

public class RetrievePassword extends LockableActivity implements ActivityConsts.INTENT_EXTRA {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_password);
        getActionBar().setTitle(R.string.forgot_password);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // setupView has to run after setContentView, because it looks up the stub and the notice
        // view inside the inflated layout.
        setupView();
    }

    /**
     * The public View-argument signature matches a layout onClick handler. Nothing happens without
     * a network. Otherwise the current login mode picks the target activity and request code, and
     * that code is how onActivityResult recognises the return.
     */
    public void onNext(View view) {
        if (mYNote.checkNetworkAvailable()) {
            switch (mYNote.getLoginMode()) {
            case LoginResult.MODE_SINA:
                // The third-party branches send shouldPutOnTop and set is_just_verify to false,
                // unlike the verify-only launch in ShareAccountManageActivity, which sets it to
                // true.
                Intent intent = new Intent(RetrievePassword.this, ThirdPartyLoginActivity.class);
                intent.putExtra("bundle_login_mode", LoginResult.MODE_SINA);
                intent.putExtra("shouldPutOnTop", shouldPutOnTop());
                intent.putExtra("is_just_verify", false);
                intent.putExtra("is_modify_login_status", false);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SINA_AUTH);
                break;
            case LoginResult.MODE_QQ_CQQ:
                intent = new Intent(RetrievePassword.this, ThirdPartyLoginActivity.class);
                intent.putExtra("bundle_login_mode", LoginResult.MODE_QQ_CQQ);
                intent.putExtra("shouldPutOnTop", shouldPutOnTop());
                intent.putExtra("is_just_verify", false);
                intent.putExtra("is_modify_login_status", false);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH);
                break;
            case LoginResult.MODE_QQ_WEIBO:
                intent = new Intent(RetrievePassword.this, ThirdPartyLoginActivity.class);
                intent.putExtra("bundle_login_mode", LoginResult.MODE_QQ_WEIBO);
                intent.putExtra("shouldPutOnTop", shouldPutOnTop());
                intent.putExtra("is_just_verify", false);
                intent.putExtra("is_modify_login_status", false);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH);
                break;
            case LoginResult.MODE_HUAWEI:
                intent = new Intent(RetrievePassword.this, ThirdPartyLoginActivity.class);
                intent.putExtra("bundle_login_mode", LoginResult.MODE_HUAWEI);
                intent.putExtra("shouldPutOnTop", shouldPutOnTop());
                intent.putExtra("is_just_verify", false);
                intent.putExtra("is_modify_login_status", false);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.HUAWEI_AUTH);
                break;
            case LoginResult.MODE_WX:
                // The two SSO modes, MODE_WX and MODE_ENTERPRISE_EMAIL, go to SsoLoginActivity and
                // send no shouldPutOnTop extra.
                intent = new Intent(RetrievePassword.this, SsoLoginActivity.class);
                intent.putExtra("bundle_login_mode", LoginResult.MODE_WX);
                intent.putExtra("is_just_verify", false);
                intent.putExtra("is_modify_login_status", false);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WX_AUTH);
                break;
            case LoginResult.MODE_ENTERPRISE_EMAIL:
                intent = new Intent(RetrievePassword.this, SsoLoginActivity.class);
                intent.putExtra("bundle_login_mode", LoginResult.MODE_ENTERPRISE_EMAIL);
                intent.putExtra("is_just_verify", false);
                intent.putExtra("is_modify_login_status", false);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.ENTERPRISE_EMAIL_AUTH);
                break;
            }
        }
    }

    /**
     * All six auth request codes share one path. A result other than RESULT_OK is ignored and the
     * screen stays open, and any other request code goes to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.SINA_AUTH:
        case ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH:
        case ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH:
        case ActivityConsts.REQUEST_CODE.HUAWEI_AUTH:
        case ActivityConsts.REQUEST_CODE.WX_AUTH:
        case ActivityConsts.REQUEST_CODE.ENTERPRISE_EMAIL_AUTH:
            if (resultCode == Activity.RESULT_OK) {
                // The LoginResult comes back as a Serializable under "logininfo". A missing extra
                // casts to null, and onAuthOK rejects it.
                Serializable result = data.getSerializableExtra("logininfo");
                onAuthOK((LoginResult) result);
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null result, or one whose user id differs from mYNote.getUserId_2(), only shows a toast,
     * so signing in as a different account does not complete the flow. TextUtils.equals counts two
     * nulls as equal. On a match the result is stored, RESULT_OK is returned to the caller and the
     * activity closes.
     */
    private void onAuthOK(LoginResult loginResult) {
        if (null == loginResult || !TextUtils.equals(loginResult.getUserId(), mYNote.getUserId_2())) {
            UIUtilities.showToast(RetrievePassword.this, R.string.auth_current_account);
        } else {
            storeResult(loginResult);
            UIUtilities.showToast(this, R.string.auth_succeed);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Only MODE_WX results are written here. The session, token, name and id go into mYNote, and
     * the same values are saved as an AccountData row through insertOrUpdateAccount. For the other
     * modes nothing is stored, yet onAuthOK still reports success.
     */
    private void storeResult(LoginResult result) {
        if (result.getLoginMode() == LoginResult.MODE_WX) {
            mYNote.setYNotePc(result.getYNotePC());
            mYNote.setYNoteSession(result.getYNoteSession());
            mYNote.setUserName(result.getUserName());
            // setUserId takes the login mode along with the id.
            mYNote.setUserId(result.getUserId(), result.getLoginMode());

            AccountData accountData = new AccountData();
            accountData.userId = result.getUserId();
            accountData.userName = result.getUserName();
            accountData.cookie = result.getYNoteSession();
            accountData.token = result.getYNotePC();
            // The mode is stored as a decimal string; for example, an int mode of 5 would be
            // stored as "5".
            accountData.loginMode = "" + result.getLoginMode();
            // The login time is the moment of this re-authentication, in epoch milliseconds.
            accountData.loginTime = System.currentTimeMillis();
            accountData.inMemo = true;
            mDataSource.insertOrUpdateAccount(accountData);
        }
    }

    /**
     * Each handled mode formats its own string resource with the current user name. Any other mode
     * leaves the stub uninflated, so no notice appears.
     */
    private void setupView() {
        switch (mYNote.getLoginMode()) {
        case LoginResult.MODE_SINA:
            setupThirdpartyAccount(getString(R.string.weibo_reset_password, mYNote.getUserName()));
            break;
        case LoginResult.MODE_QQ_CQQ:
            setupThirdpartyAccount(getString(R.string.qq_reset_password, mYNote.getUserName()));
            break;
        case LoginResult.MODE_QQ_WEIBO:
            setupThirdpartyAccount(getString(R.string.qq_weibo_reset_password, mYNote.getUserName()));
            break;
        case LoginResult.MODE_HUAWEI:
            setupThirdpartyAccount(getString(R.string.huawei_reset_password, mYNote.getUserName()));
            break;
        case LoginResult.MODE_WX:
            setupThirdpartyAccount(getString(R.string.wx_reset_password, mYNote.getUserName()));
            break;
        case LoginResult.MODE_ENTERPRISE_EMAIL:
            setupThirdpartyAccount(getString(R.string.enterprise_email_reset_password, mYNote.getUserName()));
            break;
        }
    }

    /**
     * ViewStub.inflate removes the stub from its parent, so it works only once per stub and this
     * method must run at most once per activity instance. The notice TextView is then found in the
     * activity's view tree.
     */
    private void setupThirdpartyAccount(String notice) {
        ViewStub stub = (ViewStub) findViewById(R.id.stub);
        final View inflated = stub.inflate();
        inflated.setVisibility(View.VISIBLE);
        inflated.bringToFront();
        TextView noticeTextView = (TextView) findViewById(R.id.notice);
        noticeTextView.setText(notice);
    }
}
