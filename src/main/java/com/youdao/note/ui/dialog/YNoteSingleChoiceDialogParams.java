/*
 * Builds a full-width single-choice list dialog anchored to the bottom of the screen, from public
 * fields a caller fills in before calling createDialog. createDialog inflates one layout and wraps
 * it in a YNoteDialog. It then wires the list, the cancel button, cancelability and the listeners
 * onto that same view and dialog. The fields are read only during that call, so changing them
 * afterwards does not affect a dialog that is already built.
 */
package com.youdao.note.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.data.adapter.FontArrayAdapter;

public class YNoteSingleChoiceDialogParams {

	/**
	 * Selects the row layout; CENTER_ALIGN_TEXT_ONLY uses its own layout and ignores
	 * mSelectModeEnable.
	 */
	public enum Type {
		NONE,
		CENTER_ALIGN_TEXT_ONLY,
	}

	public Context mContext;
	public CharSequence[] mItems;
	public DialogInterface.OnClickListener mOnClickListener;
	public boolean mSelectModeEnable = false;
	/**
	 * When set, this adapter is used instead of one built from mItems, so mItems is not read.
	 */
	public ListAdapter mAdapter;
	/**
	 * Index of the row to check and scroll to; any negative value leaves every row unchecked.
	 */
	public int mCheckedItem = -1;
	public boolean mCancelable = true;
	public Type mType = Type.NONE;

	public YNoteSingleChoiceDialogParams() {
		this(Type.NONE);
	}

	public YNoteSingleChoiceDialogParams(Type type) {
		mType = type;
	}

	public CharSequence mCancelText;
	public DialogInterface.OnClickListener mCancelListener;
	public DialogInterface.OnCancelListener mOnCancelListener;
	public DialogInterface.OnKeyListener mOnKeyListener;

	/**
	 * mContext must be set first, because both the layout inflater and the dialog are built from
	 * it.
	 */
	public YNoteDialog createDialog() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.custom_single_choice_dialog, null);
		YNoteDialog dialog = innerCreateDialog(view);
		initListView(view, dialog);
		initBtn(view, dialog);
		initCancelable(dialog);
		initOtherListener(dialog);
		return dialog;
	}

	private YNoteDialog innerCreateDialog(View view) {
		YNoteDialog dialog = new YNoteDialog(mContext, R.style.custom_single_choice_dialog);
		// Gravity BOTTOM with MATCH_PARENT width and WRAP_CONTENT height makes the dialog a
		// full-width sheet at the screen bottom.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		return dialog;
	}

	private void initListView(View view, final YNoteDialog dialog) {
		ListView listview = (ListView)view.findViewById(R.id.listview);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		final int layout;
		switch (mType) {
		case CENTER_ALIGN_TEXT_ONLY:
			layout = R.layout.custom_single_choice_dialog_item_center_align_text_only;
			break;
		case NONE:
		default:
			layout = mSelectModeEnable ? R.layout.custom_single_choice_dialog_select_item: R.layout.custom_single_choice_dialog_item;
			break;
		}
		// The fallback FontArrayAdapter shows mItems in the chosen row layout, binding each item's
		// text to R.id.text1.
		listview.setAdapter(null != mAdapter ? mAdapter
                : new FontArrayAdapter(mContext, layout, R.id.text1, mItems));
		if (mCheckedItem > -1) {
			listview.setItemChecked(mCheckedItem, true);
			listview.setSelection(mCheckedItem);
		}
		if (mOnClickListener != null) {
			// A click reports the dialog and the row position; this code never dismisses the
			// dialog, so the listener must do that if needed.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
                public void onItemClick(AdapterView parent, View v, int position,
						long id) {
					mOnClickListener.onClick(dialog, position);
				}
			});
		}
	}

	private void initBtn(View view, final YNoteDialog dialog) {
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		// A null mCancelText hides the button entirely, so no click listener is attached to it.
		if (mCancelText != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCancelListener != null) {
                        // The listener runs before dismiss, so it still sees the dialog showing.
                        mCancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
			btnCancel.setText(mCancelText);
		} else {
			btnCancel.setVisibility(View.GONE);
		}
	}

	private void initCancelable(YNoteDialog dialog) {
		dialog.setCancelable(mCancelable);
		// setCanceledOnTouchOutside is only called in the cancelable case; when false,
		// setCancelable(false) alone governs.
		if (mCancelable) {
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	private void initOtherListener(YNoteDialog dialog) {
		// This is set even when null, which clears any cancel listener; the key listener is only
		// set when one is present.
		dialog.setOnCancelListener(mOnCancelListener);
		if (mOnKeyListener != null) {
			dialog.setOnKeyListener(mOnKeyListener);
		}
	}

}
