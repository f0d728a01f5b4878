/*
 * Lets the user write a verification message for a group that requires approval and sends it as a
 * join request. The group arrives as a Serializable argument under BUNDLE_GROUP, which
 * JoinGroupFragment supplies. A text watcher keeps the message within VERIFY_MSG_LENGTH_LIMIT,
 * counted by StringUtils.getTotalCharNum, and updates a counter view. The send action in the
 * options menu trims the text and calls sendJoinGroupRequest, which runs JoinGroupTask, shows the
 * outcome and finishes on success. onDestroy cancels the task if one was started.
 */
package com.youdao.note.fragment.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.JoinGroupTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

public class JoniGroupVerifyFragment extends YNoteFragment {
    /**
     * Argument key that callers use to pass the Group into this fragment.
     */
    public static String BUNDLE_GROUP = "bundle_group";
    private Group mGroup;
    private EditText mInputView;
    private JoinGroupTask mJoinGroupTask;

    /**
     * Maximum message length as counted by StringUtils.getTotalCharNum, not necessarily by
     * String.length.
     */
    private static int VERIFY_MSG_LENGTH_LIMIT = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_group_verify, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Requires arguments carrying a Group under BUNDLE_GROUP. The send button later passes
        // mGroup to the request.
        mGroup = (Group)bundle.getSerializable(BUNDLE_GROUP);
        getYNoteActivity().setYNoteTitle(getString(R.string.input_verify_msg));
        mInputView = (EditText) findViewById(R.id.verify_msg);
        TextView countView = (TextView) findViewById(R.id.msg_count);
        // The counter starts at "0/60" and is refreshed after every edit.
        addTextLimitWatcher(mInputView, VERIFY_MSG_LENGTH_LIMIT,
                countView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.custom_edit_menu, menu);
        View actionView = menu.findItem(R.id.menu_edit).getActionView();
        TextView title = (TextView) actionView.findViewById(R.id.title);
        title.setText(R.string.menu_send);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtilities.hideSoftKeyboard(getActivity(),
                        mInputView.getWindowToken());
                String msg = mInputView.getText().toString().trim();
                // From this screen withoutConfirm is false, so a successful send is always
                // reported as "request sent", never as joined.
                sendJoinGroupRequest(mGroup, msg, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled so the task's callbacks do not run against a destroyed fragment.
        if (mJoinGroupTask != null) {
            mJoinGroupTask.cancel();
        }
    }

    /**
     * Caps the text at limit units by trimming characters behind the cursor after each edit, and
     * keeps countView, if given, showing "used/limit".
     */
    public void addTextLimitWatcher(EditText text, final int limit, final TextView countView) {
        if (countView != null) {
            countView.setText("0/" + limit);
        }
        text.addTextChangedListener(new TextWatcher() {
            // Position just after the most recently inserted text, used as the end of the range to
            // trim.
            int mCurrentPos = 0;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing two characters at index 3 gives start 3 and count 2, so
                // mCurrentPos becomes 5.
                mCurrentPos = start + count;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int charLength = StringUtils.getTotalCharNum(s.toString());
                if (charLength > limit) {
                    UIUtilities.showToast(YNoteApplication.getInstance().getApplicationContext(),
                            R.string.group_hint_text_length_over_limit);
                    // drop characters before the cursor until the text fits the limit
                    while (charLength > limit) {
                        // Each pass removes the single character ending at mCurrentPos and steps
                        // back one, then recounts, so the newest input is removed first until the
                        // text fits.
                        s.delete(mCurrentPos - 1, mCurrentPos);
                        --mCurrentPos;
                        charLength = StringUtils.getTotalCharNum(s.toString());
                    }
                }
                if (countView != null) {
                    // Recounted after any trimming, so the counter reflects what is actually left.
                    countView.setText(StringUtils.getTotalCharNum(s.toString())+ "/" + limit);
                }
            }
        });
    }

    //===================
    //    Servers
    //===================

    public void sendJoinGroupRequest(final Group group, String reqMsg, final boolean withoutConfirm) {
        // Without a network nothing is sent, and the screen stays open.
        if (mYNote.checkNetworkAvailable()) {
            final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(
                    getActivity(), getString(R.string.sending_request));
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
                    // Any exception from dismissing the dialog is caught and printed rather than
                    // thrown out of the task's completion callback.
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onSucceed(String result) {
                    // Same success rule as in JoinGroupFragment: only withoutConfirm with an empty
                    // reply counts as joined and triggers the broadcast.
                    if (withoutConfirm && TextUtils.isEmpty(result)) {
                        mYNote.sendLocalBroadcast("com.youdao.note.action.GROUP_JOINED");
                        UIUtilities.showToast(getActivity(), getString(R.string.group_hint_join_group_succeed_tips, group.getGroupName()));
                    } else {
                        UIUtilities.showToast(getActivity(), R.string.group_hint_request_sent);
                    }
                    // Unlike JoinGroupFragment, these log keys are fixed and do not depend on
                    // which tab the flow started from.
                    mLogRecorder.addTime("JiongroupnewtabTimes");
                    mLogReporter.addLog(LogType.ACTION, "Jiongroupnewtab");
                    finish();
                }

                @Override
                protected void onFailed(Exception e) {
                    if (e != null && e instanceof ServerException) {
                        ServerException se = (ServerException) e;
                        // Only two server error codes produce a toast here. Any other server error
                        // shows nothing, while a non-server failure gets the generic toast.
                        if (se.getErrorCode() == ServerException.ERROR_CODE.USER_FOREVER_REJECT) {
                            UIUtilities.showToast(getActivity(), getString(R.string.group_hint_join_request_reject_forever));
                        } else if (se.getErrorCode() == ServerException.ERROR_CODE.GROUP_MEMBER_NUMBER_EXCEED_LIMIT){
                            UIUtilities.showToast(getActivity(), R.string.group_hint_group_member_exceed);
                        }
                    } else {
                        UIUtilities.showToast(getActivity(), getString(R.string.group_hint_send_failed));
                    }
                }
            };
            mJoinGroupTask.execute();
        }
    }
}
