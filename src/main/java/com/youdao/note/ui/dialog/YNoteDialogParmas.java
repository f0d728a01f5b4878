/*
 * Holds the settings that YNoteDialogBuilder collects in public fields and builds a YNoteDialog
 * from them in one pass. createDialog inflates the shared alert layout, inserts any custom view
 * and sets the tree as content. It then runs the init helpers to show or hide the title, message,
 * list and buttons and to wire click, cancel and key handling. The dialog is built at the moment
 * createDialog is called, so fields changed afterwards do not affect it; the builder applies the
 * typeface after this returns.
 */
package com.youdao.note.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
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

public class YNoteDialogParmas {
    /**
     * Defaults: no pre-checked row (-1) and a cancelable dialog.
     */
    public int mCheckedItem = -1;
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
     * Overrides mItems when both are set.
     */
    public ListAdapter mAdapter;
    public Context mContext;

    /**
     * Each call builds a new dialog and view tree and returns it unshown.
     */
    public YNoteDialog createDialog() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.custom_alert_dialog, null);
        // Runs before setContentView so the custom view is already in place when the tree is
        // attached.
        tryToAttachCustomView(contentView);
        YNoteDialog dialog = new YNoteDialog(mContext, R.style.custom_dialog);
        // The content tree gets full width and only as much height as its children need.
        dialog.setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));

        // Each helper adjusts views inside contentView; the list and button helpers also capture
        // the dialog for their click handlers.
        initTitle(contentView);
        initMessage(contentView);
        initListView(contentView, dialog);
        initBtn(contentView, dialog);
        initCancelable(dialog);
        initOtherListener(dialog);
        return dialog;
    }

    /**
     * With mView set, content_area is emptied and mView is added at full width; without it the
     * area keeps the layout's own children.
     */
    private void tryToAttachCustomView(View contentView) {
        if (mView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup area = (ViewGroup) contentView.findViewById(R.id.content_area);
            area.removeAllViews();
            // Detaching from a former parent avoids the exception addView throws for a view that
            // already has one, so a view reused across dialogs still works.
            if (mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            area.addView(mView, params);
        }
    }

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
     * The message and its spacing view are shown or hidden together.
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

    private void initListView(View view, final YNoteDialog dialog) {
        ListView listview = (ListView)view.findViewById(R.id.listview);
        View divider = view.findViewById(R.id.listview_divider_h);
        if (listview != null || divider != null) {
            // E.g. a message plus three items still shows only the message; items without a
            // message show the list; no items and no adapter hide it.
            if (mMessage != null || (mItems == null && mAdapter == null)) {
                listview.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                listview.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                // Plain rows by default; single choice switches both the row layout and the list's
                // choice mode.
                int layout = R.layout.custom_alert_dialog_item;
                if (mIsSingleChoice) {
                    listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    layout = R.layout.custom_alert_dialog_single_item;
                }
                listview.setAdapter(mAdapter != null ? mAdapter : new FontArrayAdapter(
                        mContext, layout, R.id.text1, mItems));
                // Pre-checks mCheckedItem and scrolls to it; values below 0 do nothing.
                if (mCheckedItem > -1) {
                    listview.setItemChecked(mCheckedItem, true);
                    listview.setSelection(mCheckedItem);
                }
                if (mOnClickListener != null) {
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View v, int position, long id) {
                            mOnClickListener.onClick(dialog, position);
                            // Plain lists close after the first tap; single-choice lists stay open
                            // and report each tap.
                            if (!mIsSingleChoice) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    private void initBtn(View view, final YNoteDialog dialog) {
        View hDivider = view.findViewById(R.id.btn_divider_h);
        View vDidider = view.findViewById(R.id.btn_divider_v);
        Button okBtn = (Button)view.findViewById(R.id.btn_ok);
        Button cancelBtn = (Button)view.findViewById(R.id.btn_cancel);
        View btnArea = view.findViewById(R.id.btn_area);
        // If both texts are null, the whole button bar is hidden; if exactly one is null, that
        // button and the divider between buttons are hidden.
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

        if (mOkText != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs first with BUTTON_POSITIVE, then the dialog is dismissed
                    // whether or not a listener was given.
                    if (mOkListener != null) {
                        mOkListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            okBtn.setText(mOkText);
        }
        if (mCancelText != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCancelListener != null) {
                        mCancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            cancelBtn.setText(mCancelText);
        }
    }

    /**
     * Touch-outside cancel is only enabled when cancelable, because turning it on would also make
     * the dialog cancelable.
     */
    private void initCancelable(YNoteDialog dialog) {
        dialog.setCancelable(mCancelable);
        if (mCancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    private void initOtherListener(YNoteDialog dialog) {
        // A null cancel listener is applied as is, clearing any earlier one; a null key listener
        // is skipped.
        dialog.setOnCancelListener(mOnCancelListener);
        if (mOnKeyListener != null) {
            dialog.setOnKeyListener(mOnKeyListener);
        }
    }

}
