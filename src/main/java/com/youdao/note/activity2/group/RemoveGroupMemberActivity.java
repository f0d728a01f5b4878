/*
 * Lets the user pick members from the inherited member list and remove them from the group in one
 * batch. Taps toggle members in mRemoveMembers, keyed by user ID, and the action-bar button shows
 * how many are picked. Pressing the button opens a confirmation dialog, and its positive button
 * queues one removal task per picked member on a background thread. Results arrive through
 * onUpdate: each successful GROUP_MEMBER_REMOVED drops that member from the map, and when the map
 * is empty while the progress dialog shows, the list reloads and success is reported. A failure
 * stops all tasks, clears the selection and reloads, while group or membership change messages set
 * mRemoveAble false so the next attempt asks the user to refresh first.
 */
package com.youdao.note.activity2.group;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RemoveGroupMemberActivity extends CheckAllGroupMemberActivity {
    private String mRemoveNumberFormat;
    /**
     * Keyed by user ID, so a member can be picked at most once; the map's size is the count on the
     * button, and an empty map marks the end of a removal batch.
     */
    private Map<String, GroupMember> mRemoveMembers;
    private TextView mRemoveButton;
    private YNoteProgressDialog mIsRemovingMemberPd;
    /**
     * Set false by group-removed, member-removed or role-change messages; while false, the remove
     * button shows a refresh prompt instead of the confirmation dialog, and accepting that prompt
     * sets it back to true.
     */
    private boolean mRemoveAble = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        
        mRemoveMembers = new HashMap<String, GroupMember>();
        mRemoveNumberFormat = getString(R.string.remove_group_member_number);

        // The adapter asks this listener for each row it draws, so rows redrawn after scrolling
        // keep their check state from mRemoveMembers.
        setGetViewListener(new GetViewListener() {
            @Override
            public boolean getItemSelection(GroupMember groupMember) {
                return mRemoveMembers.containsKey(groupMember.getUserID());
            }
        });
        mIsRemovingMemberPd = new YNoteProgressDialog(this);
        mIsRemovingMemberPd.setMessage(getString(R.string.is_removing_group_member));
        // Not cancelable, so the user cannot close it mid-batch; it closes only when the batch
        // empties, a removal fails, or the activity is destroyed.
        mIsRemovingMemberPd.setCancelable(false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_edit_menu, menu);
        
        // mRemoveButton is assigned only here, so it stays null until the options menu is built;
        // the format gets the picked count as a string, starting at "0".
        mRemoveButton = (TextView) menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.title);
        mRemoveButton.setText(String.format(mRemoveNumberFormat, "0"));
        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveButtonClicked();
            }
        });
        
        View customView  = getLayoutInflater().inflate(R.layout.left_option_title_actionbar_view, null);
        TextView title = (TextView) customView.findViewById(R.id.title);
        title.setText(R.string.remove_group_member);
        
        TextView leftOption = (TextView) customView.findViewById(R.id.left_option);
        leftOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        YNoteFontManager.setTypeface(customView);
        
        ActionBar.LayoutParams lParams  = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
        lParams.gravity = Gravity.LEFT;
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(customView,lParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        
        return true;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a holder tag, or whose select view is hidden, ignore taps.
        if (view.getTag() instanceof MemberAdapter.Holder) {
            MemberAdapter.Holder holder = (MemberAdapter.Holder) view.getTag();
            if (holder.mSelectView.getVisibility() == View.VISIBLE) {
                GroupMember member = mAdapter.getMemberByPosition(position);
                // Tapping toggles membership in the map; for example, with two members picked,
                // tapping a third shows 3 on the button and tapping it again shows 2.
                if (mRemoveMembers.containsKey(member.getUserID())) {
                    mRemoveMembers.remove(member.getUserID());
                    holder.setSelection(false);
                } else {
                    mRemoveMembers.put(member.getUserID(), member);
                    holder.setSelection(true);
                }
                mRemoveButton.setText(String.format(mRemoveNumberFormat, "" + mRemoveMembers.size()));
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed here so it is not left attached to the destroyed activity's
        // window.
        if (mIsRemovingMemberPd != null) {
            mIsRemovingMemberPd.dismiss();
        }
    }

    private void onRemoveButtonClicked() {
        // When checkNetwork returns false, this method does nothing further.
        if (NetworkUtils.checkNetwork()) {
            if (mRemoveMembers.isEmpty()) {
                UIUtilities.showToast(this, R.string.remove_group_member_none_selected);
            } else {
                if (mRemoveAble) {
                    // Any exception from showing the dialog fragment is logged, and the click is
                    // dropped.
                    try {
                        RemoveMembersDialog dialog = new RemoveMembersDialog();
                        dialog.show(getFragmentManager(), RemoveMembersDialog.class.getSimpleName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        L.e(this, "onRemoveButtonClicked failed");
                    }
                } else {
                    new YNoteDialogBuilder(this).setMessage(R.string.can_not_remove).setTitle(R.string.can_not_remove_title)
                            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //retry and refresh.
                                    mRemoveAble = true;
                                    mRemoveMembers.clear();
                                    mRemoveButton.setText(String.format(mRemoveNumberFormat, "0"));
                                    loadData();
                                }
                            }).create().show();
                }
            }
        }
    }
    
    /**
     * On success, only that member leaves the pending map; for example, with three picked, the
     * third success empties it and onUpdate then reports completion.
     */
    private void onGroupMemberRemoved(BaseData data, boolean remove_succeed) {
        if (remove_succeed) {
            if (data instanceof GroupMember) {
                try {
                    GroupMember member = (GroupMember) data;
                    if (mRemoveMembers.containsKey(member.getUserID())) {
                        mRemoveMembers.remove(member.getUserID());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(this, "onGroupMemberRemoved failed");
                }
            }
        } else {
            // One failure ends the whole batch: pending tasks stop, the progress dialog closes,
            // the selection is cleared and the list reloads, and the toast tells a user no longer
            // in the group apart from other errors.
            mTaskManager.stopAll();
            if (mIsRemovingMemberPd != null && mIsRemovingMemberPd.isShowing()) {
                mIsRemovingMemberPd.dismiss();
            }
            mRemoveButton.setText(String.format(mRemoveNumberFormat, "0"));
            mRemoveMembers.clear();
            loadData();
            if(ServerExceptionUtils.isUserNotInGroup(data)){
                UIUtilities.showToast(this, R.string.user_not_in_group);
            } else {
                UIUtilities.showToast(this, R.string.group_member_remove_failed);
            }
        }
    }
    
    private void onGroupOrMemberChanged() {
        mRemoveAble = false;
    }

    @Override
    public void onUpdate(int type, BaseData data, boolean succeed) {
        super.onUpdate(type, data, succeed);
        switch (type) {
            case Consts.DATA_TYPE.GROUP_MEMBER_REMOVED:
                onGroupMemberRemoved(data, succeed);
                // This check runs after every removal event but fires only when the last pending
                // member is gone and the progress dialog still shows; after the failure path has
                // closed the dialog, it does not fire.
                if (mIsRemovingMemberPd != null && mIsRemovingMemberPd.isShowing() && mRemoveMembers.isEmpty()) {
                    loadData();
                    mIsRemovingMemberPd.dismiss();
                    mRemoveButton.setText(String.format(mRemoveNumberFormat, "0"));
                    UIUtilities.showToast(this, R.string.group_member_remove_succeed);
                }
                break;
            case Consts.DATA_TYPE.MSG_GROUP_REMOVED:
            // Change messages only mark the selection as stale; nothing reloads until the user
            // accepts the refresh prompt.
            case Consts.DATA_TYPE.MSG_MEMBER_REMOVE:
            case Consts.DATA_TYPE.MSG_MEMBER_ROLE:
                onGroupOrMemberChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Static, so the framework can recreate the fragment without holding the activity; it reaches
     * the host through getActivity when the button is clicked.
     */
    public static class RemoveMembersDialog extends YNoteDialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button dismisses the dialog and starts the removal; the
                    // negative button only dismisses it.
                    if(dialog != null) {
                        dialog.dismiss();
                        doRemove();
                    }
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            };

            YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
            builder.setMessage(R.string.group_member_remove_notice);
            builder.setNegativeButton(R.string.cancel, negativeListener);
            builder.setPositiveButton(R.string.delete, positiveListener);
            return builder.create();
        }

        /**
         * Assumes the host is a RemoveGroupMemberActivity. The picked members are copied into a
         * new list before the background loop starts, because success callbacks remove entries
         * from mRemoveMembers while the loop runs, and iterating the live map could then fail
         * partway through.
         */
        protected void doRemove() {
            final RemoveGroupMemberActivity host = (RemoveGroupMemberActivity) getActivity();
            host.mIsRemovingMemberPd.show();
            final Collection<GroupMember> members = new ArrayList<GroupMember>(host.mRemoveMembers.values());
            new AsyncTask<Void, Void, Void> () {
                @Override
                protected Void doInBackground(Void... params) {
                    for (GroupMember member : members) {
                        // Each call queues one removal, and its outcome is handled in onUpdate
                        // under GROUP_MEMBER_REMOVED.
                        host.mTaskManager.removeGroupMember(member, true);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
