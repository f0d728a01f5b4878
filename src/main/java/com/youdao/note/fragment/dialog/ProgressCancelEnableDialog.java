/*
 * A cancelable progress dialog with a fixed message that records whether the user cancelled it and
 * notifies an optional Callback. show() adds the dialog through the activity's fragment manager,
 * tagged with this class's simple name. setCallback also clears the cancelled flag, so calling it
 * before each reuse resets the state.
 */
package com.youdao.note.fragment.dialog;

import android.content.DialogInterface;

import com.youdao.note.activity2.YNoteActivity;

public class ProgressCancelEnableDialog extends ProgressDialogFragment {
    
    private YNoteActivity mContext;
    private String mMsg;
    private boolean mIsCancelled = false;
    private Callback mCallback;
    
    public ProgressCancelEnableDialog (YNoteActivity context, String msg) {
        super(true);
        mMsg = msg;
        mContext = context;
    }
    
    public void setCallback(Callback callback) {
        mCallback = callback;
        mIsCancelled = false;
    }

    public void show() {
        this.show(mContext.getFragmentManager(), ProgressCancelEnableDialog.class.getSimpleName());
    }
    
    @Override
    protected String getMessage() {
        return mMsg;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The flag is set before the callback runs, so isCancelled already returns true inside
        // onCanceled.
        mIsCancelled = true;
        if (mCallback != null) {
            mCallback.onCanceled();
        }
    }
    
    public boolean isCancelled() {
        return mIsCancelled;
    }

    public interface Callback {
        public void onCanceled();
    }
}
