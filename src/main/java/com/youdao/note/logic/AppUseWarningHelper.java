/*
 * Shows a warning dialog that can't be dismissed by touch, cancel or the back key alone. The
 * user's answer is passed to an ActionListener. On OK, the checkbox state is saved through
 * setIsFullLicense and the dialog is marked as shown. On Cancel or back, only onRefuse is called.
 * The helper holds the listener and the application, and the fragment reaches both through its
 * mHelper field.
 */
package com.youdao.note.logic;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.dialog.YNoteDialog;

public class AppUseWarningHelper {
    private YNoteApplication mYNote;
    private Activity mActivity;
    private ActionListener mListener;

    public AppUseWarningHelper(Activity activity) {
        mActivity = activity;
        mYNote = YNoteApplication.getInstance();
    }

    /**
     * The listener is stored on the helper, so each call replaces the listener of any earlier
     * dialog.
     */
    public void showAppUseWarningDialog(ActionListener listener) {
        mListener = listener;
        AppUseWarningDialogFragment df = new AppUseWarningDialogFragment();
        // The helper is set by field assignment rather than arguments, so it is present only on
        // this instance as created here.
        df.mHelper = this;
        df.show(mActivity.getFragmentManager(), AppUseWarningDialogFragment.class.getSimpleName());
    }

    public static class AppUseWarningDialogFragment extends DialogFragment {

        private AppUseWarningHelper mHelper;

        /**
         * The box starts checked, so pressing OK without touching it passes true.
         */
        private boolean mIsNoMoreWarning = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            YNoteDialog dialog = new YNoteDialog(getActivity(), R.style.no_title_dialog);
            dialog.setContentView(R.layout.dialog_app_use_warning);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            TextView textView = (TextView)dialog.findViewById(R.id.text_message);
            CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.no_more_remind);
            textView.setText(R.string.app_use_warning_text);
            checkBox.setChecked(mIsNoMoreWarning);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsNoMoreWarning = isChecked;
                }
            });
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchOkEvent();
                }
            });
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchCancelEvent();
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The back key alone does not close this non-cancelable dialog, so it is
                    // routed to the cancel path here. Returning false leaves the key event
                    // unconsumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dispatchCancelEvent();
                    }
                    return false;
                }
            });
            return dialog;
        }

        @Override
        public void onResume() {
            if(getDialog() != null) {
                // DialogFragment applies its own cancelable setting to the dialog after
                // onCreateDialog, which would override the call there, so it is set again here.
                setCancelable(false);
            }
            super.onResume();
        }

        private void dispatchOkEvent() {
            // The stored flag takes the checkbox state, while the shown marker is set to true
            // regardless.
            mHelper.mYNote.setIsFullLicense(mIsNoMoreWarning);
            mHelper.mYNote.setIsShowWarningDialogAlready(true);
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            if (mHelper.mListener != null) {
                mHelper.mListener.onAccept();
            }
        }

        private void dispatchCancelEvent() {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            if (mHelper.mListener != null) {
                mHelper.mListener.onRefuse();
            }
        }
    }

    public interface ActionListener {
        void onAccept();
        void onRefuse();
    }
}
