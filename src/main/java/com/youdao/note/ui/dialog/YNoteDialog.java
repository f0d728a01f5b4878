package com.youdao.note.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's plain dialog: a Dialog with the given theme, whose content the caller sets.
 */
public class YNoteDialog extends Dialog {

    public YNoteDialog(Context context, int theme) {
        super(context, theme);
    }
}
