package com.youdao.note.activity2.group;

import android.os.Bundle;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.network.org.GetOrgTask;
import com.youdao.note.task.network.org.GetOrgWithApplicantTask;
import com.youdao.note.ui.group.GroupPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

/**
 * 组织信息页。intent 给出组织 id（"organization"）和邀请通知的 id（"notification_id"）。
 * 被邀请者还不是组织成员，所以有通知 id 时按邀请去取组织信息。
 */
public class OrgInfoActivity extends LockableActivity {

    private long mOrgId;

    private String mNotificationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_info);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mOrgId = getIntent().getLongExtra("organization", -1);
        mNotificationId = getIntent().getStringExtra("notification_id");
        Organization org = mDataSource.getOrgById(mOrgId);
        if (org != null) {
            showOrg(org);
        }
        if (mYNote.isNetworkAvailable()) {
            pullOrg();
        } else if (org == null) {
            UIUtilities.showToast(this, R.string.network_error);
        }
    }

    private void pullOrg() {
        if (mNotificationId != null) {
            new GetOrgWithApplicantTask(mOrgId, mNotificationId) {
                @Override
                protected void onSucceed(Organization result) {
                    showOrg(result);
                }

                @Override
                protected void onFailed(Exception exception) {
                    L.e(OrgInfoActivity.this, "get org info failed", exception);
                }
            }.execute();
        } else {
            new GetOrgTask(mOrgId) {
                @Override
                protected void onSucceed(Organization result) {
                    showOrg(result);
                }

                @Override
                protected void onFailed(Exception exception) {
                    L.e(OrgInfoActivity.this, "get org info failed", exception);
                }
            }.execute();
        }
    }

    private void showOrg(Organization org) {
        if (org == null || isFinishing()) {
            return;
        }
        setYNoteTitle(org.getOrgName());
        ((GroupPhotoImageView) findViewById(R.id.org_photo)).load(org, true);
        ((TextView) findViewById(R.id.org_name)).setText(org.getOrgName());
        ((TextView) findViewById(R.id.org_desc)).setText(org.getDescription());
    }
}
