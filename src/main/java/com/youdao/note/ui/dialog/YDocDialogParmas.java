/*
 * Holds every setting for a custom alert dialog in public fields and turns them into a dialog
 * fragment whose dialog is inflated from one shared layout. createDialog only returns a new inner
 * fragment, and the fields are read later, when the fragment's onCreateDialog runs, so changes
 * made before then still take effect. onCreateDialog inflates the layout, applies the typeface and
 * places any custom view. The init helpers then show or hide the title, message, list and buttons
 * and wire cancel and key handling. List and button handlers get the inner YNoteDialog as their
 * DialogInterface and dismiss it themselves.
 */
package com.youdao.note.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.adapter.FontArrayAdapter;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.task.YNoteFontManager;

public class YDocDialogParmas {
    /**
     * -1 means no row is pre-checked; initListView only checks a row when this is 0 or more.
     */
    public int mCheckedItem = -1;
    /**
     * Defaults to true, so back and touching outside cancel the dialog unless a caller clears it.
     */
    public boolean mCancelable = true;

    public CharSequence mTitle;
    public CharSequence mMessage;
    public CharSequence[] mItems;
    public CharSequence mOkText;
    public CharSequence mCancelText;
    public View mView;
    public DialogInterface.OnCancelListener mOnCancelListener;
    public DialogInterface.OnKeyListener mOnKeyListener;
    public DialogInterface.OnClickListener mOkListener;
    public DialogInterface.OnClickListener mCancelListener;
    /** 点选(checkbox, radio)确定的监听 */
    public DialogInterface.OnClickListener mOnClickListener;
    /** 是否单选 */
    public boolean mIsSingleChoice;
    /**
     * When set, this adapter fills the list and mItems is ignored.
     */
    public ListAdapter mAdapter;
    /**
     * Used to inflate the layout and to build the dialog and default adapter, so it must be set
     * before the fragment creates its dialog.
     */
    public Context mContext;

    /**
     * Returns a fresh fragment on each call; no view or dialog exists until that fragment's
     * onCreateDialog runs.
     */
    public YNoteDialogFragment createDialog() {
        return new YDocDialogFragment();
    }

    /**
     * Replaces all children of content_area with mView, so any views the layout put there are
     * dropped; does nothing when mView is null.
     */
    private void tryToAttachCustomView(View contentView) {
        if (mView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup area = (ViewGroup) contentView.findViewById(R.id.content_area);
            area.removeAllViews();
            // A View can have only one parent and addView throws otherwise, so mView is first
            // detached from any earlier parent; this lets the same view be reused when the dialog
            // is recreated.
            if (mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            area.addView(mView, params);
        }
    }

    /**
     * A null title hides the title view so no empty row is left; a layout without text_title is
     * left alone.
     */
    private void initTitle(View view) {
        TextView tv = (TextView)view.findViewById(R.id.text_title);
        if (tv != null) {
            if (mTitle == null) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(mTitle);
            }
        }
    }

