/*
 * Wraps a two-button dialog whose custom view holds a checkbox. The constructor builds the dialog
 * at once, onCheckedChanged keeps the box's state in mIsChecked, and onClick turns button presses
 * into calls on the caller's listener. The remembered choice is recorded in the application only
 * on a positive press with the box ticked.
 */
package com.youdao.note.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

public class RememberMyChoiceDialogBuilder implements CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnClickListener {

    private Context mContext;
    private String mTitle;
    private String mMsg;
    private String mPositiveButtonText;
    private String mNegativeButtonText;
    private OnDialogButtonClickListener mListener;
    private YNoteDialog mDialog;
    private CheckBox mNoNotify;
    
    /**
     * Follows the checkbox; it stays false if the layout has no checkbox, because no listener is
     * attached in that case.
     */
    private boolean mIsChecked;
    
    public RememberMyChoiceDialogBuilder(Context context, String title, String msg, String positiveText, 
            String negativeText, OnDialogButtonClickListener listener){
        this.mContext = context;
        this.mTitle = title;
        this.mMsg = msg;
        this.mPositiveButtonText = positiveText;
        this.mNegativeButtonText = negativeText;
        this.mListener = listener;
        
        // Inflated with no parent because the dialog builder takes the view itself, not a
        // container.
        View v = LayoutInflater.from(mContext).inflate(R.layout.version_update_notify, null, false);
        mNoNotify = (CheckBox) v.findViewById(android.R.id.checkbox);
        if (mNoNotify != null) {
            mNoNotify.setOnCheckedChangeListener(this);
        }
        YNoteDialogBuilder builder = new YNoteDialogBuilder(mContext).setView(v).setPositiveButton(
                mPositiveButtonText, this).setNegativeButton(mNegativeButtonText, this);
        // A null or empty title or message is skipped, so the dialog then shows only the custom
        // view and the buttons.
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mMsg)) {
            builder.setMessage(mMsg);
        }
        mDialog = builder.create();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // A negative press never records the choice, even when the box is ticked.
            if (mIsChecked) {
                YNoteApplication.getInstance().setNoNeedCheckSyncLargeResource();
            }
            // The listener may be null; presses then only close the dialog through the platform's
            // own handling.
            if (mListener != null) {
                mListener.onPositiveButtonClick(dialog);
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            if (mListener != null) {
                mListener.onNegativeButtonClick(dialog);
            }
            break;
        default:
            break;
        }
        
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mIsChecked = isChecked;
    }
    
    public void show() {
        // The isShowing checks make repeated show or dismiss calls do nothing, so the dialog is
        // not shown or dismissed twice.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }
    
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    
    /**
     * 对话框确认、取消按钮回调接口
     */
    public interface OnDialogButtonClickListener {
        /**
         * 确定按钮被按下回调函数
         */
        public void onPositiveButtonClick(DialogInterface dialog);
        
        /**
         * 取消按钮被按下回调函数
         */
        public void onNegativeButtonClick(DialogInterface dialog);
    }

}
