/*
 * A ProgressDialog that applies the app typeface to its content view whenever it is shown, plus a
 * static helper that builds, configures and shows one.
 */
package com.youdao.note.ui.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.youdao.note.task.YNoteFontManager;

public class YNoteProgressDialog extends ProgressDialog {

	public YNoteProgressDialog(Context context) {
		super(context);
		// The typeface is applied from the show listener, once the content view is on screen.
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (dialog instanceof AlertDialog) {
					AlertDialog alertDialog = (AlertDialog) dialog;
					YNoteFontManager.setTypeface((View) alertDialog.findViewById(android.R.id.content));
				}
			}
		});
	}

	/**
	 * A static method shows progressing dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @return
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		// The dialog is not indeterminate and not cancelable.
		ProgressDialog pd = new YNoteProgressDialog(context);
		pd.setTitle(title);
		pd.setMessage(message);
		pd.setIndeterminate(false);
		// Back cannot dismiss it; the caller has to dismiss it.
		pd.setCancelable(false);
		// Replaces the show listener set by the constructor with one that runs the same typeface
		// step.
		pd.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				if (dialog instanceof AlertDialog) {
					AlertDialog alertDialog = (AlertDialog) dialog;
					YNoteFontManager.setTypeface((View) alertDialog.findViewById(android.R.id.content));
				}
			}
		});
		pd.show();
		return pd;
	}
}
