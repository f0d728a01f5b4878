/*
 * Shows a screen where the user types a numeric group ID into a search box in the options menu,
 * fetches that group from the server with GetGroupTask, and shows its details along with one
 * button. If the local data source has no live record of the group, the button joins it; otherwise
 * it opens the group. Joining follows the group's verification setting. It either hands the group
 * to JoniGroupVerifyFragment in the same container, sends a JoinGroupTask with an empty message,
 * or shows a hint. mGroup and the button's tag carry the search result from showGroupInfo to the
 * click handler, and onDestroy cancels whichever tasks were started.
 */
package com.youdao.note.fragment.group;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.group.GroupActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.GetGroupTask;
import com.youdao.note.task.network.JoinGroupTask;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.GroupFontPhotoImageView;
import com.youdao.note.ui.group.GroupPhotoImageView;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

public class JoinGroupFragment extends YNoteFragment {
    private EditText mSearchView;
    private Button mJoinOrOpenView;
    /**
     * Kept in a field so onDestroy can cancel a search still in flight.
     */
    private GetGroupTask mGetGroupTask;
    /**
     * Last search result, written only by showGroupInfo (null after a failed search) and read by
     * the join/open button and by the menu when it is rebuilt.
     */
    private Group mGroup;
    /**
     * Kept so onDestroy can cancel a pending join request.
     */
    private JoinGroupTask mJoinGroupTask;
    /**
     * Read from the "arg_from_my_group" argument, default false. It only chooses which log keys a
     * successful join records.
     */
    private boolean mIsFromMyGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search box and its button live in the menu's action view, so the fragment must take
        // part in the options menu for them to exist at all.
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsFromMyGroup = bundle.getBoolean("arg_from_my_group", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_group, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button's action is decided at click time from its tag, which showGroupInfo sets. It
        // is only meaningful after a group has been shown.
        mJoinOrOpenView = (Button) findViewById(R.id.join_or_open);
        mJoinOrOpenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Boolean stored by showGroupInfo: true when the group is missing
                // locally or marked deleted, so it must be joined; false when it can simply be
                // opened.
                boolean isJoin = (Boolean) mJoinOrOpenView.getTag();
                if (isJoin) {
                    joinGroup(mGroup);
                } else {
                    openGroup(mGroup);
                    // The group screen is launched first and this fragment then finishes, so going
                    // back from the group does not return to the search.
                    finish();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_group_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        View actionView = item.getActionView();

        // mSearchView is assigned here rather than in onActivityCreated because it belongs to the
        // menu's action view, which exists only once the menu is inflated.
        mSearchView = (EditText) actionView.findViewById(R.id.search_edit_view);
        TextView searchButton = (TextView) actionView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupId = mSearchView.getText().toString().trim();
                if (TextUtils.isEmpty(groupId)) {
                    UIUtilities.showToast(getActivity(), R.string.group_id_should_not_be_empty);
                } else {
                    UIUtilities.hideSoftKeyboard(getActivity(), mSearchView.getWindowToken());
                    try {
                        // The trimmed text must parse as a long: "12345" searches group 12345,
                        // while "12a" or a number beyond the long range throws
                        // NumberFormatException and only shows the failure toast.
                        searchGroup(Long.valueOf(groupId));
                    } catch (NumberFormatException e) {
                        UIUtilities.showToast(getActivity(), R.string.group_search_failed);
                    }
                }
            }
        });
        // When the menu is rebuilt after a successful search, the last result and its ID are put
        // back so the screen matches the search box.
        if (mGroup != null) {
            showGroupInfo(mGroup);
            mSearchView.setText(mGroup.getGroupID() + "");
        }
        mSearchView.requestFocus();
        // Focus and the keyboard go to the search box every time the menu is created, so the user
        // can type an ID straight away.
        UIUtilities.showSoftKeyboard(getActivity(), mSearchView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled so their callbacks, which touch views and call finish, do not
        // run after the fragment is gone.
        if (mGetGroupTask != null) {
            mGetGroupTask.cancel();
        }
        if (mJoinGroupTask != null) {
            mJoinGroupTask.cancel();
        }
    }

    /**
     * Remembers the group and switches the screen between two states: the "not found" notice with
     * a toast when group is null, or the info area filled from the group. It also decides whether
     * the button joins or opens.
     */
    private void showGroupInfo(Group group) {
        mGroup = group;
        TextView noticeView = (TextView) findViewById(R.id.notice);
        View groupInfoArea = findViewById(R.id.group_info_area);
        noticeView.setVisibility(View.GONE);
        // Both areas are hidden first so that exactly one of them ends up visible, whichever
        // branch runs.
        groupInfoArea.setVisibility(View.GONE);
        if (group == null) {
            noticeView.setVisibility(View.VISIBLE);
            UIUtilities.showToast(getActivity(), R.string.group_search_failed);
        } else {
            groupInfoArea.setVisibility(View.VISIBLE);
            TextView idView = (TextView) findViewById(R.id.group_id);
            TextView nameView = (TextView) findViewById(R.id.group_name);
            TextView ownerView = (TextView) findViewById(R.id.group_founder);
            TextView descView = (TextView) findViewById(R.id.group_desc);
            GroupPhotoImageView groupImg = (GroupPhotoImageView) findViewById(R.id.head_image);
            GroupFontPhotoImageView fontImg = (GroupFontPhotoImageView)findViewById(R.id.font_head_view);
            View flagOrgGroupView = findViewById(R.id.flag_org);
            idView.setText(getString(R.string.group_id_co) + group.getGroupID());
            nameView.setText(getString(R.string.group_name_co) + group.getGroupName());
            // Falls back to the owner's ID when the server sent no owner name.
            if (TextUtils.isEmpty(group.getOwnerName())) {
                ownerView.setText(getString(R.string.group_founder_co) + group.getOwnerID());
            } else {
                ownerView.setText(getString(R.string.group_founder_co) + group.getOwnerName());
            }
            String tmpGroupDesc;
            if (TextUtils.isEmpty(group.getGroupDesc())) {
                tmpGroupDesc = getString(R.string.group_desc_default_co);
            } else {
                tmpGroupDesc = group.getGroupDesc();
            }
            descView.setText(getString(R.string.group_desc_co) + tmpGroupDesc);
            // mGroup was set to group at the top of this method, so both names refer to the same
            // object here. A default photo is drawn by the font-based view instead of loading an
            // image.
            if (mGroup.isDefaultPhoto()) {
                groupImg.setVisibility(View.GONE);
                fontImg.setVisibility(View.VISIBLE);
                fontImg.load(mGroup);
            } else {
                groupImg.setVisibility(View.VISIBLE);
                fontImg.setVisibility(View.GONE);
                groupImg.load(group, true);
            }
            flagOrgGroupView.setVisibility(group.isOrgGroup() ? View.VISIBLE : View.GONE);

            // The join-or-open choice depends on the local database, not on the search result, so
            // a group the user already belongs to locally gets the open button.
            Group localGroup = mDataSource.getGroupById(group.getGroupID());

            // 如果本地没有记录，或者被标示为已删除，那么正常模式，显示加入按钮，否则显示打开按钮
            Boolean isJoin = false;
            int strId = R.string.open;
            if (localGroup == null || localGroup.isDeleted()) {
                isJoin = true;
                strId = R.string.join_group;
            }
            mJoinOrOpenView.setText(strId);
            // Boxed as a Boolean because the click handler reads it back from the tag and unboxes
            // it.
            mJoinOrOpenView.setTag(isJoin);
        }
    }

    //===================
    //    Servers
    //===================

    public void searchGroup(long groupId) {
        // With no network, nothing happens here beyond whatever checkNetworkAvailable itself does.
        if (mYNote.checkNetworkAvailable()) {
            final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(
                    getActivity(), getString(R.string.group_searching));
            // The waiting dialog is shown before the request and dismissed after it. The result
            // then goes to showGroupInfo, and a failure passes null so the "not found" state
            // appears.
            mGetGroupTask = new GetGroupTask(groupId) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialog.show();
                }

                @Override
                protected void onPostExecute(Group result) {
                    super.onPostExecute(result);
                    // Checked before dismissing because the dialog may already be gone by the time
                    // the task finishes.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                protected void onSucceed(Group result) {
                    showGroupInfo(result);
                }

                @Override
                protected void onFailed(Exception e) {
                    showGroupInfo(null);
                }
            };
            mGetGroupTask.execute();
        }
    }

    public void joinGroup(Group group) {
        // 2: joining needs verification, 1: anyone can join directly
        if (group.getVerification() == Group.ACL_NEED_VERIFY) {
            // For a group that needs verification, the verify screen replaces this fragment inside
            // the same parent container and goes on the back stack, so back returns to the search
            // result.
            FragmentTransaction tran = getFragmentManager().beginTransaction();
            YNoteFragment fragment = new JoniGroupVerifyFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable(JoniGroupVerifyFragment.BUNDLE_GROUP, group);
            fragment.setArguments(bundle);
            // The container ID is taken from this fragment's parent view, which assumes the
            // fragment was placed in a container that has an ID.
            int containerId = ((ViewGroup)getView().getParent()).getId();
            tran.replace(containerId, fragment);
            tran.addToBackStack(null);
            tran.commit();
        } else if (group.getVerification() == Group.ACL_ANYONE){
            // Open groups get an empty request message and withoutConfirm set to true, so an empty
            // server reply is treated as an immediate join.
            sendJoinGroupRequest(group, "" , true);
        } else {
            // Any verification value other than the two handled above means the group takes no new
            // members, and only a hint dialog is shown.
            YDocDialogUtils.showDialogHint(getActivity(), getResources().
                    getString(R.string.group_hint_no_one_can_join));
        }
    }

    public void openGroup(Group group) {
        Intent intent = new Intent(getActivity(), GroupActivity.class);
        // GroupActivity receives the whole group under the "param" extra.
        intent.putExtra("param", group);
        startActivity(intent);
    }

    //===================
    //    Servers
    //===================

    public void sendJoinGroupRequest(final Group group, String reqMsg, final boolean withoutConfirm) {
        if (mYNote.checkNetworkAvailable()) {
            final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(
                    getActivity(), getString(R.string.sending_request));
            // Follows the same dialog-around-request pattern as the search. Success and failure
            // are handled separately below.
            mJoinGroupTask = new JoinGroupTask(group.getGroupID(), reqMsg) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (isAdded()) {
                        dialog.show();
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                protected void onSucceed(String result) {
                    // Only a direct join with an empty server reply counts as joined; it
                    // broadcasts GROUP_JOINED so other screens can refresh. Any other outcome is
                    // reported as a request awaiting approval.
                    if (withoutConfirm && TextUtils.isEmpty(result)) {
                        mYNote.sendLocalBroadcast("com.youdao.note.action.GROUP_JOINED");
                        UIUtilities.showToast(getActivity(), getString(R.string.group_hint_join_group_succeed_tips, group.getGroupName()));
                    } else {
                        UIUtilities.showToast(getActivity(), R.string.group_hint_request_sent);
                    }
                    // The log keys depend on which tab opened this screen, per mIsFromMyGroup.
                    mLogRecorder.addTime(mIsFromMyGroup ? "JiongroupmetabTimes"
                            : "JiongroupnewtabTimes");
                    mLogReporter.addLog(LogType.ACTION, mIsFromMyGroup ? "Jiongroupmetab"
                            : "Jiongroupnewtab");
                    // The fragment closes on success whichever message was shown.
                    finish();
                }

                @Override
                protected void onFailed(Exception e) {
                    if (e != null && e instanceof ServerException) {
                        ServerException se = (ServerException) e;
                        int errCode = se.getErrorCode();
                        String message = null;
                        // Known server error codes are turned into a dialog message. Codes not
                        // listed leave message null, and then nothing is shown.
                        switch (errCode) {
                            case ServerException.ERROR_CODE.USER_FOREVER_REJECT:
                                message = getString(R.string.group_hint_join_request_reject_forever);
                                break;
                            case ServerException.ERROR_CODE.GROUP_MEMBER_NUMBER_EXCEED_LIMIT:
                                message = getString(R.string.group_hint_group_member_exceed);
                                break;
                            case ServerException.ERROR_CODE.GROUP_JOIN_LIMIT:
                                // The join-limit text depends on the group type: "experience" and
                                // "team" have their own messages, and every other type gets the
                                // general one.
                                if (group.getGroupType().equals("experience")) {
                                    message = getString(R.string.experience_group_join_limit_exceed);
                                } else if (group.getGroupType().equals("team")) {
                                    message = getString(R.string.team_group_join_limit_exceed);
                                } else {
                                    message = getString(R.string.group_hint_group_join_limit_exceed);
                                }
                                break;
                            case ServerException.ERROR_CODE.MEMBER_NOT_IN_ORG:
                                message = getString(R.string.group_hint_group_member_not_in_org);
                                break;
                            default:
                                message = null;
                                break;
                        }
                        if (message != null) {
                            new YDocDialogBuilder(getActivity()).setTitle(R.string.group_hit_group_join_error)
                                    .setMessage(message).setNegativeButton(R.string.ok, null)
                                    .show(getFragmentManager());
                        }
                    } else {
                        // Failures that are not server errors, including a null exception, get a
                        // generic "send failed" toast.
                        UIUtilities.showToast(getActivity(), getString(R.string.group_hint_send_failed));
                    }
                }
            };
            mJoinGroupTask.execute();
        }
    }
}
