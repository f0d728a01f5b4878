/*
 * Manages the one share account stored as AuthMeta.TYPE_SINA. On open it deletes a stored auth
 * whose session no longer validates, then fills the row text and the bind/unbind label from
 * whatever record remains. Tapping the row either confirms and deletes the stored auth, or
 * launches SsoLoginActivity in verify-only mode. That launch returns through onActivityResult,
 * which saves the result, refreshes the row and calls tryToFollowSina. The row's displayed text
 * also serves as the bound/unbound state that sinaAuthClick reads back.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.LoginResult;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.social.SinaSsoUtils;

import java.io.Serializable;

/**
 * 分享账户管理
 */
public class ShareAccountManageActivity extends LockableActivity implements ActivityConsts.INTENT_EXTRA {

    /**
     * Assigned in onCreate from the application's data source. It must be set before sinaAuthCheck
     * and sinaAuthInfoShow run.
     */
    private DataSource mDataSource;

    // 新浪认证区
    private LinearLayout mSianAuthArea;

    // 新浪分享账户名称
    private TextView mSinaAuthTextView;

    // 新浪分享授权或取消状态
    private TextView mSinaAuthStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_share_account_manage);

        setTitle(R.string.share_account_manage);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mDataSource = YNoteApplication.getInstance().getDataSource();
        mSianAuthArea = (LinearLayout) findViewById(R.id.sina_auth_area);
        mSinaAuthTextView = (TextView) findViewById(R.id.sina_auth_textview);
        mSinaAuthStatus = (TextView) findViewById(R.id.sina_status);
        mSianAuthArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinaAuthClick();
            }
        });

        // 检测Sina授权是否已经过期，过期了直接删除AuthMeta
        sinaAuthCheck();
        // Runs after the expiry check, so an expired auth already shows as unbound.
        sinaAuthInfoShow();
    }

    /**
     * SinaSsoUtils.checkIsSessionVaild judges the stored token together with its expires-in value.
     * Only an invalid session is deleted, and nothing happens when no record exists.
     */
    private void sinaAuthCheck() {
        AuthMeta tmp = mDataSource.getAuthMetaByType(AuthMeta.TYPE_SINA);
        if (tmp != null) {
            String accessToken = tmp.getAccessToken();
            String expiresIn = tmp.getExpiresIn();
            boolean vaild = SinaSsoUtils.checkIsSessionVaild(accessToken, expiresIn);
            if (!vaild) {
                mDataSource.deleteAuthMetaByType(AuthMeta.TYPE_SINA);
            }
        }
    }

    /**
     * A record with a non-empty user name shows the share label followed by the name in full-width
     * parentheses, with the unbind text; for example, the name "abc" gives label + "（abc）". A
     * missing record or an empty name shows the bare label with the bind text.
     */
    private void sinaAuthInfoShow() {
        String sinainfo = getResources().getString(R.string.share_sina);
        String setStatus1 = getResources().getString(R.string.bind_account);
        String setStatus2 = getResources().getString(R.string.unbind_account);
        AuthMeta tmp = mDataSource.getAuthMetaByType(AuthMeta.TYPE_SINA);
        if (tmp != null && !TextUtils.isEmpty(tmp.getUserName())) {
            String asString = sinainfo + "（" + tmp.getUserName() + "）";
            mSinaAuthTextView.setText(asString);
            mSinaAuthStatus.setText(setStatus2);
        } else {
            mSinaAuthTextView.setText(sinainfo);
            mSinaAuthStatus.setText(setStatus1);
        }
    }

    private void sinaAuthClick() {
        String text = mSinaAuthTextView.getText().toString();
        String sinainfo = getResources().getString(R.string.share_sina);
        YNoteApplication yNoteApplication = YNoteApplication.getInstance();
        DataSource ds = yNoteApplication.getDataSource();
        AuthMeta tmp = ds.getAuthMetaByType(AuthMeta.TYPE_SINA);
        // The state is read back from the row text. Any text other than the bare share label means
        // sinaAuthInfoShow appended a name, so the tap offers removal. The bare label means
        // unbound, so the tap starts authorization.
        if (!text.equals(sinainfo)) {
            // The remove_auth_title string is formatted with the stored user name.
            String title = String.format(getResources().getString(R.string.remove_auth_title), tmp.getUserName());
            Dialog dialog = new YNoteDialogBuilder(this).setTitle(title)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDataSource.deleteAuthMetaByType(AuthMeta.TYPE_SINA);
                            // Re-reading the store after the delete switches the row back to the
                            // bare label with the bind text.
                            sinaAuthInfoShow();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.show();
        } else {
            Intent intent = new Intent(this, SsoLoginActivity.class);
            intent.putExtra("bundle_login_mode", LoginResult.MODE_SINA);
            // 仅做授权校验，不修改登录状态
            intent.putExtra("is_just_verify", true);
            intent.putExtra("is_modify_login_status", false);
            // Only this activity's onActivityResult handles request code SINA_AUTH from this launch.
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SINA_AUTH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first; only SINA_AUTH gets further handling here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.SINA_AUTH:
            if (resultCode == Activity.RESULT_OK) {
                Serializable result = data.getSerializableExtra("logininfo");
                // On RESULT_OK, SinaSsoUtils.saveLoginResultToDB persists the returned
                // LoginResult. On cancel nothing is written.
                SinaSsoUtils.saveLoginResultToDB((LoginResult) result, mDataSource);
            }
            // The row is refreshed for both outcomes, so it matches whatever is now stored.
            sinaAuthInfoShow();

            // The follow attempt runs on every return from request SINA_AUTH, including a cancel.
            // In that case authMeta is whatever was stored before, possibly null.
            AuthMeta authMeta = mDataSource.getAuthMetaByType(AuthMeta.TYPE_SINA);
            SinaSsoUtils.tryToFollowSina(this, authMeta);
            break;
        }
    }

}
