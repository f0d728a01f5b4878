/*
 * Hosts the login screen as a single fragment chosen from the intent action and from past login
 * state. It also handles device requests carried by the action. onCreate announces
 * FINISH_LOGIN_ACTIVITY through mTaskManager. In onUpdate, each instance skips the first such
 * update it gets and finishes on any later one. When the updates reach every open instance, a
 * newly created login screen therefore stays open while older ones close.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.login.EntryLoginFragment;
import com.youdao.note.fragment.login.MemoLoginFragment;
import com.youdao.note.fragment.login.SwitchAccountLoginFragment;
import com.youdao.note.service.DeleteDataService;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

public class LoginActivity extends YNoteActivity {
    /**
     * True until the first FINISH_LOGIN_ACTIVITY update is consumed. That first update is expected
     * to be this instance's own announcement from onCreate.
     */
    private boolean mNewAdded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_login_container);
        String action = getIntent().getAction();
        YNoteFragment fragment;
        // The add-account action wins. Otherwise a memo login is used only when the user has
        // logged in before and the data source has a memo user, and the entry login covers
        // everything else.
        if (action != null && action.equals("com.youdao.note.action.ADD_NEW_ACCOUNT")) {
            fragment = new SwitchAccountLoginFragment();
        } else if (mYNote.isEverLogin() && mDataSource.hasMemoUser()) {
            fragment = new MemoLoginFragment();
        } else {
            fragment = new EntryLoginFragment();
        }
        getFragmentManager().beginTransaction().add(R.id.login_container, fragment).commit();
        // Posted after the fragment is added. Other login activities that receive it finish, and
        // this one ignores it because mNewAdded is still true.
        mTaskManager.updateResult(Consts.DATA_TYPE.FINISH_LOGIN_ACTIVITY, null, false);
        handleDeviceRequest(action);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onUpdate(int tag, BaseData dat, boolean success) {
        switch (tag) {
        case Consts.DATA_TYPE.FINISH_LOGIN_ACTIVITY:
            if (mNewAdded) {
                mNewAdded = false;
            } else {
                finish();
            }
            break;
        default:
            super.onUpdate(tag, dat, success);
            break;
        }
    }

    private void handleDeviceRequest(String action) {
        // Both checks compare against the literal first, so a null action falls through and
        // nothing happens. Any action other than these two is also ignored.
        if ("com.youdao.note.action.request_delete".equals(action)) {
            // 删除数据
            Intent intent = new Intent(this, DeleteDataService.class);
            startService(intent);
            L.d(this, "delete data start.");
        } else if ("com.youdao.note.action.request_offline".equals(action)) {
            // 离线
            YNoteApplication.LoginDeviceData.clearRecord();
            // The stored record is cleared first, then the process authority is released.
            YNoteApplication.LoginDeviceData.releaseProcessAuthority();
            L.d(this, "offline end.");
        }
    }
}