    /**
     * The spacing view follows the message's visibility so no extra gap remains when mMessage is
     * null.
     */
    private void initMessage(View view) {
        TextView tv = (TextView)view.findViewById(R.id.text_message);
        View tvSpacing = view.findViewById(R.id.message_spacing);
        if (tv != null) {
            if (mMessage == null) {
                tv.setVisibility(View.GONE);
                tvSpacing.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(mMessage);
                tvSpacing.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initListView(View view, final YNoteDialog dialogFragment) {
        ListView listview = (ListView)view.findViewById(R.id.listview);
        View divider = view.findViewById(R.id.listview_divider_h);
        if (listview != null || divider != null) {
            // A message and a list are never shown together: any non-null mMessage hides the list,
            // which is also hidden when neither items nor an adapter were given.
            if (mMessage != null || (mItems == null && mAdapter == null)) {
                listview.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                listview.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                // Single choice swaps in the single-item row layout and turns on the ListView's
                // single-choice state.
                int layout = R.layout.custom_alert_dialog_item;
                if (mIsSingleChoice) {
                    listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    layout = R.layout.custom_alert_dialog_single_item;
                }
                // mAdapter takes priority; otherwise mItems are wrapped in a FontArrayAdapter
                // using the chosen row layout with text1 as the text view.
                listview.setAdapter(mAdapter != null ? mAdapter : new FontArrayAdapter(
                        mContext, layout, R.id.text1, mItems));
                // E.g. mCheckedItem = 2 checks the third row and scrolls the list to it; the
                // default -1 skips both.
                if (mCheckedItem > -1) {
                    listview.setItemChecked(mCheckedItem, true);
                    listview.setSelection(mCheckedItem);
                }
                if (mOnClickListener != null) {
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View v, int position, long id) {
                            mOnClickListener.onClick(dialogFragment, position);
                            // In single-choice mode the dialog stays open after a tap so the
                            // choice can change; a plain item list closes right after reporting
                            // the position.
                            if (!mIsSingleChoice) {
                                dialogFragment.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows zero, one or two buttons depending on which texts are set, and binds each visible one.
     */
    private void initBtn(View view, final YNoteDialog dialogFragment) {
        View hDivider = view.findViewById(R.id.btn_divider_h);
        View vDidider = view.findViewById(R.id.btn_divider_v);
        Button okBtn = (Button)view.findViewById(R.id.btn_ok);
        Button cancelBtn = (Button)view.findViewById(R.id.btn_cancel);
        View btnArea = view.findViewById(R.id.btn_area);
        // If both texts are null, the whole button bar and the divider above it go. If only one is
        // set, the other button and the divider between buttons go. If both are set, nothing is
        // hidden.
        if (mOkText == null && mCancelText == null) {
            btnArea.setVisibility(View.GONE);
            hDivider.setVisibility(View.GONE);
        } else if (mOkText != null && mCancelText == null) {
            cancelBtn.setVisibility(View.GONE);
            vDidider.setVisibility(View.GONE);
        } else if (mOkText == null && mCancelText != null) {
            okBtn.setVisibility(View.GONE);
            vDidider.setVisibility(View.GONE);
        }

        // Each button reports BUTTON_POSITIVE or BUTTON_NEGATIVE to its listener, if any, and then
        // always dismisses, so a listener cannot keep the dialog open.
        if (mOkText != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOkListener != null) {
                        mOkListener.onClick(dialogFragment, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialogFragment.dismiss();
                }
            });
            okBtn.setText(mOkText);
        }
        if (mCancelText != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCancelListener != null) {
                        mCancelListener.onClick(dialogFragment, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialogFragment.dismiss();
                }
            });
            cancelBtn.setText(mCancelText);
        }
    }

    /**
     * Touch-outside cancel is only switched on for cancelable dialogs, since
     * setCanceledOnTouchOutside(true) would also make a non-cancelable dialog cancelable.
     */
    private void initCancelable(YNoteDialog dialog) {
        dialog.setCancelable(mCancelable);
        if (mCancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    private void initOtherListener(YNoteDialog dialogFragment) {
        // Set even when null, which clears any earlier cancel listener; the key listener is only
        // set when present.
        dialogFragment.setOnCancelListener(mOnCancelListener);
        if (mOnKeyListener != null) {
            dialogFragment.setOnKeyListener(mOnKeyListener);
        }
    }

    /**
     * As a non-static inner class it reads the outer fields when the dialog is created, not when
     * the fragment is constructed.
     */
    private class YDocDialogFragment extends YNoteDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            View contentView = inflater.inflate(R.layout.custom_alert_dialog, null);
            // mView is attached after this call, so it is not part of the tree passed here.
            YNoteFontManager.setTypeface(contentView);
            tryToAttachCustomView(contentView);
            YNoteDialog dialog = new YNoteDialog(mContext, R.style.custom_dialog);
            dialog.setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));

            initTitle(contentView);
            initMessage(contentView);
            // The dialog, not the fragment, is handed to the list and button handlers as the
            // DialogInterface they report to and dismiss.
            initListView(contentView, dialog);
            initBtn(contentView, dialog);
            initCancelable(dialog);
            // The fragment's own cancelable flag gets the same value as the dialog's, so the two
            // agree.
            setCancelable(YDocDialogParmas.this.mCancelable);
            initOtherListener(dialog);
            return dialog;
        }

        /**
         * Forwards cancellation to mOnCancelListener after the superclass handles it; nothing
         * extra happens when no listener is set.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(dialog);
            }
        }
    }
}
