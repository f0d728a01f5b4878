package com.youdao.note.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's dialog: an AlertDialog with the given theme. When the caller sets its own content
 * view, that view is the whole dialog and the alert layout is not installed over it.
 */
public class YNoteDialog extends AlertDialog {

    private boolean mHasContentView = false;

    public YNoteDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(int layoutResID) {
        mHasContentView = true;
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        mHasContentView = true;
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mHasContentView = true;
        super.setContentView(view, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AlertDialog.onCreate would replace the content view with its own layout
        if (!mHasContentView) {
            super.onCreate(savedInstanceState);
        }
    }
}
