/*
 * Group-task dialog fragments, each of which builds its dialog in onCreateDialog from its
 * arguments and reports the user's choice to its target fragment through onActivityResult with the
 * target request code. A result carries RESULT_OK or RESULT_CANCELED and, where there is data, an
 * Intent holding the edited name, the passed BaseData, an end-of-day time or an operation code.
 * Callers such as GroupTaskUtils set the arguments and the target before show. The dialogs call
 * getTargetFragment() without checking it, so a target must be set whenever a result can be sent.
 * Four of them share the same full-width, bottom-anchored window setup.
 */
package com.youdao.note.utils.group.taskmgmt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.UIUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public final class GroupTaskDialogUtils {

    private GroupTaskDialogUtils(){}

    /**
     * Text-entry dialog that reads its initial text from PARAM_NAME and an optional heading from
     * PARAM_TITLE. On confirm it returns the trimmed text under PARAM_TITLE with RESULT_OK.
     */
    public static class GTasklistTitleEditDialog extends YNoteDialogFragment {

        public static final String PARAM_TITLE = "title";
        public static final String PARAM_NAME  = "name";

        /**
         * Assigned in onCreateDialog and read by both listeners, so the listeners only work once
         * the dialog has been built.
         */
        private EditText mEditBox;

        /**
         * Hides the keyboard that onCreateDialog requested, then dismisses without sending any
         * result to the target.
         */
        private final View.OnClickListener cancelRenameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtilities.hideSoftKeyboard(getActivity(), mEditBox.getWindowToken());
                dismiss();
            }
        };

        private View.OnClickListener confirmRenameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mEditBox.getText().toString().trim();
                // Whitespace-only input trims to empty, so a toast is shown and the dialog stays
                // open; for example "  " becomes "" and no result is sent.
                if (TextUtils.isEmpty(name)) {
                    UIUtilities.showToast(getActivity(), R.string.gtasklist_name_empty_notice);
                }
                else {
                    // Dismisses first, then delivers the name under PARAM_TITLE, the same key the
                    // arguments use for the heading rather than PARAM_NAME.
                    dismiss();
                    Intent intent = new Intent();
                    intent.putExtra(PARAM_TITLE, name);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            Bundle bundle   = getArguments();

            String name  = null;
            String title = null;
            // Without arguments both stay null, so the edit box starts empty and the layout's own
            // heading text is kept.
            if (null != bundle) {
                name  = bundle.getString(PARAM_NAME, null);
                title = bundle.getString(PARAM_TITLE, null);
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            View view               = inflater.inflate(R.layout.gtasklist_edit_dialog, null);

            mEditBox                = (EditText) view.findViewById(R.id.edit_box);
            mEditBox.setText(name);
            // Puts the cursor after the prefilled name, so typing continues the existing text.
            mEditBox.setSelection(mEditBox.getText().length());
            // An empty or null title leaves the heading from the layout untouched.
            if (!TextUtils.isEmpty(title)) {
                TextView titleView  = (TextView)view.findViewById(R.id.title);
                titleView.setText(title);
            }

            view.findViewById(R.id.btn_ok).setOnClickListener(confirmRenameListener);
            view.findViewById(R.id.btn_cancel).setOnClickListener(cancelRenameListener);

            YNoteDialog dialog = new YNoteDialog(context, R.style.custom_dialog);
            dialog.setContentView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // Touching outside the dialog does not close it.
            dialog.setCanceledOnTouchOutside(false);
            // Asks for the soft keyboard on the edit box while the dialog is being built, which is
            // why the cancel path hides it again.
            UIUtilities.showSoftKeyboard(context, mEditBox);
            return dialog;
        }
    }

    /**
     * Bottom sheet with a single action whose label is the operation string; tapping it returns
     * the BaseData the dialog was given.
     */
    public static class GtaskOperationDialog extends YNoteDialogFragment {

        /**
         * Used as the key for both the argument and the result extra, so the target reads back the
         * same object it passed in.
         */
        public static final String KAY_DATA = "data";
        private static final String KEY_OPERATION = "operation";
        private String mOperation;
        private BaseData mData;

        public GtaskOperationDialog() {
        }

        /**
         * The fields set here are read again from the arguments in onCreateDialog. The arguments
         * are what survive when the framework recreates the fragment through the no-arg
         * constructor.
         */
        public GtaskOperationDialog(String operation, BaseData data) {
            mOperation = operation;
            mData      = data;
            Bundle args = new Bundle();
            args.putString(KEY_OPERATION, operation);
            // putSerializable means the data travels through the Bundle, not through the field.
            args.putSerializable(KAY_DATA, data);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mOperation = getArguments().getString(KEY_OPERATION);
            mData      = (BaseData) getArguments().getSerializable(KAY_DATA);
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            View view        = inflater.inflate(R.layout.gtask_operation_dialog, null);

            TextView operationgView = (TextView) view.findViewById(R.id.operation);
            operationgView.setText(mOperation);
            operationgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Intent intent = new Intent();
                    intent.putExtra(KAY_DATA, mData);
                    // RESULT_OK comes with an Intent whose KAY_DATA extra holds the data from the
                    // arguments.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });

            Button cancelView = (Button) view.findViewById(R.id.btn_cancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Cancel sends RESULT_CANCELED with no Intent.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                }
            });

            YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.custom_single_choice_dialog);
            // Bottom gravity with a MATCH_PARENT width gives a full-width sheet at the bottom of
            // the screen.
            dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            dialog.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return dialog;
        }
    }

    /**
     * Two-button message dialog built entirely from its arguments, which must be set because
     * getArguments() is read without a check. Neither button returns an Intent, only the result
     * code.
     */
    public static class GtaskOperationConfirmDialog extends YNoteDialogFragment {

        public static final String PARAM_MESSAGE       = "message";
        public static final String PARAM_OK_STRING     = "ok_string";
        public static final String PARAM_CANCEL_STRING = "cancel_string";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
            Bundle bundle = getArguments();
            builder.setMessage(bundle.getString(PARAM_MESSAGE));

            builder.setPositiveButton(bundle.getString(PARAM_OK_STRING), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The target is notified before the dialog is dismissed.
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(), Activity.RESULT_OK,null);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(bundle.getString(PARAM_CANCEL_STRING), 
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(), Activity.RESULT_CANCELED,null);
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }

    /**
     * Bottom sheet with a title and one delete action whose text is supplied by the caller. Delete
     * gives RESULT_OK and cancel gives RESULT_CANCELED, both without an Intent.
     */
    public static class GtaskConfirmDeleteDialog extends YNoteDialogFragment {

        private static final String KEY_TITLE = "title";
        private static final String KEY_CONFIRM_DELETE = "confirm_delete";
        private String mTitle;
        private String mConfirmDeleteString;

        public GtaskConfirmDeleteDialog() {
        }

        /**
         * As in GtaskOperationDialog, the values are kept in the arguments, and onCreateDialog
         * reads them back from there.
         */
        public GtaskConfirmDeleteDialog(String title, String confirmDeleteString) {
            mTitle               = title;
            mConfirmDeleteString = confirmDeleteString; 
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, title);
            args.putString(KEY_CONFIRM_DELETE, confirmDeleteString);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mTitle               = getArguments().getString(KEY_TITLE);
            mConfirmDeleteString = getArguments().getString(KEY_CONFIRM_DELETE);
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            View view        = inflater.inflate(R.layout.gtask_confirm_delete_dialog, null);

            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(mTitle);

            TextView confirmView = (TextView)view.findViewById(R.id.delete);
            confirmView.setText(mConfirmDeleteString);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            });

            Button cancelView = (Button) view.findViewById(R.id.btn_cancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                }
            });

            YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.custom_single_choice_dialog);
            dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            dialog.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return dialog;
        }
    }

    /**
     * Three-choice bottom sheet whose move, delete and cancel views all route to this fragment's
     * own onClick.
     */
    public static class SelectGtaskOperationDialog extends YNoteDialogFragment
            implements View.OnClickListener {

        public static final String KEY_OPERATION = "operation";
        public static final int OPERATION_NONE   = 0;
        /**
         * OPERATION_MOVE has the same value, 0x1111, as
         * SelectGtasklistOperationDialog.OPERATION_EDIT, so a receiver must tell the two dialogs
         * apart by request code, not by this value.
         */
        public static final int OPERATION_MOVE   = 0x1111;
        public static final int OPERATION_DELETE = 0x2222;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            View view               = inflater.inflate(R.layout.gtask_select_operation_dialog, null);

            View editView = view.findViewById(R.id.move);
            editView.setOnClickListener(this);
            View deleteView = view.findViewById(R.id.delete);
            deleteView.setOnClickListener(this);
            View cancelView = view.findViewById(R.id.btn_cancel);
            cancelView.setOnClickListener(this);

            YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.custom_single_choice_dialog);
            dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            dialog.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        @Override
        public void onClick(View v) {
            // Dismisses on every click, then reports according to which view was clicked.
            dismiss();

            Intent intent = new Intent();
            switch(v.getId()) {
            // Delete returns OPERATION_DELETE (0x2222) under KEY_OPERATION with RESULT_OK.
            case R.id.delete:
                intent.putExtra(KEY_OPERATION, OPERATION_DELETE);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                break;
            case R.id.move:
                intent.putExtra(KEY_OPERATION, OPERATION_MOVE);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                break;
            // Cancel, or any other view, sends RESULT_CANCELED with no Intent, so there is no
            // KEY_OPERATION extra to read.
            default:
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                break;
            }
        }
    }

    /**
     * Same pattern as SelectGtaskOperationDialog, with edit in place of move and its own layout.
     */
    public static class SelectGtasklistOperationDialog extends YNoteDialogFragment
            implements View.OnClickListener {

        public static final String KEY_OPERATION = "operation";
        public static final int OPERATION_NONE   = 0;
        public static final int OPERATION_EDIT   = 0x1111;
        public static final int OPERATION_DELETE = 0x2222;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
            View view               = inflater.inflate(R.layout.gtasklist_select_operation_dialog, null);

            View editView = view.findViewById(R.id.edit);
            editView.setOnClickListener(this);
            View deleteView = view.findViewById(R.id.delete);
            deleteView.setOnClickListener(this);
            View cancelView = view.findViewById(R.id.btn_cancel);
            cancelView.setOnClickListener(this);

            YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.custom_single_choice_dialog);
            dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            dialog.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        @Override
        public void onClick(View v) {
            dismiss();

            Intent intent = new Intent();
            switch(v.getId()) {
            // Edit maps to OPERATION_EDIT (0x1111) and delete maps to OPERATION_DELETE (0x2222),
            // both with RESULT_OK.
            case R.id.edit:
                intent.putExtra(KEY_OPERATION, OPERATION_EDIT);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                break;
            case R.id.delete:
                intent.putExtra(KEY_OPERATION, OPERATION_DELETE);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                break;
            default:
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                break;
            }
        }

    }

    /**
     * Date picker whose result is sent from onDismiss rather than from the date listener. The
     * listener only stores an Intent; dismissal reports RESULT_OK with that Intent, or
     * RESULT_CANCELED with null if none was stored.
     */
    public static class GtaskDatePickerDialog extends YNoteDialogFragment {

        public static final String PARAM_TIME = "time";

        /**
         * Stays null until a date is set while the picker is shown, and onDismiss treats null as a
         * cancel.
         */
        private Intent mIntent = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {

                    // A date reported while the picker view is not shown is ignored, and mIntent
                    // keeps its previous value.
                    if (view.isShown()) {
                        mIntent = new Intent();
                        // oneDay is 86,400,000 ms.
                        long oneDay = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                        // last millisecond of the chosen day
                        Calendar cld = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        // GregorianCalendar gives local midnight of the chosen day, so midnight T
                        // becomes T + 86,399,999, which is 23:59:59.999 on a 24-hour day.
                        mIntent.putExtra(PARAM_TIME, (cld.getTimeInMillis() + oneDay - 1L));
                    }
                }
            };

            Calendar cld = Calendar.getInstance();
            // getLong returns 0 when PARAM_TIME is absent, and 0 or any negative value makes the
            // picker start on today.
            long initTime = getArguments().getLong(PARAM_TIME);
            if (initTime <= 0) {
                initTime = System.currentTimeMillis();
            }
            cld.setTimeInMillis(initTime);
            // Calendar.MONTH is zero-based, the same as the monthOfYear the listener receives and
            // passes back to GregorianCalendar.
            return new DatePickerDialog(getActivity(), listener, cld.get(Calendar.YEAR),
                                        cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal, whether a date was set or the dialog was cancelled, so each
            // dismissal sends one result.
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                       null == mIntent ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                                       mIntent);
            super.onDismiss(dialog);
        }
    }

}
