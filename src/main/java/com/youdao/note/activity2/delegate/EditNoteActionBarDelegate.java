/*
 * Drives the note editor's action bar. Once the activity is created, it finds the editing fragment
 * at R.id.note_fragment and hides the title. The save menu item, and a notebook-picker result with
 * request code 50, go to that fragment. Draft-save broadcasts put a saving text in a custom action
 * bar view; a delayed handler message then shows the saved text or clears the bar, with
 * mNoteBookShown and mNeedShowCompleted tracking the current step. Nested dialog fragments show
 * saving and publishing progress and warn about unpublished group note edits.
 */
package com.youdao.note.activity2.delegate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.group.GroupNoteEditActivity;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.fragment.IEditNoteFragment;
import com.youdao.note.fragment.dialog.AlertDialogFragment;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.UIUtilities;

public class EditNoteActionBarDelegate extends BaseDelegate implements BroadcastConfig.BroadcastCallback{
    private IEditNoteFragment noteFragment;
    private static boolean mIsUseWebViewEditor = true;

    public EditNoteActionBarDelegate() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment at note_fragment must implement IEditNoteFragment. Later handlers use
        // noteFragment without a null check, so they rely on this having run.
        noteFragment = (IEditNoteFragment) getYNoteActivity().getFragmentManager()
                .findFragmentById(R.id.note_fragment);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 with an OK result carries the chosen notebook id under "noteBook"; every
        // other result goes to the superclass.
        if (requestCode == 50 && resultCode == Activity.RESULT_OK &&
                null != data) {
            String dstNoteBookId = data.getStringExtra("noteBook");
            noteFragment.onNotebookChanged(dstNoteBookId);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each call inflates a new notebook_spinner view and replaces the custom view; null text and
     * listener leave an empty label. The mask limits the change to DISPLAY_SHOW_CUSTOM, so the
     * other display flags keep their values.
     */
    private void showMessageBar(String msg, View.OnClickListener onClickListener) {
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.notebook_spinner, null);
                TextView tv = (TextView) view.findViewById(R.id.tv);
                tv.setText(msg);
                tv.setOnClickListener(onClickListener);
                YNoteFontManager.setTypeface(view);
                actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
                actionBar.setDisplayOptions(actionBar.getDisplayOptions() |
                        ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_save) {
            noteFragment.onSaveButtonClick();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT", this)
                .addConfig("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT_COMPLETED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Broadcasts that arrive after the fragment is removed are dropped.
        if(isAdded()){
            if (intent.getAction().equals("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT")) {
                showSavingView();
            } else if (intent.getAction().equals("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT_COMPLETED")) {
                // While the message posted after the saving text is still pending, the completed
                // view is deferred, and the handler shows it when that message fires.
                if (mNoteBookShown) {
                    showCompletedView();
                } else {
                    mNeedShowCompleted = true;
                }
            }
        }
    }

    /**
     * Example: saving at 0 ms posts a message for 2000 ms. If the completed broadcast arrived
     * meanwhile, "saved" shows at 2000 ms and another message is posted for 1000 ms. At 3000 ms
     * the bar is cleared and mNoteBookShown becomes true.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SHOW_NOTEBOOK_BAR) {
                if (mNeedShowCompleted) {
                    showCompletedView();
                } else {
                    showMessageBar(null, null);
                    mNoteBookShown = true;
                }
            }
        }
    };
    private final int MESSAGE_SHOW_NOTEBOOK_BAR = 0;

    /**
     * False from a saving broadcast until the bar is cleared; while it is false, a completed
     * broadcast only sets mNeedShowCompleted.
     */
    private boolean mNoteBookShown = false;
    private boolean mNeedShowCompleted = false;

    /**
     * Set in onDetach; together with isVisible, it decides whether the save views may still change
     * the action bar.
     */
    private boolean mDetached = false;
    private void showSavingView() {
        if (isVisible() ||!mDetached) {
            showMessageBar(getString(R.string.saving), null);
            mNoteBookShown = false;
            // Cleared here, so the saved message follows 2000 ms later only if a completed
            // broadcast has arrived.
            mNeedShowCompleted = false;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NOTEBOOK_BAR, INTERVAL * 2);
        }
    }

    /**
     * The deferred flag is cleared first, so the next message clears the bar instead of showing
     * "saved" again.
     */
    private void showCompletedView() {
        if (isVisible() || !mDetached) {
            mNeedShowCompleted = false;
            showMessageBar(getString(R.string.save_succeed), null);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NOTEBOOK_BAR, INTERVAL);
        }
    }
    /**
     * Base delay in milliseconds: 1000 after "saved", and twice that after "saving".
     */
    private final int INTERVAL = 1000;

    @Override
    public void onDetach() {
        super.onDetach();
        mDetached = true;
    }

    public static class SavingNoteDialog extends ProgressDialogFragment{

        public SavingNoteDialog() {
            super(false);
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getMessage() {
            return getString(R.string.saving);
        }
    }

    public static class PublishingNoteDialog extends ProgressDialogFragment{

        public PublishingNoteDialog() {
            super(false);
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getMessage() {
            return getString(R.string.group_note_publishing);
        }
    }

    /**
     * Asks whether to edit a group note's unpublished version. It needs both KEY_NOTE_ID and
     * KEY_GROUP in its arguments, and onCreate throws IllegalArgumentException if the id is empty
     * or the group is missing.
     */
    public static class HasUnPublishedGroupNoteVersionRemindDialog extends AlertDialogFragment{

        public static final String KEY_GROUP = "group";
        public static final String KEY_NOTE_ID = "noteId";
        private String noteId;
        private Group group;

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getMessage() {
            return getString(R.string.dialog_hint_edit_when_has_unpublished);
        }

        @Override
        protected String getPositiveButtonLabel() {
            return getString(R.string.button_edit_unpublished);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return getString(R.string.cancel);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            if (bundle != null) {
                noteId = bundle.getString(KEY_NOTE_ID);
                group = (Group)bundle.getSerializable(KEY_GROUP);
            }
            if(TextUtils.isEmpty(noteId) || group == null){
                throw new IllegalArgumentException("The dialog need bundle args with keys " +
                        "noteId and group");
            }
        }

        @Override
        protected void onPositiveButtonClick() {
            // If getGroupDirtyNoteMetaById finds the note, GroupNoteEditActivity opens in edit
            // mode with the meta and the group; otherwise a not-found toast appears. The dialog is
            // dismissed either way.
            GroupNoteMeta groupNoteMeta = mDataSource.getGroupDirtyNoteMetaById(noteId);
            if(groupNoteMeta != null){
                Intent intent = new Intent(getActivity(), GroupNoteEditActivity.class);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("BUNDLE_GROUP_NOTE_META", groupNoteMeta);
                intent.putExtra(KEY_GROUP, group);

                startActivity(intent);
            }else{
                UIUtilities.showToast(mYNote, R.string.groupfile_notexist);
            }
            dismiss();
        }

        @Override
        protected void onNegativeButtonClick() {
            dismiss();
        }
    }

}
