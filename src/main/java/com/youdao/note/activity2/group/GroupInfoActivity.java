/*
 * Shows the details of the group whose id arrives in the "group" extra, first from the local data
 * source and then from a network fetch by GetGroupTask. A successful fetch replaces the group and
 * redraws the view, and the loading dialog appears only when there was no local copy to show
 * meanwhile.
 */
package com.youdao.note.activity2.group;

import android.os.Bundle;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.GetGroupTask;
import com.youdao.note.ui.group.GroupPhotoImageView;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

public class GroupInfoActivity extends YNoteActivity {
    private long mGroupId;
    private Group mGroup;
    private GroupPhotoImageView mGroupHeadImageView;
    private TextView mGroupIdView;
    private TextView mGroupNameView;
    private TextView mGroupMemberCountView;
    private TextView mGroupDescView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        setYNoteTitle(getString(R.string.detail_info));
        handleIntent();
        initView();
        loadData();
    }

    private void handleIntent() {
        // An id of 0 means the extra is missing; finish() does not return from onCreate, so view
        // setup and the fetch still run afterwards.
        mGroupId = getIntent().getLongExtra("group", 0L);
        if (mGroupId == 0) {
            finish();
        }
        mGroup = mDataSource.getGroupById(mGroupId);
    }

    private void initView() {
        mGroupHeadImageView = (GroupPhotoImageView) findViewById(R.id.group_head_image);
        mGroupIdView = (TextView) findViewById(R.id.group_id);
        mGroupNameView = (TextView) findViewById(R.id.group_name_text);
        mGroupMemberCountView = (TextView) findViewById(R.id.group_member_count_text);
        mGroupDescView = (TextView) findViewById(R.id.group_desc_text);
        refreshView();
    }

    private void refreshView() {
        // The id is always shown; name, member count, description and photo only once a group is
        // known.
        mGroupIdView.setText(mGroupId + "");
        if (mGroup != null) {
            mGroupNameView.setText(mGroup.getGroupName());
            mGroupMemberCountView.setText(mGroup.getMemberCount() + "");
            mGroupDescView.setText(mGroup.getGroupDesc());
            mGroupHeadImageView.load(mGroup, false);
        }
    }

    private void loadData() {
        GetGroupTask task = new GetGroupTask(mGroupId) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // With a local copy already on screen the refresh runs without a dialog;
                // onPostExecute dismisses it either way.
                if (mGroup == null) {
                    YDocDialogUtils.showLoadingDialog(GroupInfoActivity.this);
                }
            }

            @Override
            protected void onPostExecute(Group result) {
                super.onPostExecute(result);
                YDocDialogUtils.dismissLoadingDialog(GroupInfoActivity.this);
            }

            @Override
            protected void onSucceed(Group result) {
                // A null result keeps whatever local data is shown and only reports that the group
                // does not exist.
                if (result == null) {
                    UIUtilities.showToast(GroupInfoActivity.this, R.string.group_notification_fragment_dialog_view_not_exist_group_toast);
                } else {
                    // The unread count is zeroed on the fetched group before it replaces the local
                    // copy here; nothing is written back to the data source.
                    result.setUnReadMsg(0);
                    mGroup = result;
                    refreshView();
                }
            }

            @Override
            protected void onFailed(Exception exception) {
                super.onFailed(exception);
            }
        };
        task.execute();

    }
}
