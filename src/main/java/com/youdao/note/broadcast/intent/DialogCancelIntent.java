/*
 * Broadcast intent announcing that a dialog was canceled. The sender builds it from a dialog
 * class, whose simple name is stored as an extra under the DIALOG_CANCELED action. A receiver
 * rewraps the received Intent and calls isDialog to test which dialog it concerns.
 */
package com.youdao.note.broadcast.intent;

import android.content.Intent;

import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;

public class DialogCancelIntent extends BroadcastIntent {

    private static final String BUNDLE_DIALOG_CLASS = "BUNDLE_DIALOG_CLASS";

    public DialogCancelIntent(Intent src) {
        super(src);
    }

    public <T extends YNoteDialogFragment> DialogCancelIntent(Class<T> dialog) {
        super("com.youdao.note.action.DIALOG_CANCELED");
        setDialogClass(dialog);
    }

    public <T extends YNoteDialogFragment> boolean isDialog(Class<T> dialog) {
        // Matching uses the simple name only, so two dialog classes with the same simple name in
        // different packages compare equal.
        return classToString(dialog).equals(getDialogClass());
    }
    
    private String getDialogClass() {
        return wrappedIntent.getStringExtra(BUNDLE_DIALOG_CLASS);
    }

    private <T extends YNoteDialogFragment> void setDialogClass(Class<T> dialogClass) {
        wrappedIntent.putExtra(BUNDLE_DIALOG_CLASS, classToString(dialogClass));
    }
    
    private <T extends YNoteDialogFragment> String classToString(Class<T> dialogClass) {
        return dialogClass.getSimpleName();
    }
}
