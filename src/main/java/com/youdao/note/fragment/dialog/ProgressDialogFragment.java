/*
 * A base for progress dialogs whose title and message come from overridable getters, with null
 * values left out. Whether the dialog can be cancelled is fixed by the constructor and copied onto
 * the dialog, but touching outside never cancels it. Because onCreateDialog is final, subclasses
 * can customize the dialog only through the getters.
 */
package com.youdao.note.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.youdao.note.broadcast.intent.DialogCancelIntent;
import com.youdao.note.ui.dialog.YNoteProgressDialog;

public abstract class ProgressDialogFragment extends YNoteDialogFragment {
    
    protected ProgressDialogFragment(boolean cancelable) {
        setCancelable(cancelable);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        YNoteProgressDialog dialog = new YNoteProgressDialog(getActivity());
        dialog.setCancelable(isCancelable());
        dialog.setCanceledOnTouchOutside(false);
        
        String title = getTitle();
        String msg = getMessage();
        if(title != null) {
            dialog.setTitle(title);
        }
        if(msg != null) {
            dialog.setMessage(msg);
        }
        return dialog;
    }
    
    /**
     * The dialog title.
     */
    protected String getTitle() {
        return null;
    }
    
    /**
     * The dialog alert message.
     */
    protected String getMessage() {
        return null;
    }
    
    /**
     * This no-argument onCancel is separate from the framework's onCancel(DialogInterface). It
     * sends a DialogCancelIntent naming the runtime subclass as a synchronous local broadcast.
     */
    protected void onCancel() {
        sendLocalBroadcastSync(new DialogCancelIntent(getClass()));
    }

}
