/*
 * Shows note-save status in the action bar's custom view on a note-editing screen, and forwards
 * the save menu item and notebook-picker results to the note fragment. A draft-save broadcast
 * shows the "saving" text and schedules a handler message two seconds later. When that message
 * fires, it shows the "saved" text if the completion broadcast came in meanwhile, and otherwise an
 * empty bar. A completion broadcast that arrives after the bar is already empty shows "saved" at
 * once. The "saved" view schedules its own message one second later, which then restores the empty
 * bar.
 */
package com.youdao.note.activity2.delegate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.fragment.IEditNoteFragment;
import com.youdao.note.task.YNoteFontManager;

public class EditNoteActionBarLinearDelegate extends BaseDelegate implements BroadcastConfig.BroadcastCallback {
    
    /**
     * Handler message code for the delayed return to the notebook bar, or to "saved" if a
     * completion is pending.
     */
    private final int MESSAGE_SHOW_NOTEBOOK_BAR = 0;
    private IEditNoteFragment noteFragment;

    /**
     * True once the delayed message has restored the empty bar, so a completion broadcast can show
     * "saved" immediately instead of waiting.
     */
    private boolean mNoteBookShown = false;
    /**
     * Set when a completion broadcast arrives while "saving" is still on screen, so the pending
     * delayed message shows "saved" instead of the empty bar.
     */
    private boolean mNeedShowCompleted = false;
    /**
     * Set in onDetach; after that the show methods run only while isVisible() is still true.
     */
    private boolean mDetached = false;
    /**
     * Base delay in milliseconds: "saving" stays for INTERVAL * 2 = 2000 ms and "saved" for 1000
     * ms.
     */
    private final int INTERVAL = 1000;

    /**
     * Created without a Looper argument, so messages are handled on the thread that constructs the
     * delegate.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MESSAGE_SHOW_NOTEBOOK_BAR) {
                if (mNeedShowCompleted) {
                    showCompletedView();
                } else {
                    showMessageBar(null, null);
                    mNoteBookShown = true;
                }
            }
        };
    };

    /**
     * Lets this delegate receive menu item selections in onOptionsItemSelected.
     */
    public EditNoteActionBarLinearDelegate() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resolved here, once the activity's fragments exist; onActivityResult and
        // onOptionsItemSelected use it without a null check.
        noteFragment = (IEditNoteFragment) getYNoteActivity().getFragmentManager().findFragmentById(R.id.note_fragment);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Hides the title so that the custom view set by showMessageBar is what the bar shows.
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 with RESULT_OK and non-null data is handled here; the "noteBook"
        // extra holds the chosen notebook id, and everything else goes to the superclass.
        if (requestCode == 50 && resultCode == Activity.RESULT_OK && data != null) {
            String dstNoteBookId = data.getStringExtra("noteBook");
            noteFragment.onNotebookChanged(dstNoteBookId);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inflates a fresh view on every call and replaces the action bar's custom view; a null msg
     * leaves the text empty. Does nothing if the action bar or activity is missing.
     */
    private void showMessageBar(String msg, final android.view.View.OnClickListener listener) {
        final ActionBar actionBar = getActionBar();
        Activity activity = getActivity();
        if (actionBar == null || activity == null) {
            return;
        }

        View customTitle = LayoutInflater.from(activity).inflate(R.layout.notebook_spinner, null);
        TextView tv = (TextView) customTitle.findViewById(R.id.tv);
        tv.setText(msg);
        tv.setOnClickListener(listener);
        YNoteFontManager.setTypeface(customTitle);
        actionBar.setCustomView(customTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
        // The mask limits the change to the DISPLAY_SHOW_CUSTOM bit, keeping other display options
        // as they are.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * 开始保存笔记
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The save item is consumed here; other items go to the superclass.
        if (item.getItemId() == R.id.menu_save) {
            noteFragment.onSaveButtonClick();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT", this)
                .addConfig("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT_COMPLETED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Ignores broadcasts when the delegate is not added, because the show methods need the
        // activity and its resources.
        if (!isAdded()) {
            return ;
        }
        if (intent.getAction().equals("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT")) {
            showSavingView();
        } else if (intent.getAction().equals("com.youdao.note.action.ACTION_SAVE_NOTE_DRAFT_COMPLETED")) {
            // If the empty bar is already showing, "saved" appears now; otherwise the flag is left
            // for the pending delayed message to pick up.
            if (mNoteBookShown) {
                showCompletedView();
            } else {
                mNeedShowCompleted = true;
            }
        }
    }

    private void showSavingView() {
        // Shows if visible, or if never detached.
        if (isVisible() || !mDetached) {
            showMessageBar(getString(R.string.saving), null);
            mNoteBookShown = false;
            // Cleared here, so "saved" follows after the delay only if a completion broadcast has
            // arrived.
            mNeedShowCompleted = false;
            // Two seconds later the handler shows either "saved" or the empty bar.
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NOTEBOOK_BAR, INTERVAL * 2);
        }
    }
    
    private void showCompletedView() {
        if (isVisible() || !mDetached) {
            // Cleared first, so the message one second later restores the empty bar instead of
            // showing "saved" again.
            mNeedShowCompleted = false;
            showMessageBar(getString(R.string.save_succeed), null);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NOTEBOOK_BAR, INTERVAL);
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mDetached = true;
    }
    
}
