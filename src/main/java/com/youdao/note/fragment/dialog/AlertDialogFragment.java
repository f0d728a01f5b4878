/*
 * Builds an alert dialog whose title, message and two button labels come from overridable getters,
 * and sends button presses back to overridable hooks. onCreateDialog asks each getter once and
 * adds only the parts whose value is non-null, so a subclass hides a button by returning null for
 * its label. Both buttons use this fragment as their click listener. onClick picks
 * onPositiveButtonClick or onNegativeButtonClick by the button constant, and by default both just
 * dismiss.
 */
package com.youdao.note.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;

public class AlertDialogFragment extends YNoteDialogFragment
        implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        YNoteDialogBuilder builder = new YNoteDialogBuilder(getYNoteActivity());
        String title = getTitle();
        String msg = getMessage();
        String positiveButtonLabel = getPositiveButtonLabel();
        String negativeButtonLabel = getNegativeButtonLabel();

        if (title != null) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        if (positiveButtonLabel != null) {
            builder.setPositiveButton(positiveButtonLabel, this);
        }
        if (negativeButtonLabel != null) {
            builder.setNegativeButton(negativeButtonLabel, this);
        }

        return builder.create();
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
     * The positive button label. As default, it will display ok button.
     */
    protected String getPositiveButtonLabel() {
        return getString(R.string.ok);
    }

    /**
     * The negative button label. As default, it will display cancel button.
     */
    protected String getNegativeButtonLabel() {
        return getString(R.string.cancel);
    }

    protected void onPositiveButtonClick() {
        dismiss();
    }
    
    protected void onNegativeButtonClick() {
        dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button constant, such as the neutral button, falls through with no action; no
        // neutral button is added here.
        switch(which) {
        case DialogInterface.BUTTON_NEGATIVE:
            onNegativeButtonClick();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            onPositiveButtonClick();
            break;
        }
    }
}
